/*
 * Builds a netcast member from two children: a scroll pane (child 0) that wraps a single channel
 * of episodes, and a one-row table (child 1) whose four cells hold a podcast icon, a text link, an
 * RSS icon and a second text link. Every constructor fills the table through installButtons and
 * then calls layout, which splits the outer rectangle between the scroll pane and a 28-unit strip
 * for the table. The scroll, channel and subscribeTable fields are re-read from the child order
 * whenever children are replaced, and font and fill calls are forwarded to the channel or scroll
 * pane. Painting hides the podcast cells when any episode file fails the podcast filter. XML
 * output detaches the table while writing, so each load rebuilds it.
 */
package com.t4l.visual.netcast;

import com.t4l.Tech4Learning;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.EfficientArea;
import com.t4l.awt.Fillable;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents a Netcast.  A netcast is a special container
 * for podcast episodes, shown in a scroll pane with a row of
 * subscribe links underneath.
 */
public class VisualNetcast extends AbstractVisualGroup implements
        BackgroundFillable, Fillable, HasText {
    public static final long serialVersionUID = -4683474669121029878L;
    /**
     * link to netcast
     */
    public static String LINK = "netcast_link";
    /**
     * "description"
     */
    public static String DESCRIPTION = "netcast_description";
    /**
     * "copyright"
     */
    public static String COPYRIGHT = "netcast_copyright";
    /**
     * "author"
     */
    public static String AUTHOR = "netcast_author";
    /**
     * "email"
     */
    public static String EMAIL = "netcast_email";
    /**
     * Image for the netcast
     */
    public static String IMAGE = "netcast_image";
    /**
     * "pubDate"
     */
    public static String PUBDATE = "netcast_pubdate";
    /**
     * The single VisualNetcastChannel contained within this
     * Netcast.
     */
    VisualNetcastChannel channel;

    /**
     * Child 0 of this group, whose own child 0 is the channel. Its bounds are the area that
     * receives the background fill and the black border.
     */
    VisualScrollPane scroll;

    /**
     * Table that contains the 2 subscribe links.
     */
    VisualTable subscribeTable;

    /**
     * Preferred width of the two bottom text buttons.
     */
    float preferredTextWidth = 1f;


    /**
     * Marker set to TRUE on the podcast icon in cell (0,0).
     */
    private static String SUBSCRIBE_POD_KEY = "Subscribe_Podcast";
    /**
     * Marker set to TRUE on the RSS icon in cell (2,0).
     */
    private static String SUBSCRIBE_RSS_KEY = "Subscribe_RSS";

    /**
     * Boolean stored on this member by setSubscriptionLinksVisible. When it is absent, the links
     * count as visible.
     */
    private static String SHOW_SUBSCRIPTION_KEY = "show.subscription";

    // Used with subscribe links.
    Font buttonFont;

    /**
     * Locale last applied by updateLocale, which does nothing while the requested locale equals
     * it. Because the field is transient it is null after deserialization, so the next
     * updateLocale call applies the strings again.
     */
    transient Locale myLocale = Locale.getDefault();

    /**
     * Creates a new netcast with all the default settings (except the name).
     */
    public VisualNetcast() {
        // A channel cannot be given this netcast before super returns, so it is created with a
        // null netcast and attached below. The children are given in the order that later lookups
        // by index rely on: scroll pane first, table second.
        super(new Object[]{VisualScrollPane.create(new VisualNetcastChannel((VisualNetcast) null),
                false, true, null), new VisualTable(1, 4)}, null, null, null);
        scroll = (VisualScrollPane) getChildAt(0);
        channel = (VisualNetcastChannel) scroll.getChildAt(0);
        // Attaches the channel to this netcast now that this object exists.
        channel.setNetcast(this);
        channel.resizeToScrollingPane(scroll.getBounds(false, false));
        subscribeTable = (VisualTable) getChildAt(1);
        // installButtons must run before layout, which reads subscribeTable and the
        // preferredTextWidth that installButtons measures.
        installButtons();
        // A null rectangle makes layout use its default 200 x 250 frame.
        layout(null);
    }

    /**
     * Creates a new VisualNetcast by copying the settings of the passed
     * in Netcast.
     *
     * @param x the netcast to copy.
     */
    public VisualNetcast(VisualNetcast x) {
        this();
        // assign replaces the children made by this() with copies from x and then re-reads the
        // scroll, channel and table references.
        assign(x);
    }

    /**
     * Constructs a new VisualNetcast from the given objects with the given
     * DocumentReader.
     *
     * @param obj             the contents of the netcast.
     * @param docReader       the DocumentReader to use to load keys from.
     * @param groupProperties transferrable properties for the member.
     * @param resources       resources used while loading keys.
     */
    public VisualNetcast(Object[] obj, StaxDocumentReader docReader,
                         Hashtable groupProperties, Hashtable resources) {
        // The member is unlocked only when keys were loaded, so that the group properties and
        // addAll below can apply. The prior lock state is restored at the end.
        boolean wasLocked = false;
        if (docReader != null) {
            loadKeys(docReader, resources);
            wasLocked = isLocked();
            setLocked(false);
        }
        // Each property is applied on its own. A failing entry, for example a key that is not a
        // String, is skipped and the rest are still applied.
        if (groupProperties != null) {
            Enumeration keys = groupProperties.keys();
            while (keys.hasMoreElements()) {
                try {
                    String key = (String) keys.nextElement();
                    Object value = groupProperties.get(key);
                    setValue(key, value, true);
                } catch (Exception e) { /* ignore */ }
            }
        }
        // The bounds are captured before any children are added and are handed to layout, which
        // gives them the 200-unit minimum.
        Rectangle2D r = getBounds();
        DocumentNode parent = null;
        Vector kiddos = new Vector();
        if (obj != null) {
            for (int i = 0; i < obj.length; i++) {
                // Null entries are skipped silently. Any other object that is not a VisualMember
                // aborts construction.
                if ((!(obj[i] instanceof VisualMember)) && (obj[i] != null)) {
                    throw new IllegalArgumentException(
                            "At least one of the objects being grouped was not " +
                                    "a VisualMember.  The object at index " + i +
                                    " was a " +
                                    obj[i].getClass().getName() + ".");
                } else if (obj[i] instanceof VisualMember) {
                    try {
                        // Every grouped object that has a parent must share that same parent, and
                        // it is detached from it before it joins this group.
                        DocumentNode p = ((VisualMember) obj[i]).getParent();
                        if (p != null) {
                            if (parent == null) {
                                parent = p;
                            } else if (parent != p) {
                                throw new IllegalArgumentException("When " +
                                        "grouping " +
                                        "objects, all the objects being grouped" +
                                        " must have the same parent.");
                            }
                            p.remove((VisualMember) obj[i]);
                        }
                        // The channel is taken from the scroll pane's first child. If several
                        // scroll panes are passed, the last one wins.
                        if (obj[i] instanceof VisualScrollPane) {
                            scroll = (VisualScrollPane) obj[i];
                            channel = (VisualNetcastChannel) scroll.getChildAt(0);
                        }
                        kiddos.add(obj[i]);

                    } catch (IllegalArgumentException e) {
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A fresh table is always built. A saved netcast carries no table, since outputXML
        // detaches it before writing.
        subscribeTable = new VisualTable(1, 4);
        installButtons();
        // The table is queued after the loaded children, so it follows the scroll pane.
        kiddos.add(subscribeTable);

        addAll(-1, kiddos);

        // Lays out, syncs the table's visibility with the show flag, rebuilds the outline, and
        // only then restores the original lock.
        layout(r);
        clearCachedInfo();
        recalculateOutline();
        setLocked(wasLocked);
    }

    /**
     * Constructs a new VisualNetcast from the given objects with the given
     * XML tag.
     *
     * @param obj       the objects to include in the Netcast.
     * @param tag       the location to load keys from.
     * @param resources resources used while loading keys.
     */
    public VisualNetcast(Object[] obj, XMLTag tag, Hashtable resources) {
        // This mirrors the DocumentReader constructor, minus the group-property step. Keys come
        // from the XML tag.
        boolean wasLocked = false;
        if (tag != null) {
            loadKeys(tag, resources);
            wasLocked = isLocked();
            setLocked(false);
        }
        Rectangle2D r = getBounds();
        DocumentNode parent = null;
        Vector kiddos = new Vector();
        if (obj != null) {
            for (int i = 0; i < obj.length; i++) {
                if ((!(obj[i] instanceof VisualMember)) && (obj[i] != null)) {
                    throw new IllegalArgumentException(
                            "At least one of the objects being grouped was not " +
                                    "a VisualMember.  The object at index " + i +
                                    " was a " +
                                    obj[i].getClass().getName() + ".");
                } else if (obj[i] instanceof VisualMember) {
                    try {
                        DocumentNode p = ((VisualMember) obj[i]).getParent();
                        if (p != null) {
                            if (parent == null) {
                                parent = p;
                            } else if (parent != p) {
                                throw new IllegalArgumentException("When " +
                                        "grouping " +
                                        "objects, all the objects being grouped" +
                                        " must have the same parent.");
                            }
                            p.remove((VisualMember) obj[i]);
                        }
                        if (obj[i] instanceof VisualScrollPane) {
                            scroll = (VisualScrollPane) obj[i];
                            channel = (VisualNetcastChannel) scroll.getChildAt(0);
                        }
                        kiddos.add(obj[i]);

                    } catch (IllegalArgumentException e) {
                        throw e;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        subscribeTable = new VisualTable(1, 4);
        installButtons();
        kiddos.add(subscribeTable);

        addAll(-1, kiddos);

        layout(r);
        clearCachedInfo();
        recalculateOutline();
        setLocked(wasLocked);
    }

    /**
     * Re-applies the localized tooltips, links and button text when the locale changes. Each
     * member is unlocked just long enough to be edited, so locked members still receive the new
     * strings.
     */
    public void updateLocale(Locale l) {
        super.updateLocale(l);
        if (myLocale == null || !myLocale.equals(l)) {
            if (buttonFont == null) buttonFont = new Font("Arial", Font.PLAIN, 13);
            // Cells (0,0) and (2,0) hold the icons added by installButtons. Cells (1,0) and (3,0)
            // each contain a text box as their first child.
            VisualMember sPod = subscribeTable.getChildAt(0, 0);
            boolean bl1 = sPod.isLocked();
            sPod.setLocked(false);
            sPod.setName(Strings.Get("subscribeNetcastTip"));
            sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
            sPod.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("podSubscribePlaybackError") + "')"));
            sPod.setValue("tableHAlign", new Float(1.0f));
            sPod.setLocked(bl1);

            VisualMember sRSS = subscribeTable.getChildAt(2, 0);
            boolean bl2 = sRSS.isLocked();
            sRSS.setLocked(false);
            sRSS.setName(Strings.Get("subscribeRSSTip"));
            sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
            sRSS.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("rssSubscribePlaybackError") + "')"));
            sRSS.setValue("tableHAlign", new Float(1.0f));
            sRSS.setLocked(bl2);

            // Both text boxes show the same button text. Only their links differ: podcast for cell
            // 1, RSS for cell 3.
            String text = Strings.Get("subscribeNetcastButton");
            VisualTextBox vtb1 = (VisualTextBox) subscribeTable.getChildAt(1, 0).getChildAt(0);
            boolean l1 = vtb1.isLocked();
            vtb1.setLocked(false);
            vtb1.setText(text);
            vtb1.setFont(buttonFont);
            vtb1.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("podSubscribePlaybackError") + "')",
                    null, 0f, false, Color.black, false));
            vtb1.setLocked(l1);

            VisualTextBox vtb2 = (VisualTextBox) subscribeTable.getChildAt(3, 0).getChildAt(0);
            boolean l2 = vtb2.isLocked();
            vtb2.setLocked(false);
            vtb2.setText(text);
            vtb2.setFont(buttonFont);
            vtb2.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("rssSubscribePlaybackError") + "')",
                    null, 0f, false, Color.black, false));
            vtb2.setLocked(l2);

            // Resize preferredTextWidth.
            FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
            // The text is measured with an identity transform, antialiasing and fractional
            // metrics, plus 2 units of padding. Layout later adds 7 more for column 3.
            preferredTextWidth = vtb1.getTextBox().getWidth(frc) + 2;
            // The locale is recorded only after every update above succeeds, so a failure lets a
            // later call with the same locale try again.
            myLocale = l;
        }
    }

    /**
     * Subsequent constructors should always call this method in order to
     * add the buttons for Podcast subscribing and RSS subscribing to the
     * subscribeTable.
     */
    private void installButtons() {
        // The current bounds are kept so the layout after the icons are inserted keeps the same
        // outer rectangle. Any failure while loading or setting up is printed, and layout still
        // runs.
        Rectangle2D r = getBounds();
        try {
            if (buttonFont == null) buttonFont = new Font("Arial", Font.PLAIN, 13);
            // Each icon is the first member loaded from its snippet resource next to this class.
            VisualMember sPod = VisualMember.createVisualMember(VisualNetcast.class.getResource(
                    "resources/pod_icon.snippet"), null)[0];
            sPod.setName(Strings.Get("subscribeNetcastTip"));
            VisualMember sRSS = VisualMember.createVisualMember(VisualNetcast.class.getResource(
                    "resources/rss_icon.snippet"), null)[0];
            sRSS.setName(Strings.Get("subscribeRSSTip"));

            Rectangle2D r1 = sPod.getBounds();
            FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

            String text = Strings.Get("subscribeNetcastButton");
            // The text boxes already exist inside the table's cells, so they are configured in
            // place. The icons, by contrast, are inserted into cells 0 and 2 below.
            VisualTextBox vtb1 = (VisualTextBox) subscribeTable.getChildAt(1, 0).getChildAt(0);
            vtb1.setText(text);
            vtb1.setInsets(new Insets(0, 0, 0, 0));
            vtb1.setFont(buttonFont);
            vtb1.setVerticalAlignment(SwingConstants.CENTER);
            vtb1.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("podSubscribePlaybackError") + "')",
                    null, 0f, false, Color.black, false));

            VisualTextBox vtb2 = (VisualTextBox) subscribeTable.getChildAt(3, 0).getChildAt(0);
            vtb2.setText(text);
            vtb2.setInsets(new Insets(0, 0, 0, 0));
            vtb2.setFont(buttonFont);
            vtb2.setVerticalAlignment(SwingConstants.CENTER);
            vtb2.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("rssSubscribePlaybackError") + "')",
                    null, 0f, false, Color.black, false));
            // This width feeds column 3 in layout. Here the padding is 5, while updateLocale uses
            // 2.
            preferredTextWidth = vtb1.getTextBox().getWidth(frc) + 5;

            float h = (float) r1.getHeight();

            sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
            sPod.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("podSubscribePlaybackError") + "')"));
            sPod.setValue("tableHAlign", new Float(1.0f));

            sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
            sRSS.setLink(new Hyperlink("javascript:alert('" +
                    Strings.Get("rssSubscribePlaybackError") + "')"));
            sRSS.setValue("tableHAlign", new Float(1.0f));

            // The icon columns are the ones layout fixes at 28 units wide.
            subscribeTable.add(sPod, 0, 0);
            subscribeTable.add(sRSS, 2, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Re-lays out with the saved rectangle and marks the member dirty. Cached shapes are
        // cleared so the new table contents are redrawn.
        layout(r);
        setDirty(true);
        clearCachedShapes(true);

    }

    public DocumentNode cloneNode() {
        // Cloning goes through the copy constructor, which rebuilds the default children before
        // assigning from this instance.
        return new VisualNetcast(this);
    }

    public void assign(Object obj) {
        // After super copies the children, the cached references are re-read by position (scroll
        // at 0, table at 1). The channel is then pointed back at this netcast rather than at the
        // source.
        super.assign(obj);
        scroll = (VisualScrollPane) getChildAt(0);
        channel = (VisualNetcastChannel) scroll.getChildAt(0);
        channel.setNetcast(this);
        subscribeTable = (VisualTable) getChildAt(1);
    }

    public int getAlignment() {
        // Alignment is fixed at 0, matching the refusal in setAlignment.
        return 0;
    }

    /**
     * The alignment of this member cannot be changed.
     */
    public void setAlignment(int i) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the one and only VisualNetcastChannel contained
     * within this Netcast.
     */
    public VisualNetcastChannel getChannel() {
        return channel;
    }


    /**
     * Determines whether the bottom links are to be shown.  These
     * links give people the opportunity to subscribe to a podcast or
     * RSS feed.
     *
     * @param b set to true if the links will be visible when
     *          published to the web or as a podcast.
     */
    public void setSubscriptionLinksVisible(boolean b) {
        // The bounds are captured first so layout keeps the same outer rectangle. The 28-unit
        // strip then moves between the scroll pane and the table.
        Rectangle2D r = getBounds();
        setValue(SHOW_SUBSCRIPTION_KEY, new Boolean(b));
        layout(r);
    }

    public boolean isSubscriptionLinksVisible() {
        // A missing key means the links are visible. A stored value must be a Boolean.
        Object o = getValue(SHOW_SUBSCRIPTION_KEY);
        if (o == null) return true;
        return ((Boolean) o).booleanValue();
    }

    /**
     * Determines whether or not the contained episodes are podcast
     * compatible, i.e. whether every episode's file is accepted by the
     * podcast file filter.  If no episodes are contained within then
     * this method returns true.
     */
    public boolean isPodcastAvailable() {
        // Only VisualNetcastEpisode children are tested, and other channel children are ignored.
        // The first file rejected by the filter returns false.
        for (int i = 0; i < channel.getChildCount(); i++) {
            if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {
                VisualNetcastEpisode m = (VisualNetcastEpisode)
                        channel.getChildAt(i);
                boolean accepts =
                        Tech4Learning.getPodcastFileFilter().
                                accept(m.getFile());
                if (!accepts) return false;
            }
        }
        return true;
    }

    /**
     * Adds a single episode to the end of this netcast.
     */
    public void add(VisualNetcastEpisode episode) {
        // Episodes go into the channel inside the scroll pane, not directly into this group.
        channel.add(episode);
    }

    public boolean scalesProportionally() {
        return false;
    }

    public boolean isUngroupable() {
        return false;
    }

    public synchronized void clearCachedInfo() {
        // Keeps the table's visibility in step with the show flag. The null check covers calls
        // made before a constructor has assigned subscribeTable.
        boolean b = isSubscriptionLinksVisible();
        if (subscribeTable != null) {
            subscribeTable.setVisible(b);
        }
    }

    public void paintMember(float frame, Graphics2D g) {
        // The background fill covers only the scroll pane's rectangle, not the subscribe strip. It
        // is painted before the children so they draw over it.
        Rectangle2D bounds = scroll.getBounds(false, false);
        if (isBackgroundFillActive()) {
            Paint fill = getBackgroundFill();
            if (fill != null) {
                g.setPaint(fill);
                g.fill(bounds);
            }
        }
        super.paintMember(frame, g);

    }

    protected synchronized void paintMemberChildren(float frame,
                                                    Graphics g,
                                                    boolean previewMode) {
        // Podcast availability is rechecked on every paint. When any episode fails the filter, the
        // podcast icon and its text link are hidden, while the RSS pair stays visible.
        boolean podcastable = isPodcastAvailable();
        VisualMember podImage = subscribeTable.
                getChildAt(0, 0);
        podImage.setVisible(podcastable);
        subscribeTable.getChildAt(1, 0).setVisible(podcastable);
        super.paintMemberChildren(frame, g, previewMode);

        // The 1-unit black border is drawn after the children, so it stays on top of the scrolled
        // content.
        Rectangle2D bounds = scroll.getBounds(false, false);
        g.setColor(Color.black);
        ((Graphics2D) g).setStroke(new BasicStroke(1));
        ((Graphics2D) g).draw(bounds);

        // The warning icon is painted last so nothing covers it.
        paintAlertImage((Graphics2D) g);
    }

    public void outputXML(XMLStreamWriter writer, ResourceManager rm)
            throws XMLStreamException {

        // The table is detached so it is not written out. The finally block reattaches it even
        // when writing throws.
        remove(subscribeTable);
        try {
            super.outputXML(writer, rm);
        } finally {
            add(subscribeTable);
        }
    }

    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        // The table is likewise left out of this stream form of the output.
        remove(subscribeTable);
        super.outputXML(out, offset, rm);
        add(subscribeTable);
    }

    public String getXMLObjectType() {
        // This is the type name used for the netcast element in XML.
        return "netcast";
    }

    /**
     * Example: a null r gives 200 x 250. With links shown, the scroll pane gets (0,0,200,222), the
     * table gets (0,222,200,28), and with preferredTextWidth 60 the column fractions are 0.14,
     * 0.385, 0.14 and 0.335 (that is, 67/200). With links hidden, the scroll pane takes the full
     * height.
     */
    private void layout(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Float(0, 0, 200, 250);
        boolean b = isSubscriptionLinksVisible();
        int buttonWidth = b ? 28 : 0;
        int buttonHeight = b ? 28 : 0;
        // Width and height are never below 200, so a 100 x 100 request grows to 200 x 200.
        float w = (float) Math.max(r.getWidth(), 200);
        float h = (float) Math.max(r.getHeight(), 200);
        float x = (float) r.getX();
        float y = (float) r.getY();
        VisualCanvas vc = getCanvas();
        // When the canvas constrains children, the frame is shifted left or up so its right and
        // bottom edges stay inside the canvas. Its size is never shrunk.
        if ((vc != null) && vc.isConstrainingChildren()) {
            if ((y + h) > vc.getHeight())
                y = vc.getHeight() - h;
            if ((x + w) > vc.getWidth())
                x = vc.getWidth() - w;
        }
        Rectangle2D r2 = new Rectangle2D.Float(x, y, w, h - buttonHeight);
        setBounds(scroll, r2);
        subscribeTable.setVisible(b);

        if (b) {
            r2.setRect(x, y + h - buttonHeight, w, buttonHeight);
            subscribeTable.setUntransformedBounds(r2);
            subscribeTable.setStrokeActive(false);
            float[] colpercents = new float[4];
            colpercents[0] = buttonWidth / w;
            colpercents[2] = buttonWidth / w;
            colpercents[3] = (preferredTextWidth + 7) / w;
            // Column 1 takes whatever width remains after the two icon columns and the measured
            // text column.
            colpercents[1] = 1f - colpercents[0] - colpercents[2] - colpercents[3];
            subscribeTable.setColPercents(colpercents);
        }
        clearCachedShapes(true);
    }


    /**
     * Set the bounds to the given rectangle. By using this utility
     * instead of just using setBounds() directly the object's
     * transformed version of the given rectangle will be set, not
     * the rectangle directly. This allows this object to be
     * correctly sized and placed even when its members have already
     * been previously transformed.
     */

    private static void setBounds(VisualMember m, Rectangle2D r) {
        // The member is mapped from its current bounds onto the target rectangle. This keeps
        // working when the member already carries a transform.
        Rectangle2D orig = m.getBounds();
        RectangularTransform transform = new RectangularTransform(orig, r);
        m.transform(transform);
    }

    public void setUntransformedBounds(Rectangle2D r) {
        // Any external resize goes through layout, so the 200-unit minimum and the scroll/table
        // split are reapplied.
        layout(r);
    }

    public void translateMember(double dx, double dy) {
        // A move is a re-layout at the shifted frame, so canvas clamping and minimum sizes apply
        // to moves as well.
        Rectangle2D r = getUntransformedBounds();
        r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(),
                r.getHeight());
        setUntransformedBounds(r);
    }

    public Paint getFill() {
        // Text fill and every font property below belong to the channel. This netcast stores none
        // of them itself.
        return channel.getFill();
    }

    public void setFill(Paint paint) {
        channel.setFill(paint);
    }

    public Font getFont() {
        return channel.getFont();
    }

    public float getFontSize() {
        return channel.getFontSize();
    }

    public boolean isFontUnderline() {
        return channel.isFontUnderline();
    }

    public void setFont(Font font) {
        channel.setFont(font);
    }

    public void setFontBold(boolean b) {
        channel.setFontBold(b);
    }

    public void setFontStrikeThrough(boolean b) {
        // Strike-through, subscript and superscript are not supported. Passing false does nothing,
        // and passing true throws.
        if (b) {
            throw new UnsupportedOperationException();
        }
    }

    public void setFontSubscript(boolean b) {
        if (b) {
            throw new UnsupportedOperationException();
        }
    }

    public void setFontSuperscript(boolean b) {
        if (b) {
            throw new UnsupportedOperationException();
        }
    }

    public boolean isFontStrikeThrough() {
        return false;
    }

    public boolean isFontSubscript() {
        return false;
    }

    public boolean isFontSuperscript() {
        return false;
    }

    public void setFontItalic(boolean b) {
        channel.setFontItalic(b);
    }

    public void setFontName(String name) {
        channel.setFontName(name);
    }

    public void setFontSize(float size) {
        channel.setFontSize(size);
    }

    public void setFontUnderline(boolean b) {
        channel.setFontUnderline(b);
    }

    public Color getBackgroundFill() {
        // The background fill and its active flag are stored on the scroll pane.
        return scroll.getBackgroundFill();
    }

    public boolean isBackgroundFillActive() {
        return scroll.isBackgroundFillActive();
    }

    public synchronized void recalculateOutline() {
        // The member is unlocked so the outline value can be stored, and the finally block
        // restores the lock. A group with no children stores nothing.
        boolean wasLocked = isLocked();
        setLocked(false);
        try {
            if (getChildCount() == 0) {
                return;
            }
            // create the untransformed outline
            Rectangle2D rectBounds = null;
            getTransform();
            EfficientArea scratch = new EfficientArea();
            for (int i = 0; i < getChildCount(); i++) {
                VisualMember obj = (VisualMember) getChildAt(i);
                // Obtain the member's untransformed outline
                Shape newShape = obj.getUntransformedOutline(false);
                // Invisible children, such as a hidden subscribe table, do not contribute to the
                // outline.
                if (obj.isVisible()) {
                    // translate into our co-ordinate space
                    AffineTransform t = obj.getTransform();
                    // When the transform is efficient and the shape is already an EfficientArea,
                    // it is copied and transformed in place. Otherwise the transformed shape is
                    // wrapped in a new area.
                    if (EfficientArea.isEfficientTransform(t) &&
                            (newShape instanceof EfficientArea)) {
                        scratch = new EfficientArea(newShape);
                        scratch.transform(t);
                    } else {
                        scratch = new EfficientArea(t.createTransformedShape(newShape));
                    }
                    // consolidate the rectangle outlines of each member
                    if (rectBounds == null) {
                        rectBounds = scratch.getBounds2D();
                    } else {
                        Rectangle2D.union(rectBounds, scratch.getBounds2D(), rectBounds);
                    }
                }
            }
            // The outline is the union of the children's bounding boxes, stored as a rectangular
            // path rather than their exact shapes.
            setValue("untransformed member outline",
                    new GeneralPath(rectBounds));
        } finally {
            setLocked(wasLocked);
        }
    }

    public void setBackgroundFill(Color paint) {
        scroll.setBackgroundFill(paint);
    }

    public void setBackgroundFillActive(boolean active) {
        scroll.setBackgroundFillActive(active);
    }

    public AttributeSet getAttributes() {
        // Text attributes are not supported here: getAttributes returns null and setAttributes
        // ignores its input.
        return null;
    }

    public void setAttributes(AttributeSet set) {
        return;
    }

    /**
     * Sets a key on this member to a given value.  When the "id" key is
     * set, the channel is re-attached to this netcast.
     */
    public boolean setValue(String key, Object o) {
        boolean returnVal = super.setValue(key, o);
        // The channel is re-attached whenever the id changes. It is null until a constructor
        // assigns it, hence the check.
        if ("id".equals(key)) {
            if (channel != null)
                channel.setNetcast(this);
        }
        return returnVal;
    }

    /**
     * Loaded on first use and kept afterwards. Because it is transient, it is reloaded after
     * deserialization.
     */
    transient BufferedImage alertImage;

    /**
     * Paints a warning icon in the top-left corner of the netcast when it is
     * published to the web and its link is not set (null or empty).
     */
    public void paintAlertImage(Graphics2D g) {
        // The warning is drawn only when the Graphics carries the hint that controls are being
        // painted.
        boolean paintingControls =
                g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS)
                        .equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
        if (paintingControls == false) return;
        String link = getChannel().getNetcastLink();
        // It appears only for the web publish type when the netcast link is null or empty.
        if (getChannel().getPublishType().equals("WEB") &&
                ((link == null) || link.length() == 0)) {
            if (alertImage == null) {
                alertImage = ImageUtilities.createBufferedImage(VisualComponent.class.getResource("resources/iconWarning.png"));
            }
            if (alertImage != null) {
                Rectangle2D r = getBounds();
                AffineTransform originalTransform = g.getTransform();
                AffineTransform nt = new AffineTransform(originalTransform);
                // The transform moves to the member's top-left corner and then divides out the
                // current scale, so the icon keeps its natural pixel size at any zoom. At 2x zoom,
                // for example, a 0.5 scale is applied, giving a net scale of 1.
                nt.translate(r.getX(), r.getY());
                nt.scale(1 / originalTransform.getScaleX(), 1 / originalTransform.getScaleY());
                g.setTransform(nt);
                // The icon is offset 5 pixels from the corner, and the original transform is
                // restored right afterwards.
                g.drawImage(alertImage, 5, 5, null);
                g.setTransform(originalTransform);
            }
        }
    }


    /**
     * Gets the table that contains the Subscribe to RSS and Subscribe
     * to Podcast buttons.
     */
    public VisualTable getSubscribeTable() {
        // Cell (0,0) holds the podcast icon, (1,0) its text, (2,0) the RSS icon and (3,0) its
        // text.
        return subscribeTable;
    }

    public VisualScrollPane getScroll() {
        return scroll;
    }
}
