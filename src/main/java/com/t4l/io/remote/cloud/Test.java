/*
 * Runs a manual session against a cloud server. main calls init, login, dir and logout in that
 * order, and each step catches its own exceptions, prints the trace and returns false. main
 * ignores those results, so later steps still run after an earlier one fails.
 */
package com.t4l.io.remote.cloud;

import com.t4l.Application;
import com.t4l.io.remote.RemoteFile;

import javax.swing.JFrame;

public class Test extends Application.StubApplication {
    Cloud cloud;

    public Test(String appName) {
        super(appName);
    }

    private boolean init() {
        // Each run stores another account named "test" under a new random id.
        CloudAccount ca = new CloudAccount("test");
        ca.setUser("tester@mail.example");
        // rememberPass defaults to false, so this keeps the password in memory and removes any
        // stored copy.
        ca.setPassword("password");
        try {
            cloud = new Cloud(null, ca);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean login() {
        try {
            cloud.connect(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean logout() {
        try {
            cloud.quit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean dir() {
        try {
            RemoteFile[] files = cloud.dir(null);
            for (int i = 0; i < files.length; i++) {
                // If an entry is not a CloudRemoteFile, the cast fails and dir returns false.
                CloudRemoteFile cf = ((CloudRemoteFile) files[i]);
                System.out.println("  "+i+": "+cf.getName() + " " + cf.getId() + " " + cf.getPath());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean cloudFileDialog() {
        CloudFileDialog cfd = new CloudFileDialog(new JFrame());
        cfd.setVisible(true);
        return true;
    }

    public static void main(String[] args) {
        
        Test test = new Test("cloud_test");
        test.init();
        test.login();
        test.dir();
        test.logout();
        System.exit(0);
    }

}
