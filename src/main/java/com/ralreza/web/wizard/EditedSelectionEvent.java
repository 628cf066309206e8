/*
 * Carries the wizard, as the event source, and the selection being edited to a step's
 * editedSelectionHandler.
 */
package com.ralreza.web.wizard;

import java.util.EventObject;

/**
 * Tells a step that the user went back to change the selection made on it.
 */
public class EditedSelectionEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, as EventObject's source is, so a deserialized event has neither wizard nor
     * selection.
     */
    private final transient Selection _selection;

    public EditedSelectionEvent(AbstractWizard wizard, Selection selection)
    {
        super(wizard);
        _selection = selection;
    }

    public AbstractWizard getWizard()
    {
        // The cast holds because the only constructor takes an AbstractWizard as the source.
        return (AbstractWizard)getSource();
    }

    public Selection getSelection()
    {
        return _selection;
    }
}
