/*
 * An emergency alert screen. It loads the alert form whose id comes from the intent or from saved
 * state, plays an alarm and counts down a configurable delay, 20 seconds by default. When the
 * countdown runs out, a repeat timer queues an "alert" record at a configurable interval, 300
 * seconds by default. Dismissing the screen ends both timers and, if alerts had started, queues a
 * "clear" record. The timers are registered with EmergencyAlertService. Saved state keeps the form
 * id and whether alerts had started, so a recreated activity goes straight on alerting.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.content.res.AssetManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityField;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.service.EmergencyAlertService;
import com.lorvaFen.airMobility.client.android.service.OutboxService;
import com.lorvaFen.airMobility.client.android.storage.FormStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxItem;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;
import com.lorvaFen.airMobility.client.android.utils.Timer;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCollection;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;
import com.lorvaFen.airMobility.client.form.FormInitListener;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;

import org.acra.ACRA;

public class EmergencyAlertActivity extends Activity implements FormInitListener {

  /**
   * Stays null if loading fails; onCreate then finishes before any timer starts.
   */
  protected AndroidAirMobilityForm m_emergencyAlertForm;
  protected Ringtone m_ringtone;
  protected Timer m_triggerTimer;
  protected Timer m_repeatTimer;
  protected TextView m_statusTextView;
  /**
   * Countdown length in seconds, set once in onCreate and read by the trigger timer on its own
   * thread.
   */
  protected int m_iFireSeconds = -1;
  /**
   * Set by onDestroy under the activity's lock; startRepeatTimer checks it under the same lock.
   */
  protected boolean m_isDestroyed = false;

  public AndroidAirMobilityApplication getAmApplication() {
    return ((CustomApplication) getApplication()).getAmApplication();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    m_emergencyAlertForm = null;

    // ************************
    // Initialize the form
    // ************************

    try {

      AirMobilityFormCollection formCollection = getAmApplication().getFormCollection();

      if (formCollection != null) {

        // A missing intent value gives -1, which sends the lookup to the saved instance state.
        long iFormId = getIntent().getLongExtra("formId", -1);

        if (iFormId < 0) {
          iFormId = savedInstanceState.getLong("formId", -1);
        }

        // Only positive ids are loaded; 0 or -1 leave the form null and lead to the exception
        // below.
        if (iFormId > 0) {

          FormStore store = new FormStore(this);
          AirMobilityFormIndex index = formCollection.getIndexById(iFormId);
          // The stored XML is placed on the index before getFormById builds the form from it.
          index.setFormXml(store.getFormXml(iFormId));
          m_emergencyAlertForm = (AndroidAirMobilityForm)
                                 formCollection.getFormById(getAmApplication(), iFormId, this);

        }

      }

      if (m_emergencyAlertForm != null) {

        m_emergencyAlertForm.setContext(this);
        m_emergencyAlertForm.initialize();

      }
      else {

        throw new Exception("Emergency Alert Form not found.");

      }

    } catch (Exception e) {

      // Reported without a crash; the screen closes without sounding an alarm.
      ACRA.getErrorReporter().handleSilentException(e);
      finish();
      return;

    }

    // ************************
    // Start the alert sound
    // ************************

    try {

      // A failing alarm only logs the error, so the countdown and alerts still run without sound.
      playAlarm();

    }
    catch (Exception e) {

      e.printStackTrace();

    }

    // ************************
    // Get the fire delay time
    // ************************

    int iFireSeconds = 20;

    String sFireSeconds = getAmApplication().getConfigValues().getValue("emergencyAlertFireSeconds");
    if (! StringUtils.isEmpty(sFireSeconds)) {
      try {
        // A configured " 45 " gives 45; text that is not a number keeps the default of 20.
        iFireSeconds = Integer.parseInt(sFireSeconds.trim());
      }
      catch (Exception e) {
        // ignore
      }
    }

    m_iFireSeconds = iFireSeconds;

    // ************************
    // Set up the layout
    // ************************

    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.am_emergency_alert, null);

    m_statusTextView = (TextView) layout.findViewById(R.id.alert_status);
    m_statusTextView.setText("Seconds until alert is sent: " + m_iFireSeconds);

    Button dismissButton = (Button) layout.findViewById(R.id.dismiss_button);
    dismissButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        finish();
      }

    });

    // ************************
    // Start up the background timer
    // ************************

    // Alerts that had started before the activity was recreated (e.g. on rotation) go on without
    // a new countdown.
    if ((savedInstanceState != null) && savedInstanceState.getBoolean("alertsStarted")) {
      m_statusTextView.setText("Sending Alerts...");
      startRepeatTimer();
    }
    else {
      startTriggerTimer();
    }

    // ************************
    // Finish up
    // ************************

    setContentView(layout);

  }  // end method onCreate()

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (m_emergencyAlertForm != null) {
      outState.putLong("formId", m_emergencyAlertForm.getId());
    }
    // True only when a repeat timer exists, meaning alerts have already been sent.
    outState.putBoolean("alertsStarted", m_repeatTimer != null);

  }

  /**
   * Terminates the timer only if it is still running, then clears both the service's and this
   * activity's references.
   */
  protected void endRepeatTimer() {
    if ((m_repeatTimer != null) && m_repeatTimer.isAlive()) {
      m_repeatTimer.terminate();
    }
    EmergencyAlertService.setRepeatTimer(null);
    m_repeatTimer = null;
  }

  protected synchronized void startRepeatTimer() {

    // The countdown can end just as the activity is dismissed; onDestroy, which holds the same
    // lock, then has already run and no alerts may start.
    if (m_isDestroyed) {
      return;
    }

    // Seconds between alert records.
    int iRepeat = 300;

    // Like the fire delay, a value that is not a number is ignored and keeps the default.
    String sRepeat = getAmApplication().getConfigValues().getValue("emergencyAlertRepeatSeconds");
    if (! StringUtils.isEmpty(sRepeat)) {
      try {
        iRepeat = Integer.parseInt(sRepeat.trim());
      }
      catch (Exception e) {
        // ignore
      }
    }

    // Stops any earlier repeat timer, so only one sends alerts at a time.
    endRepeatTimer();

    m_repeatTimer = new Timer(Timer.SECOND_UNIT, iRepeat) {

      @Override
      protected void doProcess() {

        try {
          submitRecord("alert");
        }
        catch (Exception e) {
          // A failed submission is reported and does not end the timer.
          ACRA.getErrorReporter().handleSilentException(e);
        }

      }

    };

    EmergencyAlertService.setRepeatTimer(m_repeatTimer);
    m_repeatTimer.start();

  }

  protected void endTriggerTimer() {
    if ((m_triggerTimer != null) && m_triggerTimer.isAlive()) {
      m_triggerTimer.terminate();
    }
    EmergencyAlertService.setTriggerTimer(null);
    m_triggerTimer = null;
  }

  protected synchronized void startTriggerTimer() {

    endTriggerTimer();

    // Checks every 200 ms, so the displayed seconds change close to the real second boundary.
    m_triggerTimer = new Timer(Timer.MILLISECOND_UNIT, 200) {

      private long m_iStartTime;
      private int m_iSecondsRemaining;
      private boolean m_isTimedOut;

      {
        // Elapsed realtime is used because it keeps counting regardless of changes to the wall
        // clock.
        m_iStartTime = SystemClock.elapsedRealtime();
        m_iSecondsRemaining = -1;
        m_isTimedOut = false;
      }

      @Override
      protected void doProcess() {

        // For example, with 20 seconds and 3.5 s elapsed, 16500 ms remain and the ceiling gives
        // 17. At 20.1 s elapsed, -100 ms gives 0 and the countdown times out.
        long iTimeRemaining =
          (EmergencyAlertActivity.this.m_iFireSeconds * 1000L) -
          (SystemClock.elapsedRealtime() - m_iStartTime);
        int iSecondsRemaining = (int) Math.ceil(iTimeRemaining / 1000.0);

        // The status text is posted only when the whole-second value changes, not on every 200 ms
        // tick.
        if (iSecondsRemaining != m_iSecondsRemaining) {
          m_iSecondsRemaining = iSecondsRemaining;
          EmergencyAlertActivity.this.updateStatusDisplay(
            "Seconds until alert is sent: " + m_iSecondsRemaining);
        }

        if (iTimeRemaining <= 0) {
          m_isTimedOut = true;
          terminate();
        }

      }

      @Override
      public void doFinalActions() {

        // The flag separates a timeout from a cancel through endTriggerTimer, which must not start
        // alerts.
        if (m_isTimedOut) {

          EmergencyAlertActivity.this.updateStatusDisplay("Sending Alerts...");
          EmergencyAlertActivity.this.startRepeatTimer();

        }

      }

    };

    EmergencyAlertService.setTriggerTimer(m_triggerTimer);
    m_triggerTimer.start();

  }

  public void submitRecord(String sCode) throws Exception {

    // Start and end are both set to the current time, so each queued record is stamped with the
    // moment it was sent.
    m_emergencyAlertForm.setStartTime(System.currentTimeMillis());
    m_emergencyAlertForm.setEndTime(m_emergencyAlertForm.getStartTime());

    for (int iField = 0; iField < m_emergencyAlertForm.size(); iField++) {
      // Only the first field whose prompt is "Response Code" gets the code; if there is none, the
      // record is queued without one.
      if (m_emergencyAlertForm.getField(iField).getPrompt().equals("Response Code")) {

        AirMobilityField responseField =
          m_emergencyAlertForm.getField(iField);

        ((AndroidAirMobilityField) responseField).getView();
        responseField.setValue(sCode);

        break;

      }
    }

    // ************************
    // Queue the record in the outbox
    // ************************

    OutboxItem item = new OutboxItem(m_emergencyAlertForm);

    OutboxStore outboxStore = new OutboxStore(this);
    outboxStore.addItem(item);

    // Null when no main activity instance is available, and then no menu refresh happens.
    final MainActivity mainActivity = MainActivity.getLastInstance();

    if (mainActivity != null) {
      mainActivity.runOnUiThread(new Runnable() {

        public void run() {
          mainActivity.updateMainMenu();
        }

      });
    }

    // Started after the item is stored, so the service finds the new record in the outbox.
    OutboxService.startOutboxService(this);

  }

  /**
   * The timers call this from their own threads; the text view is changed only on the UI thread.
   */
  protected void updateStatusDisplay(final String sStatus) {

    runOnUiThread(new Runnable() {

      public void run() {

        if (m_statusTextView != null) {
          m_statusTextView.setText(sStatus);
        }

      }

    });

  }

  @Override
  protected synchronized void onDestroy() {

    // Set first, so a countdown that ends during destruction cannot start the repeat timer.
    m_isDestroyed = true;
    dismissAlarm();

    // A repeat timer exists only once alerts have started, so "clear" is sent only after at least
    // one alert. A recreation (e.g. on rotation) is no dismissal: the new activity goes on alerting.
    if (m_repeatTimer != null) {

      endRepeatTimer();

      try {
        if (isFinishing()) {
          submitRecord("clear");
        }
      }
      catch (Exception e) {
        ACRA.getErrorReporter().handleSilentException(e);
      }

    }

    // Ends the countdown last; after a timeout it may already be null.
    endTriggerTimer();

    super.onDestroy();

  }

  protected void dismissAlarm() {

    // The watch starts again only when the alert ends, not when the activity is recreated.
    if (isFinishing()) {
      EmergencyAlertService.reset(this);
    }

    if (m_ringtone != null) {
      if (m_ringtone.isPlaying()) {
        m_ringtone.stop();
      }
      m_ringtone = null;
    }

  }

  /**
   * Does nothing if the alarm is already playing. Otherwise it copies the bundled asset into the
   * app's files directory once and plays that file through RingtoneManager by a file Uri.
   */
  protected synchronized void playAlarm() throws Exception {

    if ((m_ringtone == null) || (! m_ringtone.isPlaying())) {

      String sExtractedFile = getFilesDir().getAbsolutePath();
      if (! sExtractedFile.endsWith("/")) {
        sExtractedFile += "/";
      }
      sExtractedFile += "ringtones_emergency_alarm";

      File file = new File(sExtractedFile);

      if (! file.exists()) {

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {

          AssetManager am = getResources().getAssets();
          bis = new BufferedInputStream(am.open("ringtones/emergency_alarm.ogg"));

          bos =
            new BufferedOutputStream(openFileOutput("ringtones_emergency_alarm", MODE_WORLD_READABLE ));

          int iByte;
          // Copies one byte at a time; the buffered streams group the actual reads and writes.
          while ((iByte = bis.read()) != -1) {
            bos.write(iByte);
          }

          bos.flush();
          bos.close();
          bis.close();

        } catch (Exception e) {
          e.printStackTrace();
          // The streams are closed and a partial copy removed, so the next run copies it again.
          try { if (bos != null) bos.close(); } catch (Exception e2) { }
          try { if (bis != null) bis.close(); } catch (Exception e2) { }
          file.delete();
        }

      }

      // After a failed copy the file is gone, so no ringtone is created and the screen stays
      // silent.
      if (file.exists()) {

        m_ringtone = RingtoneManager.getRingtone(this, Uri.fromFile(file));
        m_ringtone.play();

      }

    }

  }

/**
 * No preparation of the form is needed before it initializes.
 */
@Override
public void beforeInitialize(AirMobilityForm form) {
}

}
