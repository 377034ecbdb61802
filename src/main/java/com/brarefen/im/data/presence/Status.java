/*
 * Status holds a contact's presence code plus optional free text, and static helpers map presence
 * codes to icon resources, drawables and localized labels. Instance accessors are synchronized on
 * the object and delegate to those static mappers. In each mapping chain, any code that is not
 * offline, invisible, away or occupied maps to the online icon or label.
 */
package com.brarefen.im.data.presence;

import android.graphics.drawable.Drawable;

import com.brarefen.im.R;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.TalkStatus;
import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.StringUtils;

public class Status {
    private String mStatusText;
    private int mStatus;

    /**
     * A new Status starts offline with empty text.
     */
    public Status() {
        mStatus = TalkStatus.SRV_STATUS_OFFLINE;
        mStatusText = "";
    }

    public Status(int status, String statusText) {
        mStatus = status;
        mStatusText = statusText;
    }

    /**
     * Returns this so calls can be chained.
     */
    public synchronized Status setStatus(int status) {
        mStatus = status;
        return this;
    }

    public synchronized void setStatusText(String statusText) {
        mStatusText = statusText;
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    public synchronized Drawable asIcon() {
        return Status.getStatusIcon(mStatus);
    }

    public synchronized String asText() {
        return Status.toLocalizedString(mStatus);
    }

    public synchronized int asIconResource() {
        return Status.getStatusIconResource(mStatus);
    }

    public synchronized boolean hasStatusText() {
        return !StringUtils.isEmpty(mStatusText);
    }

    public synchronized String getStatusText() {
        // Custom text is shown only when it is non-empty and the status is not offline. Offline
        // always shows the localized offline label.
        return hasStatusText() && mStatus != TalkStatus.SRV_STATUS_OFFLINE ? mStatusText : Status.toLocalizedString(mStatus);
    }

    //static methods
    public static final Drawable getStatusIcon(int status) {
        return FastResources.getDrawable(getStatusIconResource(status));
    }

    public static final int getProfileStatusIconResource(int status) {
        // The offline icon is shown while the connection is connecting or not connected, whatever
        // the status. Otherwise this chain has no offline test of its own, so codes that match
        // none of the tested cases get the online icon.
        return LongPollConnection.isConnecting() || (LongPollConnection.isConnected() == false) ? R.drawable.ft_ic_status_offline :
                status == TalkStatus.SRV_STATUS_INVISIBLE ? R.drawable.ft_ic_status_invisible :
                        status == TalkStatus.SRV_STATUS_AWAY ? R.drawable.ft_ic_status_away :
                                status == TalkStatus.SRV_STATUS_OCCUPIED ? R.drawable.ft_ic_status_occupied
                                        : R.drawable.ft_ic_status_online;
    }

    public static final int getStatusIconResource(int status) {
        return status == TalkStatus.SRV_STATUS_OFFLINE ? R.drawable.ft_ic_status_offline :
                status == TalkStatus.SRV_STATUS_INVISIBLE ? R.drawable.ft_ic_status_invisible :
                        status == TalkStatus.SRV_STATUS_AWAY ? R.drawable.ft_ic_status_away :
                                status == TalkStatus.SRV_STATUS_OCCUPIED ? R.drawable.ft_ic_status_occupied
                                        : R.drawable.ft_ic_status_online;
    }

    /**
     * Offline ignores the text. Otherwise the text wins when non-empty, else the localized label.
     */
    public static final String toString(int status, String statusText) {
        if (status == TalkStatus.SRV_STATUS_OFFLINE) {
            return FastResources.getText(R.string.ft_status_offline).toString();
        }
        return StringUtils.isEmpty(statusText) ? Status.toLocalizedString(status) : statusText;
    }

    public static final String toLocalizedString(int status) {
        return status == TalkStatus.SRV_STATUS_OFFLINE ? FastResources.getText(R.string.ft_status_offline).toString() :
                status == TalkStatus.SRV_STATUS_INVISIBLE ? FastResources.getText(R.string.ft_status_invisible).toString() :
                        status == TalkStatus.SRV_STATUS_AWAY ? FastResources.getText(R.string.ft_status_away).toString() :
                                status == TalkStatus.SRV_STATUS_OCCUPIED ? FastResources.getText(R.string.ft_status_occupied).toString()
                                        : FastResources.getText(R.string.ft_status_online).toString();
    }

}
