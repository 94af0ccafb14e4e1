package de.pelmelix.regionforsale.rebuilding;

/**
 * Exception thrown if the ground level of a region was should be accessed although it was not set
 * before.
 */
public class GroundLevelNotSetException extends Exception {
	/**
	 * Checked exception with no message, so callers must catch or declare it.
	 */
	private static final long serialVersionUID = -4723306304415359495L;
}
