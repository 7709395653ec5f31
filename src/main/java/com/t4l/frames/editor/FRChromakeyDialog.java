/*
 * Lets the user try chroma key settings on a copy of one image before any of them reach the
 * project's filter. showDialog builds the panel and calls load, which copies the filter into the
 * controls and draws the first preview. Each later change makes a clone of the filter with the
 * controls' values and runs it over a fresh copy of the image. Only save writes those values back
 * into the filter the caller passed in, and isDirty compares that clone with it.
 */
package com.t4l.frames.editor;

import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.Chromakey;
import com.t4l.swing.ColorWell;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits the chroma key of the project: whether it keys, the key colour (picked with the well or by
 * clicking the preview), the tolerance and whether it applies to every frame. The preview shows
 * the image with the key applied over a checkerboard. The filter is changed only by OK.
 */
public class FRChromakeyDialog extends SaveablePanel {

   private static final long serialVersionUID = 1L;

   /** The size the preview fits the image into. */
   static final Dimension PREVIEW_SIZE = new Dimension(320, 240);

   /**
    * The caller's object, also read by the caller afterwards; only save changes it, while the
    * preview works on clones.
    */
   final Chromakey filter;
   /**
    * Never altered: each preview starts again from it, and clicks sample their colour from it, not
    * from the keyed copy.
    */
   final BufferedImage image;

   /** The image with the controls' key applied, as the preview shows it. */
   BufferedImage keyed;

   LocalizedCheckBox chromaCheckBox = new LocalizedCheckBox("FILTER_CHROMA_LABEL");
   LocalizedCheckBox globalCheckBox = new LocalizedCheckBox("FRChromakeyDialog.Global");
   LocalizedLabel colorLabel = new LocalizedLabel("FILTER_CHROMA_COLOR_LABEL");
   LocalizedLabel rangeLabel = new LocalizedLabel("FILTER_CHROMA_TOLERANCE_LABEL");
   LocalizedFloatSlider rangeSlider = new LocalizedFloatSlider(-1f, 1f, "FILTER_CHROMA_TOLERANCE_TIP");
   ColorWell colorWell = new ColorWell(Color.green);
   Preview preview = new Preview();

   /**
    * Above zero while load sets the controls, so their change events don't rebuild the preview
    * once for each control; load rebuilds it a single time afterwards.
    */
   int adjusting = 0;

   /**
    * Shows the dialog for the filter over the image.
    * @return 1 if OK was chosen and the filter now holds the dialog's values, else 0.
    */
   public static int showDialog(Frame owner, BufferedImage image, Chromakey filter) {
      FRChromakeyDialog p = new FRChromakeyDialog(image, filter);
      // Must come before the dialog is shown, or the controls would show their defaults instead of
      // the filter.
      p.load();
      return p.showDialog(owner, Strings.Get("FRChromakeyDialog.Title"), true, false);
   }

   FRChromakeyDialog(BufferedImage image, Chromakey filter) {
      super(new GridBagLayout());
      this.image = image;
      this.filter = filter;

      ChangeListener changeListener = new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            if (adjusting > 0) return;
            updatePreview();
         }
      };
      chromaCheckBox.addChangeListener(changeListener);
      rangeSlider.addChangeListener(changeListener);
      colorWell.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Picking a colour turns keying on, so the choice shows in the preview at once.
            chromaCheckBox.setSelected(true);
            updatePreview();
         }
      });
      colorWell.setToolTipText(Strings.Get("FILTER_CHROMA_COLOR_TIP"));
      preview.setToolTipText(Strings.Get("FILTER_CHROMA_COLOR_TIP"));

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;
      c.insets = new Insets(3, 3, 3, 3);
      c.anchor = GridBagConstraints.CENTER;
      add(preview, c);
      c.gridy++;
      c.anchor = GridBagConstraints.WEST;
      add(chromaCheckBox, c);
      c.gridy++;
      c.gridwidth = 1;
      add(colorLabel, c);
      c.gridx++;
      add(colorWell, c);
      c.gridx = 0;
      c.gridy++;
      add(rangeLabel, c);
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      add(rangeSlider, c);
      c.gridx = 0;
      c.gridy++;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.NONE;
      add(globalCheckBox, c);
   }

   /** The filter as the controls now set it. */
   Chromakey getControlFilter() {
      // A clone carries over any other settings of the filter while leaving the real one untouched
      // until save.
      Chromakey k = (Chromakey) filter.clone();
      k.setChromaKeying(chromaCheckBox.isSelected());
      k.setChromaKeyColor(colorWell.getColor());
      k.setChromaRange(rangeSlider.getFloatValue());
      k.setGlobalKey(globalCheckBox.isSelected());
      return k;
   }

   void updatePreview() {
      // The tolerance only matters while keying is on.
      rangeSlider.setEnabled(chromaCheckBox.isSelected());
      // filterSource changes the image it is given, so each preview needs a fresh copy; ARGB lets
      // keyed pixels show the checkerboard beneath.
      keyed = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics g = keyed.createGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      getControlFilter().filterSource(keyed);
      preview.repaint();
   }

   public void load() {
      adjusting++;
      try {
         chromaCheckBox.setSelected(filter.isChromaKeying());
         // A filter with no key colour shows green, the colour the well starts with.
         colorWell.setColor(filter.getChromaKeyColor() == null ? Color.green : filter.getChromaKeyColor());
         rangeSlider.setFloatValue(filter.getChromaRange());
         globalCheckBox.setSelected(filter.isGlobalKey());
      } finally {
         adjusting--;
      }
      updatePreview();
   }

   public boolean save() {
      // Values are copied field by field so the caller's own Chromakey object holds the result.
      Chromakey k = getControlFilter();
      filter.setChromaKeying(k.isChromaKeying());
      filter.setChromaKeyColor(k.getChromaKeyColor());
      filter.setChromaRange(k.getChromaRange());
      filter.setGlobalKey(k.isGlobalKey());
      return true;
   }

   public boolean isDirty() {
      // Dirty when Chromakey's equals finds the controls' version different from the filter.
      return !getControlFilter().equals(filter);
   }

   /**
    * The keyed image fitted into the preview size over a checkerboard; a click takes the colour of
    * the original image under the mouse as the key colour.
    */
   class Preview extends JComponent {
      private static final long serialVersionUID = 1L;

      Preview() {
         setPreferredSize(PREVIEW_SIZE);
         addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
               Rectangle r = getImageBounds();
               // Maps the click back to image pixels: a 640x480 image in a 320x240 preview has
               // bounds 0,0,320,240, so a click at (100,60) gives x = 100*640/320 = 200 and y =
               // 60*480/240 = 120.
               int x = (e.getX() - r.x) * image.getWidth() / r.width;
               int y = (e.getY() - r.y) * image.getHeight() / r.height;
               // Clicks in the margins around the fitted image are ignored.
               if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) return;
               // The mask drops the alpha byte, so the key colour is always opaque.
               colorWell.setColor(new Color(image.getRGB(x, y) & 0xffffff));
               chromaCheckBox.setSelected(true);
               updatePreview();
            }
         });
      }

      Rectangle getImageBounds() {
         // The smaller ratio fits the whole image: 640x360 in 320x240 gives min(0.5, 0.667) = 0.5,
         // so 320x180 placed 30 pixels down; at least 1 pixel keeps the divisions in mousePressed
         // from dividing by zero.
         double ratio = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
         int w = Math.max(1, (int) (image.getWidth() * ratio));
         int h = Math.max(1, (int) (image.getHeight() * ratio));
         return new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
      }

      protected void paintComponent(Graphics g) {
         Rectangle r = getImageBounds();
         // Squares of 8 pixels alternate by the parity of (x+y)/8; Math.min trims the last row and
         // column to the image bounds.
         for (int y = 0; y < r.height; y += 8) {
            for (int x = 0; x < r.width; x += 8) {
               g.setColor(((x + y) / 8) % 2 == 0 ? Color.white : Color.lightGray);
               g.fillRect(r.x + x, r.y + y, Math.min(8, r.width - x), Math.min(8, r.height - y));
            }
         }
         // keyed is still null until the first updatePreview.
         if (keyed != null) g.drawImage(keyed, r.x, r.y, r.width, r.height, null);
      }
   }
}
