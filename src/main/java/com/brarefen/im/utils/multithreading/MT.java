/*
 * Dispatches tasks to named queues, each a Handler kept in a map by queue name. init binds "ui" to
 * the main looper and starts one HandlerThread for every other QUEUE_* constant, so it must run
 * before any post, remove or getHandler; until then lookups find nothing and those calls throw.
 * All public entry points look the handler up and use it under mLock, throwing a RuntimeException
 * for unknown names. postCall wraps a reflective method call in a task that is posted the same
 * way.
 */
package com.brarefen.im.utils.multithreading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.brarefen.im.utils.LOG;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MT {

    private static final Map<String, Handler> mThreads;

    private static final Object mLock = new Object();

    static {
        mThreads = new HashMap<String, Handler>();
    }

    // //////////////////////////////////////////////
    // Threads 
    // //////////////////////////////////////////////
    public static final String QUEUE_UI = "ui";
    /**
     * Adding a constant whose field name begins with QUEUE gives it its own thread, named "MTT_"
     * plus the value, with no other change needed.
     */
    public static final String QUEUE_PROTO_WORKLINE = "proto_workline";
    public static final String QUEUE_GALLERIES_WORKLINE = "galleries_workline";
    public static final String QUEUE_VCARDS_WORKLINE = "vcards_workline";
    public static final String QUEUE_MESSAGES_WORKLINE = "messages_workline";
    public static final String QUEUE_HISTORY_WEB_WORKLINE = "history_web_workline";
    public static final String QUEUE_PHONEBOOK_WORKLINE = "phonebook_workline";
    public static final String QUEUE_LOG_WORKLINE = "log_workline";
    public static final String QUEUE_MISC_WORKLINE = "misc_workline";
    public static final String QUEUE_MAPS_WORKLINE = "maps_workline";
    public static final String QUEUE_CHATSLISTS_BUILDERS = "chatslist_builders";
    public static final String QUEUE_CONTACTIST_BUILDERS = "contactlist_builders";
    public static final String QUEUE_ADAPTER_BUILDERS = "adapter_builders";

    public static void init() {

        // UI thread
        mThreads.put(QUEUE_UI, new Handler(Looper.getMainLooper()));

        // other threads, one per QUEUE_* constant found by reflection
        try {
            // f.get(null) works because the matching fields are static; mThreads and mLock fail
            // the prefix test. Declared-field order is unspecified, so thread start order is too.
            Field[] fields = MT.class.getDeclaredFields();
            for (Field f : fields) {
                if (f.getName().startsWith("QUEUE") && !f.getName().equals("QUEUE_UI")) {
                    String name = (String) f.get(null);

                    HandlerThread thread = new HandlerThread("MTT_" + name);
                    thread.setPriority(Thread.NORM_PRIORITY);
                    // The thread must be started before getLooper, which waits until its looper is
                    // ready.
                    thread.start();
                    mThreads.put(name, new Handler(thread.getLooper()));
                }
            }

        } catch (Throwable t) {
            throw new RuntimeException("Can't start handlers");
        }
    }

    private static Handler retrieveHandler(String queue) {
        synchronized (mThreads) {
            return mThreads.get(queue);
        }
    }

    // //////////////////////////////////////////////
    // remove
    // //////////////////////////////////////////////

    public static void remove(MTTask task) {
        synchronized (mLock) {
            Handler h = retrieveHandler(QUEUE_UI);
            if (h != null) {
                // Only pending posts of this exact task instance are dropped; one already running
                // is not stopped.
                h.removeCallbacks(task);
            } else {
                throw new RuntimeException("Queue 'ui' is not present");
            }
        }
    }

    public static void remove(String queue, MTTask task) {
        synchronized (mLock) {
            Handler h = retrieveHandler(queue);
            if (h != null) {
                h.removeCallbacks(task);
            } else {
                throw new RuntimeException("Queue '" + queue + "' is not present");
            }
        }
    }

    // //////////////////////////////////////////////
    // post
    // //////////////////////////////////////////////

    // call named method
    public static void postCall(String queue, long delay, final Object holder, final String method, final Class<?>[] schema, final Object... arguments) {
        // A Class holder means a static call with a null instance; any other holder is the target
        // object and its runtime class. The lookup runs when the task executes, not at post time.
        MTTask call_task = new MTTask() {
            @Override
            public void execute() {
                Class<?> class_ = null;
                Object instance = null;
                if (holder instanceof Class) {
                    class_ = (Class<?>) holder;
                } else {
                    instance = holder;
                    class_ = holder.getClass();
                }

                Class<?> clazz = class_, declared_in = class_;
                Method m = null;
                // Walks up the superclasses with getDeclaredMethod, so schema must match the
                // declared parameter types exactly and the most derived declaration wins. For
                // example, a private method declared in the holder's parent is found on the second
                // pass, and setAccessible lets it be called.
                while (true) {
                    try {
                        m = clazz.getDeclaredMethod(method, schema);
                        declared_in = clazz;
                        break;
                    } catch (Throwable t) {
                        clazz = clazz.getSuperclass();
                        if (clazz == null) {
                            break;
                        }
                    }
                }

                try {
                    m.setAccessible(true);
                    // Exceptions thrown by the target arrive wrapped in InvocationTargetException
                    // and are only logged, and only when logging is enabled.
                    m.invoke(instance, arguments);
                } catch (Throwable t) {
                    if (LOG.isLogEnabled())
                        Log.e("System.err", "Error calling method '" + method + "' for class '" + declared_in.getName() + "'", t);
                }
            }
        };
        post(queue, call_task, delay);
    }

    public static void post(MTTask task) {
        post(QUEUE_UI, task, 0);
    }

    public static void post(MTTask task, long delay) {
        post(QUEUE_UI, task, delay);
    }

    public static void post(String queue, MTTask task) {
        post(queue, task, 0);
    }

    public static void post(String queue, MTTask task, long delay) {
        synchronized (mLock) {
            Handler h = retrieveHandler(queue);
            if (h != null) {
                // delay is in milliseconds; 0 queues the task behind those already due on that
                // thread.
                h.postDelayed(task, delay);
            } else {
                throw new RuntimeException("Queue '" + queue + "' is not present");
            }
        }
    }

    // //////////////////////////////////////////////
    // get binded handler
    // //////////////////////////////////////////////

    public static Handler getHandler(String queue) {
        synchronized (mLock) {
            Handler h = retrieveHandler(queue);
            if (h != null) {
                return h;
            } else {
                throw new RuntimeException("Queue '" + queue + "' is not present");
            }
        }
    }

}
