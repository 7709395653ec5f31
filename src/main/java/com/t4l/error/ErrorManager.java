/*
 * Central error reporting. A static initializer wraps System.out and System.err in ErrorFilter and
 * registers three handlers. After that, catchError offers each throwable to the handlers
 * newest-first until one claims it. Stack traces are rendered to strings through one shared
 * in-memory stream. Dialog messages are queued as ErrorHolder entries and drained on the event
 * dispatch thread by errorWatcher, which merges everything pending into a single option dialog.
 * Calling initialize forces this static setup to run before other use.
 */
package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.io.SessionManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class ErrorManager{
  /**
   * Handlers are kept in registration order; catchError reads from the end, so the handler added
   * last is asked first.
   */
  private static Vector errorHandlers = new Vector();

  /**
   * byteStream and carbonCopy are reused by every getStackTrace call, guarded by synchronizing on
   * carbonCopy and reset after each read.
   */
  private static ByteArrayOutputStream byteStream = null;
  private static PrintStream carbonCopy = null;

  //Prints the current stack trace, unless the same trace was printed before.
  public static void dumpOnce(){
      String s = getStackTrace();
      printOnce(s);
  }
  
  static{
    // The timing of each setup step is printed only when debugging.
    long start = System.currentTimeMillis();
    long t9 = System.currentTimeMillis()-start;

    start = System.currentTimeMillis();
    byteStream = new ByteArrayOutputStream();
    long t8 = System.currentTimeMillis()-start;

    start = System.currentTimeMillis();
    carbonCopy = new PrintStream(byteStream);
    // The instanceof checks stop a second wrap from stacking one filter on another.
    if (!(System.out instanceof ErrorFilter))
      System.setOut(new ErrorFilter(System.out));
    long t1 = System.currentTimeMillis()-start;

    start = System.currentTimeMillis();
    if (!(System.err instanceof ErrorFilter))
      System.setErr(new ErrorFilter(System.err));
    long t2 = System.currentTimeMillis()-start;

    start = System.currentTimeMillis();
    // Order matters: the print-bug handler is asked first, then the ignorable one, and
    // DefaultErrorHandler last, which claims anything left over.
    addErrorHandler(new DefaultErrorHandler());
    long t3 = System.currentTimeMillis()-start;

    start = System.currentTimeMillis();
    addErrorHandler(new IgnorableErrorHandler());
    long t4 = System.currentTimeMillis()-start;
    
    start = System.currentTimeMillis();
    addErrorHandler(new UnsatisfiedLinkPrintBugHandler());
    long t5 = System.currentTimeMillis()-start;
    
    if (Debugger.isDebugging())
      System.out.println("ErrorManager {} init:"+t9+" "+t8+" "+t1+" "+t2+" "+t3+" "+t4+" "+t5);
  }

  public static void initialize(){
    //Creates the static block.
  }

  public static void addErrorHandler(ErrorHandler e){
    errorHandlers.add(e);
  }

  public static void removeErrorHandler(ErrorHandler e){
    errorHandlers.remove(e);
  }
  /**
   * ThreadDeath and UserCancelledException are dropped without a report. The message at the end
   * appears only when no handler returned true, which cannot happen while DefaultErrorHandler is
   * registered and does not throw.
   */
  public static void catchError(Object source, Throwable t){
    if ((t instanceof ThreadDeath) ||
        (t instanceof UserCancelledException)){
      return;
    }
    for (int i = errorHandlers.size()-1; i >= 0; i--){
      ErrorHandler h = (ErrorHandler)errorHandlers.get(i);
      if (h.handleThrowable(source, t))
        return;
    }

    System.err.println("The ErrorManager wasn't correctly initialized, so the error "+t+" was not correctly reported.");
  }

  public static String getStackTrace(){
    return getStackTrace(new Exception("Stack Trace"));
  }

  /**
   * Returns a headline, then a newline, then the printed trace. The headline is the localized
   * message, else toString, else the unknown-error text with the class name. Failures while
   * describing the throwable are written into the same buffer, so the caller still gets text.
   */
  public static String getStackTrace(Throwable t){
    String msg = "";
    String s;
    synchronized(carbonCopy){
      try{
        msg = t.getLocalizedMessage();
        if ((msg == null) ||
            (msg.equals("")))
          msg = t.toString();
        if ((msg == null) ||
            (msg.equals("")))
          msg = Strings.Get("ErrorManager.UnknownError")+": "+t.getClass().getName();
        t.printStackTrace(carbonCopy);
      }
      catch (Throwable t2){
        try{
          carbonCopy.println("A serious error occurred while trying to describe a "+t.getClass().getName()+":\n");
          t2.printStackTrace(carbonCopy);
        }
        catch (Throwable t3){
          carbonCopy.println("Two serious errors occurred while trying to describe an error.");
        }
      }
      // The buffer is read and reset inside the lock, so concurrent callers never see each other's
      // traces.
      s = byteStream.toString();
      byteStream.reset();
    }
    return msg+"\n"+s;
  }

  public static void println(Throwable t){
    System.err.println(getStackTrace(t));
  }

  /**
   * Created lazily, this records every string printOnce has printed. It only grows, and contains
   * is a linear scan.
   */
  private static Vector printedMessages;

  public static boolean printOnce(Throwable t){
    return printOnce(getStackTrace(t));
  }

  /**
   * Prints and returns true only when the exact string is new; a repeat returns false and prints
   * nothing.
   */
  public static boolean printOnce(String s){
    if (printedMessages == null)
      printedMessages = new Vector();
    if (printedMessages.contains(s))
      return false;
    else{
      printedMessages.add(s);
      System.err.println(s);
      return true;
    }
  }
  /**
   * The message is the localized message, then getMessage, then the unknown-error string. The
   * toString fallback applies only if that string lookup yields null.
   */
  public static void showErrorDialog(Throwable t, boolean fatal, boolean printTraceToo){
    if (printTraceToo)
      println(t);

    String msg = t.getLocalizedMessage();
    if (msg == null)
      msg = t.getMessage();
    if ((msg == null) ||
      (msg.length() == 0))
      msg = Strings.Get("unknownError");
    if (msg == null)
      msg = t.toString();
    showErrorDialog(t, msg, fatal);
  }
  
  public static void showErrorDialog(String error){
    showErrorDialog(null, error, false);
  }
  
  public static void flush(){
    System.out.println("ERRORMANAGER.FLUSH _ IMPLEMENTATION");
  }

  public static void showErrorDialog(Throwable t, String s, boolean fatal){
    showErrorDialog(t, s, fatal, false, false);
  }
  
  /**
   * The dialog components are built once on first use and shared. errors is the queue between
   * callers and errorWatcher.
   */
  static Frame errorFrame = null;

  static JPanel errorPanel;
  static JLabel warningLabel;
  static JTextArea textArea;
  static JScrollPane scrollPane;
  static JLabel introLabel;
  static Vector errors = new Vector();
  static Object errorDialogLock = new Object();
  /**
   * showingError is true while the option dialog is open. A drain during that time only appends
   * text and brings the dialog to the front.
   */
  static boolean showingError = false;

  public static void showErrorDialog(Throwable t, String s, boolean fatal, boolean includeSubmitButton, boolean block) {
    Strings.getDefaultStrings().setLocale(Locale.getDefault());
    if (errorPanel == null){
      errorPanel = new JPanel(new GridBagLayout());

      textArea = new JTextArea(6,20);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setEditable(false);
      textArea.setOpaque(false);
      textArea.setTabSize(2);
      textArea.setFont(new Font("dialog", Font.PLAIN, 10));
      scrollPane = new JScrollPane(textArea);
      
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      introLabel = new JLabel(Strings.Get("ErrorManager.DialogLabel")+":");

      errorPanel.add(introLabel, c);
      c.gridy = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      errorPanel.add(scrollPane, c);
      c.gridy = 2;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      warningLabel = new JLabel();
      errorPanel.add(warningLabel, c);
    }
    if (introLabel != null)
      introLabel.setText(Strings.Get("ErrorManager.DialogLabel")+":");
    // Each queued entry holds three texts: the message, the fatal warning or empty, and the
    // throwable's toString or empty.
    String[] msg = new String[3];
    
    msg[0] = s;
    
    if (fatal)
      msg[1] = Strings.Get("ErrorManager.SaveAndExitMessage");
    else
      msg[1] = "";
    
    if (t != null)
      msg[2] = t.toString();
    else
      msg[2] = "";
    errors.add(new ErrorHolder(t, msg, includeSubmitButton));
    // Without block, the drain is scheduled and the call returns at once. With block on the
    // dispatch thread, the watcher runs inline. From another thread the caller polls every 20 ms
    // until the scheduled run finishes, even if that run throws.
    if (!block)
      SwingUtilities.invokeLater(errorWatcher);
    else{
      if (SwingUtilities.isEventDispatchThread())
        errorWatcher.run();
      else{
        final Boolean[] finished = new Boolean[]{null};
        SwingUtilities.invokeLater(new Runnable(){
          public void run(){
            try{
              errorWatcher.run();
            }
            finally{
              finished[0] = Boolean.TRUE;
            }
          }
        });
        while (finished[0] == null){
          try{
            Thread.sleep(20);
          }
          catch (Exception ex){
          }
        }
      }
    }
  }
  
  /**
   * Drains the queue in passes. Each pass appends all pending messages to the text area and keeps
   * the first message, the first throwable text and the first throwable for the log upload. The
   * send-log button is added when uploads are possible and either that throwable is reportable or
   * any entry asked for the button. If a dialog is already open, it returns early, and the
   * appended text shows there.
   */
  static Runnable errorWatcher = new Runnable(){
    public void run(){
      //errorFrame is used with JOptionPane.showOptionDialog.
      Frame frame = WindowManager.getForemostFrame();
      // With no foremost frame, one hidden shared Frame is created and reused as the dialog
      // parent.
      if (frame == null){
        if (errorFrame == null)
          errorFrame = new Frame();
        frame = errorFrame;
      }
      String throwableMessage = null;
      String message = null;
      Throwable dialogThrowable = null;
      boolean includeSubmitButton = false;
      while (errors.size() > 0){
        StringBuffer sb = new StringBuffer();
        while (errors.size() > 0){
          ErrorHolder err = (ErrorHolder)errors.remove(0);
          if (err.includeSubmitButton)
            includeSubmitButton = true;
          Throwable t = err.t;
          String[] msg = err.msg;
          sb.append(msg[0]+"\n");
          // The longest warning wins, so a fatal entry's save-and-exit text stays even when later
          // entries are not fatal.
          if (msg[1].length() > warningLabel.getText().length()){
            warningLabel.setText(msg[1]);
          }
          if (message == null){
            message = msg[0];
          }
          if (throwableMessage == null){
            throwableMessage = msg[2];
          }
          if (dialogThrowable == null){
            dialogThrowable = t;
          }
        }
        textArea.setText(textArea.getText()+sb.toString()+"\n");
        if (showingError){
          Window w = SwingUtilities.getWindowAncestor(textArea);
          if (w != null)
            w.toFront();
          return;
        }
        synchronized (errorDialogLock){
          showingError = true;
          // While the application is quitting no dialog is shown, and the drained text stays in
          // the text area.
          if (!WindowManager.isTryingToQuit()){
            float fontSize = MiscAWT.getDialogFontSize();
            introLabel.setFont(introLabel.getFont().deriveFont(fontSize));
            warningLabel.setFont(introLabel.getFont());
            textArea.setFont(introLabel.getFont());
            scrollPane.setAutoscrolls(true);
            scrollPane.getVerticalScrollBar().setValue(0);
            ArrayList possibleValues = new ArrayList();
            possibleValues.add(Strings.Get("ErrorManager.DialogButton"));
            if (SessionManager.canUploadSessionLog() &&
                (com.t4l.error.ReportableErrorHandler.reportThrowable(dialogThrowable) || includeSubmitButton)){
              possibleValues.add(Strings.Get("ErrorManager.DialogSendLog"));
            }
            if (Debugger.isDebugging())
              possibleValues.add("Terminate");
            // The option index follows the order of possibleValues: 0 is the close button, then
            // send-log if it was added, then Terminate when debugging.
            int v = JOptionPane.showOptionDialog(frame, errorPanel, Strings.Get("ErrorManager.DialogTitle"), JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.ERROR_MESSAGE, null, possibleValues.toArray(), possibleValues.get(0));
            textArea.setText("");
            warningLabel.setText("");
            showingError = false;
            // v > 0 matters because a closed dialog returns -1, and indexOf also returns -1 when
            // send-log was not added; without the check, closing the dialog would upload the log.
            if (v > 0 && v == possibleValues.indexOf(Strings.Get("ErrorManager.DialogSendLog"))){
              // If the throwable text is empty, the first message is sent for both arguments.
              if ((throwableMessage == null) ||
                  (throwableMessage.length() == 0))
                throwableMessage = message;
              SessionManager.uploadSessionLog(throwableMessage, message, false);
            }
            if (Debugger.isDebugging() &&
                (v == possibleValues.indexOf("Terminate")))
              System.exit(1);
          }
        }
      }
    }
  };
}
