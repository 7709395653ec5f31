/*
 * Shows a print dialog where the user picks orientation, one page or all pages, a tiling layout,
 * margins and padding for the given document. Every layout control reports to actionListener or
 * changeListener, and both call updateLayout. updateLayout writes the choices into the shared
 * printLayout and gives the preview numbered demo tiles in the same order the real print will use.
 * Print and More Options hide the dialog and run doPrint on a new thread. doPrint builds one tile
 * per document page and sends the sheets either through Print or straight to a PrinterJob. Each
 * page is drawn by PagePaintable, which can first flatten runs of clip art into images.
 */
package com.t4l.wb;

import com.obberex.awt.DemoPaintable;
import com.obberex.awt.Paintable;
import com.obberex.math.Length;
import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.ButtonCluster;
import com.obberex.print.LayoutPaintable;
import com.obberex.print.PrintLayout;
import com.obberex.print.swing.PrintLayoutPreviewPanel;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.LengthSpinner;
import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBPrintDialog extends JDialog {
    PrintLayoutPreviewPanel preview;
    JPanel controls = new JPanel(new GridBagLayout());
    LocalizedButton cancelButton = new LocalizedButton("WBPrintDialog.CancelButton");
    LocalizedButton printButton = new LocalizedButton("WBPrintDialog.PrintButton");
    LocalizedButton moreOptionsButton = new LocalizedButton("WBPrintDialog.MoreOptionsButton");

    
    /**
     * Static icons, loaded once from resources found relative to the Tech4Learning class and
     * shared by every dialog instance.
     */
    protected static final Icon fullPageIcon = new ImageIcon(com.t4l.Tech4Learning.class.getResource("print/resources/small/dialogPrintPage1.png"));
    protected static final Icon comicBookIcon = new ImageIcon(com.t4l.Tech4Learning.class.getResource("print/resources/small/dialogPrintComic6.png"));
    protected static final Icon tentIcon = new ImageIcon(com.t4l.Tech4Learning.class.getResource("print/resources/small/dialogPrintTent2.png"));
    protected static final Icon bookletIcon = new ImageIcon(com.t4l.Tech4Learning.class.getResource("print/resources/small/dialogPrintCard2.png"));
    protected static final Icon postcardIcon = new ImageIcon(com.t4l.Tech4Learning.class.getResource("print/resources/small/dialogPrintComic4.png"));
    protected static final Icon tradingCardIcon = new ImageIcon(com.t4l.Tech4Learning.class.getResource("print/resources/small/dialogPrintCards9.png"));
    
    LocalizedToggleButton fullPage = new LocalizedToggleButton(fullPageIcon);
    LocalizedToggleButton comic = new LocalizedToggleButton(comicBookIcon);
    LocalizedToggleButton tent = new LocalizedToggleButton(tentIcon);
    LocalizedToggleButton booklet = new LocalizedToggleButton(bookletIcon);
    LocalizedToggleButton postcard = new LocalizedToggleButton(postcardIcon);
    LocalizedToggleButton tradingCard = new LocalizedToggleButton(tradingCardIcon);

    /**
     * More Options sits in the footer's first component group, and Print and Cancel sit in the
     * second.
     */
    DialogFooter footer = new DialogFooter(new JComponent[] {moreOptionsButton}, new JComponent[] {printButton, cancelButton}, true, printButton);
    LocalizedLabel orientationLabel = new LocalizedLabel("WBPrintDialog.OrientationLabel");
    LocalizedLabel layoutLabel = new LocalizedLabel("WBPrintDialog.LayoutLabel");
    LocalizedLabel marginsLabel = new LocalizedLabel("WBPrintDialog.MarginsLabel");
    LocalizedLabel paddingLabel = new LocalizedLabel("WBPrintDialog.PaddingLabel");
    LocalizedRadioButton landscape = new LocalizedRadioButton("WBPrintDialog.LandscapeButton");
    LocalizedRadioButton portrait = new LocalizedRadioButton("WBPrintDialog.PortraitButton");
    /**
     * The spinner value is read back as a Length in updateLayout and converted to points there, so
     * spinner units only matter through that conversion.
     */
    LengthSpinner margins = new LengthSpinner(0.5, 2, 2, Length.INCH, null);
    LengthSpinner padding = new LengthSpinner(0.5, 2, 2, Length.INCH, null);
    JToolBar layoutToolbar = new JToolBar();
    LocalizedLabel pagesLabel = new LocalizedLabel("WBPrintDialog.PagesLabel");
    LocalizedComboBox pagesComboBox = new LocalizedComboBox();
    VisualDocumentEditor docEditor;
    
    /**
     * One listener serves the Print and More Options buttons and all the orientation and layout
     * buttons. Any source other than the two print buttons only refreshes the layout.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == printButton) {
                // The dialog is hidden first and printing then runs on its own thread, named after
                // the document, so the event thread is not held while pages render.
                setVisible(false);
                Thread printThread = new Thread("print \"" + docEditor.getName() + "\"") {
                    public void run() {
                        doPrint(false);
                    }
                };

                printThread.start();
            } else if (e.getSource() == moreOptionsButton) {
                setVisible(false);
                Thread printThread = new Thread("print \"" + docEditor.getName() + "\"") {
                    public void run() {
                        // Same as Print, except doPrint(true) asks for the system print dialog
                        // before printing.
                        doPrint(true);
                    }
                };

                printThread.start();
            } else {
                updateLayout();
            }
        }
    };
    
    /**
     * Fired by the margin and padding spinners; each change recomputes the insets and padding in
     * printLayout.
     */
    ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            updateLayout();
        }
    };

    /**
     * Passed to the preview panel as well, so the changes updateLayout makes to it are what the
     * preview shows and what doPrint prints.
     */
    final PrintLayout printLayout;
    ApplicationFrame appFrame;
    /**
     * The parent frame is also kept as appFrame, which doPrint hands to Print.printPaintable as
     * the owner of the print job.
     */
    public WBPrintDialog(WebBlenderFrame parent, VisualDocumentEditor docEditor, PrintLayout printLayout) {
        super(parent, Strings.getDefaultStrings().get("WBPrintDialog.dialogTitle"));

        this.appFrame = parent;
        this.printLayout = printLayout;
        this.docEditor = docEditor;
        preview = new PrintLayoutPreviewPanel(printLayout);

        // Row 0 holds the preview on the left and the controls panel on the right, each with equal
        // weight. Row 1 holds the footer, spanning both columns and stretched horizontally.
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(8, 8, 8, 8);
        getContentPane().add(preview, c);
        c.gridx++;
        getContentPane().add(controls, c);

        c.gridy++;
        c.gridx = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(footer, c);

        // Inside the controls panel, labels go in column 0 aligned east on rows 0 to 4:
        // orientation, pages, layout, margins, padding. Their editors start in column 1 aligned
        // west, and only orientation uses two columns.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.EAST;
        controls.add(orientationLabel, c);
        c.gridy++;
        controls.add(pagesLabel, c);
        c.gridy++;
        controls.add(layoutLabel, c);
        c.gridy++;
        controls.add(marginsLabel, c);
        c.gridy++;
        controls.add(paddingLabel, c);

        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        controls.add(landscape, c);
        c.gridx++;
        controls.add(portrait, c);
        c.gridy++;
        c.gridx = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        controls.add(pagesComboBox, c);
        c.gridy++;
        controls.add(layoutToolbar, c);
        c.gridy++;
        controls.add(margins, c);
        c.gridy++;
        controls.add(padding, c);
        
        layoutToolbar.add(fullPage);
        layoutToolbar.add(tent);
        layoutToolbar.add(booklet);
        layoutToolbar.add(postcard);
        layoutToolbar.add(comic);
        layoutToolbar.add(tradingCard);
        
        fullPage.setToolTipText(new LocalizedString.Basic("WBPrintDialog.fullPageTip"));
        comic.setToolTipText(new LocalizedString.Basic("WBPrintDialog.comicTip"));
        tent.setToolTipText(new LocalizedString.Basic("WBPrintDialog.tentTip"));
        postcard.setToolTipText(new LocalizedString.Basic("WBPrintDialog.postcardTip"));
        tradingCard.setToolTipText(new LocalizedString.Basic("WBPrintDialog.tradingCardTip"));
        booklet.setToolTipText(new LocalizedString.Basic("WBPrintDialog.bookletTip"));
        pagesComboBox.setToolTipText(new LocalizedString.Basic("WBPrintDialog.pagesComboBox"));

        ButtonCluster.install(layoutToolbar, new BevelButtonUI(), true);

        // The group lets only one layout toggle be selected at a time, which updateLayout relies
        // on when it picks exactly one branch of its if-chain.
        ButtonGroup group = new ButtonGroup();
        group.add(fullPage);
        group.add(comic);
        group.add(tent);
        group.add(postcard);
        group.add(tradingCard);
        group.add(booklet);
        
        ButtonGroup group2 = new ButtonGroup();
        group2.add(portrait);
        group2.add(landscape);
        
        // Listeners are added before the doClick calls below so that those clicks already run
        // updateLayout.
        portrait.addActionListener(actionListener);
        landscape.addActionListener(actionListener);
        fullPage.addActionListener(actionListener);
        comic.addActionListener(actionListener);
        tent.addActionListener(actionListener);
        postcard.addActionListener(actionListener);
        tradingCard.addActionListener(actionListener);
        booklet.addActionListener(actionListener);
        padding.addChangeListener(changeListener);
        margins.addChangeListener(changeListener);
        printButton.addActionListener(actionListener);
        moreOptionsButton.addActionListener(actionListener);
        
        layoutToolbar.setFloatable(false);
        
        // Item 0 means all pages, and item i+1 is document page i. createPaintables depends on
        // this offset when it subtracts 1 from the selected index.
        pagesComboBox.addItem(new LocalizedString.Basic("WBPrintDialog.allPagesItem"));
        for (int i = 0; i < docEditor.getPageCount(); i++) {
            pagesComboBox.addItem(docEditor.getPageName(i));
        }
        
        // doClick fires actionListener, so printLayout and the preview are set up before the
        // dialog is shown. The second click runs updateLayout with both portrait and full page
        // selected.
        portrait.doClick();
        fullPage.doClick();
        margins.setToolTipText(Strings.getDefaultStrings().get("WBPrintDialog.marginsTip"));
        padding.setToolTipText(Strings.getDefaultStrings().get("WBPrintDialog.paddingTip"));
        
        preview.setNavigationControlsVisible(false);
        // Packed only after every control and combo item is added, so the size fits the final
        // contents.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Returns the tiles to lay out, always a whole number of sheets. With all pages selected,
     * blank EmptyTiles of page size fill the last sheet. For example, 5 pages at 4 tiles per sheet
     * give ceil(5/4) = 2 sheets, an array of 8, and empty tiles at 5 to 7. Adding .5 before the
     * cast truncates the whole-number ceil result to that integer. With one page selected, the
     * same PagePaintable fills every tile of a single sheet. Zero pages gives an empty array.
     */
    protected Paintable[] createPaintables(int tilesPerPage) {
        if (pagesComboBox.getSelectedIndex() == 0) {
            int pageCount = (int) (Math.ceil(((float) docEditor.getPageCount()) / tilesPerPage) + .5);
            Paintable[] array = new Paintable[pageCount * tilesPerPage];
            for (int i = 0; i < docEditor.getPageCount(); i++) {
                array[i] = new PagePaintable(docEditor, i);
            }
            
            for (int i = docEditor.getPageCount(); i < pageCount * tilesPerPage; i++) {
                array[i] = new EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight());
            }
            return array;
        } else {
            Paintable paintable = new PagePaintable(docEditor, pagesComboBox.getSelectedIndex() - 1);
            Paintable[] array = new Paintable[tilesPerPage];
            for (int i = 0; i < array.length; i++) {
                array[i] = paintable;
            }
            return array;
        }
    }
    
    /**
     * For booklets only, each group of four tiles is rearranged to the order 0, 3, 1, 2, so pages
     * A B C D become A D B C. The booklet layout is 2 by 2, so the arrays this dialog passes in
     * have lengths that are multiples of four.
     */
    protected void reorderForLayout(Paintable[] tiles) {
        if (booklet.isSelected()) {
            for (int i = 0; i < tiles.length; i += 4) {
                Paintable page0 = tiles[i + 0];
                Paintable page3 = tiles[i + 3];
                Paintable page1 = tiles[i + 1];
                Paintable page2 = tiles[i + 2];
                
                tiles[i + 0] = page0;
                tiles[i + 1] = page3;
                tiles[i + 2] = page1;
                tiles[i + 3] = page2;
            }
        }
    }
    
    /**
     * Runs on the print thread. It uses whatever printLayout held when Print was pressed, and
     * pageCount is the number of sheets, such as 8 tiles at 4 per sheet giving 2.
     */
    protected void doPrint(boolean showOSDialog) {
        int tilesPerPage = printLayout.getColumns() * printLayout.getRows();
        Paintable[] tiles = createPaintables(tilesPerPage);
        reorderForLayout(tiles);
        
        int pageCount = (int) (Math.ceil(((float) tiles.length) / tilesPerPage) + .5);
        
        // By default the print.backupModel preference is false, so printing goes through Print
        // with the layout's paintables wrapped in PaintableConverter. Setting it true uses a plain
        // PrinterJob instead.
        if (!PreferenceManager.roaming.getBoolean("print.backupModel", false)) {
            com.obberex.awt.Paintable[] bricPaintables = printLayout.createPaintables(tiles, 0, pageCount);
            com.t4l.awt.Paintable[] t4lPaintables = new com.t4l.awt.Paintable[bricPaintables.length];
            for (int i = 0; i < t4lPaintables.length; i++) {
                t4lPaintables[i] = new PaintableConverter(bricPaintables[i]);
            }
            
            // Preferences are reset before the orientation and zero margins are written, because
            // the reset would otherwise wipe them. The margins chosen in this dialog are kept in
            // printLayout's insets instead, which updateLayout sets.
            Print.resetPrefs();
            PreferenceManager.roaming.setInt("print.pageformat.orientation", printLayout.getOrientation());
            PreferenceManager.roaming.setFloat("print.pageformat.margin.left", (float)0);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.top", (float)0);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.right", (float)0);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", (float)0);
            try {
                Print.printPaintable(appFrame, t4lPaintables, true, showOSDialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PrinterJob job = PrinterJob.getPrinterJob();
            PageFormat pageFormat = printLayout.createPageFormat();
            job.setPrintable(printLayout.createPrintable(tiles, 0, pageCount), pageFormat);
            if (showOSDialog) {
                // If the user cancels the system dialog, nothing is printed.
                if (job.printDialog() == false) return;
            }
            
            try {
                job.print();
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sets orientation, grid size and flip pattern for the selected layout, then refreshes the
     * preview, then converts margins and padding to points at 72 per inch, rounding to the nearest
     * point. For example, 0.5 inch gives 36 + .5 = 36.5, which truncates to 36. Full page is a 1
     * by 1 grid, so padding between tiles has no effect there and its spinner is disabled.
     */
    protected void updateLayout() {
        if (portrait.isSelected()) {
            printLayout.setOrientation(PageFormat.PORTRAIT);
        } else {
            printLayout.setOrientation(PageFormat.LANDSCAPE);
        }
        
        if (comic.isSelected()) {
            printLayout.setColumns(2);
            printLayout.setRows(3);
            printLayout.setFlipPattern(new int[] {0});
            padding.setEnabled(true);
        } else if (tent.isSelected()) {
            printLayout.setColumns(1);
            printLayout.setRows(2);
            printLayout.setFlipPattern(new int[] {1, 0});
            padding.setEnabled(true);
        } else if (postcard.isSelected()) {
            printLayout.setColumns(2);
            printLayout.setRows(2);
            printLayout.setFlipPattern(new int[] {0});
            padding.setEnabled(true);
        } else if (tradingCard.isSelected()) {
            printLayout.setColumns(3);
            printLayout.setRows(3);
            printLayout.setFlipPattern(new int[] {0});
            padding.setEnabled(true);
        } else if (booklet.isSelected()) {
            printLayout.setColumns(2);
            printLayout.setRows(2);
            printLayout.setFlipPattern(new int[] {1,1,0,0});
            padding.setEnabled(true);
        } else {
            printLayout.setFlipPattern(new int[] {0});
            printLayout.setColumns(1);
            printLayout.setRows(1);
            padding.setEnabled(false);
        }
        
        // The preview shows one numbered demo tile per grid cell.
        preview.setPaintables(createDemoTiles(printLayout.getRows() * printLayout.getColumns()));
        
        Length length = (Length) margins.getValue();
        int px = (int) (length.getValue(Length.INCH) * 72 + .5);
        Insets marginInsets = new Insets(px, px, px, px);
        printLayout.setInsets(marginInsets);

        length = (Length) padding.getValue();
        px = (int) (length.getValue(Length.INCH) * 72 + .5);
        printLayout.setInnerPadding(px);
    }
    
    /**
     * Numbers tiles 1 to size at document page size, then applies the same booklet reordering as
     * printing. A booklet preview therefore reads 1, 4, 2, 3.
     */
    private Paintable[] createDemoTiles(int size) {
        Paintable[] tiles = new Paintable[size];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new DemoPaintable(docEditor.getPageWidth(), docEditor.getPageHeight(), Integer.toString(i + 1));
        }
        reorderForLayout(tiles);
        return tiles;
    }

    /**
     * Adapts a com.obberex.awt.Paintable to the com.t4l.awt.Paintable that Print expects. The topleft
     * flag is ignored, and paint needs a Graphics2D.
     */
    static class PaintableConverter implements com.t4l.awt.Paintable, Cacheable {
        Paintable paintable;
        public PaintableConverter(Paintable paintable) {
            this.paintable = paintable;
        }
        public int getHeight() { 
            return paintable.getHeight();
        }
        public int getWidth() { 
            return paintable.getWidth();
        }
        public void paint(Graphics g, boolean topleft) {
            paintable.paint((Graphics2D) g);
        }
        /**
         * Gathers the wrapped paintable if it is Cacheable, plus the Cacheable tiles of a
         * LayoutPaintable one level down only. When nothing is found, isCached below returns true.
         */
        Cacheable[] getInnerCacheables() {
            Vector cacheables = new Vector();
            if (paintable instanceof Cacheable) cacheables.add(paintable);
            if (paintable instanceof LayoutPaintable) {
                LayoutPaintable lp = (LayoutPaintable) paintable;
                Paintable[] array = lp.getPaintables();
                for (int i = 0; i < array.length; i++) {
                    if (array[i] instanceof Cacheable) {
                        cacheables.add(array[i]);
                    }
                }
            }
            return (Cacheable[]) cacheables.toArray(new Cacheable[cacheables.size()]);
        }
        public void cache() {
            Cacheable[] c = getInnerCacheables();
            for (int i = 0; i < c.length; i++) c[i].cache();
        }
        public void uncache() {
            Cacheable[] c = getInnerCacheables();
            for (int i = 0; i < c.length; i++) c[i].uncache();
        }
        public boolean isCached() {
            Cacheable[] c = getInnerCacheables();
            for (int i = 0; i < c.length; i++) if (!c[i].isCached()) return false;
            return true;
        }
    }
    
    /** A placeholder for blank pages. */
    static class EmptyTile implements Paintable {
        final int width, height;
        public EmptyTile(int w, int h) {
            this.width = w;
            this.height = h;
        }

        public String toString() {
            return "(Empty)";
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public void paint(Graphics2D g) { }
    }
    
    /**
     * Draws one document page, chosen by index, at the editor's page size. Its components are
     * built on first paint and then kept, so the cache methods do nothing before that first paint,
     * and isCached reports true while nothing has been built.
     */
    static class PagePaintable implements Paintable, Cacheable {
        VisualDocumentEditor docEditor;
        int pageIndex;
        
        public PagePaintable(VisualDocumentEditor docEditor, int pageIndex) {
            this.docEditor = docEditor;
            this.pageIndex = pageIndex;
        }

        public String toString() {
            return "\"" + docEditor.getPageName(pageIndex) + "\"";
        }

        public int getHeight() {
            return docEditor.getPageHeight();
        }

        public int getWidth() {
            return docEditor.getPageWidth();
        }

        private VisualComponent[] page = null;
        public void paint(Graphics2D g) {
            // The clip keeps content that extends past the page from drawing into neighbouring
            // tiles on the sheet.
            g.clipRect(0, 0, docEditor.getPageWidth(), docEditor.getPageHeight());
            if (page == null) {
                page = createPages();
            }
            
            for (int i = 0; i < page.length; i++) {
                // cache is called again after painting on any component that was cached before, so
                // those components end the paint cached.
                boolean wasCached = page[i].isCached();
                page[i].paint(g, false);
                if (wasCached) page[i].cache();
            }
        }

        /**
         * Fetches the page's components and keeps what filterRootObjects returns. A VisualCanvas
         * with clip art anywhere below it is rebuilt, unless the print.rasterizeClipArt preference
         * is false. The new canvas is white, the same size, and takes its values from the
         * original.
         */
        private VisualComponent[] createPages() {
            VisualComponent[] page = docEditor.getPage(pageIndex);
            page = (VisualComponent[]) DocumentNodeUtils.filterRootObjects(page);
            
            //Rasterize sections of the page if we have clip art.
            for (int i = 0; i < page.length; i++) {
                if (!(page[i] instanceof VisualCanvas)) continue;
                if (!containsClipArt(page[i])) continue;
                if (PreferenceManager.roaming.getBoolean("print.rasterizeClipArt", true)) {
                    VisualCanvas origCanvas = (VisualCanvas) page[i];
                    VisualCanvas newCanvas = new VisualCanvas(Color.white, origCanvas.getWidth(), origCanvas.getHeight());
                    newCanvas.setLocked(false);
                    newCanvas.assignValues(origCanvas, true, true);
                    
                    Vector clipArtList = new Vector();
                    // Children are walked in stacking order, and consecutive clip-art groups
                    // collect into a run. A non-clip-art member first flushes the pending run as
                    // one image and is then added as a clone, so stacking order holds. Children
                    // [clipA, clipB, text, clipC] become [image(A+B), text, image(C)]. Only direct
                    // children are tested, so clip art nested in another group stays inside that
                    // group's clone.
                    for (int j = 0; j < origCanvas.getChildCount(); j++) {
                        VisualMember member = (VisualMember) origCanvas.getChildAt(j);
                        if (isClipArt(member)) {
                            clipArtList.add(member);
                        } else {
                            flattenClipArtToImage(newCanvas, clipArtList);
                            newCanvas.add(member.cloneNode());
                        }
                    }
                    // Flushes a run that reaches the last child.
                    flattenClipArtToImage(newCanvas, clipArtList);
                    
                    page[i] = newCanvas;
                    // The replacement canvas is uncached, so it starts with no cached state.
                    page[i].uncache();
                }
            }
            return page;
        }
        
        /**
         * Paints the collected members directly into an ARGB image covering their bounds, clipped
         * to the canvas. The image is then added at that position. An empty list, or one wholly
         * off the canvas, adds nothing.
         */
        private void flattenClipArtToImage(VisualCanvas destCanvas, Vector clipArtList) {            
            if (clipArtList.size() == 0) return;
            VisualMember[] members = (VisualMember[]) clipArtList.toArray(new VisualMember[clipArtList.size()]);
            Rectangle2D rect2d = MiscAWT.getBounds(members);
            // getBounds rounds the member bounds outward to whole pixels before they are clipped
            // to the canvas.
            Rectangle rect = rect2d.getBounds();
            Rectangle pageRect = new Rectangle(0, 0, destCanvas.getWidth(), destCanvas.getHeight());
            Rectangle imageBounds = rect.createIntersection(pageRect).getBounds();
            // A run wholly off the canvas would not be printed, so it is dropped.
            if (imageBounds.isEmpty()) {
                clipArtList.clear();
                return;
            }
            BufferedImage img = ImageUtilities.createBufferedImage(imageBounds.width, imageBounds.height, BufferedImage.TYPE_INT_ARGB, false);
            Graphics2D g = img.createGraphics();
            // Translating by the negative origin makes members paint at their normal coordinates
            // into a local image. Bounds at (100,50) sized 200 by 80 give a 200 by 80 image whose
            // pixel (0,0) is canvas point (100,50), and the image is then moved back to (100,50).
            g.translate(-imageBounds.x, -imageBounds.y);
            g.setRenderingHints(VisualComponent.qualityHints);
            for (int i = 0; i < members.length; i++) {
                members[i].paint(g, false);
            }
            g.dispose();
            VisualImage image = new VisualImage(img);
            image.translate(imageBounds.x, imageBounds.y);
            destCanvas.add(image);
            // Clearing the list lets the caller start the next run empty.
            clipArtList.clear();
        }

        /**
         * Only a VisualGroup that reports itself as clip art counts.
         */
        private boolean isClipArt(DocumentNode node) {
            if (node instanceof VisualGroup) {
                VisualGroup group = (VisualGroup) node;
                return group.isClipArt();
            }
            return false;
        }
        /**
         * Searches all descendants depth first and stops at the first clip-art group. The node
         * passed in is not tested itself.
         */
        private boolean containsClipArt(DocumentNode node) {
            for (int i = 0; i < node.getChildCount(); i++) {
                DocumentNode child = node.getChildAt(i);
                if (isClipArt(child) || containsClipArt(child)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Before the first paint, page is null and these methods do nothing.
         */
        public void cache() {
            for (int i = 0; page != null && i < page.length; i++) page[i].cache();
        }
        public void uncache() {
            for (int i = 0; page != null && i < page.length; i++) page[i].uncache();
        }
        public boolean isCached() {
            for (int i = 0; page != null && i < page.length; i++) if (!page[i].isCached()) return false;
            return true;
        }
    }
}
