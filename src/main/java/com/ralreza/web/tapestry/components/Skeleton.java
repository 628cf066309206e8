/*
 * A page layout component. At setup it applies the locale of the WEBADMIN resource bundle as the
 * persistent Tapestry locale. It gives the template its title, product stylesheet, reload flag,
 * help path and an access check. After rendering it adds the main JavaScript module and a fixed
 * list of stylesheets to the page through JavaScriptSupport.
 */
package com.ralreza.web.tapestry.components;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.actions.HelpAction;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry5.BindingConstants;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.PersistentLocale;
import org.apache.tapestry5.services.RequestGlobals;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;
import org.apache.tapestry5.services.javascript.StylesheetLink;

public class Skeleton {

  @Inject
  private RequestGlobals requestGlobals;

  @Inject
  private PersistentLocale persistentLocale;

  @Parameter(defaultPrefix = BindingConstants.LITERAL)
  @Property
  private String reloadUrl;

  @Parameter(defaultPrefix = BindingConstants.LITERAL)
  private boolean checkAccess;

  @Parameter(defaultPrefix = BindingConstants.LITERAL)
  private boolean checkWriteAccess;

  @Parameter(defaultPrefix = BindingConstants.LITERAL)
  @Property
  private String onLoad;

  @Property
  @Parameter(defaultPrefix = BindingConstants.LITERAL, value = "main")
  private String bodyClass;

  @Environmental
  private JavaScriptSupport javascriptSupport;

  @SetupRender
  private void setupLocale() {
    Locale originalLocale = ResourceBundleWrapper.WEBADMIN.getLocale();
    // A null or root locale is skipped and the persistent locale is left as it was. If set throws
    // IllegalArgumentException, the trace is printed and rendering goes on.
    if (originalLocale != null && !DeepObjects.deepEquals(Locale.ROOT, originalLocale)) {
      try {
        persistentLocale.set(originalLocale);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  public String getTitle() {
    return WebUtils.lookupMessage("ui.tl.page.title");
  }

  public String getProductStyleSheet() {
    return WebUtils.getProductStyleSheet();
  }

  public boolean isReloadOnDomainChange() {
    // Any non-empty reloadUrl turns reload-on-domain-change on.
    return !StringUtils.isEmpty(reloadUrl);
  }

  public boolean isSkipPage() {
    // Both access flags are passed to WebUtils, which makes the decision.
    return WebUtils.canSkipPage(checkAccess, checkWriteAccess);
  }

  public String getHelpPath() {
    HttpServletRequest httpServletRequest = requestGlobals.getHTTPServletRequest();
    String path = "";
    // Without an underlying servlet request, the help path is the empty string.
    if (httpServletRequest != null) {
      path = HelpAction.getHelpUrl(httpServletRequest);
    }
    return path;
  }

  @AfterRender
  public void afterRender() {
    javascriptSupport.importJavaScriptLibrary("/webadmin/modules.gz/main.js");

    // The stylesheets are imported in list order. The product stylesheet's path is the value from
    // WebUtils placed under /includes/.
    List<String> sheets = Arrays.asList(
            "/includes/styles.css",
            "/includes/" + this.getProductStyleSheet(),
            "/includes/ajax.css",
            "/jqwidgets/styles/jqx.base.css",
            "/jqwidgets/styles/jqx.fs-web.css",
            "/css/fsWidgets.css",
            "/includes/jquery-ui.min.css",
            "/includes/jquery.tagit.css"
    );

    // Each path is wrapped in a StylesheetLink before it is imported.
    sheets.forEach(s -> javascriptSupport.importStylesheet(new StylesheetLink(s)));
  }

}
