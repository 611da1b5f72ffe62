/*
 * Holds a form field's photos as id and file-name pairs, shows them in a grid and adds new ones
 * taken with the external camera app. The add button records the newest gallery image id and
 * creates a temp file, then launches the camera. When the activity reports back, addExternalPhoto
 * finds the files that appeared since then, scales one down to the configured width and writes it
 * as a private JPEG. It then registers the photo in PhotoStore, adds it to the list and deletes
 * every captured copy; cancelExternalPhoto only deletes them. The list and the capture state (last
 * image id, temp file) are shared by these calls and carried through saveState and restoreState.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.activity.ViewImageActivity;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.ui.AmImageListAdapter;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.field.PhotoAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

public class AndroidPhotoAirMobilityField extends PhotoAirMobilityField implements AndroidAirMobilityField {
	/**
	 * Each entry is {photo id as a decimal string, stored file name}; removePhoto matches on index
	 * 0, markPhotosSaved parses index 0 as an Integer, and the viewer URI joins both.
	 */
	protected List<String[]> m_photoList = new ArrayList<String[]>();
	/**
	 * Camera output target, created just before the camera is launched, read by
	 * getCreatedPhotoLists and cleared when addExternalPhoto finishes.
	 */
	protected File m_tempImageFile;
	/**
	 * Highest gallery image id seen before the camera was launched; -1 means none, and
	 * getNewGalleryImages then treats every gallery row as new.
	 */
	protected int m_iLastImageId = -1;
	
	protected View m_layout;
	protected GridView m_gridView;
	protected TextView m_statusText;
	protected Button m_addPhotoButton;
	
	public AndroidPhotoAirMobilityField(long iTemplateId,
			long iId,
			String sPrompt,
			boolean isRequired) {
		super(iTemplateId, iId, sPrompt, isRequired);
		
		// The field's value is emitted as XML, matching the Photo elements that getValueDisplay
		// builds.
		setXmlFormattedValue(true);
	}
	
	public void addPhoto(String[] saPhoto) {
		m_photoList.add(saPhoto);
		
		// Rebuilds the grid adapter so the new photo shows at once.
		populateGrid();
	}
	
	public void removePhoto(String[] saPhoto) {
		for (int iPhoto = 0; iPhoto < m_photoList.size(); iPhoto++) {
			String[] saThisPhoto = m_photoList.get(iPhoto);
			// Only the id at index 0 is compared, so any array with the same id matches; only the
			// first match is removed.
			if (saThisPhoto[0].equals(saPhoto[0])) {
				m_photoList.remove(iPhoto);
				break;
			}
		}
		
		populateGrid();
	}
	
	@Override
	public void enterField() {
		// Registering this field with the activity lets camera and viewer results be routed back
		// to it; exitField clears the registration.
		super.enterField();
		
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentPhotoField(this);
	}

	@Override
	public void exitField() {
		super.exitField();
		
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentPhotoField(null);		
	}
	
	/**
	 * An empty or null list does nothing; otherwise every id is parsed with Integer.valueOf, so a
	 * non-numeric id throws NumberFormatException before PhotoStore is called.
	 */
	public void markPhotosSaved(Integer outboxItemIdInteger) {
		if (m_photoList == null || m_photoList.isEmpty()) {
			return;
		}
		
		List<Integer> photoIdList = new ArrayList<Integer>();
		for (int iPhoto = 0; iPhoto < m_photoList.size(); iPhoto++) {
			photoIdList.add(Integer.valueOf(m_photoList.get(iPhoto)[0]));
		}
		
		PhotoStore store = new PhotoStore(((AndroidAirMobilityForm)m_form).getContext());
		store.markSaved(photoIdList, outboxItemIdInteger);
	}
	
	private synchronized void populateGrid() {
		// Makes sure the layout and widgets exist before they are used below.
		getView();
		
		m_gridView.setAdapter(new AmImageListAdapter((AndroidAirMobilityForm)m_form, m_photoList));
		
		//  hide the section if needed
		if (m_isStacked) {
			// Only in the stacked layout: zero photos gives GONE for the separator and grid, one
			// or more gives VISIBLE.
			int iVisibility = (m_photoList == null || m_photoList.isEmpty() ? View.GONE: View.VISIBLE);

			m_layout.findViewById(R.id.separator_view).setVisibility(iVisibility);
			m_layout.findViewById(R.id.grid).setVisibility(iVisibility);
		}
		
		m_layout.invalidate();
		
		// For example 0 photos gives "No photos added.", 1 gives "1 photo added." and 3 gives "3
		// photos added."
		String s =  (
				m_photoList.isEmpty() ? 
					"No photos added." :
					Integer.toString(m_photoList.size()) + " photo" + (m_photoList.size()==1 ? "" : "s") + " added."
			);

		if (m_statusText != null) {
			m_statusText.setText(s);
		}
	}
	
	@Override
	public synchronized View getView() {
		// Views are inflated once and cached; exitForm nulls m_layout so the next call builds
		// fresh ones.
		if (m_layout == null) {
			LayoutInflater layoutInflater = ((AndroidAirMobilityForm)m_form).getLayoutInflater();

			m_layout = layoutInflater.inflate(
					m_isStacked ? R.layout.am_stacked_photo : R.layout.am_photo, null
			);
			
			//  set the label
			if (m_isStacked) {
				TextView tv = (TextView)m_layout.findViewById(R.id.label);

				String s = (m_sPrompt == null ? "" : m_sPrompt);
				// The label ends in exactly one added colon: "Photos" becomes "Photos:", "Photos:"
				// is kept and a null prompt gives ":".
				tv.setText(s.endsWith(":") ? s : s + ":");
			}
			
			m_statusText = (TextView)m_layout.findViewById(R.id.status_text);
			
			m_gridView = (GridView)m_layout.findViewById(R.id.grid);
			m_gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int iPosition, long iId) {
					((AndroidAirMobilityForm)m_form).getActivity().setCurrentPhotoField(AndroidPhotoAirMobilityField.this);
					
					String[] saPhoto  = m_photoList.get(iPosition);

					// start intent
					Intent imageIntent = new Intent("android.intent.action.MAIN");
					// An explicit component in this app's package sends the intent to
					// ViewImageActivity.
					imageIntent.setComponent(new ComponentName(((AndroidAirMobilityForm)m_form).getActivity().getPackageName(), ViewImageActivity.class.getName()));

					imageIntent.setData(Uri.parse("image://view/" + saPhoto[0]+ "_" + saPhoto[1]));

					((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(imageIntent, MainActivity.VIEW_IMAGE_REQUEST_CODE);
				}
			});
			
			m_addPhotoButton = (Button)m_layout.findViewById(R.id.add_photo_button);
			m_addPhotoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// A null directory is shown to the user as a Camera Error dialog instead
						// of launching the camera.
						File amDir = AndroidAirMobilityApplication.getAmFileDirectory(true, 2000L);
						
						if (amDir != null) {
							((AndroidAirMobilityForm)m_form).getActivity().setCurrentPhotoField(AndroidPhotoAirMobilityField.this);
							
							// Reading the newest gallery id before the camera runs lets
							// getCreatedPhotoLists spot images the camera app adds to the gallery
							// as well as the temp file.
							m_iLastImageId = findLastImageId();

							Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
							m_tempImageFile = File.createTempFile(getNewPhotoFilePrefix(), "jpg", amDir);
						
							// EXTRA_OUTPUT asks the camera app to write its image into the temp
							// file.
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_tempImageFile));
							cameraIntent.putExtra("android.intent.extra.videoQuality", 1);

							((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(cameraIntent, MainActivity.EXTERNAL_CAMERA_REQUEST_CODE);
						} else {
							new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity())
								.setTitle("Camera Error")
								.setMessage("Unable to access camera, please try again.")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton("Ok", null)
								.show();
						}
					} catch (Throwable t) {
						// Any failure, including creating the temp file, is shown as a dialog and
						// the camera is not started.
						new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity())
							.setTitle("Error Accessing Camera")
							.setMessage(ErrorUtils.getErrorDisplay(t))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("Ok", null)
							.show();
					}
				}
			});
		}
		
		return m_layout;
	}
	
	/**
	 * Runs after the camera returns; failures are shown in a dialog, and the finally block always
	 * cleans up captured copies and resets the capture state.
	 */
	public void addExternalPhoto() {
		List<String[]> galleryList = null;
		List<File> fileList = null;
		
		try {
			//  we need to copy the file from the camera location to the app's private data area
			
			// determine what size to save
			int iTargetDimension = -1;
			String sDimension = null;
			// An empty photoSize means Medium; an unknown size or an unparsable width leaves
			// iTargetDimension at -1, which turns off all scaling below.
			String sMaxPhotoSize = m_form.getApplication().getConfigValues().getValue("photoSize");
			if (StringUtils.isEmpty(sMaxPhotoSize)) {
				sMaxPhotoSize = "Medium";
			}
			
			if (sMaxPhotoSize.equals("Small")) {
				sDimension = m_form.getApplication().getConfigValues().getValue("photoSmallWidth");
			} else if (sMaxPhotoSize.equals("Medium")) {
				sDimension = m_form.getApplication().getConfigValues().getValue("photoMediumWidth");
			} else if (sMaxPhotoSize.equals("Large")) {
				sDimension = m_form.getApplication().getConfigValues().getValue("photoLargeWidth");
			}
			
			if (!StringUtils.isEmpty(sDimension)) {
				try {
					iTargetDimension = Integer.parseInt(sDimension);
				} catch (Throwable e) {
					//  nothing
				}
			}
			
			//  get the list of captured files, we should have at most 1, but we'll process them all
			List[] lists = getCreatedPhotoLists();
			
			// lists[0] holds gallery rows {id, path}; lists[1] holds existing files, the temp file
			// first.
			galleryList = lists[0];
			fileList = lists[1];
			
			if (galleryList.isEmpty() && fileList.isEmpty()) {
				throw new Exception("Unable to read photo file.");
			}

			File fileToKeep = null;
			// Chooses the candidate with the greatest length as the one to save.
			for (int iFile = 0; iFile < fileList.size(); iFile++) {
				File file = fileList.get(iFile);
				if (file.exists() && fileToKeep == null || fileToKeep.length() < file.length()) {
					fileToKeep = file;
				}
			}
			
			if (fileToKeep == null) {
				throw new Exception("Unable to read photo file.");
			}
			
			//  save largest photo
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			int iCurrentDimension;
			try  {
				fis = new FileInputStream(fileToKeep);
				bis = new BufferedInputStream(fis);
				
				//  get dimensions
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A bounds-only decode reads the size without allocating pixels; the longer side
				// becomes iCurrentDimension, and the -1 reported on a failed decode is turned into
				// an error.
				opts.inJustDecodeBounds = true;
				
				BitmapFactory.decodeStream(bis, null, opts);
				iCurrentDimension = Math.max(opts.outWidth, opts.outHeight);
				
				if (iCurrentDimension < 0) {
					throw new Exception("Unable to read photo data.");
				}
			} catch (IOException ex) {
				throw new Exception("Unable to read photo data.");
			} finally {
				//  close streams
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException ex) {
						//  nothing
					}
				}
				
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
						//  nothing
					}
				}
			}
			
			//  calculate the sample size
			int iScale = 1;
			// For 3000 against a target of 800: 3000/1, /2 and /3 are all above 800, 3000/4 is
			// 750, so the loop stops at 4.
			while (iTargetDimension > 0 && (iCurrentDimension / iScale) > iTargetDimension) {
				iScale++;
			}
			
			if (iScale > 1) {
				// Stepping back one keeps the decoded image larger than the target (4 becomes 3,
				// about 1000 pixels), and the exact size comes from the scaling below.
				iScale--;
			}
			
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(fileToKeep);
				bis = new BufferedInputStream(fis);
				
				//  get the bitmap
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = iScale;
				
				Bitmap bitmap = BitmapFactory.decodeStream(bis, null, opts);

				//  scale it as needed
				int iWidth = bitmap.getWidth();
				int iHeight = bitmap.getHeight();
				if (iTargetDimension > 0 &&
						iTargetDimension < Math.max(iWidth, iHeight)) {
					// For a 1000x750 bitmap and target 800, nAdj is 0.8 and the result is 800x600;
					// the aspect ratio is kept.
					Double nAdj  = (double)iTargetDimension / Math.max(iWidth, iHeight);
					
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(
							bitmap, 
							(int)Math.round(iWidth * nAdj),
							(int)Math.round(iHeight * nAdj),
							false
					);
					
					bitmap.recycle();
					
					bitmap = scaledBitmap;
				}
				
				//  save it
				String sFileName = getNewPhotoFileName();
				
				// The photo goes to the app's private files under a new timestamped name, so the
				// camera's copies can all be deleted afterwards.
				fos = ((AndroidAirMobilityForm)m_form).getActivity().openFileOutput(sFileName, Context.MODE_PRIVATE);
				
				BufferedOutputStream bos = new  BufferedOutputStream(fos);
				// JPEG quality 90 of 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				bos.flush();
				bos.close();
				
				bitmap.recycle();
				
				PhotoStore store = new PhotoStore(((AndroidAirMobilityForm)m_form).getActivity());
				// PhotoStore links the file to this form's id and returns the record id stored at
				// index 0 of the new entry.
				Integer photoId = store.addPhoto(sFileName, Long.toString(m_form.getId()));
				
				addPhoto(new String[] {photoId.toString(), sFileName});
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException ex) {
						//  nothing
					}
				}
				
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
						//  nothing
					}
				}
				
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						//  nothing
					}
				}
			}
		} catch (Throwable t) {
			new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity())
			.setTitle("Error Processing Photo")
			.setMessage(ErrorUtils.getErrorDisplay(t))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("Ok", null)
			.show();
		} finally {
			// Runs on success and failure alike; galleryList and fileList are still null if the
			// config reads threw first, which removeAllPhotoFiles skips.
			removeAllPhotoFiles(galleryList, fileList);
			m_iLastImageId = -1;
			m_tempImageFile = null;
		}
	}
	
	/**
	 * Discards whatever the camera produced without saving anything.
	 */
	public void cancelExternalPhoto() {
		List[] lists = getCreatedPhotoLists();

		List<String[]> galleryList = lists[0];
		List<File> fileList = lists[1];

		removeAllPhotoFiles(galleryList, fileList);
	}
	
	/**
	 * Returns a raw two-element array: gallery rows newer than m_iLastImageId, then every file
	 * that exists, the temp file ahead of gallery paths.
	 */
	public List[] getCreatedPhotoLists() {
		//  get the list of captured files, we should have at most 1, but we'll process them all
		List<String[]> galleryList = getNewGalleryImages(m_iLastImageId);

		List<File> fileList = new ArrayList<File>();
		if (m_tempImageFile != null &&
				m_tempImageFile.exists()) {
			fileList.add(m_tempImageFile);
		}

		for (int iFile = 0; iFile < galleryList.size(); iFile++) {
			String[] saFileInfo = galleryList.get(iFile);

			File file = new File(saFileInfo[1]);
			if (file.exists()) {
				fileList.add(file);
			}
		}
		
		return new List[] {galleryList, fileList}; 
	}
	
	/**
	 * Sorting ids descending puts the newest image first; an empty store or a null cursor gives
	 * -1.
	 */
	private int findLastImageId() {
		int iLastId = -1;
		
		String[] saColumns = new String[] {
				Images.Media._ID
		};
		
		Cursor cursor = null;
		
		try {
			cursor = ((AndroidAirMobilityForm)m_form).getActivity().managedQuery(Images.Media.EXTERNAL_CONTENT_URI, saColumns, null, null, Images.Media._ID + " DESC");
			
			if (cursor != null &&
					cursor.moveToFirst()) {
				iLastId = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
			}
		} finally {
			if (cursor != null &&
					!cursor.isClosed()) {
				((AndroidAirMobilityForm)m_form).getActivity().stopManagingCursor(cursor);
				cursor.close();
			}
		}
		
		return iLastId;
	}
	
	/**
	 * Returns gallery rows with an id greater than iLastImageId, newest first. With -1, every row
	 * in the external image store matches. Rows missing an id or a path are skipped, and a query
	 * that returns no cursor gives an empty list.
	 */
	public List<String[]> getNewGalleryImages(int iLastImageId) {
		List<String[]> fileList = new ArrayList<String[]>();
		
		//  get a cursor of files above the passed in id
		String[] saProjection = new String[] {
				Media._ID, Media.DATA
		};
		
		// The id is concatenated into the selection; for 57 the clause is "_id > 57".
		String sWhere = Media._ID + " > " + Integer.toString(iLastImageId);
		
		Cursor cursor = null;
		try {
			cursor = ((AndroidAirMobilityForm)m_form).getActivity().managedQuery(Media.EXTERNAL_CONTENT_URI,
					saProjection, // Which columns to return
					sWhere,       // WHERE clause; rows newer than the passed in id
					null,         // WHERE clause selection arguments (none)
					Media._ID + " DESC" // Order-by clause (descending by id)
			);

			while (cursor != null && cursor.moveToNext()) {
				String sId = cursor.getString(cursor.getColumnIndex(Media._ID));
				
				String sPath = cursor.getString(cursor.getColumnIndex(Media.DATA));
				
				if (!StringUtils.isEmpty(sId) &&
						!StringUtils.isEmpty(sPath)) {
					fileList.add(new String[] {sId, sPath});
				}
			}
			
			return fileList;
		} finally {
			if (cursor != null &&
					!cursor.isClosed()) {
				((AndroidAirMobilityForm)m_form).getActivity().stopManagingCursor(cursor);
				cursor.close();
			}
		}
		
	}
	
	/**
	 * Each gallery entry loses both its MediaStore row and its file, then each listed file is
	 * deleted; null lists are skipped, gallery errors are ignored and file errors are logged.
	 */
	public void removeAllPhotoFiles(List<String[]> galleryList, List<File> fileList) {
		if (galleryList != null) {
			for (int iFile = 0; iFile < galleryList.size(); iFile++) {
				String[] saFileInfo = galleryList.get(iFile);
				
				try {
					ContentResolver cr = ((AndroidAirMobilityForm)m_form).getActivity().getContentResolver();
					// Deleting the MediaStore row keeps the discarded capture out of the gallery.
					cr.delete(Media.EXTERNAL_CONTENT_URI, Media._ID + " = " + saFileInfo[0], null);
					
					File file = new File(saFileInfo[1]);
					if (file.exists()) {
						file.delete();
					}				
				} catch (Throwable t) {
					//  do not report anything
				}
			}
		}
		
		if (fileList != null) {
			for (int iFile = 0; iFile < fileList.size(); iFile++) {
				File file = fileList.get(iFile);

				if (file.exists()) {
					try {
						file.delete();
					} catch (Throwable t) {
						Log.e(getClass().getName(), "Couldn't delete file: " + file.getAbsolutePath(), t);
					}
				}
			}
		}
	}
	
	public String getNewPhotoFileName() {
		// Yields the prefix followed by ".jpg".
		StringBuffer sbFile = new StringBuffer(getNewPhotoFilePrefix());
		sbFile.append(".jpg");

		return sbFile.toString();
	}

	public String getNewPhotoFilePrefix() {
		StringBuffer sbFile = new StringBuffer("photo_");

		//  this gets us a filename that should be unique
		Calendar cal = Calendar.getInstance();
		// Prefix is "photo_", the time down to milliseconds, "_" and a random 0 to 9999, so two
		// names collide only within the same millisecond and random draw.
		DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_");
		sbFile.append(df.format(cal.getTime()));

		//  just a little more randomness
		int iRnd = (int)Math.floor(Math.random() * 10000.0);
		sbFile.append(Integer.toString(iRnd));

		return sbFile.toString();
	}
	
	@Override
	public void setValue(String sValue) {
		//  this is done outside of this method
	}
	
	@Override
    public void reset() {
		super.reset();

        // Empties the list; the grid is not rebuilt here.
        m_photoList.clear();
	}

	@Override
	public void exitForm() {
		super.exitForm();
		
		// Drops view references so getView inflates new views the next time the form launches; the
		// photo list is kept.
		m_layout = null;
		m_gridView = null;
		m_statusText = null;
		m_addPhotoButton = null;
	}

	@Override
	public void launchForm() {
		super.launchForm();
		
		// Builds the views, then fills the grid and status text from the current list.
		getView();
		
		populateGrid();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void saveState(Bundle outState) {
		// Saved under a key unique to template and field id, so a capture in progress survives the
		// activity being recreated.
		HashMap dataMap = new HashMap();
		dataMap.put("photoList", m_photoList);
		dataMap.put("lastImageId", Integer.valueOf(m_iLastImageId));
		
		if (m_tempImageFile != null) {
			dataMap.put("tempFilePath", m_tempImageFile.getAbsolutePath());
		}

		outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(), dataMap);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(Bundle savedInstanceState) {
		HashMap dataMap = null;

		try {
			// A failed read is reported silently through ACRA and the field keeps its current
			// state.
			dataMap = (HashMap)savedInstanceState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
		} catch (Throwable t) {
			//  report error but we're not stopping 
			ACRA.getErrorReporter().handleSilentException(t);
		}

		if (dataMap != null) {
			// The restored list replaces the current object; the temp file is restored only when a
			// path was saved.
			m_photoList = (List<String[]>)dataMap.get("photoList");
			m_iLastImageId = ((Integer)dataMap.get("lastImageId")).intValue();

			String sTempFilePath = (String)dataMap.get("tempFilePath");
			if (!StringUtils.isEmpty(sTempFilePath)) {
				m_tempImageFile = new File(sTempFilePath);
			}

			populateGrid();
		}
	}
	
	@Override
	public String getValueDisplay() {
		StringBuffer sbValue = new StringBuffer();
		
		// For ids 12 and 15 this gives <Photo recordId="12" order="1"/><Photo recordId="15"
		// order="2"/>; an empty list gives "".
		if (m_photoList != null &&
				!m_photoList.isEmpty()) {
			for (int iPhoto = 0; iPhoto < m_photoList.size(); iPhoto++) {
				String[] saPhoto = m_photoList.get(iPhoto);
				sbValue.append("<Photo recordId=");
				sbValue.append("\"");
				sbValue.append(saPhoto[0]);
				sbValue.append("\"");
				sbValue.append(" order=");
				sbValue.append("\"");
				sbValue.append(iPhoto + 1);
				sbValue.append("\"");
				sbValue.append("/>");
			}
		}
	
		return sbValue.toString();
	}
	
	@Override
	public String getSubmissionDisplay() {
		StringBuffer sbDisplay = new StringBuffer();

		// For example 1 photo gives "1 photo taken.", 3 give "3 photos taken." and none gives "No
		// photos taken."
		if (m_photoList != null &&
				!m_photoList.isEmpty()) {
			if (m_photoList.size() == 1) {
				sbDisplay.append("1 photo taken.");
			} else {
				sbDisplay.append(m_photoList.size());
				sbDisplay.append(" photos taken.");
			}
		} else {
			sbDisplay.append("No photos taken.");
		}
		
		return sbDisplay.toString();
	}

	public File getTempImageFile() {
		return m_tempImageFile;
	}

	public void setTempImageFile(File tempImageFile) {
		m_tempImageFile = tempImageFile;
	}

	public int getLastImageId() {
		return m_iLastImageId;
	}

	public void setLastImageId(int lastImageId) {
		m_iLastImageId = lastImageId;
	}

	public List<String[]> getPhotoList() {
		return m_photoList;
	}

	/**
	 * Replaces the list without rebuilding the grid.
	 */
	public void setPhotoList(List<String[]> photoList) {
		m_photoList = photoList;
	}
}
