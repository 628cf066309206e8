/*
 * Carries network settings between the request and the settings page: addresses, netmasks,
 * gateway, DNS and name as Strings, two int selectors, IPv4 and IPv6 route tables as rows of
 * strings with their headers, a management interface choice with its options, and the static host
 * entries. Struts calls reset, which clears the four flags, and then binds request parameters
 * through the setters. Getters hand back the held lists and collection themselves, so a caller
 * that changes one changes the form's state.
 */
package com.ralreza.web.forms;

import com.ralreza.server.network.HostEntry;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class NetworkForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _defaultGateway;
	/**
	 * An int rather than a String, so it starts at 0 and can never be null, unlike the String
	 * fields around it.
	 */
	private int _defaultGatewayInterface;
	private String _deviceIpAddressLan;
	private String _deviceIpAddressWan;
	private String _deviceNetmaskLan;
	private String _deviceNetmaskWan;
	/**
	 * A single String, separate from the per-column _ipv4TableHeaders list.
	 */
	private String _ipv4RouteHeader;
	private String _mgmtInterface;
	private String _mgtIpAddress;
	private String _mgtNetmask;
	private String _primaryDns;
	private String _rpFilter;
	private String _secondaryDns;
	private String _systemName;
	/**
	 * Also an int that starts at 0; the class sets no allowed range for it.
	 */
	private int _topologyMode;
	private boolean _allowNetworkCrossTalk;
	private boolean _ipv6Enabled;
	private boolean _supportsIpv6;
	/**
	 * Each inner list is one route row of strings; nothing here checks that a row has as many
	 * cells as _ipv4TableHeaders has entries, or that either list is non-null.
	 */
	private List<List<String>> _ipv4Routes;
	private List<String> _ipv4TableHeaders;
	private String _ipv6RouteHeader;
	/**
	 * Same shape as the IPv4 rows, with _ipv6TableHeaders and _ipv6RouteHeader as counterparts;
	 * nothing in this class ties them to _ipv6Enabled or _supportsIpv6.
	 */
	private List<List<String>> _ipv6Routes;
	private List<String> _ipv6TableHeaders;
	/**
	 * The option list is kept apart from the chosen _mgmtInterface; the form does not check that
	 * the chosen value appears in it.
	 */
	private List<String> _mgmtInterfaceDropdown;
	private boolean _reloadTop;
	/**
	 * Held as any Collection, so order and duplicates follow whatever collection the caller passes
	 * in.
	 */
	private Collection<HostEntry> _staticHosts;

	public String getDefaultGateway() {
		return _defaultGateway;
	}

	public void setDefaultGateway(String defaultGateway) {
		_defaultGateway = defaultGateway;
	}

	public int getDefaultGatewayInterface() {
		return _defaultGatewayInterface;
	}

	public void setDefaultGatewayInterface(int defaultGatewayInterface) {
		_defaultGatewayInterface = defaultGatewayInterface;
	}

	public String getDeviceIpAddressLan() {
		return _deviceIpAddressLan;
	}

	public void setDeviceIpAddressLan(String deviceIpAddressLan) {
		_deviceIpAddressLan = deviceIpAddressLan;
	}

	public String getDeviceIpAddressWan() {
		return _deviceIpAddressWan;
	}

	public void setDeviceIpAddressWan(String deviceIpAddressWan) {
		_deviceIpAddressWan = deviceIpAddressWan;
	}

	public String getDeviceNetmaskLan() {
		return _deviceNetmaskLan;
	}

	public void setDeviceNetmaskLan(String deviceNetmaskLan) {
		_deviceNetmaskLan = deviceNetmaskLan;
	}

	public String getDeviceNetmaskWan() {
		return _deviceNetmaskWan;
	}

	public void setDeviceNetmaskWan(String deviceNetmaskWan) {
		_deviceNetmaskWan = deviceNetmaskWan;
	}

	public String getIpv4RouteHeader() {
		return _ipv4RouteHeader;
	}

	public void setIpv4RouteHeader(String ipv4RouteHeader) {
		_ipv4RouteHeader = ipv4RouteHeader;
	}

	public String getMgmtInterface() {
		return _mgmtInterface;
	}

	public void setMgmtInterface(String mgmtInterface) {
		_mgmtInterface = mgmtInterface;
	}

	public String getMgtIpAddress() {
		return _mgtIpAddress;
	}

	public void setMgtIpAddress(String mgtIpAddress) {
		_mgtIpAddress = mgtIpAddress;
	}

	public String getMgtNetmask() {
		return _mgtNetmask;
	}

	public void setMgtNetmask(String mgtNetmask) {
		_mgtNetmask = mgtNetmask;
	}

	public String getPrimaryDns() {
		return _primaryDns;
	}

	public void setPrimaryDns(String primaryDns) {
		_primaryDns = primaryDns;
	}

	public String getRpFilter() {
		return _rpFilter;
	}

	public void setRpFilter(String rpFilter) {
		_rpFilter = rpFilter;
	}

	public String getSecondaryDns() {
		return _secondaryDns;
	}

	public void setSecondaryDns(String secondaryDns) {
		_secondaryDns = secondaryDns;
	}

	public String getSystemName() {
		return _systemName;
	}

	public void setSystemName(String systemName) {
		_systemName = systemName;
	}

	public int getTopologyMode() {
		return _topologyMode;
	}

	public void setTopologyMode(int topologyMode) {
		_topologyMode = topologyMode;
	}

	public boolean isAllowNetworkCrossTalk() {
		return _allowNetworkCrossTalk;
	}

	public void setAllowNetworkCrossTalk(boolean allowNetworkCrossTalk) {
		_allowNetworkCrossTalk = allowNetworkCrossTalk;
	}

	public boolean isIpv6Enabled() {
		return _ipv6Enabled;
	}

	public void setIpv6Enabled(boolean ipv6Enabled) {
		_ipv6Enabled = ipv6Enabled;
	}

	public boolean isSupportsIpv6() {
		return _supportsIpv6;
	}

	public void setSupportsIpv6(boolean supportsIpv6) {
		_supportsIpv6 = supportsIpv6;
	}

	public List<List<String>> getIpv4Routes() {
		return _ipv4Routes;
	}

	public void setIpv4Routes(List<List<String>> ipv4Routes) {
		_ipv4Routes = ipv4Routes;
	}

	public List<String> getIpv4TableHeaders() {
		return _ipv4TableHeaders;
	}

	public void setIpv4TableHeaders(List<String> ipv4TableHeaders) {
		_ipv4TableHeaders = ipv4TableHeaders;
	}

	public String getIpv6RouteHeader() {
		return _ipv6RouteHeader;
	}

	public void setIpv6RouteHeader(String ipv6RouteHeader) {
		_ipv6RouteHeader = ipv6RouteHeader;
	}

	public List<List<String>> getIpv6Routes() {
		return _ipv6Routes;
	}

	public void setIpv6Routes(List<List<String>> ipv6Routes) {
		_ipv6Routes = ipv6Routes;
	}

	public List<String> getIpv6TableHeaders() {
		return _ipv6TableHeaders;
	}

	public void setIpv6TableHeaders(List<String> ipv6TableHeaders) {
		_ipv6TableHeaders = ipv6TableHeaders;
	}

	public List<String> getMgmtInterfaceDropdown() {
		return _mgmtInterfaceDropdown;
	}

	public void setMgmtInterfaceDropdown(List<String> mgmtInterfaceDropdown) {
		_mgmtInterfaceDropdown = mgmtInterfaceDropdown;
	}

	public boolean isReloadTop() {
		return _reloadTop;
	}

	public void setReloadTop(boolean reloadTop) {
		_reloadTop = reloadTop;
	}

	public Collection<HostEntry> getStaticHosts() {
		return _staticHosts;
	}

	public void setStaticHosts(Collection<HostEntry> staticHosts) {
		_staticHosts = staticHosts;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Every boolean of the form is cleared, _supportsIpv6 and _reloadTop included, so after a
		// submit they read false unless the request or later code sets them again; the Strings,
		// ints and lists keep their earlier values.
		_allowNetworkCrossTalk = false;
		_ipv6Enabled = false;
		_supportsIpv6 = false;
		_reloadTop = false;
	}
}
