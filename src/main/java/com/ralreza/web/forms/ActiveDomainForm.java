/*
 * Holds the values a page header shows: a domain dropdown with the chosen domain, a locale
 * dropdown with the chosen locale's language tag, a banner colour and the current year. Callers
 * fill the locale list through addLocale, which wraps each locale in a LocaleDisplayObject
 * carrying a label, a language tag and an icon path, and they call clearLocales before refilling
 * it. Entries of that list count as equal when their language tags match.
 */
package com.ralreza.web.forms;

import com.ralreza.util.DeepObjects;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.struts.action.ActionForm;

public class ActiveDomainForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	
	private List<String> _domainsDropdown;
	private String _activeDomain;
	/**
	 * The list is created once and never replaced, and getLocalesDropdown hands out this same
	 * instance, so changes made through the getter change the form.
	 */
	private final List<LocaleDisplayObject> _localesDropdown = new ArrayList<LocaleDisplayObject>();
	private String _activeLocaleLanguageTag;
	private String _bannerColor;

	public final void clearLocales() {
		_localesDropdown.clear();
	}

	/**
	 * Appends without checking for an existing entry, so adding the same locale twice lists it
	 * twice.
	 */
	public final void addLocale(Locale displayLanguage, Locale locale,
			String iconFilename) {
		_localesDropdown.add(new LocaleDisplayObject(displayLanguage, locale, iconFilename));
	}


	public final class LocaleDisplayObject {
		private String _displayName;
		private String _languageTag;
		private String _iconPath;

		/**
		 * Builds the label from the locale's name in the viewer's language, followed by its name
		 * in its own language when the two differ. For example, German viewed in English gives
		 * "German - Deutsch", while English viewed in English gives just "English".
		 */
		public LocaleDisplayObject(Locale currentLanguage, Locale currentLocale, String iconFilename) {
			// The label needs two lookups that cannot run before this() returns, so null is passed
			// here and the label is filled in below.
			this(null, currentLocale.toLanguageTag(), iconFilename);

			String displayName =  currentLocale.getDisplayName(currentLanguage);
			String localeDisplayName =  currentLocale.getDisplayName(currentLocale);
			_displayName = displayName + (displayName.equals(localeDisplayName) ? "" : (" - " + localeDisplayName));
			
		}

		private LocaleDisplayObject(String displayName, String languageTag, String iconPath) {
			_displayName = displayName;
			_languageTag = languageTag;
			_iconPath = iconPath;
		}
		
		/**
		 * Leaves every field null, so toString on such an entry yields "null (null)".
		 */
		public LocaleDisplayObject() {
		}

		public final String getDisplayName() {
			return _displayName;
		}

		public final String getLanguageTag() {
			return _languageTag;
		}

		public final String getIconPath() {
			return _iconPath;
		}

		@Override
		public final String toString() {
			return getDisplayName() + " (" + getLanguageTag() + ")";
		}

		@Override
		public final boolean equals(Object other) {
			if (other == null) {
				return false;
			}
			// Only the language tag is compared, so entries with different labels or icons still
			// count as equal; hashCode uses the same tag to stay consistent with this.
			if (other instanceof LocaleDisplayObject) {
				return DeepObjects.deepEquals(getLanguageTag(), ((LocaleDisplayObject) other).getLanguageTag());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return DeepObjects.hashObject(getLanguageTag());
		}

	}
	
	public final void setActiveLocaleLanguageTag(String languageTag) {
		_activeLocaleLanguageTag = languageTag;
	}
	

	public final String getActiveLocaleLanguageTag() {
		return _activeLocaleLanguageTag;
	}

	public List<LocaleDisplayObject> getLocalesDropdown() {
		return _localesDropdown;
	}

	public List<String> getDomainsDropdown() {
		return _domainsDropdown;
	}

	public void setDomainsDropdown(List<String> domains) {
		_domainsDropdown = domains;
	}

	public String getActiveDomain() {
		return _activeDomain;
	}

	public void setActiveDomain(String activeDomain) {
		_activeDomain = activeDomain;
	}

	public String getCurrentYear() {
		// Read from the default calendar on each call, not stored in the form.
		return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
	}

	/**
	 * @return the _bannerColor
	 */
	public String getBannerColor() {
		return _bannerColor;
	}


	/**
	 * @param bannerColor the _bannerColor to set
	 */
	public void setBannerColor(String bannerColor) {
		_bannerColor = bannerColor;
	}

}
