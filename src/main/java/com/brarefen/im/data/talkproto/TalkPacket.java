package com.brarefen.im.data.talkproto;

import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Wrapper for JSON.
 *
 * It parses incoming JSON object and exposes all needed fields of wrapped JSON.
 * It's highly recommended to check {@link TalkPacket#itIsOk()} before using it.
 *
 *
 */
public class TalkPacket {

    private static final String TAG = "TalkPacket";

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    //incoming packet is 'received' if no exceptions occured
    protected TalkPacket(JSONObject json, String source) throws Throwable {
        mSource = source;
        //check for status
        String status = json.getString("status");
        //check for statusCode
        String status_code = json.getString("statusCode");
        //parse status
        if (status.equals("ok")) mStatus = STATUS_OK;
        else mStatus = STATUS_ERROR;
        //parse statusCode
        mStatusCode = Integer.parseInt(StringUtils.extractNumbers(status_code));
        //get data section
        try {
            // Data may be an object or an array. If that section fails, the packet keeps its
            // status and mData stays null.
            if (mStatus == STATUS_OK) {
                try {
                    mData = json.getJSONObject("data");
                } catch (JSONException e) {
                    mData = json.getJSONArray("data");
                }
            } else {
                mErrorText = json.getString("data");
            } //else
        } catch (Throwable e) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Error while retreiving data section as object", e);
        } //catch(..)
    } //method

    //use that packet, when an error is received or exception occured
    protected TalkPacket(boolean dummy) {
        // The argument is ignored. Code -1 marks a local failure with no source, data or error
        // text.
        mStatus = STATUS_ERROR;
        mStatusCode = -1;
    } //constructor

    //fields
    private String mSource;
    private int mStatus;
    private int mStatusCode;
    private Object mData;
    private String mErrorText;

    public String getSource() {
        return mSource;
    } // mSource

    //check for status==STATUS_OK
    public boolean itIsOk() {
        return (mStatus == STATUS_OK);
    } //method

    public int getStatusCode() {
        return mStatusCode;
    } //method

    /**
     * Returns null when there is no data. Throws ClassCastException if the data was an array.
     */
    public JSONObject getData() {
        return (JSONObject) mData;
    } //method

    public JSONArray getDataAsArray() {
        return (JSONArray) mData;
    } //method

    //get error description in case of STATUS_ERROR
    public String getErrorText() {
        return mErrorText;
    } //method


} //class TalkPacket
