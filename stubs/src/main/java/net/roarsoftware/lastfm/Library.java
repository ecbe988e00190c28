package net.roarsoftware.lastfm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stand-in for the Last.fm client library's Library: calls the Last.fm 2.0 API method
 * library.getTracks over HTTP and reads its XML answer.
 */
public class Library {

	public static PaginatedResult<Track> getTracks(String user, int page, String apiKey) throws IOException,
			SAXException {
		URL url = new URL("http://ws.audioscrobbler.com/2.0/?method=library.getTracks&user="
				+ URLEncoder.encode(user, "UTF-8") + "&page=" + page + "&api_key=" + URLEncoder.encode(apiKey, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		Element lfm;
		try {
			lfm = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		if (!"ok".equals(lfm.getAttribute("status"))) {
			throw new IOException(child(lfm, "error"));
		}
		Element tracks = (Element) lfm.getElementsByTagName("tracks").item(0);
		List<Track> list = new ArrayList<Track>();
		NodeList nodes = tracks.getElementsByTagName("track");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element track = (Element) nodes.item(i);
			Element artist = (Element) track.getElementsByTagName("artist").item(0);
			list.add(new Track(child(artist, "name"), child(track, "name"), Integer.parseInt(child(track, "playcount"))));
		}
		return new PaginatedResult<Track>(Integer.parseInt(tracks.getAttribute("totalPages")), list);
	}

	// The text of the element's first direct child with that tag
	private static String child(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (tag.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return null;
	}
}
