/*
 * A minimal Application used by the K12Share test code. Its constructor registers the name "Share"
 * with version 3.1 and then tries to build a K12Share portal with fixed test settings, storing it
 * in onlinePortal.
 */
package com.t4l.online;

import com.t4l.Application;

public class MockWebBlender extends Application implements MockWebBlenderInterface {

    private static final String APPLICATION_NAME = "Share";
    private static final float APPLICATION_VERSION = (float) 3.1;
    private Object onlinePortal;

    public MockWebBlender() {
        super();
        setApplication(APPLICATION_NAME, APPLICATION_VERSION);
        this.onlinePortal = null;
        try {
            String subdomain = "dev";
            this.onlinePortal = new K12Share(this,
                    subdomain,
                    "schoolportal.example",
                    "ShareOnline",
                    "tester@demo.example",
                    "password",
                    null);
            if (null == this.onlinePortal) {
                throw new RuntimeException("In the constructor of the class \"com.t4l.online.MockWebBlender\"...\n   Failed to instantiate a new instance of the ShareOnline class");
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ShareOnline instantiation failed because: ").append(e.getMessage()).toString());
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("ShareOnline instantiation failed because: ").append(e.getMessage()).toString());
        }
    }
}
