/*
 * Turns an untyped object into a Vector or Hashtable. An object that already has that type is
 * returned as is, a List or Map is copied into a new one, and anything else, including null, gives
 * null.
 */
package com.lorvaFen.airMobility.client.android.utils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AppUtils {

    public static Vector makeVector(Object input) {
        Vector resultVector = null;
        if (input != null) {
            if (input instanceof Vector) {
                // The cast keeps the same reference, so changes made through the result also reach
                // the caller's Vector.
                resultVector = (Vector) input;
            }
            else if (input instanceof List) {
                resultVector = new Vector();
                resultVector.addAll((List) input);
            }
        }
        return resultVector;
    }

  public static Hashtable makeHashtable(Object input) {
     Hashtable resultHashtable = null;
     if (input != null) {
         if (input instanceof Hashtable) {
             resultHashtable = (Hashtable) input;
         }
         else if (input instanceof Map) {
             resultHashtable = new Hashtable();
             resultHashtable.putAll((Map) input);
         }
     }
     return resultHashtable;
 }

}
