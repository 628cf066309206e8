/*
 * Builds a flat select model from managed objects or their UI views, keeping input order. A null
 * input gives an empty model, and addItem can append more options afterwards.
 */
package com.ralreza.web.tapestry.internal;

import com.ralreza.server.ManagedObject;
import com.ralreza.web.uiobjects.UiManagedObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry5.OptionGroupModel;
import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.util.AbstractSelectModel;

/**
 * A select model whose options are managed objects (or their UI views): each option's label is
 * the object's display name and its value the object's reference name.
 */
public class ManagedObjectSelectModel extends AbstractSelectModel {

    private final List<OptionModel> _options = new ArrayList<OptionModel>();

    public ManagedObjectSelectModel(ManagedObject[] managedObjects) {
        if (managedObjects != null) {
            for (ManagedObject mo : managedObjects) {
                addItem(mo.getDisplayName(), mo.getReferenceName());
            }
        }
    }

    public ManagedObjectSelectModel(List<? extends UiManagedObject> uiManagedObjects) {
        if (uiManagedObjects != null) {
            for (UiManagedObject uiMo : uiManagedObjects) {
                // Here the option value is the UI view's reference id, while the ManagedObject
                // constructor uses the reference name.
                addItem(uiMo.getDisplayName(), uiMo.getReferenceId());
            }
        }
    }

    /**
     * Adds an option at the end of the model.
     */
    public void addItem(String label, String value) {
        _options.add(new OptionModelImpl(label, value));
    }

    @Override
    public List<OptionGroupModel> getOptionGroups() {
        // Null means no groups; every option is in getOptions.
        return null;
    }

    @Override
    public List<OptionModel> getOptions() {
        // Returns the live list, so a caller that changes it changes the model.
        return _options;
    }
}
