/*
 * Immutable holder that gives the display table one page of rows, already selected and sorted by
 * the action. It also carries the total row count and the paging and sort settings used.
 */
package com.ralreza.web.actions;

import java.util.List;

import org.displaytag.pagination.PaginatedList;
import org.displaytag.properties.SortOrderEnum;

/**
 * One page of a list that is paged and sorted by the action, as the display table shows it: the
 * rows of the page, the size of the whole list and how the page was chosen and sorted.
 */
public class PaginatedListImpl<T> implements PaginatedList {

	/**
	 * Kept as given, not copied, so any change the caller makes to the list shows through getList.
	 */
	private final List<T> _list;
	/**
	 * Count of all rows across every page, while _list holds only the current page.
	 */
	private final int _fullListSize;
	private final int _objectsPerPage;
	private final int _pageNumber;
	private final String _sortCriterion;
	private final SortOrderEnum _sortDirection;

	public PaginatedListImpl(List<T> list, int fullListSize, int objectsPerPage, int pageNumber,
			String sortCriterion, SortOrderEnum sortDirection) {
		_list = list;
		_fullListSize = fullListSize;
		_objectsPerPage = objectsPerPage;
		_pageNumber = pageNumber;
		_sortCriterion = sortCriterion;
		_sortDirection = sortDirection;
	}

	@Override
	public List<T> getList() {
		return _list;
	}

	@Override
	public int getPageNumber() {
		return _pageNumber;
	}

	@Override
	public int getObjectsPerPage() {
		return _objectsPerPage;
	}

	@Override
	public int getFullListSize() {
		return _fullListSize;
	}

	@Override
	public String getSortCriterion() {
		return _sortCriterion;
	}

	@Override
	public SortOrderEnum getSortDirection() {
		return _sortDirection;
	}

	/**
	 * @return null: the list is not kept between requests under an id.
	 */
	@Override
	public String getSearchId() {
		return null;
	}
}
