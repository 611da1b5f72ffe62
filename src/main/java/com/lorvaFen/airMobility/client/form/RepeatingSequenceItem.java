package com.lorvaFen.airMobility.client.form;

import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.util.Hashtable;

/**
 * One entry made through a repeating sequence: what was done ("add", "edit" or "delete"), the id
 * of the thing it refers to, and the sequence's field values keyed by "templateId_fieldId".
 */
public class RepeatingSequenceItem {
	protected RepeatingSequence m_repeatingSequence;
	protected int m_iItemId;
	protected String m_sCommand;
	protected String m_sReferenceId;
	protected Hashtable m_valuesMap = new Hashtable();

	public RepeatingSequenceItem(RepeatingSequence repeatingSequence, Integer itemId, String sCommand) {
		m_repeatingSequence = repeatingSequence;
		// itemId must not be null, because intValue is called on it.
		m_iItemId = itemId.intValue();
		m_sCommand = sCommand;
	}

	/**
	 * Written like the submission's own fields, one Field node for each sequence field that has a
	 * stored value, e.g. <Item itemId="1" command="add" referenceId="a1"><Field templateId="3"
	 * id="12" contactFieldId="1"><Value>Ann</Value></Field></Item>. The referenceId attribute is
	 * left out when there is none.
	 */
	public String getXml() {
		StringBuffer sbXml = new StringBuffer();
		// The id and command go in as they are. The commands are the fixed words add, edit and
		// delete.
		sbXml.append("<Item itemId=\"" + m_iItemId + "\" command=\"" + m_sCommand + "\"");
		if (!StringUtils.isEmpty(m_sReferenceId)) {
			sbXml.append(" referenceId=\"" + XMLUtils.formatXmlString(m_sReferenceId) + "\"");
		}
		sbXml.append(">");
		// Fields are written in page and field order, not map order. Values whose key matches no
		// current field are left out.
		for (int iGroup = 0; iGroup < m_repeatingSequence.getNumberOfGroups(); iGroup++) {
			AirMobilityFieldGroup group = m_repeatingSequence.getGroup(iGroup);
			for (int iField = 0; iField < group.size(); iField++) {
				AirMobilityField field = group.getField(iField);
				String sValue = (String) m_valuesMap.get(field.getKey());
				if (sValue != null) {
					sbXml.append("<Field templateId=\"" + field.getTemplateId() + "\" id=\"" + field.getId() + "\"");
					// contactFieldId comes from the field's definition and is left out when empty.
					String sContactFieldId = field.getAttribute("contactFieldId");
					if (!StringUtils.isEmpty(sContactFieldId)) {
						sbXml.append(" contactFieldId=\"" + sContactFieldId + "\"");
					}
					sbXml.append("><Value>");
					sbXml.append(XMLUtils.formatXmlString(sValue));
					sbXml.append("</Value></Field>");
				}
			}
		}
		sbXml.append("</Item>");
		return sbXml.toString();
	}

	public int getItemId() {
		return m_iItemId;
	}

	public String getCommand() {
		return m_sCommand;
	}

	public String getReferenceId() {
		return m_sReferenceId;
	}

	public void setReferenceId(String referenceId) {
		m_sReferenceId = referenceId;
	}

	public Hashtable getValuesMap() {
		return m_valuesMap;
	}

	public void setValuesMap(Hashtable valuesMap) {
		// The map is kept as given. RepeatingSequence.deleteItem shares one map between an item
		// and its delete item.
		m_valuesMap = valuesMap;
	}
}
