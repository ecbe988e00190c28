/*
 * Immutable record pairing an artist and track name with a play count.
 */
package de.umass.lastfm2itunes.core;

public class ITrack {
	
	public final String artist, name;
	public final int playCount;
	
	public ITrack(String artist, String name, int playCount) {
		this.artist = artist;
		this.name = name;
		this.playCount = playCount;
	}
}
