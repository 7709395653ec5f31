/*
 * Edits a podcast channel from two Swing panels that share one set of listeners: a compact panel
 * placed in the inspector, and a fuller detailed panel opened as a subpanel from its Details
 * button. updateComponents copies the selected channel into the controls of both panels. A shared
 * document listener and the action listeners push user edits back through the inherited setters.
 * The adjustingControls counter is raised while controls are filled from the channel or while an
 * action runs, so the listeners ignore the text events those changes cause. Episodes come from a
 * file dialog or from an audio recording, which is resampled and, when it is WAV and the
 * preference allows it, converted to MOV before being added.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorGridBagLayout;
import com.obberex.inspector.InspectorLayout;
import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleJavaAudioCaptureDialog;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.NetcastChannelEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.online.K12Share;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.AudioMovWriter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * An editor for podcasts (a.k.a. netcasts)
 */
public class WBNetcastChannelEditor extends NetcastChannelEditor {
    
    // This is the min number of columns defined for editors text (1 line) boxes
    protected static int MINIMUM_TEXT_FIELD_COLUMNS = 5;
    
    /**
     * Shared by every instance and loaded once from a resource path relative to Application; it is
     * shown beside the K12Share radio button on both panels.
     */
    protected static final ImageIcon k12ShareIcon = ImageUtilities.getIcon(Application.class.getResource("io/location/cloud/resources/iconK12Share16.png"));
    
    /**
     * Compact panel returned by getComponents and added to the inspector; its Details button opens
     * detailedPanel.
     */
    SimplePanel simplePanel;
    /**
     * Holds every channel field; it is shown through showSubpanel rather than placed in the
     * inspector.
     */
    DetailedPanel detailedPanel;
    // while greater than zero, edits in the controls are not pushed back to the channel
    int adjustingControls = 0;
    
    /**
     * Field initializers, including alertIcon and documentListener, run before this body, so both
     * panels can use them while they build. The document listener compares against boxes from both
     * panels, so both must exist before any text edit reaches it.
     */
    public WBNetcastChannelEditor(ApplicationFrame appFrame) {
        super(appFrame);
        simplePanel = new SimplePanel();
        detailedPanel = new DetailedPanel();
    }
    
    /**
     * Adds a file as a new episode of the current channel; a null channel or a null file does
     * nothing. When giveName is true, as for recordings, the episode gets the localized default
     * recorded name and description. Failures while building or adding the episode are printed and
     * dropped, so the caller gets no signal.
     */
    public void addEpisode(File f, boolean giveName) {
        VisualNetcastChannel channel = getChannel();
        if (channel == null)
            return;
        if (f != null) {
            // A file that the podcast file filter rejects gets a warning naming the file, but it
            // is still added below.
            if (showediTunesWarning == false && !Tech4Learning.getPodcastFileFilter().accept(f)) {
                MessageDialog.showWarningDialog(appFrame, Strings.Get("netcastChannelEditorITunesUnavailable", f.getName()), "iTunes.podast.warning");
            }
            try {
                VisualNetcastEpisode ep = new VisualNetcastEpisode(f);
                if (giveName) {
                    ep.setName(Strings.Get("netcastChannelEditorRecordedEpisodeName"));
                    ep.setDescription(Strings.Get("netcastChannelEditorRecordedEpisodeDescription"));
                }
                addEpisode(channel, ep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only the simple panel is exposed as a component; the detailed panel is reached through its
     * Details button.
     */
    @Override
    public JComponent[][] getComponents() {
        return new JComponent[][] {{ simplePanel }};
    }
    
    @Override
    public boolean addToInspector(InspectorLayout layout) {
        layout.addRow(simplePanel, 2, true);
        return true;
    }
    
    /**
     * Refreshes both panels from the leading selection, which may be the channel itself or a
     * netcast whose channel is used. Any exception inside is swallowed, and the controls stay as
     * far as the refresh got.
     */
    @Override
    public void updateComponents() {
        super.updateComponents();
        
        // This is a counter rather than a flag, so it nests correctly when an action handler that
        // has already raised it calls this method, as the Details button does.
        adjustingControls++;
        VisualNetcastChannel channel = null;
        try {
            Object o = selectionModel.getLeadingSelection();
            if (o instanceof VisualNetcastChannel) {
                channel = (VisualNetcastChannel)o;
            } else if (o instanceof VisualNetcast) {
                channel =((VisualNetcast)o).getChannel();
            }
            if (channel != null) {
                // Name and link each have a box on both panels, so both copies are set from the
                // same value.
                updateText(simpleNameBox, channel.getName());
                updateText(detailedNameBox, channel.getName());
                updateText(authorBox, channel.getAuthor());
                updateText(copyrightBox, channel.getCopyright());
                updateText(descriptionBox, channel.getDescription());
                updateText(simpleLinkBox, channel.getNetcastLink());
                updateText(detailedLinkBox, channel.getNetcastLink());
                updateText(emailBox, channel.getEmail());
                updateText(pubDateBox, channel.getPubDate());
                
                // updating selectors for publish-to destination (e.g. K12Share, Web (default))
                boolean isK12Share = channel.getPublishType().equals("K12_SHARE");
                // setSelected fires no action event, so setting the radio buttons here does not
                // call setPublishType.
                simplePublishToK12ShareOption.setSelected(isK12Share);
                detailedPublishToK12ShareOption.setSelected(isK12Share);
                simplePublishToWebOption.setSelected(!isK12Share);
                detailedPublishToWebOption.setSelected(!isK12Share);
                String l = channel.getNetcastLink();
                // The missing-link alert shows only for web publishing with no link. For example,
                // type WEB with link "" shows it, while type K12_SHARE with an empty link hides
                // it.
                boolean test = (!isK12Share) && ((l == null) || (l.length() == 0));
                simpleLinkAlert.setVisible(test);
                detailedLinkAlert.setVisible(test);
            } else {
                simpleLinkAlert.setVisible(false);
                detailedLinkAlert.setVisible(false);
            }
        } catch (Exception ex) {
        }
        adjustingControls--;
    }
    
    /**
     * Writes the text only when it differs from what the box holds, so a refresh with unchanged
     * values fires no document events and leaves the caret where it is. A null text always clears
     * the box.
     */
    protected void updateText(JTextComponent textComponent, String text) {
        if (text == null) {
            textComponent.setText(null);
            return;
        }
        if (!text.equals(textComponent.getText()))
            textComponent.setText(text);
    }
    
    /**
     * Warning icon shared by the missing-link labels on both panels; as a field initializer it
     * exists before the panels are built.
     */
    ImageIcon alertIcon = Tech4Learning.getIcon("wb/resources/iconWarning.png");
    JButton details;
    JButton addEpisode;
    JButton recordEpisode;
    
    /**
     * These controls are created by the two inner panel constructors and read by updateComponents,
     * the listeners and updateLocale. Each simple/detailed pair shows the same channel value on
     * its own panel.
     */
    JTextField simpleNameBox;
    JTextField detailedNameBox;
    JTextField authorBox;
    JTextField copyrightBox;
    JTextArea descriptionBox;
    
    JRadioButton simplePublishToK12ShareOption;
    JRadioButton simplePublishToWebOption;
    JTextField simpleLinkBox;
    
    JRadioButton detailedPublishToK12ShareOption;
    JRadioButton detailedPublishToWebOption;
    JTextField detailedLinkBox;
    
    JTextField emailBox;
    JTextField pubDateBox;
    
    JLabel simpleLinkAlert;
    JLabel detailedLinkAlert;
    
    /**
     * Make a small panel which holds two components side by side
     */
    private JPanel makeWeePanel(JComponent left, JComponent right) {
        // A line-axis BoxLayout keeps the two components on one row in the order given, left
        // first.
        JPanel weePanel = new JPanel();
        weePanel.setLayout(new BoxLayout(weePanel, BoxLayout.LINE_AXIS));
        weePanel.add(left);
        weePanel.add(right);
        return weePanel;
    }
    
    /**
     * Inspector panel with the name, the publish destination or link, the Details button and the
     * episode buttons. Its constructor assigns outer-class fields that updateComponents and the
     * document listener depend on.
     */
    class SimplePanel extends JPanel implements Localizable {
        
        public SimplePanel() {
            super(new GridBagLayout());
            simpleNameBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            simpleNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            // Edits go to the shared outer documentListener, which tells the boxes apart by their
            // document.
            simpleNameBox.getDocument().addDocumentListener(documentListener);
            nameLabel = new LocalizedLabel("netcastChannelEditorName");
            // With K12Share enabled, the label heads a choice of destinations; otherwise only a
            // link is offered, so the label names the link instead.
            if (K12Share.isEnabled()) {
                publishToLabel = new LocalizedLabel("netcastChannelEditorPublishTo");
            } else {
                publishToLabel = new LocalizedLabel("netcastChannelEditorLink");
            }
            simpleLinkBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            simpleLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
            simpleLinkBox.getDocument().addDocumentListener(documentListener);

            simplePublishToK12ShareOption = new LocalizedRadioButton("netcastChannelEditorK12Share");
            simplePublishToK12ShareOption.setToolTipText("netcastChannelEditorK12ShareTooltip");
            simplePublishToK12ShareOption.addActionListener(actionListener);
            JLabel simplePublishToK12ShareLabel = new JLabel(k12ShareIcon);
            simplePublishToK12ShareLabel.setToolTipText(Strings.Get("netcastChannelEditorK12ShareTooltip"));
            // Clicking the icon works like clicking the radio button: it selects the button and
            // fires the same action listener.
            simplePublishToK12ShareLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    simplePublishToK12ShareOption.doClick();
                }
            });
            simpleLinkAlert = new JLabel(alertIcon);
            simpleLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));
            simplePublishToWebOption = new LocalizedRadioButton("netcastChannelEditorWeb", false);
            simplePublishToWebOption.setToolTipText("netcastChannelEditorWebTip");
            simplePublishToWebOption.addActionListener(actionListener);
            // Grouping the two radio buttons keeps at most one of them selected.
            ButtonGroup publishToGroup = new ButtonGroup();
            publishToGroup.add(simplePublishToK12ShareOption);
            publishToGroup.add(simplePublishToWebOption);
            
            details = new JButton(Strings.Get("netcastChannelEditorDetails"));
            details.setToolTipText(Strings.Get("netcastChannelEditorDetailsTooltip"));
            installEventKeyListeners(details);
            details.addActionListener(actionListener);
            addEpisode = new JButton(Strings.Get("netcastChannelEditorAddEpisodeButton"));
            addEpisode.setToolTipText(Strings.Get("netcastChannelEditorAddEpisodeTooltip"));
            addEpisode.addActionListener(actionListener);
            recordEpisode = new JButton(Strings.Get("netcastChannelEditorRecordEpisodeButton"));
            recordEpisode.setToolTipText(Strings.Get("netcastChannelEditorRecordEpisodeTooltip"));
            recordEpisode.addActionListener(actionListener);
            recordEpisode = new JButton(Strings.Get("netcastChannelEditorRecordEpisodeButton"));
            recordEpisode.setToolTipText(Strings.Get("netcastChannelEditorRecordEpisodeTooltip"));
            recordEpisode.addActionListener(actionListener);
            
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(nameLabel, 2, false);
            layout.addRow(simpleNameBox, 2, true);
            layout.addGap();
            // The destination rows depend on the same K12Share check that chose the label text
            // above.
            if (K12Share.isEnabled()) {
                layout.addRow(publishToLabel, 2, false);
                layout.addRow(makeWeePanel(simplePublishToK12ShareOption, simplePublishToK12ShareLabel), 2, false);
                layout.addRow(makeWeePanel(simplePublishToWebOption, simpleLinkAlert), 2, false);
            } else {
                // Without K12Share there are no radio buttons, and the alert sits before the link
                // label on one row.
                layout.addRow(makeWeePanel(simpleLinkAlert, publishToLabel), 2, false);
            }
            layout.addRow(simpleLinkBox, 2, true);
            
            layout.addGap();
            layout.addRow(details, 4, false);
            layout.addGap();
            // The add and record buttons share one row.
            JPanel weePanel = makeWeePanel(addEpisode, recordEpisode);
            layout.addRow(weePanel, 0, false);
        }
        
        /**
         * Handles every button on this panel. It does nothing while the counter is raised, and it
         * raises the counter itself so that document events from its own work, such as a refresh,
         * are not treated as user edits. The finally block restores the count even when a branch
         * throws.
         */
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjustingControls > 0)
                    return;
                adjustingControls++;
                try {
                    Object src = e.getSource();
                    if (src == details) {
                        // Refreshing first means the detailed panel opens with the channel's
                        // current values.
                        updateComponents();
                        updatePanel();
                        showSubpanel(detailedPanel, "netcastChannelEditor");
                    } else if (src == recordEpisode) {
                        try {
                            // The recorded file is read once setVisible returns; a null file means
                            // there is nothing to add.
                            SimpleJavaAudioCaptureDialog cap = new SimpleJavaAudioCaptureDialog(appFrame);
                            cap.setVisible(true);
                            File f = cap.getFile();
                            if (f != null) {
                                // Recording quality comes from the roaming preferences and falls
                                // back to the low-quality value.
                                String quality = PreferenceManager.roaming.getString("sound.recording", AudioUtilities.VALUE_QUALITY_LOW);
                                AudioEntry audioEntry = new AudioEntry(f);
                                AudioUtilities.resampleAudioEntry(audioEntry, quality);
                                String suffix = MiscIO.getSuffix(audioEntry.getFile().getName(), true);
                                // Conversion is on by default and applies only when the resampled
                                // file has a wav or wave suffix; the sound is written to a new
                                // temporary file with the mov suffix, and the entry is pointed at
                                // it.
                                if (PreferenceManager.roaming.getBoolean("convertRecordedPodcastToMovies", true)
                                    && (suffix.equals("wav") || suffix.equals("wave"))) {
                                    String name = MiscIO.getFileNameWithoutSuffix(audioEntry.getFile());
                                    try {
                                        File movFile = FileManager.createTempFile(-1L, null, name, "mov", false);
                                        AudioMovWriter.convertWave(audioEntry.getFile(), movFile);
                                        audioEntry.setFile(movFile);
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                                // The file is read back from the entry because resampling or
                                // conversion may have replaced it.
                                f = audioEntry.getFile();
                                addEpisode(f, true);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else if (src == addEpisode) {
                        // A null result from the dialog is ignored by addEpisode.
                        File f = MiscFileDialog.openFileDialog(null, appFrame, null, Strings.Get("netcastChannelEditorFileDialogTitle"), Strings.Get("netcastChannelEditorSupportedFiles"));
                        addEpisode(f, false);
                    } else if (src == simplePublishToK12ShareOption || src == simplePublishToWebOption) {
                        // Both radio buttons route here; the choice is read from the K12Share
                        // button after the click has updated the group.
                        setPublishType(simplePublishToK12ShareOption.isSelected() ? "K12_SHARE" : "WEB");
                    }
                } finally {
                    adjustingControls--;
                }
            }
        };
        
        public void updatePanel() {
            adjustingControls++;
            adjustingControls--;
        }
        
        /**
         * Switches the shared default strings to the new locale, then reads every text and tooltip
         * again; the localized label and radio buttons are given the locale instead.
         */
        public void updateLocale(Locale locale) {
            Strings.getDefaultStrings().setLocale(locale);
            simpleNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            nameLabel.setText(Strings.Get("netcastChannelEditorName"));
            publishToLabel.setLocale(locale);
            simplePublishToK12ShareOption.setLocale(locale);
            simplePublishToWebOption.setLocale(locale);
            simpleLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
            details.setText(Strings.Get("netcastChannelEditorDetails"));
            details.setToolTipText(Strings.Get("netcastChannelEditorDetailsTooltip"));
            addEpisode.setText(Strings.Get("netcastChannelEditorAddEpisodeButton"));
            addEpisode.setToolTipText(Strings.Get("netcastChannelEditorAddEpisodeTooltip"));
            recordEpisode.setText(Strings.Get("netcastChannelEditorRecordEpisodeButton"));
            recordEpisode.setToolTipText(Strings.Get("netcastChannelEditorRecordEpisodeTooltip"));
            simpleLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));
        }
        
        /**
         * Assigned in the constructor and kept so updateLocale can relabel them.
         */
        JLabel nameLabel;
        JLabel publishToLabel;
    }
    
    /**
     * Shared by every text box on both panels. Inserts and removals are forwarded to changedUpdate
     * so that every kind of text change is handled the same way, and the source is found by
     * comparing documents.
     */
    DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            changedUpdate(e);
        }
        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }
        public void changedUpdate(DocumentEvent e) {
            // Skips events caused by updateComponents or by an action in progress, so only user
            // typing reaches the channel setters.
            if (adjustingControls > 0)
                return;
            Object src = e.getDocument();
            if (src == simpleNameBox.getDocument()) {
                // Mirroring into the detailed box fires that box's own document events, which
                // re-enter this listener through the detailedNameBox branch. The setName call
                // after it leaves the simple box's text as the final name.
                detailedNameBox.setText(simpleNameBox.getText());
                setName(simpleNameBox.getText());
            } else if (src == detailedNameBox.getDocument()) {
                setName(detailedNameBox.getText());
            } else if (src == authorBox.getDocument()) {
                setAuthor(authorBox.getText());
            } else if (src == copyrightBox.getDocument()) {
                setCopyright(copyrightBox.getText());
            } else if (src == descriptionBox.getDocument()) {
                setDescription(descriptionBox.getText());
            } else if (src == simpleLinkBox.getDocument()) {
                // Typing a link implies web publishing. For example, with K12_SHARE selected,
                // typing "h" first sets the type to WEB and then sets the link to "h".
                if (simplePublishToK12ShareOption.isSelected()) {
                    setPublishType("WEB");
                }
                setNetcastLink(simpleLinkBox.getText());
            } else if (src == detailedLinkBox.getDocument()) {
                // This branch also checks the simple panel's K12Share button, which
                // updateComponents keeps in step with the detailed one.
                if (simplePublishToK12ShareOption.isSelected()) {
                    setPublishType("WEB");
                }
                setNetcastLink(detailedLinkBox.getText());
            } else if (src == emailBox.getDocument()) {
                setEmail(emailBox.getText());
            } else if (src == pubDateBox.getDocument()) {
                setPubdate(pubDateBox.getText());
            }
        }
    };
    
    /**
     * Form for every channel field, shown as a subpanel. As a SaveablePanel it has nothing to load
     * and never reports itself dirty, because edits go to the channel as they are typed; save only
     * refreshes the controls and returns false.
     */
    class DetailedPanel extends SaveablePanel implements Localizable {
        
        public DetailedPanel() {
            this.setLayout(new GridBagLayout());
            setBorder(new EmptyBorder(5, 5, 5, 5));
            nameLabel = new JLabel(Strings.Get("netcastChannelEditorName"));
            authorLabel = new JLabel(Strings.Get("netcastChannelEditorAuthor"));
            copyrightLabel = new JLabel(Strings.Get("netcastChannelEditorCopyright"));
            descriptionLabel = new JLabel(Strings.Get("netcastChannelEditorDescription"));
            if (K12Share.isEnabled()) {
                publishToLabel = new LocalizedLabel("netcastChannelEditorPublishTo");
            } else {
                publishToLabel = new LocalizedLabel("netcastChannelEditorLink");
            }
            emailLabel = new JLabel(Strings.Get("netcastChannelEditorEmail"));
            pubDateLabel = new JLabel(Strings.Get("netcastChannelEditorPubDate"));
            
            detailedNameBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            detailedNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            detailedNameBox.getDocument().addDocumentListener(documentListener);

            authorBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            authorBox.setToolTipText(Strings.Get("netcastChannelEditorAuthorTooltip"));
            authorBox.getDocument().addDocumentListener(documentListener);

            copyrightBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            copyrightBox.setToolTipText(Strings.Get("netcastChannelEditorCopyrightTooltip"));
            copyrightBox.getDocument().addDocumentListener(documentListener);

            // Multi-line description area of five rows that wraps at word boundaries and uses the
            // name box's font.
            descriptionBox = new JTextArea();
            descriptionBox.setRows(5);
            descriptionBox.setToolTipText(Strings.Get("netcastChannelEditorDescriptionTooltip"));
            descriptionBox.getDocument().addDocumentListener(documentListener);
            descriptionBox.setLineWrap(true);
            descriptionBox.setWrapStyleWord(true);
            descriptionBox.setFont(detailedNameBox.getFont());
            // A preferred width of 5 keeps the scroll pane's width from following its text, so the
            // layout decides the width while the pane keeps its own preferred height.
            JScrollPane scrollPane = new JScrollPane(descriptionBox, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setPreferredSize(new Dimension(5, scrollPane.getPreferredSize().height));

            detailedLinkBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            detailedLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
            detailedLinkBox.getDocument().addDocumentListener(documentListener);
            
            detailedPublishToK12ShareOption = new LocalizedRadioButton("netcastChannelEditorK12Share");
            detailedPublishToK12ShareOption.setToolTipText("netcastChannelEditorK12ShareTooltip");
            // The detailed radio buttons use their own listener instead of the simple panel's.
            detailedPublishToK12ShareOption.addActionListener(publishToActionListener);
            JLabel detailedPublishToK12ShareIcon = new JLabel(k12ShareIcon);
            detailedPublishToK12ShareIcon.setToolTipText(Strings.Get("netcastChannelEditorK12ShareTooltip"));
            detailedPublishToK12ShareIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    detailedPublishToK12ShareOption.doClick();
                }
            });
            
            detailedPublishToWebOption = new LocalizedRadioButton("netcastChannelEditorWeb", false);
            detailedPublishToWebOption.setToolTipText("netcastChannelEditorWebTip");
            detailedPublishToWebOption.addActionListener(publishToActionListener);

            ButtonGroup publishToGroup = new ButtonGroup();
            publishToGroup.add(detailedPublishToK12ShareOption);
            publishToGroup.add(detailedPublishToWebOption);
            
            detailedLinkAlert = new JLabel(alertIcon);
            detailedLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));
            
            emailBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            emailBox.setToolTipText(Strings.Get("netcastChannelEditorEmailTooltip"));
            emailBox.getDocument().addDocumentListener(documentListener);

            pubDateBox = new LocalizedTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            pubDateBox.setToolTipText(Strings.Get("netcastChannelEditorPubDateTooltip"));
            pubDateBox.getDocument().addDocumentListener(documentListener);
            
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            GridBagConstraints gridBagConstraints = new GridBagConstraints();

            layout.addRow(nameLabel, 2, false);
            layout.addRow(detailedNameBox, 2, true);
            
            // With K12Share enabled, the destination block is set off by gaps; otherwise the alert
            // and the link label share one row, as on the simple panel.
            if (K12Share.isEnabled()) {
                layout.addGap();
                layout.addRow(publishToLabel, 2, false);
                layout.addRow(makeWeePanel(detailedPublishToK12ShareOption, detailedPublishToK12ShareIcon), 2, false);
                layout.addRow(makeWeePanel(detailedPublishToWebOption, detailedLinkAlert), 2, false);
                layout.addRow(detailedLinkBox, 2, true);
                layout.addGap();
            } else {
                layout.addRow(makeWeePanel(detailedLinkAlert, publishToLabel), 2, false);
                layout.addRow(detailedLinkBox, 2, true);
            }
            
            layout.addRow(authorLabel, 2, false);
            layout.addRow(authorBox, 2, true);

            layout.addRow(emailLabel, 2, false);
            layout.addRow(emailBox, 2, true);

            layout.addRow(pubDateLabel, 2, false);
            layout.addRow(pubDateBox, 2, true);

            layout.addRow(copyrightLabel, 2, false);
            layout.addRow(copyrightBox, 2, true);

            layout.addRow(descriptionLabel, 2, false);
            layout.addRow(scrollPane, 2, true);
        }
        
        public void load() throws Exception {
        }
        
        public boolean isDirty() {
            return false;
        }
        
        public boolean save() throws Exception {
            updateComponents();
            return false;
        }
        
        /**
         * Unlike the simple panel's listener, this one has no counter check. Since setSelected
         * fires no action event, only user clicks and the icon's doClick reach it.
         */
        private ActionListener publishToActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setPublishType(detailedPublishToK12ShareOption.isSelected() ? "K12_SHARE" : "WEB");
            }
        };
        
        /**
         * Also updates the simple name box's tooltip, then relabels this panel's own fields and
         * passes the locale to its localized label and radio buttons.
         */
        public void updateLocale(Locale locale) {
            Strings.getDefaultStrings().setLocale(locale);
            simpleNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            detailedNameBox.setToolTipText(Strings.Get("netcastChannelEditorNameTooltip"));
            authorBox.setToolTipText(Strings.Get("netcastChannelEditorAuthorTooltip"));
            copyrightBox.setToolTipText(Strings.Get("netcastChannelEditorCopyrightTooltip"));
            descriptionBox.setToolTipText(Strings.Get("netcastChannelEditorDescriptionTooltip"));
            detailedLinkBox.setToolTipText(Strings.Get("netcastChannelEditorLinkTooltip"));
            emailBox.setToolTipText(Strings.Get("netcastChannelEditorEmailTooltip"));
            pubDateBox.setToolTipText(Strings.Get("netcastChannelEditorPubDateTooltip"));
            nameLabel.setText(Strings.Get("netcastChannelEditorName"));
            authorLabel.setText(Strings.Get("netcastChannelEditorAuthor"));
            copyrightLabel.setText(Strings.Get("netcastChannelEditorCopyright"));
            descriptionLabel.setText(Strings.Get("netcastChannelEditorDescription"));
            publishToLabel.setLocale(locale);
            detailedPublishToK12ShareOption.setLocale(locale);
            detailedPublishToWebOption.setLocale(locale);
            emailLabel.setText(Strings.Get("netcastChannelEditorEmail"));
            pubDateLabel.setText(Strings.Get("netcastChannelEditorPubDate"));
            detailedLinkAlert.setToolTipText(Strings.Get("netcastChannelEditorMissingLinkTooltip"));
        }
        
        /**
         * Kept as fields so updateLocale can reset their text.
         */
        JLabel nameLabel;
        JLabel publishToLabel;
        JLabel authorLabel;
        JLabel copyrightLabel;
        JLabel descriptionLabel;
        JLabel emailLabel;
        JLabel pubDateLabel;
    }
    
    /**
     * Static, so it is shared by every editor; addEpisode shows the iTunes warning only while it
     * is false.
     */
    private static boolean showediTunesWarning = false;
}
