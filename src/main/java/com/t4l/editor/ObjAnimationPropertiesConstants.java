package com.t4l.editor;

/**
 * Message keys of the choices offered for an object animation. The position of a key is the
 * value stored: the timing index, the loop cycle count (0 for looping forever) and the trigger
 * type less one. Path types are stored as the keys themselves.
 */
public interface ObjAnimationPropertiesConstants {
	public static final String[] PATH_TYPE_SELECTION_TEXT = {
		"objAnimProps.path.none",
		"objAnimProps.path.custom",
		"objAnimProps.path.line",
		"objAnimProps.path.arc",
		"objAnimProps.path.oval",
		"objAnimProps.path.rectangle",
		"objAnimProps.path.spiral"
	};

	public static final String[] TRIGGER_SELECTION_TEXT = {
		"objAnimProps.trigger.select",
		"objAnimProps.trigger.delay",
		"objAnimProps.trigger.canvas"
	};

	public static final String[] TIMING_SELECTION_TEXT = {
		"objAnimProps.timing.linear",
		"objAnimProps.timing.easeIn",
		"objAnimProps.timing.easeOut",
		"objAnimProps.timing.easeInOut",
		"objAnimProps.timing.bounce"
	};

	public static final String[] CYCLE_SELECTION_TEXT = {
		"objAnimProps.cycle.forever",
		"objAnimProps.cycle.1",
		"objAnimProps.cycle.2",
		"objAnimProps.cycle.3",
		"objAnimProps.cycle.4",
		"objAnimProps.cycle.5"
	};
}
