/*
 * Parses quoted name=value attribute lists into a map and converts between plain text and the five
 * predefined XML entities. A static entity table built at class load serves single-entity lookups.
 * decodeString and encodeString rewrite whole strings through StringUtils.replace, in orders that
 * keep ampersands from being processed twice.
 */
package com.brarefen.im.utils.xml;

import com.brarefen.im.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class XmlUtils {

	/**
	 * Maps each full entity to its character; only decodeTag reads it.
	 */
	private static final Map<String, String> mTagsMap = new HashMap<String, String>();
	
	private static final String QUOT_ENTITY = "&quot;";
	private static final String GT_ENTITY = "&gt;";
	private static final String LT_ENTITY = "&lt;";
	private static final String AMP_ENTITY = "&amp;";
	private static final String APOS_ENTITY = "&apos;";
	
	private static final String QUOT = "\"";
	private static final String GT = ">";
	private static final String LT = "<";
	private static final String AMP = "&";
	private static final String APOS = "\'";
	
	static {
		mTagsMap.put(AMP_ENTITY, AMP);
		mTagsMap.put(LT_ENTITY, LT);
		mTagsMap.put(GT_ENTITY, GT);
		mTagsMap.put(QUOT_ENTITY, QUOT);
		mTagsMap.put(APOS_ENTITY, APOS);
	};
	
	public static HashMap<String, String> parseParams(String params) {
	    HashMap<String, String> map = new HashMap<String, String>();
	    
	    if(params == null)
	        return map;
	    
	    // Values may be quoted with single or double quotes; each value ends at the quote that opened it
        String quote = APOS;
        int equalPosition = 0;
        int startPosition = 0;
        int endPosition = 0;

        // Example: "a='1' b=\"2\"" gives name "a" with value "1", then name "b" with value "2".
        while (true) {
            equalPosition = params.indexOf("=" + APOS, startPosition);
            int quotPosition = params.indexOf("=" + QUOT, startPosition);
            // Takes whichever quote form occurs first; a -1 from either search never wins.
            if (quotPosition != -1 && (equalPosition == -1 || quotPosition < equalPosition))
                equalPosition = quotPosition;
            if (equalPosition == -1)
                break;
            quote = params.substring(equalPosition + 1, equalPosition + 2);
            String mName = params.substring(startPosition, equalPosition);
            startPosition = equalPosition + 2;
            
            // Without a closing quote, indexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException.
            endPosition = params.indexOf(quote, startPosition);
            String mData = params.substring(startPosition, endPosition);
            // Skips the closing quote and one separator character before the next name.
            startPosition = endPosition + 2;
            
            map.put(mName.trim(), mData);
        }

	    return map;
	}
	
	/**
	 * Expects the whole entity with & and ;, e.g. "&lt;"; any other input returns null.
	 */
	public static String decodeTag(String tag) {
		return mTagsMap.get(tag);
	}
	
	public static String decodeString(String value) {
		
		if( value == null ) return null;
		
		value = StringUtils.replace(value, LT_ENTITY, LT);
		value = StringUtils.replace(value, GT_ENTITY, GT);
		value = StringUtils.replace(value, QUOT_ENTITY, QUOT);
		value = StringUtils.replace(value, APOS_ENTITY, APOS);
		// &amp; goes last so "&amp;lt;" decodes to "&lt;" rather than "<".
		return StringUtils.replace(value, AMP_ENTITY, AMP);
	}
	
	public static String encodeString(String value) {
		
		if( value == null ) return null;
		
		// Escaping & first keeps the entities made by later steps intact, so "<" becomes "&lt;"
		// and not "&amp;lt;".
		value = StringUtils.replace(value, AMP, AMP_ENTITY);
		value = StringUtils.replace(value, LT, LT_ENTITY);
		value = StringUtils.replace(value, GT, GT_ENTITY);
		value = StringUtils.replace(value, QUOT, QUOT_ENTITY);
		return StringUtils.replace(value, APOS, APOS_ENTITY);
	}
}
