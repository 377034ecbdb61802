package com.brarefen.im.utils.multithreading;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool that stretches: while every thread is busy it starts another one, up to
 * maximumPoolSize, before anything waits in the queue; once the queue runs dry the threads above
 * corePoolSize end after keepAliveTime without work. (A plain ThreadPoolExecutor over an unbounded
 * queue never grows past corePoolSize.)
 */
public class RubberedThreadPoolExecutor extends ThreadPoolExecutor {

	private final int mBaseCorePoolSize;

	public RubberedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		mBaseCorePoolSize = corePoolSize;
	}

	@Override
	public void execute(Runnable command) {
		synchronized (this) {
			final int size = getPoolSize();

			// No idle thread to take the command: raising the core size by one makes execute
			// start a new thread for it instead of queueing it.
			if (size < getMaximumPoolSize() && getActiveCount() + getQueue().size() >= size && getCorePoolSize() <= size) {
				setCorePoolSize(size + 1);
			}
		}

		super.execute(command);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);

		synchronized (this) {
			// Nothing waits: the core size goes back, so the extra threads time out when idle.
			if (getQueue().isEmpty() && getCorePoolSize() > mBaseCorePoolSize) {
				setCorePoolSize(mBaseCorePoolSize);
			}
		}
	}
}
