/*
 * One part of a submission body: either string content held as bytes, or the name and byte length
 * of a private app file. writeToOs copies any byte range of the part to a stream, so SendObject
 * can split one part across segments.
 */
package com.lorvaFen.airMobility.client.android.service;

import android.content.Context;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;

public class SendItem {
    protected byte[] m_stringData;
    protected String m_sFileName;
    protected int m_iByteLength;
    protected Context m_context;

    public SendItem (String sStringContent)
    {
        // getBytes uses the platform's default charset; lengths and offsets are in bytes, so a
        // multi-byte character adds more than one to the length.
        m_stringData = sStringContent.getBytes();
        m_iByteLength = m_stringData.length;
    }

    /**
     * The array holds the file name at index 0 and the byte length at index 1; the length is taken
     * from the array, not measured from the file.
     */
    public SendItem (String[] saFileInfo, Context context) {
        m_sFileName = saFileInfo[0];
        m_iByteLength = Integer.parseInt(saFileInfo[1]);
        m_context = context;
    }

    public int getByteLength ()
    {
        return m_iByteLength;
    }

    /**
     * A non-empty file name selects the file branch, which opens the file each time and skips
     * iOffset bytes before reading iByteCount bytes.
     */
    public void writeToOs (OutputStream os, int iOffset, int iByteCount) throws Exception
    {
        if (!StringUtils.isEmpty(m_sFileName)) {
            FileInputStream fis = m_context.openFileInput(m_sFileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            if (iOffset > 0) {
                bis.skip(iOffset);
            }
            byte[] data = new byte[iByteCount];
            bis.read(data, 0, iByteCount);
            bis.close();
            os.write(data);
        } else {
            os.write(m_stringData, iOffset, iByteCount);
        }
    }
}
