/*
 * Inspector editor for one external web content member. It shows the member's external URL
 * read-only and offers an edit button that asks for new content of the same type and swaps it in.
 * updateComponents fills the text area from the selected member. The button calls changeContent,
 * which moves off the event dispatch thread, runs the prompt from WBExternalWebContentDialog and
 * replaces the old member through a ReplaceAction. Both paths find the member through
 * getExternalWebContentMember.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualWebBrowserMember;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class WBExternalWebContentEditor extends Editor {

    JLabel urlLabel = new LocalizedLabel("WBExternalWebContentEditor.URL");
    /**
     * Read-only with line wrapping, so a long URL wraps across the three rows instead of being
     * edited in place.
     */
    JTextArea text = new JTextArea();
    JScrollPane textPane;
    JButton editButton = new LocalizedButton("textLinkEditorEditButtonLabel");

    ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // don't allow external link changing
        }
    };

    public WBExternalWebContentEditor(ApplicationFrame appFrame) {
        super(appFrame);
        text.setRows(3);
        text.setEditable(false);
        text.setLineWrap(true);
        textPane = new JScrollPane(text, 22, 31);
        // Keeps the pane's own preferred height but sets a preferred width of 5 pixels, so the
        // URL's length does not decide the width of the layout.
        textPane.setPreferredSize(new Dimension(5, textPane
                .getPreferredSize().height));
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeContent();
            }
        });
    }

    public JComponent[][] getComponents() {
        // Two rows: the label, an empty cell and the button, then the scrollable URL text.
        return new JComponent[][] { { urlLabel, null, editButton },
                { textPane } };
    }

    public boolean addToInspector(InspectorLayout layout) {
        // Builds the same two rows as getComponents, added directly to the inspector layout.
        layout.addRow(urlLabel, null, true, editButton);
        layout.addRow(textPane, 0, true);
        return true;
    }

    public void updateComponents() {
        VisualWebBrowserMember.ExternalWebContentMember swf = getExternalWebContentMember();
        // When no matching member is selected, the text area keeps whatever it showed before.
        if (swf == null) {
            return;
        }
        try {
            text.setText(swf.getExternalURL());
        } catch (Exception e) {
            // If reading the URL throws, the field is cleared rather than left showing an earlier
            // member's URL.
            text.setText("");
        }
    }

    public boolean acceptsObject(DocumentNode obj) {
        return obj instanceof VisualWebBrowserMember.ExternalWebContentMember;
    }

    public boolean acceptsSelection() {
        // Only a selection of exactly one object qualifies.
        return getSelection().length == 1 && acceptsLeafNodesInSelection(true);
    }

    public VisualWebBrowserMember.ExternalWebContentMember getExternalWebContentMember() {
        // The leading selection wins; otherwise the first matching object in selection order is
        // used, or null when none matches.
        Object obj = getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualWebBrowserMember.ExternalWebContentMember) {
            return (VisualWebBrowserMember.ExternalWebContentMember) obj;
        }
        Object[] selection = getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualWebBrowserMember.ExternalWebContentMember) {
                return (VisualWebBrowserMember.ExternalWebContentMember) selection[i];
            }
        }
        return null;
    }

    private void changeContent() {
        final VisualWebBrowserMember.ExternalWebContentMember member = getExternalWebContentMember();
        if (member == null) {
            return;
        }
        // WBExternalWebContentDialog.getMember throws on the event dispatch thread, so the prompt
        // and lookup run off it.
        MiscAWT.runOffEventDispatchThread(false, new Runnable() {
            public void run() {
                // The replacement is requested with the old member's type, so the user is asked
                // for content of the same kind.
                String type = member.getExternalType();
                VisualWebBrowserMember newMember = WBExternalWebContentDialog.getMember(type, appFrame);
                // Null means the user cancelled or the lookup failed; the document is left
                // unchanged.
                if (newMember == null) return;
                try {
                    // The new member takes the old member's bounds so it occupies the same place.
                    // ReplaceAction then swaps it in through the document editor's action manager,
                    // and any exception is logged.
                    newMember.setBounds(member.getBounds());
                    ReplaceAction action = new ReplaceAction(getDocumentEditor(),
                            member, newMember);
                    getDocumentEditor().getActionManager().perform(action);
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
        });
    }
}
