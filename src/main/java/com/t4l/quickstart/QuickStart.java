/*
 * Warms up the JVM by initializing classes that the command-line flags select, timing each phase,
 * and then keeps the process alive until at least 15 seconds have passed. Loading the class sets a
 * headless property and pushes an event queue that drops invocation events whose runnable's class
 * name contains com.t4l.error.ErrorManager. main applies -debug first, then runs the -runtime,
 * -classpath and -jar phases in that order, and exits.
 */
package com.t4l.quickstart;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuickStart {

  /**
   * Captured when the class loads, so the reported totals include the static setup.
   */
  final static long startTime = System.currentTimeMillis();
  private static EventQueue errorEatingEventQueue;
  static {
    System.setProperty("t4l.headless", "true");
    errorEatingEventQueue = new ErrorEatingEventQueue();
    // Events posted from now on go through the pushed queue.
    Toolkit.getDefaultToolkit().getSystemEventQueue().push(errorEatingEventQueue);
  }
  
  public static void main(String[] args) {
    List arguments = parseArguments(args);
    setDebugLevel(arguments);
    doClassInitialization(arguments);
    System.out.println(new StringBuffer().append("QuickStart: total: ").append(System.currentTimeMillis() - startTime).toString());
    padExecutionTime();
    System.exit(0);
  }

  private static List parseArguments(String[] args) {
    if (args.length == 0) {
      // With no arguments, the runtime and classpath phases run; the jar and debug steps happen
      // only when asked for.
      args = new String[] { "-runtime", "-classpath" };
    }
    List arguments = new ArrayList();
    arguments.addAll(Arrays.asList(args));
    return arguments;
  }
  
  private static void doClassInitialization(List arguments) {
    // Each phase is timed on its own, and its exception is printed without stopping the phases
    // after it.
    if (arguments.contains("-runtime")) {
      long time = System.currentTimeMillis();
      System.out.println("Quickstart: initialize runtime: start");
      try {
        ClassInitializer.initializeRuntime();
      }
      catch (Exception e) {
        System.out.println(e);
      }
      System.out.println(new StringBuffer().append("Quickstart: initialize runtime: ").append(System.currentTimeMillis() - time).toString());
    }
    if (arguments.contains("-classpath")) {
      long time = System.currentTimeMillis();
      System.out.println("Quickstart: initialize classpath: start");
      try {
        ClassInitializer.initializeClassPath();
      }
      catch (Exception e) {
        System.out.println(e);
      }
      System.out.println(new StringBuffer().append("Quickstart: initialize classpath: ").append(System.currentTimeMillis() - time).toString());
    }
    if (arguments.contains("-jar")) {
      long time = System.currentTimeMillis();
      System.out.println("Quickstart: initialize jars: start");
      try {
        initializeJars(arguments);
      }
      catch (Exception e) {
        System.out.println(e);
      }
      System.out.println(new StringBuffer().append("Quickstart: initialize jars: ").append(System.currentTimeMillis() - time).toString());
    }
  }
  
  private static void setDebugLevel(List arguments) {
    if (arguments.contains("-debug")) {
      // Parses the value after the first -debug; a missing or non-numeric value prints the
      // exception and leaves the level at 1.
      int i = arguments.indexOf("-debug");
      long debugLevel = 1;
      try {
        String o = (String) arguments.get(i + 1);
        debugLevel = Long.parseLong(o);
      }
      catch (Exception e) {
        System.out.println(e);
      }
      ClassInitializer.debugging = debugLevel;
    }
  }
  
  private static void initializeJars(List arguments) {
    for (int i = 0; i < arguments.size(); i++) {
      String arg = (String) arguments.get(i);
      // Every argument ending in .jar is initialized, whatever its position, and a failing jar
      // does not stop the others.
      if (arg.endsWith(".jar")) {
        try {
          System.out.println(new StringBuffer().append("initialize:").append(arg).toString());
          ClassInitializer.initializeJar(arg);
        }
        catch (Exception e) {
          System.out.println(e);
        }
      }
    }
  }
  
  private static void padExecutionTime() {
    long elapsed = System.currentTimeMillis() - startTime;
    // If 4000 ms have passed, it sleeps 11000 ms; at 15000 ms or more it does not sleep, and an
    // interrupt just cuts the sleep short.
    if (elapsed < 15000) {
      try {
        Thread.sleep(15000 - elapsed);
      }
      catch (InterruptedException e) {              
      }
    }
  }
  
  private static class ErrorEatingEventQueue extends EventQueue {

    protected void dispatchEvent(AWTEvent event) {
      if (event instanceof InvocationEvent) {
        try {
          // drop invocation events posted by the error manager
          Field runnableField = InvocationEvent.class.getDeclaredField("runnable");
          // If the private field can't be read, the exception is printed and the event is
          // dispatched normally.
          runnableField.setAccessible(true);
          Object runnable = runnableField.get(event);
          if (runnable instanceof Runnable && runnable.getClass().getName().indexOf("com.t4l.error.ErrorManager") != -1) {
            System.out.println(new StringBuffer().append("eating error event: ").append(runnable).toString());
            return;
          }
        }
        catch (Exception e) {
          System.out.println(e);
        }
      }
      // All other events, and invocation events from other sources, are dispatched as usual.
      super.dispatchEvent(event);
    }
    
  }
}
