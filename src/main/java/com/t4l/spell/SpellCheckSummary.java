package com.t4l.spell;

/**
 * What a spell check found: how many misspellings were reported, how many were replaced, and
 * whether the user cancelled.
 */
public class SpellCheckSummary {
	public static final int STATUS_COMPLETE = 0;
	public static final int STATUS_CANCELLED = 1;

	int misspellings = 0;
	int replacements = 0;
	int status = STATUS_COMPLETE;

	/**
	 * @return STATUS_COMPLETE, or STATUS_CANCELLED if the user cancelled
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Adds the counts of another check to these; a cancelled check makes this one cancelled.
	 */
	public void addValues(SpellCheckSummary summary) {
		misspellings += summary.misspellings;
		replacements += summary.replacements;
		if (summary.status == STATUS_CANCELLED) {
			status = STATUS_CANCELLED;
		}
	}

	public String toString() {
		return "SpellCheckSummary[misspellings=" + misspellings + ", replacements=" + replacements
			+ (status == STATUS_CANCELLED ? ", cancelled" : "") + "]";
	}
}
