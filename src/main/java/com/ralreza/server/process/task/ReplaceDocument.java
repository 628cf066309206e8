/*
 * Replaces the whole message with a stored document looked up by name. The task never reads the
 * incoming content: execute fetches the named document from the TaskListManager singleton and
 * writes its bytes into the funnel, or fails if the name is unknown. The document name is the
 * task's only configuration, and @DependsOn on its getter ties the task to a Document.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.annotation.DependsOn;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;

/**
 * Processing task that replaces the message with a stored document.
 */
@TaskLink(url = ReplaceDocument.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/replaceDocument.png")
public final class ReplaceDocument extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskReplaceDocument.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Starts empty, so a task that was never configured looks up the empty name.
	 */
	private String _document = "";

	/**
	 * @return the name of the stored document that replaces the message
	 */
	@DependsOn(type = Document.class)
	public String getDocument() {
		return _document;
	}

	public void setDocument(final String document) {
		// Input is routed through StringUtils.nullToEmpty rather than being stored as given.
		_document = StringUtils.nullToEmpty(document);
	}

	/**
	 * @throws ProcessException if the stored document does not exist
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// The lookup happens on every run, so a document changed or removed after the task was
		// configured takes effect on the next run.
		final Document document = TaskListManager.getInstance().getDocument(getDocument());
		if (document == null) {
			throw new ProcessException(LOGGING.getString("TASK_REPLACE_DOCUMENT_NOT_FOUND", getDocument())); //$NON-NLS-1$
		}
		// Whatever content the funnel held before is discarded; only the stored document's bytes
		// remain.
		funnel.setBytes(document.getDocument());
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_REPLACE_DOCUMENT"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		// Streaming is possible because execute never reads the incoming content; it only writes
		// the stored bytes.
		return true;
	}

	@Override
	public ReplaceDocument clone() {
		// A shallow copy is enough here, because the only state this class adds is an immutable
		// String.
		return (ReplaceDocument) super.clone();
	}
}
