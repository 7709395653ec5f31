package com.t4l.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.Iterator;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Writes to the session log when the heap comes close to its limit, so a later out-of-memory
 * failure can be traced.
 */
public class MemoryMonitor {
  /** The share of each heap pool that counts as close to the limit. */
  public static final double THRESHOLD = 0.9;

  private static boolean initialized = false;

  public static synchronized void initialize() {
    if (initialized)
      return;
    initialized = true;
    for (Iterator i = ManagementFactory.getMemoryPoolMXBeans().iterator(); i.hasNext();) {
      MemoryPoolMXBean pool = (MemoryPoolMXBean)i.next();
      long max = pool.getUsage().getMax();
      if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() && max > 0)
        pool.setUsageThreshold((long)(max * THRESHOLD));
    }
    NotificationEmitter emitter = (NotificationEmitter)ManagementFactory.getMemoryMXBean();
    emitter.addNotificationListener(new NotificationListener() {
      public void handleNotification(Notification n, Object handback) {
        if (!MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(n.getType()))
          return;
        Runtime r = Runtime.getRuntime();
        System.err.println("MemoryMonitor: memory is low: " + (r.totalMemory() - r.freeMemory()) / 1024 + " KB used of "
            + r.maxMemory() / 1024 + " KB.");
      }
    }, null, null);
  }
}
