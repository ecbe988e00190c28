/*
 * Callback through which the import reports progress messages, one text per call.
 */
package de.umass.lastfm2itunes.core;

public interface Feedback {

	void processing(String message);

}
