/*
 * Lists the files in the application's document directory and opens a tapped one in whatever app
 * handles its type. When the directory is missing or holds no files, a single message row is
 * listed instead. onListItemClick recognises such rows by their text and ignores them.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 *  ViewDocumentsActivity
 * 
 **/
public class ViewDocumentsActivity 
	extends ListActivity
{
	protected String m_sBaseDir;
	protected List<String> m_fileList;
	
	/**
	 * onCreate
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		/*
		 * Collect the documents to display in the list.
		 */
		m_fileList = new ArrayList<String>();
		
		File amFileDir = AndroidAirMobilityApplication.getAmFileDirectory( false );
		if (amFileDir != null && amFileDir.exists())
		{
			m_sBaseDir = amFileDir.getPath();
			// A trailing slash is ensured so onListItemClick can join the path directly with a
			// file name.
			if (!m_sBaseDir.endsWith("/"))
				m_sBaseDir += "/";
			File [] aFiles = amFileDir.listFiles();
			if (aFiles != null)
			{
				for (int iFile = 0; iFile < aFiles.length; iFile++)
				{
					// Subdirectories are skipped, and only plain entries are listed, by name.
					if (!aFiles[iFile].isDirectory())
						m_fileList.add(aFiles[iFile].getName());
				}
			}
			
			if (m_fileList.isEmpty())
				m_fileList.add("There are no documents to view.");
		}
		else
			m_fileList.add("There are no documents to view. Check that your SD card is inserted and working correctly.");

		setListAdapter(new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, m_fileList ));
	}
	
   /**
	 * onListItemClick
	 */
	@Override
	protected void onListItemClick( ListView list, View view, int iPosition, long id )
	{
		/*
		 * Determine if this is a real file on the list.
		 */
		String sItem = m_fileList.get(iPosition);
		// Message rows begin with this prefix, and they are the only rows skipped here.
		if (!StringUtils.isEmpty(sItem) && !sItem.startsWith("There are no documents"))
		{
			String sFile = m_sBaseDir + sItem;
			File file = new File( sFile );
			// A file removed since the list was built is silently ignored.
			if (file.exists())
			{
				String sMimeType = URLConnection.guessContentTypeFromName(sFile);
				if (StringUtils.isEmpty(sMimeType))
					sMimeType = "*/*";
				
			    Intent intent = new Intent( Intent.ACTION_VIEW );
			    intent.setDataAndType( Uri.fromFile(file), sMimeType );
			    startActivity( intent );
			}
		}
	}
}
