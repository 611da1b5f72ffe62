package com.lorvaFen.airMobility.client.android.background;

/**
 * Defines the interface for a listener that wants to receive the response from
 * sending a query to the server.
 *
 */
public interface QueryListener
{
    /**
     * Handles the server response to the query.
     * 
     * @param success True if the server call was successful, false otherwise.
     * @param sResponse The response from the query or the error message if the
     *     call failed.
     */
    public void handleQueryResponse(boolean success, String sResponse);
}
