package de.pelmelix.regionforsale.exceptions;

/**
 * The sign is already connected with a region.
 */
public class SignAlreadyConnectedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
