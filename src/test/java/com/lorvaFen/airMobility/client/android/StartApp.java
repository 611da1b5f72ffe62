package com.lorvaFen.airMobility.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.storage.ConfigValuesStore;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program in its host (not a test; the pom keeps it out of the test run): Robolectric creates
 * the application from the manifest and starts MainActivity as the launcher does, against the
 * server that the serverUrl setting names (-DserverUrl=... overrides it). Given -Did=..., the ID
 * is typed into the ID dialog as a user would. It prints what the screen then shows.
 *   mvn -B -q test -Dtest=StartApp -Did=5551234567
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CustomApplication application = (CustomApplication) RuntimeEnvironment.getApplication();
        String sServerUrl = System.getProperty("serverUrl");
        // An empty property counts as unset. The URL is set before MainActivity is built, in both
        // the store and memory.
        if (sServerUrl != null && sServerUrl.length() > 0) {
            new ConfigValuesStore(application).setValue("serverUrl", sServerUrl);
            application.getAmApplication().getConfigValues().setValue("serverUrl", sServerUrl);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String sId = System.getProperty("id");
        // The ID is typed only into a dialog that is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (sId != null && sId.length() > 0 && dialog != null && dialog.isShowing()) {
            // Only the ID dialog has this edit box, so any other dialog is left alone.
            EditText editText = (EditText) dialog.findViewById(R.id.edit_text_id);
            if (editText != null) {
                editText.setText(sId);
                ((Button) dialog.findViewById(R.id.id_edit_left_button)).performClick();
                // Android's removeDialog dismisses the dialog; Robolectric's only forgets it.
                if (shadowOf(activity).getDialogById(MainActivity.ID_EDIT_DIALOG) == null) dialog.dismiss();
            }
        }
        // Forms are retrieved on a background thread behind a progress dialog.
        StandIn.idleUntil(new Callable<Boolean>() {
            // This is true as soon as no progress dialog is showing. If none has been shown yet,
            // it returns true at once.
            public Boolean call() {
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (shown instanceof ProgressDialog && shown.isShowing()) return false;
                }
                return true;
            }
        });

        System.out.println("Title: " + activity.getTitle());
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        if (listView != null) {
            // Each row is printed through its toString, with an indent of two spaces.
            for (int iRow = 0; iRow < listView.getAdapter().getCount(); iRow++) {
                System.out.println("  " + listView.getAdapter().getItem(iRow));
            }
        }
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dismissed dialogs too, so only those still showing are
            // printed.
            if (shown.isShowing()) {
                System.out.println("Dialog: " + shadowOf(shown).getTitle());
                // A message is printed only for an AlertDialog with a non-empty message.
                if (shown instanceof AlertDialog && !TextUtils.isEmpty(shadowOf((AlertDialog) shown).getMessage())) {
                    System.out.println("  " + shadowOf((AlertDialog) shown).getMessage());
                }
                // For the ID dialog, the typed text and both button labels are printed.
                EditText editText = (EditText) shown.findViewById(R.id.edit_text_id);
                if (editText != null) {
                    System.out.println("  [" + editText.getText() + "] ["
                        + ((Button) shown.findViewById(R.id.id_edit_left_button)).getText() + "] ["
                        + ((Button) shown.findViewById(R.id.id_edit_right_button)).getText() + "]");
                }
            }
        }
    }
}
