/*
 * Preview pane for a file chooser that listens for selection and directory changes. For a file the
 * preview filter accepts, it starts a background thread that shows the file's icon first and then
 * a scaled preview image. Each stage is dropped if the selection has changed in the meantime, and
 * the result is painted centred inside the titled border.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IFileChooser;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class JFileChooserImagePreview extends JComponent
            implements PropertyChangeListener {

    ImageIcon thumbnail = null;
    /**
     * Written on the event thread and read by loader threads, hence volatile.
     */
    volatile File file = null;

    /**
     * Static, so shared by every preview; it sets the preferred size and the preview width limit.
     */
    public static int width = 150, height = 150;
    
    private FilenameFilter PREVIEW_FILENAMEFILE;
    
    /**
     * Built on first use, then reused.
     */
    private FilenameFilter getPreviewFileFilter() {
    	if (PREVIEW_FILENAMEFILE == null) {
    		PREVIEW_FILENAMEFILE = new CombinedFilenameFilter(Tech4Learning.getGraphicImageFileFilter(), Tech4Learning.getWBFileFilter(), Tech4Learning.getFRVBDFileFilter(), "Supported Types");
    	}
    	return PREVIEW_FILENAMEFILE;
    }

    public JFileChooserImagePreview(IFileChooser fc) {
        setPreferredSize(new Dimension(width, height));
        fc.addPropertyChangeListener(this);
        setBackground(Color.white);
        setBorder(BorderFactory.createTitledBorder(Strings.Get("JFileChooserImagePreview.PreviewLabel")));
    }

    /**
     * Clears the old thumbnail first so that a stale image never shows, and skips unsupported
     * types. Each accepted call starts a new thread.
     */
    public void loadImage() {
        thumbnail = null;
        repaint();
        if (file == null)
            return;
        
        boolean canRead = getPreviewFileFilter().accept(file.getParentFile(), file.getName());
        if (!canRead) {
            return;
        }

        Thread t = new Thread(thumbLoader, "Preview_Loader");
        t.start();
    }

    Runnable thumbLoader = new Runnable() {
        public void run() {
            // Takes a snapshot of the file; after each slow load it is compared with the current
            // file, so a result for an old selection is thrown away.
            File loadFile = file;
            if (loadFile == null)
                return;
            BufferedImage icon = ImageUtilities.getFileIconImage(loadFile);
            if (icon != null && loadFile.equals(file)) {
                thumbnail = new ImageIcon(icon);
                repaint();
            }
            try {
                ImageIcon tmpIcon = ImageUtilities.getPreviewIcon(loadFile);
                if ((tmpIcon != null) && loadFile.equals(file)) {
                    // Wider previews are scaled to width-20 (130 px by default), and the -1 height
                    // keeps the aspect ratio.
                    if (tmpIcon.getIconWidth() > width-20) {
                        thumbnail = new ImageIcon(tmpIcon.getImage().
                                            getScaledInstance(width-20, -1,
                                                              Image.SCALE_DEFAULT));
                    } else { //no need to miniaturize
                        thumbnail = tmpIcon;
                    }
                    repaint();
                }
            }
            catch (Exception e) {
            }
        }
    };

    public void propertyChange(PropertyChangeEvent e) {
        boolean update = false;
        String prop = e.getPropertyName();
        Object obj = e.getNewValue();

        // A directory change, or any new value that is not a File (such as a cleared selection),
        // empties the preview.
        if ("directoryChanged".equals(prop) || !(obj instanceof File)) {
            file = null;
            update = true;
        } else if ("SelectedFileChangedProperty".equals(prop)) {
            file = (File) obj;
            update = true;
        } else if ("SelectedFilesChangedProperty".equals(prop)) {
            file = (File) obj;
            update = true;
        } else {
            System.out.println("Heard prop: " + prop);
        }

        if (update) {
            thumbnail = null;
            // Loading waits until the component is visible.
            if (isShowing()) {
                loadImage();
            }
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets i = getBorder().getBorderInsets(this);
        if (thumbnail != null) {
            // Centres the icon inside the border insets; for example, a width of 150, insets of 5
            // each side and a 130 px icon give 140/2-65+5 = 10. y is held at 0 or more and x at 5
            // or more.
            int x = (getWidth()-i.left-i.right)/2-thumbnail.getIconWidth()/2+i.left;
            int y = (getHeight()-i.top-i.bottom)/2-thumbnail.getIconHeight()/2+i.top;
            if (y < 0) {
                y = 0;
            }
            if (x < 5) {
                x = 5;
            }
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHints(ImageUtilities.qualityHints);
            thumbnail.paintIcon(this, g, x, y);
        }
    }
}
