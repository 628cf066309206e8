/*
 * Lets code handle any list page through the same list and selected-id accessors, whatever the
 * item type.
 */
package com.ralreza.web.forms;

import java.util.List;

/**
 * A form showing a list of items, some of which the user selected by their ids.
 *
 * @param <E> the item type
 */
public interface ListForm<E> {
	List<E> getList();

	void setList(List<E> list);

	String[] getSelected();

	void setSelected(String[] selected);
}
