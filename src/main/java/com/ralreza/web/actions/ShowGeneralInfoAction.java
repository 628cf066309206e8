/*
 * Fills the general-information form for one request and forwards to "success". The form gets
 * monitoring and platform flags, HSM protection state, two sorted feature lists and a formatted VM
 * memory size. The feature lists come from walking every Feature constant against the current
 * license. Localization is handled separately, so only locales not yet licensed are offered as an
 * upgrade. The form is the only state written; the action keeps nothing but its static logger
 * between requests.
 */
package com.ralreza.web.actions;

import com.ralreza.license.Feature;
import com.ralreza.license.License;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.Statistics;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.LocaleRegistry;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.GeneralForm;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for showing general product info
 */
public final class ShowGeneralInfoAction extends Action {

	private final static TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

	@Override
	public final ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		GeneralForm generalForm = (GeneralForm) form;

		// Monitoring enabled?
		generalForm.setEnabled(MonitoringManager.getInstance().getConfig().isEnabled());

		// Running on Linux?
		generalForm.setLinux(SystemUtil.isLinux());

		// The security world ID is set only when the default key store is HSM-protected; otherwise
		// the form's ID is left untouched.
		if (SecurityWorldManager.isDefaultKeyStoreProtected()) {
			generalForm.setNfastHsm(true);
			generalForm.setSecurityWorldID(SecurityWorldManager.getSecurityWorldId());
		} else {
			generalForm.setNfastHsm(false);
		}

		List<GeneralForm.Feature> licensedFeatures = new LinkedList<GeneralForm.Feature>();
		List<GeneralForm.Feature> marketableFeatures = new LinkedList<GeneralForm.Feature>();

		LicenseManager license = LicenseManagerFactory.getLicenseManagerInstance();
		License licenseCode = license.getLicense();
		EnumMap<Feature, String> features = licenseCode.getFeatures();
		Product product = licenseCode.getProduct();
		FipsManager fipsManager = FipsManager.getInstance();

		for (Feature feature : Feature.values()) {

			GeneralForm.Feature gfFeature = new GeneralForm.Feature();

			// EnumMap.get returns null for features with no entry in the license map, and
			// getDisplayString receives that null as is.
			String value = features.get(feature);
			String name = feature.getDisplayString(value);
			gfFeature.setName(name);
			gfFeature.setFipsSupported(fipsManager.isFeatureSupported(feature));

			// Localization gets one extra marketable entry listing the locales that could still be
			// added. Example: if the registry flags de, fr and ja and the license holds de, the
			// entry is named from the joined tags of fr and ja. If every flagged locale is already
			// licensed, no entry is added.
			if (feature.equals(Feature.LOCALIZATION) && Feature.LOCALIZATION.isMarketable()) {
				Set<Locale> localeUpgradesAvailable = getLocalesAvailableWithUpgrade(features.get(Feature.LOCALIZATION));

				if (!localeUpgradesAvailable.isEmpty()) {
					List<String> localeNames = new ArrayList<String>();

					for (Locale locale : localeUpgradesAvailable) {
						localeNames.add(locale.toLanguageTag());
					}
					GeneralForm.Feature localeUpgradeFeature = new GeneralForm.Feature();
					String localeFeatureName = StringUtils.join(localeNames);
					localeUpgradeFeature.setName(Feature.LOCALIZATION.getDisplayString(localeFeatureName));
					localeUpgradeFeature.setFipsSupported(fipsManager.isFeatureSupported(Feature.LOCALIZATION));

					marketableFeatures.add(localeUpgradeFeature);

					if (logger.isFinerEnabled()) {
						logger.finer("localeUpgradeFeature.getName(): " + localeUpgradeFeature.getName());
					}
				}
			}

			// MAX_CONNECTIONS is always listed as licensed, whatever the license says. Other
			// features count as licensed only if supported and displayable. The remaining
			// marketable ones are offered, except LOCALIZATION, whose offer is the upgrade entry
			// built above. Features matching none of these branches appear in neither list.
			if (feature.equals(Feature.MAX_CONNECTIONS)) {
				licensedFeatures.add(gfFeature);
			} else if (license.supportsFeature(feature) && feature.isDisplayable()) {
				licensedFeatures.add(gfFeature);
			} else if (feature.isMarketable() && !feature.equals(Feature.LOCALIZATION)) {
				marketableFeatures.add(gfFeature);
			}

		}

		WebUtils.sortByProperty(licensedFeatures, GeneralForm.Feature.class, "name", true);
		generalForm.setSupportedFeatures(licensedFeatures);

		// Clearing after the loop also drops the locale upgrade entry, so products that don't
		// market upgrades show an empty unsupported list.
		if (!product.marketFeatureUpgrades()) {
			marketableFeatures.clear();
		}
		WebUtils.sortByProperty(marketableFeatures, GeneralForm.Feature.class, "name", true);
		generalForm.setUnsupportedFeatures(marketableFeatures);

		// Memory
		String memory = "";
		Statistics stats = com.ralreza.server.Statistics.getInstance();
		if (stats != null) {
			long maxMemory = stats.getTotalVmMemory();
			memory = SystemUtil.formatBinarySize(maxMemory);
		}
		generalForm.setMemory(memory);

		return mapping.findForward("success");
	}

	/**
	 * Returns the registry's flagged locales minus those parsed from the license's localization
	 * value. Removal works on a LinkedHashSet copy, not on the set the registry returned, and the
	 * remaining locales keep that set's iteration order.
	 */
	private final Set<Locale> getLocalesAvailableWithUpgrade(String string) {

		Map<String, Locale> licensedLocales = LocaleRegistry.parseLocaleMap(string);

		Set<Locale> localesAvailableWithUpgrade = LocaleRegistry.getInstance().getFlaggedLocales();

		Set<Locale> availableLocalesWithUpgrade = new LinkedHashSet<Locale>(localesAvailableWithUpgrade);
		availableLocalesWithUpgrade.removeAll(licensedLocales.values());

		return availableLocalesWithUpgrade;

	}

}
