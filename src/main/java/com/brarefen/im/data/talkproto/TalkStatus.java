/*
 * Maps server presence codes to online and known-code checks, a ranking weight and log labels.
 */
package com.brarefen.im.data.talkproto;

public class TalkStatus {

	public static final int SRV_STATUS_VISIBLE = 3;
	public static final int SRV_STATUS_INVISIBLE = 5;
	public static final int SRV_STATUS_AWAY = 7;
	public static final int SRV_STATUS_OCCUPIED = 8;
	public static final int SRV_STATUS_OFFLINE = 1;
	
	/**
	 * Any code other than OFFLINE counts as online, including unknown codes such as 0.
	 */
	public static boolean isOnline(final int status) {
        return (status != SRV_STATUS_OFFLINE);
    } //method

	/**
	 * Only the four non-offline codes 3, 5, 7 and 8 are accepted; OFFLINE and unknown codes return
	 * false.
	 */
	public static boolean isCompatible(final int status) {
        boolean result;
        switch (status) {
            case SRV_STATUS_VISIBLE:
            case SRV_STATUS_INVISIBLE:
            case SRV_STATUS_AWAY:
            case SRV_STATUS_OCCUPIED:
                result = true;
                break;
            default:
                result = false;
        } //switch
		return result;
	} //method

	/**
	 * Ranks VISIBLE 5, AWAY 4, OCCUPIED 3, INVISIBLE 2, OFFLINE 1 and unknown 0, an order that
	 * differs from the numeric order of the codes.
	 */
	public static int getStatusWeight(final int status) {
        int result;
        switch (status) {
            case SRV_STATUS_VISIBLE:
                result = 5;
                break;
            case SRV_STATUS_OCCUPIED:
                result = 3;
                break;
            case SRV_STATUS_AWAY:
                result = 4;
                break;
            case SRV_STATUS_INVISIBLE:
                result = 2;
                break;
            case SRV_STATUS_OFFLINE:
                result = 1;
                break;
            default:
                result = 0;
        } //switch
		return result;
	} //method

	/**
	 * Strictly greater, so equal statuses return false; for example AWAY (7, weight 4) beats
	 * OCCUPIED (8, weight 3).
	 */
	public static final boolean isMorePriorityStatus(final int what, final int with) {
        return (getStatusWeight(what) > getStatusWeight(with));
	} //method

    public static String toString(int i) {
        String result;
        switch (i) {
            case SRV_STATUS_VISIBLE:
                result = "SRV_STATUS_VISIBLE [3]";
                break;
            case SRV_STATUS_OCCUPIED:
                result = "SRV_STATUS_OCCUPIED [8]";
                break;
            case SRV_STATUS_AWAY:
                result = "SRV_STATUS_AWAY [7]";
                break;
            case SRV_STATUS_INVISIBLE:
                result = "SRV_STATUS_INVISIBLE [5]";
                break;
            case SRV_STATUS_OFFLINE:
                result = "SRV_STATUS_OFFLINE [1]";
                break;
            // Unknown codes get the offline label, so log text alone cannot tell them from
            // OFFLINE.
            default:
                result = "SRV_STATUS_OFFLINE [1]";
        } //switch
        return result;
    } //method
} //class
