package de.pelmelix.regionforsale.rebuilding;

/**
 * Exception thrown if a Y coordinate expression (e.g. "64", "ground-5" or "max") cannot be
 * resolved. The message tells the user what was wrong.
 */
public class LevelFormatException extends Exception {
	private static final long serialVersionUID = 3361728458130985672L;

	public LevelFormatException(String message) {
		super(message);
	}
}
