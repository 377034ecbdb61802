/*
 * Answers connectivity and call-state questions through system services taken from the application
 * instance, and keeps a registry of listeners for network changes. dispatchOnNetworkChangedEvent
 * notifies each listener while holding the registry lock, then broadcasts the same state as a
 * signal.
 */
package com.brarefen.im.main.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brarefen.im.data.Signals;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.LOG;

import java.util.ArrayList;

public class Network
{
    public static interface OnNetworkChangedListener
    {
        public void onNetworkChanged(boolean network_present);
    }
    
    private static final ArrayList<OnNetworkChangedListener> mOnNetworkChangedListeners = new ArrayList<OnNetworkChangedListener>();

    /**
     * True only when an active network exists and reports itself connected; a missing service or
     * no active network yields false.
     */
    public static boolean isNetworkAvailable()
    {
        return getInternet();
    }

    private static boolean getInternet()
    {
        boolean status = false;
        
        ConnectivityManager cm = (ConnectivityManager) TalkApplication.INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo n = cm.getActiveNetworkInfo();
            if (n != null)
            {
                status = n.isConnected();
            }
        }
        
        return status;
    }

    /**
     * Only the active network's type is checked, not whether it is connected, so Wi-Fi or WiMAX
     * counts even while still connecting.
     */
    public static boolean isWiFiEnabled()
    {
        boolean status = false;
        
        ConnectivityManager cm = (ConnectivityManager) TalkApplication.INSTANCE.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo n = cm.getActiveNetworkInfo();
            if (n != null && (n.getType() == ConnectivityManager.TYPE_WIFI || n.getType() == ConnectivityManager.TYPE_WIMAX))
            {
                status = true;
            }
        }
        
        return status;
    }
    
    public static boolean isInCall()
    {
        TelephonyManager tm = (TelephonyManager) TalkApplication.INSTANCE.getSystemService(Context.TELEPHONY_SERVICE);
        // Only an off-hook state counts; a ringing phone returns false.
        return (tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
    }
    
    public static final void putOnNetworkChangedListener(OnNetworkChangedListener listener)
    {
        synchronized (mOnNetworkChangedListeners)
        {
            // Duplicates are skipped by equals, so registering the same listener twice leaves one
            // entry.
            if (!mOnNetworkChangedListeners.contains(listener)) mOnNetworkChangedListeners.add(listener);
        }
    }
    
    public static final void removeOnNetworkChangedListener(OnNetworkChangedListener listener)
    {
        synchronized (mOnNetworkChangedListeners)
        {
            mOnNetworkChangedListeners.remove(listener);
        }
    }
    
    protected static final void dispatchOnNetworkChangedEvent(boolean network_present)
    {
        if (LOG.isLogEnabled()) LOG.DO("Network", "Present: " + network_present);
        
        synchronized (mOnNetworkChangedListeners)
        {
            // Listeners run in registration order on the caller's thread while the lock is held.
            // The signal below is sent only after the lock is released.
            for (int i = 0; i < mOnNetworkChangedListeners.size(); i++)
            {
                mOnNetworkChangedListeners.get(i).onNetworkChanged(network_present);
            }
        }
        
        Signals.sendSignal(Signals.SIGNAL_NETWORK_STATE_CHANGED, network_present);
    }
}
