/*
 * Lets the user pick a destination for the slide show's HTML export and start the export. The
 * destination box lists fixed localized entries, and two converters map between those entries and
 * the settings' destination codes. Choosing an entry writes its code to the sorter's settings, and
 * the go button calls doSlideShow. updateComponents copies the stored code back into the box and
 * enables the go button only when the sorter has at least one canvas; a flag stops it from
 * re-entering itself through the box's events. The WebBlender entry is offered only when a share
 * application path is found.
 */
package com.t4l.slideshow.editor;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ShareLauncher;
import com.t4l.slideshow.SlideSorter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Editor for choosing the HTML export destination of a slide show
 * and starting the export.
 */
public class
    SlideShowWebExportEditor
    extends BasicEditor
{
    /** HTML constants are stored in SlideShowSettings. */
    private static final LocalizedString TO_LOCAL =
        new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToLocal");
    private static final LocalizedString TO_FTP =
        new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToFTP");
    private static final LocalizedString TO_WEBDAV =
        new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToWebDav");
    private static final LocalizedString TO_BLACKBOARD =
        new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToBlackboard");
    private static final LocalizedString TO_WEBBLENDER =
        new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToWebBlender");

    /**
     * Holds the settings this editor reads and writes, and runs the export through doSlideShow.
     */
    SlideSorter slideSorter;

    LocalizedComboBox exportMethod =
        new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.HTMLExportBox");

    /**
     * Starts the export; updateComponents enables it only when the sorter has at least one canvas.
     */
    LocalizedToolbarButton goButton =
        new LocalizedToolbarButton(Tech4Learning.getIcon(
                "slideshow/editor/resources/panelStart.png"),
                null, null,
                5,
                false,
                false,
                Strings.getDefaultStrings(),
                "SlideShow.HTMLExport");

    ItemListener itemListener =
        new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                updateComponents();
            }
        };

    /**
     * Convert SlideShowSettings HTML constants to strings.
     */
    private LocalizedString destinationCodeToString(int code)
    {
        // Any code other than the five known ones maps to null.
        switch (code)
        {
        case VisualCanvasSlideShowSettings.FILE_HTML_EXPORT_DESTINATION:
            return TO_LOCAL;

        case VisualCanvasSlideShowSettings.FTP_HTML_EXPORT_DESTINATION:
            return TO_FTP;

        case VisualCanvasSlideShowSettings.WEBDAV_HTML_EXPORT_DESTINATION:
            return TO_WEBDAV;

        case VisualCanvasSlideShowSettings.ZIP_HTML_EXPORT_DESTINATION:
            return TO_BLACKBOARD;

        case VisualCanvasSlideShowSettings.WEBBLENDER_HTML_EXPORT_DESTINATION:
            return TO_WEBBLENDER;

        default:
            return null;
        }
    }

    private int stringToDestinationCode(LocalizedString s)
    {
        // Entries are compared by identity, so only the five constant instances map to codes; any
        // other object, including null from an empty selection, gives -1.
        if (s == TO_LOCAL)
            return VisualCanvasSlideShowSettings.FILE_HTML_EXPORT_DESTINATION;
        else if (s == TO_FTP)
            return VisualCanvasSlideShowSettings.FTP_HTML_EXPORT_DESTINATION;
        else  if (s == TO_WEBDAV)
            return VisualCanvasSlideShowSettings.WEBDAV_HTML_EXPORT_DESTINATION;
        else  if (s == TO_BLACKBOARD)
            return VisualCanvasSlideShowSettings.ZIP_HTML_EXPORT_DESTINATION;
        else  if (s == TO_WEBBLENDER)
            return VisualCanvasSlideShowSettings.WEBBLENDER_HTML_EXPORT_DESTINATION;
        else
            return -1;
    }

    ActionListener actionListener =
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The chosen entry is converted back to a destination code and stored.
                    if (e.getSource() == exportMethod)
                    {
                        LocalizedString selected = (LocalizedString) (exportMethod.getSelectedItem());
                        slideSorter.getSlideShowSettings().setHtmlExportDestination(
                                stringToDestinationCode(selected));
                    }
                    else if (e.getSource() == goButton)
                    {
                        slideSorter.doSlideShow();
                    }

                    // Runs after every action, including the export, so the box and button match
                    // the settings after the action.
                    updateComponents();
                }
            };

    DocumentListener documentListener =
            new DocumentListener()
            {
                public void changedUpdate(DocumentEvent e)
                {
                    saveText();
                }
                public void insertUpdate(DocumentEvent e)
                {
                    saveText();
                }
                public void removeUpdate(DocumentEvent e)
                {
                    saveText();
                }

                private void saveText()
                {
                }
            };

    public SlideShowWebExportEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s)
    {
        super(frame);

        slideSorter = s;

        // One-row grid toolbar that cannot float, tinted light orange, holding only the go button.
        JToolBar toolbar = new JToolBar();
        toolbar.setLayout(new GridLayout(1, 3, 5, 5));
        toolbar.setFloatable(false);
        toolbar.setBackground(ImageBlender.LIGHT_ORANGE);
        toolbar.add(goButton);
        MiscAWT.tintPanel(toolbar, ImageBlender.LIGHT_ORANGE);

        simplePanel.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));
        simplePanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);

        // Entries are added in a fixed order; the WebBlender entry is added only when
        // isWebBlenderAvailable finds the share application.
        exportMethod.addItem(TO_LOCAL);
        exportMethod.addItem(TO_FTP);
        exportMethod.addItem(TO_WEBDAV);
        exportMethod.addItem(TO_BLACKBOARD);
        if (isWebBlenderAvailable())
            exportMethod.addItem(TO_WEBBLENDER);
        // Attached after the entries are added, so filling the box does not write a destination to
        // the settings.
        exportMethod.addActionListener(actionListener);

        LocalizedLabel destinationLabel =
            new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.HTMLExport.Destination");
        destinationLabel.setAlignmentY(0.5f);
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridwidth = 1;
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.EAST;
        simplePanel.add(destinationLabel, gbc);

        gbc.gridx = 1; gbc.gridy = 0; gbc.weightx = 1.0;
        // The box gets 10 pixels of top inset, while the label keeps 2.
        gbc.insets = new Insets(10, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;

        simplePanel.add(exportMethod, gbc);

        // The toolbar spans both columns of the second row and is centered.
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 2, 2, 2);
        gbc.anchor = GridBagConstraints.CENTER;
        simplePanel.add(toolbar, gbc);

        goButton.addActionListener(actionListener);

        // Called with null; this class only forwards it to the base class.
        updateEditorLocale(null);
    }

    public void updateEditorLocale(Locale l)
    {
        super.updateEditorLocale(l);
    }

    /**
     * True only when getShareApplicationPath returns a non-null path for the flags passed here.
     */
    private boolean isWebBlenderAvailable()
    {
        String path = ShareLauncher.getShareApplicationPath(
                true,
                false);

        if (path != null)
            return true;
        else
            return false;
    }

    /**
     * Accepts selection in slide mode when the output format is 0.
     */
    public boolean acceptsSelection()
    {
        // Mirrors the transition editor's test: accepted only in slide mode with the web output
        // format.
        return (appFrame.getMode() != null &&
               appFrame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE") &&
               slideSorter.getSlideShowSettings().getOutputFormat() == VisualCanvasSlideShowSettings.WEB_OUTPUT_FORMAT);
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        return true;
    }
    /**
     * Reentry guard: setting the box selection in updateComponents can fire its action listener,
     * which calls updateComponents again; the flag makes that nested call return at once.
     */
    boolean inUpdate = false;

    public void updateComponents()
    {
        if (inUpdate)
            return;
        inUpdate = true;

        exportMethod.setSelectedItem(destinationCodeToString(
                slideSorter.getSlideShowSettings().getHtmlExportDestination()));

        // With zero canvases the export button is disabled.
        goButton.setEnabled(slideSorter.getCanvasCount() > 0);

        inUpdate = false;
    }
}
