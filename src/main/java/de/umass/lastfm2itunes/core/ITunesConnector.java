/*
 * Drives the iTunes application through the AppleScript script engine. Each method builds an
 * AppleScript text that embeds track data and counts, then evaluates it in a single call. Search
 * strings and names have their backslashes and quotes escaped before they go inside string
 * literals. Tracks are found in library playlist 1, either by a free-text search or by an exact
 * match on artist and name.
 */
package de.umass.lastfm2itunes.core;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ITunesConnector {
	
	private ScriptEngine engine;
	
	public ITunesConnector() {
		ScriptEngineManager sem = new ScriptEngineManager();
		// getEngineByName returns null when no engine of this name is registered, so every later
		// eval depends on the platform providing it.
		engine = sem.getEngineByName("AppleScriptEngine");
	}

	// Escapes backslashes and quotes for use inside an AppleScript string literal
	private static String escape(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b\c becomes a\"b\\c.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public void addPlayCount(String trackSearchQuery, int playCount) throws ScriptException {
		// Only the first search hit is changed, even when several tracks match. The count is added
		// to the current one, so 3 on a track at 10 gives 13.
		final String script = 
			"tell application \"iTunes\"\n" +
			"set aTrack to item 1 of (search library playlist 1 for \"" + escape(trackSearchQuery) + "\")\n" +
			"set played count of aTrack to " + playCount + " + (get played count of aTrack)\n" +
			"end tell";
		engine.eval(script);
	}

	/**
	 * This overwrites instead of adding: the first search hit ends with exactly playCount.
	 */
	public void setPlayCount(String trackSearchQuery, int playCount) throws ScriptException {
		final String script = 
			"tell application \"iTunes\"\n" +
			"set played count of item 1 of (search library playlist 1 for \"" + escape(trackSearchQuery) + "\") to " + playCount + "\n" +
			"end tell";
		engine.eval(script);
	}

	/**
	 * A single statement sets every file track in the library playlist to 0.
	 */
	public void resetAllPlayCounts() throws ScriptException {
		final String script = 
			"tell application \"iTunes\"\n" +
			"set played count of every file track of library playlist 1 to 0\n" +
			"end tell";
		engine.eval(script);
	}

	public void setPlayCounts(List<ITrack> queries) throws ScriptException {
		// The capacity is only a size hint of roughly 200 characters per track, so 50 tracks
		// reserve 10050.
		StringBuilder b = new StringBuilder(50 + queries.size() * 200);
		b.append("tell application \"iTunes\"\n");
		for(ITrack iTrack : queries) {
			// The artist and name must be equal, not merely matched by search. The count check
			// skips tracks that are absent from the library instead of asking for item 1 of an
			// empty list.
			b.append("set sr to (every file track of library playlist 1 whose artist equals \"");
			// This is the same escaping as escape(). Artist and name must be non-null, or replace
			// throws.
			b.append(iTrack.artist.replace("\\", "\\\\").replace("\"", "\\\""));
			b.append("\" and name equals \"");
			b.append(iTrack.name.replace("\\", "\\\\").replace("\"", "\\\""));
			b.append("\")\n");
			b.append("if (count of sr) > 0 then\n");
			b.append("set played count of item 1 of sr to ");
			b.append(iTrack.playCount);
			b.append("\nend if\n");
		}
		b.append("end tell");
		try {
			// The whole batch runs as one script, one statement pair per track.
			engine.eval(b.toString());
		} catch (ScriptException e) {
			e.printStackTrace();
			System.out.println("=============");
			// The error position and the full script are printed to locate the failing statement,
			// and then the exception is rethrown so the caller still sees the failure.
			System.out.println(e.getMessage() + " at line " + e.getLineNumber() + " column " + e.getColumnNumber());
			System.out.println(b);
			System.out.println("=============");
			throw e;
		}
	}

	/**
	 * Prints the engine's factory details and runs a sample artist query, whose result is
	 * discarded.
	 */
	public static void main(String[] args) {
		ScriptEngineManager sem = new ScriptEngineManager();
		ScriptEngine engine = sem.getEngineByName("AppleScriptEngine");
		System.out.println(engine.getFactory().getEngineName());
		System.out.println(engine.getFactory().getEngineVersion());
		System.out.println(engine.getFactory().getLanguageName());
		System.out.println(engine.getFactory().getLanguageVersion());
		StringBuilder b = new StringBuilder(50);
		b.append("tell application \"iTunes\"\n");
		b.append("(every file track of library playlist 1 whose artist equals \"depeche mode\")\n");
		b.append("end tell");
		try {
			engine.eval(b.toString());
		} catch (ScriptException e) {
			e.printStackTrace();
			System.out.println("=============");
			System.out.println(e.getMessage() + " at line " + e.getLineNumber() + " column " + e.getColumnNumber());
			System.out.println(b);
			System.out.println("=============");
		}
	}
}
