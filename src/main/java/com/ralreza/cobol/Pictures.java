/*
 * Works out how many display characters a COBOL PICTURE string takes, by one pass over the
 * upper-cased picture in which every character other than S, V and P counts.
 */
package com.ralreza.cobol;

/**
 * The sizes of PICTURE strings in display (character) form.
 */
final class Pictures
{
    private Pictures()
    {
    }

    /**
     * @return The number of characters a value of the picture takes: each 9, X, A, Z, *, 0, B, /,
     * comma, period, sign and currency symbol counts (repeated by a count in parentheses); the
     * implied sign S and the implied decimal point V and scaling P take none.
     */
    static int length(final String picture)
    {
        if (picture == null)
        {
            return 0;
        }
        int length = 0;
        final String pic = picture.toUpperCase();
        for (int i = 0; i < pic.length(); i++)
        {
            final char c = pic.charAt(i);
            int count = 1;
            // A repeat count in parentheses belongs to the character before it, and the loop then
            // jumps to the closing parenthesis. For S9(5)V99, S adds 0, 9(5) adds 5, V adds 0 and
            // the two 9s add 1 each, giving 7.
            if (i + 1 < pic.length() && pic.charAt(i + 1) == '(')
            {
                final int close = pic.indexOf(')', i + 2);
                if (close < 0)
                {
                    throw new IllegalArgumentException("Unbalanced picture: " + picture);
                }
                // A count that is not a number makes parseInt throw NumberFormatException.
                count = Integer.parseInt(pic.substring(i + 2, close).trim());
                i = close;
            }
            if (c != 'S' && c != 'V' && c != 'P')
            {
                length += count;
            }
        }
        return length;
    }
}
