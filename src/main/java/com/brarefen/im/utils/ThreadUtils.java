/*
 * Reports whether the calling thread is the main Looper thread, renders the current thread's stack
 * as text for logging, and provides a debug watchdog thread. The watchdog polls every thread's
 * stack about every 1.5 seconds. When the thread named "main" is BLOCKED or WAITING while at least
 * one other thread is too, it hashes main's stack and counts consecutive polls that produce the
 * same hash. When that count reaches five, it writes every thread's name, state and stack to the
 * log and to a timestamped file on external storage, and its loop ends. Its counters are instance
 * fields used only by its own run loop.
 */
package com.brarefen.im.utils;

import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Thread utilities
 */
public class ThreadUtils {
	/**
	 * Is current execution thread is UI thread?
	 * 
	 * @return
	 * - true if current thread is UI thread
	 * - false otherwise
	 */
	public static boolean itIsUI() {
		// myLooper is null on threads that never prepared a Looper, so such threads are reported
		// as non-UI.
		Looper looper = Looper.myLooper();
		return (looper == null) ? false : looper.equals(Looper.getMainLooper());
	}
	
	/**
	 * Prints stack of current thread
	 */
	public static void printStack() {
		if (LOG.isLogEnabled()) LOG.DO("ThreadUtils", "======= Stack print start =======");
		if (LOG.isLogEnabled()) LOG.DO("ThreadUtils", getStack());
		if (LOG.isLogEnabled()) LOG.DO("ThreadUtils", "======== Stack print end ========");		
	}
	
	/**
	 * Each frame becomes one "file:class(method:line)" line; frames of getStackTrace and of this
	 * method itself appear at the top.
	 */
	public static String getStack() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder buf = new StringBuilder();
        
    	for (StackTraceElement element : elements)
    		buf.append(element.getFileName() + ":" + element.getClassName() 
    				+ "(" + element.getMethodName() + ":" + element.getLineNumber() + ")" + "\n");
		
        return buf.toString();		
	}
	
	/*
	 * This class is intended for debug goals only!
	 * Watches the UI thread and saves all threads' stacks when the UI thread
	 * stays blocked on the same stack for several iterations.
	 */
	public static class DeadLockMonitor extends Thread {
		private static final String TAG = "DeadLockMonitor";
		private static final int ITERATIONS_LIMIT = 5;
		
		/**
		 * Set once a deadlock has been saved, so the dump is written at most once per monitor
		 * instance.
		 */
		private boolean mUIDeadlocked;
		
		/**
		 * Hash of main's stack from the last poll where the blocking condition held; it is 0 when
		 * that condition did not hold.
		 */
		private int mUiLockHashStamp;
		private int mSameLockIterations;
		
		@Override
		public void run() {
	        while (true) {
	        	Map<Thread, StackTraceElement[]> info = Thread.getAllStackTraces();
	        	
	        	boolean ui_blocked = false;
	        	boolean non_ui_blocked = false;
	        	int ui_lock_hash_stamp = 0;
	        	
	        	ArrayList<Info> stacks = new ArrayList<ThreadUtils.DeadLockMonitor.Info>();
    	    	for (Map.Entry<Thread, StackTraceElement[]> entry : info.entrySet()) { 
    	    		Thread t = entry.getKey(); 
    	    		StackTraceElement[] stack = entry.getValue();
    	    		stacks.add(new Info(t.getName(), t.getState().name(), stack));
    	    		
    	    		// Main is never counted as a non-UI thread: its entry always ends here,
    	    		// whether or not it is blocked.
    	    		if ("main".equals(t.getName()) && !ui_blocked) {
        	    		if (t.getState() == State.BLOCKED || t.getState() == State.WAITING) {
        	    			ui_blocked = true;
        	    			ui_lock_hash_stamp = getStackHash(entry.getValue());
        	    		}
    	    			
    	    			continue;
    	    		}

    	    		if (!non_ui_blocked) {
        	    		if (t.getState() == State.BLOCKED || t.getState() == State.WAITING)
        	    			non_ui_blocked = true;    	    			
    	    		}
    	    	}
    	    	
    	    	if (ui_blocked && non_ui_blocked) {
    	    		// The first blocked poll only stores the stamp. Each matching poll after it
    	    		// adds one, so detection needs six polls with the same stack, spanning five
    	    		// 1.5-second sleeps (about 7.5 seconds).
    	    		if (mUiLockHashStamp == ui_lock_hash_stamp) {
	    	    		mSameLockIterations++;
	    	    		
	    	    		if (mSameLockIterations == ITERATIONS_LIMIT) {
	    	    			if (!mUIDeadlocked) saveDeadlockInfo(stacks);
	    	    			mUIDeadlocked = true;
	    	    			break;
	    	    		}
    	    		} else {
	    	    		mUiLockHashStamp = ui_lock_hash_stamp;
	    	    		mSameLockIterations = 0;
    	    		}
    	    	} else {
    	    		mSameLockIterations = 0;
    	    		mUiLockHashStamp = 0;
    	    	}
    	    	
    	    	// Interrupts are swallowed here, so interrupting this thread does not stop the
    	    	// loop.
    	    	try { Thread.sleep(1500); } catch (Throwable ignore) { }
	        }
	    }

		private void saveDeadlockInfo(ArrayList<Info> blocked_stacks) {
			StringBuilder buf = new StringBuilder();
			for (Info info : blocked_stacks) {
				buf.append("=======================\n");
				buf.append("Thread name: ").append(info.mThreadName).append('\n');
				buf.append("Thread state: ").append(info.mThreadState).append('\n');
				buf.append("Thread stack: ").append('\n');
				
				for (StackTraceElement element : info.mStack) {
					buf
					.append("-> ")
					.append('[').append(element.getFileName()).append("] ")
					.append(element.getClassName())
					.append(':').append(element.getMethodName()).append('(').append(element.getLineNumber()).append(')')
					.append('\n');
				}
			}
			
			// trim drops the final newline left by the last stack frame.
			String deadlock_info = buf.toString().trim();
			if (LOG.isLogEnabled()) LOG.DO(TAG, "UI deadlock detected:\n" + deadlock_info);
			
			String logs_dir = FastResources.SD_ROOT_PATH + "/4talk_logs/deadlocks/";
			
			try {
				File f = new File(logs_dir);
				f.mkdirs();
			} catch (Throwable ignored) { } 
			
			String log_output_file = logs_dir + "4talk_" + StringUtils.getLOGFormattedString(TimeUtils.currentNotAutoReset()) + ".dlock";

			DataOutputStream out = null;
			
			try {
				out = new DataOutputStream(new FileOutputStream(log_output_file));
				// writeUTF stores a two-byte length followed by modified UTF-8. Text longer than
				// 65535 encoded bytes throws, and that exception is caught and logged below.
				out.writeUTF(deadlock_info);
			} catch (Throwable t) {
				LOG.DO(TAG, "Error occured while writing deadlock info", t);
			} finally {
				if (out != null) {
					try { out.close(); } catch (Throwable ignored) { }
				}
			}
		}

		/**
		 * Order-sensitive hash: each frame's text is concatenated with the running hash before
		 * hashing, and the sums wrap on int overflow. Identical stacks give identical values, so
		 * the loop can compare successive polls with a single int.
		 */
		private int getStackHash(StackTraceElement[] stack) {
			int hash = 0;
			
			for (StackTraceElement element : stack) {
				hash += (
					(
						element.getFileName() +
						element.getClassName() +
						element.getMethodName() +
						element.getLineNumber()
					) + hash
				).hashCode();
			}
						
			return hash;
		}
		
		/**
		 * Snapshot of one thread taken during a poll, kept so that the saved dump reflects the
		 * same moment as the check.
		 */
		private static class Info {
			private String mThreadName;
			private String mThreadState;
			
			private StackTraceElement[] mStack;
			
			private Info(String name, String state, StackTraceElement[] stack) {
				mThreadName = name;
				mThreadState = state;
				mStack = stack;
			}
		}
	}
}
