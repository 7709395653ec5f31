package com.t4l.html;

import com.t4l.SystemConfiguration;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.io.File;

public class Links {

    static public String HYPERLINK_COLOR_STATES="hyperlink.color.states";

    public static String formatHyperlink(String link) {
        boolean networkResource = link.indexOf("://") != -1;
        if (networkResource) 
        {
            return link;
        }
        boolean relativeResource=link.startsWith("./") || link.startsWith("../");
        if (relativeResource)
        {
            return link;
        }
        File f=new File(link);
        if (f.exists())
        {
            return "file:///"+link;
        }
        else 
        {
            return "http://"+link;
        }
    }

    /**
     * Relative links are resolved against the folder of the document's save_path. For example,
     * with "/docs/a/show" and "/", "./x.html" becomes "/docs/a/x.html" and "../img/p.png" becomes
     * "/docs/img/p.png". Without a save_path, the link is left relative.
     */
    public static String formatPlaybackLink(String l, VisualCanvasPanel vcp) {
        boolean relativeLink = l.startsWith("./") || l.startsWith("../");
        if (relativeLink) {
            String msg = Strings.Get("Links.RelativeHyperlinkMessage");
            MessageDialog.showWarningDialog(vcp.getApplicationFrame(), msg, "relative_link_preview");
            Object sp = vcp.getCanvas().getDocument().getValue("save_path");
            if (sp != null && sp instanceof String) {
                String path = (String) sp;
                String sep = SystemConfiguration.getFileSeparator();

                //clean off the file name to get the base path
                int i = path.lastIndexOf(sep);
                if (i != -1) {
                    path = path.substring(0, i + 1);
                    //You should find a slash at the end, or it will be added below
                }

                if (l.startsWith("./")) {
                    //strip off the leading ./
                    l = path + l.substring(2, l.length());
                } else if (l.startsWith("../")) {
                    if (path.endsWith(sep)) {
                        //strip off the final sep, because lastIndexOf will then
                        //get /'s before the final /      
                        path = path.substring(0, path.length() - 1);
                    }
                    // Each "../" removes one folder from the end of path.
                    while (l.startsWith("../")) {
                        l = l.substring(3, l.length());
                        int s = path.lastIndexOf(sep);
                        if (s != -1) {
                            path = path.substring(0, s);
                            //and don't put the slash back in, because you don't know if 
                            //you're at the last one
                        }
                    }
                    l = path + sep + l;
                }
            }
        }
        return formatHyperlink(l);
    }

    /**
     * Only alert calls are handled. The message is the text between the first and last single
     * quote, so "javascript:alert('Hi')" shows "Hi".
     */
    public static boolean playbackJavascriptLink(String link, Frame owner) {
        if (link.indexOf("javascript:alert(") != -1) {
            //then it's something that we can handle
            int first = link.indexOf("'");
            int last = link.lastIndexOf("'");
            if (last > first) {
                String s = link.substring(first + 1, last);
                MessageDialog.showWarningDialog(owner, s);
                return true;
            }
        }
        return false;
    }
    public static String LINK_PAGE_TRANSITION_IDX = "page_transition_idx";
}
