package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.ssh.KnownHost;
import com.ralreza.server.security.ssh.KnownHosts;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.KnownHostsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * <b>{@link Action} implementation for the {@link KnownHosts} UI pages</b><br/>
 *
 * @see KnownHostsForm
 */
public class KnownHostsAction extends Action {

  /**
   * Perform the requested action
   *
   * @param mapping
   *          (in) The {@link ActionMapping} used to select this instance
   * @param form
   *          (in) The {@link ActionForm} (optional) for this request
   * @param request
   *          (in) The HTTP request we are processing
   * @param response
   *          (in) The HTTP response we are creating
   *
   * @return the {@link ActionForward} instance describing where and how control
   *         should be forwarded
   *
   * @throws Exception
   *           if an unhandled errors occured
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    KnownHostsForm knownHostsForm = (KnownHostsForm) form;
    ActionErrors errors = WebUtils.getOrCreateErrors(request);
    ActionMessages messages = WebUtils.getOrCreateMessages(request);

    String command = mapping.getParameter();

    KnownHosts knownHosts = SshKeyManager.getInstance().getKnownHosts(knownHostsForm.getName());

    if ("save".equals(command) || "apply".equals(command)) {
      save(knownHostsForm, knownHosts, errors, messages);
    } else if ("create".equals(command)) {
      // Same as save; add or modify is chosen by the form's new flag.
      save(knownHostsForm, knownHosts, errors, messages);
    } else if ("new".equals(command)) {
      // Only flags the form and drops the rows of an earlier page, so no selection is loaded and
      // rows get no hosts.
      knownHostsForm.setNew(true);
      knownHostsForm.setList(null);
    } else {
      populateForm(knownHostsForm, knownHosts);
    }

    // Rebuilt after every command, so the rows are filled for any forward, including after a
    // failed save.
    populateDropdown(knownHostsForm, knownHosts);

    return WebUtils.findForward(request, mapping, errors);
  }

  private void populateForm(KnownHostsForm form, KnownHosts knownHosts) {
    if (!form.isNew()) {
      List<KnownHost> list = knownHosts.getKnownHosts();
      String[] selected = new String[list.size()];
      for (int i = 0; i < selected.length; i++) {
        KnownHost host = list.get(i);
        selected[i] = host.getSshKey();
      }
      form.setSelected(selected);
    }
  }

  private void populateDropdown(KnownHostsForm form, KnownHosts knownHosts) {
    Map _names = new HashMap();
    if (!form.isNew()) {
      for (KnownHost knownHost : knownHosts.getKnownHosts()) {
        String host = knownHost.getHost();
        _names.put(knownHost.getSshKey(), host);
      }
    } else if (form.getList() != null) {
      for (KnownHost knownHost : form.getList()) {
        _names.put(knownHost.getSshKey(), knownHost.getHost());
      }
    }

    SshKey[] keys = SshKeyManager.getInstance().getSshKeys();
    List list = new ArrayList();
    for (SshKey key : keys) {
      // Only public keys are offered; each row carries the stored or posted host for that key, or
      // none.
      if (!key.isPrivate()) {
        KnownHost knownHost = new KnownHost();
        String referenceName = key.getReferenceName();
        knownHost.setSshKey(referenceName);
        if (_names.containsKey(referenceName)) {
          knownHost.setHost((String) _names.get(referenceName));
        }

        list.add(knownHost);

      }
    }
    // Paging runs on the full list of public keys, by the sshKey property.
    list = form.getPager().apply(list, KnownHost.class, "sshKey", "sshKey");
    form.setList(list);
  }

  private void save(KnownHostsForm form, KnownHosts knownHosts, ActionErrors errors,
      ActionMessages messages) {

    String name = form.getName();
    WebUtils.validateDisplayName(errors, name);

    String[] selected = form.getSelected();
    // An empty selection is an error, so a known-hosts set is never stored with no entries.
    if (selected == null || selected.length == 0) {
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.nothingSelected"));
    }

    KnownHosts newKnownHosts = knownHosts;
    // Build root object from form data
    if (errors.isEmpty() && form.isNew()) {
      // Create new instance
      newKnownHosts = new KnownHosts();

      // Set reference and display name
      try {
        // Reference and display name share the form name; a rejected name becomes an error on the
        // name field.
        newKnownHosts.setReferenceName(name);
        newKnownHosts.setDisplayName(name);
      } catch (ValidationException e) {
        // Add reported error
        errors.add("name", new ActionMessage("common.msg", e.getMessage()));
      }

    }

    // Unless the form is new, this is the looked-up instance, edited in place before the check
    // below decides whether to store it.
    if (newKnownHosts != null) {
      Map _names = new HashMap();
      // Hosts come from the rows posted with the page, keyed by key reference name; a selected key
      // without a row gets a null host and so the required error.
      for (KnownHost knownHost : form.getList()) {
        String host = knownHost.getHost();
        _names.put(knownHost.getSshKey(), host);
      }

      if (selected != null) {
        List list = new ArrayList(selected.length);
        for (String s : selected) {
          KnownHost knownHost = new KnownHost();
          knownHost.setSshKey(s);
          String host = (String) _names.get(s);
          if (StringUtils.isEmpty((CharSequence) host)) {
            // Errors are keyed by the key reference name so each can be tied to its row; that key
            // is left out of the list.
            errors.add(s, new ActionMessage("common.error.required"));
          } else if (!AddressValidator.isHostOrAddress(host)) {
            errors.add(s, new ActionMessage("common.error.invalidHost"));
          } else {
            knownHost.setHost(host);
            list.add(knownHost);
          }
        }

        newKnownHosts.setKnownHosts(list);
      }
    }

    // Save instance values
    if (errors.isEmpty()) {
      SshKeyManager manager = SshKeyManager.getInstance();
      try {
        // Any error collected above, even one bad host, blocks both add and modify; only a modify
        // reports success.
        if (form.isNew()) {
          manager.addKnownHosts(newKnownHosts);
        } else {
          // Update the associated instance
          manager.modifyKnownHosts(newKnownHosts);

          // Report success
          messages.add(ActionMessages.GLOBAL_MESSAGE,
              new ActionMessage("knownHosts.saveSucceeded"));
        }
      } catch (ManagerException ex) {
        // Add reported error
        errors.add(ActionMessages.GLOBAL_MESSAGE,
            new ActionMessage("common.msg", ex.getMessage()));
      }
    }
  }
}
