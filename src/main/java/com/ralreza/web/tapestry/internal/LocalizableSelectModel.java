/*
 * Adapts a list of Localizable entries, each a message key paired with a value, into a Tapestry
 * select model without option groups. Entries come from collections, varargs or enum constants,
 * whose keys are built as prefix plus "." plus the constant name. Labels are looked up each time
 * getOptions runs, and options are sorted by label when the sort flag is set.
 */
package com.ralreza.web.tapestry.internal;

import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.Localizable;
import com.ralreza.web.WebUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.tapestry5.OptionGroupModel;
import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.internal.OptionModelImpl;
import org.apache.tapestry5.util.AbstractSelectModel;

public class LocalizableSelectModel<T> extends AbstractSelectModel {

    private final List<Localizable<T>> _localizables;
    private final boolean _sort;

    public LocalizableSelectModel(Collection<? extends Localizable<T>> localizables) {
        this(localizables, true);
    }

    @SafeVarargs
    public LocalizableSelectModel(Localizable<T>... localizables) {
        this(Arrays.asList(localizables));
    }

    @SafeVarargs
    public LocalizableSelectModel(boolean sort, Localizable<T>... localizables) {
        this(Arrays.asList(localizables), sort);
    }

    public LocalizableSelectModel(Collection<? extends Localizable<T>> localizables, boolean sort) {
        this._sort = sort;
        // Copies the given collection, so later changes to the argument do not affect the options.
        this._localizables = new ArrayList<Localizable<T>>(localizables);
    }

    /**
     * Enum values given here are never sorted, keeping the order passed in.
     */
    public LocalizableSelectModel(String keyPrefix, Enum<?>... values) {
        this._localizables = new ArrayList<Localizable<T>>();
        this._sort = false;
        addEnums(keyPrefix, values);
    }

    public LocalizableSelectModel(Class<T> clazz, String keyPrefix) {
        this(clazz, keyPrefix, true);
    }

    @SuppressWarnings("unchecked")
    public LocalizableSelectModel(Class<T> clazz, String keyPrefix, boolean sort) {
        // Rejects non-enum classes before getEnumConstants is used, since that returns null for
        // them.
        if (!Enum.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("Cannot create " + this.getClass().getSimpleName()
                    + " from " + clazz.getName() + ", not an enum class.");
        }
        this._localizables = new ArrayList<Localizable<T>>();
        this._sort = sort;
        addEnums(keyPrefix, (Enum<?>[]) clazz.getEnumConstants());
    }

    private void addEnums(String keyPrefix, Enum<?>[] values) {
        for (Enum<?> value : values) {
            // With prefix "p" and a constant named A, the key is "p.A".
            String messageKey = keyPrefix + "." + value.name();
            _localizables.add(new Localizable<T>(messageKey, (T) value));
        }
    }

    @Override
    public final List<OptionGroupModel> getOptionGroups() {
        // Null means the model has no option groups.
        return null;
    }

    @Override
    public final List<OptionModel> getOptions() {
        List<OptionModel> options = new ArrayList<OptionModel>();
        for (Localizable<T> localizable : _localizables) {
            String label = ResourceBundleWrapper.WEBADMIN.getString(localizable.getMessageKey(), "");
            // Removes each space followed by two apostrophes, so "Name ''" becomes "Name".
            label = label.replaceAll(" ''", "");
            T value = localizable.getValue();
            options.add(new OptionModelImpl(label, value));
        }
        if (_sort) {
            WebUtils.sortByProperty(options, OptionModelImpl.class, "label", true);
        }
        return options;
    }

    /**
     * Returns the internal list itself; adding to it changes the options of later getOptions
     * calls.
     */
    public List<Localizable<T>> getLocalizables() {
        return _localizables;
    }
}
