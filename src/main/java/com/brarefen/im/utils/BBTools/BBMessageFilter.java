package com.brarefen.im.utils.BBTools;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.brarefen.im.data.messaging.MessagesFilters;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.utils.ObjectHolder;
import com.brarefen.im.utils.StringUtils;

/**
 * Strips known BB tags from the message text and attaches each parsed tag as a BBObject span over
 * the text it enclosed, for later filters to style.
 */
public class BBMessageFilter implements MessagesFilters.MessageFilter {

    // >> known BB tags
    public static final String []  KNOWN_TAGS = new String []{
        "b", //bold
        "i", //italic
        "u", //underline
        "s", //strikethrough
        "pre",
        "url", //convert to clickable url in a chat
        "img",
        "code",
        "size", //set font size
        "color", //set color by name or $RRGGBB notation
        "quote", //quoted text
        "user", //replace JID to formatted name
    };
    // ==
    
    
    @Override
    public boolean filter(Message message, boolean completed) {
        
        //DO nothing if message already completed
        if(completed) {
            // This is the only path that returns false.
            return false;
        }
        
        //nothing to parse without text
        if(!message.itHasText()) {
            return true;
        }
        
        //quick check
        final String origin_text = message.getText();
        if(!possibleToParseBBCodes(origin_text)) {
            return true;
        }
        
        //parse
        final ObjectHolder<String> text_holder = new ObjectHolder<String>(origin_text);
        final BBParser.BBObject []  bb_objects = BBParser.parse(text_holder, KNOWN_TAGS);
        
        //keep text non-empty
        if(StringUtils.isZeroLength(text_holder.mObject)) {
            // A text made only of tags, such as "[b][/b]", strips to an empty string.
            text_holder.mObject = " ";
        }
        
        //create sting builder
        final SpannableStringBuilder string_builder = new SpannableStringBuilder(text_holder.mObject);
        for(BBParser.BBObject object : bb_objects) {
            string_builder.setSpan(object, object.getStart(), object.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        
        //replace msg text       
        message.setSpannedText(string_builder);
        
        return true;
    }
    
    
    public static boolean possibleToParseEXTRA(final String msg_text) {
        return (msg_text.length() >= 32) 
            && (
                    (msg_text.startsWith("[extra ver=\"") && msg_text.endsWith("[/extra]"))
                    ||
                    ((msg_text.startsWith("[temp]{") && msg_text.endsWith("}")))
               );
    }
    
    
    public static boolean possibleToParseBBCodes(final String msg_text) {
        // A cheap presence test only: both brackets in any order, so "]x[" passes and parsing
        // decides the rest.
        return (msg_text.indexOf('[') >= 0) && (msg_text.indexOf(']') >= 0);
    }
    
    
    public static String clearText(final String text) {
        final ObjectHolder<String> text_holder = new ObjectHolder<String>(text);
        // The parsed objects are discarded; only the stripped text is returned, with unknown tags
        // left as literal text.
        BBParser.parse(text_holder, KNOWN_TAGS);
        return text_holder.mObject;
    }
}
