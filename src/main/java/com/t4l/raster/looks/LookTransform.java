/*
 * Holds a corner-pinning and perspective warp for a Look, saves it to and loads it from a DOM
 * element, and applies it to renderings. Settings change through setters that notify the parent
 * Look's listeners by property name, and the XML attribute names match those property names. When
 * rendering, createTransform builds a PerspectiveTransform. It maps the rendering's source corners
 * to destination corners, which come from the stored corners or from the image bounds, and then
 * pulls opposite edges inward for perspective. apply and the bounds methods wrap that transform in
 * a TriangleMesh. apply draws directly with Graphics2D when the transform reduces to an affine
 * one, and otherwise lets the mesh warp the image.
 */
package com.t4l.raster.looks;

import com.t4l.awt.TriangleMesh;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LookTransform extends LookElement {
    /**
     * The Look whose firePropertyChangeListeners receives every change made through this object's
     * setters.
     */
    final Look parent;

    /**
     * Perspective amounts: the sign picks which edge moves (negative X the left edge, otherwise
     * the right; negative Y the top edge, otherwise the bottom), and the magnitude is the fraction
     * of that edge by which each end is pulled inward.
     */
    private double perspectiveX = 0., perspectiveY = 0.;
    /**
     * Destination corners in the info's coordinate space; null means the corners follow the image
     * bounds, and several methods test only topLeft to decide whether the corner set is present.
     */
    Point2D topLeft, topRight, bottomLeft, bottomRight;
    private boolean active = true;
    private boolean perspectiveActive = true;
    /**
     * Any stored top corner makes this false; otherwise it needs both flags on and both
     * perspective amounts exactly zero.
     */
    public boolean isDefault() {
        if (topLeft != null || topRight != null || bottomLeft != null && bottomRight != null)
            return false;
        return active && perspectiveActive && perspectiveX == 0. && perspectiveY==0.;
    }
    
    /**
     * Treats topLeft as the marker for the whole corner set.
     */
    public boolean hasCorners() {
        return topLeft != null;
    }
    
    /**
     * Remaps the four corners from their current enclosing rectangle to newBounds, mutating the
     * stored points in place because each is passed as both source and destination; corners must
     * already be set, and no property events are fired here.
     */
    public void setCornerBounds(Rectangle2D newBounds) {
        Rectangle2D oldBounds = getCornerBounds();
        RectangularTransform tr = new RectangularTransform(oldBounds, newBounds);
        tr.transform(topLeft, topLeft);
        tr.transform(topRight, topRight);
        tr.transform(bottomLeft, bottomLeft);
        tr.transform(bottomRight, bottomRight);
    }
    
    /**
     * Returns the rectangle which encloses the corners
     */
    public Rectangle2D getCornerBounds() {
        if (!hasCorners())
            return null;
        // Starting from a zero-size rectangle at topLeft and adding the rest yields the tight
        // bounds; e.g. corners (0,0), (10,2), (1,8), (12,9) give x 0, y 0, width 12, height 9.
        Rectangle2D r = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), 0, 0);
        r.add(topRight);
        r.add(bottomLeft);
        r.add(bottomRight);
        return r;
    }
    
    protected LookTransform(Look parent) {
        this.parent = parent;
    }

    public void setActive(boolean b) {
        // Returning early on an unchanged value keeps listeners from getting a no-op event.
        if (active == b)
            return;
        active = b;
        // After the assignment, !active equals the previous value, so the event reads old then
        // new.
        parent.firePropertyChangeListeners("transform-active", new Boolean(!active), new Boolean(b));        
    }

    public boolean isActive() {
        return active;
    }

    public void setPerpsectiveActive(boolean b) {
        if (perspectiveActive == b)
            return;
        perspectiveActive = b;
        parent.firePropertyChangeListeners("transform-perspective-active", new Boolean(!b), new Boolean(b));  
    }

    public boolean isPerspectiveActive() {
        return perspectiveActive;
    }
    
    
    public boolean isUsed(LookRenderingInfo info) {
        return isUsed(info, true);
    }
        
    /**
     * Returns true when active and either any corner is set or, if includePerspective, perspective
     * is active with a nonzero amount on either axis.
     */
    public boolean isUsed(LookRenderingInfo info, boolean includePerspective) {
        if (!active)
            return false;
        if (topLeft != null || topRight != null || bottomLeft != null || bottomRight != null)
            return true;
        if (includePerspective && perspectiveActive && (perspectiveX != 0. || perspectiveY != 0.))
            return true;
        return false;
    }
         
    protected LookTransform(Look parent, Element el) {
        this(parent);
        // A missing attribute comes back from the DOM as an empty string, so only an explicit
        // "false" turns a flag off; anything else leaves it on.
        active = !"false".equals(el.getAttribute("transform-active"));
        perspectiveActive = !"false".equals(el.getAttribute("transform-perspective-active"));
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element te = (Element)node;
                if ("perspective".equals(te.getTagName())) {
                    String px = te.getAttribute("perspective-x");
                    // Blank or unparsable perspective values leave the field at its 0 default;
                    // parse failures are only logged.
                    if (px != null && px.length() > 0) {
                        try {
                            perspectiveX = Double.parseDouble(px);
                        } catch (Exception e1) {
                            ErrorManager.println(e1);
                        }
                    }
                    String py = te.getAttribute("perspective-y");
                    if (py != null && py.length() > 0) {
                        try {
                            perspectiveY = Double.parseDouble(py);
                        } catch (Exception e1) {
                            ErrorManager.println(e1);
                        }
                    }
                } else if ("corners".equals(te.getTagName())) {
                    // Corner attributes are parsed without a guard, so a missing or malformed one
                    // throws NumberFormatException out of the constructor.
                    topLeft = new Point2D.Double(Double.parseDouble(te.getAttribute("top-left-x")), Double.parseDouble(te.getAttribute("top-left-y")));
                    topRight = new Point2D.Double(Double.parseDouble(te.getAttribute("top-right-x")), Double.parseDouble(te.getAttribute("top-right-y")));
                    bottomLeft = new Point2D.Double(Double.parseDouble(te.getAttribute("bottom-left-x")), Double.parseDouble(te.getAttribute("bottom-left-y")));
                    bottomRight = new Point2D.Double(Double.parseDouble(te.getAttribute("bottom-right-x")), Double.parseDouble(te.getAttribute("bottom-right-y")));
                }
            }
        }
    }
    
    /**
     * Goes through the setters so the parent's listeners see every copied property, including
     * perspective values that did not change.
     */
    public void assign(LookTransform t) {
        setActive(t.isActive());
        setPerpsectiveActive(t.isPerspectiveActive());
        setPerspectiveX(t.getPerspectiveX());
        setPerspectiveY(t.getPerspectiveY());
        Point2D tl = t.topLeft;
        Point2D tr = t.topRight;
        Point2D bl = t.bottomLeft;
        Point2D br = t.bottomRight;
        // Null corners stay null, so copying a transform without corners clears this one's
        // corners.
        if (tl != null) tl = (Point2D)tl.clone();
        if (tr != null) tr = (Point2D)tr.clone();
        if (bl != null) bl = (Point2D)bl.clone();
        if (br != null) br = (Point2D)br.clone();
        setCorners(tl, tr, bl, br);
    }
    
    public void setCorners(Point2D topLeft, Point2D topRight, Point2D bottomLeft, Point2D bottomRight) {
        // Old coordinates are captured as boxed values before the fields are replaced, with null
        // standing for an unset corner.
        Double oldTLX = this.topLeft == null ? null : new Double(this.topLeft.getX());
        Double oldTLY = this.topLeft == null ? null : new Double(this.topLeft.getY());
        Double oldTRX = this.topRight == null ? null : new Double(this.topRight.getX());
        Double oldTRY = this.topRight == null ? null : new Double(this.topRight.getY());
        Double oldBLX = this.bottomLeft == null ? null : new Double(this.bottomLeft.getX());
        Double oldBLY = this.bottomLeft == null ? null : new Double(this.bottomLeft.getY());
        Double oldBRX = this.bottomRight == null ? null : new Double(this.bottomRight.getX());
        Double oldBRY = this.bottomRight == null ? null : new Double(this.bottomRight.getY());
        
        // Stores fresh Point2D.Double copies so later changes to the caller's points do not reach
        // this object.
        this.topLeft = topLeft != null ? new Point2D.Double(topLeft.getX(), topLeft.getY()) : null;
        this.topRight = topRight != null ? new Point2D.Double(topRight.getX(), topRight.getY()) : null;
        this.bottomLeft = bottomLeft != null ? new Point2D.Double(bottomLeft.getX(), bottomLeft.getY()) : null;
        this.bottomRight = bottomRight != null ? new Point2D.Double(bottomRight.getX(), bottomRight.getY()) : null;
        
        // One event per coordinate, eight in all, fired after every field is updated so a listener
        // reading this object sees the complete new corner set.
        parent.firePropertyChangeListeners("top-left-x", oldTLX, this.topLeft == null ? null : new Double(this.topLeft.getX()));
        parent.firePropertyChangeListeners("top-left-y", oldTLY, this.topLeft == null ? null : new Double(this.topLeft.getY()));
        parent.firePropertyChangeListeners("top-right-x", oldTRX, this.topRight == null ? null : new Double(this.topRight.getX()));
        parent.firePropertyChangeListeners("top-right-y", oldTRY, this.topRight == null ? null : new Double(this.topRight.getY()));
        parent.firePropertyChangeListeners("bottom-left-x", oldBLX, this.bottomLeft == null ? null : new Double(this.bottomLeft.getX()));
        parent.firePropertyChangeListeners("bottom-left-y", oldBLY, this.bottomLeft == null ? null : new Double(this.bottomLeft.getY()));
        parent.firePropertyChangeListeners("bottom-right-x", oldBRX, this.bottomRight == null ? null : new Double(this.bottomRight.getX()));
        parent.firePropertyChangeListeners("bottom-right-y", oldBRY, this.bottomRight == null ? null : new Double(this.bottomRight.getY()));
    }
    
    public Point2D getTopLeft() {
        if (topLeft == null)
            return null;
        // Returns a clone so callers cannot move the stored corner; the other corner getters do
        // the same.
        return (Point2D)topLeft.clone();
    }
    
    public Point2D getTopRight() {
        if (topRight == null)
            return null;
        return (Point2D)topRight.clone();
    }
    
    public Point2D getBottomLeft() {
        if (bottomLeft == null)
            return null;
        return (Point2D)bottomLeft.clone();
    }
    
    public Point2D getBottomRight() {
        if (bottomRight == null)
            return null;
        return (Point2D)bottomRight.clone();
    }
    
    /**
     * Writes the form the Element constructor reads: both flags always, a perspective child only
     * when either amount is nonzero, and a corners child when topLeft is set, which then reads all
     * four corners.
     */
    public Element createElement(Document dom) {
        Element transform = dom.createElement("transform");
        transform.setAttribute("transform-active", new Boolean(this.active).toString());
        transform.setAttribute("transform-perspective-active", new Boolean(this.perspectiveActive).toString());
        if (perspectiveX != 0 || perspectiveY != 0) {
            Element per = dom.createElement("perspective");
            per.setAttribute("perspective-x", perspectiveX + "");
            per.setAttribute("perspective-y", perspectiveY + "");
            transform.appendChild(per);
        }
        if (topLeft != null) {
            Element corners = dom.createElement("corners");
            corners.setAttribute("top-left-x", topLeft.getX() + "");
            corners.setAttribute("top-left-y", topLeft.getY() + "");
            corners.setAttribute("top-right-x", topRight.getX() + "");
            corners.setAttribute("top-right-y", topRight.getY() + "");
            corners.setAttribute("bottom-left-x", bottomLeft.getX() + "");
            corners.setAttribute("bottom-left-y", bottomLeft.getY() + "");
            corners.setAttribute("bottom-right-x", bottomRight.getX() + "");
            corners.setAttribute("bottom-right-y", bottomRight.getY() + "");
            transform.appendChild(corners);
        }
        return transform;
    }
    
    public double getPerspectiveX() {
        return perspectiveX;
    }
    
    public double getPerspectiveY() {
        return perspectiveY;
    }
    
    public void applyBounds(LookRenderingInfo info) {
        applyBounds(info, true);
    }
    
    /**
     * Updates info's bounds to where the forward mesh would send them; width and height are the
     * info's corner bounds rounded up, e.g. 10.2 by 7 becomes 11 by 7.
     */
    public void applyBounds(LookRenderingInfo info, boolean includePerspective) {
        if (!active || !isUsed(info, includePerspective))
            return;
        
        Rectangle2D b = info.getCornerBounds();
        int w = (int)Math.ceil(b.getWidth());
        int h = (int)Math.ceil(b.getHeight());
        
        TriangleMesh mesh = createMesh(info, true, w, h, includePerspective);
        try {
            mesh.applyMeshBounds(info);
        } catch (RuntimeException e) {
            System.err.println(info);
            System.err.println(this);
            throw e;
        }
    }
    
    public void applyInverseBounds(LookRenderingInfo info) {
        applyInverseBounds(info, true);
    }
    
    /**
     * Like applyBounds, but builds the mesh with forward false and uses the info's own width and
     * height.
     */
    public void applyInverseBounds(LookRenderingInfo info, boolean includePerspective) {
        if (!active || !isUsed(info, includePerspective))
            return;
        
        TriangleMesh mesh = createMesh(info, false, info.getWidth(), info.getHeight(), includePerspective);
        mesh.applyMeshBounds(info);
        return;
    }
    
    /**
     * Returns an AffineTransform when the matrix's bottom-row x and y terms are both below 1e-8,
     * else null. The top two rows are divided by the bottom-right element z so a homogeneous scale
     * drops out, and AffineTransform's constructor takes them in m00, m10, m01, m11, m02, m12
     * order. Example: z 2 with a top row of 2, 0, 10 gives an x scale of 1 and an x offset of 5.
     */
    protected static AffineTransform getAffineTransform(PerspectiveTransform t) {
        double[][] pMatrix = new double [3][3];
        t.getMatrix(pMatrix);
        if (Math.abs(pMatrix[2][0]) < 1e-8 && Math.abs(pMatrix[2][1]) < 1e-8) {
            // This is an affine transform, so we can use scale everything
            double z = pMatrix[2][2];
            pMatrix[0][0] = pMatrix[0][0]/z;
            pMatrix[0][1] = pMatrix[0][1]/z;
            pMatrix[0][2] = pMatrix[0][2]/z;
            pMatrix[1][0] = pMatrix[1][0]/z;
            pMatrix[1][1] = pMatrix[1][1]/z;
            pMatrix[1][2] = pMatrix[1][2]/z;
            return new AffineTransform(pMatrix[0][0], pMatrix[1][0], pMatrix[0][1], pMatrix[1][1], pMatrix[0][2], pMatrix[1][2]);
        }
        return null;
    }
    
    public void apply(LookRendering rendering) {
        apply(rendering, true);
    }
    
    /**
     * Replaces the rendering's image with its warped version, then moves the rendering's bounds
     * with applyMeshBounds.
     */
    public void apply(LookRendering rendering, boolean includePerpsective) {
        if (!active || !isUsed(rendering))
            return;
        
        BufferedImage src = rendering.getImage(true);

        PerspectiveTransform transform = createTransform(rendering, true, includePerpsective);
        AffineTransform affine = getAffineTransform(transform);
        TriangleMesh mesh = createMesh(rendering, true, src.getWidth(), src.getHeight(), includePerpsective);
        
        // Affine case: draws the whole source through Graphics2D rather than through the mesh.
        if (affine != null) {
            Rectangle2D meshBounds =  mesh.getMeshBounds();
            // Size is the mesh bounds rounded to nearest and at least 1; e.g. a width of 99.6
            // gives 100, 0.2 gives 1, and NaN gives 1 through max.
            BufferedImage dst = ImageUtilities.checkoutImage((int)(max(1.,meshBounds.getWidth())+.5), (int)(max(1.,meshBounds.getHeight())+.5), BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = dst.createGraphics();
            // Translating by the negative mesh origin puts the bounds' top-left at pixel 0,0 of
            // dst; because it is set before the affine, it applies after the affine has mapped
            // each point.
            g.translate(-meshBounds.getX(), -meshBounds.getY());
            g.transform(affine);
            g.setRenderingHints(ImageUtilities.qualityHints);
            g.drawImage(src, 0, 0, null);
            g.dispose();
            rendering.setImage(dst, true);
        } else {
            // Non-affine case: the mesh warps the pixels.
            rendering.setImage(mesh.meshedImage(src, null), true);
        }
        mesh.applyMeshBounds(rendering);
    }
    
    /**
     * Larger of two values with NaN counted as 0, so max(NaN, 1) is 1 and a NaN size never reaches
     * the image dimensions.
     */
    private static double max(double v1, double v2) {
        if (Double.isNaN(v1))
            v1 = 0.;
        if (Double.isNaN(v2))
            v2 = 0.;
        return v1 > v2 ? v1 : v2;
    }
    
    /**
     * Builds the quad-to-quad map from the info's four corners to the destination corners, or
     * returns the identity transform when there are no stored corners and no perspective to apply.
     */
    public PerspectiveTransform createTransform(LookRenderingInfo info, boolean forward, boolean includePerspective) {
        PerspectiveTransform transform = new PerspectiveTransform();
        
        Point2D srcTL = info.getTopLeft();
        Point2D srcTR = info.getTopRight();
        Point2D srcBL = info.getBottomLeft();
        Point2D srcBR = info.getBottomRight();
        
        // This is the default rectangle is simply the source rectangle
        Point2D dstTL = new Point2D.Double(srcTL.getX(), srcTL.getY());
        Point2D dstTR = new Point2D.Double(srcTR.getX(), srcTR.getY());
        Point2D dstBL = new Point2D.Double(srcBL.getX(), srcBL.getY());
        Point2D dstBR = new Point2D.Double(srcBR.getX(), srcBR.getY());
        
        // True when corners are stored, or when perspective is active, included and nonzero on
        // either axis; && binds before ||, so the zero test groups the two amounts together.
        if (topLeft != null || (!perspectiveActive || !includePerspective || perspectiveX == 0. && perspectiveY == 0.) == false) {
            // Setup the dst corners
            if (topLeft == null) {
                // The top left corner is in the rendering's coordinate system, we need to translate it.
                Rectangle2D r = info.getImageBounds();
                // Without stored corners the destination is the source quad shifted by the image
                // bounds' origin, e.g. a source TL of (0,0) with bounds at (5,3) becomes (5,3).
                dstTL = new Point2D.Double(srcTL.getX() + r.getX(), srcTL.getY() + r.getY());
                dstTR = new Point2D.Double(srcTR.getX() + r.getX(), srcTR.getY() + r.getY());
                dstBL = new Point2D.Double(srcBL.getX() + r.getX(), srcBL.getY() + r.getY());
                dstBR = new Point2D.Double(srcBR.getX() + r.getX(), srcBR.getY() + r.getY());
            } else {
                dstTL = new Point2D.Double(topLeft.getX(), topLeft.getY());
                dstTR = new Point2D.Double(topRight.getX(), topRight.getY());
                dstBL = new Point2D.Double(bottomLeft.getX(), bottomLeft.getY());
                dstBR = new Point2D.Double(bottomRight.getX(), bottomRight.getY());
            }
            if (perspectiveActive && includePerspective) {
                // Perspective handling:
                if (perspectiveX < 0) {
                    double f = -perspectiveX;
                    double ky = dstBL.getY() - dstTL.getY();
                    double kx = dstBL.getX() - dstTL.getX();
                    
                    double newTLY = dstTL.getY() + f*ky;
                    double newBLY = dstBL.getY() - f*ky;
                    
                    double newTLX = dstTL.getX() + f*kx;
                    double newBLX = dstBL.getX() - f*kx;
                    
                    dstTL.setLocation(newTLX, newTLY);
                    dstBL.setLocation(newBLX, newBLY);
                } else {
                    double f = perspectiveX;
                    double ky = dstBR.getY() - dstTR.getY();
                    double kx = dstBR.getX() - dstTR.getX();
                    
                    double newTRY = dstTR.getY() + f*ky;
                    double newBRY = dstBR.getY() - f*ky;
                    
                    double newTRX = dstTR.getX() + f*kx;
                    double newBRX = dstBR.getX() - f*kx;
                    
                    dstTR.setLocation(newTRX, newTRY);
                    dstBR.setLocation(newBRX, newBRY);
                }
                
                // Y perspective does the same along the top edge (negative) or the bottom edge,
                // using corners that X perspective may already have moved.
                if (perspectiveY < 0) {
                    double f = -perspectiveY;
                    double ky = dstTR.getY() - dstTL.getY();
                    double kx = dstTR.getX() - dstTL.getX();
                    
                    double newTLY = dstTL.getY() + f*ky;
                    double newTRY = dstTR.getY() - f*ky;
                    
                    double newTLX = dstTL.getX() + f*kx;
                    double newTRX = dstTR.getX() - f*kx;
                    
                    dstTL.setLocation(newTLX, newTLY);
                    dstTR.setLocation(newTRX, newTRY);
                } else {
                    double f = perspectiveY;
                    double ky = dstBR.getY() - dstBL.getY();
                    double kx = dstBR.getX() - dstBL.getX();
                    
                    double newBLY = dstBL.getY() + f*ky;
                    double newBRY = dstBR.getY() - f*ky;
                    
                    double newBLX = dstBL.getX() + f*kx;
                    double newBRX = dstBR.getX() - f*kx;
                    
                    dstBL.setLocation(newBLX, newBLY);
                    dstBR.setLocation(newBRX, newBRY);
                }
            }
            
            // The source order TL, TR, BL, BR must match the destination order for the corners to
            // pair up.
            transform = PerspectiveTransform.getQuadToQuad(
                srcTL.getX(), srcTL.getY(), srcTR.getX(), srcTR.getY(), srcBL.getX(), srcBL.getY(), srcBR.getX(), srcBR.getY(), 
                dstTL.getX(), dstTL.getY(), dstTR.getX(), dstTR.getY(), dstBL.getX(), dstBL.getY(), dstBR.getX(), dstBR.getY()
            );
            
        }
        return transform;
    }
    
    /**
     * Pairs the transform with a mesh by passing the fixed 10, 10 arguments and the given size to
     * TriangleMesh.
     */
    private TriangleMesh createMesh(LookRenderingInfo info, boolean forward, int width, int height, boolean includePerspective) {
        PerspectiveTransform transform = createTransform(info, forward, includePerspective);
        return new TriangleMesh(10, 10, width, height, transform);
    }
        
    /**
     * Formats a matrix with one row per line, e.g. {{1,2}} becomes "[ [ 1.0 2.0  ] ]"; the final
     * trim removes the trailing newline.
     */
    protected static String toString(double[][] z) {
        String returnValue = "[ ";
        for (int a = 0; a < z.length; a++) {
            StringBuffer sb = new StringBuffer();
            sb.append("[ ");
            for (int b = 0; b < z[a].length; b++) {
                sb.append(z[a][b]);
                sb.append(" ");
            }
            sb.append(" ] ");
            returnValue = returnValue + sb + "\n";
        }
        return returnValue.trim() + " ]";
    }

    /**
     * @param perspectiveX The perspectiveX to set.
     */
    public void setPerspectiveX(double perspectiveX) {
        // Fires even when the value is unchanged; the doubles are boxed for the event.
        double oldValue = this.perspectiveX;
        this.perspectiveX = perspectiveX;
        parent.firePropertyChangeListeners("perspective-x", oldValue, perspectiveX);
    }

    /**
     * @param perspectiveY The perspectiveY to set.
     */
    public void setPerspectiveY(double perspectiveY) {
        double oldValue = this.perspectiveY;
        this.perspectiveY = perspectiveY;
        parent.firePropertyChangeListeners("perspective-y", oldValue, perspectiveY);
    }

    /**
     * Two inactive transforms match whatever their other settings are; otherwise the flags must
     * match exactly, and the amounts and corners must agree within 0.001, with a null corner
     * matching only null.
     */
    public boolean isEquivalentTo(LookTransform rhs) {
        if (!active)
            return !rhs.active;
        return active == rhs.active && perspectiveActive == rhs.perspectiveActive 
            && approximatelyEqual(perspectiveX, rhs.perspectiveX) 
            && approximatelyEqual(perspectiveY, rhs.perspectiveY)
            && approximatelyEqual(this.topLeft, rhs.topLeft)
            && approximatelyEqual(this.topRight, rhs.topRight)
            && approximatelyEqual(this.bottomLeft, rhs.bottomLeft)
            && approximatelyEqual(this.bottomRight, rhs.bottomRight);
    }

    private static boolean approximatelyEqual(double lhs, double rhs) {
        // Strict less-than, so values exactly 0.001 apart, such as 0 and 0.001, do not match.
        return Math.abs(lhs - rhs) < .001;
    }
    
    private static boolean approximatelyEqual(Point2D lhs, Point2D rhs) {
        if (lhs == null)
            return rhs == null;
        if (rhs == null)
            return false;
        return approximatelyEqual(lhs.getX(), rhs.getX()) && approximatelyEqual(lhs.getY(), rhs.getY());
    }
}
