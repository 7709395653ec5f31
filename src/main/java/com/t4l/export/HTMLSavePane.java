/*
 * Save-location pane for HTML export that decides, from the chosen location and whether the export
 * started as a folder, when to show an accessory panel with a zip checkbox or a default-project
 * checkbox. An empty extension marks a folder export; checking zip switches the pane to a single
 * zip file and unchecking it goes back to a folder. Changes in the location history refresh both
 * which accessory is attached and which checkbox is visible. After the dialog returns, a K12Share
 * project location receives the default-project choice and the project type as its extension.
 */
package com.t4l.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.swing.T4LSaveLocationPane;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HTMLSavePane extends T4LSaveLocationPane {

    private static final long serialVersionUID = 1L;
    private HTMLAccessory accessory;
    private final String projectType;
    private final boolean originallyDirectory;

    public HTMLSavePane(VisualDocumentEditor document, final String extension, String projectType) {
        super(extension);
        this.projectType = projectType;
        this.setUI(new NovelSavePaneUI(this));
        // This flag is fixed at construction and later decides whether the zip choice is offered
        // at all.
        this.originallyDirectory = extension.length() == 0;
        this.setDirectory(this.originallyDirectory);

        this.accessory = new HTMLAccessory(document);
        // Called again now that the accessory exists, so it is attached even though the earlier
        // call from setDirectory had no accessory to attach.
        this.updateAccessory();
        this.setSaveName(document.getName());

        // Location changes can move between K12Share and other places, so the accessory choice is
        // recomputed on each one.
        this.getLocationHistory().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                HTMLSavePane.this.updateAccessory();
            }
        });
    }

    /**
     * Overridden so that any switch between folder and file mode also re-evaluates the accessory.
     */
    public void setDirectory(boolean b) {
        super.setDirectory(b);
        this.updateAccessory();
    }

    /**
     * The accessory is shown for folder exports or any K12Share location; for example a
     * single-file export to a local folder gets none.
     */
    protected void updateAccessory() {
        boolean useAccessory = false;
        if (this.originallyDirectory)
            useAccessory = true;
        if (this.getLocationHistory().getLocation() instanceof K12ShareLocation)
            useAccessory = true;

        if (useAccessory)
            setAccessory(this.accessory);
        else
            setAccessory(null);
    }

    public IOLocation showDialog(String key, Frame parent, String dialogTitle) {
        IOLocation toReturn = super.showDialog(key, parent, dialogTitle);
        // Only K12Share project locations take these settings; any other result is returned
        // unchanged.
        if (toReturn instanceof K12ShareProjectLocation) {
            ((K12ShareProjectLocation) toReturn).setDefault(this.accessory.defaultProject.isSelected());
            ((K12ShareProjectLocation) toReturn).setExtension(this.projectType);
        }
        return toReturn;
    }

    class HTMLAccessory extends JPanel {

        /**
         * An empty panel that takes all extra width in the first column, pushing the checkboxes to
         * the right.
         */
        JPanel fluff = new JPanel();
        LocalizedCheckBox zip = new LocalizedCheckBox("HTMLSavePane.ZipButton");
        LocalizedCheckBox defaultProject = new LocalizedCheckBox("HTMLSavePane.K12Share.DefaultProject");

        public HTMLAccessory(VisualDocumentEditor docEditor) {
            super(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 3, 3, 3);

            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(fluff, c);

            c.gridx++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            add(zip, c);

            c.gridx++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            add(defaultProject, c);

            zip.addActionListener(zipListener);

            this.setOpaque(false);
            this.zip.setOpaque(false);
            this.fluff.setOpaque(false);
            this.defaultProject.setOpaque(false);
            // Stays hidden until the location listener sees a K12Share location.
            defaultProject.setVisible(false);

            // After each location change at most one checkbox is visible: default project for
            // K12Share, zip for folder exports elsewhere, neither otherwise.
            HTMLSavePane.this.getLocationHistory().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (HTMLSavePane.this.getLocationHistory().getLocation() instanceof K12ShareLocation) {
                        defaultProject.setVisible(true);
                        zip.setVisible(false);
                    } else if (HTMLSavePane.this.originallyDirectory) {
                        defaultProject.setVisible(false);
                        zip.setVisible(true);
                    } else {
                        defaultProject.setVisible(false);
                        zip.setVisible(false);
                    }
                }
            });
        }
        ActionListener zipListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (zip.isSelected()) {
                    // A zip export is one file, so suffix and directory mode change together;
                    // setDirectory also refreshes the accessory.
                    HTMLSavePane.this.setSuffix("zip");
                    HTMLSavePane.this.setDirectory(false);
                } else {
                    HTMLSavePane.this.setSuffix("");
                    HTMLSavePane.this.setDirectory(true);
                }
            }
        };
    }
}
