/*
 * Holds the slide show's settings as mutable fields, reporting changes to registered listeners
 * through a PropertyChangeSupport and writing most of them through to the roaming preferences
 * under a key prefix. The constructor normalizes the prefix and calls load, which reads persisted
 * values with fallbacks and resets the session-only ones. Each setter returns early when the value
 * is unchanged; otherwise it stores the value, persists it if the setting is persisted, and passes
 * the event to a private firePropertyChange overload. Those overloads stay silent while a
 * transaction counter is above zero, and startPropertyChanges and stopPropertyChanges bracket a
 * batch whose outermost close emits a single MULTIPLE event.
 */
package com.t4l.slideshow;

import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;

import java.awt.DisplayMode;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import org.apache.commons.lang.ObjectUtils;

/**
 * A data structure containing current slide show settings.
 * <p>
 * It manages property change transactions
 * so that multiple values can be set without multiple
 * property change events being propagated.
 * <p>
 * It also keeps part of its settings synchronized with the
 * preference manager, which supplies the default values.
 */
public class VisualCanvasSlideShowSettings {
    /**
     * Created in the constructor with this object as the event source; every listener registration
     * and event goes through it.
     */
    private PropertyChangeSupport propertyChangeSupport;
    /**
     * Values for outputFormat; setOutputFormat stores any int without checking it against these.
     */
    public static final int WEB_OUTPUT_FORMAT = 0;
    public static final int FILE_OUTPUT_FORMAT = 1;
    public static final int SCREEN_OUTPUT_FORMAT = 2;
    /**
     * Values for htmlExportDestination, numbered from 10 so they do not overlap the output format
     * values.
     */
    public static final int FILE_HTML_EXPORT_DESTINATION = 10;
    public static final int FTP_HTML_EXPORT_DESTINATION = 11;
    public static final int WEBDAV_HTML_EXPORT_DESTINATION = 12;
    public static final int ZIP_HTML_EXPORT_DESTINATION = 13;
    public static final int WEBBLENDER_HTML_EXPORT_DESTINATION = 14;
    /**
     * Each property name is both the event name sent to listeners and, for persisted settings, the
     * suffix appended to preferenceManagerKey, so renaming one means values saved under the old
     * key are no longer read.
     */
    public static final String OUTPUT_FORMAT = "OUTPUT_FORMAT";
    public static final String TRANSITION_DURATION = "TRANSITION_DURATION";
    public static final String IS_CHANGING_MANUALLY = "IS_CHANGING_MANUALLY";
    public static final String DEFAULT_SLIDE_DURATION = "DEFAULT_SLIDE_DURATION";
    public static final String DISPLAY_MODE = "DISPLAY_MODE";
    public static final String IS_ORDER_RANDOM = "IS_ORDER_RANDOM";
    public static final String TRANSITION_NAME = "TRANSITION_NAME";
    public static final String TRANSITION_OPTION = "TRANSITION_OPTION";
    public static final String IS_LOOPING = "IS_LOOPING";
    public static final String IS_WAITING_FOR_SOUND = "IS_WAITING_FOR_SOUND";
    public static final String IS_USING_BACKGROUND_SOUND = "IS_USING_BACKGROUND_SOUND";
    public static final String BACKGROUND_SOUND_FILE = "BACKGROUND_SOUND_FILE";
    public static final String BACKGROUND_SOUND_VOLUME = "BACKGROUND_SOUND_VOLUME";
    public static final String CURRENT_THEME = "CURRENT_THEME";
    public static final String HTML_EXPORT_DESTINATION = "HTML_EXPORT_DESTINATION";
    public static final String HTML_INCLUDE_TITLE_PAGE = "HTML_INCLUDE_TITLE_PAGE";
    public static final String HTML_INCLUDE_RUNNING_TEXT = "HTML_INCLUDE_RUNNING_TEXT";
    public static final String HTML_TITLE_PAGE_TEXT = "HTML_TITLE_PAGE_TEXT";
    public static final String HTML_RUNNING_TEXT = "HTML_RUNNING_TEXT";
    public static final String EXPORT_ENABLED = "EXPORT_ENABLED";

    /* used to designate "no single property" value */
    public static final String MULTIPLE = "MULTIPLE";
    /**
     * Ends with a dot once the constructor has run, e.g. "VisualCanvasSlideShowSettings." by
     * default, so a full key reads "VisualCanvasSlideShowSettings.OUTPUT_FORMAT".
     */
    protected String preferenceManagerKey;
    protected int outputFormat;
    protected long transitionDuration;
    /**
     * Neither read from nor written to the preferences, so it starts true for each new instance
     * and load leaves it alone.
     */
    protected boolean exportEnabled = true;
    protected boolean isChangingManually;
    protected long defaultSlideDuration;
    protected DisplayMode displayMode;
    protected boolean isOrderRandom;
    /**
     * Holds the Transition object itself; only its name is persisted, and load turns that name
     * back into an object.
     */
    protected Transition transitionName;
    protected TransitionOption transitionOption;
    protected boolean isLooping;
    protected boolean isWaitingForSound;
    protected boolean isUsingBackgroundSound;
    protected File backgroundSoundFile;
    /**
     * Saved under its own key, the file key plus "Name", so it can differ from the file's own
     * name.
     */
    protected String backgroundSoundFileName;
    protected float backgroundSoundVolume;
    protected SlideShowTheme currentTheme;
    protected int htmlExportDestination;
    protected boolean htmlIncludeTitlePage;
    protected boolean htmlIncludeRunningText;
    protected String htmlTitlePageText;
    protected String htmlRunningText;
    // if non-zero, property change events are suppressed
    protected int currentPropertyChangeTransactions = 0;

    /**
     * Reads the persisted settings with defaults such as 2000 ms per transition and 3000 ms per
     * slide, then resets the settings kept only for the session. It assigns fields directly, so it
     * fires no events and writes nothing back.
     */
    protected void load() {
        outputFormat = PreferenceManager.roaming.getInt(preferenceManagerKey + OUTPUT_FORMAT, SCREEN_OUTPUT_FORMAT);
        transitionDuration = PreferenceManager.roaming.getLong(preferenceManagerKey +
                TRANSITION_DURATION, 2000);
        isChangingManually = PreferenceManager.roaming.getBoolean(preferenceManagerKey +
                IS_CHANGING_MANUALLY, false);
        defaultSlideDuration = PreferenceManager.roaming.getLong(preferenceManagerKey +
                DEFAULT_SLIDE_DURATION, 3000);
        // Whenever the lookup yields null, the blend transition is used instead, so the option
        // lookup below always has a transition whose name it can read.
        transitionName = TransitionManager.Legacy.getTransitionByName(PreferenceManager.roaming
                .getString(preferenceManagerKey + TRANSITION_NAME, null));
        if (transitionName == null) {
            transitionName = BricTransitionRenderer.BLEND;
        }
        if (transitionName == null) {
            transitionName = BricTransitionRenderer.BLEND;
        }
        // The option is resolved against the chosen transition's name, with NoOption's key as the
        // default when no option was stored.
        transitionOption = TransitionManager.Legacy.getTransitionOptionByNames(
                transitionName.getName(), PreferenceManager.roaming.getString(preferenceManagerKey +
                        TRANSITION_OPTION, DefaultTransitions.NoOption.getKey()));
        isLooping = PreferenceManager.roaming.getBoolean(preferenceManagerKey + IS_LOOPING, false);
        htmlExportDestination = PreferenceManager.roaming.getInt(preferenceManagerKey +
                HTML_EXPORT_DESTINATION, FILE_HTML_EXPORT_DESTINATION);
        isUsingBackgroundSound = PreferenceManager.roaming.getBoolean(preferenceManagerKey +
                IS_USING_BACKGROUND_SOUND, false);
        backgroundSoundFile = PreferenceManager.roaming.getFile(preferenceManagerKey +
                BACKGROUND_SOUND_FILE, null);
        backgroundSoundFileName = PreferenceManager.roaming.getString(preferenceManagerKey +
                BACKGROUND_SOUND_FILE + "Name", null);
        backgroundSoundVolume = PreferenceManager.roaming.getFloat(preferenceManagerKey +
                BACKGROUND_SOUND_VOLUME, 1.0f);

        // settings that are not stored in the preferences
        currentTheme = null;
        displayMode = null;
        isOrderRandom = false;
        isWaitingForSound = true;
        htmlIncludeTitlePage = false;
        htmlIncludeRunningText = false;
        // Empty strings rather than null, so both text getters return "" until a setter is called.
        htmlTitlePageText = "";
        htmlRunningText = "";
    }

    public boolean isHtmlIncludingTitlePage() {
        return htmlIncludeTitlePage;
    }

    public void setHtmlIncludingTitlePage(boolean newValue) {
        // Fires with !newValue as the old value, which holds because the guard only passes when
        // the value flips; this setting is not persisted.
        if (htmlIncludeTitlePage != newValue) {
            htmlIncludeTitlePage = newValue;
            firePropertyChange(HTML_INCLUDE_TITLE_PAGE, !newValue, newValue);
        }
    }

    public boolean isHtmlIncludingRunningText() {
        return htmlIncludeRunningText;
    }

    public void setHtmlIncludingRunningText(boolean newValue) {
        if (htmlIncludeRunningText != newValue) {
            htmlIncludeRunningText = newValue;
            firePropertyChange(HTML_INCLUDE_RUNNING_TEXT, !newValue, newValue);
        }
    }

    public String getHtmlTitlePageText() {
        return htmlTitlePageText;
    }

    public void setHtmlTitlePageText(String newValue) {
        // ObjectUtils.equals treats two nulls as equal and otherwise compares contents, so setting
        // an equal string fires nothing.
        if (!ObjectUtils.equals(htmlTitlePageText, newValue)) {
            String oldValue = htmlTitlePageText;
            htmlTitlePageText = newValue;
            firePropertyChange(HTML_TITLE_PAGE_TEXT, oldValue, newValue);
        }
    }

    public String getHtmlRunningText() {
        return htmlRunningText;
    }

    public void setHtmlRunningText(String newValue) {
        if (!ObjectUtils.equals(htmlRunningText, newValue)) {
            String oldValue = htmlRunningText;
            htmlRunningText = newValue;
            firePropertyChange(HTML_RUNNING_TEXT, oldValue, newValue);
        }
    }

    /**
     * Listeners added here also receive the MULTIPLE event that ends a batch.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * A listener registered for one property name misses changes made inside a batch, since those
     * are reported only as MULTIPLE.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Calls nest: each call must be matched by one stopPropertyChanges, and setters called in
     * between update fields and preferences but report nothing.
     */
    public void startPropertyChanges() {
        currentPropertyChangeTransactions++;
    }

    public void stopPropertyChanges() {
        // Only the call that brings the counter back to zero fires; e.g. two starts followed by
        // two stops fire once, on the second stop. The MULTIPLE event carries no values, so
        // listeners must reread whatever they need.
        --currentPropertyChangeTransactions;
        if (currentPropertyChangeTransactions == 0) {
            // PropertyChangeSupport fires when either value is null, so this null-to-null event is
            // delivered rather than dropped as unchanged.
            firePropertyChange(MULTIPLE, null, null);
        }
    }

    /**
     * Events suppressed during a batch are dropped, not queued.
     */
    private void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if (currentPropertyChangeTransactions == 0) {
            propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Int arguments from setOutputFormat and setHtmlExportDestination also land here, because Java
     * prefers widening int to long over boxing, so listeners receive Long values for those
     * properties.
     */
    private void firePropertyChange(String propertyName, long oldValue, long newValue) {
        if (currentPropertyChangeTransactions == 0) {
            propertyChangeSupport.firePropertyChange(propertyName, new Long(oldValue),
                    new Long(newValue));
        }
    }

    /**
     * Used for strings, themes, files, display modes, transitions and the boxed volume.
     */
    private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (currentPropertyChangeTransactions == 0) {
            propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public int getHtmlExportDestination() {
        return htmlExportDestination;
    }

    public void setHtmlExportDestination(int htmlExportDestination) {
        // Persisted, unlike the other HTML export settings.
        if (this.htmlExportDestination != htmlExportDestination) {
            int oldDestination = this.htmlExportDestination;
            this.htmlExportDestination = htmlExportDestination;
            PreferenceManager.roaming.setInt(preferenceManagerKey + HTML_EXPORT_DESTINATION,
                    htmlExportDestination);
            firePropertyChange(HTML_EXPORT_DESTINATION, oldDestination, htmlExportDestination);
        }
    }

    public void setOutputFormat(int newOutputFormat) {
        // Setting the current value again skips both the preference write and the event.
        if (newOutputFormat != outputFormat) {
            int oldFormat = outputFormat;
            outputFormat = newOutputFormat;
            PreferenceManager.roaming.setInt(preferenceManagerKey + OUTPUT_FORMAT, newOutputFormat);
            firePropertyChange(OUTPUT_FORMAT, oldFormat, newOutputFormat);
        }
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public SlideShowTheme getCurrentTheme() {
        return currentTheme;
    }

    public void setCurrentTheme(SlideShowTheme newValue) {
        // Compared by identity, so a different but equal theme counts as a change.
        if (currentTheme != newValue) {
            SlideShowTheme oldValue = currentTheme;
            currentTheme = newValue;
            firePropertyChange(CURRENT_THEME, oldValue, newValue);
            // The replaced theme is disposed only after listeners were told, so they still receive
            // it intact as the event's old value; a theme should not be used after it has been
            // replaced here.
            if (oldValue != null) {
                oldValue.dispose();
            }
        }
    }

    // helper constructor
    public VisualCanvasSlideShowSettings() {
        // Uses the default key prefix.
        this(null);
    }

    /**
     * Creates the settings and loads them from the preferences stored under the given key prefix.
     * 
     * @param preferencesKey the key prefix, or null for the default prefix
     */
    public VisualCanvasSlideShowSettings(String preferencesKey) {
        propertyChangeSupport = new PropertyChangeSupport(this);
        preferenceManagerKey = preferencesKey;
        // Appending the dot keeps prefix and suffix apart: "MyShow" becomes "MyShow.", giving keys
        // like "MyShow.TRANSITION_DURATION".
        if (preferenceManagerKey == null) {
            preferenceManagerKey = "VisualCanvasSlideShowSettings.";
        } else if (!preferenceManagerKey.endsWith(".")) {
            preferenceManagerKey += ".";
        }
        // Runs after the prefix is final, because every key that load reads is built from it.
        load();
    }

    public void setDisplayMode(DisplayMode newValue) {
        // Identity comparison; the display mode is kept only for the session and reset to null by
        // load.
        if (displayMode != newValue) {
            Object oldValue = displayMode;
            displayMode = newValue;
            firePropertyChange(DISPLAY_MODE, oldValue, newValue);
        }
    }

    public long getDefaultSlideDurationInMillis() {
        return defaultSlideDuration;
    }

    public float getDefaultSlideDurationInSecs() {
        // E.g. 3000 ms gives 3.0 and 2500 ms gives 2.5.
        return ((float) defaultSlideDuration) / 1000f;
    }

    public void setDefaultSlideDurationInMillis(long milliseconds) {
        if (defaultSlideDuration != milliseconds) {
            long oldValue = defaultSlideDuration;
            defaultSlideDuration = milliseconds;
            PreferenceManager.roaming.setLong(preferenceManagerKey + DEFAULT_SLIDE_DURATION,
                    milliseconds);
            firePropertyChange(DEFAULT_SLIDE_DURATION, oldValue, milliseconds);
        }
    }

    public void setDefaultSlideDurationInSecs(float seconds) {
        // The cast truncates toward zero: 2.5 s becomes 2500 ms, while 1.2345 s gives about 1234.5
        // and ends up as 1234 ms.
        setDefaultSlideDurationInMillis((long) (seconds * 1000f));
    }

    public void setTransitionDurationInMillis(long transitionDuration) {
        if (this.transitionDuration != transitionDuration) {
            long oldValue = this.transitionDuration;
            this.transitionDuration = transitionDuration;
            PreferenceManager.roaming.setLong(preferenceManagerKey + TRANSITION_DURATION,
                    transitionDuration);
            firePropertyChange(TRANSITION_DURATION, oldValue, transitionDuration);
        }
    }

    public void setTransitionDurationInSecs(float secs) {
        // Same truncating conversion as the slide duration, e.g. 0.75 s becomes 750 ms.
        setTransitionDurationInMillis((long) (secs * 1000f));
    }

    public boolean isUsingBackgroundSound() {
        return isUsingBackgroundSound;
    }

    public void setUsingBackgroundSound(boolean newValue) {
        if (isUsingBackgroundSound != newValue) {
            isUsingBackgroundSound = newValue;
            PreferenceManager.roaming.setBoolean(preferenceManagerKey + IS_USING_BACKGROUND_SOUND,
                    newValue);
            firePropertyChange(IS_USING_BACKGROUND_SOUND, !newValue, newValue);
        }
    }

    public File getBackgroundSoundFile() {
        return backgroundSoundFile;
    }

    public String getBackgroundSoundFileName() {
        return backgroundSoundFileName;
    }

    public void setBackgroundSoundFile(File file, String name) {
        // Only the file reference is compared, by identity, so calling with the same File and a
        // new name changes nothing; when the file does change, the name is replaced and both are
        // written.
        if (backgroundSoundFile != file) {
            Object oldValue = backgroundSoundFile;
            backgroundSoundFile = file;
            backgroundSoundFileName = name;
            PreferenceManager.roaming.setFile(preferenceManagerKey + BACKGROUND_SOUND_FILE,
                    backgroundSoundFile);
            PreferenceManager.roaming.setString(preferenceManagerKey + BACKGROUND_SOUND_FILE
                    + "Name", backgroundSoundFileName);
            // The event carries only the files, so listeners must read the new name through
            // getBackgroundSoundFileName.
            firePropertyChange(BACKGROUND_SOUND_FILE, oldValue, backgroundSoundFile);
        }
    }

    public void setBackgroundSoundFile(File file) {
        // Defaults the display name to the file's own name, or to "" for a null file.
        String name = "";
        if (file != null) {
            name = file.getName();
        }
        setBackgroundSoundFile(file, name);
    }

    public float getBackgroundSoundVolume() {
        return backgroundSoundVolume;
    }

    public void setBackgroundSoundVolume(float backgroundSoundVolume) {
        // Exact float comparison, so even a tiny difference persists and fires; the values are
        // boxed as Float and go through the Object overload.
        if (this.backgroundSoundVolume != backgroundSoundVolume) {
            float oldVolume = this.backgroundSoundVolume;
            this.backgroundSoundVolume = backgroundSoundVolume;
            PreferenceManager.roaming.setFloat(preferenceManagerKey + BACKGROUND_SOUND_VOLUME,
                    backgroundSoundVolume);
            firePropertyChange(BACKGROUND_SOUND_VOLUME, new Float(oldVolume),
                    new Float(backgroundSoundVolume));
        }
    }

    public boolean isLooping() {
        return isLooping;
    }

    public void setLooping(boolean newValue) {
        if (isLooping != newValue) {
            isLooping = newValue;
            PreferenceManager.roaming.setBoolean(preferenceManagerKey + IS_LOOPING, newValue);
            // Reads the field after the update, so !isLooping is the previous value.
            firePropertyChange(IS_LOOPING, !isLooping, isLooping);
        }
    }

    public boolean isWaitingForSound() {
        return isWaitingForSound;
    }

    public void setWaitingForSound(boolean newValue) {
        if (isWaitingForSound != newValue) {
            isWaitingForSound = newValue;
            // Kept only for the session; load resets it to true.
            firePropertyChange(IS_WAITING_FOR_SOUND, !isWaitingForSound, isWaitingForSound);
        }
    }

    public void setTransitionName(Transition newTransition) {
        if (transitionName != newTransition) {
            Object oldValue = transitionName;
            transitionName = newTransition;
            // A null transition is stored in the field but leaves the preference untouched, so the
            // next load restores the last non-null name.
            if (newTransition != null) {
                PreferenceManager.roaming.setString(preferenceManagerKey + TRANSITION_NAME,
                        newTransition.getName());
            }
            firePropertyChange(TRANSITION_NAME, oldValue, transitionName);
        }
    }

    public void setTransitionOption(TransitionOption newOption) {
        if (transitionOption != newOption) {
            Object oldValue = transitionOption;
            transitionOption = newOption;
            // Same as for transitions: null is not persisted, and on load the stored key is
            // matched against the transition's name.
            if (newOption != null) {
                PreferenceManager.roaming.setString(preferenceManagerKey + TRANSITION_OPTION,
                        newOption.getKey());
            }
            firePropertyChange(TRANSITION_OPTION, oldValue, transitionOption);
        }
    }

    public void setOrderRandom(boolean newValue) {
        if (isOrderRandom != newValue) {
            isOrderRandom = newValue;
            // Session-only; load resets it to false.
            firePropertyChange(IS_ORDER_RANDOM, !isOrderRandom, isOrderRandom);
        }
    }

    public boolean isOrderRandom() {
        return isOrderRandom;
    }

    public long getTransitionDurationInMillis() {
        return transitionDuration;
    }

    public float getTransitionDurationInSecs() {
        return ((float) transitionDuration) / 1000f;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public Transition getTransitionName() {
        return transitionName;
    }

    public TransitionOption getTransitionOption() {
        return transitionOption;
    }

    public boolean isChangingManually() {
        return isChangingManually;
    }

    public boolean isChangingAutomatically() {
        // Derived from isChangingManually, so it has no property or event of its own.
        return !isChangingManually();
    }

    public boolean isExportEnabled() {
        return exportEnabled;
    }

    public void setExportEnabled(boolean newValue) {
        // Not persisted, and load does not reset it.
        if (exportEnabled != newValue) {
            exportEnabled = newValue;
            firePropertyChange(EXPORT_ENABLED, !newValue, newValue);
        }
    }

    public void setChangingManually(boolean newValue) {
        // Persisted, so the choice between manual and automatic advance survives the next load.
        if (isChangingManually != newValue) {
            isChangingManually = newValue;
            PreferenceManager.roaming.setBoolean(preferenceManagerKey + IS_CHANGING_MANUALLY,
                    newValue);
            firePropertyChange(IS_CHANGING_MANUALLY, !newValue, newValue);
        }
    }
}
