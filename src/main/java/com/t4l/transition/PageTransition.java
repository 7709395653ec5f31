/*
 * Turns a chosen transition and option into a page-change transition for the output target named
 * by a type constant. The result is an in-app transition object, an Internet Explorer filter
 * string or a PDF transition; the HTML canvas target yields null and the Flash target an empty
 * string. Durations are in milliseconds, and the default comes from the roaming preferences.
 * resolvePageTransition takes the transition settings from a canvas, or from its master when the
 * canvas has none.
 */
package com.t4l.transition;

import com.lowagie.text.pdf.PdfTransition;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

public class PageTransition implements PageTransitionConstants
{
    static int type = 0;

    public static int getDefaultDuration() {
        // When the preference is unset, the default is 2000 ms.
        return PreferenceManager.roaming.getInt("pageTransition.duration",2000);
    }

    public static Object get(int type,Transition transition,TransitionOption option) {
        // Uses the preference-based duration, so it is checked by the same rules as an explicit
        // one.
        return get(type, transition, option, getDefaultDuration());
    }

    /*
     * Allows Callers to retrieve the appropriate type of page transition for the transition that has been
     * chosen for the given framework being used (as defined by type)
     */
    public static Object get(int type,Transition transition,TransitionOption option,int in_duration)
    {
        // The transition and duration are checked before dispatch, but option is not. The IE and
        // PDF paths call option.getKey() for blinds, box, split and wipe, so those transitions
        // need a non-null option.
        if (null == transition) {
            throw new IllegalArgumentException("The transition argument is null in the PageTransition.get() method");
        }

        if (0 >= in_duration) {
            throw new IllegalArgumentException("The duration argument is not greater than 0.0 in the PageTransition.get() method");
        }

        // Any type not listed falls through to the exception below.
        switch (type)
        {
        case PAGE_XTION_TYPE_T4L_APP:  return getT4LAppTransition(transition,option,in_duration);
        case PAGE_XTION_TYPE_HTML_IE:  return getHtmlIEPageEnterTransition(transition,option,in_duration);
        case PAGE_XTION_TYPE_HTML_JS_CANVAS:  return getHtmlJSCanvasTransition(transition,option,in_duration);
        case PAGE_XTION_TYPE_FLASH:  return getFlashTransition(transition,option,in_duration);
        case PAGE_XTION_TYPE_PDF:  return getPDFTransition(transition,option,in_duration);
        }

        throw new IllegalArgumentException("Do Not Recognize PAGE_XTION_TYPE in PageTransition.get() switch statement");
    }

    /*
     * Page Transitions used when pages change in the T4L app itself
     */
    private static Object getT4LAppTransition(Transition transition,TransitionOption option,int duration) {
        return new PageTransitionObj(transition,option,duration);
    }

    /*
     * Builds an Internet Explorer DXImageTransform filter string for the transition.
     */
    private static String getHtmlIEPageEnterTransition(Transition transition,TransitionOption option,int in_duration) {

        // Milliseconds become a decimal seconds string; for example, 2000 gives "2.0" and 1500
        // gives "1.5".
        String duration = (in_duration / 1000.0) +"";
        String IEtransformType = null;
        String IEotherParams = null;

        // Each recognised transition maps to a filter name and a parameter list. An option key
        // that is not recognised falls back to that transition's last branch.
        if (BricTransitionRenderer.BLEND.equals(transition)) {
            IEtransformType = "Fade";
            IEotherParams = "overlap=1.0";
        }
        else if (BricTransitionRenderer.BLINDS_2.equals(transition)) {
            if ("bricTransitions.options.down".equals(option.getKey())) {
                IEtransformType = "Blinds";
                IEotherParams = "direction='down'";
            }
            else if ("bricTransitions.options.right".equals(option.getKey())) {
                IEtransformType = "Blinds";
                IEotherParams = "direction='right'";
            }
            else {
                // An unknown option key gets the same result as the right option.
                IEtransformType = "Blinds";
                IEotherParams = "direction='right'";
            }
        }
        else if (BricTransitionRenderer.BOX.equals(transition)) {
            if ("bricTransitions.options.in".equals(option.getKey())) {
                IEtransformType = "Iris";
                IEotherParams = "irisstyle='SQUARE', motion='in'";
            }
            else if ("bricTransitions.options.out".equals(option.getKey())) {
                IEtransformType = "Iris";
                IEotherParams = "irisstyle='SQUARE', motion='out'";
            }
            else {
                // An unknown option key gets the same result as the out option.
                IEtransformType = "Iris";
                IEotherParams = "irisstyle='SQUARE', motion='out'";
            }
        }
        else if (BricTransitionRenderer.SPLIT.equals(transition)) {

            if ("bricTransitions.options.horizontalIn".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='horizontal', motion='in'";
            }
            else if ("bricTransitions.options.horizontalOut".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='horizontal', motion='out'";
            }
            else if ("bricTransitions.options.verticalIn".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='vertical', motion='in'";
            }
            else if ("bricTransitions.options.verticalOut".equals(option.getKey())) {
                IEtransformType = "Barn";
                IEotherParams = "orientation='vertical', motion='out'";
            }
            else {
                // An unknown option key gets the same result as vertical out.
                IEtransformType = "Barn";
                IEotherParams = "orientation='vertical', motion='out'";
            }
        }
        else if (BricTransitionRenderer.COMB.equals(transition)) {
            IEtransformType = "Slide";
            // Comb ignores the option entirely.
            IEotherParams = "slidestyle=PUSH,Bands=5";
        }
        else if (BricTransitionRenderer.WIPE.equals(transition)) {
            // Wipe reuses the blinds filter with one band, and only the direction comes from the
            // option.
            IEtransformType = "Blinds";

            if ("bricTransitions.options.right".equals(option.getKey()))
                IEotherParams = "direction='right',bands=1";
            else if ("bricTransitions.options.down".equals(option.getKey()))
                IEotherParams = "direction='down',bands=1";
            else if ("bricTransitions.options.left".equals(option.getKey()))
                IEotherParams = "direction='left',bands=1";
            else if ("bricTransitions.options.up".equals(option.getKey()))
                IEotherParams = "direction='up',bands=1";
            else
                IEotherParams = "direction='right',bands=1";

        }
        else {
            // An unrecognised transition throws instead of returning null.
            throw new IllegalArgumentException("Do Not Recognize the transition argument \""
                                               +transition+"\" in "
                                               +"PageTransition.getHtmlIEPageEnterTransition() method");
        }

        if (null==IEtransformType || null==IEotherParams)
            return null;

        // For example, BLEND at 2000 ms gives
        // "progid:DXImageTransform.Microsoft.Fade(duration=2.0,overlap=1.0)".
        return "progid:DXImageTransform.Microsoft."+IEtransformType+"(duration="+duration+","+IEotherParams+")";
    }

    private static String getHtmlJSCanvasTransition(Transition transition, TransitionOption option, int in_duration) {
        return null;
    }

    private static String getFlashTransition(Transition transition, TransitionOption option, int duration) {
        return "";
    }

    /**
     * Maps the transition and its option to a PDF page transition type.
     */
    private static PdfTransition getPDFTransition(Transition transition,TransitionOption option,int duration) {
        // This sentinel marks "no type chosen"; the object below is built only when a branch has
        // replaced it.
        int UNDEFINED_TRANSITION = -1;
        int pdfTransitionType;

        pdfTransitionType = UNDEFINED_TRANSITION;

        if (BricTransitionRenderer.BLEND.equals(transition))
            pdfTransitionType = PdfTransition.DISSOLVE;
        else if (BricTransitionRenderer.BLINDS_2.equals(transition))
        {
            if ("bricTransitions.options.down".equals(option.getKey()))
                pdfTransitionType = 6;
            else if ("bricTransitions.options.right".equals(option.getKey()))
                pdfTransitionType = 5;
            else
                pdfTransitionType = 5;
        }
        else if (BricTransitionRenderer.BOX.equals(transition))
        {
            if ("bricTransitions.options.in".equals(option.getKey()))
                pdfTransitionType = 7;
            else if ("bricTransitions.options.out".equals(option.getKey()))
                pdfTransitionType = 8;
            else
                pdfTransitionType = 8;
        }
        else if (BricTransitionRenderer.SPLIT.equals(transition))
        {
            if ("bricTransitions.options.horizontalIn".equals(option.getKey()))
                pdfTransitionType = 4;
            else if ("bricTransitions.options.horizontalOut".equals(option.getKey()))
                pdfTransitionType = 2;
            else if ("bricTransitions.options.verticalIn".equals(option.getKey()))
                pdfTransitionType = 3;
            else if ("bricTransitions.options.verticalOut".equals(option.getKey()))
                pdfTransitionType = 1;
            else
                pdfTransitionType = 1;
        }
        else if (BricTransitionRenderer.COMB.equals(transition)) {
            pdfTransitionType = 28;
        }
        else if (BricTransitionRenderer.WIPE.equals(transition)) {
            if ("bricTransitions.options.right".equals(option.getKey()))
                pdfTransitionType = 9;
            else if ("bricTransitions.options.down".equals(option.getKey()))
                pdfTransitionType = 12;
            else if ("bricTransitions.options.left".equals(option.getKey()))
                pdfTransitionType = 10;
            else if ("bricTransitions.options.up".equals(option.getKey()))
                pdfTransitionType = 11;
            else
                pdfTransitionType = 9;
        }
        else
        {
            // An unrecognised transition throws, so it never reaches the object creation below.
            throw new IllegalArgumentException("Do Not Recognize transition argument in "
                                               +"PageTransition.getPDFTransition() method");
        }

        PdfTransition trObj = null;

        // The duration goes in as whole seconds, so 2000 ms becomes 2.
        if(UNDEFINED_TRANSITION != pdfTransitionType)
            trObj = new PdfTransition(pdfTransitionType,(int) Math.round(duration / 1000.0d));

        return trObj;
    }

    /**
     * Either argument may be null. A canvas counts only if it has a transition set, and each hit
     * builds a new object from that canvas's transition, option and duration.
     */
    public static PageTransitionObj resolvePageTransition(VisualCanvas c,VisualCanvas master)
    {
        //-- the canvas' own page transition wins over the master's
        if (null != c && null != c.getPageTransition())
            return new PageTransitionObj(c.getPageTransition(),
                                         c.getPageTransitionOption(),
                                         c.getPageTransitionDuration());
        else if (null != master && null != master.getPageTransition()) {
            return new PageTransitionObj(master.getPageTransition(),
                                         master.getPageTransitionOption(),
                                         master.getPageTransitionDuration());
        }
        else
            return null;
    }
}
