package com.brarefen.im.main.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.StringUtils;

import java.util.HashMap;

/**
 * Static scheduler that runs a Runnable when an ACTION_TASK_FIRED alarm broadcast reaches
 * proceedTask. Tasks are keyed by id and each entry fires at most once.
 */
public class AlarmSheduler
{
    public static final String ACTION_TASK_FIRED = "com.brarefen.im.ACTION_TASK_FIRED";
    
    /**
     * Accessed only inside static synchronized methods, so the class lock guards it.
     */
    private static final HashMap<String, TaskInfo> mSheduledTasks = new HashMap<String, TaskInfo>();

    private static class TaskInfo
    {
        private PendingIntent mIntent;
        private Runnable      mTask;
        private String        mId;

        private TaskInfo(PendingIntent intent, Runnable task, String id)
        {
            mIntent = intent;
            mTask = task;
            mId = id;
        }
    }

    private static AlarmManager mManager;

    /**
     * Must run before addTask or cancelTask, which use mManager without a null check.
     */
    public static final void init()
    {
        mManager = (AlarmManager) TalkApplication.INSTANCE.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Adds the specified task into the queue
     * 
     * @param id
     *            identification
     * @param task
     *            the task to set into the scheduler
     * @param time
     *            value in system milliseconds of the task execution (relative to SystemClock.elapsedRealtime())
     * @param as_delay
     *            flag to define the <code>time</code> argument as delay from now
     * @throws RuntimeException
     *             if arguments are invalid or id or task is already in the queue
     */
    public static synchronized void addTask(String id, final Runnable task, long time, boolean as_delay)
    {
        if (StringUtils.isZeroLength(id) || task == null) throw new RuntimeException("Invalid arguments"); //$NON-NLS-1$
        // An id may be queued only once until it fires or is cancelled.
        if (mSheduledTasks.containsKey(id)) throw new RuntimeException("ID is already sheduled"); //$NON-NLS-1$
        for (TaskInfo info : mSheduledTasks.values())
            if (info.mTask == task) throw new RuntimeException("Task is already sheduled"); //$NON-NLS-1$

        Intent i = new Intent();
        i.setAction(ACTION_TASK_FIRED);
        i.putExtra("task_id", id); //$NON-NLS-1$
        PendingIntent pi = PendingIntent.getBroadcast(TalkApplication.INSTANCE, id.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        mSheduledTasks.put(id, new TaskInfo(pi, task, id));
        // With as_delay the time is an offset from now. For example, a time of 5000 at an
        // elapsedRealtime of 100000 fires at 105000. ELAPSED_REALTIME_WAKEUP wakes the device for
        // it.
        mManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, as_delay ? time + SystemClock.elapsedRealtime() : time, pi);
        
        if (LOG.isLogEnabled())
            LOG.DO("AlarmSheduler", "Task '" + id + "' posted"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Cancels the task specified. Does nothing if task was not set
     * 
     * @param id
     *            identification
     */
    public static synchronized void cancelTask(String id)
    {
        // An unknown or null id removes nothing, so no alarm is cancelled.
        TaskInfo info = mSheduledTasks.remove(id);
        if (info != null) mManager.cancel(info.mIntent);
    }

    /**
     * The entry is removed before the task runs, so it runs at most once. An unknown, cancelled or
     * missing task_id does nothing. The task runs on the caller's thread while the class lock is
     * held.
     */
    protected static synchronized void proceedTask(Intent intent)
    {
        String task_id = intent.getStringExtra("task_id"); //$NON-NLS-1$
        TaskInfo info = mSheduledTasks.remove(task_id);
        if (info != null && info.mTask != null) info.mTask.run();
    }
}
