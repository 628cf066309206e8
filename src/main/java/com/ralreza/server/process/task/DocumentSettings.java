/*
 * Holds the single, system-level settings object for stored documents: the name of the document
 * new task lists take as their sample, "SoapDocument.xml" by default.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.util.StringUtils;

/**
 * The settings of the stored documents: the document new task lists use as their sample. There is
 * one instance, named "DocumentSettings", kept by {@link TaskListManager}.
 */
@ObjectType(displayKey = "DOCUMENT_SETTINGS_TYPE", isSingleton = true)
public class DocumentSettings extends AbstractManagedObject {
    private String _defaultDocument = "SoapDocument.xml";

    /**
     * @return the name of the stored document new task lists take as their sample document
     */
    @DependsOn(type = Document.class)
    public String getDefaultDocument() {
        return _defaultDocument;
    }

    public void setDefaultDocument(String defaultDocument) {
        // A null name is stored as an empty string, so the getter does not hand back null after
        // this setter.
        _defaultDocument = StringUtils.nullToEmpty(defaultDocument);
    }

    @Override
    public boolean isSystemPolicy() {
        return true;
    }

    @Override
    public DocumentSettings clone() {
        return (DocumentSettings) super.clone();
    }
}
