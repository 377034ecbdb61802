package com.brarefen.im.utils.multithreading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The pool the sticker and avatar loaders run on: busy threads make it start another one, up to
 * its maximum, before work waits in the queue; the extra threads end after the keep-alive time.
 */
public class RubberedThreadPoolExecutorTest {
	@Test
	public void growsBeforeQueueingAndShrinksAfterKeepAlive() throws Exception {
		RubberedThreadPoolExecutor pool = new RubberedThreadPoolExecutor(1, 3, 300, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch started = new CountDownLatch(3);
		Runnable blocking = () -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
		for (int i = 0; i < 3; i++)
			pool.execute(blocking);
		// three tasks at once run at once: the pool grew from one thread to its maximum
		assertTrue("three tasks running", started.await(10, TimeUnit.SECONDS));
		assertEquals(3, pool.getPoolSize());
		assertEquals(0, pool.getQueue().size());
		// at the maximum, the fourth waits
		pool.execute(blocking);
		assertEquals(3, pool.getPoolSize());
		assertEquals(1, pool.getQueue().size());
		release.countDown();
		waitFor(() -> pool.getCompletedTaskCount() == 4 && pool.getPoolSize() == 1);
		assertEquals(1, pool.getCorePoolSize());
		pool.shutdown();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
