/*
 * Turns the BBParser.BBObject spans already on a message's text into Android style spans, but only
 * for MUC, normal and MUC-event messages. For each BB span, the start and end are read from the
 * builder, the matching style is set over that range, and the BB span is removed. Tags whose range
 * is empty are written back as literal tag text, except url tags that carry a url. Each quote
 * range gets newlines around it and a QuoteSpan, and computeQuotesLevels then assigns nesting
 * levels before the builder is set as the message's spanned text.
 */
package com.brarefen.im.utils.BBTools;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.brarefen.im.data.messaging.MessageInfo;
import com.brarefen.im.data.messaging.MessagesFilters;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StyleMessageFilter implements MessagesFilters.MessageFilter {

    /**
     * Log tag
     */
    private static final String mLogTag = StyleMessageFilter.class.getSimpleName();
    
    // >> style tag names
    private static final String TAG_BOLD            = "b";
    private static final String TAG_ITALIC          = "i";
    private static final String TAG_UNDERLINE       = "u";
    private static final String TAG_STRIKETROUGH    = "s";
    private static final String TAG_COLOR           = "color";
    private static final String TAG_SIZE            = "size";
    private static final String TAG_URL             = "url";
    private static final String TAG_QUOTE           = "quote";
    private static final String TAG_USER            = "user";
    // ==
    
    // >> translation tables
    private static final Map<String,Integer> mColorTable = new HashMap<String, Integer>();
    // ==

    static {
        // fill_alpha makes each entry opaque. Lookup is an exact, case-sensitive match, so "red"
        // gives 0xFFFF0000, while "Red" misses and falls through to the "$" hex check.
        mColorTable.put("black", fill_alpha(0x000000));
        mColorTable.put("white", fill_alpha(0xFFFFFF));
        mColorTable.put("blue", fill_alpha(0x0000FF));
        mColorTable.put("red", fill_alpha(0xFF0000));
        mColorTable.put("green", fill_alpha(0x00FF00));
        mColorTable.put("gray", fill_alpha(0x808080));
        mColorTable.put("aqua", fill_alpha(0x00FFFF));
        mColorTable.put("pink", fill_alpha(0xFFC0CB));
        mColorTable.put("magenta", fill_alpha(0xFF00FF));
        mColorTable.put("gold", fill_alpha(0xFFD700));
        mColorTable.put("orange", fill_alpha(0xFFA500));
        mColorTable.put("maroon", fill_alpha(0x800000));
        mColorTable.put("olive", fill_alpha(0x808000));
        mColorTable.put("navy", fill_alpha(0x000080));
        mColorTable.put("purple", fill_alpha(0x800080));
        mColorTable.put("teal", fill_alpha(0x008080));
        mColorTable.put("silver", fill_alpha(0xC0C0C0));
        mColorTable.put("lime", fill_alpha(0x00FF00));
        mColorTable.put("yellow", fill_alpha(0xFFFF00));
        mColorTable.put("fuchsia", fill_alpha(0xFF00FF));
        mColorTable.put("moneygreen", fill_alpha(0xC0DCC0));
        mColorTable.put("skyblue", fill_alpha(0x87CEEB));
        mColorTable.put("cream", fill_alpha(0xFFFBF0));
        mColorTable.put("medgray", fill_alpha(0xA0A0A4));
    }
    // ==
    
    
    @Override
    public boolean filter(Message message, boolean completed) {
        
        //already completed
        if(completed) {
            return false;
        }
        
        //styles applicable only for some message types
        final int message_type = message.getMessageType();
        // Any other message type returns true with its text left as it is.
        if(message_type != MessageInfo.TYPE_MUC && message_type != MessageInfo.TYPE_NORMAL && message_type != MessageInfo.TYPE_MUC_EVENT) {
            return true;
        }
        
        //get text
        final CharSequence av_text = message.getAvailableText();
        
        //create spannable string builder
        final SpannableStringBuilder string_builder;
        // An existing SpannableStringBuilder is edited in place; other text is copied.
        if(av_text instanceof SpannableStringBuilder) {
            string_builder = (SpannableStringBuilder) message.getAvailableText();
        } else {
            string_builder = new SpannableStringBuilder(av_text);
        }
        
        //get bb objects
        final BBParser.BBObject [] bb_spans = string_builder.getSpans(0, string_builder.length(), BBParser.BBObject.class);
        // With no BB spans the message is left untouched, and a copy made above is discarded.
        if(bb_spans.length == 0) {
            return true;
        }
        
        //save quotes spans
        final ArrayList<QuoteSpan> quote_spans_list = new ArrayList<QuoteSpan>();
        
        //apply bb spans
        for(int i = 0; i < bb_spans.length; ++i) {
            final BBParser.BBObject bb_object = bb_spans[i]; 
            // Positions are read from the builder rather than from getStart/getEnd because earlier
            // steps in this loop (quote newlines, url replacement, restored tags) insert text and
            // shift later spans.
            final int object_start = string_builder.getSpanStart(bb_object);
            final int object_end = string_builder.getSpanEnd(bb_object);

            //apply bold style
            if(bb_object.getName().equals(TAG_BOLD) || bb_object.getName().equals(TAG_USER)) {
                // A user tag is styled exactly like a bold tag.
                if(object_start < object_end) {
                    string_builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), object_start, object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    string_builder.removeSpan(bb_object);
                }
                string_builder.removeSpan(bb_object);
                
            } 
            //apply italic style
            else if(bb_object.getName().equals(TAG_ITALIC)) {
                if(object_start < object_end) {
                    string_builder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), object_start, object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    string_builder.removeSpan(bb_object);
                }
                string_builder.removeSpan(bb_object);
            }
            //apply strike-troughts style
            else if(bb_object.getName().equals(TAG_STRIKETROUGH)) {
                if(object_start < object_end) {
                    string_builder.setSpan(new StrikethroughSpan(), object_start, object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                string_builder.removeSpan(bb_object);
            }
            //apply underline style
            else if(bb_object.getName().equals(TAG_UNDERLINE)) {
                if(object_start < object_end) {
                    string_builder.setSpan(new UnderlineSpan(), object_start, object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                string_builder.removeSpan(bb_object);
            }
            //apply color style
            else if(bb_object.getName().equals(TAG_COLOR)) {
                // A color tag with an empty range skips the lookup and falls through to restore
                // below.
                if(object_start < object_end) {

                    //remove temporary bb span
                    string_builder.removeSpan(bb_object);
                    
                    //get color from parameter
                    final String color_string = bb_object.getParam("color");
                    // The value comes from BBParamsParser, so "[color=red]" gives "red"; a tag
                    // with no such parameter leaves the text uncolored.
                    if(StringUtils.isEmpty(color_string)) {
                        continue;
                    }
                    
                    //translate color name if needed
                    Integer color_value = mColorTable.get(color_string);
                    if(null == color_value) {
                        //try to parse by hex
                        if(!color_string.startsWith("$")) {
                            // A value that is neither a table name nor "$"-prefixed leaves the
                            // text uncolored.
                            continue;
                        }
                        
                        try {
                            // Example: "$FF8800" parses to 0xFF8800 and becomes 0xFFFF8800.
                            // "$80FF0000" exceeds int range, so parseInt throws and no color is
                            // applied; any alpha given is replaced by FF.
                            int hex_value = Integer.parseInt(color_string.substring(1), 16);
                            color_value = fill_alpha(hex_value);
                        } catch(Throwable th) {
                            continue;
                        }
                    }
                    
                    //create and set style
                    string_builder.setSpan(new ForegroundColorSpan(color_value), object_start, object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                string_builder.removeSpan(bb_object);
            }
            //set quote
            else if(bb_object.getName().equals(TAG_QUOTE)) {

                if(object_start < object_end) {

                    //we need empty line before quotes
                    if((object_start != 0) && (string_builder.charAt(object_start-1) != '\n')) {
                        // Example: "ab[quote]x[/quote]" parses to "abx" with the quote at 2..3,
                        // and since 'b' is not '\n', a newline is inserted at 2. The insert can
                        // move this and other spans, so the positions are read again below.
                        string_builder.insert(object_start, "\n");
                    }
                    
                    //update postion
                    final int new_object_start = string_builder.getSpanStart(bb_object);
                    final int new_object_end = string_builder.getSpanEnd(bb_object);
                    
                    //we need empty line after quotes
                    if((new_object_end != string_builder.length()) && (string_builder.charAt(new_object_end) != '\n')) {
                        // Nothing is inserted when the quote already ends the text or is already
                        // followed by a newline.
                        string_builder.insert(new_object_end, "\n");
                    }
                    
                    //make quote object and make it accessable
                    final QuoteSpan quote = new QuoteSpan();
                    // Kept so that computeQuotesLevels can assign levels once every quote has been
                    // placed.
                    quote_spans_list.add(quote);
                    
                    //set span
                    string_builder.setSpan(new ForegroundColorSpan(0xFF828593), new_object_start, new_object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    string_builder.setSpan(quote, new_object_start, new_object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                string_builder.removeSpan(bb_object);
            }
            //apply size style
            else if(bb_object.getName().equals(TAG_SIZE)) {
                if(object_start < object_end) {
                    // Example: size 10 becomes 20 dip, 20 doubles to 40 and is capped at 28, and 3
                    // doubles to 6 and is raised to 12. A missing or non-numeric parameter makes
                    // parseInt throw, so no size is set.
                    try {
                        //double the size
                        int size = Integer.parseInt(bb_object.getParam("size")) * 2;
                        
                        //check bonds
                        if(size > 28) {
                            size = 28;
                        }
                        if(size < 12) {
                            size = 12;
                        }
                        
                        //apply size
                        string_builder.setSpan(new AbsoluteSizeSpan(size, true), object_start, object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } catch(Throwable th) {
                        //invalid size is ignored
                    }
                }
                string_builder.removeSpan(bb_object);
            }
            //url present bb tag
            else if(bb_object.getName().equals(TAG_URL)) {
                
                //url must be not empty
                final String url = bb_object.getParam("url");
                if(!StringUtils.isEmpty(url)) {
                    //if url text not empty so set title from url to the span
                    final CharSequence url_title = string_builder.subSequence(object_start, object_end);
                    if(!StringUtils.isEmpty(url_title)) {
                        string_builder.setSpan(new FT_URLSpan(url), object_start, object_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        // An empty title, as in "[url=x][/url]", gets the url inserted as visible
                        // text, and the continue below keeps restore from also writing the tag
                        // back.
                        string_builder.replace(object_start, object_end, url);
                    }
                    
                    //clear model object
                    string_builder.removeSpan(bb_object);
                    continue;
                }
                
                string_builder.removeSpan(bb_object);
            }
            
            //keep empty bb tags (to hide mistakes)
            if(object_start == object_end) {
                // Example: "a[b][/b]c" parses to "ac" with an empty bold at 1, and this writes
                // "[b][/b]" back at 1. Names without a branch above, such as "pre", "img" or
                // "code", keep their BB span.
                string_builder.insert(object_start, bb_object.restore());
            }
        }
        
        //compute levels!
        computeQuotesLevels(string_builder, quote_spans_list);
        
        // A copy made above holds the styles only once it is the message's text.
        message.setSpannedText(string_builder);
        return true;
    }
    
    /**
     * Computes quotes levels
     */
    private void computeQuotesLevels(final SpannableStringBuilder spannable, final ArrayList<QuoteSpan> quotes_list) {
        
        // Repeatedly takes the unprocessed quote with the smallest start and sets every other
        // unprocessed quote in its range to its level + 1. Because outer quotes come first, an
        // inner level is overwritten until it holds its nearest parent's level + 1. Example:
        // A[0,20], B[5,15], C[8,12] gives A = 0, then B = 1 and C = 1, then C = 2.
        final ArrayList<QuoteSpan> spans_made_to_compute = new ArrayList<QuoteSpan>();
        
        while(true) {
            //get minimal span
            int min_start_pos = Integer.MAX_VALUE;
            QuoteSpan min_span = null;
            for(QuoteSpan quote_span : quotes_list) {
                
                //skip computed spans
                if(spans_made_to_compute.contains(quote_span)) {
                    continue;
                }
                
                //computed pos
                final int start_pos = spannable.getSpanStart(quote_span);
                
                //skip by place
                if(min_start_pos <= start_pos) {
                    // With equal starts, the quote earlier in the list wins, and the later one
                    // receives its level + 1.
                    continue;
                }
                
                //save min span
                min_start_pos = start_pos;
                min_span = quote_span;
            }
            
            //we must've at least one
            //(in other words - all quotes computed!)
            if(min_span == null) {
                //finish computing all levels
                return;
            }
            
            //OK, we've found some quote span that has no level
            //Lets increase this span internal quotes levels
            final int span_end_pos = spannable.getSpanEnd(min_span);
            final QuoteSpan [] internal_quote_spans = spannable.getSpans(min_start_pos, span_end_pos, QuoteSpan.class);
            for(QuoteSpan internal_quote_span : internal_quote_spans) {
                
                //skip made to compute
                if(spans_made_to_compute.contains(internal_quote_span)) {
                    continue;
                }
                
                //this is same spam. skip it
                if(internal_quote_span == min_span) {
                    continue;
                }
                
                // This is an assignment, not an increment, so the last enclosing quote processed
                // decides the level.
                internal_quote_span.mQuoteLevel = min_span.mQuoteLevel+1;
            }
            
            spans_made_to_compute.add(min_span);
        }

    }    
    
    private static int fill_alpha(int value) {
        // Example: 0x123456 becomes 0xFF123456, since the top byte is forced to FF.
        return 0xFF000000 | value;
    }
}
