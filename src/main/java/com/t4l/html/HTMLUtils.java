package com.t4l.html;

import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.LinearFunction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers for writing HTML: escaping text, decoding entities, link anchors, page names, CSS
 * values and link colors.
 */
public class HTMLUtils {

    public static String KEY_PUBLISHNAME = "html.publish.name";
    public static String METATAG_TITLE_KEY = "metatag.title";
    public static String METATAG_LOCATION_KEY = "metatag.location";
    public static String METATAG_CREATOR_KEY = "metatag.creator";
    public static String METATAG_DESCRIPTION_KEY = "metatag.description";
    public static String METATAG_KEYWORDS_KEY = "metatag.keywords";
    public static String METATAG_CUSTOM_KEY = "metatag.custom";

    /*
     * Line feed sequence
     */
    static String lf = "\r\n";

    private static String[] trt;

    private static NumberFormat formatter;

    static {
        // One entry per character code 0 to 255. encode uses it for characters its switch does not
        // handle, and decode and HTMLtoText search it in reverse, taking the first match, so an
        // entity listed twice would map back to the lower code.
        trt = new String[256];

        for (int i = 0; i < 32; i++) {
            trt[i] = " ";
        }
        for (int i = 32; i < 127; i++) {
            trt[i] = String.valueOf((char) i).intern();
        }
        for (int i = 127; i < 256; i++) {
            trt[i] = "?";
        }

        // These overrides must follow the loops above, which would otherwise overwrite them.
        trt[9] = " ";
        trt[10] = "\n<br>\n";
        trt[13] = "";
        trt[26] = "";
        trt[38] = "&amp;";
        trt[34] = "&quot;";
        trt[60] = "&lt;";
        trt[62] = "&gt;";
        trt[160] = "&nbsp;";
        trt[161] = "&iexcl;";
        trt[162] = "&cent;";
        trt[163] = "&pound;";
        trt[164] = "&curren;";
        trt[165] = "&yen;";
        trt[166] = "&brvbar;";
        trt[167] = "&sect;";
        trt[168] = "&uml;";
        trt[169] = "&copy;";
        trt[170] = "&ordf;";
        trt[171] = "&laquo;";
        trt[172] = "&not;";
        trt[173] = "&shy;";
        trt[174] = "&reg;";
        trt[175] = "&macr;";
        trt[176] = "&deg;";
        trt[177] = "&plusmn;";
        trt[178] = "&sup2;";
        trt[179] = "&sup3;";
        trt[180] = "&acute;";
        trt[181] = "&micro;";
        trt[182] = "&para;";
        trt[183] = "&middot;";
        trt[184] = "&cedil;";
        trt[185] = "&sup1;";
        trt[186] = "&ordm;";
        trt[187] = "&raquo;";
        trt[188] = "&frac14;";
        trt[189] = "&frac12;";
        trt[190] = "&frac34;";
        trt[191] = "&iquest;";
        trt[192] = "&Agrave;";
        trt[193] = "&Aacute;";
        trt[194] = "&Acirc;";
        trt[195] = "&Atilde;";
        trt[196] = "&Auml;";
        trt[197] = "&Aring;";
        trt[198] = "&AElig;";
        trt[199] = "&Ccedil;";
        trt[200] = "&Egrave;";
        trt[201] = "&Eacute;";
        trt[202] = "&Ecirc;";
        trt[203] = "&Euml;";
        trt[204] = "&Igrave;";
        trt[205] = "&Iacute;";
        trt[206] = "&Icirc;";
        trt[207] = "&Iuml;";
        trt[208] = "&ETH;";
        trt[209] = "&Ntilde;";
        trt[210] = "&Ograve;";
        trt[211] = "&Oacute;";
        trt[212] = "&Ocirc;";
        trt[213] = "&Otilde;";
        trt[214] = "&Ouml;";
        trt[215] = "&times;";
        trt[216] = "&Oslash;";
        trt[217] = "&Ugrave;";
        trt[218] = "&Uacute;";
        trt[219] = "&Ucirc;";
        trt[220] = "&Uuml;";
        trt[221] = "&Yacute;";
        trt[222] = "&THORN;";
        trt[223] = "&szlig;";
        trt[224] = "&agrave;";
        trt[225] = "&aacute;";
        trt[226] = "&acirc;";
        trt[227] = "&atilde;";
        trt[228] = "&auml;";
        trt[229] = "&aring;";
        trt[230] = "&aelig;";
        trt[231] = "&ccedil;";
        trt[232] = "&egrave;";
        trt[233] = "&eacute;";
        trt[234] = "&ecirc;";
        trt[235] = "&euml;";
        trt[236] = "&igrave;";
        trt[237] = "&iacute;";
        trt[238] = "&icirc;";
        trt[239] = "&iuml;";
        trt[240] = "&eth;";
        trt[241] = "&ntilde;";
        trt[242] = "&ograve;";
        trt[243] = "&oacute;";
        trt[244] = "&ocirc;";
        trt[245] = "&otilde;";
        trt[246] = "&ouml;";
        trt[247] = "&divide;";
        trt[248] = "&oslash;";
        trt[249] = "&ugrave;";
        trt[250] = "&uacute;";
        trt[251] = "&ucirc;";
        trt[252] = "&uuml;";
        trt[253] = "&yacute;";
        trt[254] = "&thorn;";
        trt[255] = "&yuml;";
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the default locale. The
        // pattern allows at most two decimals and no trailing zeros: 2.0 gives "2" and 3.14159
        // gives "3.14".
        formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
    }

    public static String encodeText(String text) {
        // The clock seed gives each call a different mix of decimal references, hex references and
        // plain characters, so output is not reproducible. A browser still shows every variant as
        // the same text, e.g. "a" as "&#97;", "&#x61;" or "a".
        long seed = System.currentTimeMillis();
        Random random = new Random(seed);

        StringBuffer encodedName = new StringBuffer();
        int nameLength = text.length();
        for (int i = 0; i < nameLength; i++) {
            int k = random.nextInt(3);
            if (text.charAt(i) >= 128) {
                k = random.nextInt(2); // non-ASCII characters are always written as entities
            }
            switch (k) {
                case 0:
                    encodedName.append("&#" + (int) text.charAt(i) + ";");
                    break;
                case 1:
                    encodedName.append("&#x" + Integer.toHexString(text.charAt(i)) + ";");
                    break;
                case 2:
                    encodedName.append(text.charAt(i));
                    break;
            }
        }
        return encodedName.toString();
    }

    /**
     * URL-decodes first, then resolves character entities. With useUTF false, the single-argument
     * URLDecoder uses the platform default charset, and in both cases '+' becomes a space.
     */
    public static String decode(String s, boolean useUTF) {
        if (useUTF) {
            try {
                s = URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                // Any failure, including IllegalArgumentException for a malformed % sequence, is
                // rethrown as a RuntimeException carrying only the message.
                throw new RuntimeException(e.getMessage());
            }
        } else
            s = URLDecoder.decode(s);

        StringBuffer result = new StringBuffer();
        StringBuffer entityName = null;
        int num = 0;
        char c;

        for (int index = 0; index < s.length(); index++) {
            c = s.charAt(index);
            if (c == '&') {
                if (entityName == null) {
                    entityName = new StringBuffer(10);
                } else {
                    entityName.delete(0, entityName.length());
                }
                for (num = index + 1; num < s.length(); num++) {
                    c = s.charAt(num);
                    if (c == ';') {
                        // Resume the outer loop just past the ';' so the entity text is not copied
                        // again.
                        index = num;
                        num = s.length() + 10;
                    } else {
                        entityName.append(c);
                    }
                }
                // num only passes s.length() + 9 when a ';' was found, because the inner loop sets
                // it to s.length() + 10 and its increment adds one. With no ';', the '&' is kept
                // as is and scanning continues with the next character.
                if (num < s.length() + 10) {
                    result.append('&');
                } else {
                    c = entityName.length() > 0 ? entityName.charAt(0) : ';';
                    if (c == '#') {
                        try {
                            String digits = entityName.substring(1);
                            if (digits.startsWith("x") || digits.startsWith("X"))
                                num = Integer.parseInt(digits.substring(1), 16);
                            else
                                num = Integer.parseInt(digits);
                            result.append((char) num);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String entityString = "&" + entityName.toString() + ";";
                        for (num = 0; num < trt.length; num++) {
                            if (trt[num].equals(entityString)) {
                                result.append((char) num);
                                num = trt.length + 10;
                            }
                        }
                        if (num == trt.length)
                            ErrorManager.printOnce("WARNING: Unrecognized encoding: \"" + s + "\"");
                    }
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Uses CRLF line feeds with a <br/> before each one.
     */
    public static String encode(String text) {
        return encode(text, null, true);
    }

    /**
     * Converts strings into HTML-safe strings.
     */
    public static String encode(String text, String lf, boolean includeBR) {

        // Null in gives null out, and an empty string gives an empty string.
        if (text == null)
            return null;

        // Starting far below 0 means a space at index 0 is never taken as following another space.
        // In a run of spaces the first stays plain and the rest become &nbsp;, so "a   b" gives "a
        // &nbsp;&nbsp;b" and browsers keep the width.
        int lastIndexOfSpace = -20;
        StringBuffer html = new StringBuffer(text.length());

        if (lf == null)
            lf = HTMLUtils.lf;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c < 256) {
                switch (c) {
                    case '&':
                        html.append("&amp;");
                        break;
                    case '\"':
                        html.append("&quot;");
                        break;
                    case '<':
                        html.append("&lt;");
                        break;
                    case '>':
                        html.append("&gt;");
                        break;
                    case '\'':
                        // Not technically "encoded" or defined in XHTML
                        // but widely used and allowed
                        html.append("&#039;");
                        break;
                    case '\\':
                        html.append("&#092;");
                        break;
                    case '\n':
                        if (includeBR)
                            html.append("<br/>" + lf);
                        else
                            html.append(lf);
                        break;
                    case ' ':
                        if (lastIndexOfSpace == i - 1) {
                            html.append("&nbsp;");
                        } else {
                            html.append(" ");
                        }
                        lastIndexOfSpace = i;
                        break;
                    default: // Remaining characters below 256 use the table
                        // Through the table, control characters below 32 become a space, while
                        // '\r' and character 26 vanish. Codes 127 to 159 become "?" and 160 to 255
                        // become named entities, so a "\r\n" pair yields a single line break.
                        html.append(trt[c]);
                        break;
                }
            } else {
                // Characters above 255 are written as decimal references, e.g. U+20AC as
                // "&#8364;".
                html.append("&#").append(Integer.toString((int) c)).append(";");
            }
        }

        return html.toString();
    }

    /**
     * Keeps only Unicode letters and digits, so "A-1 b" gives "A1b". Returns null rather than an
     * empty string when nothing is left.
     */
    public static String strip(String text) {
        if (text == null)
            return null;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c))
                buffer.append(c);
        }
        if (buffer.length() == 0)
            return null;
        return buffer.toString();
    }

    public static int adjustFontSize(int f) {
        return adjustFontSize((float)f);
    }
    
    /**
     * For example, 12 gives 9 and 13 gives ceil(9.75) = 10.
     */
    public static int adjustFontSize(float f) {
        // Scales the size by 0.75, rounding up
        double d = Math.ceil(f * 0.75);
        return (int) d;
    }

    /**
     * Formats a <code>Hyperlink</code> as an HTML anchor start tag.
     * 
     * @param link
     *                The hyperlink object (<code>Hyperlink</code>)
     * @param relativeToCanvas
     *                The visual canvas. Uses the canvas to find associated objects.
     * @param rm
     *                The resources manager of the project
     * @return String representing HTML-based links.
     */
    public static String formatLinking(Hyperlink link, VisualCanvas relativeToCanvas, ResourceManager rm) {
        // Returns null for a null link, a JavaScript link, a file link without a File object and for any
        // other type. A resolved canvas is checked before the type, so it wins over any type.
        String anchor = null;
        if (link != null) {
            Object obj = link.getResolvedObject(relativeToCanvas);
            
            if (obj instanceof VisualCanvas) {
                // A link to another page
                String page = getPreferredHTMLName((Exportable) obj);
                anchor = "<a href=\"" + page + "\" id=\"" + link.id() + "\">";
            } else if (link.getType() == Hyperlink.TYPE_URL) {
                String l = Links.formatHyperlink(link.getObject().toString());
                String targetWindow = link.getTarget();
                if (targetWindow == null)
                    targetWindow = "_blank";
                // Any target other than _self or _blank is reported and replaced by _blank, and a
                // null target also means _blank.
                if (!(targetWindow.equals("_self") || targetWindow.equals("_blank"))) {
                    System.err.println("unrecognized target window: \"" + targetWindow + "\"");
                    targetWindow = "_blank";
                }
                anchor = "<a href=\"" + l + "\" target=\"" + targetWindow + "\" id=\"" + link.id() + "\">";
            } else if (link.getType() == Hyperlink.TYPE_JAVASCRIPT) {
                // Do nothing here
            } else if (link.getType() == Hyperlink.TYPE_FILE) { // This is a file
                if (link.getObject() instanceof File) {
                    File f = (File) link.getObject();
                    ResourceWriter resourceWriter = new FileResourceWriter(f, Strings.Get("HTMLUtils.LinkedFileMissingError"));
                    // The resource manager may return a different name to keep the file unique,
                    // and the link points to that name.
                    String sourceName = rm.addUniqueResource(f.getName(), resourceWriter);
                    try {
                        // URLEncoder turns spaces into '+' and '/' into "%2F". The slashes are
                        // restored so a name with folders stays a path, and if encoding throws,
                        // the unencoded name is used.
                        sourceName = URLEncoder.encode(sourceName, "UTF-8");
                        sourceName = MiscIO.replaceText(sourceName, "%2F", "/");
                    }
                    catch(Exception e) {}
                    anchor = "<a href=\"" + sourceName
                            + "\" target=\"_blank\" id=\"" + link.id() + "\">";
                }
            } else if (link.getType() == Hyperlink.TYPE_MAILTO) {
                String l = link.getObject().toString();
                // Strip an existing scheme so it is not added twice
                if (l.startsWith("mailto:"))
                    l = l.substring("mailto:".length());
                // Only the address is entity-encoded, and "mailto:" is added back in plain text.
                l = HTMLUtils.encodeText(l);
                l = "mailto:" + l;
                // We need to replace spaces with "%20"
                l = MiscIO.replaceText(l, " ", "%20");
                anchor = "<a href=\"" + l + "\" target=\"_blank\" id=\"" + link.id() + "\">";
            }
        }
        return anchor;
    }

    /**
     * Returns the preferred HTML name for an <code>Exportable</code> object. For known
     * types, this will provide a more meaningful page name the object.
     */
    public static String getPreferredHTMLName(Exportable obj) {
        if (obj instanceof VisualCanvas) {
            VisualCanvas canvas = (VisualCanvas) obj;
            // A publish name set on the canvas always wins over a generated name, and a canvas
            // without a group falls back to getName().
            if (canvas.getValue(HTMLUtils.KEY_PUBLISHNAME) != null) {
                return (String) canvas.getValue(HTMLUtils.KEY_PUBLISHNAME);
            } else {
                VisualCanvasGroup g = canvas.getCanvasGroup();
                if (g != null) {
                    int p = g.getIndexOfCanvas(canvas);
                    // The first canvas is the index page and the others are numbered from 1, so
                    // index 2 gives "page3.html".
                    if (p == 0) {
                        return "index.html";
                    } else {
                        return "page" + (p + 1) + ".html";
                    }
                }
            }
        } else if (obj instanceof VisualMember) {
            VisualComponent vc = (VisualMember) obj;
            if (vc.getValue(HTMLUtils.KEY_PUBLISHNAME) != null) {
                return (String) vc.getValue(HTMLUtils.KEY_PUBLISHNAME);
            }
        }
        return obj.getName();
    }

    /**
     * Builds a script tag calling insertTTS with the text and with looping passed as the string
     * "true" or "false". A null tts throws NullPointerException at trim.
     */
    public static String getTTSObject(String src, String tts, boolean looping) {

        String loopValue = "false";
        if(looping) loopValue = "true";
        // Remove leading and trailing whitespace
        tts = tts.trim();
        // Backslashes are doubled first. The later replacements insert their own backslashes, such
        // as \x3C, and those would be doubled too if this ran after them.
        tts = MiscIO.replaceText(tts, "\\", "\\\\");
        // Double quotes become spaces, since the text is placed inside a double-quoted literal.
        tts = MiscIO.replaceText(tts, "\"", " ");
        tts = MiscIO.replaceText(tts, "\n", "");
        tts = MiscIO.replaceText(tts, "\r", "");
        // Both substring(0, 0) terms are empty, so U+2028 becomes a single space, as U+2029 does
        // below. Older JavaScript engines treat both as line terminators inside string literals.
        tts = MiscIO.replaceText(tts, String.valueOf((char) 0x2028), "\\x20\\x28".substring(0, 0) + "\\u2028".substring(0, 0) + " ");
        tts = MiscIO.replaceText(tts, String.valueOf((char) 0x2029), " ");
        // Angle brackets become JavaScript hex escapes, so text such as "</script>" cannot close
        // the surrounding script element, yet the string reads the same at run time.
        tts = MiscIO.replaceText(tts, "<", "\\x3C");
        tts = MiscIO.replaceText(tts, ">", "\\x3E");

        return "<script language=\"JavaScript\" type=\"text/javascript\" >insertTTS(\"" + tts + "\",\"" + loopValue +"\");</script>" + lf + "";
    }

    /**
     * Converts the passed cursor into CSS code for style tags.
     * 
     * @param c
     *                The cursor to convert
     * @return A string representing the CSS code for a mouse cursor.
     */
    public static String cursorToCSS(Cursor c) {
        int type = c.getType();
        switch (type) {
            case Cursor.DEFAULT_CURSOR:
                return "default";
            case Cursor.CROSSHAIR_CURSOR:
                return "crosshair";
            case Cursor.TEXT_CURSOR:
                return "text";
            case Cursor.WAIT_CURSOR:
                return "wait";
            case Cursor.SW_RESIZE_CURSOR:
                return "sw-resize";
            case Cursor.SE_RESIZE_CURSOR:
                return "se-resize";
            case Cursor.NW_RESIZE_CURSOR:
                return "nw-resize";
            case Cursor.NE_RESIZE_CURSOR:
                return "ne-resize";
            case Cursor.N_RESIZE_CURSOR:
                return "n-resize";
            case Cursor.S_RESIZE_CURSOR:
                return "s-resize";
            case Cursor.W_RESIZE_CURSOR:
                return "w-resize";
            case Cursor.E_RESIZE_CURSOR:
                return "e-resize";
            case Cursor.HAND_CURSOR:
                return "pointer";
            case Cursor.MOVE_CURSOR:
                return "move";
            // Custom cursors and any other types fall back to "auto".
            default:
                return "auto";
        }
    }

    public static String formatDouble(double d) {
        return formatDouble(d, false);
    }

    public static String formatDouble(double d, boolean floor) {
        // This rounds to the nearest integer with halves going up: 2.5 gives "3", -2.5 gives "-2"
        // and 2.4 gives "2".
        if (floor)
            d = Math.floor(d + 0.5);

        return formatter.format(d);
    }

    /**
     * Tags become one space each and their content is dropped, and an unclosed '<' drops the rest
     * of the input. An entity is looked up with its '&' and ';', so "&eacute;" becomes 'é', while
     * entities not in the table, numeric ones included, are dropped.
     */
    public static String HTMLtoText(String html) {
        int intag = 0;
        StringBuffer special = new StringBuffer();
        StringBuffer textbuffer = new StringBuffer();
        outerloop: for (int i = 0; i < html.length(); i++) {
            if (intag == 1) {
                if (html.charAt(i) == '>') {
                    intag = 0;
                }
            } else if (html.charAt(i) == ';' && special.length() > 0) {
                // The collected entity lacks its closing ';'
                String sp = special.toString() + ";";
                special.delete(0, special.length());
                for (int a = 0; a < trt.length; a++) {
                    if (trt[a].equals(sp)) {
                        textbuffer.append((char) a);
                        continue outerloop;
                    }
                }
            } else if (html.charAt(i) == '<') {
                intag = 1;
                textbuffer.append(special);
                special.delete(0, special.length());
                textbuffer.append(" ");
            } else if (html.charAt(i) == '&') {
                textbuffer.append(special);
                special.delete(0, special.length());
                special.append("&");
            } else if (special.length() > 0
                    && (Character.isLetterOrDigit(html.charAt(i)) || html.charAt(i) == '#')) {
                special.append(html.charAt(i));
            } else {
                textbuffer.append(special);
                special.delete(0, special.length());
                textbuffer.append(html.charAt(i));
            }
        }
        textbuffer.append(special);
        return textbuffer.toString();
    }

    /**
     * Modes for autoColorLink.
     */
    public static final int MOUSE_PRESSED = 0;

    public static final int MOUSE_NULL = 1;

    public static final int MOUSE_HOVER = 2;

    private static final LinearFunction darkLinear = new LinearFunction(0, 0.75, 0.5, 1);

    private static final LinearFunction brightLinear = new LinearFunction(1, 0.25, 0.5, 0);

    /**
     * Adjusts the brightness of a link color for the given mouse mode. Dark colors are
     * made brighter and bright colors are made dimmer; hover uses a fixed step, while
     * other modes use a linear mapping of the brightness.
     * 
     * @param c
     *                The normal link color.
     * @param mode
     *                Which type of color change to use, pressed, hover, or no change.
     * @return the adjusted link color.
     */
    public static Color autoColorLink(Color c, int mode) {
        // MOUSE_NULL returns the same Color instance, and any mode other than MOUSE_HOVER is
        // handled like MOUSE_PRESSED.
        if (mode == MOUSE_NULL)
            return c;

        float[] hsb = new float[3];
        Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsb);

        // On hover, brightness below 0.5 rises to under 0.87 and brightness of 0.5 or more falls
        // to at least 0.13, so the value stays between 0 and 1.
        if (hsb[2] < 0.5) {
            // If the color is dark, we need to make it brighter
            if (mode == MOUSE_HOVER)
                hsb[2] += 0.37f;
            else
                hsb[2] = (float) darkLinear.evaluate(hsb[2]);
        } else {
            // If the color is bright, we need to make it dimmer
            if (mode == MOUSE_HOVER)
                hsb[2] -= 0.37f;
            else
                hsb[2] = (float) brightLinear.evaluate(hsb[2]);
        }
        // Color(int) ignores alpha, so the result is always opaque.
        return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
    }

}
