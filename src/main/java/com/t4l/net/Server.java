package com.t4l.net;

import com.t4l.error.ErrorManager;

import java.io.IOException;

/**
 * Connect to a server and keep its status
 */
public class Server {

  public static final int STATUS_OK = 0;
  public static final int STATUS_ERROR = 1;
  public static final int STATUS_EXPIRED = 2;
  public static final int STATUS_UNCONNECTED = 3;
  public static final int STATUS_UNKNOWN = 4;

  // state vars
  private int status = STATUS_UNKNOWN;
  private int statusCode = -1;
  private String name;
  private String testURL;

  public Server() {

  }

  /**
   * Initialize to a server name and test URL.
   * Start doing an async test that we can query whenever
   * @param name
   * @param testURL
   */
  public void initialize(final String name, final String testURL) {
    // Once a test has finished, further calls do nothing. reset clears the flag first so the test
    // runs again.
    if (availabilityTested) {
    	return;
    }
    this.name = name;
    this.testURL = testURL;
    final Runnable test = new Runnable() {
      public void run() {
        long s = System.currentTimeMillis();
        try {
          AuthenticatingURL url = new AuthenticatingURL(testURL);
          AuthenticatingURLConnection connection = url.openConnection();
                connection.setUsingCache(false);
                connection.connect();
                statusCode = connection.getStatus();
                // Any 2xx response counts as success. For example, 204 / 100 is 2, while 302 / 100
                // is 3.
                if (statusCode / 100 == 2) {
                      connection.disconnect();
                      status = STATUS_OK;
                      availabilityResult = true;
          }
          else {
            // A non-2xx response is thrown so it ends as STATUS_UNCONNECTED. statusCode keeps the
            // real code, for example 404.
            connection.disconnect();
            throw new IOException(name + " Server Error:" + statusCode);
          }
        }
        catch (IOException e) {
          // we are not connected to this server
          ErrorManager.println(e);
          status = STATUS_UNCONNECTED;
        }
        catch (Throwable e) {
          // something odd happened
          ErrorManager.println(e);
          status = STATUS_UNKNOWN;
        }
        System.out.println(name + " (status): " +
                           statusCode(status) +
                           " (" + (System.currentTimeMillis() - s) + "ms)");
            // This flag is set last and is reached on every path because all throwables are
            // caught. Waiters in isAvailable therefore see the final status and result.
            availabilityTested = true;
      }
    };
    Thread t = new Thread(test, "Connecting to " + name);
    t.start();
  }

  private String statusCode(int s) {
    if (s == STATUS_OK) {
			return "STATUS_OK";
		}
    if (s == STATUS_ERROR) {
			return "STATUS_ERROR";
		}
    if (s == STATUS_EXPIRED) {
			return "STATUS_EXPIRED";
		}
    if (s == STATUS_UNCONNECTED) {
			return "STATUS_UNCONNECTED";
		}
    return "STATUS_UNKNOWN";
  }

  private volatile boolean availabilityTested = false;
  private boolean availabilityResult = false;

  /**
   * Returns whether a connection is available.
   * Waits until the test running in a separate thread has finished.
   * @return a boolean indication that a connection is available.
   */
  public synchronized boolean isAvailable() {
	  // This polls every 50 ms. An interrupt is swallowed and the wait goes on until the test
	  // thread sets availabilityTested.
	  while (!availabilityTested) {
      try {
        Thread.sleep(50);
      }
      catch (InterruptedException e) {
        Thread.yield();
      }
	  }
	  return availabilityResult;
  }
  
  public boolean isTested() {
    return availabilityTested;
  }

  public int getStatus() {
    return status;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Reset for next testing
   */
  public void reset() {
    // The flags are cleared before initialize runs, otherwise its availabilityTested guard would
    // return at once.
    availabilityTested = false;
    availabilityResult = false;
    status = STATUS_UNKNOWN;
    statusCode = -1;
    initialize(name, testURL);
  }
}
