/*
 * Holds the values of the page that creates a WSDL policy. These include where the WSDL comes from
 * (an uploaded file, a URL or a zip entry name), the service, port, port type, binding and
 * operations chosen from it, the namespace choice, and the aggregate it belongs to. Struts fills
 * the fields from each request through the setters. The action sets the tree, namespace, zip entry
 * and dropdown lists that the page reads back through the getters. The only logic is reset, which
 * clears the five boolean flags before every binding so that they start out false.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.taglib.TreeNode;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class WsdlPolicyNewForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _baPass;
	private String _baUser;
	private String _binding;
	private String _definition;
	/**
	 * The uploaded file of a multipart post, bound by Struts as a FormFile. Reset leaves it alone,
	 * so on a reused instance a post without a file keeps the file bound before.
	 */
	private FormFile _file;
	private String _labels;
	private String _opList;
	private String _policyName;
	private String _port;
	private String _portType;
	/**
	 * Bound from every value of a repeated request parameter, one array element per value. It
	 * stays null until such a parameter is posted, and reset does not clear it.
	 */
	private String[] _selectedOperations;
	private String _service;
	private String _sslInitiationPolicy;
	private String _url;
	/**
	 * Integer rather than int, so an id that was never set or posted reads as null instead of 0,
	 * and callers can tell no id from a real one.
	 */
	private Integer _wsdlAggregateId;
	private String _wsdlNamespace;
	private Integer _wsdlPolicyID;
	private String _wsdlSource;
	/**
	 * The single zip entry name chosen, as opposed to _zipEntryNames, which is the list of names
	 * offered.
	 */
	private String _zipEntryName;
	private boolean _autoLoad;
	private boolean _more;
	private boolean _upgrade;
	/**
	 * Set only through setAggregateWsdlNodeList. Reset does not touch it, so it lasts until it is
	 * replaced as a whole.
	 */
	private List<TreeNode> _aggregateWsdlNodeList;
	private boolean _chooseNamespace;
	private boolean _firstStep;
	private String _nextFile;
	private String _wsdlAggregateName;
	/**
	 * A raw List with no element type, so readers must cast each element. The generic lists around
	 * it fix their element types at compile time.
	 */
	private List _wsdlNamespaceList;
	private List<String> _zipEntryNames;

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

	public String getBinding() {
		return _binding;
	}

	public void setBinding(String binding) {
		_binding = binding;
	}

	public String getDefinition() {
		return _definition;
	}

	public void setDefinition(String definition) {
		_definition = definition;
	}

	public FormFile getFile() {
		return _file;
	}

	public void setFile(FormFile file) {
		_file = file;
	}

	public String getLabels() {
		return _labels;
	}

	public void setLabels(String labels) {
		_labels = labels;
	}

	public String getOpList() {
		return _opList;
	}

	public void setOpList(String opList) {
		_opList = opList;
	}

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getPort() {
		return _port;
	}

	public void setPort(String port) {
		_port = port;
	}

	public String getPortType() {
		return _portType;
	}

	public void setPortType(String portType) {
		_portType = portType;
	}

	public String[] getSelectedOperations() {
		return _selectedOperations;
	}

	public void setSelectedOperations(String[] selectedOperations) {
		_selectedOperations = selectedOperations;
	}

	public String getService() {
		return _service;
	}

	public void setService(String service) {
		_service = service;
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

	public Integer getWsdlAggregateId() {
		return _wsdlAggregateId;
	}

	public void setWsdlAggregateId(Integer wsdlAggregateId) {
		_wsdlAggregateId = wsdlAggregateId;
	}

	public String getWsdlNamespace() {
		return _wsdlNamespace;
	}

	public void setWsdlNamespace(String wsdlNamespace) {
		_wsdlNamespace = wsdlNamespace;
	}

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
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

	public boolean isAutoLoad() {
		return _autoLoad;
	}

	public void setAutoLoad(boolean autoLoad) {
		_autoLoad = autoLoad;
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

	public List<TreeNode> getAggregateWsdlNodeList() {
		return _aggregateWsdlNodeList;
	}

	public void setAggregateWsdlNodeList(List<TreeNode> aggregateWsdlNodeList) {
		_aggregateWsdlNodeList = aggregateWsdlNodeList;
	}

	public boolean isChooseNamespace() {
		return _chooseNamespace;
	}

	public void setChooseNamespace(boolean chooseNamespace) {
		_chooseNamespace = chooseNamespace;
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

	public String getWsdlAggregateName() {
		return _wsdlAggregateName;
	}

	public void setWsdlAggregateName(String wsdlAggregateName) {
		_wsdlAggregateName = wsdlAggregateName;
	}

	public List getWsdlNamespaceList() {
		return _wsdlNamespaceList;
	}

	public void setWsdlNamespaceList(List wsdlNamespaceList) {
		_wsdlNamespaceList = wsdlNamespaceList;
	}

	public List<String> getZipEntryNames() {
		return _zipEntryNames;
	}

	public void setZipEntryNames(List<String> zipEntryNames) {
		_zipEntryNames = zipEntryNames;
	}

	/**
	 * A raw Pair, so both halves come back as Object. _wsdlLocContextList below gives its pairs
	 * String types on both sides.
	 */
	private List<Pair> _wsdlAggregateDropdown;

	public List<Pair> getWsdlAggregateDropdown() {
		return _wsdlAggregateDropdown;
	}

	public void setWsdlAggregateDropdown(List<Pair> wsdlAggregateDropdown) {
		_wsdlAggregateDropdown = wsdlAggregateDropdown;
	}

	private List<Pair<String, String>> _wsdlLocContextList;

	public List<Pair<String, String>> getWsdlLocContextList() {
		return _wsdlLocContextList;
	}

	public void setWsdlLocContextList(List<Pair<String, String>> wsdlLocContextList) {
		_wsdlLocContextList = wsdlLocContextList;
	}

	private List<Pair> _wsdlPartnerDropdown;

	public List<Pair> getWsdlPartnerDropdown() {
		return _wsdlPartnerDropdown;
	}

	public void setWsdlPartnerDropdown(List<Pair> wsdlPartnerDropdown) {
		_wsdlPartnerDropdown = wsdlPartnerDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only these flags are cleared. Strings, arrays, lists and the uploaded file keep their
		// values until the request overwrites them.
		_autoLoad = false;
		_more = false;
		_upgrade = false;
		_chooseNamespace = false;
		_firstStep = false;
	}
}
