/*
 * Holds the settings of the ClamAV module as a singleton managed object, with defaults set in the
 * field initializers. Getters and setters store values unchecked, so ranges such as a positive
 * port or timeout are not enforced here. The only logic is in getDisplayParameterMap, which
 * formats each setting for the log, and in clone.
 */
package com.ralreza.server.partner;

import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

/**
 * The policy of the ClamAV virus scanner: how clamd is reached and limited, how its signatures
 * are updated, and what is done with an infected document.
 */
@com.ralreza.annotation.ObjectType(displayKey = "PARTM_POLICY_TYPE", isSingleton = true)
public class ClamPolicy extends AbstractPartnerPolicy
{
	/**
	 * Default 3310; stored without a range check.
	 */
	private int _socket = 3310;
	private boolean _autoUpdate = true;
	/** Hours between two signature updates. */
	private int _updateInterval = 4;
	private boolean _httpUpdate;
	/**
	 * Appears in the display map only while _httpUpdate is true.
	 */
	private String _httpUpdateUrl;
	/** Milliseconds. */
	private int _connectTimeout = 30000;
	/** Milliseconds. */
	private int _readTimeout = 30000;
	/** Megabytes. */
	private int _maxScanSize = 100;
	/**
	 * Default depth of 16; stored as given, so zero or a negative value is accepted.
	 */
	private int _maxRecursion = 16;
	private boolean _blockEncryptedArchive;
	private boolean _multiScan;
	private boolean _addScannedHeader;
	private boolean _base64ScanningEnabled;
	/**
	 * Defaults to BLOCK; the action applied to an infected document according to the class's
	 * description.
	 */
	private VirusScan.Action _action = VirusScan.Action.BLOCK;
	private String _replaceContent = "";
	private boolean _proxyEnabled;
	/**
	 * Appears in the display map only while _proxyEnabled is true.
	 */
	private String _proxyPolicyName;
	/**
	 * Defaults to SYSTEM_DEFAULT. It must not be null when getDisplayParameterMap runs, because
	 * that method calls getDirectory on it.
	 */
	private ClamAVTempDir _temporaryDirectory = ClamAVTempDir.SYSTEM_DEFAULT;

	/**
	 * Returns the local port clamd listens on.
	 *
	 * @return the port
	 */
	public int getSocket()
	{
		return _socket;
	}

	public void setSocket(int socket)
	{
		_socket = socket;
	}

	public boolean isAutoUpdate()
	{
		return _autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate)
	{
		_autoUpdate = autoUpdate;
	}

	public int getUpdateInterval()
	{
		return _updateInterval;
	}

	public void setUpdateInterval(int updateInterval)
	{
		_updateInterval = updateInterval;
	}

	/**
	 * Tells whether the signatures are downloaded from the HTTP update URL rather than by the
	 * updater of ClamAV.
	 *
	 * @return true for HTTP updates
	 */
	public boolean isHttpUpdate()
	{
		return _httpUpdate;
	}

	public void setHttpUpdate(boolean httpUpdate)
	{
		_httpUpdate = httpUpdate;
	}

	public String getHttpUpdateUrl()
	{
		return _httpUpdateUrl;
	}

	public void setHttpUpdateUrl(String httpUpdateUrl)
	{
		_httpUpdateUrl = httpUpdateUrl;
	}

	public int getConnectTimeout()
	{
		return _connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		_connectTimeout = connectTimeout;
	}

	public int getReadTimeout()
	{
		return _readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		_readTimeout = readTimeout;
	}

	public int getMaxScanSize()
	{
		return _maxScanSize;
	}

	public void setMaxScanSize(int maxScanSize)
	{
		_maxScanSize = maxScanSize;
	}

	public int getMaxRecursion()
	{
		return _maxRecursion;
	}

	public void setMaxRecursion(int maxRecursion)
	{
		_maxRecursion = maxRecursion;
	}

	public boolean isBlockEncryptedArchive()
	{
		return _blockEncryptedArchive;
	}

	public void setBlockEncryptedArchive(boolean blockEncryptedArchive)
	{
		_blockEncryptedArchive = blockEncryptedArchive;
	}

	/**
	 * Tells whether archives are expanded and their entries scanned one by one.
	 *
	 * @return true to scan archive entries
	 */
	public boolean isMultiScan()
	{
		return _multiScan;
	}

	public void setMultiScan(boolean multiScan)
	{
		_multiScan = multiScan;
	}

	public boolean isAddScannedHeader()
	{
		return _addScannedHeader;
	}

	public void setAddScannedHeader(boolean addScannedHeader)
	{
		_addScannedHeader = addScannedHeader;
	}

	public boolean isBase64ScanningEnabled()
	{
		return _base64ScanningEnabled;
	}

	public void setBase64ScanningEnabled(boolean base64ScanningEnabled)
	{
		_base64ScanningEnabled = base64ScanningEnabled;
	}

	public VirusScan.Action getAction()
	{
		return _action;
	}

	public void setAction(VirusScan.Action action)
	{
		_action = action;
	}

	public String getReplaceContent()
	{
		return _replaceContent;
	}

	public void setReplaceContent(String replaceContent)
	{
		_replaceContent = replaceContent;
	}

	public boolean isProxyEnabled()
	{
		return _proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled)
	{
		_proxyEnabled = proxyEnabled;
	}

	public String getProxyPolicyName()
	{
		return _proxyPolicyName;
	}

	public void setProxyPolicyName(String proxyPolicyName)
	{
		_proxyPolicyName = proxyPolicyName;
	}

	public ClamAVTempDir getTemporaryDirectory()
	{
		return _temporaryDirectory;
	}

	public void setTemporaryDirectory(ClamAVTempDir temporaryDirectory)
	{
		_temporaryDirectory = temporaryDirectory;
	}

	@Override
	public Map<String, String> getDisplayParameterMap()
	{
		// Adds each setting under a localized label to the parent's map, which already holds the
		// enabled flag. Numbers are printed as they are, without units.
		Map<String, String> m = super.getDisplayParameterMap();
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_SOCKET"), String.valueOf(_socket));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_AUTO_UPDATE"), LogUtils.yesNo(_autoUpdate));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_UPDATE_INTERVAL"), String.valueOf(_updateInterval));
		// With HTTP updates off, the entry reads as "no", so a URL left in the field is not shown.
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_HTTP_UPDATE_URL"), _httpUpdate ? _httpUpdateUrl : LogUtils.yesNo(false));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_MAX_SCAN_SIZE"), String.valueOf(_maxScanSize));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_MAX_RECURSION"), String.valueOf(_maxRecursion));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_BLOCK_ENCRYPTED_ARCHIVE"), LogUtils.yesNo(_blockEncryptedArchive));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_MULTI_SCAN"), LogUtils.yesNo(_multiScan));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_ADD_SCANNED_HEADER"), LogUtils.yesNo(_addScannedHeader));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_BASE64_SCANNING"), LogUtils.yesNo(_base64ScanningEnabled));
		// String.valueOf prints the enum constant's name, for example "BLOCK".
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_ACTION"), String.valueOf(_action));
		// Shows the proxy policy name only when the proxy is enabled, otherwise "no".
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_PROXY_POLICY"), _proxyEnabled ? _proxyPolicyName : LogUtils.yesNo(false));
		m.put(ResourceBundleWrapper.LOGGING.getString("CLAM_TEMPORARY_DIRECTORY"), _temporaryDirectory.getDirectory());
		return m;
	}

	@Override
	public ClamPolicy clone()
	{
		// No field is copied separately, so the copy shares its strings, action and
		// temporary-directory object with this one.
		return (ClamPolicy)super.clone();
	}
}
