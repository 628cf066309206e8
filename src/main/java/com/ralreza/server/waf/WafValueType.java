/*
 * Holds one value-type rule: a deny flag, a category tag, and a regular expression with a
 * case-sensitivity flag, plus a modified flag. getPattern compiles the expression only when first
 * asked and caches the result. setExpression and setCaseSensitive clear that cache, so the next
 * call recompiles with the current settings. equals and hashCode use the display name, category,
 * expression and both flags; the modified flag and the cached pattern play no part in either.
 * getDisplayParameterMap adds these settings to the parent's map for logging.
 */
package com.ralreza.server.waf;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Contains:
 * Deny: boolean
 * Category: tag
 * Expression: regular expression
 * Case Sensitive: boolean.
 */
@ObjectType(displayKey = "WAF_VALUE_TYPE")
@TaskLink(url = WafValueType.LINK_URL)
@ListLink(url = WafValueType.LIST_LINK_URL)
public class WafValueType extends AbstractManagedObject {
    private static final boolean DEFAULT_CASE_SENSITIVE = false;
    private static final boolean DEFAULT_DENY = false;
    /**
     * Matches only names made of one or more ASCII letters, digits, spaces or the characters = @ .
     * _ - and comma; an empty name does not match.
     */
    public static final Pattern VALID_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9 =@._\\-,]+");

    /**
     * The %s is a format placeholder filled with the referenceName query value.
     */
    public static final String LINK_URL = "/showWafValueType.do?referenceName=%s";
    public static final String LIST_LINK_URL = "/showWafValueTypeList.do";

    // Deny- boolean

    private boolean _deny = DEFAULT_DENY;

    // Category - tag

    private String _category;

    // Expression

    private String _expression;

    // Boolean attributes

    private boolean _caseSensitive = DEFAULT_CASE_SENSITIVE;

    /**
     * Null here means one of three things: the pattern is not compiled yet, there is no
     * expression, or the last compile failed.
     */
    private java.util.regex.Pattern _pattern;

    // State flags.

    private boolean _modified;

    public WafValueType() {
    }

    public final boolean isDeny() {
        return _deny;
    }

    public final void setDeny(boolean deny) {
        _deny = deny;
    }

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public String getExpression() {
        return _expression;
    }

    public void setExpression(String expression) {
        _expression = expression;
        // Drops the cached pattern so getPattern cannot return one compiled from the old
        // expression.
        _pattern = null;
    }

    public final Pattern getPattern() {
        // Compiles only when nothing is cached and an expression exists; with a null expression
        // the method returns null.
        if (_pattern == null && _expression != null) {
            // Match all parts of the string, using canonical equivalence.
            int flags = Pattern.MULTILINE |Pattern.DOTALL | Pattern.CANON_EQ;

            if (!isCaseSensitive()) {
                // Ignore case.
                flags |= Pattern.CASE_INSENSITIVE;
            }

            try {
                // If compiling throws, _pattern stays null and every later call tries again. For
                // example, the expression "(" returns null on each call and is recompiled each
                // time.
                _pattern = java.util.regex.Pattern.compile(_expression, flags);
            } catch (PatternSyntaxException e) {
                // An invalid expression leaves the pattern null.
            }
        }

        return _pattern;
    }

    public final boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public final void setCaseSensitive(boolean caseSensitive) {
        _caseSensitive = caseSensitive;
        // Case-insensitivity is fixed into the compiled flags, so a change to this setting forces
        // a recompile.
        _pattern = null;
    }

    public boolean isModified() {
        return _modified;
    }

    public void setModified(boolean modified) {
        _modified = modified;
    }

    //==========================================================================
    // Inherited properties excluded from XML.
    //==========================================================================

    @XmlTransient
    public String getReferenceName()
    {
        // Overridden only to attach @XmlTransient, which keeps the inherited reference name out of
        // XML binding.
        return super.getReferenceName();
    }

    /**
     * Excluded from XML binding.
     *
     * @return the displayName
     */
    @XmlTransient
    public String getDisplayName()
    {
        return super.getDisplayName();
    }

    //==========================================================================
    // equals(), hashCode(), clone()
    //==========================================================================

    public boolean equals(Object object) {
        boolean match = false;

        if (object != null && object instanceof WafValueType) {
            WafValueType rhs = (WafValueType)object;
            // Two rules with the same settings are equal even if only one is marked modified or
            // has a compiled pattern cached.
            match = StringUtils.equalsNullSafe(getDisplayName(), rhs.getDisplayName()) &&
                StringUtils.equalsNullSafe(getCategory(), rhs.getCategory()) &&
                StringUtils.equalsNullSafe(getExpression(), rhs.getExpression()) &&
                isDeny() == rhs.isDeny() &&
                isCaseSensitive() == rhs.isCaseSensitive();
        }

        return match;
    }

    public int hashCode()
    {
        // Hashes the same five values that equals compares, so equal objects get equal hashes; a
        // null string adds 0.
        return DeepObjects.hashAll
            (
                getDisplayName() == null ? 0 : getDisplayName().hashCode(),
                getCategory() == null ? 0 : getCategory().hashCode(),
                getExpression() == null ? 0 : getExpression().hashCode(),
                isDeny() ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode(),
                isCaseSensitive() ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode()
            );
    }

    /**
     * Returns the map of name/value parameters to display in the log location.
     * @return the display parameter map.
     */
    public final Map<String, String> getDisplayParameterMap() {
        // The parent's raw map is filled in place and returned.
        Map parameterMap = super.getDisplayParameterMap();

        // The label is the allow key, so the deny flag is inverted: a denying rule logs as no.
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WAF_VALUE_TYPE_ALLOW"), LogUtils.yesNo(!isDeny()));
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WAF_VALUE_TYPE_CATEGORY"), _category);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WAF_VALUE_TYPE_EXPRESSION"), _expression);
        parameterMap.put(ResourceBundleWrapper.LOGGING.getString("WAF_VALUE_TYPE_CASE_SENSITIVE"), LogUtils.yesNo(isCaseSensitive()));

        return parameterMap;
    }

    public final WafValueType clone() {
        // Casts the result of the parent's clone to this type.
        return (WafValueType)super.clone();
    }
}
