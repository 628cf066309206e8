/*
 * Defines what every object kept by a manager provides. It has identity by reference name and
 * display data for listings and links. It carries access and admin-domain attributes and labels.
 * It has flags for system default, hidden, locked and pending-save state. It has a public clone.
 * Setters that check their input throw ValidationException, so callers that rename or relabel must
 * handle rejection.
 */
package com.ralreza.server;

import com.ralreza.util.AccessRecord;

import java.util.List;
import java.util.Map;

/**
 * An object kept by a manager: it has a reference name (its key in the store), an optional display
 * name, a description, labels, an admin domain and access records, and can be cloned.
 */
public interface ManagedObject extends Cloneable
{
    Map<String, String> getDisplayParameterMap();

    /**
     * The reference name is the key of the object in its store, so changing it changes how the
     * object is found.
     */
    String getReferenceName();

    void setReferenceName(String referenceName) throws ValidationException;

    String getDisplayName();

    void setDisplayName(String displayName) throws ValidationException;

    String getDisplayType();

    String getIcon();

    String getLink();

    String getListLink();

    String getDisplayString();

    String getDetailedDisplayString();

    void setAccessRecords(AccessRecord[] access);

    AccessRecord[] getAccessRecords();

    void setSystemDefault(boolean systemDefault);

    boolean isSystemDefault();

    boolean isSystemPolicy();

    void setDescription(String description);

    String getDescription();

    void setMarkedToBeSaved(boolean markedToBeSaved);

    boolean isMarkedToBeSaved();

    /**
     * Brings an object loaded from an older store up to date.
     */
    void upgrade();

    String getAdminDomain();

    void setAdminDomain(String adminDomain);

    boolean isHidden();

    void setHidden(boolean hidden);

    boolean isLocked();

    List<String> getLabels();

    void setLabels(List<String> labels) throws ValidationException;

    String getSerializedDescriptor();

    String[] getLinkParams();

    String getListParam();

    String getDateModified();

    /**
     * Overrides Object.clone as public with a ManagedObject return type, so callers get a copy
     * without a cast and without handling CloneNotSupportedException.
     */
    ManagedObject clone();
}
