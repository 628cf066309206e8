/*
 * Carries input for adding WSDLs to an aggregate. The source is either an uploaded file or a URL
 * with optional basic-auth credentials and an SSL policy. The form also holds a name and
 * description, the chosen entry when the upload is a zip, and a WS-I report. It also carries
 * _firstStep, _more, _nextFile and _noResultsAvailable, which its callers set and read. All
 * members are plain properties, and reset clears the six flags before each binding.
 */
package com.ralreza.web.forms;

import com.ralreza.server.wsi.WSIReport;
import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class WsdlAggregateAddForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as plain text next to _baUser; nothing here masks it or clears it, and reset leaves it
	 * alone.
	 */
	private String _baPass;
	private String _baUser;
	/**
	 * A Struts FormFile for an uploaded document. _url gives the other way to name a source, and
	 * this class does not require either one.
	 */
	private FormFile _file;
	private Integer _id;
	private String _sslInitiationPolicy;
	private String _url;
	private String _wsdlDescription;
	private String _wsdlName;
	private String _wsdlSource;
	/**
	 * The single entry chosen from _zipEntryNames; nothing here checks that it is in that list.
	 */
	private String _zipEntryName;
	private List<String> _zipEntryNames;
	private boolean _autoLoad;
	private boolean _importAndValidate;
	private boolean _more;
	private boolean _upgrade;
	private boolean _firstStep;
	private String _nextFile;
	private boolean _noResultsAvailable;

	public String getBaPass() {
		return _baPass;
	}

	public void setBaPass(String baPass) {
		_baPass = baPass;
	}

	public String getBaUser() {
		return _baUser;
	}

	public void setBaUser(String baUser) {
		_baUser = baUser;
	}

	public FormFile getFile() {
		return _file;
	}

	public void setFile(FormFile file) {
		_file = file;
	}

	public Integer getId() {
		return _id;
	}

	public void setId(Integer id) {
		_id = id;
	}

	public String getSslInitiationPolicy() {
		return _sslInitiationPolicy;
	}

	public void setSslInitiationPolicy(String sslInitiationPolicy) {
		_sslInitiationPolicy = sslInitiationPolicy;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public String getWsdlDescription() {
		return _wsdlDescription;
	}

	public void setWsdlDescription(String wsdlDescription) {
		_wsdlDescription = wsdlDescription;
	}

	public String getWsdlName() {
		return _wsdlName;
	}

	public void setWsdlName(String wsdlName) {
		_wsdlName = wsdlName;
	}

	public String getWsdlSource() {
		return _wsdlSource;
	}

	public void setWsdlSource(String wsdlSource) {
		_wsdlSource = wsdlSource;
	}

	public String getZipEntryName() {
		return _zipEntryName;
	}

	public void setZipEntryName(String zipEntryName) {
		_zipEntryName = zipEntryName;
	}

	public List<String> getZipEntryNames() {
		return _zipEntryNames;
	}

	public void setZipEntryNames(List<String> zipEntryNames) {
		_zipEntryNames = zipEntryNames;
	}

	public boolean isAutoLoad() {
		return _autoLoad;
	}

	public void setAutoLoad(boolean autoLoad) {
		_autoLoad = autoLoad;
	}

	public boolean isImportAndValidate() {
		return _importAndValidate;
	}

	public void setImportAndValidate(boolean importAndValidate) {
		_importAndValidate = importAndValidate;
	}

	public boolean isMore() {
		return _more;
	}

	public void setMore(boolean more) {
		_more = more;
	}

	public boolean isUpgrade() {
		return _upgrade;
	}

	public void setUpgrade(boolean upgrade) {
		_upgrade = upgrade;
	}

	public boolean isFirstStep() {
		return _firstStep;
	}

	public void setFirstStep(boolean firstStep) {
		_firstStep = firstStep;
	}

	public String getNextFile() {
		return _nextFile;
	}

	public void setNextFile(String nextFile) {
		_nextFile = nextFile;
	}

	public boolean isNoResultsAvailable() {
		return _noResultsAvailable;
	}

	public void setNoResultsAvailable(boolean noResultsAvailable) {
		_noResultsAvailable = noResultsAvailable;
	}

	/**
	 * Each entry is a Pair of two strings; this class does not read either element.
	 */
	private List<Pair<String,String>> _wsdlLocContextList;

	public List<Pair<String,String>> getWsdlLocContextList() {
		return _wsdlLocContextList;
	}

	public void setWsdlLocContextList(List<Pair<String,String>> wsdlLocContextList) {
		_wsdlLocContextList = wsdlLocContextList;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Every boolean is cleared, including _firstStep and _noResultsAvailable, so a page that
		// does not post these back sees them as false after binding. Text fields, the file and the
		// lists are left as they were, and super.reset is not called.
		_autoLoad = false;
		_importAndValidate = false;
		_more = false;
		_upgrade = false;
		_firstStep = false;
		_noResultsAvailable = false;
	}

	/**
	 * Set through its setter; reset does not clear it, so it stays until it is replaced.
	 */
	private WSIReport _wsiReport;

	public WSIReport getWsiReport() {
		return _wsiReport;
	}

	public void setWsiReport(WSIReport wsiReport) {
		_wsiReport = wsiReport;
	}
}
