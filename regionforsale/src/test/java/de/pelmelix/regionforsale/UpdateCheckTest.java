/*
 * Tests the update check without network access. A URL handler, installed once per JVM, answers
 * every https request from the static remote field. check fills remote with a JSON release list,
 * turns check_for_updates on in general.yml, reloads and runs 20 ticks so the first check can run.
 * The tests then inspect what it printed, what /rfs info shows and what an admin sees at join. A
 * null remote makes every https request fail.
 */
package de.pelmelix.regionforsale;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The update check. There is no network here, so https URLs of this JVM are answered by {@link #remote}: the file
 * list the project page would send, or no connection at all when it is null.
 */
public class UpdateCheckTest extends ServerTestBase
{
	/**
	 * Static, because the handler built once per JVM reads it across all tests.
	 */
	private static String remote;

	@BeforeClass
	public static void answerHttps()
	{
		// URL.setURLStreamHandlerFactory may be called only once per JVM, hence @BeforeClass.
		// Returning null for other protocols leaves them to the default handlers.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL url)
			{
				return new HttpsURLConnection(url)
				{
					@Override
					public int getResponseCode() throws IOException
					{
						// A null remote is reported as an unknown host, the exception a failed
						// lookup would throw. This drives the checker into its could-not-retrieve
						// path.
						if (remote == null)
							throw new UnknownHostException(url.getHost());
						return 200;
					}

					@Override
					public InputStream getInputStream()
					{
						// Read on each request, so every check sees the remote set just before it.
						return new ByteArrayInputStream(remote.getBytes(StandardCharsets.UTF_8));
					}

					// These members are abstract in HttpsURLConnection. With no real TLS they
					// return null, and connect and disconnect do nothing.
					@Override
					public String getCipherSuite()
					{
						return null;
					}

					@Override
					public Certificate[] getLocalCertificates()
					{
						return null;
					}

					@Override
					public Certificate[] getServerCertificates()
					{
						return null;
					}

					@Override
					public void connect()
					{
					}

					@Override
					public void disconnect()
					{
					}

					@Override
					public boolean usingProxy()
					{
						return false;
					}
				};
			}
		});
	}

	/** Turns the update check on, reloads and lets the first check run; returns what it printed. */
	private String check(String newestRelease) throws IOException
	{
		// Next to the given release, the list always holds a beta with a higher version. The
		// older-release test shows that this beta never counts as an update.
		remote = newestRelease == null ? null
				: "[{\"name\":\"" + newestRelease + "\",\"releaseType\":\"release\"},"
						+ "{\"name\":\"RegionForSale 9.0.0\",\"releaseType\":\"beta\"}]";
		Path general = dataFile("general.yml").toPath();
		// Only the first call finds "false" to replace. Later calls leave the file unchanged, and
		// the reload still starts a fresh check.
		Files.writeString(general, Files.readString(general).replace("check_for_updates: false", "check_for_updates: true"));
		return run("rfs reload", "tick 20");
	}

	@Test
	public void aNewerReleaseIsShownInInfoAndToAdminsAtJoin() throws IOException
	{
		// 1.0.1 is newer than the running 1.0.0.
		assertContains(check("RegionForSale 1.0.1"), "[UpdateChecker] RegionForSale is out of date!");
		assertContains(run("rfs info"), "Version: 1.0.0 (update available)");
		// Only admin holds showupdate when joining. bob joined without it and gets no message.
		String output = run("join bob", "perm admin regionforsale.showupdate", "join admin");
		assertContains(output, "[admin] A new version of RegionForSale is available.");
		assertContains(output, "[admin] http://dev.bukkit.org/server-mods/regionforsale/");
		assertFalse(output, output.contains("[bob]"));
	}

	@Test
	public void noUpdateWithoutNetworkOrWithAnOlderRelease() throws IOException
	{
		// After the failure, the checker also switches itself off.
		String output = check(null);
		assertContains(output, "[UpdateChecker] Could not retrieve update information.");
		assertContains(output, "[UpdateChecker] Disabling the UpdateChecker.");
		// An equal version, an older one, and "1.0" with a missing part all count as not newer.
		for (String release : new String[] { "RegionForSale 1.0.0", "RegionForSale 0.9.9", "RegionForSale 1.0" })
		{
			output = check(release);
			assertFalse(output, output.contains("out of date"));
		}
		output = run("rfs info", "perm admin regionforsale.showupdate", "join admin");
		assertContains(output, "Version: 1.0.0\n");
		assertFalse(output, output.contains("update available") || output.contains("new version"));
		assertContains(check("RegionForSale 1.0.0.1"), "out of date");
	}
}
