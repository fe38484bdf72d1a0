package com.ralnetra.dp;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class used by the Dp to start
 * different threads
 *
 */
public class DpThread extends Thread implements  Thread.UncaughtExceptionHandler {

    public static final String DEFAULT_NAME = "DpWorkerPoolThread";
    private static final AtomicInteger created = new AtomicInteger();
    private static final AtomicInteger alive = new AtomicInteger();

    private static Logger LOGGER = LogManager.getLogger(DpThread.class);

    /**
     * Creates a new Thread for Dp with the default name.
     *
     * @param r Runnable
     */
    public DpThread(Runnable r) {
        this(r, DEFAULT_NAME);
    }

    /**
     * Create a new Thread for Dp
     *
     * @param r Runnable
     * @param name the name of the thread
     */
    public DpThread(Runnable r, String name) {
        // The number comes from one counter shared by every DpThread. Names are not reused within
        // a JVM run, but the numbers within a single pool can have gaps.
        super(r, name + "-Worker-" + created.incrementAndGet());
        // Each thread is its own handler, so uncaughtException below decides where failures go.
        setUncaughtExceptionHandler(this);
    }

    public void run() {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Thread Created --> "+this.getName());
        }
        try {
            alive.incrementAndGet();
            super.run();
        } finally {
            // Decrementing in finally keeps the alive count correct even when the runnable throws.
            alive.decrementAndGet();
            if(LOGGER.isInfoEnabled()) {
                LOGGER.info("Thread Exiting --> "+this.getName());
            }
        }
    }

    public void uncaughtException(Thread t, Throwable e) {

        // The per-thread handler takes precedence over the JVM default, so forward to the default
        // when one is set and log only otherwise.
        UncaughtExceptionHandler exHandler = Thread.getDefaultUncaughtExceptionHandler();

        if (exHandler != null) {
            exHandler.uncaughtException(t, e);
        } else {
            LOGGER.error("UNCAUGHT in thread " + t.getName(), e);
        }
    }
}
