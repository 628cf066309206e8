/*
 * A task that strips WS-Security headers from the message. It parses the document through the
 * funnel and collects every Security element in the three WSSE namespaces. It removes them all and
 * writes the document back only when something was removed. A failure to parse or to remove a node
 * is rethrown as a ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;

import com.ralreza.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Processing task that removes the WS-Security headers (wsse:Security, of any WS-Security version) from a SOAP message.
 */
@TaskLink(url = RemoveWss.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/removeWss.png")
public final class RemoveWss extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskRemoveWss.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * The local name shared by the Security header in every namespace searched.
	 */
	private static final String SECURITY = "Security"; //$NON-NLS-1$

	/**
	 * Removes every wsse:Security element; the document is written back only when one was found.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException, ConstraintException {
		final Document document;
		try {
			// Any parse failure becomes a ProcessException before anything is changed.
			document = funnel.parseDocument(state);
		} catch (final Exception e) {
			throw new ProcessException(e);
		}
		// Elements are collected before any removal. getElementsByTagNameNS returns a live
		// NodeList, and removing while indexing it would shift the indices and skip elements.
		final List<Element> headers = new ArrayList<>();
		// Each namespace is searched on its own, so a message with headers in two versions loses
		// both.
		for (final Namespace namespace : new Namespace[] {Namespace.WSSE, Namespace.WSSE_2004, Namespace.WSSE11}) {
			final NodeList list = document.getElementsByTagNameNS(namespace.getUri(), SECURITY);
			for (int i = 0; i < list.getLength(); i++) {
				headers.add((Element) list.item(i));
			}
		}
		for (final Element header : headers) {
			try {
				// A failed removal stops the task, and elements removed before it stay removed in
				// the parsed document.
				XmlUtils.removeNode(header);
			} catch (final Exception e) {
				throw new ProcessException(e);
			}
		}
		// The document is written back only when it changed. A message without these headers keeps
		// its original content.
		if (!headers.isEmpty()) {
			funnel.setDocument(document);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_REMOVE_WSS"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	@Override
	public RemoveWss clone() {
		return (RemoveWss) super.clone();
	}
}
