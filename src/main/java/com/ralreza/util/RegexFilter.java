/*
 * Accepts a string only when the whole string matches the pattern, since matches() must cover the
 * full input rather than find a part.
 */
package com.ralreza.util;

import java.util.regex.Pattern;

public final class RegexFilter implements Filter<String>
{
	private final Pattern pattern;

	public RegexFilter(final Pattern pattern)
	{
		this.pattern = pattern;
	}

	public RegexFilter(final String pattern)
	{
		this(Pattern.compile(pattern));
	}

	public final Pattern getPattern()
	{
		return pattern;
	}

	@Override
	public final boolean accept(final String str)
	{
		return pattern.matcher(str).matches();
	}
}
