/*
 * Schedules a one-shot reconnect of the long-poll connection on the "proto_workline" queue.
 * Restarting replaces any pending task and stop cancels it. The task itself deactivates the
 * reconnector before reconnecting, so each further attempt needs another start call.
 */
package com.brarefen.im.data.talkproto;

import com.brarefen.im.data.VersionChecker;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

/**
 * Special class, which helps to reconnect early disconnected connection
 *
 * Now is used only for long-poll connection
 *
 */
public class Reconnector {
    private static final String RECONNECTOR_WAKE_ID = "com.brarefen.im.reconnector";

    private static final long START_DELAY = 500;
    private static final long TINY_DELAY = 500;
    private static final long RECONNECT_INTERVAL = 32000;

    private static boolean mActive;
    private static long mTriesPerformed;
    private static MTTask mReconnectorTask;

    public static synchronized void start() {
        start(RECONNECT_INTERVAL);
    }

    public static synchronized void reconnectNow() {
        start(0);
    }

    public static synchronized void reconnectLater(long millis) {
        start(millis);
    }

    /**
     * Delays at or below TINY_DELAY are raised to it, so reconnectNow waits 500 ms while
     * reconnectLater(2000) waits 2000 ms; when already active the pending task is removed first,
     * leaving only one scheduled.
     */
    private static synchronized void start(long delay) {
        if (mActive) {
            if (LOG.isLogEnabled())
                LOG.DO("Reconnector", "Restarted with delay " + delay);
            removeTask();
            //if was active, restart it
            if (delay <= TINY_DELAY) {
                runTask(TINY_DELAY);
            } else {
                runTask(delay);
            } //if
        } else {
            if (LOG.isLogEnabled())
                LOG.DO("Reconnector", "Started with delay " + delay);
            mActive = true;
            runTask(delay > TINY_DELAY ? delay : TINY_DELAY);
        }
    }

    public static synchronized void stop() {
        if (mActive) {
            mActive = false;
            mTriesPerformed = 0;
            removeTask();
            if (LOG.isLogEnabled())
                LOG.DO("Reconnector", "Stopped");
        } //if
    } // method

    public static synchronized boolean isActive() {
        return mActive;
    }

    protected static long getPerformedTries() {
        return mTriesPerformed;
    }

    /**
     * runTask and removeTask take no lock of their own and rely on callers holding the class lock,
     * since they replace mReconnectorTask.
     */
    private static void runTask(long first_delay) {
        mReconnectorTask = new MTTask() {
            @Override
            public void execute() {
                boolean reconnect = false;
                boolean locked = VersionChecker.isAppVersionLocked();
                // A task removed by removeTask may already be running; comparing against
                // mReconnectorTask makes such a stale task do nothing.
                synchronized (Reconnector.class) {
                    // only the most recently scheduled task may reconnect
                    if (this.equals(mReconnectorTask)) {
                        if (!locked && mActive) {
                            Reconnector.stop();
                            mTriesPerformed++;
                            reconnect = true;
                        } //if
                    } //if
                }
                // The disconnect and connect run outside the class lock, so start or stop calls
                // from other threads are not blocked by the network work.
                if (reconnect) {
                    LongPollConnection.disconnectFromReconnector();
                    LongPollConnection.connect();
                    if (LOG.isLogEnabled())
                        LOG.DO("Reconnector", "Reconnected");
                } //if
            }
        };
        MT.post("proto_workline", mReconnectorTask, first_delay);
    } //runTask

    private static void removeTask() {
        if (mReconnectorTask != null) {
            // Must use the same queue name as runTask, or the pending task would not be found.
            MT.remove("proto_workline", mReconnectorTask);
            mReconnectorTask = null;
            if (LOG.isLogEnabled())
                LOG.DO("Reconnector", "Task removed");
        } //if
    } //method
} //class
