/*
 * Asks the user for the address of one of four kinds of external web content, resolves it to an id
 * through a remote lookup, and builds a matching VisualWebBrowserMember. The static getMember
 * picks a subclass by type string. The instance getMember shows the prompt, then runs
 * parseResponse on a background thread and polls until it completes, is cancelled or times out.
 * parseResponse dispatches by type to a subclass's static parser, which calls getID and wraps the
 * input and the id in a member. Each subclass supplies only its type string, icon path and message
 * keys, so the same type string must match in getMember, parseResponse and the subclass's getID
 * call.
 */
package com.t4l.wb.editor;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualWebBrowserMember;

import java.awt.EventQueue;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * <code>WBExternalWebContentDialog</code> allows users to enter the url of
 * external web content and looks up the id of that content to create
 * a matching member.
 */
public abstract class WBExternalWebContentDialog {

    /**
     * 1000 * 30 ms is 30 seconds, the longest getMember waits for the lookup thread.
     */
    private static final int EXTERNAL_CONTENT_TIMEOUT = 1000 * 30;
            
    /**
     * The type string that parseResponse dispatches on.
     */
    private String type;
    private String dialogIconPath;
    private String dialogTitleKey;
    private String dialogMessageKey;

    public static VisualWebBrowserMember getMember(String type,
                                                   ApplicationFrame host) {
        // Unknown types, including null, throw IllegalArgumentException instead of returning null,
        // so a bad type is distinguishable from a cancelled dialog.
        if ("YouTube".equals(type)) {
            return new YouTube().getMember(host);
        } else if ("Wixie".equals(type)) {
            return new Wixie().getMember(host);
        } else if ("Connect".equals(type)) {
            return new T4LConnect().getMember(host);
        } else if ("TeacherTube".equals(type)) {
            return new TeacherTube().getMember(host);
        } else {
            throw new IllegalArgumentException("Invalid external web content type");
        }
    }

    protected WBExternalWebContentDialog(String type, String dialogIconPath,
                                      String dialogTitleKey,
                                      String dialogMessageKey) {
        this.type = type;
        this.dialogIconPath = dialogIconPath;
        this.dialogTitleKey = dialogTitleKey;
        this.dialogMessageKey = dialogMessageKey;
    }
    
    public VisualWebBrowserMember getMember(final ApplicationFrame host) {
        // The method blocks while it polls the worker thread, so a call on the event dispatch
        // thread is refused with a RuntimeException.
        if (EventQueue.isDispatchThread()) {
            throw new RuntimeException("cannot call from EDT");
        }
        Icon icon = Tech4Learning.getIcon(dialogIconPath);

        //Show an Add URL => Textfield
        JButton okButton = DialogFooter.createOKButton();
        JButton cancelButton = DialogFooter.createCancelButton(true);
        okButton.setText(Strings.Get("OK"));
        cancelButton.setText(Strings.Get("Cancel"));
        DialogFooter footer = new DialogFooter(new JComponent[0],
                new JComponent[] {okButton, cancelButton}, true, okButton);

        JTextField textField = new LocalizedTextField(10);
        JComponent content = QDialog.createContentPanel(null,
                Strings.Get(dialogMessageKey), textField, false);

        QDialog.showDialog(host, Strings.Get(dialogTitleKey), icon, content,
                footer, true, null, null);
        // Any outcome other than OK, such as Cancel, returns null without an error message.
        if (footer.getLastSelectedComponent() != okButton) {
            return null;
        }
        
        final String url = textField.getText();
        // One-element arrays let the anonymous thread write into locals that must be final to be
        // captured.
        final VisualWebBrowserMember[] result = { null };
        
        try {
            //Process url...
            String dialogTitle = Strings.Get("WebBlender.ExternalWebContent.RetrievingTitle", Strings.Get(dialogTitleKey));
            String dialogBody = Strings.Get("WebBlender.ExternalWebContent.Retrieving", url);
            FeedbackPanel feedback = host.showFeedbackMonitor(dialogBody, dialogTitle);
            feedback.setIndeterminate(true);
            // The worker writes this flag and isComplete reads it, both inside synchronized blocks
            // on this array, so the polling loop sees the update.
            final boolean[] complete = { false };
            new Thread() {
                public void run() {
                    try {
                        // Any exception from the lookup is logged and leaves a null result.
                        result[0] = parseResponse(url);
                    } catch (Exception e) {
                        ErrorManager.println(e);
                        result[0] = null;
                    }
                    synchronized (complete) {
                        complete[0] = true;
                    }
                }
            }.start();
            long startTime = System.currentTimeMillis();
            // Polls every 100 ms and stops at the first of three events: the worker finishes, the
            // user cancels the feedback, or more than 30000 ms pass. On timeout the loop breaks
            // even though the worker may still be running, and result[0] is used as it stands.
            while (!isComplete(complete) && !feedback.isCancelled()) {
                Thread.sleep(100);
                if (System.currentTimeMillis() - startTime > EXTERNAL_CONTENT_TIMEOUT) {
                    System.out.println("Timing out on external content: " + url);
                    break;
                }
            }
            feedback.finish();
            // A cancelled request returns null without showing the error dialog.
            if (feedback.isCancelled()) {
                return null;
            }
        } catch (Exception e) {
            ErrorManager.println(e);
            result[0] = null;
        }
        // A null result covers a failed lookup, a missing id and a timeout before any result; all
        // three show the same error naming the entered text.
        if (result[0] == null) {
            MessageDialog.showErrorDialog(host, Strings.Get(
                    "WebBlender.ExternalWebContent.RetrievingError", textField.getText()));            
        }
        return result[0];
    }
    
    /**
     * The parameter named response actually receives the text the user typed. It is passed to the
     * two-argument form with this dialog's type, and any exception becomes null.
     */
    protected final VisualWebBrowserMember parseResponse(
            String response) {
        try {
            VisualWebBrowserMember member = parseResponse(response, type);
            if (member == null) {
                return null;
            } else {
                return member;
            }
        } catch (Exception e) {
            ErrorManager.println(e);
            return null;
        }
    }
    
    protected final VisualWebBrowserMember parseResponse(
            String response, String type) {
        // Unknown types yield null here rather than an exception, unlike the static getMember.
        if ("YouTube".equals(type)) {
            return YouTube.parseYouTubeResponse(response);
        } else if ("Wixie".equals(type)) {
            return Wixie.parseWixieResponse(response);
        } else if ("Connect".equals(type)) {
            return T4LConnect.parseT4LConnectResponse(response);
        } else if ("TeacherTube".equals(type)) {
            return TeacherTube.parseTeacherTubeResponse(response);
        } else {
            return null;
        }
    }
    

    /**
     * Locks the same array the worker locks when it sets the flag.
     */
    private static boolean isComplete(boolean[] flag) {
        synchronized (flag) {
            return flag[0];
        }
    }

    /**
     * Return the unique id of the specified external content.
     */
    private static String getID(String type, String response) {
        // Sends the type and the trimmed, URL-encoded input as query parameters and takes the
        // trimmed response body as the id.
        String id = null;
        try {
            URL src = new URL("http://media.vendor.example/external_content_interface/index.php?" +
                "type="+type+"&url="+URLEncoder.encode(response.trim()));
            StringBuffer ret = MiscIO.readFile(src);
            id = ret.toString().trim();
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        // An empty body counts as no id, so together with the exception path the method returns
        // either a non-empty id or null.
        if (id != null && id.length() <= 0) { id = null; }
        return id;
    }
    
    
    //
    // Implementations

    /**
     * <code>YouTube</code> implements specifics for pulling video from YouTube.
     */
    public static class YouTube extends WBExternalWebContentDialog {
        
        public YouTube() {
            // This type string must match the one parseYouTubeResponse passes to getID and the
            // ones both dispatchers compare against.
            super("YouTube", "wb/resources/youtubeicon.png", "WebBlender.addYouTube",
                    "WebBlender.addYouTubePrompt");
        }
        
        protected static VisualWebBrowserMember parseYouTubeResponse(
                String response) {
            // The member keeps the original input alongside the looked-up id; when there is no id,
            // no member is built.
            String id = getID("YouTube", response);
            if (id == null) { return null; }
            return new VisualWebBrowserMember.YouTube(
                    response, id);
        }
        
    }

    /**
     * <code>Wixie</code> implements specifics for pulling media from Wixie.
     */
    public static class Wixie extends WBExternalWebContentDialog {
        
        public Wixie() {
            super("Wixie", "wb/resources/wixieicon.png", "WebBlender.addWixie",
                    "WebBlender.addWixiePrompt");
        }
        
        protected static VisualWebBrowserMember parseWixieResponse(
                String response) {
            // Same pattern as the other parsers: null when getID finds no id.
            String id = getID("Wixie", response);
            if (id == null) { return null; }
            return new VisualWebBrowserMember.Wixie(
                    response, id);
        }
        
    }
    
    
    /**
     * <code>T4LConnect</code> implements specifics for pulling media from Connect.
     */
    public static class T4LConnect extends WBExternalWebContentDialog {
        
        public T4LConnect() {
            super("Connect", "wb/resources/t4lconnecticon.png", "WebBlender.addT4LConnect",
                    "WebBlender.addT4LConnectPrompt");
        }
        
        protected static VisualWebBrowserMember parseT4LConnectResponse(
                String response) {
            // Same pattern as the other parsers: null when getID finds no id.
            String id = getID("Connect", response);
            if (id == null) { return null; }
            return new VisualWebBrowserMember.T4LConnect(
                    response, id);
        }
    }

    /**
     * <code>TeacherTube</code> implements specifics for pulling video from TeacherTube.
     */
    public static class TeacherTube extends WBExternalWebContentDialog {
        
        public TeacherTube() {
            super("TeacherTube", "wb/resources/teachertubeicon.png", "WebBlender.addTeacherTube",
                    "WebBlender.addTeacherTubePrompt");
        }
        
        protected static VisualWebBrowserMember parseTeacherTubeResponse(
                String response) {
            // Same pattern as the other parsers: null when getID finds no id.
            String id = getID("TeacherTube", response);
            if (id == null) { return null; }
            return new VisualWebBrowserMember.TeacherTube(
                    response, id);
        }
        
    }
    
}
