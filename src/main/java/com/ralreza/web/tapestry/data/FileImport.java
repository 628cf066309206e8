/*
 * Mutable holder for an import's source, in which the type selects which of file, content or url
 * applies. Setting one field leaves the other two as they were, so readers should go by getType.
 */
package com.ralreza.web.tapestry.data;

import org.apache.tapestry5.upload.services.UploadedFile;

/**
 * What the user gave to import a document: an uploaded file, pasted content or a URL, as told by
 * the type.
 */
public class FileImport {

    /**
     * Where the imported document comes from.
     */
    public enum Type {
        FILE,
        PASTE,
        URL
    }

    /**
     * Null until set; Import's setupRender sets FILE on the instance it creates.
     */
    private Type _type;
    private UploadedFile _file;
    private String _content;
    private String _url;

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    public UploadedFile getFile() {
        return _file;
    }

    public void setFile(UploadedFile file) {
        _file = file;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        _content = content;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }
}
