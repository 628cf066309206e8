/*
 * Base for managed objects. The constructor makes both names mutable and resolves the display type
 * and icon from the runtime class. Links are built from the TaskLink and ListLink annotations of
 * that class. Name setters trim their input, check immutability, validate and only then store.
 * Access records live as a serialized string tagged with a format number. Labels are validated as
 * a whole before they replace the old list. Equality and hashing go by reference name through
 * ManagedObjectUtil.
 */
package com.ralreza.server;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.util.AccessRecord;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@ObjectType(displayKey = "MO_DISPLAY_TYPE")
@TaskIcon(file = "default.png")
@XmlAccessorType(XmlAccessType.NONE)
@XmlTransient
@ManagedOperation
@TaskLink(url = "javascript:;")
@ListLink(url = "javascript:;")
public abstract class AbstractManagedObject
    implements ManagedObject
{
    /**
     * Obtained once, when the class is initialized, and shared by every managed object.
     */
    public static final TypedLogger SYSTEM_LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Provides an accessible logger for use by framework code.
     */
    public static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();


    /**
     * Uses getClass(), so the display type and icon come from the concrete subclass and its own
     * annotations.
     */
    protected AbstractManagedObject()
    {
        setMutableReferenceName(true);
        setMutableDisplayName(true);
        _displayType = ManagedObjectUtil.getClassDisplayType(getClass());
        _icon = getIconFromClass(getClass());
    }


    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        return ManagedObjectUtil.getDisplayParameters(this);
    }


    @XmlElement(name = "name")
    @ApiModelProperty(position = -2)
    @Required
    @Override
    public String getReferenceName()
    {
        return _referenceName;
    }


    @XmlTransient
    @Override
    public String getDisplayName()
    {
        return _displayName;
    }


    @Override
    public String getDisplayType()
    {
        return _displayType;
    }


    @Override
    public String getIcon()
    {
        return _icon;
    }


    /**
     * Walks up the class hierarchy until a class carrying a {@link TaskIcon} is found.
     */
    private String getIconFromClass(Class<?> c)
    {
        TaskIcon icon = c.getAnnotation(TaskIcon.class);
        if (icon == null)
        {
            Class<?> parent = c.getSuperclass();
            // The recursion stops at the nearest class that carries the annotation. This class
            // carries one, so a subclass without its own gets default.png.
            return getIconFromClass(parent);
        }
        return icon.file();
    }


    @Override
    public String getLink()
    {
        return getLinkFromClass(getClass());
    }


    private String getLinkFromClass(Class<?> c)
    {
        TaskLink link = c.getAnnotation(TaskLink.class);
        // The URL template from the class's TaskLink is filled with getLinkParams, by default just
        // the reference name, through ManagedObjectUtil.formatUrl.
        return ManagedObjectUtil.formatUrl(link.url(), getLinkParams());
    }


    @Override
    public String getListLink()
    {
        return getListLinkFromClass(getClass());
    }


    private String getListLinkFromClass(Class<?> c)
    {
        ListLink link = c.getAnnotation(ListLink.class);
        String param = getListParam();
        // The list parameter is UTF-8 URL-encoded before String.format inserts it. A null
        // parameter would be written as the text null by a %s placeholder. The default template
        // javascript:; has no placeholder, so it comes back unchanged.
        param = param == null ? null : UrlEncoder.encodeUtf8(param);
        return String.format(link.url(), param);
    }


    @Override
    public void setReferenceName(String referenceName)
        throws ValidationException
    {
        // Blank input becomes null here, so the immutability check, validation and the stored
        // field all see the same normalized value.
        referenceName = StringUtils.trimToNull(referenceName);
        if (!getMutableReferenceName())
        {
            // Once the reference name is marked immutable, both the current and the new name are
            // handed to checkImmutableName before anything is stored.
            ManagedObjectUtil.checkImmutableName(getReferenceName(), referenceName);
        }
        // Subclasses can override validateName; the field is assigned only after it returns
        // without throwing.
        validateName(referenceName);
        _referenceName = referenceName;
    }


    protected void validateName(String value)
        throws ValidationException
    {
        ManagedObjectUtil.validateDefaultName(value);
    }


    @Override
    public final void setDisplayName(String displayName)
        throws ValidationException
    {
        displayName = StringUtils.trimToNull(displayName);
        // A new object's display name is "", so a call such as setDisplayName("  ") returns here
        // and skips the immutability check and validation.
        if (StringUtils.isEmpty(getDisplayName()) && StringUtils.isEmpty(displayName))
        {
            return;
        }
        if (!getMutableDisplayName())
        {
            ManagedObjectUtil.checkImmutableName(getDisplayName(), displayName);
        }
        // Display names go through the same validateName hook as reference names.
        validateName(displayName);
        _displayName = displayName;
    }


    @Override
    public final String getDisplayString()
    {
        return ManagedObjectUtil.describeWithName(this);
    }


    @Override
    public final String getDetailedDisplayString()
    {
        return ManagedObjectUtil.getParameterSummary(this);
    }


    @Override
    public void setAccessRecords(AccessRecord[] access)
    {
        // Records are kept only in serialized form, using the current format number.
        // getAccessRecords parses with whatever format is set at that time, so the format should
        // be set before the records.
        setSerializedAccessRecords(ManagedObjectUtil.formatAccessRecords(getSerializedAccessRecordFormat(), access));
    }


    @XmlTransient
    @Override
    public AccessRecord[] getAccessRecords()
    {
        return ManagedObjectUtil.parseAccessRecords(getSerializedAccessRecordFormat(), getSerializedAccessRecords());
    }


    public void setSerializedAccessRecords(String accessRecords)
    {
        _serializedAccessRecords = accessRecords;
    }


    @XmlTransient
    public String getSerializedAccessRecords()
    {
        return _serializedAccessRecords;
    }


    public void setSerializedAccessRecordFormat(int format)
    {
        _serializedAccessRecordFormat = format;
    }


    @XmlTransient
    public int getSerializedAccessRecordFormat()
    {
        return _serializedAccessRecordFormat;
    }


    @Override
    public final void setSystemDefault(boolean systemDefault)
    {
        _systemDefault = systemDefault;
    }


    @XmlTransient
    @Override
    public final boolean isSystemDefault()
    {
        return _systemDefault;
    }


    @Override
    public boolean isSystemPolicy()
    {
        return false;
    }


    @Override
    public void setDescription(String description)
    {
        if (description == null)
        {
            _description = null;
        }
        else if (description.length() > MAX_DESCRIPTION_LENGTH)
        {
            // Over-long descriptions are cut to the first MAX_DESCRIPTION_LENGTH characters
            // instead of being rejected; for example, one character too many loses just the last
            // character.
            _description = description.substring(0, MAX_DESCRIPTION_LENGTH);
        }
        else
        {
            _description = description;
        }
    }


    @ApiModelProperty(position = -1)
    @XmlElement
    @Override
    public String getDescription()
    {
        return _description;
    }


    @Override
    public final void setMarkedToBeSaved(boolean markedToBeSaved)
    {
        _markedToBeSaved = markedToBeSaved;
    }


    @XmlTransient
    @Override
    public final boolean isMarkedToBeSaved()
    {
        return _markedToBeSaved;
    }


    @Override
    public void upgrade()
    {
        // Do nothing
    }


    @DependsOn(type = DomainPolicy.class)
    @XmlTransient
    @Override
    public final String getAdminDomain()
    {
        return _adminDomain;
    }


    @Override
    public final void setAdminDomain(String adminDomain)
    {
        _adminDomain = adminDomain;
    }


    @XmlTransient
    @Override
    public final boolean isHidden()
    {
        return _hidden;
    }


    @Override
    public final void setHidden(boolean hidden)
    {
        _hidden = hidden;
    }


    @Override
    public boolean isLocked()
    {
        return _locked;
    }


    public void setLocked(boolean locked)
    {
        _locked = locked;
    }


    /**
     * Returns a clone of this object with its own copy of the labels list.
     */
    @Override
    public AbstractManagedObject clone()
    {
        try
        {
            AbstractManagedObject clone = (AbstractManagedObject)super.clone();
            if (_labels != null)
            {
                // super.clone is shallow. The labels list is copied so that edits to the list from
                // getLabels on one object do not show up in the other.
                clone._labels = new ArrayList<>(_labels);
            }

            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }


    @Override
    public boolean equals(Object o)
    {
        // Equality depends only on the reference name as judged by ManagedObjectUtil, not on any
        // other field; hashCode is derived from the reference name as well.
        return o instanceof AbstractManagedObject && ManagedObjectUtil.equalsByReferenceName(this, o);
    }


    @Override
    public int hashCode()
    {
        return ManagedObjectUtil.hashByReferenceName(this);
    }


    @Override
    public String toString()
    {
        return ManagedObjectUtil.describe(this);
    }


    public final void setMutableReferenceName(boolean mutableReferenceName)
    {
        _mutableReferenceName = mutableReferenceName;
    }


    @XmlTransient
    public final boolean getMutableReferenceName()
    {
        return _mutableReferenceName;
    }


    public final void setMutableDisplayName(boolean mutableDisplayName)
    {
        _mutableDisplayName = mutableDisplayName;
    }


    @XmlTransient
    public final boolean getMutableDisplayName()
    {
        return _mutableDisplayName;
    }


    @ApiModelProperty
    @XmlElement
    @Override
    public List<String> getLabels()
    {
        return _labels;
    }


    @Override
    public void setLabels(List<String> labels)
        throws ValidationException
    {
        List<String> updated = null;

        if (labels != null)
        {
            updated = new ArrayList<>();

            // Each label is checked for length and then for special characters. A 40-character
            // label passes and a 41-character one throws.
            for (String label : labels)
            {
                String special = StringUtils.findFirstSpecial(label);
                if (label.length() > MAXIMUM_LABEL_LENGTH)
                {
                    String message = ResourceBundleWrapper.LOGGING.getString(
                        "LABEL_MAXIMUM_LENGTH",
                        MAXIMUM_LABEL_LENGTH);
                    throw new ValidationException(message);
                }
                if (!StringUtils.isEmpty(special))
                {
                    String message = ResourceBundleWrapper.LOGGING.getString(
                        "LABEL_INVALID_CHARACTER",
                        special);
                    throw new ValidationException(message);
                }
                updated.add(label);
            }
        }

        // Assigned only after every label passes, so a failing call leaves the previous labels in
        // place. A null argument clears the labels.
        _labels = updated;
    }


    @Override
    public String getSerializedDescriptor()
    {
        return ManagedObjectDescriptor.create(this).toSerializedString();
    }


    @Override
    public String[] getLinkParams()
    {
        // The single default link parameter is the reference name, which getLink formats into the
        // TaskLink URL.
        return new String[]{getReferenceName()};
    }


    @Override
    public String getListParam()
    {
        return null;
    }


    @Override
    public String getDateModified()
    {
        return ManagedObjectUtil.getModifiedDate(this);
    }


    public static final int MAXIMUM_LABEL_LENGTH = 40;

    /**
     * Starts as an empty string rather than null, which the early return in setDisplayName relies
     * on for the display name as well.
     */
    private String _referenceName = "";

    private String _displayName = "";

    /**
     * Both this and _icon are fixed once in the constructor from the runtime class.
     */
    private final String _displayType;

    private final String _icon;

    private String _serializedAccessRecords;

    private int _serializedAccessRecordFormat = 0;

    private boolean _systemDefault;

    /**
     * Both mutability flags are set true by the constructor; clearing one sends later changes of
     * that name through checkImmutableName.
     */
    private boolean _mutableReferenceName;

    private boolean _mutableDisplayName;

    private String _description;

    private boolean _markedToBeSaved;

    private String _adminDomain;

    private boolean _hidden;

    private List<String> _labels;

    private boolean _locked;

    public static final String VOID_JAVASCRIPT = "javascript:;";

    public static final int MAX_DESCRIPTION_LENGTH = (int)BinaryDataUnit.KILOBYTES.toBytes(1);
}
