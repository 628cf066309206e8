/*
 * Starts the sign-in interaction and renders the sign-in widget. During setupRender, when a web
 * admin policy exists, it builds the absolute URL of the OktaCallback page as the redirect target.
 * It then asks the injected service for an interaction context and a widget configuration, and
 * both are kept in session-persisted fields. In afterRender it imports the stylesheets, stores the
 * context's code verifier in the session for OktaCallback, and starts the widget module with the
 * configuration.
 */
package com.ralreza.web.tapestry.pages.login;

import com.ralreza.auth.okta.OktaInteractContext;
import com.ralreza.auth.okta.OktaPolicy;
import com.ralreza.auth.okta.OktaPolicyManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.services.OktaService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.tapestry5.Asset;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Path;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.json.JSONObject;
import org.apache.tapestry5.services.PageRenderLinkSource;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.services.javascript.StylesheetLink;

public class OktaLogin
{
    @Inject
    private HttpServletRequest request;

    @Inject
    @Path("META-INF/assets/okta-signin-widget/css/okta-sign-in.min.css")
    private Asset oktaSignInCss;
    
    @Inject
    private OktaService _oktaService;
    
    @Environmental
    private JavaScriptSupport _javaScriptSupport;
    
    @Persist
    private OktaInteractContext _interactContext;
    
    @Persist
    private JSONObject _widgetConfig;
    
    @Inject
    private PageRenderLinkSource _pageRenderLinkSource;
    
    @SetupRender
    void setupRender()
    {
        final OktaPolicy okPolicy = OktaPolicyManager.getInstance()
        		.getWebAdminOktaPolicy();
        // With no policy nothing is started, and the persisted fields keep any values from an
        // earlier render, or stay null.
        if (okPolicy != null)
        {
	        try
	        {
	        	final String redirectUri = _pageRenderLinkSource.createPageRenderLink(
	        			OktaCallback.class).toAbsoluteURI();
	        	_interactContext = _oktaService.interact(okPolicy, redirectUri);
	        	_widgetConfig = _oktaService.getWidgetConfig(okPolicy, _interactContext, redirectUri);
	        }
	        catch (ProcessException e)
	        {
	        	// On failure the error is only logged, and the page still renders. The widget is
	        	// started only if a configuration from an earlier render is still persisted.
	        	WebUtils.log(e);
	        }
        }
    }
    
    @AfterRender
    void afterRender()
    {
        _javaScriptSupport.importStylesheet(new StylesheetLink("/includes/styles.css"));
        _javaScriptSupport.importStylesheet(oktaSignInCss);
        if (_widgetConfig != null)
        {
	        final HttpSession session = request.getSession();
	        // The verifier must be in the session before the widget runs, because OktaCallback
	        // reads it back under this same key to complete the exchange.
	        session.setAttribute("codeVerifier", _interactContext.getCodeVerifier());
	        _javaScriptSupport.require("fs/okta-signin-widget").with(_widgetConfig);
        }
    }
}
