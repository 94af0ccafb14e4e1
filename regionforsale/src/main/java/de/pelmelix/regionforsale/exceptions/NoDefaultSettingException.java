package de.pelmelix.regionforsale.exceptions;

/**
 * A setting that must be defined at least in the global defaults (config.yml) is not defined on
 * any level.
 */
public class NoDefaultSettingException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
