/*
 * Stands in for a randomly chosen other transition. Preparing picks a random registered transition
 * and option, and painting, opacity checks and finishing are all forwarded to TransitionManager
 * using that pick. The pick is kept per instance and reused for every frame until the next
 * prepareTransition. The last-used name is static, so a repeat is avoided across all instances.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class RandomTransition implements TransitionRenderer
{
    public static final String RANDOM_NAME="Random";
    /**
     * The renderer's own entry, which has no options and is skipped when picking.
     */
    Transition randomTransition;
    /**
     * Set by pickNewTransition; null until the first prepare or paint.
     */
    Transition currentTransition;
    TransitionOption currentOptions;
    /**
     * Shared by every instance. It is compared without regard to case, and a null value matches
     * nothing on the first pick.
     */
    public static String lastUsedName;
    public static String lastUsedOption;

    public boolean isOpaque(Transition name, TransitionOption options)
    {
        // Opacity depends on the picked transition, so a transition must have been picked before
        // this call.
        if (currentTransition==null)
            throw new RuntimeException("This method should not be called before prepareTransition()");
        return TransitionManager.isOpaque(currentTransition,currentOptions);
    }

    public RandomTransition()
    {
        randomTransition = new Transition(Strings.getDefaultStrings(), RANDOM_NAME, null);
    }

    public Transition[] getTransitions(boolean withimage)
    {
        return new Transition[] { randomTransition };
    }

    public int getEstimatedPerformance(Transition title, TransitionOption option)
    {
        return 0;
    }

    public String[] getOptions(String name)
    {
        return new String[0];
    }

    public Rectangle paintTransition(Graphics2D g, BufferedImage image0,
                                     BufferedImage image1,
                                     Transition transition,
                                     TransitionOption option, float a, boolean b)
    {
        // Painting before prepareTransition picks a transition lazily, using image0's size. Later
        // frames reuse that pick and ignore the transition and option passed in.
        if (currentTransition==null) prepareTransition(randomTransition,null,new Dimension(image0.getWidth(),image0.getHeight()));
        return TransitionManager.paintTransition(g,image0,image1,currentTransition,currentOptions,a,b);
    }

    public Rectangle paintTransition(Graphics2D g, Paintable image0,
                                     Paintable image1,
                                     Transition transition,
                                     TransitionOption option, float a, boolean b)
    {
        if (currentTransition==null) prepareTransition(randomTransition,null,new Dimension(image0.getWidth(),image0.getHeight()));
        return TransitionManager.paintTransition(g,image0,image1,currentTransition,currentOptions,a,b);
    }

    public void prepareTransition(Transition name, TransitionOption option, Dimension size)
    {
        pickNewTransition();
        // Each call picks anew, so calling this in the middle of a transition switches to a
        // different effect.
        TransitionManager.prepareTransition(currentTransition,currentOptions,size);
    }

    public static Transition getRandomTransition()
    {
        Transition[] names=TransitionManager.getTransitions(false,false,new int[]{0});
        // The index is uniform over 0 to length minus one. The loop redraws until it finds a
        // non-null entry that is neither this renderer nor the last-used name, so the list must
        // hold at least one such entry.
        int i = (int)(names.length*Math.random());
        // skip empty slots, this random transition itself and the one used last
        while (names[i]==null
               || names[i].getName().equalsIgnoreCase(RANDOM_NAME)
               || names[i].getName().equalsIgnoreCase(lastUsedName) ) i =(int)(names.length*Math.random());
        return names[i];
    }

    private void pickNewTransition()
    {
        currentTransition = getRandomTransition();

        TransitionOption[] options = currentTransition.getOptions();

        if (options.length > 0) {
            // Picks uniformly among the options; for example, with 3 options, a random value of
            // 0.7 gives index 2.
            currentOptions = options[(int)(options.length * Math.random())];
        }
        else {
            // Transitions without options are forwarded with a null option.
            currentOptions = null;
        }

        // Recording the name here makes the next pick avoid it.
        lastUsedName=currentTransition.getName();
    }

    public void finishedTransition(Transition name, TransitionOption options, Dimension size)
    {
        // Finishes the transition that was actually picked, not the one passed in.
        TransitionManager.finishedTransition(currentTransition,currentOptions,size);
    }
}
