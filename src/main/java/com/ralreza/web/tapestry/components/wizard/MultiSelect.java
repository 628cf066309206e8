/*
 * Renders a select element from a SelectModel and reads it back as either a single string or a set
 * of strings. The runtime type of the bound value picks the mode: a Set makes the select multiple
 * both when rendering and when parsing the submission, and anything else makes it single. Options
 * are compared with the current value by their String.valueOf text, so values of different types
 * still match when their text is equal. A submission is validated before value is replaced.
 */
package com.ralreza.web.tapestry.components.wizard;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tapestry5.Binding;
import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.FieldValidator;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.corelib.base.AbstractField;

/**
 * A select whose value is either one option's value (a String) or, when the bound value is a
 * Set, the values of all chosen options; the set form renders a multiple select.
 */
public class MultiSelect extends AbstractField {

    @Parameter(required = true, principal = true, autoconnect = true)
    private Object value;

    @Parameter(required = true, allowNull = false)
    private SelectModel model;

    @Parameter(defaultPrefix = BindingConstants.VALIDATE)
    private FieldValidator<Object> validate;

    Binding defaultValidate() {
        return defaultProvider.defaultValidatorBinding("value", resources);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Decided from the current value, so a null value renders and parses as a single select; an
     * empty set gives the multiple form.
     */
    private boolean isMultiple() {
        return value instanceof Set;
    }

    private boolean isSelected(Object optionValue) {
        // Option 1 (an Integer) matches a chosen "1" (a String), since both become "1"; a null
        // option becomes "null".
        String option = String.valueOf(optionValue);
        if (value instanceof Set) {
            for (Object selected : (Set<?>) value) {
                if (option.equals(String.valueOf(selected))) {
                    return true;
                }
            }
            return false;
        }
        // In single mode a null value selects no option.
        return value != null && option.equals(String.valueOf(value));
    }

    void beginRender(MarkupWriter writer) {
        writer.element("select", "name", getControlName(), "id", getClientId());
        if (isMultiple()) {
            writer.attributes("multiple", "multiple");
        }
        if (disabled) {
            writer.attributes("disabled", "disabled");
        }
        resources.renderInformalParameters(writer);
        decorateInsideField();

        // Only the flat option list is rendered; the model's option groups are not read.
        if (model.getOptions() != null) {
            for (OptionModel option : model.getOptions()) {
                writer.element("option", "value", String.valueOf(option.getValue()));
                if (isSelected(option.getValue())) {
                    writer.attributes("selected", "selected");
                }
                if (option.isDisabled()) {
                    writer.attributes("disabled", "disabled");
                }
                Map<String, String> attributes = option.getAttributes();
                if (attributes != null) {
                    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                        writer.attributes(attribute.getKey(), attribute.getValue());
                    }
                }
                writer.write(option.getLabel());
                writer.end();
            }
        }
        writer.end();
    }

    /**
     * Called after the select is rendered; the plain select needs no script. Subclasses add the
     * scripts of their own widgets here.
     */
    protected void afterRender() {
    }

    @Override
    protected void processSubmission(String controlName) {
        String[] submitted = request.getParameters(controlName);
        Object submittedValue;
        if (isMultiple()) {
            // With nothing chosen, multiple mode yields an empty set rather than null; the
            // LinkedHashSet drops repeats and keeps the submitted order.
            submittedValue = submitted == null ? Collections.<String>emptySet()
                : new LinkedHashSet<String>(Arrays.asList(submitted));
        } else {
            // If several values are sent, single mode keeps only the first.
            submittedValue = submitted == null || submitted.length == 0 ? null : submitted[0];
        }
        // beginRender never reads this recorded input, so after a failed validation the select
        // shows the value that was bound before the submission.
        validationTracker.recordInput(this, submitted == null ? null : String.join(",", submitted));

        try {
            fieldValidationSupport.validate(submittedValue, resources, validate);
            // Only a valid submission replaces value; in multiple mode the new value is a
            // LinkedHashSet or the immutable empty set.
            value = submittedValue;
        } catch (ValidationException e) {
            validationTracker.recordError(this, e.getMessage());
        }
    }

    @Override
    public boolean isRequired() {
        return validate.isRequired();
    }
}
