/*
 * Ties a list form to the managed-object class its rows represent, fixed when the form is
 * constructed.
 */
package com.ralreza.web.forms;

import com.ralreza.server.ManagedObject;

/**
 * A list form whose rows stand for managed objects of one class.
 *
 * @param <M> the managed object class
 * @param <E> the row type
 */
public class BaseManagedObjectListForm<M extends ManagedObject, E> extends BaseListForm<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * Final and set only by the constructor, so a form always reports the same class.
	 */
	private final Class<M> _managedObjectClass;

	public BaseManagedObjectListForm(Class<M> managedObjectClass) {
		_managedObjectClass = managedObjectClass;
	}

	public final Class<M> getManagedObjectClass() {
		return _managedObjectClass;
	}
}
