package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.Cool3DEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Wraps the image around a solid (a cube, sphere, cone, pyramid, gem or cylinder) and draws the
 * solid in perspective over a transparent background. Each rotation set turns the solid further
 * about that axis, by the given angle in radians; the camera location moves the camera away
 * (larger) or closer (smaller).
 */
public class Cool3D extends SourceFilter {
    public static final String CUBE = "Cool3D.Cube";
    public static final String SPHERE = "Cool3D.Sphere";
    public static final String CONE = "Cool3D.Cone";
    public static final String PYRAMID = "Cool3D.Pyramid";
    public static final String GEM = "Cool3D.Gem";
    public static final String CYLINDER = "Cool3D.Cylinder";

    String shape = CUBE;
    /** The orientation, a 3x3 rotation matrix by rows. */
    double[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    int camLoc = 0;
    transient Cool3DEditor editor;

    public String getName() {
        return ImageFilterUtilities.fxCool3D;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public int getCAM_LOC() {
        return camLoc;
    }

    public void setCAM_LOC(int camLoc) {
        this.camLoc = camLoc;
    }

    public void setX_ROT(float angle) {
        rotate(angle, 1, 2);
    }

    public void setY_ROT(float angle) {
        rotate(angle, 2, 0);
    }

    public void setZ_ROT(float angle) {
        rotate(angle, 0, 1);
    }

    /**
     * Turns the orientation by angle in the plane of axes a and b.
     */
    private void rotate(float angle, int a, int b) {
        if (angle == 0)
            return;
        double c = Math.cos(angle), s = Math.sin(angle);
        for (int col = 0; col < 3; col++) {
            double va = m[a * 3 + col], vb = m[b * 3 + col];
            m[a * 3 + col] = c * va - s * vb;
            m[b * 3 + col] = s * va + c * vb;
        }
    }

    /**
     * Back to the first view: no rotation, the camera at its starting place.
     */
    public void reset() {
        m = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
        camLoc = 0;
    }

    public ImageFilterEditor getEditor() {
        if (editor == null)
            editor = new Cool3DEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof Cool3DEditor) {
            this.editor = (Cool3DEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new Cool3DEditor(this);
        }
    }

    /**
     * Casts a ray through each pixel from the camera, turns it into the solid's own space, and
     * takes the colour of the image at the place where it first meets the solid, shaded by how
     * squarely the surface faces the camera.
     */
    public void filterSource(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] src = bi.getRGB(0, 0, w, h, null, 0, w);
        int[] dst = new int[src.length];
        double distance = Math.max(1.8, 3.5 + camLoc / 20.0);
        double half = Math.min(w, h) / 2.0;
        double[] hit = new double[6];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                double sx = (px + .5 - w / 2.0) / half * .4;
                double sy = (py + .5 - h / 2.0) / half * .4;
                double len = Math.sqrt(sx * sx + sy * sy + 1);
                // camera space: the camera at (0, 0, -distance) looking along +z
                double[] o = {0, 0, -distance};
                double[] d = {sx / len, sy / len, 1 / len};
                // into the solid's space through the transpose of the orientation
                double[] oo = new double[3], dd = new double[3];
                for (int i = 0; i < 3; i++) {
                    oo[i] = m[i] * o[0] + m[3 + i] * o[1] + m[6 + i] * o[2];
                    dd[i] = m[i] * d[0] + m[3 + i] * d[1] + m[6 + i] * d[2];
                }
                if (!intersect(oo, dd, hit))
                    continue;
                int u = Math.min(w - 1, Math.max(0, (int) (hit[0] * w)));
                int v = Math.min(h - 1, Math.max(0, (int) (hit[1] * h)));
                double shade = .35 + .65 * Math.abs(hit[2] * dd[0] + hit[3] * dd[1] + hit[4] * dd[2]);
                int p = src[v * w + u];
                int r = (int) (((p >> 16) & 0xff) * shade);
                int g = (int) (((p >> 8) & 0xff) * shade);
                int b = (int) ((p & 0xff) * shade);
                dst[py * w + px] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
        bi.setRGB(0, 0, w, h, dst, 0, w);
    }

    /**
     * Finds where the ray o + t * d first meets the solid. On a hit, hit holds the texture
     * coordinates u and v (0 to 1) and then the surface normal.
     */
    boolean intersect(double[] o, double[] d, double[] hit) {
        if (SPHERE.equals(shape))
            return quadric(o, d, hit, 1, 0, false);
        if (CYLINDER.equals(shape))
            return quadric(o, d, hit, .8, 1, false);
        if (CONE.equals(shape))
            return quadric(o, d, hit, 0, 1, true);
        double[][] planes;
        if (PYRAMID.equals(shape)) {
            double k = 1 / Math.sqrt(5);
            planes = new double[][] {{0, 1, 0, 1}, {2 * k, -k, 0, k}, {-2 * k, -k, 0, k}, {0, -k, 2 * k, k}, {0, -k, -2 * k, k}};
        } else if (GEM.equals(shape)) {
            planes = new double[8][];
            double k = 1 / Math.sqrt(3);
            for (int i = 0; i < 8; i++) {
                planes[i] = new double[] {(i & 1) == 0 ? k : -k, (i & 2) == 0 ? k : -k, (i & 4) == 0 ? k : -k, k};
            }
        } else {
            double s = .75;
            planes = new double[][] {{1, 0, 0, s}, {-1, 0, 0, s}, {0, 1, 0, s}, {0, -1, 0, s}, {0, 0, 1, s}, {0, 0, -1, s}};
        }
        return convex(o, d, hit, planes);
    }

    /**
     * A solid bounded by planes n . p <= c, each given as {nx, ny, nz, c}. A face is textured by
     * its projection onto the two axes it faces least.
     */
    private static boolean convex(double[] o, double[] d, double[] hit, double[][] planes) {
        double tIn = -Double.MAX_VALUE, tOut = Double.MAX_VALUE;
        double[] face = null;
        for (int i = 0; i < planes.length; i++) {
            double[] pl = planes[i];
            double nd = pl[0] * d[0] + pl[1] * d[1] + pl[2] * d[2];
            double no = pl[0] * o[0] + pl[1] * o[1] + pl[2] * o[2];
            if (nd == 0) {
                if (no > pl[3])
                    return false;
                continue;
            }
            double t = (pl[3] - no) / nd;
            if (nd < 0) {
                if (t > tIn) {
                    tIn = t;
                    face = pl;
                }
            } else if (t < tOut) {
                tOut = t;
            }
        }
        if (face == null || tIn > tOut || tIn < 0)
            return false;
        double[] p = {o[0] + tIn * d[0], o[1] + tIn * d[1], o[2] + tIn * d[2]};
        int axis = Math.abs(face[0]) > Math.abs(face[1]) ? (Math.abs(face[0]) > Math.abs(face[2]) ? 0 : 2)
                : (Math.abs(face[1]) > Math.abs(face[2]) ? 1 : 2);
        double a = axis == 0 ? p[2] : p[0];
        double b = axis == 1 ? p[2] : p[1];
        hit[0] = (a + 1) / 2;
        hit[1] = (b + 1) / 2;
        hit[2] = face[0];
        hit[3] = face[1];
        hit[4] = face[2];
        return true;
    }

    /**
     * A solid of revolution about the y axis: a sphere of radius r0 when height is 0, else a
     * cylinder of radius r0, or a cone with its tip at the top and radius 1 at its base, between
     * y = -height and y = height. The side is textured by the angle about the axis and the
     * height; a cap by x and z.
     */
    private static boolean quadric(double[] o, double[] d, double[] hit, double r0, double height, boolean cone) {
        double best = Double.MAX_VALUE;
        double[] normal = null;
        double[] uv = new double[2];
        if (height == 0) {
            // a sphere of radius r0
            double b = o[0] * d[0] + o[1] * d[1] + o[2] * d[2];
            double c = o[0] * o[0] + o[1] * o[1] + o[2] * o[2] - r0 * r0;
            double disc = b * b - c;
            if (disc < 0)
                return false;
            double t = -b - Math.sqrt(disc);
            if (t < 0)
                return false;
            double[] p = {o[0] + t * d[0], o[1] + t * d[1], o[2] + t * d[2]};
            hit[0] = .5 + Math.atan2(p[0], -p[2]) / (2 * Math.PI);
            hit[1] = .5 + Math.asin(Math.max(-1, Math.min(1, p[1] / r0))) / Math.PI;
            hit[2] = p[0] / r0;
            hit[3] = p[1] / r0;
            hit[4] = p[2] / r0;
            return true;
        }
        // the side: x^2 + z^2 = R(y)^2, with R(y) = r0 for a cylinder or (y + 1) / 2 for a cone
        double qa, qb, qc;
        if (cone) {
            double s = .5;
            double ry = s * (o[1] + 1);
            qa = d[0] * d[0] + d[2] * d[2] - s * s * d[1] * d[1];
            qb = 2 * (o[0] * d[0] + o[2] * d[2] - s * ry * d[1]);
            qc = o[0] * o[0] + o[2] * o[2] - ry * ry;
        } else {
            qa = d[0] * d[0] + d[2] * d[2];
            qb = 2 * (o[0] * d[0] + o[2] * d[2]);
            qc = o[0] * o[0] + o[2] * o[2] - r0 * r0;
        }
        double disc = qb * qb - 4 * qa * qc;
        if (qa != 0 && disc >= 0) {
            double sq = Math.sqrt(disc);
            double[] ts = {(-qb - sq) / (2 * qa), (-qb + sq) / (2 * qa)};
            for (int i = 0; i < 2; i++) {
                double t = ts[i];
                double y = o[1] + t * d[1];
                if (t > 0 && t < best && y >= -height && y <= height) {
                    best = t;
                    double x = o[0] + t * d[0], z = o[2] + t * d[2];
                    double n = Math.sqrt(x * x + z * z);
                    normal = n == 0 ? new double[] {0, -1, 0} : new double[] {x / n, cone ? -.5 : 0, z / n};
                    uv[0] = .5 + Math.atan2(x, -z) / (2 * Math.PI);
                    uv[1] = (y + height) / (2 * height);
                }
            }
        }
        // the caps: a cone has only its base, at y = height
        for (int side = cone ? 1 : -1; side <= 1; side += 2) {
            if (d[1] == 0)
                break;
            double t = (side * height - o[1]) / d[1];
            double x = o[0] + t * d[0], z = o[2] + t * d[2];
            double r = cone ? 1 : r0;
            if (t > 0 && t < best && x * x + z * z <= r * r) {
                best = t;
                normal = new double[] {0, side, 0};
                uv[0] = (x / r + 1) / 2;
                uv[1] = (z / r + 1) / 2;
            }
        }
        if (normal == null)
            return false;
        hit[0] = uv[0];
        hit[1] = uv[1];
        hit[2] = normal[0];
        hit[3] = normal[1];
        hit[4] = normal[2];
        return true;
    }

    public Object clone() {
        Cool3D c = new Cool3D();
        c.shape = shape;
        c.m = m.clone();
        c.camLoc = camLoc;
        return c;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("name=" + getName() + " shape=" + shape + " camloc=" + camLoc);
        for (int i = 0; i < 9; i++) {
            sb.append(" m" + i + "=" + m[i]);
        }
        return sb.toString();
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            String newShape = (String) hash.get("shape");
            int newCamLoc = Integer.parseInt((String) hash.get("camloc"));
            double[] newM = new double[9];
            for (int i = 0; i < 9; i++) {
                newM[i] = Double.parseDouble((String) hash.get("m" + i));
            }
            shape = newShape;
            camLoc = newCamLoc;
            System.arraycopy(newM, 0, m, 0, 9);
        } catch (RuntimeException e) {
        }
    }
}
