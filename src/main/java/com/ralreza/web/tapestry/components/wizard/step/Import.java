/*
 * Holds the state of the wizard's import step. setupRender creates the bound FileImport, set to
 * FILE, when the parent passes none. A persisted conversation id can be read and set around an
 * upload.
 */
package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.web.tapestry.data.FileImport;

import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

/**
 * Wizard step that takes the document to import: an uploaded file, pasted content or a URL. It
 * keeps the wizard's conversation across an upload, so that a failed upload can return to it.
 */
public class Import {

    @Parameter(required = true)
    @Property
    private FileImport fileImport;

    @Persist
    private String uploadConversationId;

    /**
     * A first visit offers the file upload.
     */
    @SetupRender
    void setupRender() {
        // An existing import keeps its type, so returning to the step shows the user's last
        // choice.
        if (fileImport == null) {
            FileImport newImport = new FileImport();
            newImport.setType(FileImport.Type.FILE);
            fileImport = newImport;
        }
    }

    public String getUploadConversationId() {
        return uploadConversationId;
    }

    public void setUploadConversationId(String uploadConversationId) {
        this.uploadConversationId = uploadConversationId;
    }
}
