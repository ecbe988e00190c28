package net.roarsoftware.lastfm;

import java.util.Collection;

/**
 * Stand-in for the Last.fm client library's result page: one page of results and the page count.
 */
public class PaginatedResult<T> {

	private int totalPages;
	private Collection<T> pageResults;

	public PaginatedResult(int totalPages, Collection<T> pageResults) {
		this.totalPages = totalPages;
		this.pageResults = pageResults;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public Collection<T> getPageResults() {
		return pageResults;
	}
}
