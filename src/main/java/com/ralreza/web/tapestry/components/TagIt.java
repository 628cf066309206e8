/*
 * Renders a tag list as a single text input and parses it back on submit. beginRender prefers the
 * raw text recorded by the validation tracker, so a rejected submission is shown again as typed;
 * otherwise it joins the bound array with commas. processSubmission records the raw text, splits
 * it into trimmed tags and validates the array, and only then writes it to value.
 */
package com.ralreza.web.tapestry.components;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry5.Binding;
import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.FieldValidator;
import org.apache.tapestry5.MarkupWriter;
import org.apache.tapestry5.ValidationException;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.corelib.base.AbstractField;

/**
 * A field for a list of tags (labels), entered in one text input separated by commas. The
 * submitted tags are trimmed, and empty ones dropped, before the field is validated.
 */
public class TagIt extends AbstractField {

    private static final String SEPARATOR = ",";

    @Parameter(required = true, principal = true, autoconnect = true)
    private String[] value;

    @Parameter(defaultPrefix = BindingConstants.VALIDATE)
    private FieldValidator<Object> validate;

    /**
     * Tapestry calls this when no validate parameter is bound; it uses the validators declared for
     * the value property.
     */
    Binding defaultValidate() {
        return defaultProvider.defaultValidatorBinding("value", resources);
    }

    void beginRender(MarkupWriter writer) {
        String text = validationTracker.getInput(this);
        if (text == null) {
            // A null value renders an empty input; ["a", "b"] renders as a,b.
            text = value == null ? "" : String.join(SEPARATOR, value);
        }
        writer.element("input", "type", "text", "name", getControlName(), "id", getClientId(), "value", text);
        if (disabled) {
            writer.attributes("disabled", "disabled");
        }
        resources.renderInformalParameters(writer);
        decorateInsideField();
        writer.end();
    }

    @Override
    protected void processSubmission(String controlName) {
        String text = request.getParameter(controlName);
        validationTracker.recordInput(this, text);

        List<String> tags = new ArrayList<String>();
        if (text != null) {
            // " a, ,b " gives ["a", "b"]; a missing parameter gives an empty array, never null.
            for (String tag : text.split(SEPARATOR)) {
                String trimmed = tag.trim();
                if (!trimmed.isEmpty()) {
                    tags.add(trimmed);
                }
            }
        }
        String[] submitted = tags.toArray(new String[0]);

        try {
            fieldValidationSupport.validate(submitted, resources, validate);
            value = submitted;
        } catch (ValidationException e) {
            // On failure the bound value keeps its old content and the error is recorded against
            // this field.
            validationTracker.recordError(this, e.getMessage());
        }
    }

    @Override
    public boolean isRequired() {
        return validate.isRequired();
    }
}
