/*
 * Renders the outer HTML skeleton of an admin page around the JSP body. doStartTag writes the html
 * element, a head with title, stylesheets, scripts and an optional doReload function, and the
 * opening body tag. doEndTag writes a no-access message when needed and a hidden help-path form,
 * then closes the document. Both methods ask WebUtils.canSkipPage with the same access flags, so
 * the evaluated values that doStartTag stores back into the fields are the ones doEndTag reuses.
 * The onload attribute is left out whenever the page is skipped.
 */
package com.ralreza.web.taglib;

import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.actions.HelpAction;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PageTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;

	public static final String JQUERY_ASSET_LOCATION = "/webadmin/assets/meta/zfb4b40ec/jquery/jquery-3.7.1.min.js";

	private static final String TEXT_HTML_CHARSET_UTF_8 = "text/html;charset=UTF-8";

	private String _bodyClass="main";
	private String _onLoad;
	private String _reloadUrl="";
	/**
	 * Kept as a string because doStartTag evaluates it as an expression before turning it into a
	 * boolean; _checkWriteAccess is converted once in its setter and never evaluated.
	 */
	private String _checkAccess="false"; 
	private boolean _checkWriteAccess = false;
	private String _title;
	
	/**	set class attribute for body tag */
	public void setBodyClass(String bodyClass) {
		_bodyClass = bodyClass;
	}

	/**	set JS call for onLoad attribute for body tag */
	public void setOnLoad(String onLoad) {
		_onLoad = onLoad;
	}

	public void setCheckWriteAccess(String checkWriteAccess) {
		_checkWriteAccess = TagUtils.toBoolean(checkWriteAccess);
	}
	
	/**	set check the page access  */
	public void setCheckAccess(String checkAccess) {
		_checkAccess = checkAccess;
	}

	/**	if the reloadUrl is populated, this will generate a doReload JS call, where needed */
	public void setReloadUrl(String reloadUrl) {
		_reloadUrl = reloadUrl;
	}

	/**	set specific title for page */
	public void setTitle(String title) {
		_title = title;
	}

	public int doStartTag() throws JspException {
	    JspWriter out;
		try{
			HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
			String ctx = request.getContextPath();
			// The evaluated values overwrite the fields, so addHead and doEndTag read the resolved
			// bodyClass, reloadUrl and checkAccess rather than the raw attribute text.
			_bodyClass = evaluateString("bodyClass", _bodyClass);
			_reloadUrl = evaluateString("reloadUrl", _reloadUrl);
			_checkAccess = evaluateString("checkAccess", _checkAccess); 
			ServletResponse response = pageContext.getResponse();
			// Set before any markup is printed, since content type and locale on a servlet
			// response only take effect before it is committed.
			response.setContentType(TEXT_HTML_CHARSET_UTF_8);
			response.setLocale(ResourceBundleWrapper.WEBADMIN.getLocale());
			out = this.pageContext.getOut();
			out.println("<html>");
			addHead(ctx, out);
			out.print("<body ");
			out.print(TagUtils.attribute("class",_bodyClass));
	    
			// Disable the On load Attribute if not able to access the page 
			if (!WebUtils.canSkipPage(TagUtils.toBoolean(_checkAccess),_checkWriteAccess)){
			    addOnLoadAttribute(request, out);
			}
			out.println(">");
		}
		catch (IOException e){
			e.printStackTrace();
			throw new JspException (e);
		}
		// The same canSkipPage test decides the result: SKIP_PAGE when access is denied, otherwise
		// the body is written straight through without buffering.
		return WebUtils.canSkipPage(TagUtils.toBoolean(_checkAccess),_checkWriteAccess) ? SKIP_PAGE : EVAL_BODY_INCLUDE;
	}


    /**
     * Builds the body onload value from the onLoad attribute. When the request attribute
     * updateDomainList is Boolean true, top.refreshDomains(); is put in front: onLoad "init()"
     * becomes "top.refreshDomains();init()", and with no onLoad the value is just the refresh
     * call. The attribute must be a Boolean or absent, since it is cast without a check.
     */
    public void addOnLoadAttribute(HttpServletRequest request, JspWriter out)
            throws IOException {
        String onLoad = _onLoad; 
        Boolean updateDomains = (Boolean)request.getAttribute("updateDomainList");
        if (updateDomains != null && updateDomains) {
            if (onLoad == null)
                onLoad = "";
            onLoad = "top.refreshDomains();" + onLoad;
        }
        out.print(TagUtils.attribute("onload", onLoad));
    }
	
	public void addHead(String ctx, JspWriter out) throws IOException, JspException{
		out.println("<head>");
		// The title attribute is evaluated on each call here instead of in doStartTag. When it
		// resolves to null, the ui.tl.page.title message is used.
		String title = evaluateString("title", _title);
		if (title == null) {
			title = WebUtils.lookupMessage("ui.tl.page.title");
		}
		out.println("<title>"+title+"</title>");
		addStylesheets(ctx, out);
		addScriptTags(ctx, out);   
		// doReload is emitted only for a non-empty reloadUrl, so a page that calls doReload()
		// needs that attribute set.
		if (!StringUtils.isEmpty(_reloadUrl)){
			out.println("<script type=\"text/javascript\">");
			out.println("function doReload() {");
			out.println("location.href='"+_reloadUrl+"'");
			out.println("}");
			out.println("</script>");
		}
		out.println("<meta http-equiv=\"pragma\" content=\"no-cache\"/>");
		out.println("</head>");
	}

    /**
     * Writes every script and widget style reference with the context path in front. jQuery is
     * loaded first because the jQuery plugins after it need it. The jqWidgets stylesheets come
     * before the widget scripts.
     */
    public void addScriptTags(String ctx, JspWriter out)
        throws IOException 
    {
		// JQuery
		out.println(TagUtils.getScriptTag(ctx + JQUERY_ASSET_LOCATION));
		
		// JS Utility API
		out.println(TagUtils.getScriptTag(ctx + "/scripts/jquery.i18n.properties-min-1.0.9.js"));
		out.println(TagUtils.getScriptTag(ctx + "/scripts/jquery.form.min.js"));
		out.println(TagUtils.getScriptTag(ctx + "/includes/fs-utils.js"));

        // CSS
        out.println(TagUtils.getLinkTag(ctx + "/jqwidgets/styles/jqx.base.css"));
        out.println(TagUtils.getLinkTag(ctx + "/jqwidgets/styles/jqx.fs-web.css"));
        // Additional CSS
        out.println(TagUtils.getLinkTag(ctx + "/css/fsWidgets.css"));

        // JQWidgets
        out.println(TagUtils.getScriptTag(ctx + "/jqwidgets/jqx-all.js"));
        out.println(TagUtils.getScriptTag(ctx + "/jqwidgets/jqxcore.js"));
        out.println(TagUtils.getScriptTag(ctx + "/jqwidgets/jqxnotification.js"));
        out.println(TagUtils.getScriptTag(ctx + "/jqwidgets/globalization/globalize.js"));
	}

	public void addStylesheets(String ctx, JspWriter out) throws IOException{
		out.println(TagUtils.getLinkTag(ctx + "/includes/styles.css"));
		
		out.write("<style type=\"text/css\">\n");
		out.write("<!--\n"); 
		String productStyleSheet = WebUtils.getProductStyleSheet();
		out.write("   @import \"/includes/");
		out.write(productStyleSheet);
		out.write("\";\n");
		out.write("-->\n");
		out.write("</style>\n");
		
	}

	/**
	 * Resolves an attribute through TagUtils.evaluate, passing the attribute name, this tag and
	 * its pageContext, and returns the result as a String.
	 */
	private String evaluateString(String value, String current) throws JspException{
		return TagUtils.evaluate(value, current, String.class, this, pageContext);
	}

	public int doEndTag() throws JspException {
	    JspWriter out;
		try {
			out = this.pageContext.getOut();
	        // Only skipped pages get the localized common.error.noAccess text, written where the
	        // body would have been.
	        if (WebUtils.canSkipPage(TagUtils.toBoolean(_checkAccess),_checkWriteAccess))
	            out.println(LocaleSupport.getLocalizedMessage(pageContext,"common.error.noAccess") );
			addContextSensitiveHelp(out);
			out.println("</body>");
			out.println("<head>");
			out.println("<meta http-equiv=\"expires\" content=\"-1\"/>");
			out.println("</head>");
			out.println("</html>");
		}
		catch (IOException e){
			e.printStackTrace();
		    throw new JspException (e);
		}
		return WebUtils.canSkipPage(TagUtils.toBoolean(_checkAccess),_checkWriteAccess) ?  SKIP_PAGE : EVAL_PAGE;
	}

	/**
	 * Writes a form named contextSensitiveHelpForm whose hidden helpPath field holds the URL that
	 * HelpAction computes from the current request.
	 */
	public void addContextSensitiveHelp(JspWriter out) throws IOException {
	    String helpUrl = HelpAction.getHelpUrl((HttpServletRequest)pageContext.getRequest());
	    out.println("<form name=\"contextSensitiveHelpForm\">");
		out.print("<input type=\"hidden\" name=\"helpPath\"");
		out.println(" value=\""+helpUrl+"\"/>");
	    out.println("</form>");
	}
}
