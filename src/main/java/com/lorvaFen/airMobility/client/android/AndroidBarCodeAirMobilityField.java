/*
 * Shows a bar code field with Android views. getView inflates its layout once and wires the Scan
 * and Clear buttons, and launchForm builds that layout up front. A scan registers the field as the
 * activity's current bar code field and starts an external scanner app for a result.
 * reportSuccessfulRead and reportFailedRead show the outcome in the status text. exitForm drops
 * the views and the activity's reference, so the next getView inflates a fresh layout.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.utils.RegexUtils;
import com.lorvaFen.airMobility.client.field.BarCodeAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

public class AndroidBarCodeAirMobilityField extends BarCodeAirMobilityField implements
		AndroidAirMobilityField {
	
	/**
	 * Null until getView runs and again after exitForm; it also marks whether the layout has been
	 * built.
	 */
	protected LinearLayout m_layout;
	protected TextView m_barcodeTextView;
	
	public AndroidBarCodeAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, boolean isMultiCode) {
		super(iTemplateId, iId, sPrompt, isRequired, isMultiCode);
	}

	public View getView() {
		if (m_layout == null) {
			int layoutId;
			// m_isStacked selects the stacked layout variant.
			if (m_isStacked) {
				layoutId = R.layout.am_stacked_barcode;
			} else {
				layoutId = R.layout.am_barcode;
			}
			// Needs the form's context to be set, since the inflater comes from it.
			m_layout = (LinearLayout)((AndroidAirMobilityForm)m_form).
					getLayoutInflater().inflate(layoutId, null);
			m_barcodeTextView = (TextView)m_layout.findViewById(R.id.current_barcode_text);
			TextView tv = (TextView) m_layout.findViewById(R.id.label);
			String s;
			if (m_sPrompt == null) {
				s = "";
			} else {
				s = m_sPrompt;
			}
			// The label always ends in a colon, so prompt "Tag" shows "Tag:" and a null prompt
			// shows ":".
			if (!s.endsWith(":")) {
				s += ":";
			}
			tv.setText(s);

			Button scanButton = (Button)m_layout.findViewById(R.id.scan_button);
			scanButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					doScan();
				}
			});
			Button clearButton = (Button)m_layout.findViewById(R.id.clear_button);
			clearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Clearing empties the value and resets the status text.
					setValue("");
					m_barcodeTextView.setText("Nothing scanned.");
				}
			});
			// Runs only on the first inflation, so later getView calls keep the current value.
			setValueToDefault();
		}
		return m_layout;
	}

	/**
	 * Registers this field with the activity before launching, then targets the scanner app by
	 * explicit package and asks for a result under SCAN_BAR_CODE_REQUEST_CODE.
	 */
	public void doScan() {
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentBarCodeField(this);
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		// An optional scanFormats attribute, trimmed, is passed as SCAN_FORMATS.
		String sScanFormats = getAttribute("scanFormats");
		if (!StringUtils.isEmpty(sScanFormats)) {
			intent.putExtra("SCAN_FORMATS", sScanFormats.trim());
		}
		try {
			// request code for the bar code scan result
			((AndroidAirMobilityForm)m_form).getActivity().
			startActivityForResult(intent, MainActivity.SCAN_BAR_CODE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// Reached when no activity handles the scan intent; the user is offered an install
			// instead.
			showDownloadDialog();
		}
	}
	
	private void showDownloadDialog() {
		AlertDialog.Builder downloadDialog = 
				new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity());
		downloadDialog.setTitle("Install Bar Code Scanner");
		downloadDialog.setMessage("This function requires a Barcode Scanner application. Would you like to install it?");
		downloadDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// The install link comes from the barCodeAppUpdateUrl config value; when that
				// value is empty, Yes only closes the dialog.
				String sUpdateUrl = ((AndroidAirMobilityForm)m_form).getActivity().getAmApplication().
						getConfigValues().getValue("barCodeAppUpdateUrl");
				if (!StringUtils.isEmpty(sUpdateUrl)) {
					Uri uri = Uri.parse(sUpdateUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					((AndroidAirMobilityForm)m_form).getActivity().startActivity(intent);
				}
			}
		});
		downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
		downloadDialog.show();
	}
	
	public void enterField() {
		super.enterField();
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentBarCodeField(this);
	}
	
	public void exitForm() {
		super.exitForm();
		// Dropping the views makes getView inflate a fresh layout on the next launch.
		m_layout = null;
		m_barcodeTextView = null;
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentBarCodeField(null);
	}
	
	public void launchForm() {
		super.launchForm();
		getView();
	}

	/**
	 * This field keeps nothing in the Bundle.
	 */
	@Override
	public void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void saveState(Bundle outState) {
	}

	/**
	 * Shows the scanned code when there is one, followed by the error; Scan Again reruns doScan,
	 * and the status text records the failed scan.
	 */
	@Override
	public void reportFailedRead(String barcode, String errorMessage) {
		StringBuffer sbMessage = new StringBuffer();
		if (!StringUtils.isEmpty(barcode)) {
			sbMessage.append("Scanned code: " + barcode + "\n");
		}
		sbMessage.append(errorMessage);
		new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity())
		.setTitle("Error")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(sbMessage.toString())
		.setPositiveButton("Scan Again",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int iWhichButton) {
				doScan();
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
		// Needs getView to have run, since m_barcodeTextView is null before that and after
		// exitForm.
		m_barcodeTextView.setText("Last scan failed.");
	}

	@Override
	protected boolean matchesRegex(String sBarCode, String sRegex) {
		// Supplies the base field's regex check through RegexUtils.
		return RegexUtils.matches(sBarCode, sRegex);
	}

	@Override
	public void reportSuccessfulRead(String barcode) {
		m_barcodeTextView.setText(barcode);
	}
}
