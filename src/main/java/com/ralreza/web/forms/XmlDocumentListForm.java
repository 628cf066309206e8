/*
 * Holds a list page of XML documents for one XML policy: an uploaded OpenAPI file and a separate
 * file name string, two enabled flags, and the project node the page shows. Document is a small
 * row of id and display name that exposes only getters. reset runs BaseListForm's reset first and
 * then clears the two flags.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiFSProjectNode;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class XmlDocumentListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Struts binds the upload only from a multipart post, and reset leaves it alone.
	 * _openApiFilename is an independent string and need not match the uploaded file's own name.
	 */
	private FormFile _openApiFile;
	private String _openApiFilename;
	private Integer _xmlPolicyID;
	private boolean _portalEnabled;
	private boolean _subscriptionEnabled;

	public FormFile getOpenApiFile() {
		return _openApiFile;
	}

	public void setOpenApiFile(FormFile openApiFile) {
		_openApiFile = openApiFile;
	}

	public String getOpenApiFilename() {
		return _openApiFilename;
	}

	public void setOpenApiFilename(String openApiFilename) {
		_openApiFilename = openApiFilename;
	}

	public Integer getXmlPolicyID() {
		return _xmlPolicyID;
	}

	public void setXmlPolicyID(Integer xmlPolicyID) {
		_xmlPolicyID = xmlPolicyID;
	}

	public boolean isPortalEnabled() {
		return _portalEnabled;
	}

	public void setPortalEnabled(boolean portalEnabled) {
		_portalEnabled = portalEnabled;
	}

	public boolean isSubscriptionEnabled() {
		return _subscriptionEnabled;
	}

	public void setSubscriptionEnabled(boolean subscriptionEnabled) {
		_subscriptionEnabled = subscriptionEnabled;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs first so BaseListForm's reset is not skipped before the two flags are cleared.
		super.reset(mapping, request);
		_portalEnabled = false;
		_subscriptionEnabled = false;
	}

	/**
	 * Only the constructor sets the fields and there are no setters, so a Document keeps the id
	 * and name it was built with. The id is an Integer and is null if built that way.
	 */
	public static class Document {
		private Integer _id;
		private String _displayName;

		public Document(Integer id, String displayName) {
			_id = id;
			_displayName = displayName;
		}


		public Integer getId() {
			return _id;
		}

		public String getDisplayName() {
			return _displayName;
		}
	}

	private UiFSProjectNode _uiFSProjectNode;

	public UiFSProjectNode getUiFSProjectNode() {
		return _uiFSProjectNode;
	}

	public void setUiFSProjectNode(UiFSProjectNode uiFSProjectNode) {
		_uiFSProjectNode = uiFSProjectNode;
	}
}
