package de.pelmelix.regionforsale;

import org.junit.Test;

public class RegionForSaleTest extends ServerTestBase
{
	@Test
	public void buysARegionThroughItsSign()
	{
		plot1();
		run("tp bob 5 65 5", "click bob 3 65 -3");
		String output = run("as bob //region buy", "balance bob", "block 3 65 -3");
		assertContains(output, "[bob] The region is yours now.");
		assertContains(output, "bob: 2000.0");
		assertContains(output, "plot1 | bob | bought");
	}
}
