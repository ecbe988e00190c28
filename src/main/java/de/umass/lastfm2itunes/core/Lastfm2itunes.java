/*
 * Copies a user's library play counts from the Last.fm service into iTunes, one page at a time.
 * Each page is fetched through the Last.fm client library, converted to ITrack values and written
 * with one setPlayCounts script. setUser must be called before the import. stop() ends the loop
 * only after the current page.
 */
package de.umass.lastfm2itunes.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.script.ScriptException;

import net.roarsoftware.lastfm.Library;
import net.roarsoftware.lastfm.PaginatedResult;
import net.roarsoftware.lastfm.Track;

import org.xml.sax.SAXException;

public class Lastfm2itunes {
	
	private ITunesConnector itunes;
	private Feedback feedback;
	private String user;
	private Properties properties;
	private boolean stopped = false;

	public Lastfm2itunes(Feedback feedback, Properties properties) {
		itunes = new ITunesConnector();
		this.feedback = feedback;
		this.properties = properties;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void resetPlayCounts() throws ScriptException {
		itunes.resetAllPlayCounts();
	}

	public void lastfm2itunes() throws SAXException, IOException, ScriptException {
		int page = 1, total;
		// The API key comes from the properties passed in, under api.key.
		String key = properties.getProperty("api.key");

		do {
			// Pages are numbered from 1.
			PaginatedResult<Track> result = Library.getTracks(user, page, key);
			total = result.getTotalPages();
			feedback.processing("Processing page " + page + " of " + total);
			List<ITrack> queries = new ArrayList<ITrack>(50);
			for (Track t : result.getPageResults()) {
				queries.add(new ITrack(t.getArtist(), t.getName(), t.getPlaycount()));
			}
			itunes.setPlayCounts(queries);
			page++;
		} while (page <= total && !stopped);
	}

	public void stop() {
		stopped = true;
	}
	
	
}
