/*
 * Holds the formatted time, sender ID and sender name of a quote, plus a fresh
 * QuoteMarkSpanRemovableRegion created for each instance.
 */
package com.brarefen.im.utils.BBTools;

public class QuoteMarkSpan {

    public QuoteMarkSpan(String formatted_time, String sender_xmpp_id, String sender_name) {
        mFormattedTime = formatted_time;
        mUserId = sender_xmpp_id;
        mUserName = sender_name;
    }
    
    public QuoteMarkSpanRemovableRegion mRemovableRegion = new QuoteMarkSpanRemovableRegion();
    public String mFormattedTime;
    public String mUserId;
    public String mUserName;
}
