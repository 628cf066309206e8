/*
 * Declares no members beyond its serial version, so every behaviour a subclass gets, including
 * validation through validateHook, comes from AdminForm unchanged.
 */
package com.ralreza.web.forms;

/**
 * Base of the forms that create or change managed objects. The checks of such a form go through
 * validate and validateHook as for every admin form.
 */
public abstract class BaseMutableManagedObjectForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
