package de.pelmelix.regionforsale;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The $0 - $9 tokens of the message texts. */
public class OutputHandlerTest
{
	@Test
	public void parseStringReplacesOneDigitTokens()
	{
		assertEquals("bob pays 100 for plot1", OutputHandler.parseString("$1 pays $2 for $0", "plot1", "bob", "100"));
		assertEquals("a, b, ARG. 2 NOT GIVEN", OutputHandler.parseString("$0, $1, $2", "a", "b"));
		assertEquals("ARG. 0 NOT GIVEN", OutputHandler.parseString("$0"));
		// Only one digit is read: "$12" is $1 followed by "2"; $9 is the last token.
		assertEquals("b2 j", OutputHandler.parseString("$12 $9", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
		// An argument is not parsed again, and a "$" without a digit stays.
		assertEquals("$1 costs $ 5$", OutputHandler.parseString("$0 costs $ $1$", "$1", "5"));
		assertEquals("$", OutputHandler.parseString("$", "a"));
	}
}
