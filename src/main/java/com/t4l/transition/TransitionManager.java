package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.NaturalStringComparator;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Manages the <code>TransitionRenderer</code> instances installed on the system.
 * This class should have only static members.
 */
public class TransitionManager {
	static Hashtable map = new Hashtable();
	private static boolean added = false;
	private static Vector previouslyTriedClasses;
	private static Object transitionLock = new Object();
	
	static Class randomTransitionClass;

	// load the core renderers
	static {
		initialize();
	}
	
	public static Transition[] getTransitions(boolean includeRandomTransition) {
		// By default raster transitions are included and speeds 0, 1 and 2 are accepted.
		return getTransitions(includeRandomTransition, true, new int[] {0, 1, 2});
	}
	
	/**
	 * Returns all the transitions known to the system.
	 * 
	 * @param includeRandomTransition indicates whether the pseudo-transition "Random" should be included.
	 * @return Transition[]
	 */
	public static Transition[] getTransitions(boolean includeRandomTransition, boolean includeRasterTransitions, int[] speeds) {
		TransitionRenderer t;
		// Sorting the keys with NaturalStringComparator makes the result order independent of the
		// Hashtable's iteration order.
		TreeSet originalTransitions = new TreeSet(new NaturalStringComparator());
		originalTransitions.addAll(map.keySet());
		Iterator originalTransitionsIter = originalTransitions.iterator();
		Vector list = new Vector();
		Transition originalTransition;
		Transition[] newTransitions;
		
		while (originalTransitionsIter.hasNext()) {
			originalTransition = (Transition)originalTransitionsIter.next();
			t = (TransitionRenderer)map.get(originalTransition);
			boolean hit;
			newTransitions = t.getTransitions(includeRasterTransitions);
				for (int i = 0; i < newTransitions.length; i++) {
					hit = false;
					// A key is listed only if its renderer still reports it for the given raster
					// setting, so raster-only transitions drop out when that setting is false.
					if (newTransitions[i].equals(originalTransition)) {
						int performance = t.getEstimatedPerformance(originalTransition, null);
						for (int j = 0; j < speeds.length; j++) {
							// The estimated performance must equal one of the requested speeds
							// exactly; the estimate is made without options.
							if (speeds[j] == performance) {
								// The "Random" pseudo-transition is kept only when
								// includeRandomTransition is set, matched by its renderer's class;
								// the class reference is cached on first use.
								if (includeRandomTransition || (! t.getClass().equals(randomTransitionClass == null ? (randomTransitionClass = RandomTransition.class) : randomTransitionClass))) {
									hit = true;
								}
							}
						}
						if (hit) {
							list.add(originalTransition);
						}
					}
				}
		}

		return (Transition[])list.toArray(new Transition[list.size()]);
	}

	/**
	 * Initializes the transition renderers included with the core software.  Does nothing if called more than once.
	 */
	public static void initialize() {
		if (! added) {
			// The flag is set before registering, so a renderer that fails is not retried, and
			// each renderer is guarded separately so one failure doesn't block the other.
			added = true;
			try {addTransitionRenderer(new com.t4l.transition.RandomTransition());} catch (Throwable t) {ErrorManager.println(t);}
			try {addTransitionRenderer(new com.t4l.transition.BricTransitionRenderer());} catch (Throwable t) {ErrorManager.println(t);}
		}
	}
	
	/**
	 * Adds the transitions that this renderer supports, if they are not already supported.
	 */
	public static void addTransitionRenderer(TransitionRenderer r) {
		Transition[] transitions = new Transition[0];
		try {
			// If the renderer can't list its transitions, the array stays empty and nothing is
			// registered for it.
			transitions = r.getTransitions(true);
		} catch (Throwable t) {
			System.err.println ("An error occurred while getting the names of the supported transitions:");
			ErrorManager.println(t);
		}
		for (int i = 0; i < transitions.length; i++) {
			// The first renderer to claim a transition keeps it and later claims are ignored, so
			// the order of registration decides conflicts.
			if (! map.containsKey(transitions[i])) {
				if (transitions[i] == null && Debugger.isDebugging()) {
					System.err.println (r.getClass().getName());
					throw new NullPointerException();
				}
				map.put(transitions[i], r);
			}
		}
	}
	
	/**
	 * Given a list of classes implementing <code>TransitionRenderer</code>, tries to instantiate them and add the transitions renderers to the system.
	 */
	public static void loadClasses(Class[] c) {
		boolean success;
		if (previouslyTriedClasses == null && c.length > 0) {
			previouslyTriedClasses = new Vector();
		}
		for (int i = 0; i < c.length; i++) {
			// Each class is tried at most once, even when instantiating or registering it failed,
			// and such failures are not reported.
			if (previouslyTriedClasses.contains(c[i])) {
				continue;
			}
			success = false;
			previouslyTriedClasses.add(c[i]);
			try {
				addTransitionRenderer((TransitionRenderer)c[i].newInstance());
				success = true;
			} catch (Throwable t) {}
		}
	}
		
	/**
	 * Returns the options available for a transition of the provided type.
	 * 
	 * @return TransitionOption[] the options available for this transition.
     * @exception NullPointerException when <code>type</code> is <code>null</code>.
	 */
	public static TransitionOption[] getOptions(Transition type) {
		if (type == null) {
			throw new NullPointerException("No transition name was provided.");
		}
		// This is a no-op once the static initializer has run.
		initialize();
		TransitionRenderer r = (TransitionRenderer)map.get(type);
		if (r == null) {
			throw new RuntimeException("No TransitionRenderer was found that supported \"" + type + "\".");
		}
		try {
			// The options come from the transition itself; the renderer lookup only requires that
			// the transition is registered. Failures yield an empty array.
			return type.getOptions();
		} catch (Throwable t) {
			System.err.println ("An error occurred while getting the options for the transition \"" + type + "\"");
			ErrorManager.println(t);
		}
		return new TransitionOption[0];
	}
	
	/**
	 * Draws the transition.
     * @exception NullPointerException when <code>type</code> is <code>null</code>.
	 */
	public static Rectangle paintTransition(Graphics2D g, BufferedImage bi1, BufferedImage bi2, Transition type, TransitionOption options, float progress, boolean drawEntireImage) {
		// A transition with no registered renderer paints nothing and returns null; a null type
		// fails in the Hashtable lookup.
		TransitionRenderer r = (TransitionRenderer)map.get(type);
		if (r == null) {
			if (r == null || r.equals("")) {
				return null;
			} else {
				throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + type + "\" transition.");
			}
		}
		Throwable error = null;
		Rectangle returnValue = null;
		try {
			// All renderer calls share one lock, so painting, preparing, finishing and opacity
			// checks never run concurrently across threads.
			synchronized (transitionLock) {
				returnValue = r.paintTransition(g, bi1, bi2, type, options, progress, drawEntireImage);
			}
		} catch (Throwable t) {
			error = t;
		}
		if (error == null) {
			return returnValue;
		}
		// Runtime exceptions and errors reach the caller unchanged; any other throwable is logged
		// and then wrapped in a RuntimeException.
		if (error instanceof RuntimeException) {
			throw (RuntimeException)error;
		} else if (error instanceof Error) {
			throw (Error)error;
		} else {
			System.err.println ("The following error occurred while trying to paint the transition \"" + type + " " + options + "\":") ;
			ErrorManager.println(error);
			throw new RuntimeException ("An error occurred while trying to paint the transition \"" + type + " " + options + "\".  See the error log for details.");
		}
	}
	
	/**
	 * Draws the transition.
     * @exception NullPointerException when <code>type</code> is <code>null</code>.
	 */
	public static Rectangle paintTransition(Graphics2D g, Paintable bi1, Paintable bi2, Transition type, TransitionOption options, float progress, boolean drawEntireImage) {
		TransitionRenderer r = (TransitionRenderer)map.get(type);
		if (r == null) {
			if (r == null || r.equals("")) {
				return null;
			} else {
				throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + type + "\" transition.");
			}
		}
		Throwable error = null;
		Rectangle returnValue = null;
		try {
			synchronized (transitionLock) {
				returnValue = r.paintTransition(g, bi1, bi2, type, options, progress, drawEntireImage);
			}
		} catch (Throwable t) {
			error = t;
		}
		if (error == null) {
			return returnValue;
		}
		if (error instanceof RuntimeException) {
			throw (RuntimeException)error;
		} else if (error instanceof Error) {
			throw (Error)error;
		} else {
			System.err.println ("The following error occurred while trying to paint the transition \"" + type + " " + options + "\":") ;
			ErrorManager.println(error);
			throw new RuntimeException ("An error occurred while trying to paint the transition \"" + type + " " + options + "\".  See the error log for details.");
		}
	}
	
	/**
	 * Lets the renderer of this transition prepare it for the given canvas size.
	 */
	public static void prepareTransition(Transition name, TransitionOption options, Dimension canvasSize) {
		// The null check comes before the lookup because Hashtable rejects null keys; a null name
		// is then a silent no-op.
		TransitionRenderer r = name == null ? null : (TransitionRenderer)map.get(name);
		if (r == null) {
			if (name == null || name.equals("")) {
				return;
			} else {
				throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
			}
		}
		Throwable error = null;
		try {
			synchronized (transitionLock) {
				r.prepareTransition(name, options, canvasSize);
			}
		} catch (Throwable t) {
			error = t;
		}
		if (error == null) {
			return;
		}
		if (error instanceof RuntimeException) {
			throw (RuntimeException)error;
		} else if (error instanceof Error) {
			throw (Error)error;
		} else {
			System.err.println ("The following error occurred while trying to paint the transition \"" + name + " " + options + "\":") ;
			ErrorManager.println(error);
			throw new RuntimeException ("An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
		}
	}
	
	/**
	 * Tells the renderer of this transition that the transition has finished.
	 */
	public static void finishedTransition(Transition name, TransitionOption options, Dimension canvasSize) {
		// A null name is a silent no-op here, as in prepareTransition.
		TransitionRenderer r = name == null ? null : (TransitionRenderer)map.get(name);
		if (r == null) {
			if (name == null || name.equals("")) {
				return;
			} else {
				throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
			}
		}
		Throwable error = null;
		try {
			synchronized (transitionLock) {
				r.finishedTransition(name, options, canvasSize);
			}
		} catch (Throwable t) {
			error = t;
		}
		if (error == null) {
			return;
		}
		if (error instanceof RuntimeException) {
			throw (RuntimeException)error;
		} else if (error instanceof Error) {
			throw (Error)error;
		} else {
			System.err.println ("The following error occurred while trying to paint the transition \"" + name + " " + options + "\":") ;
			ErrorManager.println(error);
			throw new RuntimeException ("An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
		}
	}
	
	/**
	 * Returns whether this transition is opaque, or false if no transition name is given.
	 * 
	 * @param name The name of the transition to check.
	 * @param options The transition-specific options that can be set.
	 */
	public static boolean isOpaque(Transition name, TransitionOption options) {
		// A null or empty-named transition counts as not opaque, but a named transition without a
		// renderer throws.
		if (name == null || name.getName().equals("")) {
			return false;
		}
		TransitionRenderer r = (TransitionRenderer)map.get(name);
		if (r == null) {
			throw new NullPointerException("Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
		}
		Throwable error = null;
		boolean returnValue = false;
		try {
			synchronized (transitionLock) {
				returnValue = r.isOpaque(name, options);
			}
		} catch (Throwable t) {
			error = t;
		}
		if (error == null) {
			return returnValue;
		}
		if (error instanceof RuntimeException) {
			throw (RuntimeException)error;
		} else if (error instanceof Error) {
			throw (Error)error;
		} else {
			System.err.println ("The following error occurred while trying to paint the transition \"" + name + " " + options + "\":") ;
			ErrorManager.println(error);
			throw new RuntimeException ("An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
		}
	}

	public static class Legacy {
		public static boolean isOpaque(String transitionName, String optionName) {
			// Unknown names resolve to null, which isOpaque reports as not opaque.
			return TransitionManager.isOpaque(getTransitionByName(transitionName), getTransitionOptionByNames(transitionName, optionName));
		}

		/**
		 * This method retrieves the option names of a transition.
		 * This method is for legacy support, and should not need to be used in new code.
		 */
		public static String[] getOptions(String transitionName) {
			// The name must match a registered transition, otherwise this is null and the next
			// line throws NullPointerException.
			Transition transition = getTransitionByName(transitionName);
			TransitionOption[] options = transition.getOptions();
			String[] optionNames = new String[options.length];
			for (int i = 0; i < options.length; i++) {
				optionNames[i] = options[i].getName();
			}
			return optionNames;
		}

		/**
		 * This method retrieves the names of the transitions.
		 * This method is for legacy support, and should not need to be used in new code.
		 */
		public static String[] getNames(boolean includeRandom) {
			Transition[] all = getTransitions(includeRandom);
			String[] names = new String[all.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = all[i].getName();
			}
			return names;
		}

		public static Transition getTransitionByName(String name) {
			Set allTransitions = TransitionManager.map.keySet();
			Iterator iter = allTransitions.iterator();
			Transition t;
			while (iter.hasNext()) {
				t = (Transition)iter.next();
				// Names match case-insensitively, and the first match in Hashtable order wins; a
				// null name never matches.
				if (t.getName().equalsIgnoreCase(name)) {
					return t;
				}
			}
			return null;
		}

		public static TransitionOption getTransitionOptionByNames(String transitionName, String optionName) {
			Transition t = getTransitionByName(transitionName);
			if (t == null) {
				return null;
			}
			TransitionOption[] options = t.getOptions();
			for (int i = 0; i < options.length; i++) {
				// Option names are compared case-sensitively, unlike transition names.
				if (options[i].getName().equals(optionName)) {
					return options[i];
				}
			}
			return null;
		}

		/**
		 * Returns whether the transition is rendered by the <code>RandomTransition</code> class,
		 * regardless of name.
		 * This method is for legacy support, and should not need to be used in new code.
		 */
		public static boolean isRandomTransition(String transitionName) {
			Transition transition = getTransitionByName(transitionName);
			TransitionRenderer t = transition == null ? null : (TransitionRenderer)map.get(transition);
			if (t == null) {
				return false;
			}
			return t.getClass().equals(randomTransitionClass == null ? (randomTransitionClass = RandomTransition.class) : randomTransitionClass);
		}
	}
}
