/*
 * Wraps an IdpRule in a view with one extra flag, select-disabled, which starts false and changes
 * only through its setter, never from the rule itself.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.idp.IdpRule;

/**
 * UI view of an IDP rule; a rule that the shown group does not accept is listed but cannot be
 * selected.
 */
public class UiIdpRule extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    private boolean _selectDisabled;

    public UiIdpRule(IdpRule rule) {
        super(rule);
    }

    public boolean isSelectDisabled() {
        return _selectDisabled;
    }

    public void setSelectDisabled(boolean selectDisabled) {
        _selectDisabled = selectDisabled;
    }
}
