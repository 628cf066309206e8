/*
 * Declares a list form that also exposes a Pager over its item type.
 */
package com.ralreza.web.forms;

import com.ralreza.web.Pager;

/**
 * A list form whose list is cut to a page by its pager.
 *
 * @param <E> the item type
 */
public interface PagedListForm<E extends Comparable<? super E>> extends ListForm<E> {
	Pager<E> getPager();
}
