/*
 * Handles the domain list page, with the mapping parameter choosing between creating domains,
 * deleting selected domains, or building the list. Create splits the form's text area into one
 * domain per line and adds a policy for each line. Lines that fail are written back into the form
 * so the user can edit them. Delete removes each selected domain and collects failures as global
 * errors. Only the list branch fills the form's rows, and it marks "Default" and the current
 * session's own domain as read-only. A static helper gives the same names sorted for dropdowns
 * elsewhere.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.DomainListForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The action to show the domain list.
 */
public class DomainListAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		DomainListForm dlf = (DomainListForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		AccessManager am = AccessManager.getInstance();
		DomainPolicy[] dps = am.getDomainPolicies();
		
		// The struts-config mapping parameter names the task, so one class serves several URLs;
		// any unknown or missing value falls through to listing.
		String task = mapping.getParameter();
		if ("create".equals(task)) {
			
			create(dlf, errors, request);
			
		} else if ("delete".equals(task)) {
			
			delete(dlf, am, errors, request);
			
		} else {
			
			populateList(dlf, dps, errors, am);
		}
		
		return WebUtils.findForward(request, mapping, errors);
	}
	
	/** Populate list. */
	private void populateList(DomainListForm dlf, DomainPolicy[] dps, ActionErrors errors, AccessManager am) {
		List<DomainListForm.Domain> list = new ArrayList<DomainListForm.Domain>(dps.length);
		// Without a current session, sessionDomainName stays null, and only "Default" ends up
		// read-only, because refName.equals(null) is false.
		SessionContext session = am.getCurrentSession();
		String sessionDomainName = null;
		if (session!=null)
			sessionDomainName = session.getDomainName();
		
		for (DomainPolicy dp : dps) {
			DomainListForm.Domain d = new DomainListForm.Domain();
			String refName = dp.getReferenceName();
			d.setName(refName);
			// For example, with a session in domain "sales", both the "Default" and "sales" rows
			// are read-only, so the page can keep users from removing the built-in domain or their
			// own.
			d.setReadOnly("Default".equals(refName) || refName.equals(sessionDomainName));
			list.add(d);
		}
		
		// Rows are sorted by their name bean property after building, so their order does not
		// depend on the array order from the AccessManager.
		WebUtils.sortByProperty(list, DomainListForm.Domain.class, "name", true);
		dlf.setList(list);
		
		// clear the newDomainList if there are no errors
		if (errors.isEmpty())
			dlf.setNewDomains(null);
	}
	
	/** Create. */
	private void create(DomainListForm dlf, ActionErrors errors, HttpServletRequest request) {
		// check newDomains
		if (StringUtils.isBlank(dlf.getNewDomains())) {
			errors.add("newDomains", new ActionMessage("common.error.required"));
			return;
		}
		
		AccessManager am = AccessManager.getInstance();
		// tokenize using the either the new line or the carriage return (or both)
		StringTokenizer st = new StringTokenizer(dlf.getNewDomains(), "\n\r", false);
		StringBuilder sb = new StringBuilder();
		// StringTokenizer treats "\r" and "\n" as separate delimiters and returns no empty tokens,
		// so "a\r\n\r\nb" yields just "a" and "b". Tokens are not trimmed.
		while (st.hasMoreTokens()) {
			String domain = st.nextToken();
			DomainPolicy dp = new DomainPolicy();
			try {
				dp.setReferenceName(domain);
				dp.setDisplayName(domain);
				am.addDomainPolicy(dp);
			} catch (ManagerException | ValidationException e) {
				errors.add("newDomains", new ActionMessage("common.msg", e.getMessage()));
				// Only failed names are collected, one per line. If the input "a\nb" succeeds for
				// a but fails for b, the text area afterwards holds "b\n".
				sb.append(domain).append("\n");
			}
		}
		
		dlf.setNewDomains(sb.toString());
		
		// Runs even when some lines failed, since earlier lines may already have been stored.
		WebUtils.updateDomainList(request);
	}
	
	/** Delete. */
	private void delete(DomainListForm dlf, AccessManager am, ActionErrors errors, HttpServletRequest request) {
		for (int i=0; i<dlf.getSelected().length; i++) {
			// The lookup result is dereferenced inside the try, so any exception from it or from
			// the removal becomes a global error, and the loop goes on with the next selection.
			DomainPolicy dpi = am.getDomainPolicy(dlf.getSelected()[i]);
			try {
				am.removeDomainPolicy(dpi.getReferenceName());
			} catch (Exception e) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("domainList.error.delete", e.getMessage()));
			}
		}
		
		WebUtils.updateDomainList(request);
	}
	
	/**
	 * @return the sorted list of domain names.
	 */
	public static List<String> getDomainPolicyDropdown() {
		DomainPolicy[] domains = AccessManager.getInstance().getDomainPolicies();
		
		List<String> l = new ArrayList<String>();
		for (DomainPolicy domainPolicy : domains) {
			l.add(domainPolicy.getReferenceName());
		}
		// Sorts the plain names with NaturalOrderComparator.NATURAL, unlike populateList, which
		// sorts form beans by property.
		Collections.sort(l, NaturalOrderComparator.NATURAL);
		return l;
	}
}
