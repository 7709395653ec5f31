/*
 * Abstract editor that reads and changes the audio entries in the current selection, wrapping each
 * change in a ChangeAudioEntryAction or ChangeFileAudioEntryAction and running it through the
 * document editor's action manager. Every instance is kept in a shared static list so stopAll can
 * halt playback in all of them. Each instance refreshes its components when the document manager
 * reports an audio change action, and it stops playback whenever the selection changes. Getters
 * fall back to fixed defaults when no audio entry is selected. restore chains a file, a volume and
 * a duration action, polling until each earlier step has finished before starting the next.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AudioEntryEditor extends Editor {
    /**
     * Holds every AudioEntryEditor constructed; the constructor adds to it and nothing here
     * removes from it, so stopAll reaches each instance ever created.
     */
    private static Vector editors = new Vector();

    /**
     * Calls stopPlaying on each registered editor, in the order they were constructed.
     */
    public static void stopAll() {
        for (int i = 0; i < editors.size(); i++) {
            ((AudioEntryEditor) editors.get(i)).stopPlaying();
        }
    }

    public abstract void stopPlaying();

    /*****************************************************
     *  Constructor for the AudioEntryEditor object
     *****************************************************/
    public AudioEntryEditor(ApplicationFrame appFrame) {
        super(appFrame);
        // Registered before the listeners are attached, so stopAll can reach this editor as soon
        // as it exists.
        editors.add(this);
        // Refreshes for the two audio change action types, and also for any action whose class
        // name contains "TranslateEntryAction"; that last case is matched by name, not by type,
        // and is guarded against a null source.
        appFrame.getDocumentManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                if (source instanceof ChangeAudioEntryAction) {
                    updateComponents();
                } else if (source instanceof ChangeFileAudioEntryAction) {
                    updateComponents();
                } else if (source != null && source.getClass().getName().indexOf("TranslateEntryAction") != -1) {
                    updateComponents();
                }
            }
        });
        // Any selection change halts playback, so audio from an entry that is no longer selected
        // does not keep playing.
        appFrame.getSelectionModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                stopPlaying();
            }
        });
    }


    /*****************************************************
     *  Gets the audioEntry attribute of the AudioEntryEditor object
     * 
     * @return    The audioEntry value
     *****************************************************/
    public AudioEntry getAudioEntry() {
        // Prefers the leading selection; otherwise returns the first AudioEntry in selection
        // order, or null if the selection holds none.
        Object o = selectionModel.getLeadingSelection();
        if (o instanceof AudioEntry) {
            return (AudioEntry) o;
        }
        Object[] selection = selectionModel.getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof AudioEntry) {
                return (AudioEntry) selection[i];
            }
        }
        return null;
    }

    /**
     * Returns 0 when nothing audio is selected; otherwise the selected entry's duration, narrowed
     * to float.
     */
    public float getDuration() {
        AudioEntry entry = getAudioEntry();
        if (entry == null) {
            return 0f;
        }
        return (float) entry.getDuration();
    }

    public float getNaturalDuration() {
        AudioEntry entry = getAudioEntry();
        if (entry == null) {
            return 0f;
        }
        return (float) entry.getNaturalDuration();
    }

    /*****************************************************
     * @return    The audioEntries value
     *****************************************************/
    public AudioEntry[] getAudioEntries() {
        // Uses two passes, counting then filling, so the array is sized exactly and keeps
        // selection order. For example, a selection of [entry A, text node, entry B] gives size 2
        // and [A, B]. With no audio entries selected, the array is empty, not null.
        Object[] objects = selectionModel.getSelection();
        int size = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof AudioEntry) {
                size++;
            }
        }
        AudioEntry[] entries = new AudioEntry[size];
        int k = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof AudioEntry) {
                entries[k++] = (AudioEntry) objects[i];
            }
        }
        return entries;
    }

    /*****************************************************
     *  Cuts the given time range out of the audio entry
     *****************************************************/
    public void cut(double start, double stop) {
        DocumentEditor editor = appFrame.getDocumentEditor();
        // With no document editor open, nothing happens.
        if (editor == null) {
            return;
        }
        AudioEntry entry = getAudioEntry();
        try {
            // Mode 0 with the range shifted by the entry's start time. For example, an entry
            // starting at 2.0 and cut(1.0, 3.0) passes start 3.0 and length 2.0. Any exception,
            // including one from perform, is printed and swallowed.
            ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(editor, entry, 0, start + entry.getStartTime(), stop - start);
            editor.getActionManager().perform(action);
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * @param f
     */
    public void setDuration(float f) {
        DocumentEditor editor = appFrame.getDocumentEditor();
        if (editor == null) {
            return;
        }
        AudioEntry[] entries = getAudioEntries();
        // Returns without acting when no audio entry is selected.
        if (entries == null || entries.length == 0) {
            return;
        }
        try {
            // Only the first selected entry changes; its start time and parent track are passed
            // back unchanged, and only the duration becomes f.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction(editor, entries[0], entries[0].getStartTime(), f, (AudioTrack) entries[0].getParent());
            editor.getActionManager().perform(action);
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    public float getVolume() {
        AudioEntry entry = getAudioEntry();
        if (entry == null) {
            // Defaults to full volume, 1, when no entry is selected.
            return 1f;
        }
        return entry.getVolume();
    }

    /**
     * @param f
     */
    public void setVolume(float f) {
        DocumentEditor editor = appFrame.getDocumentEditor();
        if (editor == null) {
            return;
        }
        AudioEntry[] entries = getAudioEntries();
        try {
            // One action applies the same volume to all selected entries, so they change together
            // in a single step.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction(editor, entries, f);
            editor.getActionManager().perform(action);
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /*****************************************************
     *  Sets the looping attribute of the AudioEntryEditor object
     * 
     * @param  b  The new looping value
     *****************************************************/
    public void setLooping(boolean b) {
        DocumentEditor editor = appFrame.getDocumentEditor();
        if (editor == null) {
            return;
        }
        AudioEntry[] entries = getAudioEntries();
        try {
            // Like setVolume, this sets looping on all selected entries in one action.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction(editor, entries, b);
            editor.getActionManager().perform(action);
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    public boolean isLooping() {
        AudioEntry entry = getAudioEntry();
        if (entry == null) {
            // Reports true when no entry is selected.
            return true;
        }
        return entry.isLooping();
    }

    /**
     * @param start
     * @param duration
     */
    public void crop(double start, double duration) {
        DocumentEditor editor = appFrame.getDocumentEditor();
        if (editor == null) {
            return;
        }
        AudioEntry entry = getAudioEntry();
        try {
            // Mode 1, with start passed as given; unlike cut, the entry's start time is not added
            // here.
            ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(editor, entry, 1, start, duration);
            editor.getActionManager().perform(action);
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    public void restore() {
        // Stops playback before anything about the entry changes.
        stopPlaying();
        DocumentEditor editor = appFrame.getDocumentEditor();
        if (editor == null) {
            return;
        }
        AudioEntry entry = getAudioEntry();
        try {
            boolean undoOkay = false;
            // Compares references, so the file action runs only when the entry's current file
            // object is not the original one.
            if (entry.getFile() != entry.getOriginalFile()) {
                ChangeFileAudioEntryAction action = new ChangeFileAudioEntryAction(editor, entry);
                editor.getActionManager().perform(action);
                undoOkay = true;
                // wait until the action has been performed
                while (action.getState() != Action.STATE_FINISHED) {
                    try {
                        // Polls every 10 ms until the file action reports STATE_FINISHED. If the
                        // sleep throws, it yields and keeps polling; this loop has no timeout.
                        Thread.sleep(10);
                    } catch (Exception x) {
                        Thread.yield();
                    }
                }
            }
            ChangeAudioEntryAction volumeAction = new ChangeAudioEntryAction(editor, entry, entry.getOriginalVolume());
            // If no file action ran, the volume action is the first step and stays
            // non-transparent. Otherwise it is marked transparent, so only the first action of a
            // restore is left non-transparent.
            if (undoOkay == false) {
                undoOkay = true;
            } else {
                volumeAction.setTransparent(true);
            }
            editor.getActionManager().perform(volumeAction);

            // Built only after the file action has finished, so the natural duration read
            // here comes from the restored file.
            ChangeAudioEntryAction durationAction = new ChangeAudioEntryAction(editor, entry, entry.getStartTime(), entry.getNaturalDuration(), (AudioTrack) entry.getParent());
            durationAction.setTransparent(true);
            // The duration action is not performed until the volume action has finished, which
            // keeps the two in order.
            while (volumeAction.getState() != Action.STATE_FINISHED) {
                try {
                    Thread.sleep(10);
                } catch (Exception x) {
                    Thread.yield();
                }
            }
            editor.getActionManager().perform(durationAction);
        } catch (Exception re) {
            re.printStackTrace();
        }
    }

    /**
     * @param node
     * @return
     */
    public boolean acceptsObject(DocumentNode node) {
        return node instanceof AudioEntry;
    }

    public boolean acceptsSelection() {
        // Requires the whole selection to be accepted by acceptsObject, passing false where
        // BackgroundFillableEditor passes true.
        return super.acceptsAllObjects(getSelectionModel().getSelection(), false);
    }
}
