package com.t4l.mac;

import com.obberex.graphics.OptimizedGraphics2D;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;

/**A Graphics2D used when printing on a Mac.  When the current paint is not an opaque color, or the
 * composite is not a plain opaque SRC_OVER, lines, outlines and text are converted to filled shapes,
 * and filled shapes are rendered as a clipped image painted with the current paint.
 * */
class MacPrintGraphics2D extends OptimizedGraphics2D {
    /**
     * Set once at construction from the wrapped graphics; when false, prep() turns every
     * workaround off.
     */
    public final boolean isMac14Printing;
    public final MacProxyPrintable printable;

    static boolean debugging = false;

    protected MacPrintGraphics2D(Graphics2D proxy, MacProxyPrintable mpp) {
        super(proxy);
        this.isMac14Printing = MacPrintGraphics2D.isMac14Printing(proxy);
        this.printable = mpp;
    }

    /**
     * True only under the Quartz renderer on a Mac whose innermost graphics class name contains
     * "apple" or "print", in any letter case. Every OptimizedGraphics2D layer is unwrapped first,
     * so the name tested is the real graphics' and not a wrapper's.
     */
    public static boolean isMac14Printing(Graphics2D g) {
        if(!OSTricks.usingMac || !OSTricks.usingQuartzRenderer) return false;
        final float version = SystemConfiguration.getJavaVersion();
        if(version < 1.3999 && version < 1.5) return false;

        //unwrap nested OptimizedGraphics2D proxies to reach the real graphics
        while(g instanceof OptimizedGraphics2D) g = ((OptimizedGraphics2D)g).g;

        String s = g.getClass().getName();
        return s.toLowerCase().indexOf("apple") != -1 || s.toLowerCase().indexOf("print")!=-1;
    }

    
    /**
     * Paints the shape without handing the current paint to the wrapped graphics. The paint is
     * rendered into an image covering the shape's integer bounds, and that image is then drawn
     * through a clip of the shape. Images are cached in the printable's resources by paint and
     * bounds, so the same paint over the same bounds is rendered only once while the cache holds
     * it.
     */
    public void fill(Shape shape) {
        if(!avoidCurrentSettings) {
            super.fill(shape);
        } else {
            Paint fill = g.getPaint(); final Shape clipping = g.getClip();

            // Bounds are taken through an Area, so a shape that encloses no area, such as a bare
            // line, has zero width or height and draws nothing.
            Rectangle r = new Area(shape).getBounds();
            int w = 0, h = 0;
            if(r.width == 0 || r.height == 0) return; //not invertible
            MacProxyImageKey key = new MacProxyImageKey(fill, r);
            BufferedImage bi = (BufferedImage)printable.resources.get(key);
            try {
                if(bi == null) {
                    w = r.width; h = r.height;
                    // A plain Color looks the same at any size, so a 1x1 image is enough;
                    // drawImage below stretches it to the full bounds.
                    if(fill instanceof Color) { w = 1; h = 1; } //faster...
                    bi = GraphicsEnvironment.getLocalGraphicsEnvironment()
                      .getDefaultScreenDevice()
                      .getDefaultConfiguration().createCompatibleImage( w, h, fill.getTransparency() );

                    Graphics2D g2 = bi.createGraphics();
                    // Moves the bounds' origin to the image's top-left so the paint lines up with
                    // where the shape sits on the page. Example: bounds at (10,20) sized 30x40
                    // give translate(-10,-20), and the inverse maps the image rectangle
                    // (0,0,30,40) back to (10,20,30,40) in user space, which is filled and covers
                    // every pixel.
                    g2.translate(-r.getX(), -r.getY());
                    AffineTransform inverse = g2.getTransform().createInverse();
                    g2.setPaint( fill );
                    g2.fill( inverse.createTransformedShape( new Rectangle(0,0,bi.getWidth(), bi.getHeight()) ) );
                    g2.dispose();
                    printable.resources.put(key, bi);
                }

                // Clipping to the shape trims the rectangular image to the shape's outline; the
                // previous clip is put back right after drawing.
                super.clip(shape);
                super.drawImage(bi, r.x, r.y, r.width, r.height, null);
                super.setClip(clipping);
            } catch(NoninvertibleTransformException e) {
                //can't ever draw this; it's noninvertible
            } finally {
                if(bi != null) bi.flush();
            }
        }
    }

    /**
     * Copies are wrapped again so they keep the workaround and share the same printable and image
     * cache. A copy's flags start at their initial values until a color, paint or composite is set
     * on it.
     */
    public Graphics create() {
        final Graphics g = super.create();
        if(g instanceof Graphics2D) return new MacPrintGraphics2D((Graphics2D)g, printable);
        else return g;
    }
    
    public String toString() {
        return "MacPrintGraphics2D["+super.toString()+"]";
    }

    public Graphics create(int x, int y, int width, int height) {
        final Graphics g = super.create(x,y,width,height);
        if(g instanceof Graphics2D) return new MacPrintGraphics2D((Graphics2D)g, printable);
        else return g;
    }

    /**
     * These initial values make avoidCurrentSettings true. Until setColor, setPaint or
     * setComposite runs prep(), every draw and fill takes the image path, even when not printing
     * on a Mac.
     */
    private boolean avoidCurrentPaint = true, avoidCurrentComposite = false;
    private boolean avoidCurrentSettings = avoidCurrentPaint || avoidCurrentComposite;

    /**Draws the specified shape using the current
    Graphics2D context. The rendering attributes applied include
    the Clip, Transform, Paint, Composite and Stroke attributes.
    @see java.awt.Shape
    @see java.awt.BasicStroke
    @see java.awt.AlphaComposite*/
    public void draw(Shape shape) {
        // The outline is built with the current stroke, so line width, caps and joins are kept
        // when fill() paints it through an image.
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            if(debugging) System.out.println("... delegating draw(java.awt.Shape) to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            super.draw(shape);
        }
    }

    /**Overridden to use fill() if necessary.
     * @see java.awt.Graphics#drawArc(int, int, int, int, int, int)*/
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Same conversion as draw(Shape): the open arc is stroked into an outline and then filled.
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            Shape shape = new Arc2D.Float(x,y,width,height,startAngle,arcAngle,Arc2D.OPEN);
            if(debugging) System.out.println("... delegating drawArc("+x+","+y+","+width+","+height+","+startAngle+","+arcAngle+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            super.drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /**
     * @see java.awt.Graphics#drawBytes(byte[], int, int, int, int)
     */
    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        if(avoidCurrentSettings) {
            // The bytes are decoded with the platform's default charset before being shaped into
            // glyphs.
            String s = new String(data,offset,length);
            Font font = this.getFont();
            GlyphVector gv = font.createGlyphVector(this.getFontRenderContext(), s);
            if(debugging) System.out.println("... delegating drawBytes(\""+s+"\","+x+","+y+") to fill(java.awt.Shape) ....");
            this.drawGlyphVector(gv, x, y);
        } else {
            super.drawBytes(data, offset, length, x, y);
        }
    }

    /**Overridden to render through drawGlyphVector() if necessary.
     * @see java.awt.Graphics#drawChars(char[], int, int, int, int)*/
    public void drawChars(char[] data, int offset, int length, int x, int y) {
        if(avoidCurrentSettings) {
            String s = new String(data,offset,length);
            Font font = this.getFont();
            GlyphVector gv = font.createGlyphVector(this.getFontRenderContext(), s);
            if(debugging) System.out.println("... delegating drawChars(\""+s+"\","+x+","+y+") to drawGlyphVector(...) ....");
            this.drawGlyphVector(gv, x, y);
        } else {
            super.drawChars(data, offset, length, x, y);
        }
    }

    /**
     * Glyph outlines are placed with (x, y) as the baseline origin and then filled, so text gets
     * the same paint handling as shapes.
     */
    public void drawGlyphVector(GlyphVector v, float x, float y) {
        if(avoidCurrentSettings) {
            if(debugging) System.out.println("... delegating drawGlyphVector( GlyphVector,"+x+","+y+") to fill(java.awt.Shape) ....");
            this.fill(v.getOutline(x,y));
        } else {
            super.drawGlyphVector(v, x, y);
        }
    }

    /**Draws a line, using the current color, between the points <code>(x1,y1)</code> and <code>(x2,y2)</code>
     * in this graphics context's coordinate system.
     * @see java.awt.Graphics#drawLine(int, int, int, int)*/
    public void drawLine(int x1, int y1, int x2, int y2) {
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            Shape shape = new Line2D.Float(x1,y1,x2,y2);
            if(debugging) System.out.println("... delegating drawLine("+x1+","+y1+","+x2+","+y2+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            super.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * @see java.awt.Graphics#drawOval(int, int, int, int)
     */
    public void drawOval(int x, int y, int width, int height) {
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            Shape shape = new Ellipse2D.Float( x, y, width, height );
            if(debugging) System.out.println("... delegating drawOval("+x+","+y+","+width+","+height+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            super.drawOval(x, y, width, height);
        }
    }

    /**Overridden to use fill() if necessary.
     * <BR>Strokes the outline of a Polygon defined by the specified coordinate arrays, using the current Paint, Composite, Stroke, and Transform. A line is drawn between each of the specified points, and the last point is connected to the first.
     * <BR><BR>Note that the polygon outline is not filled, even if the given polygon has a complete interior. Use fillPolygon to fill the polygon.
     * @see #fill(Shape)
     * @see java.awt.Graphics#drawPolygon(int[], int[], int)
     * @see java.awt.Polygon 
     * @see java.awt.Graphics#fillPolygon(int[], int[], int)
     * @see #drawPolyline(int[], int[], int)
     * @see #drawRect(int, int, int, int)
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            Shape shape = new Polygon(xPoints,yPoints,nPoints);
            if(debugging) System.out.println("... delegating drawPolygon( int[], int[], "+nPoints+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            super.drawPolygon(xPoints, yPoints, nPoints);
        }
    }

    /**@see java.awt.Graphics#drawPolygon(java.awt.Polygon)*/
    public void drawPolygon(Polygon polygon) {
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            if(debugging) System.out.println("... delegating drawPolygon("+polygon+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(polygon));
        } else {
            super.drawPolygon(polygon);
        }
    }

    /**@see java.awt.Graphics#drawPolyline(int[], int[], int)*/
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        if(avoidCurrentSettings) {
            // These argument checks run only on this path. Zero points draws nothing; one point,
            // or arrays shorter than nPoints, is rejected.
            if(nPoints == 0) return;
            else if(nPoints == 1) throw new IllegalArgumentException("Illegal attempt to render a 1-point polygonal shape.");
            else if(nPoints > xPoints.length) throw new IllegalArgumentException( "Request to render "+nPoints+" points when there were only "+xPoints.length+" x values provided.");
            else if(nPoints > yPoints.length) throw new IllegalArgumentException("Request to render "+nPoints+" points when there were only "+yPoints.length+" y values provided.");
            Stroke s = this.getStroke();
            GeneralPath shape = new GeneralPath();

            shape.moveTo(xPoints[0],yPoints[0]);
            for(int i = 1; i <nPoints; i++) shape.lineTo(xPoints[i],yPoints[i]);
            if(debugging) System.out.println("... delegating drawPolyline(int[], int[], "+nPoints+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            super.drawPolyline(xPoints, yPoints, nPoints);
        }
    }

    /**
     * 
     * @see java.awt.Graphics#drawRect(int, int, int, int)
     * @see java.awt.Graphics#fillRect(int, int, int, int)
     * @see java.awt.Graphics#clearRect(int, int, int, int)
     */
    public void drawRect(int x, int y, int width, int height) {
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            Shape shape = new Rectangle( x, y, width, height );
            if(debugging) System.out.println("... delegating drawRect("+x+","+y+","+width+","+height+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            // Goes through draw(Shape), which reaches super.draw because avoidCurrentSettings is
            // false here.
            this.draw(new java.awt.Rectangle( x, y, width, height));
        }
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcw, int arch) {
        if(avoidCurrentSettings) {
            Stroke s = this.getStroke();
            Shape shape = new RoundRectangle2D.Float(x, y, w, h, arcw, arch);
            if(debugging) System.out.println("... delegating drawRoundRect("+x+","+y+","+w+","+h+","+arcw+","+arch+") to fill(java.awt.Shape) ....");
            this.fill(s.createStrokedShape(shape));
        } else {
            super.drawRoundRect(x, y, w, h, arcw, arch);
        }
    }

    /**
     * @see java.awt.Graphics2D#drawString(java.lang.String, float, float)
     */
    public void drawString(String s, float x, float y) {
        if(avoidCurrentSettings) {
            Font font = this.getFont();
            GlyphVector gv = font.createGlyphVector(this.getFontRenderContext(), s);
            if(debugging) System.out.println("... delegating drawString(\""+s+"\","+x+","+y+") to drawGlyphVector( GlyphVector,"+x+","+y+") ....");
            this.drawGlyphVector(gv, x, y);
        } else {
            super.drawString(s, x, y);
        }
    }
    /**
     * @see java.awt.Graphics#drawString(java.lang.String, int, int)
     */
    public void drawString(String s, int x, int y) {
        if(avoidCurrentSettings) {
            Font font = this.getFont();
            GlyphVector gv = font.createGlyphVector(this.getFontRenderContext(), s);
            if(debugging) System.out.println("... delegating drawString(\""+s+"\","+x+","+y+") to drawGlyphVector( GlyphVector,"+x+","+y+") ....");
            this.drawGlyphVector(gv, x, y);
        } else {
            super.drawString(s, x, y);
        }
    }
    /**
     * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator, float, float)
     */
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // Always handed to the wrapped graphics, whatever the flags.
        super.drawString(iterator, x, y);
    }
    /**
     * @see java.awt.Graphics#drawString(java.text.AttributedCharacterIterator, int, int)
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        // Both branches end with the wrapped graphics drawing the text, because the float overload
        // always calls super.
        if(avoidCurrentSettings) {
            float fx = x, fy = y;
            if(debugging) System.out.println("... delegating drawString( AttributedCharacterIterator,"+x+","+y+") to drawString( AttributedCharacterIterator,"+fx+","+fy+") ....");
            this.drawString(iterator, fx, fy);
        } else {
            super.drawString(iterator, x, y);
        }
    }
    /**
     * @see java.awt.Graphics#fillArc(int, int, int, int, int, int)
     */
    public void fillArc(int x, int y, int w, int h, int angleStart, int angleSize) {
        if(avoidCurrentSettings) {
            Shape shape = new Arc2D.Float(x,y,w,h,angleStart,angleSize,Arc2D.PIE);
            if(debugging) System.out.println("... delegating fillArc("+x+","+y+","+w+","+h+","+angleStart+","+angleSize+") to fill(java.awt.Shape) ....");
            this.fill(shape);
        } else {
            super.fillArc(x, y, w, h, angleStart, angleSize);
        }
    }
    /**@see java.awt.Graphics#fillOval(int, int, int, int)*/
    public void fillOval(int x, int y, int w, int h) {
        if(avoidCurrentSettings) {
            Shape shape = new Ellipse2D.Float(x,y,w,h);
            if(debugging) System.out.println("... delegating fillOval("+x+","+y+","+w+","+h+") to fill(java.awt.Shape) ....");
            this.fill(shape);
        } else {
            super.fillOval(x, y, w, h);
        }
    }
    /**@see java.awt.Graphics#fillPolygon(int[], int[], int)*/
    public void fillPolygon(int[] x, int[] y, int n) {
        if(avoidCurrentSettings) {
            Shape shape = new Polygon(x,y,n);
            if(debugging) System.out.println("... delegating fillPolygon( int[], int[], "+n+") to fill(java.awt.Shape) ....");
            this.fill(shape);
        } else {
            super.fillPolygon(x, y, n);
        }
    }
    /**@see java.awt.Graphics#fillRect(int, int, int, int)*/
    public void fillRect(int x, int y, int w, int h) {
        if(avoidCurrentSettings) {
            Shape shape = new Rectangle(x,y,w,h);
            if(debugging) System.out.println("... delegating fillRect("+x+","+y+","+w+","+h+") to fill(java.awt.Shape) ....");
            this.fill(shape);
        } else {
            super.fillRect(x, y, w, h);
        }
    }
    /**@see java.awt.Graphics#fillRoundRect(int, int, int, int, int, int)*/
    public void fillRoundRect(int x, int y, int w, int h, int arcw, int arch) {
        if(avoidCurrentSettings) {
            Shape shape = new RoundRectangle2D.Float(x, y, w, h, arcw, arch);
            if(debugging) System.out.println("... delegating fillRoundRect("+x+","+y+","+w+","+h+","+arcw+","+arch+") to fill(java.awt.Shape) ....");
            this.fill(shape);
        } else {
            super.fillRoundRect(x, y, w, h, arcw, arch);
        }
    }
    /**Overridden to 'prep' the object for transparent Paint or alpha Composite.
     *
     * @see java.awt.Graphics2D#setColor(java.awt.Color)
     * @see com.obberex.graphics.OptimizedGraphics2D
     */public void setColor(Color c) {
        // prep() has to follow the super call, since it reads the paint that was just set.
        super.setColor(c);
        prep();
    }  
    /**Overridden to 'prep' the object for transparent Paint or alpha Composite.
     *
     * @see java.awt.Graphics2D#setComposite(java.awt.Composite)
     */
    public void setComposite(Composite c) {
        super.setComposite(c);
        prep();
    }
    /**Overridden to 'prep' the object for transparent Paint or alpha Composite.
     * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
     */
    public void setPaint(Paint p) {
        super.setPaint(p);
        prep();
    }

    /**Decides whether the current paint and composite must be worked around:
     * only an opaque Color with an opaque SRC_OVER composite is drawn directly.*/
    private void prep() {
        // Outside Mac 1.4 printing, nothing is worked around.
        if(isMac14Printing) {
                // Any paint that isn't a Color, such as a gradient or texture, is avoided even
                // when fully opaque.
                Paint p = getPaint(); avoidCurrentPaint = true;
                if(p instanceof Color) {
                    Color c = (Color) p;
                    if(c.getAlpha() == 255) avoidCurrentPaint = false;
                }
                // A composite that isn't an AlphaComposite, or whose rule isn't SRC_OVER, or whose
                // alpha is below 1, is avoided.
                avoidCurrentComposite = true;
                Composite c = getComposite();
                if(c instanceof AlphaComposite) {
                    AlphaComposite ac = (AlphaComposite) c;
                    if(ac.getRule() == AlphaComposite.SRC_OVER && ac.getAlpha() == 1) avoidCurrentComposite = false;
                }
            } else {
                avoidCurrentComposite = false;
                avoidCurrentPaint = false;
            }
            avoidCurrentSettings = avoidCurrentComposite || avoidCurrentPaint;
    }

    /**
     * @see java.awt.Graphics2D#setXORMode(java.awt.Color)
     */
    public void setXORMode(Color c) {
        super.setXORMode(c);
    }
}
