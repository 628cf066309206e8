/*
 * A WAF rule kept as a plain settings bean: a path pattern, the part of a request to check, the
 * parameter or header name, the value type to match, and the required and enabled flags. Setters
 * store values as given, and clone gives an independent copy.
 */
package com.ralreza.server.waf;

/**
 * One rule of a WAF policy: on the requests whose path matches, the value the rule type
 * extracts (a parameter, a header, the method, ...) must pass the named value type.
 */
public class WafRule implements Cloneable
{
    /**
     * What part of the request a rule checks.
     */
    public enum RuleType
    {
        /** The value of a request parameter. */
        PARAMETER,
        /** The value of a request header. */
        HEADER,
        /** The names of all request parameters. */
        PARAMETER_NAME,
        /** The names of all request headers. */
        HEADER_NAME,
        /** The HTTP method. */
        HTTP_METHOD,
        /** The request path. */
        REQUEST_URI,
        /** The file extension of the request path. */
        FILE_EXTENSION,
        /** The Content-Type header. */
        CONTENT_TYPE,
        /** The User-Agent header. */
        USER_AGENT
    }

    private String _path;
    /**
     * New rules check a request parameter, are enabled, and are not required.
     */
    private RuleType _ruleType = RuleType.PARAMETER;
    private String _parameter;
    /**
     * Holds the name of the value type, not the type itself.
     */
    private String _valueTypeName;
    private boolean _required;
    private boolean _enabled = true;

    /**
     * Returns the path pattern of the requests the rule applies to.
     *
     * @return the path, or null for every path
     */
    public String getPath()
    {
        return _path;
    }

    public void setPath(String path)
    {
        _path = path;
    }

    public RuleType getRuleType()
    {
        return _ruleType;
    }

    public void setRuleType(RuleType ruleType)
    {
        // No null check is made: unlike the default, a null type is stored as given.
        _ruleType = ruleType;
    }

    /**
     * Returns the name of the parameter or header a PARAMETER or HEADER rule checks.
     *
     * @return the name, or null
     */
    public String getParameter()
    {
        return _parameter;
    }

    public void setParameter(String parameter)
    {
        _parameter = parameter;
    }

    public String getValueTypeName()
    {
        return _valueTypeName;
    }

    public void setValueTypeName(String valueTypeName)
    {
        _valueTypeName = valueTypeName;
    }

    /**
     * Tells whether a request without the checked value is denied.
     *
     * @return true if the value is required
     */
    public boolean isRequired()
    {
        return _required;
    }

    public void setRequired(boolean required)
    {
        _required = required;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    @Override
    public WafRule clone()
    {
        try
        {
            // Object.clone copies each field; they are strings, an enum and booleans, so the copy
            // shares nothing mutable.
            return (WafRule)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so this branch is not reached; it turns the checked
            // exception into an unchecked one so that clone need not declare it.
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}
