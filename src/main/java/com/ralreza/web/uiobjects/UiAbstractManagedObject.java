/*
 * Holds the common display fields of every UI view, copied once from the wrapped ManagedObject in
 * the constructor, so later changes to that object show only in a newly built view. Subclasses
 * call this constructor first and then add their own fields, and the setters let pages adjust the
 * copied values. compareTo gives every view a shared ordering, by display name and then by
 * reference id, with nulls first.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * Base of the UI views: copies the names, links and flags of the wrapped ManagedObject when it is
 * built. The factory uses it for every managed object that has no view of its own.
 */
public class UiAbstractManagedObject implements UiManagedObject {

    private static final long serialVersionUID = 1L;

    /**
     * Logger of the UI views.
     */
    protected static final TypedLogger AppLogger = LoggingManager.getInstance().getSystemLogger();

    private String _referenceId;
    private String _displayName;
    private String _displayType;
    private String _description;
    private String _linkUrl;
    private String _listLinkUrl;
    private boolean _systemDefault;

    /**
     * Every value is read once here; only the copied strings and the flag are kept, not the
     * ManagedObject itself.
     */
    public UiAbstractManagedObject(ManagedObject mo) {
        _referenceId = mo.getReferenceName();
        _displayName = mo.getDisplayName();
        _displayType = mo.getDisplayType();
        _description = mo.getDescription();
        _linkUrl = mo.getLink();
        _listLinkUrl = mo.getListLink();
        _systemDefault = mo.isSystemDefault();
    }

    @Override
    public String getReferenceId() {
        return _referenceId;
    }

    public void setReferenceId(String referenceId) {
        _referenceId = referenceId;
    }

    @Override
    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    @Override
    public String getDisplayType() {
        return _displayType;
    }

    public void setDisplayType(String displayType) {
        _displayType = displayType;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    @Override
    public String getLinkUrl() {
        return _linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        _linkUrl = linkUrl;
    }

    @Override
    public String getListLinkUrl() {
        return _listLinkUrl;
    }

    public void setListLinkUrl(String listLinkUrl) {
        _listLinkUrl = listLinkUrl;
    }

    @Override
    public boolean isSystemDefault() {
        return _systemDefault;
    }

    /**
     * Orders by display name, ignoring case, then by reference id.
     */
    @Override
    public int compareTo(UiManagedObject other) {
        // "alpha" and "Alpha" compare equal by name, so the reference ids decide; two views with
        // equal names and equal ids compare as 0.
        int result = compareStrings(getDisplayName(), other.getDisplayName());
        return result != 0 ? result : compareStrings(getReferenceId(), other.getReferenceId());
    }

    /**
     * A null sorts before any string and two nulls are equal, so views with no display name or
     * reference id come first instead of throwing.
     */
    private static int compareStrings(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : String.CASE_INSENSITIVE_ORDER.compare(a, b);
    }

    @Override
    public String toString() {
        // Shows the concrete class and the reference id, for example "UiTemplate[name]", so views
        // of different kinds with the same id can be told apart.
        return getClass().getSimpleName() + "[" + _referenceId + "]";
    }
}
