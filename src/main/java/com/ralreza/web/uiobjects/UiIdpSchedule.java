/*
 * Wraps an IdpSchedule in a view holding only the common fields of the base view.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.idp.IdpSchedule;

/**
 * UI view of an IDP schedule.
 */
public class UiIdpSchedule extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    public UiIdpSchedule(IdpSchedule schedule) {
        super(schedule);
    }
}
