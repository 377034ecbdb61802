/*
 * Pulls name=value parameters out of one bracketed BB tag string, using a three-mode state machine
 * that walks the characters left to right. A letter starts a name, '=' switches to reading a
 * value, and the value ends at its closing quote or, if unquoted, at whitespace or ']', at which
 * point the pair is stored. Reaching ']' while reading a name throws an exception that the catch
 * swallows, so parsing stops and the pairs stored so far are returned.
 */
package com.brarefen.im.utils.BBTools;

import java.util.HashMap;
import java.util.Map;

public class BBParamsParser {

    private static final int        MODE_IN_TAG = 0;
    private static final int        MODE_PARAM_NAME = 1;
    private static final int        MODE_PARAM_VALUE = 2;  
    
    
    
    public static Map<String, String> parse(final String tag) {
        
        //parsing variables
        int mode = 0;
        boolean param_in_quotes = false;
        boolean last_is_quote = false;
        boolean first_quote_passed = false;
        
        //key-value storage
        final StringBuilder param_name_string = new StringBuilder();
        final StringBuilder param_value_string = new StringBuilder();
        final Map<String,String> params = new HashMap<String, String>();
        
        try {

            for(int i = 0, e = tag.length(); i < e; ++i) {

                final char c = tag.charAt(i);
                
                switch(mode) {
                case MODE_IN_TAG :
                    //skip open tag bracket            
                    if(c != '[') {
                        
                        if(Character.isLetter(c)) {
                            mode = MODE_PARAM_NAME;
                            // Stepping back re-reads this letter in MODE_PARAM_NAME, so it becomes
                            // the first character of the name.
                            --i;
                            param_name_string.setLength(0);
                        }
                    }
                    break;
                case MODE_PARAM_NAME :
                    if(c == ']') {
                        // The throw acts as a break out of the loop, so a name with no '=' before
                        // ']' is never stored.
                        throw new RuntimeException("End of tag");
                    }
                    
                    if(c == '=') {
                        mode = MODE_PARAM_VALUE;
                        first_quote_passed = false;
                        param_in_quotes = false;
                        param_value_string.setLength(0);
                    } else {
                        if(c == ' ') {
                            // A space ends a name without a value, and the next letter clears it,
                            // so "[a b=1]" yields only {b=1}.
                            mode = MODE_IN_TAG;
                        } else {
                            param_name_string.append(c);
                        }
                    }
                    break;
                case MODE_PARAM_VALUE :

                    //first quote is quote always!
                    if(c == '"' && !first_quote_passed) {
                        // The opening quote is consumed and not appended; if it follows unquoted
                        // characters, the value becomes quoted from that point on.
                        first_quote_passed = true;
                        param_in_quotes = true;
                        break;
                    }

                    //separator with quotes
                    if(c == '"' && param_in_quotes && first_quote_passed) {
                        mode = MODE_IN_TAG;
                        // A quoted value may contain spaces and ']' because only the next quote
                        // ends it; a repeated name overwrites the earlier value.
                        params.put(param_name_string.toString(), param_value_string.toString());
                        break;
                    }

                    //separator without quotes
                    if(!param_in_quotes && (Character.isWhitespace(c) || c == ']')) {
                        mode = MODE_IN_TAG;
                        params.put(param_name_string.toString(), param_value_string.toString());
                        break;
                    }

                    //other chars            
                    param_value_string.append(c);
                    break;
                default :
                    break;
                };

                //remember whether previous char was a quote
                if(c == '"') {
                    last_is_quote = true;
                } else {
                    last_is_quote = false;
                }
            }
            
        } catch(Throwable th) {
            //parsing stops at the end of tag
        }     
        
        // A value still open when the string ends, quoted or not, is not stored.
        return params;
    }
    
}
