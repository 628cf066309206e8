/*
 * Runs network diagnostics from a form: ping, traceroute, DNS lookup and port check. The chosen
 * utility selects which input block the inputs zone renders. Field validators check host and port.
 * A submit button records whether to run or clear, and the success handler then writes the result
 * into a flash-persisted output and re-renders the output zone over Ajax. Utility, host, port,
 * probe wait and max hops persist in the session until page reset discards them.
 */
package com.ralreza.web.tapestry.pages.system.settings;

import com.ralreza.util.AddressValidator;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.NetworkUtils;
import com.ralreza.util.SocketUtil;
import com.ralreza.web.Action;
import com.ralreza.web.Localizable;
import com.ralreza.web.tapestry.data.ResourceMessage;
import com.ralreza.web.tapestry.internal.LocalizableSelectModel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry5.Block;
import org.apache.tapestry5.ComponentResources;
import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.Field;
import org.apache.tapestry5.PersistenceConstants;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectComponent;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.PageReset;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.beaneditor.Validate;
import org.apache.tapestry5.corelib.components.Zone;
import org.apache.tapestry5.ioc.Messages;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Request;
import org.apache.tapestry5.services.ajax.AjaxResponseRenderer;

public class Utilities {

	public enum Utility {
		PING, TRACE_ROUTE, DNS_LOOKUP, CHECK_PORT
	}
	
	@Property
	private final Map<String, ResourceMessage> errors = new HashMap<String, ResourceMessage>();
	@Property
	@Persist
	private Utility utility;
	@Property
	@Validate("required")
	@Persist
	private String host;
	@Property
	@Validate("required,min=1")
	@Persist
	private int port;
	@Property
	@Validate("required,min=1")
	@Persist
	private int probeWait;
	@Property
	@Validate("required,min=1")
	@Persist
	private int maxHops;
	@Inject
	private Messages messages;
	@Property
	private SelectModel utilities;
	@Inject
	private Block hostBlock;
	@Inject
	private Block traceRouteBlock;
	@Inject
	private Block checkPortBlock;
	@InjectComponent
	private Zone inputsZone;
	@InjectComponent
	private Zone outputZone;
	@Inject
	private Request request;
	@Inject
	private AjaxResponseRenderer ajaxResponseRenderer;
	@Property
	@Persist(PersistenceConstants.FLASH)
	private String output;
	/**
	 * Built once per class from Utility.values(), in enum order. Each entry pairs a constant with
	 * the message key "system.settings.utilities.utility." plus its name, for example
	 * "...utility.CHECK_PORT".
	 */
	private static final List<Localizable<Utility>> UTILITIES = new ArrayList<Localizable<Utility>>();

	static {
		for (Utility policy : Utility.values()) {
			String name = policy.name();
			UTILITIES.add(new Localizable<Utility>("system.settings.utilities.utility."+name, policy));
		}
	}
	
	
    @SetupRender
    void setupRender() {
    	// The select model is a plain field rather than a persisted one, so it must be rebuilt on
    	// every render.
    	utilities = new LocalizableSelectModel<Utility>(UTILITIES, false);
        // A null utility marks a first visit or a visit after page reset. Only then are the
        // defaults filled in, so values the user entered before are kept.
        if (utility == null) {
        	utility = Utility.PING;
        	maxHops = 5;
        	probeWait = 10;
        	port = 80;
        }
    }
    
    @OnEvent(value = EventConstants.VALIDATE, component = "pingHost")
	void validatePingHost(String host) {
		validateHost(host);
	}
	
	
	/**
	 * AddressValidator decides what counts as a host or address. A failure is recorded as an error
	 * on a form field, which blocks the success event.
	 */
	private void validateHost(String host) {
		if (!AddressValidator.isHostOrAddress(host))
			addError("pingHost", "common.error.invalidHost");
	}

	@Environmental
	private ValidationTracker _tracker;

	@Inject
	private ComponentResources _componentResources;

	private void addError(String componentId, String key) {
		// The embedded component with the given id is cast to Field so the tracker can attach the
		// message to it. The message text comes from the page catalog key.
		_tracker.recordError((Field) _componentResources.getEmbeddedComponent(componentId), messages.get(key));
	}

	@OnEvent(value = EventConstants.VALIDATE, component = "traceRouteHost")
	void validateTraceRouteHost(String host) {
		validateHost(host);
	}
	
	@OnEvent(value = EventConstants.VALIDATE, component = "checkPortHost")
	void validateCheckPortHost(String host) {
		validateHost(host);
	}
	
	@OnEvent(value = EventConstants.VALIDATE, component = "port")
	void validatePort(int port) {
		if (!AddressValidator.isValidPort(port))
			addError("port", "common.error.invalidPort");
	}


	/**
	 * Not persisted, so it holds a value only within the form submission. It is set by the "clear"
	 * or "run" selected handler and read by runCommand.
	 */
	private Action action;
	
	@OnEvent(value = EventConstants.SELECTED, component = "clear")
	void onSelectedFromClear() {
		action = Action.CLEAR;
	}
	
	@OnEvent(value = EventConstants.SELECTED, component = "run")
	void onSelectedFromRun() {
		action = Action.RUN;
	}
	

	
	
	@OnEvent(value = EventConstants.SUCCESS)
	void runCommand() {
		try {		
			// CLEAR empties the output without running anything. Otherwise any failure becomes the
			// output text. For example, a DNS lookup of a name that does not resolve throws
			// UnknownHostException and shows the localized noAddresses message.
			output = action == Action.CLEAR ? "" : execute();
		} catch (UnknownHostException e) {
			output = messages.get("common.error.noAddresses");
		} catch (Exception e) {
			output = e.getMessage();
		}
		// Only the output zone is re-rendered, so the input fields keep what the user typed.
		ajaxResponseRenderer.addRender(outputZone);
	}

	private String execute() throws Exception {
		// Dispatches on the session-persisted utility. The host, port and count fields it reads
		// were filled in by the form submission.
		switch (utility) {
		case PING:
			return NetworkUtils.pingHost(host);
		case TRACE_ROUTE:
			// The numeric settings are passed as strings. With the defaults, this is maxHops "5"
			// and probeWait "10".
			return LinuxUtils.runTraceroute(Integer.toString(maxHops), host, Integer.toString(probeWait));
		case DNS_LOOKUP:
			return InetAddress.getByName(host).getHostAddress();
		case CHECK_PORT:
			if (SocketUtil.isOpenTracked(host, port))
				return messages.get("system.settings.utilities.checkPort.status.success");
			else
				return messages.get("system.settings.utilities.checkPort.status.failure");
		// Unreachable with the four current constants; it would apply only to a new constant.
		default: 
			return "";
		}
	}

	
	/**
	 * DNS_LOOKUP falls to the default and shares the host-only block with PING, since it also
	 * needs just a host.
	 */
	public Block getUtilityBlock() {
		switch (utility) {
		case PING: return hostBlock;
		case TRACE_ROUTE: return traceRouteBlock;
		case CHECK_PORT: return checkPortBlock;
		default: return hostBlock;			
		}
	}

	
	@OnEvent(value = EventConstants.VALUE_CHANGED, component = "utility")
	void onUtilityChanged(Utility utility) {
		// Only for Ajax requests: the output is cleared and both zones are re-rendered, so the
		// input block matches the newly chosen utility.
		if (request.isXHR()) {
			output = "";
			ajaxResponseRenderer.addRender(inputsZone).addRender(outputZone);
		}
	}
    
	@PageReset
	void onPageReset() {
		_componentResources.discardPersistentFieldChanges();
	}

}
