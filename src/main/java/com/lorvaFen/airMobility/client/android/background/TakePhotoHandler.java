/*
 * Progress handler for taking a photo, showing "Capturing image..." and passing the result to
 * CameraActivity.handlePictureTaken before running the base end handling.
 */
package com.lorvaFen.airMobility.client.android.background;

import com.lorvaFen.airMobility.client.android.activity.CameraActivity;

public class TakePhotoHandler extends BackgroundHandler
{
    private CameraActivity m_cameraActivity;

    public TakePhotoHandler(CameraActivity cameraActivity)
    {
        super(cameraActivity, "Camera", "Capturing image...");
        m_cameraActivity = cameraActivity;
    }

    protected void handleEnd(boolean success, String sMessage)
    {
        m_cameraActivity.handlePictureTaken(success, sMessage);
        super.handleEnd(success, sMessage);
    }
}
