/*
 * Joins the string elements of a collection into one string, with a separator between neighbouring
 * elements.
 */
package com.valrerio.set.helper;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class GeneralHelper {
    
    /**
     * Returns null for a null or empty collection, and a null separator counts as empty; every
     * element must be a String or the cast throws.
     */
    public static String concat(Collection coll,String concatChar) {
        if(CollectionUtils.isNotEmpty(coll)){
            if(concatChar == null) concatChar = "";
            Iterator iterator = coll.iterator();
            boolean hasNext = iterator.hasNext();
            StringBuffer sb = new StringBuffer();
            while(hasNext){
                String r = (String)iterator.next();
                // Null or empty elements add no text, but their separators remain, so ["a", null,
                // "b"] with "," gives "a,,b".
                if(StringUtils.isNotEmpty(r)){
                    sb.append(r);
                }
                hasNext = iterator.hasNext();
                // The separator is added only when another element follows, so nothing trails at
                // the end.
                if(hasNext){
                    sb.append(concatChar);
                }
            }
            return sb.toString();
        }else {
            return null;
        }
    }
    
}
