/*
 * Converts a chosen set of image files to one format and writes them into a chosen folder, either
 * called directly or through a small dialog. convert reads each file through ImageUtilities, keeps
 * its base name and writes it with the new suffix; the dialog's Convert button asks for files,
 * then a folder, then calls convert with the format picked in its list and reports how many files
 * were written.
 */
package com.t4l.image;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Converts a set of image files into one format, writing the results into a folder.
 */
public class SimpleBatchConverter {
    /**
     * The formats the converter writes, by suffix.
     */
    public static final String[] FORMATS = {"jpg", "png", "gif", "bmp"};

    /**
     * Writes each readable image of files into destFolder under its own name with the new suffix.
     *
     * @return the number of files written.
     */
    public static int convert(File[] files, File destFolder, String suffix) throws IOException {
        int written = 0;
        // A file that cannot be read as an image is skipped and not counted, but an IOException
        // stops the loop, leaving the files already written in place.
        for (int a = 0; a < files.length; a++) {
            BufferedImage bi = ImageUtilities.createBufferedImage(files[a]);
            if (bi == null)
                continue;
            String name = files[a].getName();
            int dot = name.lastIndexOf('.');
            // Only the last dot counts, and a dot at index 0 is kept, so with suffix "png"
            // "photo.tif" becomes "photo.png", "a.b.gif" becomes "a.b.png", and ".hidden" becomes
            // ".hidden.png".
            if (dot > 0)
                name = name.substring(0, dot);
            ImageUtilities.writeImage(bi, new File(destFolder, name + "." + suffix), suffix, null);
            written++;
        }
        return written;
    }

    /**
     * A dialog that asks for the files and the format, then for the folder to write into.
     */
    public static JDialog makeDialog(final Frame owner, String title, LocalizedString welcomeText) {
        // The dialog is not modal, so the owner frame stays usable while it is open.
        final JDialog dialog = new JDialog(owner, title, false);
        final JComboBox formatBox = new JComboBox(FORMATS);
        LocalizedButton convertButton = new LocalizedButton("BatchConverter.Convert");
        LocalizedButton closeButton = new LocalizedButton("BatchConverter.Close");

        JPanel center = new JPanel(new BorderLayout(5, 5));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new LocalizedLabel(welcomeText), BorderLayout.NORTH);
        JPanel formatPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        formatPanel.add(new LocalizedLabel("BatchConverter.Format"));
        formatPanel.add(formatBox);
        center.add(formatPanel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);
        buttons.add(convertButton);

        dialog.getContentPane().add(center, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);

        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
        convertButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(true);
                // Cancelling either chooser returns without converting; the folder chooser opens
                // only after files have been chosen.
                if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION)
                    return;
                File[] files = chooser.getSelectedFiles();
                JFileChooser folderChooser = new JFileChooser();
                folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (folderChooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION)
                    return;
                try {
                    // The conversion runs inside the button's listener, so the result message
                    // appears only after every file is done; on failure the error is logged and
                    // its message shown.
                    int count = convert(files, folderChooser.getSelectedFile(), (String) formatBox.getSelectedItem());
                    JOptionPane.showMessageDialog(dialog, Strings.Get("BatchConverter.Done", Integer.toString(count)));
                } catch (IOException ex) {
                    ErrorManager.println(ex);
                    JOptionPane.showMessageDialog(dialog, ex.getMessage());
                }
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // The dialog is shown before it is returned, so callers get it already visible.
        dialog.setVisible(true);
        return dialog;
    }
}
