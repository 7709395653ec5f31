/*
 * Makes a second launch of the same application by the same user pass its arguments to the JVM
 * already running, instead of starting again. initialize tries to bind a loopback ServerSocket on
 * a per-class port. If the bind fails, it acts as a client through relaunch; if it succeeds, a
 * daemon thread runs the accept loop in run. The line protocol goes in this order: the client
 * sends the class name and the server answers "ok"; the client sends the user name and the server
 * echoes it; the client sends the argument count and each argument, the server answers "ok" and
 * constructs execClass with them. When a handshake fails, a random new port is saved to roaming
 * preferences and initialize retries.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.UIManager;

public class JVMConsolidator implements Runnable {

  //**************************************************
  // PUBLIC INTERFACE
  //**************************************************
 

  /**
   * Returns false if this JVM will be closed due to a previously launched JVM of
   * the same type and user name calling JVMConsolidator.initailze and the
   * program should be halted.
   */
  public static boolean initialize(Class execClass, String[] args) {
    // A port of -1 means the port is read from preferences, falling back to the default derived
    // from the class name.
    return initialize(execClass, args, -1);
  }

  public static boolean initialize(String appName, Class execClass, String[] args) {
	  return initialize(appName, execClass, args, -1);
  }
  
  /**
   * This method should only be used if there is a strong reason to use a hard-coded
   * port number instead of allowing the JVMConsolidator to compute a default number
   * based on the class name of execClass.
   */
  public static boolean initialize(Class execClass, String[] args, int portNumber) {
	  return initialize(null, execClass, args, portNumber);
  }
  
  public static boolean initialize(String appName, Class execClass, String[] args, int portNumber) {
    // A true result tells the caller to keep running. On a Mac, or when the preference opts out,
    // no server or client is created.
    if (OSTricks.usingMac || PreferenceManager.roaming.getBoolean("skipJVMConsolidator", false)) {
      return true;
    }

    JVMConsolidator jvm = new JVMConsolidator();
    jvm.execClass = execClass;
    jvm.args = args;
    // The preference key includes the full class name, so each application keeps its own stored
    // port.
    jvm.key = "com.t4l.doc.JVMConsolidator." + execClass.getName() + ".magicPort";
    jvm.user = SystemConfiguration.getUserName();
    jvm.appName = appName;

    int magicPort = getDefaultPort(getSimpleName(execClass));
    System.out.println("Default port for "+ getSimpleName(execClass) + ": "+magicPort);
    
    // An explicit non-negative port skips the stored preference.
    int port = portNumber;
    if (port < 0) {
    	port = PreferenceManager.roaming.getInt(jvm.key, magicPort);
    }
    
    try {
      // getByName(null) gives the loopback address, so only local processes can connect. A backlog
      // of -1 lets ServerSocket use its default.
      jvm.server = new ServerSocket(port, -1, InetAddress.getByName(null));
    }
    catch (IOException ioex) {
      System.out.println("Already running: "+port);
      // A successful hand-off returns false so the caller stops this launch. A failed one has
      // already stored a new port, which the recursive call with -1 reads back.
      if (jvm.relaunch(port)) {
          if (jvm.msg != null) {
              setLookAndFeel();
              System.err.println(jvm.msg);
              MessageDialog.showErrorDialog((Frame)null, jvm.msg);
          }
          return false;
      } else {
        return initialize(appName, execClass, args, -1);
      }
    }

    Thread jvmc = new Thread(jvm, "JVM Consolidator");
    // As a daemon, the listener does not keep the JVM alive on its own.
    jvmc.setDaemon(true);
    jvmc.start();
    
    return true;
  }

  String[] args;
  Class execClass;
  String key;
  String user;
  ServerSocket server;
  String msg = null;
  String appName = null;
  /**
   * Used only to print how long the consolidator took to reach its accept loop.
   */
  long constructedTime = System.currentTimeMillis();
  private JVMConsolidator() {
  }

  public boolean relaunch(int port) {
    boolean ret = true;
    
    Socket sock = null;
    try {
      sock = new Socket(InetAddress.getByName(null), port);

      OutputStream osw = sock.getOutputStream();
      System.out.println("Secondary:  Talking out: "+sock.getPort()+" "+sock.getLocalPort());
      osw.write((execClass.getName()+"\n").getBytes());

      BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
      // A server with a different class name answers "not ok", and that raises
      // ConsolidatorException here.
      if (!br.readLine().equals("ok")) {
        throw new ConsolidatorException("Was not communicating with a \"" + execClass.getName() + "\" object...");
      }

      osw.write((user+"\n").getBytes());
      String o = br.readLine();
      // The server echoes its own user name only when the names match; otherwise it closes the
      // socket. readLine then returns null and this check fails.
      if (!user.equals(o)) {
        throw new ConsolidatorException("Was not communicating with the same user: another user has already launched...");
      }

      osw.write((Integer.toString(args.length)+"\n").getBytes());
      for (int i=0; i<args.length; ++i) {
        osw.write((args[i]+"\n").getBytes());
      }

      if (!br.readLine().equals("ok")) {
        throw new ConsolidatorException("Error communicating with a \"" + execClass.getName() + "\" object...");
      }

      br.close();
      osw.close();
      sock.close();
    }
    catch (ConsolidatorException e) {
      // Assume another port is busy and try to assign a new one.
      ErrorManager.println(e);
      // Both failure paths pick the default port plus a random offset in [0, 6000) and save it. A
      // default of 50158 gives a port from 50158 to 56157.
      port = (int)(getDefaultPort(getSimpleName(execClass)) + 6000*Math.random());
      System.err.println("Reassigning the port number to: " + port);
      PreferenceManager.roaming.setInt(key, port);
      PreferenceManager.roaming.save();
      ret = false;
    }
    catch (Exception ex) {
      System.out.println("ex: " + ex);
      ErrorManager.println(ex);
      port = (int)(getDefaultPort(getSimpleName(execClass)) + 6000*Math.random());
      System.err.println("Reassigning the port number to: " + port);
      PreferenceManager.roaming.setInt(key, port);
      PreferenceManager.roaming.save();
      ret = false;
    }
    finally {
      if (sock != null) {
        try {
          sock.close();
        } catch (IOException e) {
        }
      }
    }

    return ret;
  }

  /**
   * Keeps the text after the last dot: "com.x.Main" gives "Main" and "a.B$C" gives "B$C".
   */
  public static String getSimpleName(Class c) {
    String s = c.getName();

    if (s.indexOf('.') != -1) {
      s = s.substring(s.lastIndexOf('.') + 1);
    }

    return s;
  }

  /**
   * The inner loop serves one connection at a time. The outer loop restarts it after a non-fatal
   * exception. A connection is either refused and closed, or ends with a new execClass instance
   * constructed on this thread.
   */
  public void run() {
    System.out.println("Waiting for connection");
    System.out.println("    Port: "+server.getLocalPort());
    System.out.println("    User: "+user);
    System.out.println("    Time: "+(System.currentTimeMillis()-constructedTime)+"ms");
    while (true) {
      Socket sock = null;
      try {
          while (true) {
        sock = server.accept();

        BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        OutputStream osw = sock.getOutputStream();

        System.out.println("Primary ("+user+"): waiting for a line");
        String s = br.readLine();
        System.out.println("Primary ("+user+"): received: "+s);

        // A connection that closes before sending a line makes readLine return null. The resulting
        // exception is caught below and the loop goes on.
        if (!s.equals(execClass.getName())) {
          osw.write("not ok\n".getBytes());
          sock.close();
          continue;
        }
        else {
          osw.write("ok\n".getBytes());

          String u = br.readLine();
          System.out.println("Primary ("+user+"): I heard a user: "+u);

          // A different user gets no reply before the socket closes, and the client treats that as
          // a failed handshake.
          if (!u.equals(user)) {
            sock.close();
            continue;
          }
          else {
            osw.write( (user+"\n").getBytes());
            int i = Integer.parseInt(br.readLine());
            System.out.println("Primary ("+user+"): I heard a number: "+i);
            String[] args = new String[i];

            for (int a=0; a<args.length; ++a) {
              args[a] = br.readLine();
              System.out.println("Primary ("+user+"): args["+a+"]="+args[a]);
            }

            // While the application is closing, the arguments are refused, so the client picks a
            // new port and starts its own instance.
            if (WindowManager.systemClosing) {
              osw.write("not ok\n".getBytes());
              sock.close();
              continue;
            }

            osw.write("ok\n".getBytes());

            osw.close();
            br.close();

            String[] t = args;
            if (t == null) {
              t = new String[0];
            }
            // getConstructor finds only a public constructor taking one String[]. Without one, the
            // lookup throws and the request is logged and dropped.
            Class[] c = new Class[]{ t.getClass() };
            Constructor mainConstructor = execClass.getConstructor(c);
            System.out.println("Primary ("+user+"): I tried to close up this socket and invoke a constructor...");
            System.out.println("Primary ("+user+"): results.length: "+args.length);
            System.out.println(mainConstructor);
            mainConstructor.newInstance(new Object[] {args});
        }}
      }
      }
      catch (java.net.SocketException ex) {
        // A SocketException outside of quitting is fatal: the user is shown a dialog and the JVM
        // exits with status 1.
        if (WindowManager.isTryingToQuit()) {
          // ignore
        } else {
        System.out.println("ex: "+ex);
        MessageDialog.showErrorDialog((java.awt.Frame)null, "Critial Error", "A critical error occured during launch: " + ex.getMessage());
        System.exit(1);
        return;
        }
      }
      catch (Exception ex) {
        if (WindowManager.isTryingToQuit()) {
          // ignore
        } else {
        System.out.println("ex: "+ex);
        ex.printStackTrace();
        }
      }
      finally {
        if (sock != null) {
          try {
            sock.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }

  /**
   * The default is 49995 plus the char codes of the name: "Ab" gives 49995 + 65 + 98 = 50158.
   */
  static private int getDefaultPort(String app) {
    int def = 49995;

    for (int i = 0; i < app.length(); i++) {
      char c = app.charAt(i);
      def += c;
    }

    return def;
  }
  
  /**
   * Switches to the system look and feel before the error dialog is shown. Any failure is ignored.
   */
  private static void setLookAndFeel() {
    try {
      String lf = UIManager.getSystemLookAndFeelClassName();
      UIManager.setLookAndFeel(lf);
  } catch (Throwable e) {
  }  
}

  
}
