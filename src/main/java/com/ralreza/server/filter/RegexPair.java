package com.ralreza.server.filter;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.DeepObjects;

/**
 * <p>Title: RegexPair</p>
 * <p>Description: A value object that describes a regular expression pattern and its optional replacement.</p>
 *
 */
@ManagedOperation
public class RegexPair implements Cloneable
{
	private boolean _replace;
	private String _regex;
	private String _replacement;
	
	/**
	 * Creates a pair with an empty regular expression and no replacement.
	 */
	public RegexPair()
	{
		// A default pair has an empty expression and does not replace.
		this("",null);
	}
	/**
	 * Set the regular expression as well as the replacement string for a substring match.  A null replacement will set replace to
	 * false; otherwise it will be true.
	 * @param regex
	 * @param replacement
	 */
	public RegexPair (String regex, String replacement)
	{
		_regex = regex;
		// The replace flag follows from whether a replacement is given; setReplacement does not
		// change it afterwards.
		_replace = replacement != null;
		_replacement = replacement;
	}

	
	/**
	 * If true, the matching regular expression substring is to be replaced with the value returned by
	 * getReplacement.
	 * @return whether this pair replaces
	 */
	public boolean isReplace ()
	{
	    return this._replace;
	}
	/**
	 * @see #isReplace()
	 * @param newValue
	 */
	public void setReplace (boolean newValue)
	{
	    _replace = newValue;
	}
	
	/** Property regex
	 *
	 *
	 */
	public String getRegex ()
	{
	    return this._regex;
	}

	public void setRegex (String newValue)
	{
	    this._regex = newValue;
	}

	public String getReplacement ()
	{
	    return _replacement;
	}

	public void setReplacement (String newValue)
	{
	    _replacement = newValue;
	}
	
	@Override
	public int hashCode ()
	{
		// The replacement is left out of the hash. Pairs that are equal still hash alike, because
		// equals also compares the expression and the flag.
		return 31*(_replace?1:0)+_regex.hashCode();
	}
	
	@Override
	public boolean equals (Object o)
	{
		if (o == this) {
			return true;
		}
		if (!(o instanceof RegexPair)) {
			return false;
		}
		RegexPair rp = (RegexPair)o;
		return DeepObjects.deepEquals(_regex,rp._regex) && _replace==rp._replace && DeepObjects.deepEquals(_replacement,rp._replacement);
	}
	
	@Override
	protected RegexPair clone () throws CloneNotSupportedException
	{
		// The copy is shallow; the fields are strings and a boolean.
		return (RegexPair)super.clone();
	}
}
