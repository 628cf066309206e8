package com.ralreza.web.forms;

import org.apache.struts.upload.FormFile;

public class XmlDocumentListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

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
}
