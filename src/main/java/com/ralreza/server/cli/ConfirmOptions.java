/*
 * Describes one answer of a confirmation prompt and decides, by exact match against its list of
 * inputs, whether a typed input picks it.
 */
package com.ralreza.server.cli;

import java.util.Arrays;

/**
 * One answer of a yes/no prompt: its label, the value shown for it, whether it confirms, and the
 * inputs that select it.
 */
public class ConfirmOptions
{
    private String label;
    private String value;
    private boolean confirm;
    /**
     * Starts empty, so matches is false for every input until configure is called.
     */
    private String[] inputs = new String[0];

    public void configure(String label, String value, boolean confirm, String[] inputs)
    {
        this.label = label;
        this.value = value;
        this.confirm = confirm;
        // The array is copied, so later changes to the caller's array do not alter the match list;
        // inputs must not be null.
        this.inputs = inputs.clone();
    }

    public String getLabel()
    {
        return label;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * @return true when this answer confirms.
     */
    public boolean isConfirm()
    {
        return confirm;
    }

    /**
     * @return true when the input selects this answer.
     */
    public boolean matches(String input)
    {
        // Comparison uses equals, so it is case-sensitive and exact.
        return Arrays.asList(inputs).contains(input);
    }
}
