package com.t4l.html;

/**
 * A font that web browsers can be relied on to have, with the generic CSS family to fall back
 * on. Other names that stand for the same font (e.g. Helvetica for Arial) are recognized too.
 */
public class WebSafeFont {
    public static final WebSafeFont ARIAL = new WebSafeFont("Arial", "sans-serif", new String[] { "Helvetica", "Arial MT", "Liberation Sans" });
    public static final WebSafeFont ARIAL_BLACK = new WebSafeFont("Arial Black", "sans-serif", new String[] {});
    public static final WebSafeFont COMIC_SANS_MS = new WebSafeFont("Comic Sans MS", "cursive", new String[] { "Comic Sans" });
    public static final WebSafeFont COURIER_NEW = new WebSafeFont("Courier New", "monospace", new String[] { "Courier", "Liberation Mono" });
    public static final WebSafeFont GEORGIA = new WebSafeFont("Georgia", "serif", new String[] {});
    public static final WebSafeFont IMPACT = new WebSafeFont("Impact", "fantasy", new String[] {});
    public static final WebSafeFont TIMES_NEW_ROMAN = new WebSafeFont("Times New Roman", "serif", new String[] { "Times", "Liberation Serif" });
    public static final WebSafeFont TREBUCHET_MS = new WebSafeFont("Trebuchet MS", "sans-serif", new String[] { "Trebuchet" });
    public static final WebSafeFont VERDANA = new WebSafeFont("Verdana", "sans-serif", new String[] {});

    private static final WebSafeFont[] ALL = { ARIAL, ARIAL_BLACK, COMIC_SANS_MS, COURIER_NEW, GEORGIA, IMPACT, TIMES_NEW_ROMAN, TREBUCHET_MS, VERDANA };

    String name;
    String fontType;
    String[] aliases;

    WebSafeFont(String name, String fontType, String[] aliases) {
        this.name = name;
        this.fontType = fontType;
        this.aliases = aliases;
    }

    /**
     * Returns the web-safe font for the family name, or null if it is not one of them.
     */
    public static WebSafeFont getWebSafeFont(String family) {
        if (family == null) {
            return null;
        }
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equalsIgnoreCase(family)) {
                return ALL[i];
            }
            for (int j = 0; j < ALL[i].aliases.length; j++) {
                if (ALL[i].aliases[j].equalsIgnoreCase(family)) {
                    return ALL[i];
                }
            }
        }
        return null;
    }

    /**
     * The names of all the web-safe fonts.
     */
    public static String[] getWebSafeFontList() {
        String[] names = new String[ALL.length];
        for (int i = 0; i < ALL.length; i++) {
            names[i] = ALL[i].name;
        }
        return names;
    }

    /** The name the font is listed under. */
    public String getName() {
        return name;
    }

    /** The family text is set in when only web-safe fonts are used. */
    public String getFontFamily() {
        return name;
    }

    /** The name written in a style sheet. */
    public String getFontName() {
        return name;
    }

    /** The generic CSS family: serif, sans-serif, monospace, cursive or fantasy. */
    public String getFontType() {
        return fontType;
    }

    public String toString() {
        return name;
    }
}
