/*
 * Adds one Pager to the list behaviour inherited from BaseListForm. The pager is created along
 * with the form, so getPager returns a usable object unless setPager was given null.
 */
package com.ralreza.web.forms;

import com.ralreza.web.Pager;

/**
 * A list form with a pager that filters, sorts and cuts its list.
 *
 * @param <E> the item type
 */
public class BasePagedListForm<E extends Comparable<? super E>> extends BaseListForm<E> implements PagedListForm<E> {
	private static final long serialVersionUID = 1L;

	private Pager<E> _pager = new Pager<>();

	@Override
	public Pager<E> getPager() {
		return _pager;
	}

	public void setPager(Pager<E> pager) {
		_pager = pager;
	}
}
