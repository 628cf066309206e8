/*
 * Finishes a browser sign-in by turning the returned interaction code into a logged-in web admin
 * session. A missing interaction_code query parameter is treated as a failure, and its error and
 * error_description parameters become the message. Otherwise the code verifier that OktaLogin
 * saved in the session under "codeVerifier" is exchanged, together with the code, through the
 * injected service under the web admin policy. The resulting user is validated by AccessManager,
 * its attributes are logged, and the browser is sent to "/". Every failure path sets errorMessage
 * first and then calls sendRedirect, which passes that message to /login.do through the session.
 */
package com.ralreza.web.tapestry.pages.login;

import com.ralreza.auth.okta.OktaUser;
import com.ralreza.auth.okta.OktaPolicy;
import com.ralreza.auth.okta.OktaPolicyManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.services.OktaService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tapestry5.EventContext;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.ioc.annotations.Inject;

public class OktaCallback
{
    @Inject
    private HttpServletRequest _request;
    
    @Inject
    private HttpServletResponse _response;
    
    /** Most recent error message. */
    @Property
    private String errorMessage;
    
    @Inject
    private OktaService _oktaService;
    
    @OnEvent("activate")
    protected Objects onActivate(EventContext eventContext)
    {
    	// Absent and empty codes both take the failure branch.
    	final String interactionCode = _request.getParameter("interaction_code");
        
        if (StringUtils.isEmpty(interactionCode))
        {
        	String error = _request.getParameter("error");
	        String errorDescription = _request.getParameter("error_description");
	        // If the provider sent neither parameter, the message reads "null : null", because
	        // string concatenation renders null as "null".
	        errorMessage = error + " : " + errorDescription;
            LogUtils.sinkFor(true).info("OKTA_INTERACTION_CODE_MISSING");
            sendRedirect();
        }
        else
        {
        	final HttpSession session = _request.getSession();
            // A LoginException from the exchange or the validation keeps its message without
            // logging. Any other exception is also logged as severe before the redirect.
            try
            {
		        // This is null if the session was created by this request or if OktaLogin never
		        // stored a verifier, and it is passed on as null.
		        final String codeVerifier = (String) session.getAttribute("codeVerifier");
		        final OktaPolicy okPolicy = OktaPolicyManager.getInstance()
		        		.getWebAdminOktaPolicy();

                final OktaUser u = _oktaService.logUser(interactionCode, codeVerifier, okPolicy);
                AccessManager.getInstance().validateLogin(u, u.getUsername(), ConnectionInterface.WEB_ADMIN, 
                		session.getId(), HttpUtil.getClientIp(_request), _request.getRemotePort(), true);
                
                final Map<String, String> nameValues = new LinkedHashMap<>();
                // LinkedHashMap keeps the order of the attribute names. String.valueOf turns null
                // attribute values into "null".
                u.getAttributeNames().forEach(n -> nameValues.put(n, String.valueOf(u.getAttribute(n))));
                
                LogUtils.sinkFor(true).info("OKTA_CALLBACK_LOGIN",
                		new String[] { u.getUsername(), StringUtils.formatDifferences(nameValues, nameValues) });
                _response.setContentType("text/html");
            	_response.sendRedirect("/");
		    }
            catch (LoginException e)
            {
                errorMessage = e.getMessage();
                sendRedirect();
            }
		    catch (Exception e)
		    {
                errorMessage = e.getMessage();
                LogUtils.sinkFor(true).severe("OKTA_CALLBACK_ERROR", e);
                sendRedirect();
            }
        }
        
        return null;
    }
    
    /**
     * Sends login error by redirect to /login.do.
     */
    private void sendRedirect()
    {
        try
        {
        	// The session attribute "error" carries errorMessage, so callers must assign
        	// errorMessage before calling.
        	_request.getSession().setAttribute("error", errorMessage);
			_response.setContentType("text/html");
			_response.sendRedirect("/login.do");
		}
        catch (IOException e)
        {
			// If the redirect fails, no redirect is sent and errorMessage is replaced by the I/O
			// failure text.
			errorMessage = e.getMessage();
		}
    }
}
