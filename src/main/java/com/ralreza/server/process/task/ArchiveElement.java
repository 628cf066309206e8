package com.ralreza.server.process.task;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One meta data item for the Archive task: an XPath that selects nodes, the type name stored with
 * each value, and a comment. Type and comment default to empty strings, and the no-argument
 * constructor leaves the XPath null.
 */
@ManagedOperation
public class ArchiveElement
{
    public static final TypedLogger LW = LoggingManager.getInstance().
        getSystemLogger();
    /**
     * Names of the archive types. setArchiveType does not check against them, so any string is
     * stored.
     */
    public static final String STRING_TYPE = "String";
    public static final String INTEGER_TYPE = "Integer";
    public static final String FLOAT_TYPE = "Float";
    public static final String BOOLEAN_TYPE = "Boolean";
    public static final String DATE_TYPE = "Date";

    /**
     * Type for archiving
     */
    private String _archiveType = "";

    /**
     * The xPath object which defined an element
     */
    private XPath _xpath;

    /**
     * Comment for archiving
     */
    private String _description = "";

    /**
     * Constructor. Takes parameters as arguments
     * @param desc
     * @param type
     * @param xpath
     */
    public ArchiveElement(final String desc, final String type, final XPath xpath)
    {
        setDescription(desc);
        setArchiveType(type);
        setXPath(xpath);

    }

    /**
     * Default constructor
     */
    public ArchiveElement()
    {
    }

    /**
     * Getter for archive data type. This can be String, Integer, Float,
     * Boolean or Date
     * @return returns archive data type
     */
    public String getArchiveType()
    {
        return _archiveType;
    }

    /**
     * Setter for archive data type. This can be String, Integer, Float,
     * Boolean or Date
     */
    public void setArchiveType(final String archType)
    {
        this._archiveType = archType;
    }

    /**
     * Getter for xPath object
     * @return xpath object
     */
    public XPath getXPath()
    {
        return _xpath;
    }

    /**
     * Setter for xpath object
     * @param xpath
     */
    public void setXPath(final XPath xpath)
    {
        this._xpath = xpath;
    }

    /**
     * Returns the description of the archive element.
     * @return a <code>String</code> representation of the archive element
     * description
     */
    public final String getDescription()
    {
        return _description;
    }

    /**
     * Sets the description of the archive element.
     * @param description a <code>String</code> representation of the archive
     * element description
     */
    public final void setDescription(final String description)
    {
        _description = description;
    }

    /**
     * Returns a display parameter map organized by a prefix option parameter.
     * @param prefix a <code>String</code> prefix option parameter
     * @return a <code>Map</code> of prefix-organized display parameters
     */
    public Map<String, String> getDisplayParameterMap(final String prefix)
    {
        // A LinkedHashMap keeps the display order: comment, data type, then the XPath's own
        // entries.
        final Map<String, String> map =
            new LinkedHashMap<>();

        // Each key is the prefix, a space and the label, for example the element prefix "1. " plus
        // its label, then the comment label.
        map.put(prefix + " "
                + ResourceBundleWrapper.LOGGING.getString("TASK_ARCHIVE_COMMENT"),
                getDescription());
        map.put(prefix + " "
                + ResourceBundleWrapper.LOGGING.getString("TASK_ARCHIVE_DATA_TYPE"),
                getArchiveType());

        map.putAll(_xpath.getDisplayParameterMap(prefix));

        return map;
    }
}
