package de.pelmelix.regionforsale.rebuilding;

/**
 * Exception thrown if a parameter of a rebuild+ operation should be an integer but is not.
 */
public class ParseToIntegerException extends Exception {
	private static final long serialVersionUID = 5129830414788253017L;

	private String userInput;

	/**
	 * @param userInput
	 *            The text that could not be read as an integer.
	 */
	public ParseToIntegerException(String userInput) {
		super("Not an integer: " + userInput);
		this.userInput = userInput;
	}

	public String getUserInput() {
		return userInput;
	}
}
