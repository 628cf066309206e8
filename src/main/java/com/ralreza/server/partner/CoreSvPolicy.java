/*
 * Holds the singleton CoreSv partner policy: the endpoint URL, the component id sent with each
 * report, and the host, port and path parsed from that URL. The constructor names the policy with
 * CoreSvService's key and starts it disabled with the default URL. Each setCoresvUrl call
 * re-parses the URL into the cached parts, which getDisplayParameterMap then shows next to the
 * inherited entries.
 */
package com.ralreza.server.partner;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ValidationException;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

@TaskLink(url = "/showCoreSv.do")
@ListLink(url = "/showCoreSv.do")
@ObjectType(displayKey = "PARTM_POLICY_TYPE", isSingleton = true)
public class CoreSvPolicy extends AbstractPartnerPolicy {

    public static final String LINK_URL = "/showCoreSv.do";
    @Override
    public String[] getLinkParams() { return null; }

    private static final String DEFAULT_URL = "http://127.0.0.1:3115/coreman/services/CoremanMeasurementClient";

    private String _componentID;
    private String _coresvUrl;  // local URL for CoreMan
    private String _coreSvHost;
    private String _coreSvPort;
    private String _coreSvPath;

    /**
     * Constructor.
     */
    public CoreSvPolicy() {
        // A ValidationException from naming is swallowed, so construction still goes on to set the
        // defaults.
        try {
            setReferenceName(CoreSvService.getKeyName());
            setDisplayName(CoreSvService.getKeyName());
        } catch (ValidationException e) {
            // ignored
        }
        setEnabled(false);
        setCoresvUrl(DEFAULT_URL);
        _componentID = "unknown";
    }

    public String getComponentID() {
        return _componentID;
    }

    public void setComponentID(String componentID) {
        _componentID = componentID;
    }

    public String getCoresvUrl() {
        return _coresvUrl;
    }

    /**
     * A URL for CoreSv.
     *
     * @param coresvUrl A URL.
     */
    public void setCoresvUrl(final String coresvUrl) {
        this._coresvUrl = coresvUrl;

        // If the URL cannot be parsed, the raw string is still stored, but host, port and path
        // keep their earlier values.
        try {
            URL url = new URL(coresvUrl);
            _coreSvHost =  url.getHost();
            // URL.getPort returns -1 when the URL names no explicit port, so such a URL yields the
            // string "-1" here.
            _coreSvPort =  url.getPort() + "";
            _coreSvPath =  url.getPath();
        } catch (MalformedURLException e) {
            // do nothing
        }
    }

    public String getCoreSvHost() {
        return _coreSvHost;
    }

    public String getCoreSvPort() {
        return _coreSvPort;
    }

    public String getCoreSvPath() {
        return _coreSvPath;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Shows the cached parsed parts rather than a fresh parse of the current URL, under
        // localized labels.
        Map<String, String> m = super.getDisplayParameterMap();
        m.put(ResourceBundleWrapper.LOGGING.getString("CORESV_HOST"), _coreSvHost);
        m.put(ResourceBundleWrapper.LOGGING.getString("CORESV_PORT"), _coreSvPort);
        m.put(ResourceBundleWrapper.LOGGING.getString("CORESV_PATH"), _coreSvPath);
        m.put(ResourceBundleWrapper.LOGGING.getString("CORESV_COMPONENT"), _componentID);
        return m;
    }

    @Override
    public CoreSvPolicy clone() {
        return (CoreSvPolicy)super.clone();
    }
}
