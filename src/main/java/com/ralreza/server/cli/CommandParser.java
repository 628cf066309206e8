/*
 * Static helpers for CLI text: parse normalises the blanks in a raw line, tokenize splits a line
 * into words with double quotes grouping blanks, and encode turns text into UTF-8 bytes for the
 * client.
 */
package com.ralreza.server.cli;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits and normalizes CLI input and encodes text for the client.
 */
public final class CommandParser
{
    private CommandParser()
    {
    }

    /**
     * @return the input without leading and trailing blanks and with each run of blanks inside
     * it made one space; null gives "".
     */
    public static String parse(String input)
    {
        if (input == null)
        {
            return "";
        }
        // Example: "  show \t users  " becomes "show users"; the regex \s covers tabs and line
        // breaks as well as spaces.
        return input.trim().replaceAll("\\s+", " ");
    }

    /**
     * Splits a line into words at blanks. Text in double quotes is one word.
     *
     * @param keepQuotes true to keep the quotes in the words
     */
    public static String[] tokenize(String line, boolean keepQuotes)
    {
        List<String> words = new ArrayList<String>();
        // A null line gives an empty array rather than an error.
        if (line == null)
        {
            return new String[0];
        }
        StringBuilder word = null;
        // True between an opening and a closing quote; an unclosed quote keeps the rest of the
        // line, blanks included, in one word.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
                // A quote opens a word even when nothing else follows it, so the input x "" yields
                // x and an empty word; a "b c" yields a and b c, or a and "b c" with keepQuotes.
                if (word == null)
                {
                    word = new StringBuilder();
                }
                if (keepQuotes)
                {
                    word.append(c);
                }
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                // Runs of blanks produce no empty words, since a word is emitted only when one is
                // open.
                if (word != null)
                {
                    words.add(word.toString());
                    word = null;
                }
            }
            else
            {
                if (word == null)
                {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        // Emits the last word, which has no trailing blank to end it.
        if (word != null)
        {
            words.add(word.toString());
        }
        return words.toArray(new String[words.size()]);
    }

    /**
     * @return the text as UTF-8 bytes for the client.
     */
    public static byte[] encode(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
