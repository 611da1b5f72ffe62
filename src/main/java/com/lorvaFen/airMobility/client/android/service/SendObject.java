/*
 * Presents an ordered list of SendItem parts as one byte stream. size sums the part lengths;
 * writeAllToStream writes every part in order; writeToStream writes the next block starting at
 * m_iSendPosition and then advances it. Because of that position, one instance serves one send,
 * and its blocks must be requested in order.
 */
package com.lorvaFen.airMobility.client.android.service;

import android.content.Context;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A submission object to send to the server.
 * Note all internal string data is stored as byte arrays.
 */
public class SendObject
{
    /**
     * Only m_itemList, m_context and m_iSendPosition are used by the methods of this class.
     */
    private Object              m_obj;
    private int                 m_iObject;
    private int                 m_iPosition;
    private int                 m_iCurrentMaxPosition;
    private int                 m_iAbsolutePosition;
    private int                 m_iCurrentType;

    private final static int    STRING_TYPE = 0;
    private final static int    FILE_TYPE = 1;

    private byte[]              m_aCurrentStringBytes;
    private FileInputStream     m_currentStream;
    private Context             m_context;
    /**
     * Bytes already written by writeToStream; writeAllToStream does not use or move it.
     */
    private int                 m_iSendPosition;

    /**
     * Parts in send order; the body is their concatenation.
     */
    private List<SendItem> m_itemList;

    public SendObject (Context context)
    {
        m_itemList = new ArrayList<SendItem>();
        m_iObject = -1;
        m_iPosition = 0;
        m_iCurrentMaxPosition = 0;
        m_iAbsolutePosition = -1;
        m_iSendPosition = 0;

        m_context = context;
    }

    public void addString (String sStringContent)
    {
        m_itemList.add(new SendItem(sStringContent));
    }

    public void addFile (String[] saFileInfo)
    {
        m_itemList.add(new SendItem(saFileInfo, m_context));
    }

    /**
     * Recomputed on every call by summing the part lengths.
     */
    public int size ()
    {
        int iByteLength = 0;

        for (SendItem item : m_itemList) {
            iByteLength = iByteLength + item.getByteLength();
        }
        return iByteLength;
    }

    public void writeAllToStream (OutputStream os) throws Exception
    {
        for (SendItem item : m_itemList) {
            item.writeToOs(os, 0, item.getByteLength());
        }
    }

    /**
     * Write the requested block of bytes to a stream.
     * @param os
     * @param iBytesToWrite
     */
    public boolean writeToStream (OutputStream os, int iBytesToWrite) throws Exception
    {
        // Returns true when this block reaches the end of the data. Example with parts of 10, 30
        // and 5 bytes and blocks of 20: the first call writes 10 + 10, the second writes bytes
        // 10..29 of the middle part, and the third writes the last 5 bytes and returns true.
        int iTotalSize = size();
        int iBytesLeftToWrite = iTotalSize - m_iSendPosition;
        boolean fIsComplete = false;
        if (iBytesLeftToWrite <= iBytesToWrite) {
            iBytesToWrite = iBytesLeftToWrite;
            fIsComplete = true;
        }

        int iTotalCount = 0;
        int iBytesSentThisRecord = 0;
        for (SendItem item : m_itemList) {
            // Skips parts that end at or before the send position.
            if ((iTotalCount + item.getByteLength()) <= m_iSendPosition) {
                // previous segment has already been written. Skip this one.
                iTotalCount = iTotalCount + item.getByteLength();
                continue;
            }

            // Non-zero only for the part where the previous block stopped, for example 20 - 10 =
            // 10 into the 30-byte part.
            int iOffsetAdjustment = Math.max(m_iSendPosition - iTotalCount, 0);
            int iCountAdjustment;
            // Writes the rest of the part if it fits in the block, otherwise only what is left of
            // the block.
            if ((iBytesSentThisRecord + (item.getByteLength() - iOffsetAdjustment)) <= iBytesToWrite) {
                iCountAdjustment = item.getByteLength() - iOffsetAdjustment;
            } else {
                iCountAdjustment = iBytesToWrite - iBytesSentThisRecord;
            }

            item.writeToOs(os, iOffsetAdjustment, iCountAdjustment);
            // absolute position within the whole object
            iTotalCount = iTotalCount + iOffsetAdjustment + iCountAdjustment;
            iBytesSentThisRecord = iBytesSentThisRecord + iCountAdjustment;
            if (iBytesSentThisRecord >= iBytesToWrite) {
                break;
            }
        }

        // Advances by the bytes actually written, so the next call resumes exactly where this one
        // stopped.
        m_iSendPosition = m_iSendPosition + iBytesSentThisRecord;
        return fIsComplete;
    }
}
