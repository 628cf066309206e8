/*
 * Keeps one console's entered lines in order, with a cursor for browsing. addEntry appends and
 * resets the cursor to the input line, and getPreviousEntry and getNextEntry step it. currentInput
 * holds whatever the caller stores there until the next addEntry clears it.
 */
package com.ralreza.server.ssh;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines entered on one SSH console, browsed with the arrow keys. The position runs from the
 * oldest entry (0) to the input line after the newest entry (the number of entries); the line
 * typed before browsing is kept as the current input.
 */
public class CommandHistory
{
    private final List<String> entries = new ArrayList<String>();
    private int position;
    private String currentInput;

    /**
     * Adds a line (blank lines are not kept) and goes back to the input line.
     */
    public void addEntry(String line)
    {
        if (line != null && line.trim().length() > 0)
        {
            entries.add(line);
        }
        // The position resets even when a blank line is not kept, so entering any line ends
        // browsing.
        position = entries.size();
        currentInput = null;
    }

    /**
     * @return the newest entry, or null when there is none
     */
    public String getLast()
    {
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    /**
     * @return the oldest entry, or null when there is none; the position moves to it
     */
    public String getFirstEntry()
    {
        if (entries.isEmpty())
        {
            return null;
        }
        position = 0;
        return entries.get(0);
    }

    /**
     * @return the entry before the position, or the oldest one at the start; null when there is
     * none
     */
    public String getPreviousEntry()
    {
        if (entries.isEmpty())
        {
            return null;
        }
        // Example with entries a and b at position 2: previous gives b, then a, then a again,
        // since the position stops at 0.
        if (position > 0)
        {
            position--;
        }
        return entries.get(position);
    }

    /**
     * @return the entry after the position, or null past the newest one
     */
    public String getNextEntry()
    {
        // From position 0 with entries a and b, next gives b and then null at position 2; on an
        // empty history it gives null.
        if (position < entries.size())
        {
            position++;
        }
        return position < entries.size() ? entries.get(position) : null;
    }

    /**
     * Moves back to the input line after the newest entry.
     */
    public void moveBackward()
    {
        position = entries.size();
    }

    public String getCurrentInput()
    {
        return currentInput;
    }

    public void setCurrentInput(String currentInput)
    {
        this.currentInput = currentInput;
    }
}
