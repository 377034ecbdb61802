/*
 * Replaces the text under "user" BB spans with a display name from NameFormatter, built from
 * NameTool's lookup of the span's "user" parameter. filter works on spans already on a message's
 * Spannable text, editing the builder in place or a copy. It returns false if any lookup returned
 * null. staticFilter parses a plain string itself, allowing only the "user" tag, and returns the
 * result as plain text without spans.
 */
package com.brarefen.im.utils.BBTools;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.brarefen.im.data.messaging.MessagesFilters;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.NameTool;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NameFormatter;
import com.brarefen.im.utils.ObjectHolder;
import com.brarefen.im.utils.StringUtils;

public class UserNameMessageFilter implements MessagesFilters.MessageFilter {

    /**
     * Log tag
     */
    private static final String mLogTag = UserNameMessageFilter.class.getSimpleName();    
    
    
    @Override
    public boolean filter(Message message, boolean completed) {
        
        // A completed message returns true and is not changed.
        if(completed) {
            return true;
        }
        
        final CharSequence av_text = message.getAvailableText();
        if(av_text == null) {
            return true;
        }
        // Only Spannable text is handled; anything else returns true unchanged.
        if(!(av_text instanceof Spannable)) {
            return true;
        }
        
        //create spannable string builder
        final SpannableStringBuilder string_builder;
        if(av_text instanceof SpannableStringBuilder) {
            string_builder = (SpannableStringBuilder) av_text;
        } else {
            string_builder = new SpannableStringBuilder(av_text);
        }
            
        // The length of av_text equals the builder's length, because a copy keeps the same
        // characters.
        final BBParser.BBObject [] bb_spans = string_builder.getSpans(0, av_text.length(), BBParser.BBObject.class);
        
        //do loop
        boolean is_completed = true;
        
        for(BBParser.BBObject object : bb_spans) {
            
            //skip all objects except user
            if(!object.getName().equals("user")) {
                continue;
            }
            
            // Positions are read again for each span because earlier replacements change the
            // length and shift later spans.
            final int object_start = string_builder.getSpanStart(object);
            final int object_end = string_builder.getSpanEnd(object);
            
            //get jid
            final String jid = object.getParam("user");
            if(StringUtils.isEmpty(jid)) {
                continue;
            }
            
            String[] xmppIdName = NameTool.getFullNameForChatAbility(jid, true);
            
            if (xmppIdName == null) {
                // The span and its enclosed text stay as they are, and the false result marks the
                // message as not yet complete.
                is_completed = false;
            } else {
                
                string_builder.replace(object_start, object_end, NameFormatter.getForDisplay(xmppIdName[0], xmppIdName[1]).toString());
            }
        }
        
        // This is called even when no name was replaced, so a copy made above becomes the
        // message's text.
        message.setSpannedText(string_builder);
        
        return is_completed;
    }
    
    public static String staticFilter(final String string) {
        
        if(StringUtils.isEmpty(string)) {
            return string;
        }
        
        // BBParser writes the tag-free text back into this holder.
        final ObjectHolder<String> data_holder = new ObjectHolder<String>(string);

        // parsing
        final BBParser.BBObject[] bb_objects = BBParser.parse(data_holder, "user");

        // create spannableString for replace and apply bbspans tp it
        final SpannableStringBuilder spannable_string = new SpannableStringBuilder(data_holder.mObject);
        for (BBParser.BBObject bb_object : bb_objects) {
            spannable_string.setSpan(bb_object, bb_object.getStart(), bb_object.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        // transform tags
        for (BBParser.BBObject user_bb_object : bb_objects) {

            // set replace positions
            final int name_start = spannable_string.getSpanStart(user_bb_object);
            // Each span is read again because replacing an earlier name shifts the spans after it.
            final int name_end = spannable_string.getSpanEnd(user_bb_object);
            
            // get jid
            final String jid = user_bb_object.getParam("user");
            if (StringUtils.isEmpty(jid)) {
                continue;
            }
            
            String[] xmppIdName = NameTool.getFullNameForChatAbility(jid, true);
            if (xmppIdName != null) {
                // A position of -1 means the span is no longer in the builder; that case is only
                // logged.
                if (name_start >= 0 && name_end >= 0) {
                    spannable_string.replace(name_start, name_end, NameFormatter.getForDisplay(xmppIdName[0], xmppIdName[1]).toString());
                } else { 
                    if(LOG.isLogEnabled()) {
                        LOG.DO(mLogTag, "span_start: " + name_start + ", span_end: " + name_end);
                    }
                }
            }
        }
        
        // Spans are dropped; unresolved users keep the text that was between their tags.
        return spannable_string.toString();
    }
}
