/*
 * Describes each licensable feature by the name a license file uses for it, whether it may be
 * shown or marketed, and whether it is supported in FIPS mode. LicenseParser maps each feature
 * element's name attribute to a constant through getByName. getDisplayString turns a feature and
 * its licensed value into a display line from the LOGGING resource bundle. The resource key is
 * built from the enum constant name, not from the license name.
 */
package com.ralreza.license;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.LocaleRegistry;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each constant carries three fixed values: the license-file name, a DisplayMode, and a FIPS flag.
 * Nothing here changes after class initialisation.
 */
public enum Feature {
    /**
     * The license names are all distinct, so getByName can match at most one constant. A new
     * constant needs a name that no other constant uses.
     */
    XML("xml", DisplayMode.MARKETABLE, true),
    WSDL("wsdl", DisplayMode.MARKETABLE, true),
    XML_SECURITY("xml-security", DisplayMode.MARKETABLE, true),
    SSL("ssl", DisplayMode.MARKETABLE, true),
    HTTP("http", DisplayMode.MARKETABLE, true),
    FTP_PGP("ftp-pgp", DisplayMode.MARKETABLE, false),
    SFTP("sftp", DisplayMode.VISIBLE, false),
    TIBCO_EMS("tibco-ems", DisplayMode.MARKETABLE, false),
    WEBSPHERE_MQ("websphere-mq", DisplayMode.MARKETABLE, false),
    SMTP("smtp", DisplayMode.VISIBLE, false),
    ARCHIVING("archiving", DisplayMode.MARKETABLE, true),
    IDP("idp", DisplayMode.MARKETABLE, true),
    TRANSFORMATION("transformation", DisplayMode.MARKETABLE, true),
    VALIDATION("validation", DisplayMode.MARKETABLE, true),
    MAX_CONNECTIONS("max-connections", DisplayMode.MARKETABLE, true),
    FIPS("fips", DisplayMode.VISIBLE, true),
    KERBEROS("kerberos", DisplayMode.MARKETABLE, false),
    SITEMINDER("siteminder", DisplayMode.MARKETABLE, false),
    /**
     * The license name and the constant name can differ. This constant is read from a license as
     * "webseal", but its resource key is LICENSE_FEATURE_TIVOLI.
     */
    TIVOLI("webseal", DisplayMode.MARKETABLE, false),
    ORACLE_AM("oracle-am", DisplayMode.VISIBLE, false),
    CLAM_AV("clam", DisplayMode.MARKETABLE, false),
    CORESV("coresv", DisplayMode.VISIBLE, false),
    SOAP_AUTH("soap-auth", DisplayMode.MARKETABLE, false),
    STS("sts", DisplayMode.MARKETABLE, false),
    SUN_MQ("sun-mq", DisplayMode.VISIBLE, false),
    SUN_AUTH("sunauth", DisplayMode.MARKETABLE, false),
    BEA_WEBLOGIC("bea-weblogic", DisplayMode.VISIBLE, false),
    JBOSS("jboss", DisplayMode.VISIBLE, false),
    HTML_POLICIES("html-policies", DisplayMode.VISIBLE, false),
    WSRM("wsrm", DisplayMode.VISIBLE, false),
    REST_AUTH("rest-auth", DisplayMode.VISIBLE, false),
    WS_SECURE_CONVERSATION("ws-secure-conversation", DisplayMode.VISIBLE, false),
    CNIPA("cnipa", DisplayMode.VISIBLE, false),
    AS2("as2", DisplayMode.VISIBLE, false),
    CLOUD("cloud", DisplayMode.VISIBLE, false),
    WAF("waf", DisplayMode.VISIBLE, false),
    XACML("xacml", DisplayMode.VISIBLE, false),
    WSDL_API("wsdl-api", DisplayMode.HIDDEN, false),
    MONITORING("monitoring", DisplayMode.VISIBLE, false),
    TESTER("tester", DisplayMode.VISIBLE, false),
    TAM("tam", DisplayMode.VISIBLE, false),
    ICAP("icap", DisplayMode.VISIBLE, false),
    FIREWALL("firewall", DisplayMode.VISIBLE, false),
    RSA_SECURID("rsa-securid", DisplayMode.VISIBLE, false),
    ACTIVE_MQ("active-mq", DisplayMode.VISIBLE, false),
    AMQP("amqp", DisplayMode.VISIBLE, false),
    LOCALIZATION("localization", DisplayMode.VISIBLE, false),
    COMMAND_CENTER("command-center", DisplayMode.HIDDEN, false),
    CACHE("cache", DisplayMode.VISIBLE, true),
    SENTRY_AUTH("sentry-auth", DisplayMode.VISIBLE, false),
    CUSTOM_AUTH("custom-auth", DisplayMode.VISIBLE, false),
    OAUTH("oauth", DisplayMode.MARKETABLE, false),
    NFS("nfs", DisplayMode.VISIBLE, false),
    REST_API("rest-api", DisplayMode.VISIBLE, false),
    ZIP("zip", DisplayMode.VISIBLE, false),
    HTTP_PROXY_POLICIES("http-proxy-policies", DisplayMode.VISIBLE, false),
    SOLACE("solace", DisplayMode.VISIBLE, false),
    SPECTRUM("spectrum", DisplayMode.HIDDEN, false),
    AMQP10("amqp10", DisplayMode.VISIBLE, false),
    LC_AVAILABLE("lc-available", DisplayMode.HIDDEN, false),
    PORTAL_API("dev-portal", DisplayMode.VISIBLE, false),
    BANKLINE("bankline", DisplayMode.VISIBLE, false),
    OPEN_API("open-api", DisplayMode.HIDDEN, false),
    JAVASCRIPT("javascript", DisplayMode.HIDDEN, false);

    /**
     * A fixed, package-visible subset of the constants. EnumSet.of copies them into a set that
     * keeps their enum order.
     */
    static final EnumSet<Feature> NON_BASE_SENTRY_FEATURES = EnumSet.of(HTML_POLICIES,
                                                                                    WS_SECURE_CONVERSATION,
                                                                                    CNIPA,
                                                                                    MONITORING,
                                                                                    FIREWALL,
                                                                                    LOCALIZATION,
                                                                                    COMMAND_CENTER,
                                                                                    ZIP,
                                                                                    NFS,
                                                                                    CORESV,
                                                                                    WSRM,
                                                                                    XACML,
                                                                                    HTTP_PROXY_POLICIES,
                                                                                    SPECTRUM,
                                                                                    WSDL_API,
                                                                                    BANKLINE,
                                                                                    JAVASCRIPT);

    /**
     * getDisplayString adds the enum constant name to this prefix. For example, MAX_CONNECTIONS
     * looks up LICENSE_FEATURE_MAX_CONNECTIONS.
     */
    private static final String RESOURCE_KEY = "LICENSE_FEATURE_";

    /**
     * This is the lowercase, hyphenated name used in license XML. getByName compares against it.
     */
    private final String _name;
    private final DisplayMode _displayMode;
    private final boolean _fipsSupported;


    /**
     * Constructs a new instance of this class
     *
     * @param name a name
     * @param displayMode how this feature is displayed
     * @param fipsSupported whether this feature is supported in FIPS mode
     */
    Feature(final String name, final DisplayMode displayMode, final boolean fipsSupported) {
        _name = name;
        _displayMode = displayMode;
        _fipsSupported = fipsSupported;
    }

    public final String getName() {
        return _name;
    }

    /**
     * The marketable and displayable answers come entirely from this constant's DisplayMode.
     */
    public final boolean isMarketable() {
        return _displayMode.isMarketable();
    }

    public final boolean isDisplayable() {
        return _displayMode.isDisplayable();
    }

    /**
     * This is true only for the constants declared with true: the first five, ARCHIVING through
     * FIPS, and CACHE.
     */
    public final boolean isFipsSupported() {
        return _fipsSupported;
    }

    /**
     * Builds a localized line for this feature. Only MAX_CONNECTIONS and LOCALIZATION put
     * displayValue into the message. Every other feature ignores displayValue and returns the bare
     * resource string.
     */
    public final String getDisplayString(final String displayValue) {
        final String displayString;
        // For MAX_CONNECTIONS, a null value becomes an empty argument, and the word "unlimited" is
        // replaced by its own localized text. Any other value, such as "50", is passed through as
        // written.
        if (DeepObjects.deepEquals(MAX_CONNECTIONS, this)) {
            final String value;
            if (displayValue == null) {
                value = "";
            } else if ("unlimited".equals(displayValue)) {
                // The key here is LICENSE_FEATURE_MAX_CONNECTIONS_UNLIMITED. The localized word it
                // returns becomes the argument of the main message.
                value = ResourceBundleWrapper.LOGGING.getString(RESOURCE_KEY + MAX_CONNECTIONS.name() + "_UNLIMITED");
            } else {
                value = displayValue;
            }
            // The chosen value is passed as the message argument of
            // LICENSE_FEATURE_MAX_CONNECTIONS.
            displayString = ResourceBundleWrapper.LOGGING.getString(RESOURCE_KEY + name(), value);
        } else if (DeepObjects.deepEquals(LOCALIZATION, this)) {
            final List<String> localeDisplays = new ArrayList<String>();
            // LocaleRegistry.parseLocaleMap turns the licensed value into a map of locales. Each
            // locale is rendered by its display name in LocaleRegistry.ROOT_LOCALE, so the list
            // does not depend on the default locale of the JVM.
            for (Map.Entry<String, Locale> entry : LocaleRegistry.parseLocaleMap(displayValue).entrySet()) {
                localeDisplays.add(entry.getValue().getDisplayName(LocaleRegistry.ROOT_LOCALE));
            }
            // The display names are joined into one string. That string becomes the single
            // argument of LICENSE_FEATURE_LOCALIZATION.
            final String value = StringUtils.join((Collection<String>) localeDisplays);
            displayString = ResourceBundleWrapper.LOGGING.getString(RESOURCE_KEY + name(), value);
        } else {
            displayString = ResourceBundleWrapper.LOGGING.getString(RESOURCE_KEY + name());
        }
        return displayString;
    }

    /**
     * Returns the <code>Feature</code> for the given name.
     *
     * @param name A feature name.
     *
     * @return A <code>Feature</code> or null.
     */
    public static final Feature getByName(String name) {
        // Looks up a feature by its license name, not its constant name. getByName("dev-portal")
        // returns PORTAL_API, while getByName("PORTAL_API") returns null.
        Feature found = null;
        // The loop does not stop at a match, so a later match would win. Because the names are
        // distinct, the result is the single match or null.
        for (Feature feature : Feature.values()) {
            if (DeepObjects.deepEquals(feature.getName(), name)) {
                found = feature;
            }
        }

        return found;
    }
}
