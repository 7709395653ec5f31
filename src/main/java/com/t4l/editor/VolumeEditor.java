package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A generic superclass for an editor (a {@link Editor}) that manages
 * the volume of {@link AudioEntry} objects.
 *
 *
 */
public abstract class VolumeEditor extends Editor {

    public VolumeEditor(ApplicationFrame frame) {
        super(frame);
        // Components refresh only for ChangeAudioEntryAction events; other document actions leave
        // the displayed volume alone.
        this.getDocumentManager().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if (src instanceof ChangeAudioEntryAction) {
                    updateComponents();
                }
            }
            
        });
    }
    
    @Override
    public boolean acceptsSelection() {
        return acceptsAllInSelection(false);
    }
    
    public boolean acceptsObject(DocumentNode obj) {
        return (obj instanceof AudioEntry);
    }

    /**
     * Returns the most appropriate audio entry to edit. If the leading
     * selection is an audio entry, that entry is returned; otherwise the
     * first audio entry in the selection, or <code>null</code> if there is none.
     */
    public AudioEntry getAudioEntry() {
        // The leading selection wins even when earlier selected objects are also audio entries.
        Object obj = this.getSelectionModel().getLeadingSelection();
        if (obj instanceof AudioEntry) {
            return (AudioEntry) obj;
        }
        Object[] selection = this.getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof AudioEntry) {
                return (AudioEntry) selection[i];
            }
        }
        return null;
    }

    /**
     * Gets the volume of most appropriate audio entry in the selection model,
     * or 1 if there is no audio entry.
     */
    public float getVolume() {
        AudioEntry entry = getAudioEntry();
        if (entry == null) {
            // With no audio entry selected, 1.0 is reported rather than an error.
            return 1.0f;
        }
        return entry.getVolume();
    }

    /**
     * Returns all {@link AudioEntry} objects in the selection. There is no
     * guarantee that these are all unique audio entries.
     */
    public AudioEntry[] getAudioEntries() {
        // Two passes: count the matches to size the array exactly, then fill it in selection
        // order. For a selection of [text, audio, audio] the result has length 2.
        Object[] selection = this.selectionModel.getSelection();
        int ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof AudioEntry) {
                ctr++;
            }
        }
        AudioEntry[] entries = new AudioEntry[ctr];
        ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof AudioEntry) {
                entries[ctr++] = (AudioEntry) selection[i];
            }
        }
        return entries;
    }

    /**
     * Sets the volume of every {@link AudioEntry} found in the current selection.
     */
    public void setVolume(float v) {
        DocumentEditor docEditor = this.getDocumentEditor();
        if (docEditor == null) {
            return;
        }
        // With no audio entries, an empty array is still passed to the action. Failures are only
        // printed, so the caller cannot tell the volume was not set.
        AudioEntry[] e = this.getAudioEntries();
        try {
            ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, e, v);
            docEditor.getActionManager().perform(action);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
