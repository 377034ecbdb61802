/*
 * Fetches localized invite and sticker-sharing texts from the API host, stores them in
 * SettingsManager under the invite_text_* keys, and returns them through getters. Each getter
 * falls back to a bundled string resource when the saved text is empty. updateInvites hands a
 * download task to MT.post and uses the volatile mUpdating flag to drop calls while an earlier
 * task has not finished. The Twitter getters pass their template through processTweet, which uses
 * replacedHttpLength and nextHttpIndex to count each link as 22 characters and trims the gallery
 * name to fit 140. getStickersTextForSOCIAL_sync asks the server for a post URL and builds one
 * locally when that fails.
 */
package com.brarefen.im.utils;

import android.app.Activity;

import com.brarefen.im.R;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.data.talkproto.Addresses;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.ui.activities.InviteFriendsActivity;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.social.SocialManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

/* Helper class for managing the invitations funcionality */
public class InviteHelper {

    /** DEBUG: Current log tag */
    private static final String TAG = "InviteHelper";

    /** Shows the invite friends screen. */
    public static void showShareInviteScreen(Activity parent) {
        InviteFriendsActivity.launch(parent);
    }

    /**
     * Set when updateInvites accepts a call and cleared at each return point of the posted task;
     * while it is true, updateInvites does nothing.
     */
    private static volatile boolean mUpdating = false;

    /** Downloads actual invite texts from the server */
    public static void updateInvites() {
        // Calls made before the previous task has cleared mUpdating are dropped, not queued.
        if(!mUpdating) {
            mUpdating = true;
            MT.post("misc_workline", new MTTask() {
                @Override
                public void execute() {
                    // platform=2 and the device language code, such as "en" or "ru", select which
                    // texts the server returns.
                    final String url = "https://" + Addresses.getApiDevHost() + "/get_invite_text.php?platform=2&locale=" + Locale.getDefault().getLanguage();
                    if(LOG.isLogEnabled()) LOG.DO(TAG, "Accessing: " + url);

                    // response stays null until the connection is built, so the finally block
                    // closes it only if it exists.
                    NetTools.CloseableResponse response = null;
                    int response_code;
                    String text;

                    try {
                        response = NetTools.buildSecuredGETConnection(url, false);
                        // A null response ends the attempt. The flag must be cleared here, or
                        // every later updateInvites call would be ignored.
                        if(response == null) {
                            if(LOG.isLogEnabled()) LOG.DO(TAG, "Texts updating failed due to null HttpResponse");
                            mUpdating = false;
                            return;
                        }
                        // Status and body are both read inside the try, so they are taken before
                        // the finally block closes the response.
                        response_code = response.mResponse.getStatusLine().getStatusCode();
                        text = NetTools.readContentPossibleGZip(response.mResponse);
                    } finally {
                        if(response != null) response.close();
                    }

                    // A non-200 body has already been read above, so the server's error text can
                    // be logged with the code.
                    if(response_code != HttpURLConnection.HTTP_OK) {
                        if(LOG.isLogEnabled()) LOG.DO(TAG, "Texts updating failed due to invalid response code: " + response_code + ". Error text: " + text);
                        mUpdating = false;
                        return;
                    }
                    if(StringUtils.isEmpty(text)) {
                        if(LOG.isLogEnabled()) LOG.DO(TAG, "Texts updating failed due to invalid empty response");
                        mUpdating = false;
                        return;
                    }
                    if(LOG.isLogEnabled()) LOG.DO(TAG, "Texts received: " + text);

                    // These stay null if parsing fails, and the null values are still written
                    // below.
                    String text_sms = null;
                    String text_mail = null;
                    String text_social = null;
                    String text_twitter = null;
                    String text_twitter_purchased = null;

                    try {
                        // The body must be an object with a nested "text" object. optString
                        // returns "" for a missing key, so an absent text is saved as empty and
                        // its getter falls back to the bundled resource.
                        JSONObject texts = (new JSONObject(text)).getJSONObject("text");
                        text_sms = texts.optString("sms");
                        text_mail = texts.optString("mail");
                        text_social = texts.optString("social");
                        text_twitter = texts.optString("twitter");
                        text_twitter_purchased = texts.optString("twitter_purchased");
                    } catch(Throwable t) {
                        if(LOG.isLogEnabled())  LOG.DO(TAG, "Texts not updated due to JSON parsing problems", t);
                    }

                    // All five keys are written on every pass that reaches this point, including
                    // one where parsing failed.
                    SettingsManager.putString("invite_text_sms", text_sms);
                    SettingsManager.putString("invite_text_mail", text_mail);
                    SettingsManager.putString("invite_text_social", text_social);
                    SettingsManager.putString("invite_text_twitter", text_twitter);
                    SettingsManager.putString("invite_text_twitter_purchased", text_twitter_purchased);

                    // The flag is cleared only after all five keys are written, so a new update
                    // cannot be posted in the middle of the writes.
                    mUpdating = false;
                }
            });
        }
    }

    /*** Returns the invite text for SMS sending. */
    public static String getInviteTextForSMS() {
        // An empty saved text falls back to the short bundled invite. SMS is the only getter that
        // uses ft_invite_text_short; the mail and social getters use the full ft_invite_text.
        String saved_text = SettingsManager.getStringSetting("invite_text_sms");
        if(StringUtils.isEmpty(saved_text)) {
            return FastResources.getString(R.string.ft_invite_text_short);
        } else {
            if (LOG.isLogEnabled()) LOG.DO(TAG, "getInviteTextForSMS: returning server text");
            return saved_text;
        }
    }

    /*** Returns the invite text for EMAIL sending. */
    public static String getInviteTextForMAIL() {
        String saved_text = SettingsManager.getStringSetting("invite_text_mail");
        if (StringUtils.isEmpty(saved_text)) {
            return FastResources.getString(R.string.ft_invite_text);
        } else {
            if (LOG.isLogEnabled()) LOG.DO(TAG, "getInviteTextForMAIL: returning server text");
            return saved_text;
        }
    }

    /*** Returns the invite text for Social network sending. */
    public static String getInviteTextForSOCIAL() {
        String saved_text = SettingsManager.getStringSetting("invite_text_social");
        if (StringUtils.isEmpty(saved_text)) {
            return FastResources.getString(R.string.ft_invite_text);
        } else {
            if (LOG.isLogEnabled()) LOG.DO(TAG, "getInviteTextForSOCIAL: returning server text");
            return saved_text;
        }
    }

    /*** Returns the link to the specific stickers for Social network sending. Synchronous call */
    public static String getStickersTextForSOCIAL_sync(int gallery_id, boolean purchased, SocialManager.SocialNetwork sn) {
        // type selects the server-side link kind: stickers_purchased for a bought gallery,
        // stickers_gallery otherwise.
        String type = purchased ? "stickers_purchased" : "stickers_gallery";
        NetTools.CloseableResponse response = null;
        String post_url;

        try {
            // The request runs on the calling thread, and this method blocks until it finishes or
            // fails.
            response = NetTools.buildSecuredGETConnection("https://" + Addresses.getApiDevHost() + "/get_post_url.php?platform=2&type=" + type + "&id=" + gallery_id + "&social=" + sn.getCode(), false);
            // Throwing here, like the status check below, sends every failure into the single
            // catch that builds the fallback link.
            if(response == null) throw new IOException("Response is null");

            int status_code = response.mResponse.getStatusLine().getStatusCode();
            if(status_code != HttpURLConnection.HTTP_OK) throw new IOException("Status code is wrong " + status_code + ": " + NetTools.readContentCompletely(response.mResponse.getEntity().getContent()));

            // The body must be a JSON object whose "data" string is the post URL. getString throws
            // when "data" is missing, which also leads to the fallback.
            JSONObject json_response = new JSONObject(NetTools.readContentCompletely(response.mResponse.getEntity().getContent()));
            post_url = json_response.getString("data");
        } catch(Throwable t) {
            if(LOG.isLogEnabled()) LOG.DO(TAG, "Cannot receive data from server. Using fallback.", t);
            post_url = getStickersTextForSOCIAL_fallback(gallery_id, purchased);
        } finally {
            if(response != null) response.close();
        }

        return post_url;
    }

    /*** Returns the link to the specific stickers for Social network sending. Fallback call, do not use directly */
    public static String getStickersTextForSOCIAL_fallback(int gallery_id, boolean purchased) {
        // Pages are built only for ru and en. Any other language code, for example "de", is
        // replaced with en.
        String locale = Locale.getDefault().getLanguage();
        switch(locale) {
            case "ru": case "en": break;
            default: locale = "en"; break;
        }

        // purchased switches the path between stickers/purchased and stickers/gallery. For
        // example, a German device and gallery 7 get the en page for gallery 7, with the in=2
        // query.
        return purchased ? "https://www.messenger-app.example/" + locale + "/stickers/purchased/" + gallery_id + ".html?in=2" : "https://www.messenger-app.example/" + locale + "/stickers/gallery/" + gallery_id + ".html?in=2";
    }

    /*** Returns the invite text for Twitter network sending. */
    public static String getStickersTextForTWITTER(int gallery_id) {
        // A saved server text takes priority over the resource. Either template is filled with the
        // gallery name, with room reserved for one more link.
        String saved_text = SettingsManager.getStringSetting("invite_text_twitter");
        if (StringUtils.isEmpty(saved_text)) {
            return processTweet(FastResources.getString(R.string.ft_invite_text_stickers_twitter), Galleries.getGalleryName(gallery_id), true);
        } else {
            if (LOG.isLogEnabled()) LOG.DO(TAG, "getInviteTextForTWITTER: returning server text");
            return processTweet(saved_text, Galleries.getGalleryName(gallery_id), true);
        }
    }

    /*** Returns the invite text for Twitter network sending. */
    public static String getStickersTextForTWITTER_PURCHASED(int gallery_id) {
        // Same as getStickersTextForTWITTER, but with the purchased setting key and resource.
        String saved_text = SettingsManager.getStringSetting("invite_text_twitter_purchased");
        if (StringUtils.isEmpty(saved_text)) {
            return processTweet(FastResources.getString(R.string.ft_invite_text_stickers_twitter_purchased), Galleries.getGalleryName(gallery_id), true);
        } else {
            if (LOG.isLogEnabled()) LOG.DO(TAG, "getInviteTextForTWITTER_PURCHASED: returning server text");
            return processTweet(saved_text, Galleries.getGalleryName(gallery_id), true);
        }
    }

    /*
     * Smartly shortens gallery name and returns properly formatted twitt text
     * */
    private static String processTweet(String source, String gallery_name, boolean additional_link_limit) {
        // The template is first filled with a one-character placeholder, so its fixed length can
        // be measured without the name.
        final String dummy = "*";
        String text_without_name = String.format(source, dummy);

        ObjectHolder<Integer> full_length = new ObjectHolder<>();
        ObjectHolder<Integer> short_length = new ObjectHolder<>();
        replacedHttpLength(text_without_name, full_length, short_length);
        int additional_text_len = text_without_name.length() - dummy.length() - full_length.get();
        // Continuing the example: 140 - 22 (the link as counted) - 14 - 22 = 82 characters are
        // left for the name when additional_link_limit is true.
        int rest_char_limit = 140 - short_length.get() - additional_text_len - (additional_link_limit ? 22 : 0); // 22: reserved for one more shortened link
        // With no room the name is dropped, and with exactly one character only the ellipsis fits.
        // A longer name is cut to rest_char_limit - 1 characters plus the ellipsis, so with a
        // limit of 82 a 100-char name becomes 81 chars plus "…". A name that fits is kept whole.
        if(rest_char_limit <= 0) {
            gallery_name = "";
        } else if(rest_char_limit == 1) {
            gallery_name = "…";
        } else if(gallery_name.length() > rest_char_limit) {
            gallery_name = gallery_name.substring(0, rest_char_limit - 1) + "…";
        }

        // source must take a single string argument, because both format calls supply exactly one.
        return String.format(source, gallery_name);
    }

    /*
     * Calculates the real length of all links in the twitt text and their length as twitter counts them (22 chars each)
     *
     * @param text     String to process
     * @param ref_full Outputs real length of the links
     * @param ref_short Outputs length of the links as twitter interprets them
     * */
    private static void replacedHttpLength(String text, ObjectHolder<Integer> ref_full, ObjectHolder<Integer> ref_short) {
        // full sums the real link lengths, short_text adds 22 per link, and http_index is where
        // the current link starts.
        int full = 0, i = 0, http_index = 0, short_text = 0;

        // The helper gives -1 only when neither prefix occurs from the current position on.
        http_index = nextHttpIndex(text, http_index);
        while(http_index >= 0) {
            i = 0;
            // Counts characters from the link start to whitespace or the end. The prefix has no
            // whitespace, so i is at least 7 and the outer search always moves forward.
            while(true) {
                int local_http_index = http_index;
                // a link ends at whitespace or at the end of the text
                if(local_http_index + i >= text.length() || Character.isWhitespace(text.charAt(local_http_index + i))) {
                    full += i;
                    short_text += 22;
                    http_index += i;
                    http_index = nextHttpIndex(text, http_index);
                    break;
                }
                i++;
            }
        }
        ref_full.set(full);
        ref_short.set(short_text);
    }

    /* Returns the earliest index of an http or https link from the given position, or -1 */
    private static int nextHttpIndex(String text, int from) {
        int http = text.indexOf("http://", from);
        int https = text.indexOf("https://", from);
        // If only one prefix is found, its index is returned. Otherwise the earlier one wins: http
        // at 10 and https at 3 gives 3.
        if(http < 0) return https;
        if(https < 0) return http;
        return Math.min(http, https);
    }
}
