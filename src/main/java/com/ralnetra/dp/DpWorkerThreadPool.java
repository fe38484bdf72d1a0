/*
 * Hooks into the executor's per-task callbacks to log and time each task. beforeExecute stores a
 * start time for the current worker thread, afterExecute reads it back and adds the elapsed
 * nanoseconds and a task count to shared atomic counters, and terminated logs the mean once the
 * pool has shut down. DpTrans tasks are logged by their transaction handle, all others by worker
 * thread and task.
 */
package com.ralnetra.dp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DpWorkerThreadPool specializes Java ThreadPoolExecutor. This class keeps
 * track of the number of executed tasks and their average execution time.
 */
public class DpWorkerThreadPool extends ThreadPoolExecutor {

	/**
	 * Held per thread because several workers run tasks at once; the executor calls beforeExecute
	 * and afterExecute on the same worker thread, so each task reads back its own start time.
	 */
	private final ThreadLocal<Long> startTime = new ThreadLocal<Long>();

	private static Logger LOGGER =
	        LogManager.getLogger(DpWorkerThreadPool.class);

	/**
	 * Atomic because afterExecute runs concurrently on every worker that finishes a task.
	 */
	private final AtomicLong numTasks       = new AtomicLong();
    private final AtomicLong totalTime      = new AtomicLong();


    /**
     * Constructs ThreadPoolExecutor and Initializes its internal variables
     */
	public DpWorkerThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if (r instanceof DpTrans){
		    if (LOGGER.isInfoEnabled()) {
		        LOGGER.info(String.format("Running (thandle=%s) -->", ((DpTrans) r).getTransaction()));
		    }
		} else	{
		    if (LOGGER.isInfoEnabled()) {
		        LOGGER.info(String.format("Worker Thread %s: start %s", t, r));
		    }
		}
		startTime.set(System.nanoTime());
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
        try {
            long endTime = System.nanoTime();
            long taskTime = endTime - startTime.get();
            numTasks.incrementAndGet();
            totalTime.addAndGet(taskTime);

    		if (r instanceof DpTrans){
    			if (LOGGER.isInfoEnabled()) {
    			    LOGGER.info("Running (thandle=" + ((DpTrans) r).getTransaction() + ") --> DONE");
    			}
    		} else
    			if (LOGGER.isInfoEnabled()) {
    			    LOGGER.info("Worker Thread " + Thread.currentThread().getName() + " Ending Task");
    			}
        } finally {
            // In finally so the superclass hook still runs if timing or logging throws.
            super.afterExecute(r, t);
        }
    }

    protected void terminated() {
        try {

            long tot = totalTime.get();
            long num = numTasks.get();
            // Integer division, so three tasks totalling 10ns report 3ns; with no tasks run it
            // reports 0 instead of dividing by zero.
            long avg = num > 0 ? tot / num : 0;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Terminated: avg time=%dns", avg));
            }
        } finally {
            super.terminated();
        }
	}
}
