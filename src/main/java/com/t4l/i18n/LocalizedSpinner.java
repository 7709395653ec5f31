/*
 * Keeps a spinner's typed value committed while the user types, and sets its tooltip from a
 * resource key. The constructors store the key and call init, which sets the tooltip and attaches
 * a listener to the editor's text field document. Each insert, remove or attribute change on a
 * non-empty document queues a CommitChangeRunnable on the event thread. That runnable commits the
 * text only when the formatter can parse it, and keeps the user's selection when the commit leaves
 * the text unchanged.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class LocalizedSpinner extends JSpinner implements Localizable {
	
	private static final long serialVersionUID = 1L;
	
	String toolTipKey;

    class CommitChangeRunnable implements Runnable {
    	
        Document doc;
        
        public CommitChangeRunnable(Document doc) {
            this.doc = doc;
        }

        public void run() {
            // Only a DefaultEditor exposes a formatted text field, so other editors are ignored.
            if (getEditor() instanceof JSpinner.DefaultEditor) {
                JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) getEditor();
                JFormattedTextField tf = editor.getTextField();
                int start = tf.getSelectionStart();
                int end = tf.getSelectionEnd();
                String text = tf.getText();

                try {
                    // Incomplete input that does not parse yet returns quietly, so partial typing
                    // is not reported as an error.
                    tf.getFormatter().stringToValue(text);
                } catch (ParseException e) {
                    return;
                }

                try {
                    commitEdit();
                    // Committing can rewrite the field's text. The saved offsets are restored only
                    // when the text is still the same, because otherwise they would point at the
                    // wrong characters.
                    if (tf.getText().equals(text)) {
                        tf.setSelectionStart(start);
                        tf.setSelectionEnd(end);
                    }
                } catch (ParseException e) {
                    System.err.println("\"" + text + "\" " + start + " " + end);
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    DocumentListener docListener = new DocumentListener() {
        
    	public void changedUpdate(DocumentEvent e) {
            Document doc = e.getDocument();
            // An empty field is skipped, so clearing the text never tries a commit. invokeLater
            // runs the commit after the document notification finishes, since the commit can
            // change the document that raised the event.
            if (doc.getLength() > 0) {
                SwingUtilities.invokeLater(new CommitChangeRunnable(doc));
            }
        }

        // Inserts and removes go through the same path as attribute changes.
        public void insertUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }
    };

    
    public LocalizedSpinner(String theToolTipKey) {
    	toolTipKey = theToolTipKey;
        // docListener is a field initializer, so it is already set when init runs here.
        init();
    }

    
    public LocalizedSpinner(SpinnerModel model, String theToolTipKey) {
        super(model);
        toolTipKey = theToolTipKey;
        init();
    }

    
    private void init() {
        updateLocale(null);

        if (getEditor() instanceof JSpinner.DefaultEditor) {
            JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) getEditor();
            editor.getTextField().getDocument().addDocumentListener(docListener);
        }
    }

    
    public void updateLocale(Locale l) {
    	setToolTipText(Strings.Get(toolTipKey));
    }
}
