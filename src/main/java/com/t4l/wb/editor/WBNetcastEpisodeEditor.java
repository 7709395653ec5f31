/*
 * Edits the name and description of the episode selected in a netcast channel, shown in the
 * inspector as one panel. SimplePanel's constructor builds the controls and stores them in the
 * outer editor's fields, which updateComponents and the document listener then use. Typing flows
 * through the shared document listener into setName or setDescription. updateComponents flows the
 * other way, copying the selected episode's text into the boxes while the shared adjustingControls
 * counter keeps the listeners from writing it back.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.NetcastEpisodeEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class WBNetcastEpisodeEditor extends NetcastEpisodeEditor {
	protected static int MINIMUM_TEXT_FIELD_COLUMNS=5;
	/**
	 * Lays the controls out in one GridBag column: name label, name box, description label,
	 * scrolling description area, then a row holding the delete button.
	 */
	class SimplePanel extends JPanel implements Localizable {
		public SimplePanel() {
			super(new GridBagLayout());
			nameBox=new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
			nameBox.setToolTipText(Strings.Get("netcastEpisodeEditorNameTooltip"));
			// documentListener is an outer field initializer, which has already run because this
			// panel is built in the outer constructor body after super returns.
			nameBox.getDocument().addDocumentListener(documentListener);
			nameLabel=new JLabel(Strings.Get("netcastEpisodeEditorName"));
			descriptionLabel=new JLabel(Strings.Get("netcastEpisodeEditorDescription"));
			descriptionBox=new JTextArea();
			descriptionBox.setRows(5);
			descriptionBox.setToolTipText(Strings.Get("netcastEpisodeEditorDescriptionTooltip"));
			descriptionBox.getDocument().addDocumentListener(documentListener);
			descriptionBox.setLineWrap(true);
			descriptionBox.setWrapStyleWord(true);
			descriptionBox.setFont(nameBox.getFont());
			JScrollPane scrollPane=new JScrollPane(descriptionBox,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// A preferred width of 5 keeps the scroll pane from asking for the width of its text,
			// so the fill and weights decide its real size.
			scrollPane.setPreferredSize(new Dimension(5,scrollPane.getPreferredSize().height));
			deleteEpisode=new JButton(Strings.Get("netcastChannelEditorDeleteEpisodeButton"));
			deleteEpisode.setToolTipText(Strings.Get("netcastChannelEditorDeleteEpisodeTooltip"));
			// actionListener is a field of this panel, so its initializer has run before this
			// constructor body and the listener is not null here.
			deleteEpisode.addActionListener(actionListener);
			GridBagConstraints constraints=new GridBagConstraints();
			constraints.fill=GridBagConstraints.NONE;
			constraints.gridx=0;
			constraints.gridy=0;
			constraints.weightx=1;
			constraints.weighty=0;
			constraints.anchor=GridBagConstraints.WEST;
			constraints.insets=Editor.normalInsets;
			add(nameLabel,constraints);
			constraints.fill=GridBagConstraints.HORIZONTAL;
			constraints.weightx=0;
			constraints.gridy++;
			add(nameBox,constraints);
			constraints.fill=GridBagConstraints.NONE;
			constraints.gridy++;
			constraints.weightx=1;
			add(descriptionLabel,constraints);
			constraints.weightx=0;
			constraints.fill=GridBagConstraints.BOTH;
			constraints.gridy++;
			// weighty 1 lets this row take extra vertical space, so the description area grows
			// with the inspector.
			constraints.weighty=1;
			add(scrollPane,constraints);
			JPanel weePanel=new JPanel();
			weePanel.setLayout(new BoxLayout(weePanel,BoxLayout.LINE_AXIS));
			weePanel.add(deleteEpisode);
			constraints.gridy++;
			constraints.anchor=GridBagConstraints.CENTER;
			constraints.fill=GridBagConstraints.NONE;
			add(weePanel,constraints);
		}

		ChangeListener changeListener=new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if(adjustingControls>0)return;
			}
		};

		ActionListener actionListener=new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ignores clicks during programmatic updates, and holds the counter up while
				// removing the episode so listeners fired by the removal return at once.
				if(adjustingControls>0)return;
				++adjustingControls;
				Object src=e.getSource();
				if(src==deleteEpisode) {
					removeEpisode();
				}
				--adjustingControls;
			}
		};
		@Override
		public void updateLocale(Locale locale) {
			// The shared string table's locale is switched first so every Strings.Get below
			// returns text in the new locale.
			Strings.getDefaultStrings().setLocale(locale);
			nameBox.setToolTipText(Strings.Get("netcastEpisodeEditorNameTooltip"));
			descriptionBox.setToolTipText(Strings.Get("netcastEpisodeEditorDescriptionTooltip"));
			nameLabel.setText(Strings.Get("netcastEpisodeEditorName"));
			descriptionLabel.setText(Strings.Get("netcastEpisodeEditorDescription"));
			deleteEpisode.setText(Strings.Get("netcastChannelEditorDeleteEpisodeButton"));
			deleteEpisode.setToolTipText(Strings.Get("netcastChannelEditorDeleteEpisodeTooltip"));
		}

		public void updatePanel() {
			++adjustingControls;
			--adjustingControls;
		}
	}
	SimplePanel simplePanel;
	/**
	 * Counts nested programmatic updates; any value above zero makes the listeners return at once.
	 * Each increment is paired with a decrement in the same method.
	 */
	int adjustingControls=0;
	JTextField nameBox;
	JTextArea descriptionBox;
	JButton deleteEpisode;
	JLabel nameLabel;
	JLabel descriptionLabel;

	/**
	 * Sends every edit in either box to the model as the box's whole current text, not just the
	 * changed range.
	 */
	DocumentListener documentListener=new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			if(adjustingControls>0)return;
			Object src=e.getDocument();
			if(src==nameBox.getDocument()) {
				setName(nameBox.getText());
			} else if(src==descriptionBox.getDocument()) {
				setDescription(descriptionBox.getText());
			}
		};
	};
	
	public WBNetcastEpisodeEditor(ApplicationFrame appFrame) {
		super(appFrame);
		simplePanel=new SimplePanel();
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][]{{simplePanel}};
	}

	@Override
	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(simplePanel,0,true);
		return true;
	}

	@Override
	public void updateComponents() {
		super.updateComponents();
		// Raised before the boxes are filled so the document events fired by setText do not send
		// the same text back through setName and setDescription.
		++adjustingControls;
		// The leading selection may be the channel itself or the netcast owning it; anything else,
		// or a channel with no selected episode, leaves the boxes showing their previous text.
		Object obj=selectionModel.getLeadingSelection();
		VisualNetcastChannel channel=null;
		if(obj instanceof VisualNetcastChannel) {
			channel=(VisualNetcastChannel)obj;
		}else if(obj instanceof VisualNetcast) {
			channel=((VisualNetcast)obj).getChannel();
		}
		if(channel!=null) {
			VisualNetcastEpisode episode=channel.getSelectedEpisode();
			if (episode != null) {
				updateText(nameBox,episode.getName());
				updateText(descriptionBox,episode.getDescription());
			}
		}
		--adjustingControls;
	}

	/**
	 * Replaces a control's text only when it differs; for example, with "Intro" shown and "Intro"
	 * passed, nothing is set and no document event fires. A null text clears the control.
	 */
	protected void updateText(JTextComponent textComponent,String text) {
		if(text==null) {
			textComponent.setText(null);
			return;
		}
		if(!text.equals(textComponent.getText())) {
			textComponent.setText(text);
		}
	}
}
