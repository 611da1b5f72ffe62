package com.lorvaFen.airMobility.client;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;

public class ValidationRequirement
{
    //
    // the 'check type' that is used to determine how to analyze an array of
    // compare values in order to validate that the field value meets one or
    // more of the compare value requirements for the specified comparison type
    //
    public static final String ALL_TYPE = "all";
    /**
     * With ANY_TYPE one passing value is enough. With ALL_TYPE every value must pass.
     */
    public static final String ANY_TYPE = "any";
    
    //
    // the table that relates comparison operator keys to an English phrase
    // that they indicate
    //
    public static Hashtable m_validationComparatorsTable;
    
    //
    // populate the comparators table
    //
    static
    {
        // The message builder looks up the comparator here. An operator that is missing produces
        // "Value null ...".
        m_validationComparatorsTable = new Hashtable ();
        m_validationComparatorsTable.put ("=", "must be equal to");
        m_validationComparatorsTable.put ("!=", "must not be equal to");
        m_validationComparatorsTable.put (">", "must be greater than");
        m_validationComparatorsTable.put ("<", "must be less than");
        m_validationComparatorsTable.put (">=", "must be greater than or equal to");
        m_validationComparatorsTable.put ("<=", "must be less than or equal to");
        m_validationComparatorsTable.put ("!>", "must not be greater than");
        m_validationComparatorsTable.put ("!<", "must not be less than");
    }
    
    //
    // the values to use in the comparison
    //
    private String[] m_saValues;
    
    //
    // the comparison type
    //
    private String m_sComparator;
    
    //
    // the message to display to the user when the check fails
    //
    private String m_sMessage;
    
    //
    // the way to check the set of values
    //
    private String m_sCheckType;
    
    //
    // constructor
    //
    public ValidationRequirement (String[] a_saValues, 
                                    String a_sComparator,
                                    String a_sCheckType)
    {
        //
        // save the initializers
        //
        setValues (a_saValues);
        // The check type must not be null when there are values and a comparator, because validate
        // calls equals on it.
        setComparator (a_sComparator);
        setCheckType (a_sCheckType);
    }
    
    ///
    /// validate the passed value
    /// @param a_sFieldValue The value to validate
    /// @return The validation error message if the value fails, otherwise an empty string
    ///
    public String validate (String a_sFieldValue)
    {
        //
        // if the field is empty, then this is definitely invalid
        //
        boolean bIsValid = true;
        // An empty value always fails, even when there are no compare values, in which case the
        // error message lists no values.
        if (StringUtils.isEmpty (a_sFieldValue))
        {
            bIsValid = false;
        }
        
        //
        // if necessary, see if the field value is equal to any of the compare
        // values
        //
        if (bIsValid && m_saValues != null && m_saValues.length > 0 && !StringUtils.isEmpty (m_sComparator))
        {
            //
            // by default, assume that the value is invalid
            //
            bIsValid = false;
            
            //
            // for each of the compare values
            //
            for (int iValue = 0; iValue < m_saValues.length; iValue++)
            {
                //
                // assume that the value fails
                //
                boolean bPassesTest = false;
                
                //
                // grab the current compare value
                //
                String sValue = m_saValues[iValue];
                
                //
                // if it is a match, then we're good
                //
                if (m_sComparator.equals ("=") && a_sFieldValue.equals (sValue))
                {
                    // "=" and "!=" compare text exactly, so "05" is not equal to "5".
                    bPassesTest = true;
                }
                else
                    //
                    // if it is not a match, then we're good
                    //
                    if (m_sComparator.equals ("!=") && !a_sFieldValue.equals (sValue))
                    {
                        //
                        // this test passes
                        //
                        bPassesTest = true;
                    }
                    else
                    {
                        //
                        // try to work with the values as numbers
                        //
                        try
                        {
                            //
                            // parse the values
                            //
                            long iCompareValue = Long.parseLong (sValue);
                            // Any other operator compares whole numbers as longs. If either value
                            // fails to parse, as "3.5" or "abc" would, that value simply fails.
                            long iFieldValue = Long.parseLong (a_sFieldValue);
                     
                            //
                            // if it is a match, then we're good
                            //
                            if ((m_sComparator.equals (">") && iFieldValue > iCompareValue)                 ||
                                (m_sComparator.equals ("<") && iFieldValue < iCompareValue)                 ||
                                (m_sComparator.equals (">=") && iFieldValue >= iCompareValue)               ||
                                (m_sComparator.equals ("<=") && iFieldValue <= iCompareValue)               ||
                                (m_sComparator.equals ("!>") && iFieldValue <= iCompareValue)               ||
                                (m_sComparator.equals ("!<") && iFieldValue >= iCompareValue))
                            {
                                //
                                // this one passes
                                //
                                bPassesTest = true;
                            }
                        }
                        catch (Exception a_ex)
                        {
                        }
                    }
                    
                //
                // if we are OR-ing the values and this one passed, then we can
                // stop looking
                //
                if (m_sCheckType.equals (ANY_TYPE) && bPassesTest)
                {
                    // Any: the first passing value makes the field valid. If none pass, it stays
                    // invalid from the reset above.
                    bIsValid = true;
                    break;
                }
                else
                    //
                    // if we are AND-ing the values and this one failed, then we
                    // can stop looking
                    //
                    if (m_sCheckType.equals (ALL_TYPE) && !bPassesTest)
                    {
                        // All: the first failing value makes the field invalid.
                        bIsValid = false;
                        break;
                    }
                //
                // if we are AND-ing the values and this one passed, and it is
                // the last one, then the value is valid
                //
                else
                    if (m_sCheckType.equals (ALL_TYPE) && bPassesTest && iValue ==(m_saValues.length - 1))
                    {
                        // All: valid only once the last value has passed. For example, with values
                        // {"1","5"} and ">", a field value of 7 passes both and is set valid here.
                        bIsValid = true;
                    }
            }
        }
        
        //
        // if the value is valid, there is no message
        //
        String sMessage;
        // A check type that is neither any nor all never changes bIsValid inside the loop, so such
        // a value always fails.
        if (bIsValid)
        {
            sMessage = "";
        }
        else
        //
        // otherwise, build the validation error message
        //
        {
            StringBuffer sbMessage = new StringBuffer ();
            
            // getMessage is not used here; the message is always built from the comparator phrase.
            String sCompareMessage = (String)m_validationComparatorsTable.get (m_sComparator);
            sbMessage.append ("Value ");
            sbMessage.append (sCompareMessage);
            sbMessage.append (" ");
            // Example: ">" with the single value "10" gives "Value must be greater than 10". With
            // several values, each one goes on its own line.
            if (m_saValues != null && m_saValues.length == 1)
            {
                sbMessage.append (m_saValues[0]);
            }
            else
            {
                sbMessage.append ("one of the following:");
                for (int iValue = 0; m_saValues != null && iValue < m_saValues.length; iValue++)
                {
                    sbMessage.append ("\r\n");
                    sbMessage.append (m_saValues[iValue]);
                }
            }
            
            sMessage = sbMessage.toString ();
        }
        
        return sMessage;
    }
    
    ///
    /// returns the list of values in the validation requirement
    /// @return The list of values in the validation requirement
    ///
    public String[] getValues ()
    {
        return m_saValues;
    }
    
    ///
    /// sets the list of values in the validation requirement
    /// @param a_values The list of values in the validation requirement
    ///
    public void setValues (String[] a_values)
    {
        m_saValues = a_values;
    }
    
    ///
    /// returns the comparator in the validation requirement
    /// @return The comparator in the validation requirement
    ///
    public String getComparator ()
    {
        return m_sComparator;
    }
    
    ///
    /// sets the comparator in the validation requirement
    /// @param a_sComparator The comparator in the validation requirement
    ///
    public void setComparator (String a_sComparator)
    {
        m_sComparator = a_sComparator;
    }
    
    ///
    /// returns the message displayed when the validation requirement is not met
    /// @return The message displayed when the validation requirement is not met
    ///
    public String getMessage ()
    {
        return m_sMessage;
    }
    
    ///
    /// sets the message displayed when the validation requirement is not met
    /// @param a_sMessage The message displayed when the validation requirement is not met
    ///
    public void setMessage (String a_sMessage)
    {
        m_sMessage = a_sMessage;
    }
    
    ///
    /// gets the check type indicating how to interpret the list of values
    /// @return The check type indicating how to interpret the list of values
    ///
    public String getCheckType ()
    {
        return m_sCheckType;
    }
    
    ///
    /// sets the check type indicating how to interpret the list of values
    /// @param a_sCheckType The check type indicating how to interpret the list of values
    ///
    public void setCheckType (String a_sCheckType)
    {
        m_sCheckType = a_sCheckType;
    }
}
