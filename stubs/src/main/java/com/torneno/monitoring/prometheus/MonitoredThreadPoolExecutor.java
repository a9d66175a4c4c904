package com.torneno.monitoring.prometheus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host's monitored thread pool: a plain pool of daemon threads named after the
 * pool, so a running pool never keeps the program alive.
 */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<Runnable> workQueue, String poolName) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, daemonThreads(poolName));
  }

  private static java.util.concurrent.ThreadFactory daemonThreads(String poolName) {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, poolName + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }
}
