/*
 * Unlike the macOS AppleScript engine, which runs any AppleScript, this eval accepts only the few
 * forms matched in run and value. It raises a ScriptException for anything else and never starts
 * or talks to iTunes.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * Stand-in for iTunes with its AppleScript engine: a javax.script engine and its factory, named
 * "AppleScriptEngine", that carries out the statements this program sends to iTunes against a
 * library file named by the system property itunes.library (one track a line, tab-separated:
 * artist, name, played count). Each eval reads the file and writes it back.
 */
public class AppleScriptEngine extends AbstractScriptEngine implements ScriptEngineFactory {

	// An AppleScript string literal with its \" and \\ escapes
	private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";

	private List<String[]> tracks;
	private Map<String, Object> variables;

	public Object eval(String script, ScriptContext context) throws ScriptException {
		String library = System.getProperty("itunes.library");
		if (library == null) {
			throw new ScriptException("iTunes is not running: no -Ditunes.library=FILE");
		}
		variables = new HashMap<String, Object>();
		try {
			tracks = LastfmServer.read(new File(library));
		} catch (IOException e) {
			throw new ScriptException(e);
		}
		try {
			return run(script.split("\n"));
		} finally {
			try {
				Writer out = new OutputStreamWriter(new FileOutputStream(library), "UTF-8");
				for (String[] track : tracks) {
					out.write(track[0] + "\t" + track[1] + "\t" + track[2] + "\n");
				}
				out.close();
			} catch (IOException e) {
				throw new ScriptException(e);
			}
		}
	}

	private Object run(String[] lines) throws ScriptException {
		Object result = null;
		int skip = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			Matcher m;
			try {
				if (skip > 0) {
					// Inside an if whose condition was false, until its end if
					skip += line.startsWith("if ") ? 1 : line.equals("end if") ? -1 : 0;
				} else if (line.equals("tell application \"iTunes\"") || line.equals("end tell") || line.equals("end if")) {
				} else if ((m = match("if (.+) > (\\d+) then", line)) != null) {
					skip = number(value(m.group(1))) > Integer.parseInt(m.group(2)) ? 0 : 1;
				} else if ((m = match("set played count of (.+) to (.+)", line)) != null) {
					String count = String.valueOf(number(value(m.group(2))));
					for (String[] track : list(value(m.group(1)))) {
						track[2] = count;
					}
				} else if ((m = match("set (\\w+) to (.+)", line)) != null) {
					variables.put(m.group(1), value(m.group(2)));
				} else {
					result = value(line);
				}
			} catch (ScriptException e) {
				throw new ScriptException(e.getMessage(), null, i + 1);
			}
		}
		return result;
	}

	private Object value(String e) throws ScriptException {
		Matcher m;
		if ((m = match("\\d+", e)) != null) {
			return Integer.valueOf(e);
		} else if ((m = match("(\\d+) \\+ (.+)", e)) != null) {
			return Integer.parseInt(m.group(1)) + number(value(m.group(2)));
		} else if ((m = match("\\((.+)\\)|get (.+)", e)) != null) {
			return value(m.group(1) != null ? m.group(1) : m.group(2));
		} else if ((m = match("played count of (.+)", e)) != null) {
			Object track = value(m.group(1));
			if (track instanceof String[]) {
				return Integer.valueOf(((String[]) track)[2]);
			}
			throw new ScriptException("Can't get played count of " + m.group(1));
		} else if ((m = match("count of (.+)", e)) != null) {
			return list(value(m.group(1))).size();
		} else if ((m = match("item 1 of (.+)", e)) != null) {
			List<String[]> items = list(value(m.group(1)));
			if (items.isEmpty()) {
				throw new ScriptException("Can't get item 1 of {}");
			}
			return items.get(0);
		}
		boolean search = (m = match("search library playlist 1 for " + STRING, e)) != null;
		if (search || (m = match("every file track of library playlist 1(?: whose artist equals " + STRING
				+ "(?: and name equals " + STRING + ")?)?", e)) != null) {
			List<String[]> hits = new ArrayList<String[]>();
			for (String[] track : tracks) {
				if (search ? holdsEveryWord(track, unescape(m.group(1))) : is(track[0], m.group(1)) && is(track[1], m.group(2))) {
					hits.add(track);
				}
			}
			return hits;
		} else if (variables.containsKey(e)) {
			return variables.get(e);
		}
		throw new ScriptException("Can't understand: " + e);
	}

	// As iTunes' search: every word of the text stands in the artist or the name
	private static boolean holdsEveryWord(String[] track, String text) {
		for (String word : text.toLowerCase().split("\\s+")) {
			if (!(track[0] + " " + track[1]).toLowerCase().contains(word)) {
				return false;
			}
		}
		return true;
	}

	// AppleScript compares text case-insensitively; no literal matches anything
	private static boolean is(String text, String literal) {
		return literal == null || text.equalsIgnoreCase(unescape(literal));
	}

	private static String unescape(String literal) {
		return literal.replaceAll("\\\\(.)", "$1");
	}

	private static Matcher match(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.matches() ? m : null;
	}

	private static int number(Object value) throws ScriptException {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		throw new ScriptException("Can't make " + value + " into a number");
	}

	@SuppressWarnings("unchecked")
	private static List<String[]> list(Object value) throws ScriptException {
		if (value instanceof String[]) {
			return Collections.singletonList((String[]) value);
		} else if (value instanceof List) {
			return (List<String[]>) value;
		}
		throw new ScriptException("Can't make " + value + " into a list of tracks");
	}

	public Object eval(Reader reader, ScriptContext context) throws ScriptException {
		return eval(new Scanner(reader).useDelimiter("\\A").next(), context);
	}

	public Bindings createBindings() {
		return new SimpleBindings();
	}

	public ScriptEngineFactory getFactory() {
		return this;
	}

	public ScriptEngine getScriptEngine() {
		return new AppleScriptEngine();
	}

	public String getEngineName() {
		return "AppleScriptEngine";
	}

	public String getEngineVersion() {
		return "1.0";
	}

	public List<String> getNames() {
		return Arrays.asList("AppleScriptEngine");
	}

	public List<String> getExtensions() {
		return Arrays.asList("scpt");
	}

	public List<String> getMimeTypes() {
		return Arrays.asList("application/x-applescript");
	}

	public String getLanguageName() {
		return "AppleScript";
	}

	public String getLanguageVersion() {
		return "2.0";
	}

	/**
	 * Returns null for every key, whereas the javax.script contract has every factory answer
	 * ScriptEngine.ENGINE, ENGINE_VERSION, NAME, LANGUAGE and LANGUAGE_VERSION.
	 */
	public Object getParameter(String key) {
		return null;
	}

	public String getMethodCallSyntax(String obj, String m, String... args) {
		throw new UnsupportedOperationException();
	}

	public String getOutputStatement(String toDisplay) {
		throw new UnsupportedOperationException();
	}

	public String getProgram(String... statements) {
		throw new UnsupportedOperationException();
	}
}
