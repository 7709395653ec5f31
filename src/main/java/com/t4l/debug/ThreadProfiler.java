/*
 * Samples stack traces at a fixed interval on a background thread, storing one trace per matching
 * thread on each pass. A thread matches when its name contains threadName, or always when
 * threadName is null, which includes the profiler's own thread. start may be called only once, and
 * stop lets the loop end after its current sleep and sample.
 */
package com.t4l.debug;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ThreadProfiler {
    public static final String PROFILER_THREAD_NAME = "T4L Thread Profiler";
    Vector samples = new Vector();
    
    String threadName;
    int millisDelay;
    volatile boolean running = false;
    boolean started = false;
    
    public ThreadProfiler(String threadName, int millisDelay) {
        this.threadName = threadName;
        this.millisDelay = millisDelay;
    }
    
    public void sample() {
        Map map = Thread.getAllStackTraces();
        Iterator iterator = map.keySet().iterator();
        while(iterator.hasNext()) {
            Thread thread = (Thread)iterator.next();
            if(threadName != null && !thread.getName().contains(threadName)) continue;
            StackTraceElement[] stackTrace = (StackTraceElement[])map.get(thread);
            samples.add(stackTrace);
        }
    }
    
    /**
     * Traces come back in sampling order with one entry per matching thread per pass, so traces
     * from different threads are interleaved.
     */
    public StackTraceElement[][] getSamples() {
        return (StackTraceElement[][])samples.toArray(new StackTraceElement[samples.size()][]);
    }
    
    Thread thread = new Thread(PROFILER_THREAD_NAME) {
        public void run() {
            synchronized(ThreadProfiler.this) {
                started = true;
            }
            while(running) {
                try {
                    Thread.sleep(millisDelay);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                    running = false;
                }
                sample();
            }
        }
    };
    
    public synchronized void start() {
        if(started) throw new RuntimeException("start() can only be called once.");
        started = true;
        running = true;
        thread.start();
    }
    
    public void stop() {
        running = false;
    }
}
