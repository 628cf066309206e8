package com.ralreza.util;

import com.ralreza.license.LicenseManagerFactory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton to hold all locales for which at least partial localization is present.
 */
public final class LocaleRegistry
{
	// ========================================= INNER CLASSES =========================================

	public static final class LocaleEntry
	{
		// ========================= FIELDS =========================

		private final Locale locale;

		private final String imagePath;

		private final boolean flagged;

		// ========================= CONSTRUCTORS =========================

		/**
		 * Constructs a LocaleEntry instance.
		 *
		 * @param locale
		 *            Describes the locale.
		 * @param flagged
		 *            Whether the locale should be prominently displayed within the application.
		 * @param imagePath
		 *            The path to a flag image.
		 */
		public LocaleEntry(final Locale locale, final boolean flagged, final String imagePath)
		{
			// LocaleEntry does not override equals, so the registry's set holds entries by
			// identity.
			this.locale = locale;
			this.flagged = flagged;
			this.imagePath = imagePath;
		}

		// ========================= METHODS =========================

		/**
		 * Returns the locale.
		 *
		 * @return the locale.
		 */
		public final Locale getLocale()
		{
			return locale;
		}

		/**
		 * Returns a path to an image for this locale.
		 *
		 * @return a path to an image for this locale.
		 */
		public final String getImagePath()
		{
			return imagePath;
		}

		/**
		 * Returns whether the locale should be prominently displayed within the application.
		 *
		 * @return whether the locale should be prominently displayed within the application.
		 */
		public final boolean isFlagged()
		{
			return flagged;
		}
	}

	// ========================================= FIELDS =========================================

	private static final String IMAGE_PATH_PREFIX = "/static/images/";

	/**
	 * The root locale.
	 */
	public static final Locale ROOT_LOCALE = Locale.ROOT;

	/**
	 * Single instance of this class.
	 */
	private static LocaleRegistry instance;

	/**
	 * All supported locales in the application.
	 */
	private final Set<LocaleEntry> locales = new LinkedHashSet<LocaleEntry>();

	// ========================================= IMPLEMENTATION METHODS =========================================

	/**
	 * Returns a Set containing all of the locale entries which are currently enabled for this product. A locale is enabled if it is English or is licensed.
	 *
	 * @return A set containing all of the enabled locales.
	 */
	public final Set<LocaleEntry> getEnabledLocales()
	{
		// English is always enabled whatever the license says. A new set is built on each call, in
		// registration order.
		final Set<Locale> enabledLocales = LicenseManagerFactory.getLicenseManagerInstance().getLicensedLocales();
		final Set<LocaleEntry> rc = new LinkedHashSet<LocaleEntry>();

		for (final LocaleEntry le : locales)
			if (Locale.ENGLISH.equals(le.getLocale()) || enabledLocales.contains(le.getLocale()))
				rc.add(le);

		return rc;
	}

	public final Set<Locale> getAllLocales()
	{
		final Set<Locale> rc = new LinkedHashSet<Locale>();

		for (final LocaleEntry e : locales)
			rc.add(e.getLocale());

		return rc;
	}

	public final Set<Locale> getFlaggedLocales()
	{
		final Set<Locale> rc = new LinkedHashSet<Locale>();

		for (final LocaleEntry e : locales)
			if (e.isFlagged())
				rc.add(e.getLocale());

		return rc;
	}

	public final boolean supports(final Locale l)
	{
		boolean rc = false;
		for (final LocaleEntry entry : locales)
		{
			// Locale.equals is exact, so a locale with a country, such as en_US, does not match
			// Locale.ENGLISH.
			if (entry.getLocale().equals(l))
			{
				rc = true;
				break;
			}
		}

		return rc;
	}

	public static final Map<String, Locale> parseLocaleMap(final String cnsListString)
	{
		// Empty input gives an empty, modifiable map rather than null.
		if (StringUtils.isEmpty(cnsListString))
			return new LinkedHashMap<String, Locale>();

		final String[] cnsList = StringUtils.splitWithEscape(cnsListString, ",", false, '\\', null, true, true, true);

		final Map<String, Locale> map = new LinkedHashMap<String, Locale>();

		for (final String cn : cnsList)
		{
			final String trimmed = StringUtils.trimToNull(cn);
			// forLanguageTag expects hyphenated tags such as "ja-JP". A repeated tag keeps its
			// first position in the map.
			map.put(trimmed, Locale.forLanguageTag(trimmed));
		}

		return map;
	}

	// ========================================= ANCESTOR METHODS =========================================

	/**
	 * Registers the supported locales.
	 */
	private LocaleRegistry()
	{
		// Registration order here is the order every getter returns.
		locales.add(new LocaleEntry(Locale.ENGLISH, false, IMAGE_PATH_PREFIX + "i18n_icon_british_american_hybrid_flag.png"));
		locales.add(new LocaleEntry(Locale.JAPANESE, true, IMAGE_PATH_PREFIX + "i18n_icon_japan_flag.png"));
	}

	/**
	 * Returns the single instance of this class.
	 *
	 * @return the single instance of this class.
	 */
	public static synchronized LocaleRegistry getInstance()
	{
		// Synchronized lazy creation, so only one instance is ever built.
		if (instance == null)
			instance = new LocaleRegistry();

		return instance;
	}
}
