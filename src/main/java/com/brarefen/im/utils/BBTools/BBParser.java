package com.brarefen.im.utils.BBTools;

import com.brarefen.im.utils.ObjectHolder;

import java.util.ArrayList;
import java.util.Map;

/**
 * Single-pass state machine that splits text into plain text and BBObjects whose offsets point
 * into that plain text.
 */
public class BBParser {

    private static final int    STATE_TEXT = 0; //skip all simbols
    private static final int    STATE_IN_TAG = 1; //open tag bracket found
    private static final int    STATE_QUOTES_PASSED = 2; //first quote in tag found
    private static final int    STATE_AFTER_QUOTES = 3; //second quote found
    private static final int    STATE_CHECK_TAG = 4; //close tag bracket found    
    private static final int    STATE_DROP_TAG = 5; //found prohibited char
    
    /**
     * Used only when parse is called with no allowed tags.
     */
    private static final String []  KNOWN_TAGS = new String []{
        "b",
        "i",
        "u",
        "s",
    };
    
    /**
     * Replaces text.mObject with the text minus recognised tags and returns the closed objects in
     * close order. Example: "a[b]xy[/b]" becomes "axy" with one "b" object from 1 to 3.
     */
    public static BBObject [] parse(final ObjectHolder<String> text, final String ... allowed_tags) {
        
        //opened and closed tags lists
        final ArrayList<BBObject> opened_tags_list = new ArrayList<BBObject>();
        final ArrayList<BBObject> tags_list = new ArrayList<BBObject>();
        
        //init variables
        final StringBuilder tag_string_builder = new StringBuilder();
        final StringBuilder clear_text = new StringBuilder();
        int state = STATE_TEXT;
        
        int tag_opened_pos = 0; //opened tag start position for nesting
        boolean intag_first_char = false; //true if first char of tag received
        
        for(int i = 0, e = text.mObject.length(); i < e; ++i) {
            final char c = text.mObject.charAt(i);
            
            switch(state) {
            case STATE_TEXT :
                //open tag bracket found
                if(c == '[') {
                    // Taken from the stripped text, so it is the span start for an open tag and
                    // the span end for a closing one.
                    tag_opened_pos = clear_text.length();
                    state = STATE_IN_TAG;
                    tag_string_builder.setLength(0);
                    tag_string_builder.append(c);
                    
                    //new tag started
                    intag_first_char = true;
                    
                    break;
                }
                
                //accum plain text
                clear_text.append(c);
                break;     
            case STATE_IN_TAG :
                // The first char after '[' must be a letter or '/'. Otherwise the char joins the
                // tag text and is re-read by STATE_DROP_TAG, which flushes both as plain text, so
                // "[1]" and "[]" stay literal.
                if(intag_first_char && !(Character.isLetter(c) || c == '/')) {
                    state = STATE_DROP_TAG;
                    tag_string_builder.append(c);
                    --i;
                    break;
                }
                
                //open quotes found or close tag bracket found
                if(c == '"') {
                    // Inside quotes a ']' does not end the tag.
                    state = STATE_QUOTES_PASSED;
                } else if(c == ']') {
                    state = STATE_CHECK_TAG;
                    // The ']' is already in the tag text; stepping back lets STATE_CHECK_TAG
                    // handle the tag on the next pass, consuming that ']' without adding it to the
                    // plain text. This works even when ']' is the last char.
                    --i;
                }
                
                //not first anymore
                intag_first_char = false;
                    
                //accum tag data
                tag_string_builder.append(c);
                break;
            case STATE_QUOTES_PASSED :
                //close quotes found
                if(c == '"') {
                    state = STATE_AFTER_QUOTES;
                }
                
                //accum tag data
                tag_string_builder.append(c);
                break;
            case STATE_AFTER_QUOTES :
                //next param found
                if(Character.isWhitespace(c)) {
                    // Only whitespace after a closing quote leads back to reading further params;
                    // other chars stay in this state.
                    state = STATE_IN_TAG;
                    
                    intag_first_char = false;
                }
                //another quotes pair
                else if(c == '"') {
                    state = STATE_QUOTES_PASSED;
                }
                //tag ends
                else if(c == ']') {
                    state = STATE_CHECK_TAG;
                    --i;
                }

                //accum tag data
                tag_string_builder.append(c);
                break;     
            case STATE_CHECK_TAG :
                //reset state
                state = STATE_TEXT;
                
                final String tag_data = tag_string_builder.toString();
                tag_string_builder.setLength(0);
                
                final String tag_name = extractTagName(tag_data);
                
                // Safe: the first-char check guarantees at least "[", a letter or '/', and "]".
                final boolean is_open_tag = tag_data.charAt(1) != '/';
                
                //unsupported tag => tag will appended as is
                if(!isTagSupported(tag_name, allowed_tags.length == 0 ? KNOWN_TAGS : allowed_tags)) {
                    clear_text.append(tag_data);
                    break;
                }
                
                //open tag?
                if(is_open_tag) {
                    //save tag
                    opened_tags_list.add(new BBObject(tag_data, tag_opened_pos));
                } else {
                    //if fail to close tag => tag will appended
                    if(!closeTag(tag_name, tag_opened_pos, opened_tags_list, tags_list)) {
                        clear_text.append(tag_data);
                    }
                }
                
                break;
            case STATE_DROP_TAG :
                //reset state
                state = STATE_TEXT;
                final String tag_data2 = tag_string_builder.toString();
                tag_string_builder.setLength(0);
                clear_text.append(tag_data2);
                break;
            default :
                break;
            }
        } //for
        
        //text ended inside an unfinished tag => keep it as plain text
        if(state != STATE_TEXT) {
            clear_text.append(tag_string_builder);
        }
        
        //forcibly close all failed tags
        for(int j = opened_tags_list.size() - 1; j >= 0; --j) {
            // Unclosed tags end at the end of the text. Walking from the top, each call removes
            // exactly entry j, because later entries with the same name are already gone.
            closeTag(opened_tags_list.get(j).mTagName, clear_text.length(), opened_tags_list, tags_list);
        }
        
        //return to initial object pointer clear text
        text.mObject = clear_text.toString();
        
        return tags_list.toArray(new BBObject[0]);        
    }
    
    private static boolean isTagSupported(final String tag_name, final String ... supported_tags) {
        for(String name : supported_tags) {
            if(name.equals(tag_name)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The name runs from the first letter up to the first whitespace, '=' or ']': "[/b]" gives
     * "b", "[url=x]" gives "url".
     */
    private static String extractTagName(final String tag_data) {
        
        //search for name bounding positions
        int name_start_position = 0;
        int name_end_position = tag_data.length() - 1;
        boolean name_started = false; //true, when first char in tag name (after tag open bracket) received
        
        for(int i = 0, ie = tag_data.length(); i < ie; ++i) {
            final char char_data = tag_data.charAt(i);
            
            //search for end
            if(name_started) {
                //name ends
                if(Character.isWhitespace(char_data) || char_data == '=' || char_data == ']' ) {
                    name_end_position = i;
                    break;
                }
            } else {
                //name starts if an alphabetic char received
                if(Character.isLetter(char_data)) {
                    name_start_position = i;
                    name_started = true;
                }
            }
        }
        
        return tag_data.substring(name_start_position, name_end_position);
    }    
    
    
    /**
     * Matches the most recently opened tag with the same name, not just the top one, so
     * "[b][i][/b][/i]" closes both. Returns false and changes nothing when no match exists.
     */
    private static boolean closeTag(final String tag_name, final int pos, final ArrayList<BBObject> opened_list, final ArrayList<BBObject> closed_list) {
        //for nested tags close last tagged first and check for tag matching 
        for(int i = opened_list.size() - 1; i >= 0; --i) {
            
            final BBObject object = opened_list.get(i);
            
            //compare tags
            if(object.mTagName.equals(tag_name)) {
                //put tag to close list
                opened_list.remove(object);
                closed_list.add(object);
                
                //save end pos;
                object.close(pos);
                
                //true on tag succesefully closed
                return true;
            }
        }
        
        //tag fail to close
        return false;
    }
    
    
    /**
     * Span marker for one parsed tag; the start comes from the opening tag, and the end from the
     * closing tag or the text end.
     */
    public static class BBObject {

        private String mTagName;
        private Map<String,String>  mParams;
        private int mStart;
        private int mEnd;
        private String mOriginal;
        
        private BBObject(final String tag_data, final int tag_pos) {
            
            //extract tag name
            mTagName = extractTagName(tag_data);
            
            //extract params
            mParams = BBParamsParser.parse(tag_data);
            
            //save start position
            mStart = tag_pos;
            
            //save original
            mOriginal = tag_data;
        }
        
        private void close(final int end  ) {
            // mEnd stays 0 until this runs; every object returned by parse has been closed.
            mEnd = end;
        }
        
        public String getName() {
            return mTagName;
        }
        
        public String getParam(final String name) {
            return mParams.get(name);
        }
        
        public int getStart() {
            return mStart;
        }
        
        public int getEnd() {
            return mEnd;
        }
        
        public String restore() {
            // Rebuilds the opening tag as typed plus a closing tag made from the name: "[url=x]"
            // gives "[url=x][/url]".
            return mOriginal + "[/" + mTagName + "]" ;
        }
    }
}
