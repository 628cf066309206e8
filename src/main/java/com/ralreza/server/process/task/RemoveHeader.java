package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;

import java.util.Map;
import java.util.StringTokenizer;

/** Processing Task that removes headers from the HTTP request or response.
 */
@TaskLink(url = RemoveHeader.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/removeHeader.png")
public final class RemoveHeader extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskRemoveHeader.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$
	/** Lower case version of <code>Content-Type</code> constant. */
	public static final String LOWER_CASED_CONTENT_TYPE = "Content-Type".toLowerCase(); //$NON-NLS-1$
	
	
	/** HTTP header that should be removed.
	 * 
	 * @serial */
	private String _header;
	/** Flag that indicates as a special-case all headers should be removed.
	 * 
	 * @serial */
	private boolean _removeAll;
	
	/** Returns the name of the HTTP header that will be removed.
	 * 
	 * @return The name of the HTTP header that will be removed.
	 */
	public String getHeader() {
		return _header;
	}
	
	/** Sets the name of the HTTP header that will be removed.
	 * 
	 * @param header The name of the HTTP header that will be removed.
	 */
	public void setHeader(final String header) {
		_header = header;
	}
	
	/** Returns the flag which indicates if all HTTP headers should be
	 * 	removed.
	 * 
	 * @return The flag which indicates if all HTTP headers should be
	 * 	removed.
	 */
	public boolean isRemoveAll() {
		return _removeAll;
	}
	
	/** Sets the flag which indicates if all HTTP headers should be
	 * 	removed.
	 * 
	 * @param removeAll The flag which indicates if all HTTP headers should be
	 * 	removed.
	 */
	public void setRemoveAll(final boolean removeAll) {
		_removeAll = removeAll;
	}

	/** {@inheritDoc} */
	@Override
	public final Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		final String removeAllHeadersKey = LOGGING.getString("TASK_REMOVE_HEADER_REMOVE_ALL_HEADERS"); //$NON-NLS-1$
		final String removeAllHeadersValue = LogUtils.yesNo(isRemoveAll());
		final String headerKey = LOGGING.getString("TASK_REMOVE_HEADER_NAME"); //$NON-NLS-1$
		final String headerValue = StringUtils.nullToEmpty(getHeader());
		map.put(removeAllHeadersKey, removeAllHeadersValue);
		map.put(headerKey, headerValue);
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public void execute(final DataFunnel df, final ProcessState state) {
		// This method gets either the request or response headers, depending 
		// on the Type of the 'state' object. 
		final MultiMap headers = state.isRequestOrNone() ? state
				.getRequestHeaders() : state.getResponseHeaders();
		// The headers may be null.
		if (headers != null) {
			// With remove-all set, the configured header name is ignored.
			if (isRemoveAll()) {
				// Remove all headers.
				headers.keys().forEach(header -> removeHeader(state, headers, header));

			} else {
				// Loop through all of the comma-separated header names, and remove 
				// them, if present.
				final StringTokenizer tokenizer = new StringTokenizer(getHeader(),
						" \t\n\r\f,"); //$NON-NLS-1$
				// Names are split on whitespace and commas, so "Host, X-Foo" removes Host and
				// X-Foo. Empty tokens are skipped.
				while (tokenizer.hasMoreTokens()) {
					final String header = tokenizer.nextToken();
					removeHeader(state, headers, header);
				}
			}
		}
	}
	
	/** Removes the header, if present, from the request/response.
	 * 
	 * @param state The process state.
	 * @param headers The MultiMap of headers.
	 * @param header The header to be removed.
	 */
	private static void removeHeader(final ProcessState state, final MultiMap headers, final String header) {
		// removeKey returns non-null only when the header existed, so only real removals are
		// logged.
		if (headers.remove(header) != null) {
			if (SYSTEM_LOG.isDebugEnabled()) {
				SYSTEM_LOG.debug("TASK_REMOVE_HEADER_REMOVED", header); //$NON-NLS-1$
			}
		}
		// The content type is cleared whenever Content-Type is named, compared case-insensitively,
		// even if no such header was present.
		if (LOWER_CASED_CONTENT_TYPE.equals(header.toLowerCase())) {
			// If the content-type header is removed, set the content type to null.
			state.setContentType(null);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_REMOVE_HEADER"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public RemoveHeader clone() {
		// The fields are a String and a boolean, so the inherited shallow copy is enough.
		return (RemoveHeader)super.clone();
	}
}
