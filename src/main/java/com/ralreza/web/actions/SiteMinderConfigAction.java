package com.ralreza.web.actions;

import com.ralreza.auth.siteminder.SiteMinderManager;
import com.ralreza.auth.siteminder.SiteMinderPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for writing SiteMinder agent config data to the browser
 */
public class SiteMinderConfigAction extends Action {

	/**
	 * Retrieves the appropriate SiteMinder agent config data for a given policy
	 * and writes the data to response stream.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	@Override
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// If we can't get data then a single error is returned to user
		byte[] siteMinderAgentData = null;
		String referenceName = request.getParameter("policy");
		SiteMinderManager siteMinderManager = SiteMinderManager.getInstance();
		SiteMinderPolicy policy = null;
		// A missing or empty policy parameter falls back to the default policy.
		if(StringUtils.isEmpty(referenceName)) {
			policy = siteMinderManager.getSharedPolicy();
		} else {
			policy = siteMinderManager.getSiteMinderPolicy(referenceName);
		}
		// Failures are written into the body as plain text rather than as an error page, so the
		// response is always a text download.
		if (policy == null) {
			String errorMsg = WebUtils.lookupMessage("siteminder.problem.accessing.policy");
			siteMinderAgentData = errorMsg.getBytes("UTF-8");
		} else {
			siteMinderAgentData = policy.getSmHostConfig();

			// An empty host configuration is handled the same as a missing one.
			if (siteMinderAgentData == null || siteMinderAgentData.length == 0) {
				// Bundled SiteMinder Agent configuration data is null
				siteMinderAgentData = WebUtils.lookupMessage("siteminder.sm.host.not.found").getBytes("UTF-8");
			}
		}
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		WebUtils.streamToBrowser(siteMinderAgentData, response, errors, "text/plain");
		// null because the response has already been written; Struts must not forward.
		return null;
	}
}
