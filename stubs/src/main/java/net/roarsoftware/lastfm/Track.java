package net.roarsoftware.lastfm;

/**
 * Stand-in for the Last.fm client library's track: one entry of a user's library.
 */
public class Track {

	private String artist, name;
	private int playcount;

	public Track(String artist, String name, int playcount) {
		this.artist = artist;
		this.name = name;
		this.playcount = playcount;
	}

	public String getArtist() {
		return artist;
	}

	public String getName() {
		return name;
	}

	public int getPlaycount() {
		return playcount;
	}
}
