/*
 * Shows a prompt label and a button carrying the field's URL label; pressing the button marks the
 * field clicked and then takes one of three paths. When the "isSaveExitButton" attribute is true,
 * the form saves the record and exits, and any failure is shown as an error. For the URL type
 * "localFile" a file is found either by copying a demo file from the app's assets into internal
 * storage or under the application's file directory, and it is opened with a view intent. Any
 * other URL is parsed as a URI and opened the same way with a guessed MIME type. When no activity
 * can handle an intent, the error is shown on the form.
 */
package com.lorvaFen.airMobility.client.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.UrlAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.URLConnection;

public class AndroidUrlAirMobilityField extends UrlAirMobilityField implements AndroidAirMobilityField
{
    private LinearLayout m_layout;
    private TextView m_labelTextView;
    private String m_sAmDirectory = "airmobility";
    /**
     * Set by initialize and read at click time, so it must run before the button is pressed.
     */
    private boolean m_isSaveExitButton = false;
    
    // ************************************************************
    // Public Methods
    // ************************************************************    
    public AndroidUrlAirMobilityField(long iTemplateId,
                                      long iId,
                                      String sPrompt,
                                      boolean isRequired)
    {
        super(iTemplateId,
              iId,
              sPrompt,
              isRequired);
    }
    
    public void initialize()
    {
        super.initialize();
        String sIsSaveExit = this.getAttribute("isSaveExitButton");
        // True only when the attribute, trimmed, equals "true" in any letter case.
        m_isSaveExitButton = sIsSaveExit != null &&
                             sIsSaveExit.trim().equalsIgnoreCase("true");
    }
    
    /**
     * Inflates and wires the layout once; later calls return the cached view.
     */
    public View getView()
    {
        if (m_layout == null)
        {
            int iLayout = R.layout.am_url;
            if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm) m_form).getContext()))
                iLayout = R.layout.am_tablet_url;
            m_layout = (LinearLayout) ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(iLayout, null);
            m_labelTextView = (TextView) m_layout.findViewById(R.id.label);
            String sPromptText = m_sPrompt;
            if (sPromptText == null)
                sPromptText = "";
            // Appends a colon only when it is missing; a null prompt shows as ":".
            if (!sPromptText.endsWith(":"))
                sPromptText += ":";
            m_labelTextView.setText(sPromptText);
            
            Button urlButton = (Button) m_layout.findViewById(R.id.url_button);
            urlButton.setText(m_sUrlLabel);
            urlButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Marked before any action, so the click counts even when saving or opening
                    // then fails.
                    AndroidUrlAirMobilityField.this.m_wasClicked = true;
                    if (m_isSaveExitButton)
                    {
                        // When saveRecord throws, exit is skipped and only the error is shown.
                        try
                        {
                            ((AndroidAirMobilityForm) m_form).saveRecord(true);
                            ((AndroidAirMobilityForm) m_form).exit(true);
                        }
                        catch (Exception e)
                        {
                            ((AndroidAirMobilityForm) m_form).displayError(StringUtils.getErrorDisplay(e));
                        }
                    }
                    else
                    {
                        // Only the exact type "localFile" takes this branch; a null type or any
                        // other type opens the URL as a URI.
                        if (m_sUrlType != null && m_sUrlType.equals("localFile"))
                        {
                            String sFileName = null;
                            
                            // Test for demo attribute
                            String sIsDemoFile = AndroidUrlAirMobilityField.this.getAttribute("isDemoFile");
                            boolean isDemoFile = sIsDemoFile != null &&
                                                 sIsDemoFile.trim().equalsIgnoreCase("true");
                            if (isDemoFile)
                            {
                                // Since we are running a demo, we must check whether the file has
                                // been extracted from the assets directory.
                                String sExtractedFile = ((AndroidAirMobilityForm) m_form).getActivity().getFilesDir().getAbsolutePath();
                                if (!sExtractedFile.endsWith("/"))
                                    sExtractedFile += "/";
                                sExtractedFile += "sample_docs_"+ m_sUrl;
                                
                                // If we haven't extracted this file into desired location, do that now
                                File file = new File(sExtractedFile);
                                // The copy runs only when the file is absent, so later clicks
                                // reuse the extracted copy.
                                if (file.exists() == false)
                                {
                                    BufferedInputStream bis = null;
                                    BufferedOutputStream bos = null;
                                    try
                                    {
                                        AssetManager am = ((AndroidAirMobilityForm) m_form).getActivity().getResources().getAssets();
                                        bis = new BufferedInputStream(am.open("sample_docs/" + m_sUrl));
                                        bos = new BufferedOutputStream(((AndroidAirMobilityForm) m_form).getActivity().openFileOutput("sample_docs_" + m_sUrl, Context.MODE_WORLD_READABLE));
                                        int iByte = 0;
                                        while (true)
                                        {
                                            // Copies one byte at a time until read returns -1 at
                                            // the end of the asset.
                                            iByte = bis.read();
                                            if (iByte == -1)
                                                break;
                                            bos.write(iByte);
                                        }
                                        bos.flush();
                                        bos.close();
                                    }
                                    catch (Exception e)
                                    {
                                        // A failed copy is logged and its partial file deleted;
                                        // the exists check below then leaves the file name unset
                                        // and nothing opens, and the next click copies again.
                                        e.printStackTrace();
                                        file.delete();
                                    }
                                    finally
                                    {
                                        // Each stream is closed in its own try, so a failure
                                        // closing one still lets the other close.
                                        try { if (bos != null) bos.close(); } catch (Exception e) {}
                                        try { if (bis != null) bis.close(); } catch (Exception e) {}
                                    }
                                }
                                if (file.exists())
                                    sFileName = sExtractedFile;
                            }
                            else
                            {
                                // When the directory is missing the file name stays null, so after
                                // the message nothing is opened.
                                File amDirectory = AndroidAirMobilityApplication.getAmFileDirectory(false);
                                if (amDirectory != null && amDirectory.exists())
                                {
                                    // Create the filename
                                    sFileName = amDirectory.getPath();
                                    if (!sFileName.endsWith("/"))
                                        sFileName += "/";
                                    sFileName += m_sUrl;
                                }
                                else
                                    ((AndroidAirMobilityForm) m_form).displayMessage("View File",
                                                                                     "Unable to read file. Check that your SD card is inserted and working correctly.",
                                                                                     null);
                            }
                            
                            // Now open the file
                            if (!StringUtils.isEmpty(sFileName))
                            {
                                File file = new File(sFileName);
                                // A name under the application directory is not checked for
                                // existence earlier, so this check reports a missing file by its
                                // full path.
                                if (file.exists())
                                {
                                    // The MIME type is guessed from the file name's extension and
                                    // passed on as it is.
                                    String sMimeType = URLConnection.guessContentTypeFromName(sFileName);
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), sMimeType);
                                    try
                                    {
                                        ((AndroidAirMobilityForm) m_form).getActivity().startActivity(intent);
                                    }
                                    catch (ActivityNotFoundException e)
                                    {
                                        ((AndroidAirMobilityForm) m_form).displayError(StringUtils.getErrorDisplay(e));
                                    }
                                }
                                else
                                    ((AndroidAirMobilityForm) m_form).displayMessage("View File", sFileName + " does not exist.", null);
                            }
                        }
                        else
                        { 
                            String sMimeType = URLConnection.guessContentTypeFromName(m_sUrl);
                            if (StringUtils.isEmpty(sMimeType))
                                sMimeType = "*/*";
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(m_sUrl), sMimeType);
                            try
                            {
                                ((AndroidAirMobilityForm) m_form).getActivity().startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                ((AndroidAirMobilityForm) m_form).displayError(StringUtils.getErrorDisplay(e));
                            }
                        }
                    }
                }
            });
        }
        
        return m_layout;
    }
    
    /**
     * Nothing is written to or read from the bundle; the field keeps no extra state across
     * activity restarts.
     */
    public void saveState(Bundle outState) {}
    public void restoreState(Bundle savedInstanceState) {}
    
}
