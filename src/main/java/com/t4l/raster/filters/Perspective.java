/*
 * Tilts an image by giving the vertices of a 10 by 10 TriangleMesh.DepthWarp a linear depth ramp,
 * lifting the depths so none is negative, and redrawing the image through the mesh into the same
 * BufferedImage. zx and zy set how steep the ramp is along each axis, and filterSource runs this
 * path with the mesh overlay off.
 */
package com.t4l.raster.filters;

import com.t4l.awt.TriangleMesh;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Perspective extends SourceFilter {

    public Perspective(float zx, float zy) {
        this.zx = zx;
        this.zy = zy;
    }

    public Perspective() {
        zx = DEFAULT_ZX;
        zy = DEFAULT_ZY;
    }
    public Object clone() {
        return new Perspective(zx, zy);
    }
    @Override
    public void filterSource(BufferedImage bi) {
        filter(bi, false);
    }

    public void filter(BufferedImage bi, boolean drawMesh) {
        TriangleMesh.DepthWarp mesh = new TriangleMesh.DepthWarp(10, 10, bi.getWidth(), bi.getHeight());

        // Multiplying by π makes zx and zy fractions of π: with zx 0.5, each vertex column gets a
        // depth term that starts at about -1.571 in the first column and rises linearly.
        double dx = zx*Math.PI,dy=zy*Math.PI;
        double[][]z = mesh.getVecticesZ();
        double cx = z.length*0.5;
        double cy = z[0].length*0.5;
        // sz starts at 0, so the shift below only lifts negative depths. With both factors at 0,
        // every depth stays 0.
        double sz =0;
        for (int x=0;x<z.length;x++)
        {
            for (int y=0;y<z[x].length;y++)
            {
                double nz = (x-cx)/cx * dx;
                double nz1 = (y-cy)/cy * dy;
                nz += nz1;
                z[x][y] = nz;
                if (nz<sz)
                {
                    sz = nz;
                }
            }
        }
        for (int x=0;x<z.length;x++)
        {
            for (int y=0;y<z[x].length;y++)
            {
                z[x][y] +=-sz;
            }
        }
        mesh.setVecticesZ(z);
        mesh.setDrawMesh(drawMesh);
        BufferedImage f = mesh.meshedImage(bi, null);
        Graphics2D g2 = bi.createGraphics();
        // Clearing first matters because with SrcOver the old pixels would show through wherever
        // the warped image f is transparent.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g2.setComposite(AlphaComposite.SrcOver);
        g2.drawImage(f, 0, 0, null);
        g2.dispose();
    }

    float zx;
    float zy;
    public static float DEFAULT_ZX = 0f,  DEFAULT_ZY = 0f;

    public String getName() {
        return null;
    }
}
