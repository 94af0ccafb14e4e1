package de.pelmelix.regionforsale.exceptions;

/**
 * A configuration or data file could not be created, read or loaded.
 */
public class FileException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            What went wrong, shown in the log.
	 * @param cause
	 *            The exception that caused it, e.g. an IOException.
	 */
	public FileException(String message, Throwable cause) {
		super(message, cause);
	}
}
