package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.background.SignatureHandler;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * SignatureActivity
 * 
 * 
 */
public class SignatureActivity extends Activity 
{
	private RelativeLayout m_layout;
	private Button m_saveButton;
	private Button m_cancelButton;
	private SurfaceView m_surfaceView;
	private SignatureHandler m_handler;

	/**
	 * Form id for signature.
	 */
	private String m_sFormId;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Defaults to cancelled, so the cancel button, back, or a failed capture return
		// RESULT_CANCELED; only a successful capture overrides it.
		setResult(RESULT_CANCELED);

		/*
		 * Extract the form identifier for the current signature; an empty value is treated as null.
		 */
		String sFormId = getIntent().getStringExtra("formId");
		if (StringUtils.isEmpty(sFormId))
			sFormId = null;
		m_sFormId = sFormId;

		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int iLayout = R.layout.am_signature;
		if (AndroidAirMobilityApplication.isTablet(this))
			iLayout = R.layout.am_tablet_signature;

		m_layout = (RelativeLayout)getLayoutInflater().inflate(iLayout, null);

		m_saveButton = (Button) m_layout.findViewById( R.id.signature_save_button );
		m_saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				captureSignature();
			}
		});

		m_cancelButton = (Button) m_layout.findViewById( R.id.signature_cancel_button );
		m_cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(m_layout);
		m_surfaceView = (SurfaceView) m_layout.findViewById( R.id.signature_surface_view );
	}

	/**
	 * captureSignature
	 */
	public void captureSignature() 
	{
		/*
		 * Do particular setup for displaying a "wait" message when calculations are being performed.
		 */
		m_handler = new SignatureHandler(this);
		Runnable captureRunnable = new Runnable() {
			public void run() {
				FileOutputStream fos = null;
				try 
				{
					/*
					 * Set the wait message
					 */
					m_handler.updateStatus("Capturing signature/drawing...");

					/*
					 * Pull the 'image' representation of the current signature
					 */
					m_surfaceView.setDrawingCacheEnabled(true);
					Bitmap bitmap = m_surfaceView.getDrawingCache();
					String sFileName = getNewSignatureFileName();

					/*
					 * Register the signature file in the photo store and write the image.
					 */
					PhotoStore store = new PhotoStore(SignatureActivity.this);
					// The store assigns the id that is used in the result URI, and a null
					// m_sFormId is passed through as it is.
					Integer signatureId = store.addPhoto( sFileName, m_sFormId );
					fos = openFileOutput( sFileName, MODE_PRIVATE );
					BufferedOutputStream bos = new BufferedOutputStream( fos );
					// JPEG at quality 95 out of 100.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
					bos.flush();
					bos.close();

					/*
					 * Return we were successful and clear the separate 'wait' message
					 */
					Uri uri = Uri.parse("image://saved/" + signatureId.toString() + "_" + sFileName);
					setResult(RESULT_OK, new Intent().setData( uri ));
					m_handler.end(true, null);
				} 
				catch (Throwable t) 
				{
					// The file stream is closed when the capture or compression failed.
					if (fos != null)
					{
						// Errors while closing are ignored so the original failure is what reaches
						// the handler.
						try
						{
							fos.close();
						}
						catch (Throwable t2)
						{
							// ignore
						}
					}
					/*
					 * Display formatted error message and clear "wait" message
					 */
					m_handler.end(false, ErrorUtils.getErrorDisplay(t));
				}
			}
		};
		// The runnable is handed to the handler rather than run here, and m_handler is replaced on
		// every press of save.
		m_handler.begin(captureRunnable);
	}

   /**
    * getNewSignatureFileName
    * 
    */
   public String getNewSignatureFileName()
   {
   	// Names look like signature_yyyyMMdd_HHmmssSSS_N.jpg, with the timestamp to the millisecond
   	// and N a whole number from 0 to 9999: Math.random is below 1, so the floor of its product
   	// with 10000 tops out at 9999. Two captures clash only if both parts match.
   	StringBuffer sbFile = new StringBuffer("signature_");
   	Calendar cal = Calendar.getInstance();
   	DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_");
   	sbFile.append(df.format(cal.getTime()));
   	int iRnd = (int)Math.floor(Math.random() * 10000);
   	sbFile.append(Integer.toString(iRnd));
   	sbFile.append(".jpg");
   	return sbFile.toString();
   }

      /**
    * handleCapture
    */
   public void handleCapture( boolean success, String sMessage )
   {
   	// On failure the screen stays open so the user can try saving again.
   	if (success)
   		finish();
   	else
   	{
   		new AlertDialog.Builder(this)
	      .setTitle("Error")
	      .setMessage(sMessage)
	      .setIcon(android.R.drawable.ic_dialog_alert)
	      .setPositiveButton("Ok", null)
	      .show();
   	}
   }
}
