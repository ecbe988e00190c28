/*
 * Downloads a user's weekly chart list and weekly track charts from the Last.fm web service as XML
 * and turns them into Period and ITrack lists. getWeeklyChartList yields periods, and
 * getWeeklyChart sends their bounds back as from and to query parameters. Both reuse one parser
 * built in the constructor, which asks for external entities and DTDs not to be loaded.
 */
package de.umass.lastfm2itunes.core;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WeeklyChartLoader {
	
	private DocumentBuilder builder;
	private String user;

	public WeeklyChartLoader(String user) {
		try {
			// The name is encoded for use as a URL path segment, so "a b" becomes "a+b".
			this.user = URLEncoder.encode(user, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// UTF-8 is a charset every Java platform must support, so this fallback to the raw
			// name is not expected to run.
			this.user = user;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			try {
				// Do not resolve external entities of the downloaded documents
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ignored) {
			}
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
		}
	}

	public List<Period> getWeeklyChartList() throws SAXException, IOException {
		Document document = builder.parse("http://ws.audioscrobbler.com/2.0/user/" + user + "/weeklychartlist.xml");
		List<Period> list = new LinkedList<Period>();
		NodeList tags = document.getElementsByTagName("chart");
		for (int i = 0; i < tags.getLength(); i++) {
			Element e = (Element) tags.item(i);
			// The chart bounds are Unix seconds, and Date expects milliseconds. The multiplication
			// is done in long arithmetic: 1200000000 becomes 1200000000000.
			list.add(new Period(new Date(1000 * Long.parseLong(e.getAttribute("from"))),
					new Date(1000 * Long.parseLong(e.getAttribute("to")))));
		}
		return list;
	}

	public List<ITrack> getWeeklyChart(Period p) throws SAXException, IOException {
		// Dividing by 1000 turns the dates back into the exact seconds they were built from.
		long from = p.from.getTime() / 1000;
		long to = p.to.getTime() / 1000;
		Document document = builder.parse("http://ws.audioscrobbler.com/2.0/user/" + user + "/weeklytrackchart.xml?from=" + from + "&to=" + to);
		List<ITrack> list = new LinkedList<ITrack>();
		NodeList tags = document.getElementsByTagName("track");
		for (int i = 0; i < tags.getLength(); i++) {
			Element e = (Element) tags.item(i);
			// Each track takes the text of its first artist, name and playcount descendant
			// elements. A non-numeric play count makes parseInt throw.
			list.add(new ITrack(e.getElementsByTagName("artist").item(0).getTextContent(), e.getElementsByTagName(
					"name")
					.item(0).getTextContent(), Integer.parseInt(e.getElementsByTagName("playcount").item(0)
					.getTextContent())));
		}
		return list;
	}
}
