/*
 * Tests the choice of message texts. The bundled English file is copied to languages/en.yml, and
 * the language line in general.yml picks a translation from languages/ that applies at /rfs
 * reload. A missing file falls back to the built-in texts, and keys a translation leaves out keep
 * their English text. setLanguage edits general.yml while the server runs, so the choice only
 * counts after the next reload.
 */
package de.pelmelix.regionforsale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The message language: the bundled English texts, a translation in languages/, and its gaps. */
public class LanguageTest extends ServerTestBase
{
	/**
	 * The English denial as bob sees it, prefixed with his name in brackets.
	 */
	private static final String NO_PERMISSION = "[bob] You don't have the permission to do this.";

	private static void setLanguage(String language) throws IOException
	{
		Path general = dataFile("general.yml").toPath();
		// (?m) lets ^ and $ match at each line, so only the language line is replaced.
		Files.writeString(general, Files.readString(general).replaceAll("(?m)^language: .*$", "language: " + language));
	}

	@Test
	public void aTranslationIsUsedAfterReloadAndAMissingOneFallsBackToEnglish() throws IOException
	{
		try (InputStream bundled = getClass().getResourceAsStream("resources/language_en.yml"))
		{
			// The copy in languages/ must equal the bundled resource byte for byte.
			assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dataFile("languages/en.yml").toPath()));
		}
		Path german = dataFile("languages/de.yml").toPath();
		// Built from en.yml so every key exists and only two texts differ; "\\$" yields a literal
		// $, since a bare $ in a replacement string refers to a group.
		Files.writeString(german, Files.readString(dataFile("languages/en.yml").toPath())
				.replaceAll("(?m)^NO_PERMISSION: .*$", "NO_PERMISSION: \"\\$[RED]Keine Berechtigung\"")
				.replaceAll("(?m)^META_AUTHOR: .*$", "META_AUTHOR: \"Max\""));
		setLanguage("de");
		// The language is changed but not reloaded yet, so bob's denied reload still answers in
		// English.
		assertContains(run("join bob", "as bob /rfs reload"), NO_PERMISSION);

		String output = run("rfs reload");
		// A translation that has every key produces no missing-strings warning.
		assertFalse(output, output.contains("not set in the language-file"));
		assertContains(run("as bob /rfs reload"), "[bob] Keine Berechtigung");
		// META_AUTHOR is shown by rfs info as the translator.
		assertContains(run("rfs info"), "Translation: Max");

		setLanguage("xx");
		assertContains(run("rfs reload"), "Could not find language-file xx.yml - the default Strings will be used");
		assertContains(run("as bob /rfs reload"), NO_PERMISSION);
		output = run("rfs info");
		// With the default texts rfs info has no Translation line.
		assertFalse(output, output.contains("Translation"));
	}

	@Test
	public void keysMissingInATranslationKeepTheirEnglishText() throws IOException
	{
		// WORLD_NOT_FOUND gets a number instead of a text.
		Files.writeString(dataFile("languages/fr.yml").toPath(), "NO_PERMISSION: \"Interdit\"\nWORLD_NOT_FOUND: 7\n");
		setLanguage("fr");
		String output = run("rfs reload");
		assertContains(output, "The following Strings are not set in the language-file fr.yml");
		// The warning lists WORLD_NOT_FOUND, so a value that is not a string counts as not set,
		// and its English text is used below.
		assertContains(output, "RELOADED, SIGNS_RELOADED, WORLD_SIGNS_RELOADED, WORLD_NOT_FOUND, PLAYER_DATA_REMOVED");
		assertContains(run("join bob", "as bob /rfs reloadSigns"), "[bob] Interdit");
		assertContains(run("rfs reloadSigns nosuchworld"), "There is no world of that name.");
	}

	@Test
	public void everyMessageOfATradingSessionHasItsText()
	{
		plot1();
		// Many commands of a buy, sell, offer, rent and admin session, including failing repeats,
		// so that most message keys are printed at least once.
		String output = run("join carol", "money carol 3000", "tp bob 5 65 5", "click bob 3 65 -3",
				"as bob //region buy", "as bob //region buy", "as bob //region info", "as bob //region list",
				"as bob //region find", "as bob //region sell carol 100", "as carol //region accept",
				"as carol //region sell", "as carol //region sell", "as bob //region rent", "as bob //region info",
				"as bob //region rent 2 days", "as bob //region unrent", "as bob //region unrent",
				"as bob //region accept", "as bob //region set price buy 5", "as admin //region listAll",
				"as admin //region dump", "as admin //region delete", "sign admin 40 65 40 [rfs]",
				"click admin 100 65 100", "as bob /rfs reload", "rfs forgetPlayer carol", "tick 1300");
		assertContains(output, "[bob] The region is yours now.");
		// "NOT GIVEN" is what parseString prints for a missing argument, so its absence shows that
		// every message got all its arguments.
		assertFalse(output, output.contains("is unknown") || output.contains("NOT GIVEN") || output.contains("ERROR"));
	}
}
