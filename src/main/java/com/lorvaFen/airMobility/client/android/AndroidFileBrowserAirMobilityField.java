/*
 * Lets the user browse the device file system in a ListView, showing directories, a ".." entry and
 * only files with video extensions, with the title showing the current path or an error. Entering
 * the field always starts again at the root directory. A click on a directory lists it, ".." goes
 * up one level, and a click on a file sets the field value to its absolute path and offers to play
 * it in VideoActivity. m_dirList is rebuilt by fill and backs the adapter, so a list position
 * indexes it directly.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.VideoActivity;
import com.lorvaFen.airMobility.client.android.ui.IconifiedText;
import com.lorvaFen.airMobility.client.android.ui.IconifiedTextListAdapter;
import com.lorvaFen.airMobility.client.field.FileBrowserAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidFileBrowserAirMobilityField 
	extends FileBrowserAirMobilityField
    implements AndroidAirMobilityField
{
	protected enum DISPLAYMODE{ABSOLUTE, RELATIVE};

	private LinearLayout					m_layout;
	private ListView						m_listView;
    private TextView        				m_titleText;

	/**
	 * Fixed at RELATIVE, so entries hold bare names and a click rebuilds the path from
	 * m_currentDir.
	 */
	protected final DISPLAYMODE 			m_displayMode = DISPLAYMODE.RELATIVE;
	/**
	 * Kept in the same sorted order as the adapter's items, so the clicked position indexes it.
	 */
	protected List<IconifiedText>         	m_dirList = new ArrayList<IconifiedText>();
	/**
	 * Last directory browsed; starts at "/" and changes only when a directory is listed.
	 */
	protected File                        	m_currentDir = new File("/");

	public AndroidFileBrowserAirMobilityField(long iTemplateId, long iId, String sPrompt)
	{
		super(iTemplateId,iId,sPrompt);
	}	
	
	/**
	 * Each entry discards earlier navigation and lists the root directory again.
	 */
	@Override
	public void enterField()
	{
		super.enterField();
		
		browseToRoot();
	}

	private void browseToRoot()
	{
		browseTo(m_sRootDir);
	}

	/**
	 * At the file system root getParent is null, so nothing happens.
	 */
	private void upOneLevel()
	{
		if(m_currentDir.getParent() != null) {
			browseTo(m_currentDir.getParentFile());
		}
	}

	/**
	 * Checks that the path exists and browses to it; failure writes the message into the title.
	 */
	private void browseTo(String sFileName)
	{
		File file = null;
		try {
			file = new File(sFileName);
		}
		catch (Exception e) {
			try {
				throw new Exception("Invalid directory or file: " + sFileName);
			}
			catch (Exception ex) {
				displayErrorMessage(ex.getMessage());
				return;
			}
		}
		// A path that does not exist shows "Error: Invalid directory or file: " plus the name in
		// the title.
		try {
			if (file != null && file.exists())
				browseTo(file);
			else
				throw new Exception("Invalid directory or file: " + sFileName);
		}
		catch (Exception e) {
			displayErrorMessage(e.getMessage());
		}
	}

	/**
	 * getView makes sure the title view exists before it is written.
	 */
	private void displayErrorMessage(String sErrorMessage)
	{
    	getView();
		m_titleText.setText("Error: " + sErrorMessage);
	}
	
	/**
	 * Writes the title without calling getView, so the views must already be built.
	 */
	private void browseTo(final File file)
	{
		if(m_displayMode == DISPLAYMODE.RELATIVE )
			m_titleText.setText(file.getAbsolutePath());
		if (file.isDirectory()) {
			m_currentDir = file;
			// listFiles returns null for an unreadable directory, which is then listed as empty.
			File[] aFiles = file.listFiles();
			fill(aFiles != null ? aFiles : new File[0]);
		} else {
			// Selecting a file sets the value before any prompt, so answering "No" still keeps the
			// selection.
			setValue(file.getAbsolutePath());
			if (checkEndsWithInStringArray(file.getAbsolutePath(),getExtensions("Video"))) {
				new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("Play this video?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openFile(file);
						}
					})
					.setNegativeButton("No", null)
					.show();
			}			
		}
	}
	
	/**
	 * Only video extensions are opened; the intent names VideoActivity in this app's package and
	 * carries a file URI, and a failure to start it is shown in an error dialog.
	 */
	private void openFile(File file)
	{
		if (checkEndsWithInStringArray(file.getAbsolutePath(),getExtensions("Video"))) {
	    	try {
		    	Intent videoIntent = new Intent("android.intent.action.MAIN");
		    	videoIntent.setComponent(new ComponentName(
		    			((AndroidAirMobilityForm)m_form).getActivity().getPackageName(),
		    			VideoActivity.class.getName()));
		    	videoIntent.setData(Uri.fromFile(file));
		    	((AndroidAirMobilityForm)m_form).getActivity().startActivity(videoIntent);
	    	}
	    	catch (Throwable t) {
	    		new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext())
					.setTitle("Error")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(StringUtils.getErrorDisplay(t))
					.setNegativeButton("OK", null)
					.show();
	    	}
		}

	}
	
	/**
	 * Puts ".." first unless the directory is the root, gives directories a folder icon and videos
	 * a video icon, skips every other file, and sorts by IconifiedText's own ordering.
	 */
	private void fill(File[] aFiles)
	{
		Context context = ((AndroidAirMobilityForm)m_form).getContext();
		Drawable currentIcon = null;
		m_dirList.clear();

		if(m_currentDir.getParent() != null)
			m_dirList.add(new IconifiedText("..", context.getResources().getDrawable(R.drawable.fb_uponelevel), 0));

		for(File thisFile : aFiles) {
			if(thisFile.isDirectory()) {
				currentIcon = context.getResources().getDrawable(R.drawable.fb_folder);
			} else {
				String fileName = thisFile.getName();

				// Determine file type.
				if (checkEndsWithInStringArray(fileName,getExtensions("Video"))) {
					currentIcon = context.getResources().getDrawable(R.drawable.fb_video);
				}
				else
					continue;
			}
			switch(m_displayMode) {
				case ABSOLUTE:
					m_dirList.add(
							new IconifiedText(
								thisFile.getPath(),
								currentIcon,
								thisFile.isDirectory() ? 1 : 2));
					break;
				case RELATIVE:
					// Keeps only the text after the last '/', so "/sdcard/Movies/a.mp4" shows as
					// "a.mp4".
					String sDisplay = thisFile.getAbsolutePath();
					int iPos = sDisplay.lastIndexOf('/');
					if (iPos >= 0)
						sDisplay = sDisplay.substring(iPos + 1);

					m_dirList.add(
							new IconifiedText(
									sDisplay,
									currentIcon,
									thisFile.isDirectory() ? 1 : 2));
				break;
			}
		}
		Collections.sort(m_dirList);

		IconifiedTextListAdapter listAdapter = new IconifiedTextListAdapter(context);
		listAdapter.setListItems(m_dirList);

		getView();
		// getView runs just before this, so the list exists even if fill comes first.
		m_listView.setAdapter(listAdapter);
	}

    /**
     * Case-sensitive suffix test: ".mp4" matches "clip.mp4" but not "clip.MP4", and a null or
     * empty array gives false.
     */
    private boolean checkEndsWithInStringArray(String sCheckItsEnd, String[] saFileEndings)
    {
    	boolean bReturn = false;
    	if (saFileEndings != null && saFileEndings.length > 0) {
	    	for (String sEnd : saFileEndings) {
		    	if (sCheckItsEnd.endsWith(sEnd)) {
		    		bReturn = true;
		    		break;
		    	}
	    	}
    	}
    	return bReturn;
    }

    /**
     * The list allows one choice and leaves focus to rows rather than to their children.
     */
    public View getView()
	{
        if (m_layout == null) {
        	m_layout = (LinearLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_file_browser,null);
	        m_listView = (ListView)m_layout.findViewById(R.id.file_list);
	        m_listView.setItemsCanFocus(false);
	        m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	
	        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
	            @Override 
				public void onItemClick(AdapterView<?> parent, View view, int iPosition, long iId)
				{
	                String sSelectedFileString = m_dirList.get(iPosition).getText();
	                if(sSelectedFileString.equals(".")) {
	                	browseTo(m_currentDir);
	                } else if(sSelectedFileString.equals("..")) {
	                    upOneLevel();
	                } else {
	                    File clickedFile = null;
	                    switch(m_displayMode) {
		                    case ABSOLUTE:
		                        clickedFile = new File(m_dirList.get(iPosition).getText());
		                    break;
		                    case RELATIVE:
		                        // Adds a slash only when needed, so "/sdcard" and "a.mp4" give
		                        // "/sdcard/a.mp4", and "/" with "a.mp4" gives "/a.mp4".
		                        String sFileName = m_currentDir.getAbsolutePath();
		                        if (!sFileName.endsWith("/"))
		                        	sFileName += "/";
		                        sFileName += m_dirList.get(iPosition).getText();
		                        clickedFile = new File(sFileName);
		                    break;
	                    }

	                    if(clickedFile != null)
	                        browseTo(clickedFile);
	                }
	            }
	        });

	        m_listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	        {
	    		public void onItemSelected(AdapterView<?> parent, View view, int iPosition, long iId) 
	    		{
	    		}

	    		@Override
	    		public void onNothingSelected(AdapterView<?> parent)
	    		{
	    			// When nothing is selected, the field falls back to its default value.
	    			setValueToDefault();
	    		}
	        });
	
	        m_titleText = (TextView)m_layout.findViewById(R.id.title);
        }
		return m_layout;
	}

	/**
	 * Only the views are dropped; m_dirList and m_currentDir keep their contents.
	 */
	public void exitForm()
	{
		super.exitForm();
		
		m_layout = null;
		m_listView = null;
        m_titleText = null;
}
	
	/**
	 * Nothing is saved or restored for this field.
	 */
	public void restoreState(Bundle savedInstanceState)
	{
	}
	
	public void saveState(Bundle outState)
	{
	}
}
