package de.pelmelix.regionforsale.exceptions;

/**
 * The block that should be connected as a sign is no sign (anymore).
 */
public class NotASignExeption extends Exception {
	private static final long serialVersionUID = 1L;
}
