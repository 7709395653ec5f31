/*
 * Edits the audio attached to the current canvas: a combo box chooses none, a recorded clip, an
 * imported file, or (on Windows) text-to-speech that reads a text object, and each choice is
 * applied as an action performed by the document editor's action manager. updateComponents
 * rebuilds both combo boxes and shows or hides controls to match the canvas's current AudioEntry;
 * it runs after each combo choice and whenever a SetAudio action is reported. A shared
 * adjustingControls counter makes the listener ignore events fired while controls are set in code.
 * Playback runs on its own thread that polls a volatile stop flag, and the last imported and last
 * recorded entries are kept as transient canvas values so switching back to a type can restore
 * them without a dialog.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleJavaAudioCaptureDialog;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.ds.DSMiddleMan;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 *	An Editor for setting the audio on an object.
 */
public class WBSoundEditor extends Editor
{
	/**
	 * Key under which an AudioEntry records whether it came from the recorder (TRUE) or from an
	 * imported file (FALSE).
	 */
	protected static final String KEY_IS_RECORDED = "isRecorded";

	/**
	 * Returns the canvas audio stored under AudioUtilities.KEY_AUDIO, or null when none is set.
	 */
	public static AudioEntry getAudioEntry(VisualComponent vc)
	{
		Object value = vc.getValue(AudioUtilities.KEY_AUDIO);
		if (value != null)
			return (AudioEntry)value;
		else
			return null;
	}

	/**
	 * A null entry or a missing flag counts as not recorded, so entries without KEY_IS_RECORDED
	 * are treated as imported files.
	 */
	public static boolean isRecorded(AudioEntry entry)
	{
		if (entry == null)
			return false;

		Boolean value = (Boolean)entry.getValue(KEY_IS_RECORDED);

		if (value == null)
			value = Boolean.FALSE;

		return value.booleanValue();
	}

	/**
	 * One listener serves every control and dispatches on the event source.
	 */
	ActionListener	actionListener =
		new ActionListener()
		{
			public void actionPerformed(final ActionEvent ae)
			{
				// Events fired while updateComponents repopulates or selects items are ignored;
				// otherwise setSelectedIndex there would re-run doNone, doRecord and the rest.
				if (adjustingControls > 0)
					return;

				final Object source = ae.getSource();

				if (source == comboBox)
				{
					AudioEntry ae2 = getAudioEntry(appFrame.getCanvas());

					if (ae2 != null)
						ae2.stopPlaying();

					//	When the type of audio changes, creating the user
					//	choice needs to be interactive so we
					//	handle the work being done inside using
					//	invokeLater() so that the AWT thread
					//	returns and the Swing UI updates can happen.
					SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
								// Indices follow populateComboBox: 0 none, 1 record, 2 file, 3
								// TTS; off Windows index 3 is the unsupported item, which does
								// nothing here.
								if (comboBox.getSelectedIndex() == 0)
								{
									//	None.

									doNone();
								}
								else
								if (comboBox.getSelectedIndex() == 1)
								{
									doRecord(false);
								}
								else
								if (comboBox.getSelectedIndex() == 2)
								{
									doBrowse(false);
								}
								else
								if ((comboBox.getSelectedIndex() == 3) && (OSTricks.usingWindows))
								{
									doTTS();
								}

								// Runs after every choice, so the panel matches the canvas even
								// when the user cancelled a dialog.
								updateComponents();
							}
						}
					);
					return;
				}

				try
				{
					if (source == browseButton)
					{
						// Button presses pass true so a new dialog replaces the current file or
						// recording instead of reusing it.
						doBrowse(true);
					}
					else
					if (source == recordButton)
					{
						doRecord(true);
					}
					else
					if (source == playButton)
					{
						AudioEntry ae2 = getAudioEntry(appFrame.getCanvas());
						if (ae2 != null)
						{
							// Playback polls in a loop until it ends, so it runs on a new thread
							// to keep the event thread free.
							Thread playThread = new Thread(playSoundRunnable);
							playThread.start();
						}
					}
					else
					if (source == stopButton)
					{
						// Ends the polling loop in playSoundRunnable at its next 100 ms check.
						stopSoundRunning = true;
						AudioEntry ae3 = getAudioEntry(appFrame.getCanvas());
						if (ae3 != null)
							ae3.stopPlaying();
					}
					else
					if (source == loopCheckbox)
					{
						doSetLoop(loopCheckbox.isSelected());
					}
					else
					if (source == ttsComboBox)
					{
						int index = ttsComboBox.getSelectedIndex();
						// A negative index means no item is selected, so no TTS entry is made.
						if (index >= 0)
							setTTSEntry(index);
					}
				}
				finally
				{
					SwingUtilities.invokeLater(
						new Runnable()
						{
							public void run()
							{
							}
						});
				}
			}
		};

	/**
	 * A counter rather than a flag, and decremented in a finally block, so nested updates unwind
	 * correctly.
	 */
	private int		adjustingControls	= 0;

	LocalizedLabel			audioLabel		= new LocalizedLabel("WBSoundEditor.SoundLabel");
	LocalizedButton			browseButton	= new LocalizedButton("WBSoundEditor.BrowseButton");
	LocalizedComboBox		comboBox		= new LocalizedComboBox("WBSoundEditor.ComboBoxTip");
	private JPanel			controllerButtons
					= new JPanel(new GridBagLayout());

	LocalizedLabel			currentLabel	= new LocalizedLabel("WBSoundEditor.CurrentLabel");

	LocalizedCheckBox		loopCheckbox	= new LocalizedCheckBox("WBSoundEditor.LoopCheckbox");

	/**
	 * Length at which TTS item text is cut; the constructor lowers it to 17 on Mac.
	 */
	private int			maxChar = 24;

	JLabel				nameLabel	=
		new JLabel()
		{
			private static final long serialVersionUID = 1L;

			// Fixing the preferred width at 10 keeps a long audio name from widening the editor;
			// the height stays the label's own.
			public Dimension getPreferredSize()
			{
				Dimension pd;

				pd = super.getPreferredSize();

				pd.width = 10;

				return pd;
			}
		};

	private LocalizedLabel	optionLabelFile =
		new LocalizedLabel("WBSoundEditor.ComboBox.FileItem",
							Tech4Learning.getIcon("wb/resources/iconSoundFile.png"), 10);

	private LocalizedLabel	optionLabelNone =
		new LocalizedLabel("WBSoundEditor.ComboBox.NoneItem",
							Tech4Learning.getIcon("wb/resources/blankIcon.png"), 10);

	private LocalizedLabel	optionLabelRecord =
		new LocalizedLabel("WBSoundEditor.ComboBox.RecordItem",
							Tech4Learning.getIcon("wb/resources/iconSoundRecord.png"), 10);

	private LocalizedLabel	optionLabelTTS =
		new LocalizedLabel("WBSoundEditor.ComboBox.TTSItem",
							Tech4Learning.getIcon("wb/resources/ttsIcon.png"), 10);

	private LocalizedLabel	optionLabelUnsupported =
		new LocalizedLabel("WBSoundEditor.ComboBox.UnsupportedItem");

	LocalizedButton			playButton		= new LocalizedButton("WBSoundEditor.PlayButton");
	/**
	 * Plays the canvas audio and waits, replaying looped non-TTS audio each time its natural
	 * duration plus 100 ms has passed. Example: a 2.5 s clip gives duration 2500 and endtime start
	 * + 2600 ms, checked every 100 ms. TTS has no duration here (-1), so it keeps running until
	 * stopSoundRunning is set.
	 */
	Runnable	playSoundRunnable	=
		new Runnable()
		{
			public void run()
			{
				AudioEntry ae;

				ae = getAudioEntry(appFrame.getCanvas());

				if (ae != null)
				{
					long start;
					boolean isTTS;
					double duration;
					double endtime;

					isTTS = ae instanceof TTSEntry;

					start = System.currentTimeMillis();

					duration = -1.0;
					if (!isTTS)
						duration = 1000.0 * AudioUtilities.getNaturalDuration(ae);
					endtime = start + duration + 100.;

					ae.play(true, System.currentTimeMillis());
					// Play is swapped for Stop while audio runs and swapped back after the loop.
					playButton.setVisible(false);
					stopButton.setVisible(true);

					stopSoundRunning = false;
					while (!stopSoundRunning)
					{
						// Looping audio restarts with play(false, ...) once the end time passes,
						// and the end time moves forward by the same duration.
						if (!isTTS && ae.isLooping())
						{
							if (endtime < System.currentTimeMillis())
							{
								start = System.currentTimeMillis();
								endtime = start + duration + 100.;

								ae.play(false, System.currentTimeMillis());
							}
						}
						else
						if (!isTTS && endtime < System.currentTimeMillis())
						{
							// Non-looping file audio ends the loop once its duration has elapsed.
							stopSoundRunning = true;
							break;
						}

						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException ie)
						{
							// An interrupt does not end playback; only stopSoundRunning does.
							Thread.yield();
						}
					}

					// Set again so the flag also reads true when the loop left by break.
					stopSoundRunning = true;
					ae.stopPlaying();

					playButton.setVisible(true);
					stopButton.setVisible(false);
				}
			}
		};
	LocalizedButton			recordButton	= new LocalizedButton("WBSoundEditor.RecordButton");
	private JPanel			redoButtons	= new JPanel(new GridBagLayout());
	LocalizedButton			stopButton		= new LocalizedButton("WBSoundEditor.StopButton");
	/**
	 * Volatile because the Swing thread writes it (Stop button, stopPlaying, acceptsSelection)
	 * while the play thread reads it.
	 */
	volatile boolean		stopSoundRunning	= false;
	LocalizedComboBox		ttsComboBox			= new LocalizedComboBox("WBSoundEditor.TTSComboBoxTip");
	/**
	 * Parallel to ttsComboBox: element i is the Long object ID of the text object shown as item i.
	 */
	Vector 				ttsIDs			= new Vector();
	LocalizedLabel			ttsLabel			= new LocalizedLabel("WBSoundEditor.TTSLabel");

	Runnable	updateRunnable	=
		new Runnable()
		{
			public void run()
			{
				updateComponents();
			}
		};

	public WBSoundEditor(WebBlenderFrame wbf)
	{
		super(wbf);

		// Any SetAudio action reported by the document manager refreshes the controls, including
		// those performed by setAudioEntry here.
		getDocumentManager().addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					Action action = (Action)ae.getSource();

					if (action instanceof SetAudio)
						updateComponents();
				}
			});

		if (OSTricks.usingMac)
			maxChar = 17;

		comboBox.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);
		recordButton.addActionListener(actionListener);
		ttsComboBox.addActionListener(actionListener);
		loopCheckbox.addActionListener(actionListener);
		playButton.addActionListener(actionListener);
		stopButton.addActionListener(actionListener);

		// Play and Stop share cell (0,0), and so do Browse and Record; only one of each pair is
		// made visible at a time.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.;
		constraints.weighty = 1.;
		constraints.fill = GridBagConstraints.BOTH;

		controllerButtons.add(playButton, constraints);
		controllerButtons.add(stopButton, constraints);

		redoButtons.add(browseButton, constraints);
		redoButtons.add(recordButton, constraints);

		comboBox.setRenderer(getLabelCellRenderer());
	}

	public boolean acceptsObject(DocumentNode node)
	{
		if (node instanceof VisualCanvas)
			return true;

		return false;
	}

	/**
	 * Stops current playback before a new audio source replaces it; a missing canvas or entry
	 * leaves nothing to stop.
	 */
	private void stopPlaying()
	{
		VisualCanvas canvas = appFrame.getCanvas();
		AudioEntry entry;

		if (canvas == null)
			return;

		entry = getAudioEntry(canvas);

		if (entry != null)
		{
			stopSoundRunning = true;
			entry.stopPlaying();
		}
	}

	/**
	 * If the canvas holds TTS, no audio, or a recording, the last imported entry remembered on the
	 * canvas is reused; if it already holds an imported file, nothing changes unless
	 * replaceExistingFile is true. With nothing to reuse the file dialog always opens, and
	 * cancelling it or failing to create the entry leaves the audio unchanged.
	 */
	private void doBrowse(boolean replaceExistingFile)
	{
		AudioEntry entry;

		stopPlaying();

		VisualCanvas canvas = appFrame.getCanvas();

		entry = getAudioEntry(canvas);

		if (((entry instanceof TTSEntry) || (entry == null)) || (isRecorded(entry)))
		{
			entry = (AudioEntry)canvas.getTransientValue("last.audio.file");
		}
		else
		{
			if ((entry != null) && (!replaceExistingFile))
				return;
		}

		if (entry == null)
			replaceExistingFile = true;

		if (replaceExistingFile)
		{
			//	Prompt the user for a soundtrack to be imported.
			File file = MiscFileDialog.openFileDialog(null, appFrame, WebBlender.SUPPORTED_AUDIO_FILES,
					Strings.Get("soundEditorAudioFilesFilter"));

			if (file == null)
			{
				return;
			}

			//	Create a new AudioEntry for the file.
			entry = ((WebBlenderFrame)appFrame).createAudioEntry(file, file.getName());
			if (entry == null)
				return;

			//	Mark this entry as having been imported, not
			//	recorded.
			entry.setValue(KEY_IS_RECORDED, Boolean.FALSE);
		}

		setAudioEntry(entry);

		// Remembered so switching back to the file option later restores it without a dialog.
		canvas.setTransientValue("last.audio.file", entry);
	}

	private void doNone()
	{
		stopPlaying();

		setAudioEntry(null);
	}

	/**
	 * Same pattern as doBrowse for recordings: a non-recorded or missing entry falls back to the
	 * last recording, an existing recording is kept unless replaceExistingRecording, and with
	 * nothing to reuse the capture dialog opens.
	 */
	private void doRecord(boolean replaceExistingRecording)
	{
		stopPlaying();

		VisualCanvas canvas = appFrame.getCanvas();
		AudioEntry ae;

		ae = getAudioEntry(canvas);

		if (((ae instanceof TTSEntry) || (ae == null)) || (!isRecorded(ae)))
		{
			ae = (AudioEntry)canvas.getTransientValue("last.audio.recorded");
		}
		else
		{
			if ((ae != null) && (!replaceExistingRecording))
				return;
		}

		if (ae == null)
			replaceExistingRecording = true;

		if (replaceExistingRecording)
		{
			//	Prompt the user for a new recording.
			try
			{
				SimpleJavaAudioCaptureDialog cap;
				File file;

				cap = new SimpleJavaAudioCaptureDialog(appFrame);
				cap.setVisible(true);

				file = cap.getFile();

				if (file == null)
					return;

				//	Create a new AudioEntry for the newly
				//	recorded file.
				ae = new AudioEntry(file);
				ae.setValue(KEY_IS_RECORDED, Boolean.TRUE);
				ae.setName(Strings.Get("WBSoundEditor.recordedAudioName"));
				ae.setLooping(false);

				//	Resample the file to the preferred recording quality.
				{
					// The roaming preference picks the resampling quality, low when unset.
					String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_LOW);

					AudioUtilities.resampleAudioEntry(ae, quality);
				}
			}
			catch (Exception e)
			{
				// Any failure during capture or resampling leaves the canvas audio unchanged.
				e.printStackTrace();
				return;
			}
		}

		setAudioEntry(ae);
		canvas.setTransientValue("last.audio.recorded", ae);
	}

	/**
	 * Sets the entry's "looping" value through a SetValueAction; a LockedException only prints its
	 * trace.
	 */
	private void doSetLoop(boolean loop)
	{
		AudioEntry ae = getAudioEntry(appFrame.getCanvas());
		DocumentEditor docEditor = appFrame.getDocumentEditor();

		try
		{
			SetValueAction action =
				new SetValueAction(docEditor, new DocumentNode[] { ae }, "looping",
							new Boolean(loop), null);

			docEditor.getActionManager().perform(action);
		}
		catch (LockedException le)
		{
			le.printStackTrace();
		}
	}

	private void doTTS()
	{
		AudioEntry ae2;

		stopPlaying();

		ae2 = getAudioEntry(appFrame.getCanvas());

		// Only switches when the audio is not already TTS, choosing the first text object;
		// setTTSEntry ignores index 0 when the list is empty.
		if (!(ae2 instanceof TTSEntry))
			setTTSEntry(0);
	}

	/**
	 * Rows of the editor layout; the null leaves the first cell of the loop row empty.
	 */
	public JComponent[][] getComponents()
	{
		return new JComponent[][]
		{
			{ audioLabel, comboBox },
			{ currentLabel, nameLabel, redoButtons },
			{ ttsLabel, ttsComboBox },
			{ null, loopCheckbox },
			{ controllerButtons }
		};
	}

	/**
	 * Unwraps a bubble to its second child and a scroll pane to its first child before reading
	 * text. Example: bubble, then scroll pane, then text box yields the text box's text; anything
	 * else yields null.
	 */
	protected String getText(DocumentNode node)
	{
		if (node instanceof VisualBubble)
		{
			//	The component containing text should be the second
			//	child of a bubble.
			node = node.getChildAt(1);
		}

		if (node instanceof VisualScrollPane)
		{
			node = node.getChildAt(0);
		}

		if (node instanceof VisualTextBox)
		{
			return ((VisualTextBox)node).getText();
		}
		else
		if (node instanceof VisualHTMLTextBox)
		{
			return ((VisualHTMLTextBox)node).getText();
		}

		return null;
	}

	/**
	 * Item order sets the indices used by the listener and by updateComponents.
	 */
	private void populateComboBox(boolean canDoTTS, boolean unsupported)
	{
		comboBox.removeAllItems();

		comboBox.addItem(optionLabelNone);
		comboBox.addItem(optionLabelRecord);
		comboBox.addItem(optionLabelFile);

		if (canDoTTS)
			comboBox.addItem(optionLabelTTS);

		if (unsupported)
			comboBox.addItem(optionLabelUnsupported);
	}

	/**
	 * Rebuilds the TTS items and ttsIDs together: each member with text adds one item, and a table
	 * adds one per cell with text. Text of maxChar or more is cut; with maxChar 24, the first 21
	 * characters plus "..." make 24.
	 */
	private void populateTTSComboBox(VisualCanvas canvas)
	{
		ttsComboBox.removeAllItems();
		ttsIDs.clear();

		//	Text-to-speech is only offered on Windows.
		if (!OSTricks.usingWindows)
		{
			return;
		}

		if (canvas != null)
		{
			VisualMember[]	members = canvas.getMembers();

			for (int i = 0; i < members.length; i++)
			{
				VisualMember member = members[i];
				String text = getText(member);
				VisualMember[] textObjects = null;

				if (text != null)
				{
					textObjects = new VisualMember[1];
					textObjects[0] = member;
				}
				else
				if (member instanceof VisualTable)
				{
					Vector textObjectList = new Vector();

					DocumentNode[] cells = ((VisualTable)member).getChildArray();

					for (int j = 0; j < cells.length; j++)
					{
						DocumentNode cell = cells[j];

						text = getText(cell);
						if (text != null)
							textObjectList.add(cell);
					}

					if (textObjectList.size() > 0)
					{
						textObjects = (VisualMember[])
							textObjectList.toArray(new VisualMember[textObjectList.size()]);
					}
				}

				for (int j = 0;
					(textObjects != null) && (j < textObjects.length);
					j++)
				{
					text = getText(textObjects[j]);

					if (text.length() >= maxChar)
						text = text.substring(0, maxChar - 3) + "...";

					ttsComboBox.addItem(text);

					long ttsid = textObjects[j].getID();

					ttsIDs.add(new Long(ttsid));
				}
			}
		}
	}

	/**
	 *	Sets the given AudioEntry on the current canvas.
	 */
	public void setAudioEntry(AudioEntry audioEntry)
	{
		try
		{
			// Performed with the editor's eventKey; a null audioEntry removes the canvas audio.
			SetAudio	action =
				new SetAudio(null, new Object[] { appFrame.getCanvas() },
						getDocumentEditor().getSelectionModel(), audioEntry, eventKey);

			getDocumentEditor().getActionManager().perform(action);
		}
		catch (LockedException le)
		{
			le.printStackTrace();
		}
	}

	private void setTTSEntry(int index)
	{
		VisualCanvas canvas;
		DocumentNode node;
		String text;

		// An index beyond ttsIDs is ignored, e.g. index 0 when the list is empty.
		if (index >= ttsIDs.size())
			return;

		canvas = appFrame.getCanvas();
		long ttsid = ((Long)ttsIDs.get(index)).longValue();

		node = canvas.getDocument().getObjectID(ttsid);

		text = getText(node);

		if (text != null)
		{
			TTSEntry	ent;

			ent = new TTSEntry();

			// The entry refers to the text object by its ID within the document rather than
			// holding the text.
			ent.setTextBoxRoot(canvas.getDocument());
			ent.setLooping(false);
			ent.setTextBoxID(node.getID());

			setAudioEntry(ent);
		}
		else
			throw(new IllegalArgumentException(Strings.Get("soundEditorTTSTextObjectError") +
								node.getClass()));
	}

	public boolean acceptsSelection()
	{
		// Resets the stop flag on each check; the editor applies only when every selected object
		// is a canvas and the master list is hidden.
		stopSoundRunning = false;

		return (acceptsAllInSelection(true) &&
			(!((WebBlenderFrame)appFrame).isMasterListVisible()));
	}

	public void updateComponents()
	{
		AudioEntry ae;

		// Raised so the listener ignores the change events fired below.
		adjustingControls++;

		try
		{
			VisualCanvas canvas;
			boolean wantTTS;
			boolean showOSXError;

			// Off Windows an existing TTS entry is shown as the unsupported item at index 3.
			showOSXError = !OSTricks.usingWindows;

			wantTTS = OSTricks.usingWindows;

			loopCheckbox.setVisible(false);

			canvas = appFrame.getCanvas();

			populateTTSComboBox(canvas);

			ae = canvas != null ? getAudioEntry(canvas) : null;

			if (ae instanceof TTSEntry)
			{
				if (wantTTS)
				{
					populateComboBox(wantTTS, showOSXError);
					comboBox.setSelectedIndex(3);
					ttsLabel.setVisible(true);
					ttsComboBox.setVisible(true);
					controllerButtons.setVisible(true);

					ttsComboBox.setEnabled(ttsIDs.size() > 0);

					int index;
					TTSEntry ent = (TTSEntry)ae;
					long id = ent.getTextBoxID();
					index = ttsIDs.indexOf(new Long(id));
					if (index != -1)
						ttsComboBox.setSelectedIndex(index);
					else
						ttsComboBox.setSelectedIndex(-1);

				}
				else
				{
					populateComboBox(wantTTS, showOSXError);
					ttsLabel.setVisible(false);
					ttsComboBox.setVisible(false);
					controllerButtons.setVisible(false);
				}

				// Index 3 is the TTS item on Windows and the unsupported item elsewhere.
				comboBox.setSelectedIndex(3);
				currentLabel.setVisible(false);
				nameLabel.setVisible(false);
				redoButtons.setVisible(false);

				loopCheckbox.setSelected(ae.isLooping());
			}
			else
			{
				populateComboBox(wantTTS, false);
				ttsLabel.setVisible(false);
				ttsComboBox.setVisible(false);

				if (ae != null)
				{
					if (isRecorded(ae))
					{
						comboBox.setSelectedIndex(1);
						browseButton.setVisible(false);
						recordButton.setVisible(true);
					}
					else
					{
						comboBox.setSelectedIndex(2);
						browseButton.setVisible(true);
						recordButton.setVisible(false);
					}

					nameLabel.setText(ae.getName());
					currentLabel.setVisible(true);
					nameLabel.setVisible(true);
					redoButtons.setVisible(true);
					loopCheckbox.setSelected(ae.isLooping());

					// Play and Stop appear only when QTMiddleMan or DSMiddleMan reports working.
					controllerButtons.setVisible((QTMiddleMan.isQTJavaWorking()) || (DSMiddleMan.isDSJavaWorking()));
				}
				else
				{
					currentLabel.setVisible(false);
					nameLabel.setVisible(false);
					redoButtons.setVisible(false);
					controllerButtons.setVisible(false);
				}
			}
		}
		finally
		{
			adjustingControls--;
		}
	}
}
