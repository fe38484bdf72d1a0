package com.ralnetra.dp;

import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Corresponds to the ThreadFactory used by the
 * ThreadPoolExecutor
 *
 */
public class DpThreadPoolFactory implements ThreadFactory {

    /*Corresponds to the Logger*/
    private static final Logger LOGGER = LogManager.getLogger(DpThreadPoolFactory.class);

    /*Name of the ThreadPool*/
    String poolName;

    /**
     * Constructs an instance
     *
     * @param poolName The name of the thread pool
     */
    public DpThreadPoolFactory(String poolName){
        // A null name is not rejected and yields thread names like null-Worker-1.
        this.poolName=poolName;
    }

    /**
     * Assigns a DpThread
     *
     * @param runnable The runnable to pass to the thread
     */
    public Thread newThread(Runnable runnable) {
        // The pool name becomes the thread-name prefix. Numbers come from DpThread's shared
        // counter, so one pool's threads may be named pool-Worker-2, pool-Worker-5.
        Thread t = new DpThread(runnable, poolName);
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("Creating new WorkerThread --> ["+t.getName()+"]");
        }
        return t;
    }

}
