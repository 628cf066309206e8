/*
 * Wraps an error Template in a view holding only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.listener.error.Template;

/**
 * UI view of an error template.
 */
public class UiTemplate extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiTemplate(Template template) {
        super(template);
    }
}
