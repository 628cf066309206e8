/*
 * Serves the network settings page: with the mapping parameter "save" it copies submitted fields
 * into the network interface policy, otherwise it fills the form from that policy. Both paths then
 * parse the kernel route table text into IPv4 and IPv6 headers and rows and load the static host
 * entries. A save with no errors either applies the policy inline or, when the management address
 * or interface changes, hands it to a background task under the server's read lock and sends the
 * browser a delayed redirect to the new management address.
 */
package com.ralreza.web.actions;

import com.ralreza.server.RunServer;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.events.NetworkChangeException;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.listener.RpFilter;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.snmp.Route;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.NetworkForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class NetworkAction extends Action {
	private final static TypedLogger log = LoggingManager.getInstance().getAuditLogger();
	private final static int DELAY = 30000;

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		NetworkForm networkForm = (NetworkForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		String action = mapping.getParameter();
		boolean saveAction = "save".equals(action);
		NetworkInterfacePolicy policy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
		// Without a policy nothing can be shown or saved, so the page is forwarded at once with
		// whatever errors the request already holds.
		if (policy == null) {
			return WebUtils.findForward(request, mapping, errors);
		}
		networkForm.setMgmtInterfaceDropdown(NetworkInterfacePolicy.INTERFACE_LIST);
		if (saveAction) {
			boolean redirect = doSave(networkForm, policy, errors, messages);
			if (redirect) {
				SystemManager sysMgr = SystemManager.getInstance();
				String target = "https://" + policy.getIpForMgmtListeners() + ':' + sysMgr.getSystemPolicy().getWebAdminPort() + request.getContextPath();
				return WebUtils.redirect(target, DELAY, true, "network.redirect", new Object[] { target }, request, mapping);
			}
		} else {
			// On load the form mirrors the stored policy; after a save it keeps the submitted
			// values, so rejected input is shown back.
			networkForm.setSystemName(policy.getSystemName());
			networkForm.setMgtIpAddress(policy.getMgmtIpAddress());
			networkForm.setMgtNetmask(policy.getMgmtNetMask());
			networkForm.setDeviceIpAddressLan(policy.getDeviceIpLan());
			networkForm.setDeviceNetmaskLan(policy.getDeviceNetMaskLan());
			networkForm.setDeviceIpAddressWan(policy.getDeviceIpWan());
			networkForm.setDeviceNetmaskWan(policy.getDeviceNetMaskWan());
			networkForm.setDefaultGateway(policy.getDefaultGateway());
			networkForm.setDefaultGatewayInterface(policy.getDefaultGatewayInterface());
			networkForm.setPrimaryDns(policy.getPrimaryDNS());
			networkForm.setSecondaryDns(policy.getSecondaryDNS());
			networkForm.setTopologyMode(policy.getTopologyMode());
			networkForm.setAllowNetworkCrossTalk(!policy.getMgmtDevFilter());
			// The policy stores the management interface as an index into INTERFACE_LIST, and the
			// form holds the label at that index; doSave maps it back with indexOf.
			networkForm.setMgmtInterface(NetworkInterfacePolicy.INTERFACE_LIST.get(policy.getMgmtInterface()));
			if (networkForm.isSupportsIpv6()) {
				networkForm.setIpv6Enabled(policy.isIpv6Enabled());
			}
			networkForm.setRpFilter(policy.getRpFilter().name());
		}
		try {
			String routeTableOutput = Route.routeTableText();
			String[] lines = routeTableOutput.split("\n");
			boolean inIpv4Section = true;
			List<List<String>> ipv4Routes = new ArrayList<>();
			List<List<String>> ipv6Routes = new ArrayList<>();
			// Clearing the IPv4 title makes the first "Kernel" line count as the IPv4 title and
			// any later one start the IPv6 section.
			networkForm.setIpv4RouteHeader(null);
			// The lists are attached before they are filled, so if parsing throws midway the page
			// still shows the rows read so far.
			networkForm.setIpv4Routes(ipv4Routes);
			networkForm.setIpv6Routes(ipv6Routes);
			for (String line : lines) {
				// For the lines "Kernel IP routing table", headers, rows, then "Kernel IPv6
				// routing table", the second Kernel line switches to the IPv6 branch for itself
				// and every later line; the section never switches back.
				if (line.startsWith("Kernel") && (networkForm.getIpv4RouteHeader() != null)) {
					inIpv4Section = false;
				}
				if (inIpv4Section) {
					if (line.startsWith("Kernel")) {
						networkForm.setIpv4RouteHeader(line);
						continue;
					}
					// Columns are split on runs of whitespace; any line that is neither a title
					// nor a header, blank ones included, becomes a row.
					List<String> headerOrDataRow = Arrays.asList(line.split("\\s+"));
					if (line.startsWith("Destination")) {
						networkForm.setIpv4TableHeaders(headerOrDataRow);
					} else {
						ipv4Routes.add(headerOrDataRow);
					}
				} else {
					if (line.startsWith("Kernel")) {
						networkForm.setIpv6RouteHeader(line);
						continue;
					}
					String[] columns = line.split("\\s+");
					if (line.startsWith("Destination")) {
						// The "Hop" word is split off its label; append it to the preceding column header.
						List<String> columnHeaders = new ArrayList<>();
						for (String column : columns) {
							// For "Destination Next Hop Flag" the split gives Destination, Next,
							// Hop, Flag, and the headers become Destination, "Next Hop", Flag,
							// lining up with the row columns.
							if ("Hop".equals(column)) {
								int idx = columnHeaders.size() - 1;
								columnHeaders.set(idx, columnHeaders.get(idx) + ' ' + column);
							} else {
								columnHeaders.add(column);
							}
						}
						networkForm.setIpv6TableHeaders(columnHeaders);
					} else {
						ipv6Routes.add(Arrays.asList(columns));
					}
				}
			}
		} catch (Exception e) {
			// Any failure reading or parsing the route table is reported under the "routes" key
			// while the rest of the page still renders.
			WebUtils.addError(errors, "routes", e);
		}
		networkForm.setStaticHosts(policy.getHostEntries().values());
		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Returns true only when the save succeeded and the management address, netmask or interface
	 * differs. Fields are set one by one, so a rejected field does not stop later ones, and the
	 * policy object keeps the accepted values even when errors prevent it from being applied.
	 */
	private boolean doSave(NetworkForm networkForm, NetworkInterfacePolicy policy, ActionErrors errors, ActionMessages messages) {
		boolean redirect = false;
		boolean networkChanges = false;
		// indexOf gives the label's position in INTERFACE_LIST, or -1 for a label not in it, which
		// then counts as an interface change.
		final int mgmtInterfaceValue = NetworkInterfacePolicy.INTERFACE_LIST.indexOf(networkForm.getMgmtInterface());
		boolean interfaceChanges = (mgmtInterfaceValue != policy.getMgmtInterface());
		// Address changes only count when the submitted interface index is 2, because only then
		// are the management IP and netmask taken from the form below.
		if (mgmtInterfaceValue == 2 && (!networkForm.getMgtIpAddress().equals(policy.getMgmtIpAddress()) || !networkForm.getMgtNetmask().equals(policy.getMgmtNetMask()))) {
			networkChanges = true;
			log.finer("Network changes will change the management interface");
		} else {
			log.finer("Network changes will not affect the management interface");
		}

		boolean oldStrictValidationValue = policy.getStrictValidation();
		// Strict validation is on while the fields below are set and is restored before the
		// management interface is set, so that setter runs under the previous setting.
		policy.setStrictValidation(true);
		if (mgmtInterfaceValue == 2) {
			try {
				policy.setMgmtIpAddress(networkForm.getMgtIpAddress());
			} catch (ValidationException e) {
				WebUtils.addError(errors, "mgtIpAddress", e);
			}
			try {
				policy.setMgmtNetMask(networkForm.getMgtNetmask());
			} catch (ValidationException e) {
				WebUtils.addError(errors, "mgtNetmask", e);
			}
		}
		try {
			policy.setDeviceIpWan(networkForm.getDeviceIpAddressWan());
		} catch (ValidationException e) {
			WebUtils.addError(errors, "deviceIpAddressWan", e);
		}
		try {
			policy.setDeviceNetMaskWan(networkForm.getDeviceNetmaskWan());
		} catch (ValidationException e) {
			WebUtils.addError(errors, "deviceNetmaskWan", e);
		}
		final int topologyMode = networkForm.getTopologyMode();
		// Any other mode gets an error and the policy keeps its mode. Such a value also reaches
		// the default of the switch below, which adds nothing more.
		if (topologyMode == 2 || topologyMode == 1) {
			policy.setTopologyMode(topologyMode);
		} else {
			errors.add("topologyMode", new ActionMessage("network.topologyMode.inline.deprecated"));
		}
		// The LAN fields are only applied for mode 2; in mode 1 the submitted LAN values are
		// ignored.
		if (topologyMode == 2) {
			try {
				policy.setDeviceIpLan(networkForm.getDeviceIpAddressLan());
			} catch (ValidationException e) {
				WebUtils.addError(errors, "deviceIpAddressLan", e);
			}
			try {
				policy.setDeviceNetMaskLan(networkForm.getDeviceNetmaskLan());
			} catch (ValidationException e) {
				WebUtils.addError(errors, "deviceNetmaskLan", e);
			}
		}
		String networkSystemName = networkForm.getSystemName();
		// Compared before the setter so reloadTop reflects a real change of name; it is set even
		// if the new name then fails validation.
		if (!policy.getSystemName().equals(networkSystemName)) {
			networkForm.setReloadTop(true);
		} else {
			networkForm.setReloadTop(false);
		}
		try {
			policy.setSystemName(networkSystemName);
		} catch (ValidationException e) {
			WebUtils.addError(errors, "systemName", e);
		}
		try {
			policy.setDefaultGateway(networkForm.getDefaultGateway());
		} catch (ValidationException e) {
			WebUtils.addError(errors, "defaultGateway", e);
		}
		int defaultGatewayInterfaceValue = networkForm.getDefaultGatewayInterface();
		// Only mode 1 restricts the gateway interface, rejecting value 1; the value is still
		// stored below, and the error only keeps the policy from being applied.
		switch (topologyMode) {
			case 2:
				break;
			case 1:
				if (defaultGatewayInterfaceValue == 1) {
					errors.add("defaultGatewayInterface", new ActionMessage("common.error.invalidChoice"));
				}
				break;
			default:
				break;
		}
		policy.setDefaultGatewayInterface(networkForm.getDefaultGatewayInterface());
		try {
			policy.setPrimaryDNS(networkForm.getPrimaryDns());
		} catch (ValidationException e) {
			WebUtils.addError(errors, "primaryDns", e);
		}
		try {
			policy.setSecondaryDNS(networkForm.getSecondaryDns());
		} catch (ValidationException e) {
			WebUtils.addError(errors, "secondaryDns", e);
		}
		policy.setMgmtDevFilter(!networkForm.isAllowNetworkCrossTalk());
		if (networkForm.isSupportsIpv6()) {
			policy.setIpv6Enabled(networkForm.isIpv6Enabled());
		}
		policy.setRpFilter(RpFilter.valueOf(networkForm.getRpFilter()));
		policy.setStrictValidation(oldStrictValidationValue);
		try {
			// Reads the policy's mode, which is still the old one when the submitted mode was
			// rejected above, so interface 1 is refused unless the effective mode is 2.
			if (policy.getTopologyMode() != 2 && mgmtInterfaceValue == 1) {
				throw new ValidationException(WebUtils.lookupMessage("na.lan.only.in.two.port.mode"));
			}
			policy.setMgmtInterface(mgmtInterfaceValue);
		} catch (ValidationException e) {
			WebUtils.addError(errors, "mgmtInterface", e);
		}

		if (errors.isEmpty()) {
			// The success message is added before the policy is applied, so an inline save failure
			// leaves it next to the system error.
			messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("network.saveSucceeded"));
			if (networkChanges || interfaceChanges) {
				// The management address or interface changes: apply the policy
				// in the background and redirect the browser to the new address.
				redirect = true;
				log.finest("About to run ModifyNetworkPolicyTask");
				final Thread thr = new Thread(new ModifyNetworkPolicyTask(policy, errors), Thread.currentThread().getName() + "Modify Network Policy");
				thr.setDaemon(true);
				thr.start();
			} else {
				ModifyNetworkPolicyTask.saveNetworkPolicy(policy, errors);
			}
		}
		return redirect;
	}

	/**
	 * A task that applies a network interface policy, either inline through
	 * saveNetworkPolicy or in the background when run as a thread.
	 */
	private static class ModifyNetworkPolicyTask implements Runnable {
		private final NetworkInterfacePolicy _policy;
		private final ActionErrors _errors;

		public ModifyNetworkPolicyTask(NetworkInterfacePolicy _policy, ActionErrors errors) {
			this._policy = _policy;
			this._errors = errors;
		}

		@Override
		public void run() {
			// The read lock is released in finally, so a failed save still frees it.
			final Lock lock = RunServer.rwLock.readLock();
			lock.lock();
			try {
				log.finest("Running ModifyNetworkPolicyTask");
				saveNetworkPolicy(_policy, _errors);
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Only NetworkChangeException is caught. It is logged as a warning and added as a global
		 * error with its message; after a redirect the page is already sent, so only the log shows it.
		 */
		public static void saveNetworkPolicy(NetworkInterfacePolicy policy, ActionErrors errors) {
			try {
				log.finest("Sending modified network policy to internals");
				NetworkInterfacePolicy.setNetworkInterfacePolicy(policy);
			} catch (NetworkChangeException e) {
				log.warning("NETWORK_POLICY_SAVE_FAILED", e);
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("network.error.system", e.getMessage()));
			}
		}
	}
}
