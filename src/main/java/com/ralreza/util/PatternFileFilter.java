package com.ralreza.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File name filter that accepts names matching one regular expression in directories whose
 * paths match another.
 */
public class PatternFileFilter extends NameFilter
{
    /**
     * Compiled regular expression for accepting directory paths; null accepts all.
     */
    private final Pattern pathPattern;
    /**
     * Compiled regular expression for matching file names; null accepts all.
     */
    private final Pattern namePattern;

    /**
     * Filter on names only.
     * @param pattern Compiled regexp.
     */
    public PatternFileFilter(final Pattern pattern)
    {
            // The typed second argument selects the Pattern constructor, which a bare null alone
            // could not do.
            this(null, pattern);
    }

    /**
     * Filter on names only.
     * @param pattern Regular expression.
     */
    public PatternFileFilter(final String pattern)
    {
            this(null, pattern);
    }

    /**
     * With objects.
     * @param pathPatternIn path pattern
     * @param namePatternIn name pattern
     */
    public PatternFileFilter(final Pattern pathPatternIn, final Pattern namePatternIn)
    {
        this.pathPattern = pathPatternIn;
        this.namePattern = namePatternIn;
    }

    /**
     * With strings.
     * @param pathPatternIn path pattern, may be null
     * @param namePatternIn name pattern
     */
    public PatternFileFilter(final String pathPatternIn, final String namePatternIn)
    {
        this.pathPattern = pathPatternIn == null ? null : Pattern.compile(pathPatternIn);
        // A null name pattern throws here; only the Pattern constructor accepts null for it.
        this.namePattern = Pattern.compile(namePatternIn);
    }

    /**
     * Check to see if the directory path and the name match the patterns.
     *
     * @param directory Directory of the file; may be null.
     * @param name File name.
     * @return <code>true</code> if each pattern that applies matches entirely; false otherwise.
     * @see NameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(final File directory, final String name)
    {
        final boolean foundA = directory == null || pathPattern == null ||
        		pathPattern.matcher(directory.getPath()).matches();
        final boolean foundB = namePattern == null || namePattern.matcher(name).matches();
        return foundA && foundB;
    }
}
