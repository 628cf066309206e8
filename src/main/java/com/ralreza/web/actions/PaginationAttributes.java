/*
 * Reads the display table's paging and sort parameters from one request, once, at construction.
 * The result is a set of fixed values an action can use to select and order a page.
 */
package com.ralreza.web.actions;

import javax.servlet.http.HttpServletRequest;

import org.displaytag.properties.SortOrderEnum;

/**
 * The paging and sorting that the display table asks for in its request parameters: "page" (the
 * page number, from 1), "sort" (the sort criterion) and "dir" ("asc" or "desc").
 */
public class PaginationAttributes {

	static final String PAGE = "page";
	static final String SORT = "sort";
	static final String DIR = "dir";

	private final int _pageNumber;
	private final String _sortCriterion;
	private final SortOrderEnum _sortDirection;

	/**
	 * A missing or invalid page number gives page 1; a missing direction gives ascending.
	 */
	public PaginationAttributes(HttpServletRequest request) {
		int page = 1;
		String pageParam = request.getParameter(PAGE);
		if (pageParam != null) {
			try {
				// Values below 1 are raised to 1, so "0" or "-3" give page 1, and " 4 " gives 4
				// after trimming.
				page = Math.max(1, Integer.parseInt(pageParam.trim()));
			} catch (NumberFormatException e) {
				page = 1;
			}
		}
		_pageNumber = page;
		// Null when the request has no sort parameter.
		_sortCriterion = request.getParameter(SORT);
		// Only "desc" in any letter case gives descending, so "DESC" is descending. "down" or a
		// missing value gives ascending.
		_sortDirection = "desc".equalsIgnoreCase(request.getParameter(DIR))
			? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING;
	}

	public int getPageNumber() {
		return _pageNumber;
	}

	public String getSortCriterion() {
		return _sortCriterion;
	}

	public SortOrderEnum getSortDirection() {
		return _sortDirection;
	}
}
