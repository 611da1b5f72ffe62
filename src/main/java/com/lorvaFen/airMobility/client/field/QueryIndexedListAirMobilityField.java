/*
 * Indexed list field built from template id, id and prompt, passing true and null as the parent's
 * remaining arguments.
 */
package com.lorvaFen.airMobility.client.field;

public abstract class QueryIndexedListAirMobilityField extends IndexedListAirMobilityField {
	
    public QueryIndexedListAirMobilityField(long iTemplateId, long iId, String sPrompt)
    {
        super(iTemplateId, iId, sPrompt,true,null);
    }

}
