package de.pelmelix.regionforsale.rebuilding;

/**
 * Exception thrown if a rebuild+ operation is given more or fewer parameters than it takes.
 */
public class ParameterAmountException extends Exception {
	private static final long serialVersionUID = -2316507390824375128L;
}
