/*
 * Provides an inspector panel that edits the font family and point size of the selected text
 * objects. The panel offers a font combo box, a size slider with smaller and larger toolbar
 * buttons on either side, and a size spinner; getComponents arranges them in rows chosen by two
 * constructor flags. The listeners push user changes to the selection through setFontSize and
 * setFontFamily. updateComponents reads values back from the selection, and the shared
 * adjustingValues counter makes the listeners ignore changes made in code. The button icons are
 * drawn at run time into images by makeFontButton.
 */
package com.t4l.editor.gui;

import com.t4l.awt.FontUtilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.FontEditor;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.swing.FontComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits the font family and size of the selected text.
 */
public class BasicFontEditor extends FontEditor
{
    /**
     * Assigned in the constructor from createFontComboBox, so a subclass can supply a different
     * combo box.
     */
    protected FontComboBox comboBox;
    /**
     * Field initializers run before the constructor body, so any override of getMinFontsize or
     * getMaxFontsize is called before this object is fully set up and must not rely on subclass
     * fields.
     */
    protected LabeledSlider slider = new LabeledSlider(getMinFontsize(), getMaxFontsize(), false);
    ToolbarButton embiggenButton;
    ToolbarButton emsmallenButton;
    LocalizedLabel fontLabel = new LocalizedLabel("fontEditorFontLabel");
    LocalizedLabel sizeLabel = new LocalizedLabel("fontEditorSizeLabel");
    /**
     * The limits are rounded to whole points by adding 0.5 and truncating: 8 and 150 stay 8 and
     * 150, and a float limit of 7.6 would become 8. The initial value is 24.
     */
    LocalizedSpinner sizeSpinner = new LocalizedSpinner(new SpinnerNumberModel(24, (int) (getMinFontsize() + 0.5), (int) (getMaxFontsize() + 0.5), 1), "fontEditor.AdjustFontTip");
    JPanel sliderPanel = new JPanel(new GridBagLayout());
    /**
     * Both flags are fixed at construction and decide only which row layout getComponents returns.
     */
    final boolean useSpinner;
    final boolean useSlider;
    
    public BasicFontEditor(ApplicationFrame f, boolean useSlider, boolean useSpinner)
    {
        super(f);
        
        this.useSpinner = useSpinner;
        this.useSlider = useSlider;
        
        // Clearing lastSelected on each selection change means that picking the family already
        // shown still applies it to the new selection, because fontChangeListener skips names
        // equal to lastSelected.
        selectionModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                lastSelected = null;
            }
        });
                
        Font font = UIManager.getFont("Button.font");
        
        // make dummy images to use for button icons
        int bigSize = getBigButtonSize();
        BufferedImage bImage = ImageUtilities.checkoutImage(bigSize, bigSize, BufferedImage.TYPE_INT_ARGB, true);
        makeFontButton(bImage, "B", font, true, false, false, false, -1);

        BufferedImage iImage = ImageUtilities.checkoutImage(bigSize, bigSize, BufferedImage.TYPE_INT_ARGB, true);
        makeFontButton(iImage, "I", font, false, true, false, false, -1);

        BufferedImage uImage = ImageUtilities.checkoutImage(bigSize, bigSize, BufferedImage.TYPE_INT_ARGB, true);
        makeFontButton(uImage, "U", font, false, false, true, false, -1);

        // size
        int sizeSize = getSmallButtonSize();
        // embiggen button
        BufferedImage ebImage = ImageUtilities.checkoutImage(sizeSize, sizeSize, BufferedImage.TYPE_INT_ARGB, true);
        // makeFontButton sizes the glyph to the image height minus 2, so this bold "A" is 16
        // points in an 18-pixel square.
        makeFontButton(ebImage, "A", font, true, false, false, false, -1);
        
        // smallen button
        BufferedImage esImageTemp = ImageUtilities.checkoutImage(sizeSize - 6, sizeSize - 6, BufferedImage.TYPE_INT_ARGB, true);
        
        // adjust font for smallen button icon
        float oldSize = font.getSize2D();
        float newSize = oldSize * .75f;
        font = font.deriveFont(newSize);
        // This copy of the "A" is drawn into a 12-pixel image (18 - 6), which gives a 10-point
        // glyph.
        makeFontButton(esImageTemp, "A", font, true, false, false, false, -1);

        // center the (small) smallen icon
        BufferedImage esImage = ImageUtilities.checkoutImage(sizeSize, sizeSize, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = esImage.createGraphics();
        // Centers the 12-pixel icon in the 18-pixel image: x = 18 * 0.5 - 12 * 0.5 = 3, and y is
        // computed the same way.
        int x = (int) (esImage.getWidth() * .5 - esImageTemp.getWidth() * .5);
        int y = (int) (esImage.getHeight() * .5 - esImageTemp.getHeight() * .5);
        g.drawImage(esImageTemp, x, y, null);
        g.dispose();

        // put the (adjust) icons on toolbars
        embiggenButton = new ToolbarButton(new ImageIcon(ebImage), null, Strings.Get("fontEditor.LargerTip"), SwingConstants.BOTTOM, false, false);
        emsmallenButton = new ToolbarButton(new ImageIcon(esImage), null, Strings.Get("fontEditor.SmallerTip"), SwingConstants.BOTTOM, false, false);

        // Each button gets its own non-floating toolbar so that it can sit in a separate grid cell
        // to the left or right of the slider.
        JToolBar emsmallenToolbar = new JToolBar();
        emsmallenToolbar.setFloatable(false);
        emsmallenToolbar.add(emsmallenButton);

        JToolBar embiggenToolbar = new JToolBar();
        embiggenToolbar.setFloatable(false);
        embiggenToolbar.add(embiggenButton);
        
        comboBox = createFontComboBox();
        
        comboBox.setToolTipText(new LocalizedString.Basic("fontEditor.SelectFontTip"));        
        slider.setToolTipText(new LocalizedString.Basic("fontEditor.AdjustFontTip"));
        embiggenButton.setToolTipText(new LocalizedString.Basic("fontEditor.LargerTip"));
        emsmallenButton.setToolTipText(new LocalizedString.Basic("fontEditor.SmallerTip"));
        
        // The column starts at 0 but is incremented before each add, so the cells used are 1, 2
        // and 3. weighty is 1 for every cell.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
 
        // The smaller button is anchored north-east with a 4-pixel right inset, so it hugs the
        // slider's left edge.
        c.gridx++;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.insets = new Insets(0, 0, 0, 4);
        sliderPanel.add(emsmallenToolbar, c);
        // Resets the insets so that the slider cell has no gap.
        c.insets = new Insets(0, 0, 0, 0);

        // Only the slider column gets weight and horizontal fill, so it takes all the extra width.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx++;
        c.anchor = GridBagConstraints.CENTER;
        c.weightx = 1;
        sliderPanel.add(slider, c);
        
        // Turns weight and fill back off so that the larger button keeps its preferred size. Its
        // 4-pixel left inset mirrors the left button's gap.
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridx++;
        c.insets = new Insets(0, 4, 0, 0);
        sliderPanel.add(embiggenToolbar, c);

        // Shows the selected family name in its own typeface before the listener is attached.
        setComboBoxFont(comboBox);
        comboBox.addChangeListener(fontChangeListener);
                
        // The slider and the spinner share one listener, which tells them apart by event source.
        slider.addChangeListener(changeListener);
        sizeSpinner.addChangeListener(changeListener);
        embiggenButton.addActionListener(actionListener);
        emsmallenButton.addActionListener(actionListener);
                
        installEventKeyListeners(slider);
        installEventKeyListeners(sizeSpinner);
        installEventKeyListeners(comboBox);
        
        slider.setSuffix(new LocalizedString.Basic("fontEditorSliderSuffixPointsize"));
        comboBox.setToolTipText(new LocalizedString.Basic("fontEditor.SelectFontTip"));
        slider.setToolTipText(new LocalizedString.Basic("fontEditor.AdjustFontTip"));
        embiggenButton.setToolTipText(new LocalizedString.Basic("fontEditor.LargerTip"));
        emsmallenButton.setToolTipText(new LocalizedString.Basic("fontEditor.SmallerTip"));
        
        // When stretching, the preferred and maximum widths of the combo box and the slider are
        // cut to 16 pixels. The heights keep their standardized values.
        if (isStretchToFill()) {
            Inspector.standardize(sliderPanel);
            
            //adjust combo size
            Inspector.standardize(comboBox);

            Dimension fcbDim = comboBox.getPreferredSize();
            fcbDim.width = 16;
            comboBox.setMaximumSize(fcbDim);
            comboBox.setPreferredSize(fcbDim);

            //adjust slider size
            Dimension fsDim = slider.getPreferredSize();
            fsDim.width = 16;
            slider.setMaximumSize(fsDim);
            slider.setPreferredSize(fsDim);
        }
    }
    
    /**
     * A hook for subclasses: returning false leaves the combo box and slider at their natural
     * sizes.
     */
    protected boolean isStretchToFill()
    {
        return true;
    }
    
    protected ListCellRenderer getFontCellRenderer(JComboBox comboBox)
    {
        return new FontCellRenderer(comboBox);
    }
    
    /**
     * Applies the selected family to the combo box itself and keeps its current style and size.
     * The font is switched only when canDisplayUpTo returns -1, meaning the font can draw every
     * character of its own name. A null combo box or an empty selection changes nothing.
     */
    protected void setComboBoxFont(JComboBox comboBox)
    {
        if (comboBox == null || comboBox.getSelectedItem() == null) {
            return;
        }
                    
        String s = comboBox.getSelectedItem().toString();
        Font oldFont = comboBox.getFont();

        Font newFont = new Font(s, oldFont.getStyle(), oldFont.getSize());

        if (newFont != null && newFont.canDisplayUpTo(s) == -1) {
            comboBox.setFont(newFont);
        }
    }
    
    /**
     * A background job that walks every combo box item, loads its font into a throwaway label and
     * asks for the preferred size, so that font metrics are computed ahead of use.
     */
    Job initFontsJob = new InitFonts();

    class InitFonts extends Job
    {
        public InitFonts()
        {
            // Priority 0 is set before the job runs.
            setPriority(0);
        }

        @Override
        public void run()
        {
            final JLabel label = new JLabel("text");
            
            long time = System.currentTimeMillis();
                        
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                // Each item is guarded on its own, so a failing font or a non-String item is
                // printed and skipped while the loop goes on. The total time in milliseconds is
                // printed at the end.
                try {
                    String string = (String) comboBox.getItemAt(i);
                    Font font = FontUtilities.findFont(string, false);
                    label.setFont(font);
                    label.getPreferredSize();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            time = System.currentTimeMillis() - time;
            System.out.println("Initializing font metrics: " + time + " ms");
        }
    }
    
    /**
     * In web-safe mode a name with a WebSafeFont mapping is replaced by the mapped name, and other
     * names pass through unchanged. Every name is then passed to FontUtilities.strip.
     * updateComponents calls this with webSafeMode false.
     */
    protected String translateFontName(String name, boolean webSafeMode)
    {        
        if (webSafeMode) {
            WebSafeFont wsf = WebSafeFont.getWebSafeFont(name);
            if (wsf != null) {
                name = wsf.getName();
            }
        }

        return FontUtilities.strip(name);
    }
    
    public boolean acceptsObject(DocumentNode obj)
    {
        // A group is accepted only if every child is accepted, checked recursively. An empty group
        // is accepted because the loop never runs.
        if (obj instanceof VisualGroup) {
            for (int i = 0; i < obj.getChildCount(); i++) {
                if (!acceptsObject(obj.getChildAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return TextBubbleEditor.isTextOrTextBubble(obj);
    }
        
    /**
     * The netcast class is loaded by name on the first acceptsSelection call and reused
     * afterwards. loadClass throws NoClassDefFoundError if the class is absent.
     */
    static Class cachedVisualNetcastClass;
    
    public boolean acceptsSelection()
    {
//      don't allow in netcasts
        DocumentNode[] selectionLeafNodes = getSelectionModel().getLeafObjects();

        for (int i = 0; i < selectionLeafNodes.length; i++) {
            // One leaf inside a netcast rejects the whole selection.
            if (selectionLeafNodes[i].isDescendantOf(cachedVisualNetcastClass == null ? cachedVisualNetcastClass = loadClass("com.t4l.visual.netcast.VisualNetcast") : cachedVisualNetcastClass)) {
                return false;
            }
        }

        return acceptsLeafNodesInSelection(false);
    }
    
    /**
     * Each inner array is one row with its label first. With both flags, the size row holds the
     * bare JSlider and the spinner without the smaller and larger buttons. With the spinner only,
     * it holds just the spinner. In every other case, including both flags false, it holds the
     * slider panel with its buttons.
     */
    public JComponent[][] getComponents()
    {
        if (useSpinner && useSlider) {
            return new JComponent[][]{
                    {fontLabel, comboBox,},
                    {sizeLabel, slider.getSlider(), sizeSpinner,},};
        } else if (useSpinner) {
            return new JComponent[][]{
                {fontLabel, comboBox,},
                {sizeLabel, sizeSpinner,},};            
        } else {
            return new JComponent[][]{
                {fontLabel, comboBox,},
                {sizeLabel, sliderPanel,},};
        }
    }    
    
    /**
     * The size of the square smaller and larger button icons. The smaller glyph is drawn 6 pixels
     * smaller than this.
     */
    protected int getSmallButtonSize()
    {
        return 18;
    }
    
    /**
     * The size of the square icon images made for bold, italic and underline in the constructor.
     */
    protected int getBigButtonSize()
    {
        return 22;
    }    
    
    public FontComboBox getFontComboBox()
    {
        return comboBox;
    }    
    
    public void increaseFontSize()
    {
        // Adds 10 points to the slider's current value (24 becomes 34) and applies it to all
        // edited texts.
        float f = slider.getFloatValue();
        setFontSize(getHasTexts(), f + 10, eventKey);
    }    
    
    public void decreaseFontSize()
    {
        float f = slider.getFloatValue();
        f -= 10;
        // Applies the new size only if it stays at or above the slider minimum; nothing is
        // clamped. From 24 the size goes to 14, but from 15 the result 5 is below 8, so nothing
        // happens.
        if (f >= slider.getFloatMinimum()) {
            setFontSize(getHasTexts(), f, eventKey);
        }
    }
    
    public LocalizedLabel getFontLabel()
    {
        return fontLabel;
    }
    
    public LocalizedLabel getSizeLabel()
    {
        return sizeLabel;
    }    
    
    public LabeledSlider getSizeSlider()
    {
        return slider;
    }    
    
    public LocalizedSpinner getSizeSpinner()
    {
        return sizeSpinner;
    }    
    
    public void updateComponents()
    {
        updateSettings();
                
        // Raising the counter makes both listeners ignore the spinner, slider and combo box
        // changes made below. The finally block lowers it again even on the early returns.
        adjustingValues++;
        try {
            HasText[] textList = getHasTexts();
            if (textList == null || textList.length == 0) {
                return;
            }
                                
            // update size
            float size = textList[0].getFont().getSize2D();

            // round update size
            sizeSpinner.setValue(new Integer((int) (size + .5)));
            slider.setFloatValueSafely(size);

            // update font
            String selectedFont = null;

            // Texts whose family is not in the combo box are ignored. If two listed families
            // differ, the selection is cleared at once. If none is listed, it is cleared after the
            // loop.
            for (int i = 0; i < textList.length; i++) {
                HasText hasText = textList[i];
                String n = translateFontName(hasText.getFont().getName(), false);

                if (comboBox.containsFont(n)) {
                    if (selectedFont == null) {
                        selectedFont = n;
                    } else if (!n.equals(selectedFont)) {
                        comboBox.setSelectedIndex(-1);
                        return;
                    }
                }
            }

            if (selectedFont != null) {
                comboBox.setSelectedFont(selectedFont);
            } else {
                comboBox.setSelectedIndex(-1);
            }
        } finally {
            adjustingValues--;
        }
    }
        
    /**
     * Rewrites the caller's array in place: a scroll pane whose first child is a text is replaced
     * by that child, and a text bubble by its text box. The method returns true at the first
     * group, text box not being edited, edited text box whose selection end is not -1, or HTML
     * text box, so later elements are not rewritten. It returns false if none qualifies.
     */
    protected boolean postEvent(final HasText[] array)
    {
        for (int i = 0; i < array.length; i++) {
                        
            if (array[i] instanceof VisualScrollPane
                    && ((VisualScrollPane) array[i]).getChildAt(0) instanceof HasText) {
                array[i] = (HasText) ((VisualScrollPane) array[i]).getChildAt(0);
            }
            if (TextBubbleEditor.isTextBubble(array[i])) {
                array[i] = TextBubbleEditor.getTextBox((VisualMember) array[i]);
            }

            if (array[i] instanceof VisualGroup) {
//              group so we need to make an event
                return true;
            } else if (array[i] instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox) array[i];

                if (!t.isEditing()) {
                    // make an event if not editing
                    return true;
                } else if (t.isEditing() && t.getSelection()[1] != -1) {
//                  only make an event if there is a selection
                    return true;
                }
            } else if (array[i] instanceof VisualHTMLTextBox) {
                VisualHTMLTextBox t = (VisualHTMLTextBox) array[i];

                return true;
            }
        }
        return false;
    }
	
	/**
	 * Draws the string centered in dark gray into the given image. A null font falls back to the
	 * look-and-feel button font. A border draws a 1-pixel frame. arrow NORTH or SOUTH adds a small
	 * up or down triangle spanning x from width - 6 to width - 2 and y from 2 to 6, and any other
	 * value adds nothing.
	 */
	protected void makeFontButton(BufferedImage image, String s, Font f, boolean bold, boolean italic, boolean underline, boolean border, int arrow)
	{
		if (f == null) {
			f = UIManager.getFont("Button.font");
		}

		if (bold) {
			f = f.deriveFont(Font.BOLD);
		}

		if (italic) {
			f = f.deriveFont(Font.ITALIC);
		}

		Graphics2D g = image.createGraphics();
		g.setRenderingHints(ImageUtilities.qualityHints);

		g.setPaint(Color.darkGray);

		if (border) {
			g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
		}
        
        int iw = image.getWidth();
        int ih = image.getHeight();

		if (arrow != -1) {
			if (arrow == SwingConstants.NORTH) {
				g.fillPolygon(new int[] { 
                    iw - 2, 
                    iw - 4, 
                    iw - 6, 
                }, new int[] { 
                    6, 
                    2, 
                    6, 
                }, 3);
			} else if (arrow == SwingConstants.SOUTH) {
				g.fillPolygon(new int[] { 
                    iw - 2,
                    iw - 4,
                    iw - 6,
                }, new int[] { 
                    2, 
                    6, 
                    2,
                }, 3);
			}
		}

		// The glyph size follows the image, not the font passed in: 22 pixels give 20 points, and
		// underline takes 2 more off, giving 18.
		f = f.deriveFont((float) image.getHeight() - 2);

		if (underline) {
			f = f.deriveFont(f.getSize2D() - 2);
		}

		g.setFont(f);

		FontMetrics fontMetrics = g.getFontMetrics();
		int width = fontMetrics.stringWidth(s);

//      fudge a little bit
		if (italic) {
			// Widens the measured italic text by 2 pixels, which moves x left by 1 and lengthens
			// any underline.
			width += 2;
		}

		int height = fontMetrics.getHeight();

		// x centers the measured width. y centers the line height and then adds the ascent to
		// reach the baseline. For example, a 22-pixel image with a 20-pixel line height and an
		// ascent of 15 gives y = 1 + 15 = 16.
		int x = (int) ((image.getWidth() - width) * .5);
		int y = (int) ((image.getHeight() - height) * .5) + fontMetrics.getAscent();

		g.drawString(s, x, y);

		if (underline) {
			// The underline runs one pixel below the baseline across the measured width.
			g.drawLine(x, y + 1, x + width, y + 1);
		}

		g.dispose();
	}
    
    public void setShowFont(boolean showFont)
    {
        fontLabel.setVisible(showFont);
        comboBox.setVisible(showFont);
    }
    
    /**
     * Hides or shows the size label, slider, spinner and both size buttons together.
     */
    public void setShowSize(boolean showSize)
    {
        sizeLabel.setVisible(showSize);
        slider.setVisible(showSize);
        sizeSpinner.setVisible(showSize);
        setShowSizeButtons(showSize);
    }
    
    protected FontComboBox createFontComboBox()
    {
        return new FontComboBox("fontEditor.SelectFontTip");
    }
    
    public boolean isShowingSizeButtons()
    {
        // True only when both buttons are visible.
        return embiggenButton.isVisible() && emsmallenButton.isVisible();
    }
    
    public void setShowSizeButtons(boolean showSizeButtons)
    {
        embiggenButton.setVisible(showSizeButtons);
        emsmallenButton.setVisible(showSizeButtons);
    }    

    /**
     * Each instance keeps the previous slider value and whether the slider was then being dragged.
     * lastSize starts at -1, so the first comparison always counts as a move.
     */
    ChangeListener changeListener = new ChangeListener() {
        boolean valueWasAdjusting = false;
        float lastSize = -1;
        public void stateChanged(ChangeEvent e)
        {
            // Changes made in code while the counter is above zero are not sent to the selection.
            if (adjustingValues > 0)
            {
                return;
            }
                        
            // update the size
            if (e.getSource() == slider) {
                float f = slider.getFloatValue();                
                // A slider value is applied when it moved at least 0.2 from the last event or no
                // drag was under way. The first event of a new drag is skipped. For example,
                // during a drag a move from 24.0 to 24.5 is applied, a move to 24.1 is not, and a
                // keyboard step with no drag is always applied. A release that moves less than 0.2
                // is not applied.
                if (!(Math.abs(f - lastSize) < .2f) || !valueWasAdjusting) {
                    if (!valueWasAdjusting && slider.getSlider().getValueIsAdjusting()) {
                        
                    } else {
                        setFontSize(getHasTexts(), f, eventKey);
                    }
                }
                lastSize = f;
                valueWasAdjusting = slider.getSlider().getValueIsAdjusting();
            }
            
            // update using size spinner
            else if (e.getSource() == sizeSpinner) {
                // The spinner value is applied as a whole number of points.
                float f = ((Number) sizeSpinner.getValue()).floatValue();
                setFontSize(getHasTexts(), f, eventKey);
            }
        }
    };

    protected float getMinFontsize()
    {
        return 8;
    }

    protected float getMaxFontsize()
    {
        return 150;
    }
    
    String lastSelected = null;
    /**
     * Acts only on user changes to a non-null item that differs from lastSelected. It updates the
     * combo box's own font, then calls setFontFamily through invokeLater, so the change runs after
     * the current event and reads the selection at that time. Finally it moves focus to the canvas
     * content panel when a canvas panel exists.
     */
    ChangeListener fontChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e)
        {
            if (adjustingValues > 0) {
                return;
            }
            
            if (e.getSource() == comboBox) {
                
                final Object v = comboBox.getSelectedItem();
                
                final String s = v == null ? null : v.toString();
                
                if (s == null) { return; }

                // don't update unless new value                
                if (s != null && s.equals(lastSelected)) {
                    return;
                }
                
                lastSelected = s;
                
                setComboBoxFont(comboBox);
                
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        HasText[] array = getHasTexts();
                        setFontFamily(array, s, eventKey, false);
                    }
                });
                
                // set focus on canvas
                VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                if (vcp != null) {
                    vcp.getContentPanel().requestFocus();
                }
            }            
        }
    };
    
	/**
	 * A counter rather than a flag, so nested raises stack, and listeners act only when it is back
	 * at zero.
	 */
	int adjustingValues = 0;
	
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            // The counter is raised around the size step so that the listeners ignore any change
            // events fired while the new size is applied.
            adjustingValues++;
                        
            if (e.getSource() == embiggenButton) {
                increaseFontSize();
            } else if (e.getSource() == emsmallenButton) {
                decreaseFontSize();
            }
            
            adjustingValues--;
        }
    };

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the original as
	 * its cause, so that the field initializer in acceptsSelection can call this without a catch.
	 */
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}    
}
