/*
 * Mutable bean holding the state of one message element on the schema tightening form.
 * SchemaTightener uses it after a post: it finds the schema element whose full path equals this
 * path and reads the facet values. It skips facets marked disabled and values equal to the current
 * ones, then sets the error flag when a value fails validation. Facet values and disabled names
 * are kept by facet name.
 */
package com.ralreza.server.process.schema;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One element of a message schema as the schema tightening page shows it: its name and full path,
 * the facets its type allows, the values of its facets (fixed ones disabled), the list markup
 * around it, and whether its last values failed validation.
 */
public class FacetedElement
{
    private String _name;
    private String _fullyQualifiedXpath;
    /**
     * Not final because setAllowedFacets replaces the set; the initial set is non-null and the
     * setter turns null into an empty set, so getAllowedFacets never returns null.
     */
    private Set<String> _allowedFacets = new LinkedHashSet<>();
    /**
     * Linked, so facets keep the order they were put in, which is the order SchemaTightener
     * applies them.
     */
    private final Map<String, String> _facets = new LinkedHashMap<>();
    private final Set<String> _disabledFacets = new LinkedHashSet<>();
    /**
     * Both tag strings start empty, but their setters store null as given.
     */
    private String _preTags = "";
    private String _postTags = "";
    private boolean _validationError;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    /**
     * @return the path of the element from the root of the message, as FSXSDUtils.getFullPath gives it
     */
    public String getFullyQualifiedXpath()
    {
        return _fullyQualifiedXpath;
    }

    public void setFullyQualifiedXpath(String fullyQualifiedXpath)
    {
        _fullyQualifiedXpath = fullyQualifiedXpath;
    }

    public Set<String> getAllowedFacets()
    {
        return _allowedFacets;
    }

    public void setAllowedFacets(Set<String> allowedFacets)
    {
        _allowedFacets = allowedFacets == null ? new LinkedHashSet<>() : allowedFacets;
    }

    /**
     * @return the facet values by facet name
     */
    public Map<String, String> getFacets()
    {
        return _facets;
    }

    public String getFacet(String name)
    {
        return _facets.get(name);
    }

    public void setFacet(String name, String value)
    {
        // A later put with the same name replaces the earlier value; a null value is kept, and
        // SchemaTightener treats it as empty.
        _facets.put(name, value);
    }

    public boolean isDisabledFacet(String name)
    {
        return _disabledFacets.contains(name);
    }

    public void setDisabledFacet(String name, boolean disabled)
    {
        // Adding a name twice or removing an absent one changes nothing, as the field is a set.
        if (disabled)
        {
            _disabledFacets.add(name);
        }
        else
        {
            _disabledFacets.remove(name);
        }
    }

    public String getPreTags()
    {
        return _preTags;
    }

    public void setPreTags(String preTags)
    {
        _preTags = preTags;
    }

    public String getPostTags()
    {
        return _postTags;
    }

    public void setPostTags(String postTags)
    {
        _postTags = postTags;
    }

    public boolean getValidationError()
    {
        return _validationError;
    }

    public void setValidationError(boolean validationError)
    {
        _validationError = validationError;
    }
}
