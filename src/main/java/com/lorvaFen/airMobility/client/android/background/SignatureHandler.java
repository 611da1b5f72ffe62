/*
 * Progress handler for signature capture, showing "Capturing signature..." and passing the result
 * to SignatureActivity.handleCapture before running the base end handling.
 */
package com.lorvaFen.airMobility.client.android.background;

import com.lorvaFen.airMobility.client.android.activity.SignatureActivity;

public class SignatureHandler extends BackgroundHandler
{
    private SignatureActivity m_signatureActivity;

    public SignatureHandler(SignatureActivity signatureActivity)
    {
        super(signatureActivity, "Signature", "Capturing signature...");
        m_signatureActivity = signatureActivity;
    }

    protected void handleEnd(boolean success, String sMessage)
    {
        m_signatureActivity.handleCapture(success, sMessage);
        super.handleEnd(success, sMessage);
    }
}
