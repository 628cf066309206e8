/*
 * Holds one GA policy for its edit page. It keeps the names, tracking id and diagnostics flag, how
 * the client id, IP address and path are chosen along with their constants, and a per-parameter
 * switch split into required and optional maps. Three radio-group setters turn the page's posted
 * strings into the enum-typed fields that code reads. The initializer fills the maps once per
 * instance; after that, only the add methods change them.
 */
package com.ralreza.web.forms;

import com.ralreza.server.monitoring.ga.ClientIDType;
import com.ralreza.server.monitoring.ga.GAParameterReference;
import com.ralreza.server.monitoring.ga.IPAddressType;
import com.ralreza.server.monitoring.ga.PathType;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class GAPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private ClientIDType _clientIDType;
	private String _constantClient;
	private String _constantIP;
	private String _displayName;
	private IPAddressType _iPAddressType;
	private boolean _isDiagnosticsEnabled;
	/**
	 * The parameters that every Measurement Protocol hit must carry (version, tracking id, client
	 * id, hit type), by name, with whether the policy sends them; the others are optional.
	 */
	private final Map<String, Boolean> _requiredSentryConfigurable = new LinkedHashMap<String, Boolean>();
	/**
	 * Gets every parameter the initializer does not count as required, keyed by enum name, in enum
	 * declaration order because a LinkedHashMap keeps insertion order.
	 */
	private final Map<String, Boolean> _optionalSentryConfigurable = new LinkedHashMap<String, Boolean>();

	{
		// This block must stay below the two map declarations: initializers run in textual order,
		// so the maps already exist when it fills them.
		for (GAParameterReference reference : GAParameterReference.values()) {
			// the tracking id has its own field; a policy keeps no switch for it
			if (reference == GAParameterReference.TRACKING_ID) {
				continue;
			}
			// Only these three go to the required map, so it ends with PROTOCOL_VERSION, CLIENT_ID
			// and HIT_TYPE, each starting at its pageview default state. TRACKING_ID is in neither
			// map.
			boolean required = reference == GAParameterReference.PROTOCOL_VERSION
				|| reference == GAParameterReference.CLIENT_ID
				|| reference == GAParameterReference.HIT_TYPE;
			(required ? _requiredSentryConfigurable : _optionalSentryConfigurable)
				.put(reference.name(), reference.getPageviewDefaultState());
		}
	}
	private PathType _pathType;
	private String _referenceName;
	private String[] _selectedSentryConfigurable;
	private String _trackingID;
	private String _clientRadioGroup;
	private String _ipOverrideRadioGroup;
	private String _pathRadioGroup;

	public ClientIDType getClientIDType() {
		return _clientIDType;
	}

	public void setClientIDType(ClientIDType clientIDType) {
		_clientIDType = clientIDType;
	}

	public String getConstantClient() {
		return _constantClient;
	}

	public void setConstantClient(String constantClient) {
		_constantClient = constantClient;
	}

	public String getConstantIP() {
		return _constantIP;
	}

	public void setConstantIP(String constantIP) {
		_constantIP = constantIP;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public IPAddressType getIPAddressType() {
		return _iPAddressType;
	}

	public void setIPAddressType(IPAddressType iPAddressType) {
		_iPAddressType = iPAddressType;
	}

	public boolean getIsDiagnosticsEnabled() {
		return _isDiagnosticsEnabled;
	}

	public void setIsDiagnosticsEnabled(boolean isDiagnosticsEnabled) {
		_isDiagnosticsEnabled = isDiagnosticsEnabled;
	}

	public Map<String, Boolean> getOptionalSentryConfigurable() {
		// Returns the live map, so callers read and change the same entries this form holds.
		return _optionalSentryConfigurable;
	}

	public void addOptionalSentryConfigurable(GAParameterReference reference, boolean enabled) {
		// put replaces an existing entry without moving it, so a name keeps its position; a new
		// name is appended at the end.
		_optionalSentryConfigurable.put(reference.name(), enabled);
	}

	public PathType getPathType() {
		return _pathType;
	}

	public void setPathType(PathType pathType) {
		_pathType = pathType;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public Map<String, Boolean> getRequiredSentryConfigurable() {
		return _requiredSentryConfigurable;
	}

	public boolean getRequiredSentryConfigurable(GAParameterReference reference) {
		// An absent name, such as TRACKING_ID which the initializer skips, gives null, and
		// Boolean.TRUE.equals turns that into false instead of failing on unboxing.
		return Boolean.TRUE.equals(_requiredSentryConfigurable.get(reference.name()));
	}

	public void addRequiredSentryConfigurable(GAParameterReference reference, boolean enabled) {
		_requiredSentryConfigurable.put(reference.name(), enabled);
	}

	public String[] getSelectedSentryConfigurable() {
		return _selectedSentryConfigurable;
	}

	public void setSelectedSentryConfigurable(String[] selectedSentryConfigurable) {
		_selectedSentryConfigurable = selectedSentryConfigurable;
	}

	public String getTrackingID() {
		return _trackingID;
	}

	public void setTrackingID(String trackingID) {
		_trackingID = trackingID;
	}

	public String getClientRadioGroup() {
		return _clientRadioGroup;
	}

	public void setClientRadioGroup(String clientRadioGroup) {
		// The raw choice is always stored; a value other than the two known ones, or null, leaves
		// _clientIDType unchanged.
		_clientRadioGroup = clientRadioGroup;
		// the page's choice sets the type, as populateForm sets the choice from the type
		if ("clientConstant".equals(clientRadioGroup)) {
			_clientIDType = ClientIDType.CONSTANT;
		} else if ("clientCookie".equals(clientRadioGroup)) {
			_clientIDType = ClientIDType.COOKIE;
		}
	}

	public String getIpOverrideRadioGroup() {
		return _ipOverrideRadioGroup;
	}

	public void setIpOverrideRadioGroup(String ipOverrideRadioGroup) {
		_ipOverrideRadioGroup = ipOverrideRadioGroup;
		// The three known choices map to the three IP address types, and any other value keeps the
		// current type. If a request carries both this and the type itself, whichever setter runs
		// last decides.
		if ("clientIP".equals(ipOverrideRadioGroup)) {
			_iPAddressType = IPAddressType.CLIENT;
		} else if ("sentryIP".equals(ipOverrideRadioGroup)) {
			_iPAddressType = IPAddressType.SENTRY;
		} else if ("constantIP".equals(ipOverrideRadioGroup)) {
			_iPAddressType = IPAddressType.CONSTANT;
		}
	}

	public String getPathRadioGroup() {
		return _pathRadioGroup;
	}

	public void setPathRadioGroup(String pathRadioGroup) {
		_pathRadioGroup = pathRadioGroup;
		// An unrecognised value, null included, is stored as a string but leaves _pathType as it
		// was.
		if ("documentHostNameAndPath".equals(pathRadioGroup)) {
			_pathType = PathType.DOCUMENT_HOST_NAME_AND_PATH;
		} else if ("documentURL".equals(pathRadioGroup)) {
			_pathType = PathType.DOCUMENT_URL;
		}
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_isDiagnosticsEnabled = false;
		// An empty array, not null, so code reading the selection after a submit with nothing
		// ticked sees length 0. The two maps are not reset and keep their entries.
		_selectedSentryConfigurable = new String[0];
	}
}
