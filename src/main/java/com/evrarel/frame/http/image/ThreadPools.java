/*
 * Creates the loader's cached thread pool with a factory that names its threads and makes them
 * non-daemon at normal priority.
 */
package com.evrarel.frame.http.image;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
	private static class NamedThreadFactory implements ThreadFactory {
		/**
		 * Shared across factories, so each new factory gets the next pool number; threadCounter
		 * numbers threads within one factory.
		 */
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadCounter = new AtomicInteger(1);
		private final int priority;
		private final String namePrefix;

		NamedThreadFactory(int priority, String poolPrefix) {
			this.priority = priority;
			group = Thread.currentThread().getThreadGroup();
			// Names come out like "doil-pool-d-1-thread-3" for the third thread of the first
			// factory.
			namePrefix = poolPrefix + poolNumber.getAndIncrement() + "-thread-";
		}

		public static ThreadFactory newFactory(int priority, String poolPrefix) {
			return new NamedThreadFactory(priority, poolPrefix);
		}

		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r, namePrefix
					+ threadCounter.getAndIncrement(), 0);
			if (t.isDaemon())
				t.setDaemon(false);
			if (t.getPriority() != priority)
				t.setPriority(priority);
			return t;
		}
	}

	public static ExecutorService createCachedPool() {
		// A cached pool starts threads on demand and reuses idle ones; concurrency is bounded by
		// the loader's own maximum, not by the pool.
		return Executors.newCachedThreadPool(NamedThreadFactory.newFactory(
				Thread.NORM_PRIORITY, "doil-pool-d-"));
	}
}
