/*
 * Prepares the active-domain page. It picks the display locale and fills the form with the admin
 * domain names and the enabled locales. It also sets the active language tag, the banner color
 * from user preferences and the current session's domain.
 */
package com.ralreza.web.actions;

import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.LocaleRegistry;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ActiveDomainForm;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActiveDomainAction extends Action
{
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // If the bundle has no locale or the root locale, the request's locale is used. Otherwise the
    // bundle's locale is stored in the session.
    Locale locale = ResourceBundleWrapper.WEBADMIN.getLocale();
    if (locale == null || Locale.ROOT.equals(locale))
      locale = WebUtils.getLocale(request);
    else
      WebUtils.setLocale(locale, request.getSession());

    ActiveDomainForm activeDomainForm = (ActiveDomainForm) form;
    ActionErrors errors = WebUtils.getOrCreateErrors(request);

    AccessManager accessManager = AccessManager.getInstance();
    activeDomainForm.setDomainsDropdown(Arrays.asList(accessManager.getAdminDomainNames()));

    LocaleRegistry localeRegistry = LocaleRegistry.getInstance();
    // Clearing first stops locales added on an earlier request to this form from piling up.
    activeDomainForm.clearLocales();

    Set<LocaleRegistry.LocaleEntry> locales = localeRegistry.getEnabledLocales();
    // Starts as the chosen locale's full tag. An enabled locale with the same language replaces
    // it, the last match winning, so "fr-CA" with "fr-FR" enabled gives "fr-FR".
    String activeLanguage = locale.toLanguageTag();
    for (LocaleRegistry.LocaleEntry localeEntry : locales)
    {
      Locale aLocale = localeEntry.getLocale();

      if (locale.getLanguage().equals(aLocale.getLanguage()))
        activeLanguage = aLocale.toLanguageTag();

      activeDomainForm.addLocale(locale, aLocale, localeEntry.getImagePath());
    }

    activeDomainForm.setActiveLocaleLanguageTag(activeLanguage);

    UserPreferencesManager upm = UserPreferencesManager.getInstance();
    activeDomainForm.setBannerColor(upm.getUserPreferences("UserPreferences").getColorCode());
    activeDomainForm.setActiveDomain(accessManager.getCurrentSession().getDomainName());

    return WebUtils.findForward(request, mapping, errors);
  }
}
