package com.ralreza.server.listener.mime;

/**
 * The attachment list of a document that was not read from a multipart message, e.g. one
 * imported to test a task list: it starts with no root part and no attachments, and the document
 * stays the plain content of the funnel.
 */
public class ImportedAttachmentList extends ContentTypeParser {
}
