/*
 * Android form field that collects signatures or drawings as a list of String[] entries, where
 * index 0 is a record id and index 1 is a second key used in the image URI. getView inflates the
 * layout lazily and builds it again after exitForm drops the view references, while populateGrid
 * redraws the grid and status text whenever the list changes. The button and grid start
 * SignatureActivity or ViewImageActivity for a result after registering this field with the
 * activity, and new entries arrive through addSignature. The list is what gets submitted, as Photo
 * elements, and saveState and restoreState carry it across Activity recreation.
 */
package com.lorvaFen.airMobility.client.android;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.activity.SignatureActivity;
import com.lorvaFen.airMobility.client.android.activity.ViewImageActivity;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.ui.AmImageListAdapter;
import com.lorvaFen.airMobility.client.field.SignatureAirMobilityField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

/**
 * Android implementation of SignatureAirMobilityField.
 */
public class AndroidSignatureAirMobilityField extends SignatureAirMobilityField implements AndroidAirMobilityField
{
	/** The gallery of signatures bound to the view. */
	protected GridView m_gridView;
	/** A String of infomation describing the gallery. */
	protected TextView m_statusText;
    /** The Button used to open the signature activity. */
	protected Button m_addSignatureButton;
	/** The view to use for the form. */
	protected View m_layout;
	
	/** List of signatures. */
	protected List<String[]> m_signatureList = new ArrayList<String[]>();

	public AndroidSignatureAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired)
	{
		super(iTemplateId, iId, sPrompt, isRequired);
		setXmlFormattedValue(true);
	}
	
	@Override
	public void setValue(String sValue) 
	{
		// Incoming values are ignored because the submitted value is built from the signature
		// list, not stored as text.
		return;
	}
	
	/**
	 * Format the value of the field for submission to the AirMobility Server.
	 */
	@Override
	public String getValueDisplay()
	{
		// Produces one Photo element per entry with a 1-based order: ids "7" and "9" give <Photo
		// recordId="7" order="1"/><Photo recordId="9" order="2"/>, and an empty or null list gives
		// an empty string.
		StringBuffer sbValue = new StringBuffer();
		if ((m_signatureList == null) || (m_signatureList.isEmpty()))
		{
			// Do nothing
		}
		else
		{
			for (int iPhoto = 0; iPhoto < m_signatureList.size(); iPhoto++)
			{
				String[] saPhoto = m_signatureList.get(iPhoto);
				sbValue.append("<Photo");
				sbValue.append(" recordId=\"");
				sbValue.append(saPhoto[0]);
				sbValue.append("\"");
				sbValue.append(" order=\"");
				sbValue.append(iPhoto + 1);
				sbValue.append("\"");
				sbValue.append("/>");
			}
		}
		
		return(sbValue.toString());
	}
	
	/**
	 * Mark signatures saved in outbox.
	 */
	public void markSignaturesSaved(Integer outboxItemIdInteger)
	{
		if ((m_signatureList == null) || (m_signatureList.isEmpty()))
		{
			// Do nothing
		}
		else
		{
			List<Integer> signatureIdList = new ArrayList<Integer>();
			for (int iSignature = 0; iSignature < m_signatureList.size(); iSignature++)
			{
				 // Each id at index 0 must be a decimal integer, or Integer.valueOf throws
				 // NumberFormatException.
				 signatureIdList.add(Integer.valueOf(m_signatureList.get(iSignature)[0]));
			}

			// The PhotoStore is built from the owning form's context, so m_form must be an
			// AndroidAirMobilityForm.
			PhotoStore store = new PhotoStore(((AndroidAirMobilityForm)m_form).getContext());
			store.markSaved(signatureIdList, outboxItemIdInteger);
		}
	}
	
	/**
	 * Build the view and show the signatures.
	 */
	@Override
	public void launchForm()
	{
		super.launchForm();
		// getView runs first so the views exist before populateGrid fills them.
		getView();
		populateGrid();
	}
	
	/**
	 * Add a signature to the list.
	 */
	public void addSignature(String[] saSignatureInfo)
	{
		m_signatureList.add(saSignatureInfo);
		populateGrid();
	}
	
	/**
	 * Remove a signature from the list.
	 */
	public void removeSignature(String[] saSignature)
	{
		// Entries match on the id at index 0 only; the first match is removed, and a missing id
		// leaves the list unchanged, though the grid is still redrawn.
		for(int iSignature = 0; iSignature < m_signatureList.size(); iSignature++)
		{
			String[] saThisSignature = m_signatureList.get(iSignature);
			if (saThisSignature[0].equals(saSignature[0]))
			{
				m_signatureList.remove(iSignature);
				break;
			}
		}
		
		populateGrid();
	}
	
	/**
	 * Display the signature information.
	 */
	private synchronized void populateGrid()
	{
		// Ensures the layout and view fields are set, since this can run before launchForm or
		// after exitForm.
		getView();
		
		// In stacked layouts an empty list hides the separator and grid; INVISIBLE keeps their
		// space in the layout.
		if (m_isStacked)
		{
			int iStatus = View.VISIBLE;
			
			if ((m_signatureList == null) || (m_signatureList.isEmpty()))
			{
				iStatus = View.INVISIBLE;
			}
			
			View separatorView = m_layout.findViewById(R.id.separator_view);
			if (separatorView != null)
			{
				separatorView.setVisibility(iStatus);
			}
	
			View gridView = m_layout.findViewById(R.id.grid);
			if (gridView != null)
			{
				gridView.setVisibility(iStatus);
			}
		}

		// Initialize the gridview.
		m_gridView.setAdapter(new AmImageListAdapter(((AndroidAirMobilityForm)m_form), m_signatureList));
		
		String sStatus = null;
		// A new adapter over the current list is set on every call, and the status uses the same
		// wording as getSubmissionDisplay, so three entries give "3 signatures/drawings added.".
		if (m_signatureList.isEmpty())
		{
			sStatus = "No signatures/drawings added.";
		}
		else if (m_signatureList.size() == 1)
		{
			sStatus = "1 signature/drawing added.";
		}
		else
		{
			sStatus = m_signatureList.size() + " signatures/drawings added.";
		}
		
		if (m_statusText != null)
		{
			m_statusText.setText(sStatus);
		}
	}
	
	/**
	 * Get the view to use for the form.
	 */
	@Override
	public synchronized View getView()
	{
		// Inflation happens once per layout lifetime; exitForm nulls m_layout so the next call
		// builds a new view.
		if (m_layout == null)
		{
			// On the first time around this block, inflate the XML and store the reference.
			m_layout = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(m_isStacked ? R.layout.am_stacked_photo : R.layout.am_photo, null);
    		
    		if (m_isStacked)
    		{
    			TextView tv = (TextView)m_layout.findViewById(R.id.label);
    			
    			// A null prompt becomes an empty label, and a colon is added only if missing:
    			// "Sign here" shows "Sign here:" and "Sign:" stays as is.
    			String s = m_sPrompt == null ? "" : m_sPrompt;
    			
    			if (!s.endsWith(":"))
    			{
    				s += ":";
    			}
    			
    			tv.setText(s);
    		}
    		
    		m_statusText = (TextView)m_layout.findViewById(R.id.status_text);
    		
    		m_gridView = (GridView)m_layout.findViewById(R.id.grid);
    		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    		{
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int iPosition, long iId)
    			{
    				((AndroidAirMobilityForm)m_form).getActivity().setCurrentSignatureField(AndroidSignatureAirMobilityField.this);
    				
    				// Start ViewImageActivity to view the signature
					String[] saPhoto = m_signatureList.get(iPosition);

					Intent imageIntent = new Intent(Intent.ACTION_MAIN);
					imageIntent.setComponent(new ComponentName(((AndroidAirMobilityForm)m_form).getActivity().getPackageName(), ViewImageActivity.class.getName()));
					imageIntent.setData(Uri.parse("image://view/" + saPhoto[0] + "_" + saPhoto[1]));
					((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(imageIntent, MainActivity.VIEW_IMAGE_REQUEST_CODE);
    			}
    		});

	   	    // Setup the listener for the Add Signature button.
    		m_addSignatureButton = (Button)m_layout.findViewById(R.id.add_photo_button);
    		m_addSignatureButton.setText("Add Signature/Drawing");
    		if (m_isStacked)
    		{
    			// Stacked layouts give the button a fixed width of 240 and a height that wraps its
    			// content.
    			m_addSignatureButton.setLayoutParams(new LinearLayout.LayoutParams(240, LinearLayout.LayoutParams.WRAP_CONTENT));
    		}
    		m_addSignatureButton.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View v) 
				{
					((AndroidAirMobilityForm)m_form).getActivity().setCurrentSignatureField(AndroidSignatureAirMobilityField.this);
					
					Intent signatureIntent = new Intent(Intent.ACTION_MAIN);
					signatureIntent.setComponent(new ComponentName(((AndroidAirMobilityForm)m_form).getActivity().getPackageName(), SignatureActivity.class.getName()));
					// The form id is passed as a string extra named formId, with
					// SIGNATURE_REQUEST_CODE as the request code.
					signatureIntent.putExtra("formId", Long.toString(m_form.getId()));
					((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(signatureIntent, MainActivity.SIGNATURE_REQUEST_CODE);
				}
			});
		}
		
		return(m_layout);
	}
	
	/**
	 * Remove stored values and prepare for a new submission.
	 */
	@Override
	public void reset()
	{
		// Call the superclass
		super.reset();
		
		// Clear the saved signatures
		m_signatureList.clear();
	}

	/**
	 * Tell the Activity that the Signature field is current.
	 */
	@Override
	public void enterField()
	{
		super.enterField();
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentSignatureField(AndroidSignatureAirMobilityField.this);
	}

	/**
	 * Tell the Activity that the Signature field is no longer current.
	 */
	@Override
	public void exitField()
	{
		super.exitField();
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentSignatureField(null);
	}
	
	/**
	 * Release view references.
	 */
	@Override
	public void exitForm()
	{
		super.exitForm();
		
		// The signature list survives and only the view references are cleared, so a later
		// launchForm inflates the layout again and redraws the same entries.
		m_layout = null;
		m_gridView = null;
		m_statusText = null;
		m_addSignatureButton = null;
	}
	
    /**
     * Get the text to display during Form submission.
     * @return String
     */
    @Override
    public String getSubmissionDisplay()
    {
    	StringBuffer sbDisplay = new StringBuffer();
    	if ((m_signatureList == null) || (m_signatureList.isEmpty()))
    	{
    		sbDisplay.append("No signatures/drawings added.");
    	}
    	else
    	{
    		if (m_signatureList.size() == 1)
    		{
    			sbDisplay.append("1 signature/drawing added.");
    		}
    		else
    		{
    			sbDisplay.append(m_signatureList.size());
    			sbDisplay.append(" signatures/drawings added.");
    		}
    	}

    	return(sbDisplay.toString());
    }


	/**
	 * Save state information.
	 * 
	 * @param outState
	 */
	@Override
	public void saveState(Bundle outState)
	{
		HashMap dataMap = new HashMap();
		dataMap.put("signatureList", m_signatureList);
		// The key joins template id and field id so several fields can share one Bundle;
		// restoreState reads the same key.
		outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(), dataMap);
	}
	
	
	/**
	 * Restore state information.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(Bundle savedInstanceState)
	{
		HashMap dataMap = null;
		
		try
		{
			// A failed read or cast is reported to ACRA silently and leaves the list as it was.
			dataMap = (HashMap)savedInstanceState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
		}
		catch(Throwable t)
		{
			ACRA.getErrorReporter().handleSilentException(t);
		}

		if (dataMap != null)
		{
			// The restored list replaces the current one outright, and the grid is redrawn.
			m_signatureList = (List<String[]>)dataMap.get("signatureList");
		
			populateGrid();
		}
	}


	public List<String[]> getSignatureList() {
		// Returns the live list, so a caller's changes alter what gets submitted.
		return m_signatureList;
	}


	public void setSignatureList(List<String[]> signatureList) {
		// Replacing the list does not redraw the grid; that waits for the next add, remove or
		// launch.
		this.m_signatureList = signatureList;
	}
	
	
}
