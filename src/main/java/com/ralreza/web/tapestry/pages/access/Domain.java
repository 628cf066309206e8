/*
 * Page event handlers that save a user's domain or locale choice and answer with a plain-text
 * body: empty on success, otherwise the message of the exception caught. onSaveDomain stores the
 * domain name in the session context. onSaveLocale puts the locale in the HTTP session. In both,
 * when the current user is a UserPolicy, the new value is also written to the stored user policy,
 * but only when it differs from what is already there.
 */
package com.ralreza.web.tapestry.pages.access;

import com.ralreza.server.ManagerException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.Locale;

import org.apache.tapestry5.annotations.RequestParameter;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.RequestGlobals;
import org.apache.tapestry5.util.TextStreamResponse;

public class Domain {
	@Inject
	private RequestGlobals _requestGlobals;
	
	Object onSaveDomain(@RequestParameter("param") String domainName) {
		
		String message = "";
		try {
			AccessManager accessManager = AccessManager.getInstance();
			SessionContext sessionContext = accessManager.getCurrentSession();
			AccessUser user = sessionContext.getUser();

			// A null parameter leaves the session's current domain in place, but that domain is
			// still compared and possibly written below.
			if (domainName != null)
				sessionContext.setDomainName(domainName);

			if (user instanceof UserPolicy) {
				UserPolicy userPolicy = accessManager.getUserPolicy(user.getUsername());

				// The session domain is compared with the policy fetched by username, so choosing
				// the domain already stored causes no update.
				if (!sessionContext.getDomainName().equals(userPolicy.getActiveDomainName())) {
					user.setActiveDomainName(sessionContext.getDomainName());
					
					try {
						accessManager.modifyUserPolicy((UserPolicy) user);
					} catch (ManagerException e) {
						// The session domain has already changed at this point, so a failed policy
						// update is reported while the session keeps the new value.
						message = e.getMessage();
					}
				}
			}
		} catch (Exception e) {
			message = e.getMessage();
		}

		return new TextStreamResponse("text/plain", message);
	}
	
	@SuppressWarnings("deprecation")
	Object onSaveLocale(@RequestParameter("param") String localeTag) {
		
		String message = "";
		try {
			// A null or empty tag does nothing and returns an empty body; a tag such as "de-DE" is
			// parsed into a Locale.
			if (!StringUtils.isEmpty(localeTag)) {
				Locale locale = Locale.forLanguageTag(localeTag);
				if (locale != null) {
					// The session locale is set before the policy is updated, so a
					// ManagerException from the update leaves the session locale changed.
					WebUtils.setLocale(locale, _requestGlobals.getHTTPServletRequest().getSession());
				
					try {
						saveLocaleToUserPolicy(locale);
					} catch(ManagerException e) {
						message = e.getMessage();
					}
				}
			}
		} catch (Exception e) {
			message = e.getMessage();
		}

		return new TextStreamResponse("text/plain", message);
	}
	
	private void saveLocaleToUserPolicy(Locale locale) throws ManagerException {
		
		AccessManager accessMgr = AccessManager.getInstance();
		AccessUser user = accessMgr.getCurrentSession().getUser();
		
		if (user instanceof UserPolicy) {
			UserPolicy policy = (UserPolicy)user;
			
			// Only users that are UserPolicy instances keep a stored locale; an unchanged locale
			// skips the modifyUserPolicy call.
			if (!locale.equals(policy.getActiveLocale())) {
				policy.setActiveLocale(locale);
				accessMgr.modifyUserPolicy(policy);
			}
		}
	}
}
