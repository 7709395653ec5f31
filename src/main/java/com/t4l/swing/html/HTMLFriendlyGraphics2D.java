/*
 * Wraps a Graphics2D so that a one-pixel-wide filled rectangle is drawn as a strip one device
 * pixel wide, centered at x+0.5. During each fill, a ProxyColor paint is swapped for the paint it
 * returns and then put back.
 */
package com.t4l.swing.html;

import com.obberex.graphics.OptimizedGraphics2D;
import com.t4l.awt.ProxyColor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Paints rectangles of width 1 as lines one device pixel wide,
 * centered on the pixel column, and resolves ProxyColor paints
 * before filling.
 */
class HTMLFriendlyGraphics2D extends OptimizedGraphics2D 
{
    public HTMLFriendlyGraphics2D(Graphics2D g) {
        super(g);
    }
    public HTMLFriendlyGraphics2D(Graphics2D g,long mask) {
        super(g,mask);
    }
    public Graphics create() {
        // Wrapping the copy keeps these fill rules on graphics derived from this one.
        return new HTMLFriendlyGraphics2D((Graphics2D)g.create(),mask);
    }
    public void fillRect(int x,int y,int w,int h) {
        if (w==1) {
            double midX = x+0.5;
            // Dividing by the x scale turns one device pixel into user units: at scale 4 the width
            // is 0.25, so x=10 gives a strip from 10.375 to 10.625.
            double lineWidth = 1/getTransform().getScaleX();
            Rectangle2D r = new Rectangle2D.Double(midX-lineWidth/2,y,lineWidth,h);
            fill(r);
            return;
        }
        super.fillRect(x,y,w,h);
    }
        
    public void fill(Shape shape) {
        Paint originalPaint = currentPaint;
        if (originalPaint instanceof ProxyColor) {
            ProxyColor proxy = (ProxyColor)originalPaint;
            setPaint(proxy.getPaint());
        }
        super.fill(shape);
        // The proxy is put back so that later calls see the paint the caller set.
        if (originalPaint instanceof ProxyColor) {
            setPaint(originalPaint);
        }
    }
        
}
