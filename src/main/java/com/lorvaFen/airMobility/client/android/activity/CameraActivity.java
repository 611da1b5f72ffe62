/*
 * A full-screen camera screen that captures one photo and returns it to its caller. Preview opens
 * the camera when the surface is created, starts the preview when the surface changes and releases
 * the camera when the surface is destroyed. The on-screen button and a menu item start a capture,
 * and the volume keys step a zoom slider. A capture runs through a TakePhotoHandler;
 * onPictureTaken re-encodes the JPEG into a private file, records it in PhotoStore under the form
 * id, and sets RESULT_OK with an image URI. Failures end the handler with a message, and
 * handlePictureTaken restarts the preview and shows it.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.background.TakePhotoHandler;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CameraActivity extends Activity implements Camera.PictureCallback {

	/**
	 * Zoom slider; its progress is read as a percentage of the camera's maximum zoom in zoom().
	 */
	private SeekBar m_seekBar;
  /**
   * Replaced for each capture; onPictureTaken reports through it, so it must be set by
   * handleTakePhoto before the picture callback runs.
   */
  private TakePhotoHandler m_handler;
  private Preview m_preview;
  /**
   * Form the photo belongs to, or null when the intent carries none or an empty value; passed to
   * PhotoStore.addPhoto.
   */
  private String m_sFormId;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
  // Default result, so leaving the screen without a saved photo reports a cancel; onPictureTaken
  // replaces it with RESULT_OK.
  setResult(RESULT_CANCELED);

  String sFormId = getIntent().getStringExtra("formId");
  if (StringUtils.isEmpty(sFormId)) {
    sFormId = null;
  }
  
  m_sFormId = sFormId;
	
	// Must come before setContentView, which the platform requires for window features.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	LayoutInflater inflater = getLayoutInflater();
	View layout = inflater.inflate(R.layout.am_camera, null);
	
	SurfaceView surfaceView = (SurfaceView) layout.findViewById(R.id.surface_view);
	ImageButton camButton = (ImageButton) layout.findViewById(R.id.camera_button);
	camButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // The camera is null until the surface exists or after opening it failed; a click is then
        // ignored.
        if (m_preview.m_camera != null) {
          handleTakePhoto(m_preview.m_camera);
        }
      }

	});
	
	m_seekBar = (SeekBar) layout.findViewById(R.id.zoom_seekbar);
	m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      public void onStopTrackingTouch(SeekBar seekBar) {
        //If we ever need to, we can track down how far the user moved the slider here and then call our zoom function from there.
      }

      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      public void onProgressChanged(SeekBar seekBar, int iProgress, boolean fromUser) {
        // Runs for user drags and also for setProgress calls from the volume keys, so both paths
        // zoom.
        zoom(iProgress);
      }
	  
    });
	
	// Only registers for surface events; the camera itself is opened later in surfaceCreated.
	m_preview = new Preview(this, surfaceView);
	
  setContentView(layout);
}

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    boolean canDoNormal = true;

    // Volume up raises the slider by one, capped at its maximum, and volume down lowers it by one,
    // floored at 0. Both are consumed so the system volume does not change, and setProgress zooms
    // through the slider listener.
    if ((m_seekBar != null) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

      int iProgress = m_seekBar.getProgress();
      m_seekBar.setProgress(Math.min(iProgress + 1, m_seekBar.getMax()));

      canDoNormal = false;

    }
    else {

      if ((m_seekBar != null) && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {

        int iProgress = m_seekBar.getProgress();
        m_seekBar.setProgress(Math.max(0, iProgress - 1));

        canDoNormal = false;

      }

    }

    if (canDoNormal) {
      return super.onKeyDown(keyCode, event);
    }
    else {
      return true; // in order to ignore this
    }

  }

	/**
	 * Scales the percentage to the camera's zoom steps with integer division; for example, 50 with
	 * a maximum of 30 gives 15, and 33 with a maximum of 10 gives 3. Smooth zoom is used when
	 * supported; otherwise the zoom is set directly when zoom is supported at all, and nothing
	 * happens when neither is.
	 */
	private void zoom(int iPct) {
	  if ((m_preview != null) && (m_preview.m_camera != null)) {
      int iMaxZoom = m_preview.m_camera.getParameters().getMaxZoom();
      int iDesiredZoom = (iPct * iMaxZoom) / 100;
      if (m_preview.m_camera.getParameters().isSmoothZoomSupported()) {
        m_preview.m_camera.startSmoothZoom(iDesiredZoom);
      } else {
        if (m_preview.m_camera.getParameters().isZoomSupported()) {
          Camera.Parameters params = m_preview.m_camera.getParameters();
          params.setZoom(iDesiredZoom);
          m_preview.m_camera.setParameters(params);
        }
      }
	  }
	}

	/**
	 * The activity is passed as the JPEG callback of takePicture, so the encoded image arrives in
	 * onPictureTaken. An exception thrown by takePicture itself ends the handler with a failure
	 * message instead.
	 */
	private void handleTakePhoto(Camera camera) {
    if (camera != null) {

      m_handler = new TakePhotoHandler(this);

      Runnable takePhotoRunnable = new Runnable() {
        public void run() {
        	try {
        	  camera.takePicture(null, null, CameraActivity.this);
        	}
        	catch (Throwable t) {
          	m_handler.end(false, "Camera error. Photo capture failed.");
        	}
        }
      };

      m_handler.begin(takePhotoRunnable);

    }
	}

  /**
   * On success, finishing returns the result set in onPictureTaken; on failure, the dialog shows
   * the message given to the handler.
   */
  public void handlePictureTaken(boolean success, String sMessage) {
    if (success) {
      finish();
    }
    else {

      // Taking a picture stops the preview; it is started again so the user can retry.
      if (m_preview.m_camera != null) {
        m_preview.m_camera.startPreview();
      }

      new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage(sMessage)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton("Ok", null)
        .show();

    }
  }
	
  /**
   * Decodes the camera's JPEG and compresses it again at quality 90 into a new private file. The
   * photo is registered in PhotoStore first, so its id can be built into the returned URI.
   * Compress writes straight to fos; closing bos also closes fos.
   */
  public void onPictureTaken(byte[] data, Camera camera) {
  	
    FileOutputStream fos = null;
    try {

      m_handler.updateStatus("Processing image...");

      BitmapFactory.Options opts = new BitmapFactory.Options();
      // A sample size of 1 keeps the full resolution.
      opts.inSampleSize = 1;

      Bitmap bitmap =
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);

      String sFileName = getNewPhotoFileName();
      PhotoStore store = new PhotoStore(this);
      Integer photoId = store.addPhoto(sFileName, m_sFormId);
      fos = openFileOutput(sFileName, Context.MODE_PRIVATE);
      BufferedOutputStream bos = new BufferedOutputStream(fos);

      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      bos.flush();
      bos.close();

      Uri uri =
        Uri.parse("image://saved/" + photoId.toString() +
                  "_" + sFileName);

      setResult(RESULT_OK, new Intent().setData(uri));
      m_handler.end(true, null);

    }
    catch (Throwable t) {
      // The file stream is closed when compressing or flushing failed.
      if (fos != null) {
        try {
          fos.close();
        }
        catch (Throwable t2) {
          // ignore
        }
      }
      // Any failure, including a failed decode that leaves bitmap null, is reported through the
      // handler as a failed capture.
      m_handler.end(false, ErrorUtils.getErrorDisplay(t));
    }

  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (m_preview.m_camera != null) {
      // Menu id 1 is offered only while a camera is open; the menu is prepared again each time it
      // is shown.
      menu.add(Menu.FIRST, 1, 1, "Take Photo");
    }
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    boolean retFlag = true;
    
    // Matches the id added in onPrepareOptionsMenu; other items fall through to the default
    // handling by returning false.
    if ((item.getItemId() == 1) && (m_preview.m_camera != null)) {
      handleTakePhoto(m_preview.m_camera);
    }
    else {
      retFlag = false;
    }
    
    return retFlag;
    
  }

  /**
   * Builds "photo_" plus a millisecond timestamp, an underscore, a random number from 0 to 9999
   * and ".jpg". The random part separates names made within the same millisecond.
   */
  public String getNewPhotoFileName() {
    StringBuffer sbFile = new StringBuffer("photo_");
    Calendar cal = Calendar.getInstance();
    DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_");
    sbFile.append(df.format(cal.getTime()));
    int iRnd = (int) Math.floor(Math.random() * 10000);
    sbFile.append(Integer.toString(iRnd));
    sbFile.append(".jpg");
    return sbFile.toString();
  }

  /**
   * Ties the camera's lifetime to the surface: opened on create, reconfigured on change and
   * released on destroy.
   */
  private class Preview implements SurfaceHolder.Callback {

    private SurfaceView m_surfaceView;
    private SurfaceHolder m_holder;
    private Camera m_camera;
  
    @SuppressWarnings("deprecation")
    public Preview(Context context, SurfaceView surfaceView) {
      m_surfaceView = surfaceView;
      m_holder = m_surfaceView.getHolder();
      m_holder.addCallback(this);
      // Deprecated call that newer platform versions ignore; older versions need push buffers for
      // a camera preview.
      m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
  
    public void surfaceCreated(SurfaceHolder holder) {
		try {
		  // If no camera can be opened, the later calls throw, and the catch below releases
		  // whatever was opened and warns the user.
		  m_camera = Camera.open();
		  Camera.Parameters params = m_camera.getParameters();
		  List<Camera.Size> list = params.getSupportedPictureSizes();
		  for(int iSize = 0; iSize < list.size(); iSize++) {
		    // Only logs the supported sizes; no picture size is chosen, so the camera default is
		    // kept.
		    Log.d("CameraActivity", "W: " + list.get(iSize).width + "; H: " + list.get(iSize).height);
		  }
		  m_camera.setPreviewDisplay(holder);
		} 
		catch (Throwable t) {
	      // Releasing the camera and clearing the field lets the button, the menu and zoom see
	      // that no camera is available.
	      if (m_camera != null) {
		    try {
	          m_camera.release();
		    }
		    catch (Throwable t2) {
		      // ignore
		    }
            m_camera = null;
          }
		  new AlertDialog.Builder(CameraActivity.this)
            .setTitle("Camera Error")
            .setMessage("Unable to access the camera. Please try again.")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Ok", null)
            .show();
		}
    }
  
    public void surfaceDestroyed(SurfaceHolder holder) {
      // the camera is null if it could not be opened
      if (m_camera == null) {
        return;
      }
      // Stopping and releasing here frees the camera for other apps when the screen goes away.
      m_camera.stopPreview();
      m_camera.release();
      m_camera = null;
    }
  
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      // the camera is null if it could not be opened
      if (m_camera == null) {
        return;
      }
      // The preview is stopped before the parameters change and started again afterwards. This is
      // also where the first preview starts, since surfaceCreated only attaches the display.
      Camera.Parameters parameters = m_camera.getParameters();
      parameters.setPictureFormat(PixelFormat.JPEG);
      m_camera.stopPreview();
      m_camera.setParameters(parameters);
      m_camera.startPreview();
    }

  }

}
