/*
 * Moves WS-Addressing settings between a WSAddressing task and its Struts form, and validates the
 * form on save. populateTask copies each task setting into the form, joining the allowed
 * destination and reply address lists one per line, then fills the listener policy dropdown.
 * saveTask applies the form to the task according to the selected WsaMode, and records most
 * invalid fields as ActionErrors so the bad value never reaches the task. It then calls the
 * superclass save, and refills the dropdown when errors were collected. Address entries are split
 * and each is checked as a regular expression by parseAddresses.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.WSAddressing;
import com.ralreza.server.process.task.WSAddressing.WsaMode;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskWsaForm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Action class for {@link TaskWsaForm} for assisting with the editing of {@link WSAddressing} tasks.
 *
 */
public final class TaskWsaAction extends AbstractTaskAction {

    /**
     * The form and errors are not used here; the new task gets its values later through saveTask.
     */
    protected AbstractTask createTask(TaskForm taskForm, ActionErrors errors) {
        return new WSAddressing();
    }

    protected void populateTask(TaskForm fm, ActionErrors errors, HttpServletRequest request, AbstractTask task) {
        final TaskWsaForm form = (TaskWsaForm) fm;
        final WSAddressing addressing = (WSAddressing) task;
        // Each address is followed by a newline so the form's text area shows one address per
        // line.
        StringBuilder destAddresses = new StringBuilder();
        StringBuilder replyAddresses = new StringBuilder();

        if (addressing != null) {
            final int asyncTimeout = addressing.getAsynchronousTimeoutSecs();
            form.setMode(addressing.getMode().name());
            form.setRequiresWsa(addressing.isRequireWSAddressing());
            form.setAllowAnonymous(addressing.isAllowAnonymous());
            form.setRouteToDestination(addressing.isRouteToDestination());
            form.setWsaAction(addressing.getAction());
            form.setAsynchronousMessagingEnabled(addressing.isAsynchronousMessagingEnabled());
            form.setUseListenerPolicy(addressing.isUseListenerPolicy());
            form.setListenerPolicy(addressing.getListenerPolicy());
            form.setReplyProtocol(addressing.getReplyProtocol());
            form.setReplyHost(addressing.getReplyHost());
            form.setReplyPort(addressing.getReplyPort());
            // A stored timeout of zero stands for "no asynchronous timeout", so the checkbox is
            // derived from it; saveTask writes 0 back when the box is cleared.
            form.setUseAsynchronousTimeout(asyncTimeout != 0);
            form.setAsynchronousTimeoutSecs(asyncTimeout);
            form.setUseDatabasePolicy(addressing.isUseDatabasePolicy());
            form.setDatabasePolicy(addressing.getDatabasePolicy());

            for (String desiredAddress : addressing.getAllowedDestinationAddresses()) {
                destAddresses.append(desiredAddress);
                destAddresses.append('\n');
            }
            for (String desiredAddress : addressing.getAllowedReplyAddresses()) {
                replyAddresses.append(desiredAddress);
                replyAddresses.append('\n');
            }

            // The trim drops the newline left after the last entry, so ["a", "b"] becomes "a\nb"
            // rather than "a\nb\n".
            form.setAllowedDestinationAddresses(destAddresses.toString().trim());
            form.setAllowedReplyAddresses(replyAddresses.toString().trim());

            // The dropdown is only filled when a task exists; with a null task the form is left
            // unchanged.
            populateDropdowns(form);
        }
    }

    /**
     * Loads the listener policies into the form and clears the listener-policy choice when the
     * list is empty, so the form never shows that option selected with nothing to pick.
     */
    private void populateDropdowns(TaskWsaForm form) {
        List policies = WsdlPolicyNewSetServerPolicyAction.getListenerPolicies();
        form.setListenerPolicies(policies);
        if (policies.isEmpty()) {
            form.setUseListenerPolicy(false);
        }
    }

    protected void saveTask(TaskForm fm, ActionErrors errors, HttpServletRequest request, TaskList tl, AbstractTask task) throws Exception {
        final TaskWsaForm form = (TaskWsaForm) fm;
        final WSAddressing addressing = (WSAddressing) task;

        if (addressing != null) {
            // The form's mode string must match a WsaMode constant name exactly, or valueOf throws
            // IllegalArgumentException, which is not caught here.
            WsaMode mode = WsaMode.valueOf(form.getMode());
            addressing.setMode(mode);
            if (mode == WsaMode.ROUTE) {
                boolean asyncMsgEnabled = form.isAsynchronousMessagingEnabled();

                // A null result means an entry failed or the list was empty; the task then keeps
                // its previous destination list while the error is reported.
                List<String> destAddresses = parseAddresses(form.getAllowedDestinationAddresses(), "allowedDestinationAddresses", errors);
                addressing.setRequireWSAddressing(form.isRequiresWsa());
                addressing.setAllowAnonymous(form.isAllowAnonymous());
                addressing.setAsynchronousMessagingEnabled(asyncMsgEnabled);
                if (destAddresses != null)
                    addressing.setAllowedDestinationAddresses(destAddresses);

                // Reply addresses, reply endpoint, listener policy and timeout are only read and
                // validated when asynchronous messaging is on; otherwise the task keeps its
                // earlier values for them.
                if (asyncMsgEnabled) {
                    boolean useListenerPolicy = form.isUseListenerPolicy();
                    List<String> replyAddresses = parseAddresses(form.getAllowedReplyAddresses(), "allowedReplyAddresses", errors);
                    if (replyAddresses != null) {
                        addressing.setAllowedReplyAddresses(replyAddresses);
                    }
                    addressing.setUseListenerPolicy(useListenerPolicy);

                    // Only one source of reply endpoint is validated: either the listener policy
                    // or the explicit protocol, host and port.
                    if (useListenerPolicy) {
                        setListenerPolicy(errors, form, addressing);
                    } else {
                        String host = form.getReplyHost();
                        int port = form.getReplyPort();
                        addressing.setReplyProtocol(form.getReplyProtocol());
                        setReplyHost(errors, addressing, host);
                        setReplyPort(errors, addressing, port);
                    }

                    if (form.isUseAsynchronousTimeout()) {
                        // Values of 1 or more are stored; any other value adds an error and leaves
                        // the task's timeout unchanged.
                        setAsynchronousTimeout(errors, addressing, form.getAsynchronousTimeoutSecs());
                    } else {
                        addressing.setAsynchronousTimeoutSecs(0);
                    }
                }
            } else if (mode == WsaMode.ADD) {
                String wsaAction = form.getWsaAction();
                if (StringUtils.isEmpty(wsaAction)) {
                    errors.add("wsaAction", new ActionMessage("common.error.required"));
                } else {
                    try {
                        if (new URI(wsaAction).isAbsolute()) {
                            addressing.setAction(wsaAction);
                        } else {
                            errors.add("wsaAction", new ActionMessage("taskWsa.error.absoluteUriRequired"));
                        }
                    } catch (URISyntaxException e) {
                        WebUtils.addError(errors, "wsaAction", e);
                    }
                }
            }

            // The route-to-destination flag is saved for every mode except ADD.
            if (mode != WsaMode.ADD) {
                addressing.setRouteToDestination(form.isRouteToDestination());
            }

            // The database policy applies in ASYNC_RESPONSE mode, and in ROUTE mode only when
            // asynchronous messaging is enabled.
            if ((mode == WsaMode.ROUTE && form.isAsynchronousMessagingEnabled()) ||
                mode == WsaMode.ASYNC_RESPONSE) {
                addressing.setUseDatabasePolicy(form.isUseDatabasePolicy());
                if (form.isUseDatabasePolicy()) {
                    if (StringUtils.isEmpty(form.getDatabasePolicy())) {
                        errors.add("databasePolicy", new ActionMessage("common.error.required"));
                    } else {
                        addressing.setDatabasePolicy(form.getDatabasePolicy());
                    }
                }
            }
        }

        // The superclass save is called whether or not errors were collected above.
        super.saveTask(form, errors, request, tl, task);

        // The dropdown is reloaded only when errors exist, so the form shown again for correction
        // still has its policy choices.
        if (!errors.isEmpty()) populateDropdowns(form);
    }

    private void setAsynchronousTimeout(ActionErrors errors, WSAddressing t, int secsVal) throws ValidationException {
        if (secsVal > 0) {
            t.setAsynchronousTimeoutSecs(secsVal);
        } else {
            errors.add("asynchronousTimeoutSecs", new ActionMessage("common.error.positiveInt"));
        }
    }

    /**
     * An invalid port is passed as the message argument, so the error text can show the rejected
     * value.
     */
    private void setReplyPort(ActionErrors errors, WSAddressing t, int port) {
        if (!AddressValidator.isValidPort(port))
            errors.add("replyPort", new ActionMessage("taskWsa.error.invalidPort", port));
        else
            t.setReplyPort(port);
    }

    private void setReplyHost(ActionErrors errors, WSAddressing t, String replyHost) {
        // A blank value, or one that is neither a host name nor an address, is rejected and the
        // task keeps its earlier host.
        if (StringUtils.isBlank(replyHost) || !AddressValidator.isHostOrAddress(replyHost)) {
            errors.add("replyHost", new ActionMessage("taskWsa.error.invalidHost", replyHost));
        } else {
            t.setReplyHost(replyHost);
        }
    }

    private void setListenerPolicy(ActionErrors errors, TaskWsaForm form, WSAddressing t) {
        if (StringUtils.isEmpty(form.getListenerPolicy()))
            errors.add("listenerPolicy", new ActionMessage("common.error.required"));
        else {
            t.setListenerPolicy(form.getListenerPolicy());
        }
    }

    /**
     * Splits the text on spaces, commas, tabs and newlines, and keeps each token that compiles as
     * a regular expression. It returns the list only when no token failed and at least one
     * remains; otherwise it adds errors and returns null. For example, "a.*, b" gives ["a.*",
     * "b"], "a(" gives a syntax error and null, and an empty value gives a required error and
     * null.
     */
    private static List<String> parseAddresses(String value, String field, ActionErrors errors) {
        List<String> ret = new ArrayList<String>();
        boolean nothingFailed = true;

        if (!StringUtils.isEmpty(value)) {
            StringTokenizer toker = new StringTokenizer(value, " ,\t\n");
            while (toker.hasMoreTokens()) {
                String part = toker.nextToken().trim();
                if (StringUtils.isEmpty(part)) continue; // shouldn't be possible, but if so just ignore it
                try {
                    Pattern.compile(part); // make sure it's a valid pattern
                    ret.add(part);
                } catch (PatternSyntaxException e) {
                    WebUtils.addError(errors, field, e);
                    // Parsing continues after a failure, so each invalid pattern gets its own
                    // error.
                    nothingFailed = false;
                }
            }
        }

        // The required error is added only when nothing failed, so input made up only of invalid
        // patterns reports syntax errors rather than "required".
        if (nothingFailed && ret.size() == 0) {
            errors.add(field, new ActionMessage("common.error.required"));
            nothingFailed = false;
        }

        return nothingFailed ? ret : null;
    }

    /**
     * Delegates unchanged to the superclass.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return super.execute(mapping, form, request, response);
    }
}
