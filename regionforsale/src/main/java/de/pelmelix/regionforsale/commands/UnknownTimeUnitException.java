/*
 * Checked exception that carries the rejected input string so that callers can report it back.
 */
package de.pelmelix.regionforsale.commands;

public class UnknownTimeUnitException extends Exception {
	private static final long serialVersionUID = 2885066612202758700L;
	
	private String input;
	
	public UnknownTimeUnitException(String givenInput) {
		this.input = givenInput;
	}
	
	/**
	 * Returns the exact string given to the constructor, which may be null.
	 */
	public String getFaultyString() {
		return this.input;
	}

}
