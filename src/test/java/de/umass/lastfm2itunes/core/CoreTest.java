/*
 * Runs the core's jobs end to end against stubs: an HTTP server, started once per class on a free
 * port and reached as the system HTTP proxy, and a script engine that edits the tab-separated
 * library file named by itunes.library. Each test gets a fresh library file and sets that property
 * again, so one test's writes or clearing never reach the next. Results are checked by reading the
 * file back and by the messages passed to Feedback.
 */
package de.umass.lastfm2itunes.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.script.ScriptException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.LastfmServer;

/**
 * The core's jobs against the Last.fm and iTunes stand-ins, reached as the program reaches them.
 */
public class CoreTest {

	private static HttpServer server;
	private File library;
	private List<String> messages = new ArrayList<String>();
	private Lastfm2itunes core;

	@BeforeClass
	public static void startLastfm() throws IOException {
		File scrobbles = File.createTempFile("scrobbles", ".tsv");
		// Alice has three tracks: A x twice, and B y and C z once each. C z, at 700000, lies more
		// than a week after the first scrobble at 1000, which gives the chart list two weeks.
		write(scrobbles, "alice\t1000\tA\tx\nalice\t2000\tA\tx\nalice\t3000\tB\ty\nalice\t700000\tC\tz\n");
		// Two tracks a page, so the three tracks make two pages
		server = LastfmServer.start(0, scrobbles, 2);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopLastfm() {
		server.stop(0);
	}

	@Before
	public void setUp() throws IOException {
		library = File.createTempFile("library", ".tsv");
		// b Y differs only in case from the scrobbled B y, and C w has no scrobbles at all.
		write(library, "A\tx\t0\nb\tY\t0\nC\tz\t7\nC\tw\t5\n");
		System.setProperty("itunes.library", library.getPath());
		Properties properties = new Properties();
		properties.setProperty("api.key", "key");
		core = new Lastfm2itunes(new Feedback() {
			public void processing(String message) {
				messages.add(message);
			}
		}, properties);
	}

	@Test
	public void importsPlayCountsPageByPage() throws Exception {
		core.setUser("alice");
		core.lastfm2itunes();
		// Counts are set, not added: C z drops from 7 to 1, b Y takes B y's 1, and C w keeps its
		// 5.
		assertEquals("A\tx\t2\nb\tY\t1\nC\tz\t1\nC\tw\t5\n", read(library));
		assertEquals(Arrays.asList("Processing page 1 of 2", "Processing page 2 of 2"), messages);
		// iTunes not running: the page's script fails and the import must not end as a success
		System.clearProperty("itunes.library");
		try {
			core.lastfm2itunes();
			fail();
		} catch (ScriptException expected) {
		}
	}

	@Test
	public void unknownUserFails() throws Exception {
		core.setUser("nobody");
		try {
			core.lastfm2itunes();
			fail();
		} catch (IOException e) {
			assertEquals("User not found", e.getMessage());
		}
	}

	@Test
	public void clearsEveryPlayCount() throws Exception {
		core.resetPlayCounts();
		assertEquals("A\tx\t0\nb\tY\t0\nC\tz\t0\nC\tw\t0\n", read(library));
	}

	@Test
	public void addsAndSetsTheFirstSearchHitsCount() throws Exception {
		ITunesConnector itunes = new ITunesConnector();
		// Searching for c hits C z and C w, so only the first hit, C z, goes from 7 to 10. W c
		// needs both words, so it hits only C w.
		itunes.addPlayCount("c", 3);
		itunes.setPlayCount("W c", 1);
		assertEquals("A\tx\t0\nb\tY\t0\nC\tz\t10\nC\tw\t1\n", read(library));
		try {
			// No track holds both c and x, so the search has no first hit.
			itunes.addPlayCount("c x", 1);
			fail();
		} catch (ScriptException expected) {
		}
	}

	@Test
	public void loadsWeeklyCharts() throws Exception {
		WeeklyChartLoader loader = new WeeklyChartLoader("alice");
		List<Period> weeks = loader.getWeeklyChartList();
		assertEquals(2, weeks.size());
		// Chart bounds come in Unix seconds, so 1000 s is 1000000 ms. The second week starts
		// 604800 s later, at 605800 s.
		assertEquals(1000000L, weeks.get(0).from.getTime());
		assertEquals(605800000L, weeks.get(1).from.getTime());
		assertEquals(1210600000L, weeks.get(1).to.getTime());
		StringBuilder chart = new StringBuilder();
		for (ITrack t : loader.getWeeklyChart(weeks.get(0))) {
			chart.append(t.artist + " " + t.name + " " + t.playCount + ";");
		}
		assertEquals("A x 2;B y 1;", chart.toString());
		try {
			new WeeklyChartLoader("nobody").getWeeklyChartList();
			fail();
		} catch (IOException expected) {
		}
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
