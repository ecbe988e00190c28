/*
 * Immutable pair of start and end dates bounding one weekly chart.
 */
package de.umass.lastfm2itunes.core;

import java.util.Date;

public class Period {
	public final Date from, to;
	public Period(Date from, Date to) {
		this.from = from;
		this.to = to;
	}
}
