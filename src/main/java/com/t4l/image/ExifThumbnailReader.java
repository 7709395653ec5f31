package com.t4l.image;

import com.t4l.io.FileManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Reads the small preview that cameras embed in the EXIF block of a JPEG file.
 */
public class ExifThumbnailReader {

    /**
     * The embedded thumbnail, or null when the file has none or cannot be read.
     */
    public static BufferedImage getThumbnail(File jpeg) {
        try {
            byte[] data = getThumbnailData(jpeg);
            if (data == null)
                return null;
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A temporary JPEG file holding the embedded thumbnail, or null when the file has none or
     * cannot be read.
     */
    public static File getThumbnailFile(File jpeg) {
        try {
            byte[] data = getThumbnailData(jpeg);
            if (data == null)
                return null;
            File f = FileManager.createTempFile(null, "thumbnail", "jpg", true);
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Walks the JPEG markers to the APP1 "Exif" segment, and in it follows the TIFF structure to
     * the second image directory, whose tags 0x201 and 0x202 give the offset and length of the
     * thumbnail.
     */
    static byte[] getThumbnailData(File jpeg) throws IOException {
        InputStream in = new FileInputStream(jpeg);
        try {
            DataInputStream data = new DataInputStream(in);
            if (data.readUnsignedShort() != 0xFFD8)
                return null;
            while (true) {
                int marker = data.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9)
                    return null;
                int length = data.readUnsignedShort() - 2;
                if (length < 0)
                    return null;
                byte[] segment = new byte[length];
                data.readFully(segment);
                if (marker == 0xFFE1 && length > 14 && new String(segment, 0, 4, "ISO-8859-1").equals("Exif"))
                    return readTiff(segment, 6);
            }
        } catch (java.io.EOFException e) {
            return null;
        } finally {
            in.close();
        }
    }

    private static byte[] readTiff(byte[] b, int start) {
        boolean little = b[start] == 'I';
        int ifd0 = get(b, start + 4, 4, little);
        if (ifd0 < 0 || ifd0 > b.length - start - 2)
            return null;
        int count = get(b, start + ifd0, 2, little);
        int next = start + ifd0 + 2 + count * 12;
        if (next + 4 > b.length)
            return null;
        int ifd1 = get(b, next, 4, little);
        if (ifd1 <= 0 || ifd1 > b.length - start - 2)
            return null;
        int entries = get(b, start + ifd1, 2, little);
        int offset = -1, length = -1;
        for (int i = 0; i < entries; i++) {
            int entry = start + ifd1 + 2 + i * 12;
            if (entry + 12 > b.length)
                return null;
            int tag = get(b, entry, 2, little);
            if (tag == 0x201)
                offset = get(b, entry + 8, 4, little);
            else if (tag == 0x202)
                length = get(b, entry + 8, 4, little);
        }
        if (offset < 0 || length <= 0 || start + offset + length > b.length)
            return null;
        byte[] thumbnail = new byte[length];
        System.arraycopy(b, start + offset, thumbnail, 0, length);
        return thumbnail;
    }

    private static int get(byte[] b, int offset, int size, boolean little) {
        int v = 0;
        for (int i = 0; i < size; i++) {
            int k = b[offset + (little ? size - 1 - i : i)] & 0xff;
            v = (v << 8) | k;
        }
        return v;
    }
}
