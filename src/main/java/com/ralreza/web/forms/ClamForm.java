/*
 * Backs the virus scanner settings page: update schedule and source, socket, scan limits,
 * timeouts, the action taken on a finding, proxy use and the temporary directory. validateHook
 * always checks the socket and the maximum scan size. It checks the update interval only when auto
 * update is on, and the URL and both timeouts only when auto update and HTTP update are both on,
 * so hidden fields are ignored while those options are off. The proxy and temporary directory
 * dropdowns are rebuilt from live sources on every call rather than stored in the form.
 */
package com.ralreza.web.forms;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.partner.ClamAVTempDir;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.validation.UrlPathValidator;
import com.ralreza.web.WebUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

public class ClamForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private static final int MIN_TIMEOUT_SECONDS = 1;
	/**
	 * Integer.MAX_VALUE milliseconds truncated to whole seconds, which is 2147483. This is the
	 * largest number of seconds whose millisecond count still fits in an int.
	 */
	private static final long MAX_TIMEOUT_SECONDS = TimeUnit.MILLISECONDS.toSeconds(Integer.MAX_VALUE);

	/**
	 * Zero is accepted and only negative sizes are rejected, even though the message key used for
	 * them is positiveInt.
	 */
	private static final int MIN_MAX_SCAN_SIZE_MB = 0;
	private static final int MAX_MAX_SCAN_SIZE_MB = 100_000;

	/**
	 * Kept as text so that a non-numeric entry reaches validation and gets a message instead of
	 * failing while Struts fills the form.
	 */
	private String _updateIntervalHours;
	private String _clamVersion;
	private String _dailyVersion;
	private FormFile _mainFile;
	private FormFile _dailyFile;
	private boolean _enabled;
	private boolean _autoUpdate;
	private boolean _noSave;
	private String _socket;
	
	private boolean _enableBase64Scanning;
	private boolean _addScannedHeader;
	private boolean _httpUpdate;
	private String _httpUrl;

	private VirusScan.Action _action;
	private String _replaceContent;
	private int	_connectTimeoutSeconds;
	private int _readTimeoutSeconds;
	private int _maxScanSize;
	private int maxRecursion;
	private boolean _proxyEnabled;
	private String _proxyPolicyName;
	private boolean _blockEncryptedArchive;
	private String _temporaryDirectory;
	private boolean _multiScan;



	/**
	 * @return the local socket
	 */
	public String getSocket() {
		return _socket;
	}

	public void setSocket(String socket) {
		_socket = socket;
	}

	public boolean isAppliance() {
		return SystemUtil.isAppliance();
	}

	public String getClamVersion() {
		return _clamVersion;
	}
	
	public void setClamVersion(String clamVersion) {
		_clamVersion = clamVersion;
	}
	
	public String getDailyVersion() {
		return _dailyVersion;
	}
	
	public void setDailyVersion(String dailyVersion) {
		_dailyVersion = dailyVersion;
	}
	
	public String getUpdateInterval() {
		return _updateIntervalHours;
	}
	
	public void setUpdateInterval(String updateInterval) {
		_updateIntervalHours = updateInterval;
	}

	@Override
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		if (_autoUpdate) {
			try {
				// A null or non-numeric value throws, and the catch reports it as not an integer.
				// The range is 1 to 365 inclusive, so "0" gets clam.badVal and "abc" gets
				// common.error.int.
				int interval = Integer.parseInt(_updateIntervalHours);
				if (interval < 1 || interval > 365) {
					errors.add("updateInterval", new ActionMessage("clam.badVal"));
				}
			} catch (Exception e) {
				errors.add("updateInterval", new ActionMessage("common.error.int"));
			}
		}
		if (StringUtils.isEmpty(_socket)) {
			errors.add("port", new ActionMessage("common.error.required"));
		} else {
			try {
				// The socket text must parse as an int and pass the port check. A parse failure is
				// caught and reported as not an integer.
				if (!AddressValidator.isValidPort(Integer.parseInt(_socket))) {
					errors.add("socket", new ActionMessage("common.error.port"));
				}
			} catch (Exception e) {
				errors.add("socket", new ActionMessage("common.error.int"));
			}
		}	
		
		// required for HTTP update
		if (_autoUpdate && _httpUpdate) {
			if (StringUtils.isEmpty(_httpUrl)) {
				errors.add("httpUrl", new ActionMessage("common.error.required"));
			} else {
				try {
					UrlPathValidator.INSTANCE.checkUri(_httpUrl);
				} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
					Object[] args = {_httpUrl, e.getMessage()};
					errors.add("httpUrl", new ActionMessage("common.error.malformedUrl", args));
				}
				
			}
			// Each timeout must lie between 1 and 2147483 seconds. For example, 0 gives
			// positiveInt, and 3000000 gives maxValue with "2147483" as the message argument.
			if (_connectTimeoutSeconds < MIN_TIMEOUT_SECONDS) {
				errors.add("connectTimeout", new ActionMessage("common.error.positiveInt"));
			} else if (_connectTimeoutSeconds > MAX_TIMEOUT_SECONDS) {
				errors.add("connectTimeout", new ActionMessage("common.error.maxValue", Long.toString(MAX_TIMEOUT_SECONDS)));
			}
			if (_readTimeoutSeconds < MIN_TIMEOUT_SECONDS) {
				errors.add("readTimeout", new ActionMessage("common.error.positiveInt"));
			} else if (_readTimeoutSeconds > MAX_TIMEOUT_SECONDS) {
				errors.add("readTimeout", new ActionMessage("common.error.maxValue", Long.toString(MAX_TIMEOUT_SECONDS)));
			}
		}
		
		// For example, 0 and 100000 pass, while -1 and 100001 each add an error.
		if (_maxScanSize < MIN_MAX_SCAN_SIZE_MB) {
			errors.add("maxScanSize", new ActionMessage("common.error.positiveInt"));
		} else if (_maxScanSize > MAX_MAX_SCAN_SIZE_MB) {
			errors.add("maxScanSize", new ActionMessage("common.error.maxValue", Integer.toString(MAX_MAX_SCAN_SIZE_MB)));
		}
		return errors;
	}
	
	public FormFile getDailyFile() {
		return _dailyFile;
	}
	
	public void setDailyFile(FormFile file) {
		_dailyFile = file;
	}
	
	public FormFile getMainFile() {
		return _mainFile;
	}
	
	public void setMainFile(FormFile file) {
		_mainFile = file;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isAutoUpdate() {
		return _autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		_autoUpdate = autoUpdate;
	}
	
	public boolean isHttpUpdate() {
		return _httpUpdate;
	}

	public void setHttpUpdate(boolean httpUpdate) {
		_httpUpdate = httpUpdate;
	}
	
	public String getHttpUrl() {
		return _httpUrl;
	}
	
	public void setHttpUrl(String httpUrl) {
		_httpUrl = httpUrl;
	}
	
	public boolean isBase64ScanningEnabled() {
		return _enableBase64Scanning;
	}

	public void setBase64ScanningEnabled(boolean enabled) {
		_enableBase64Scanning = enabled;
	}

	public boolean isAddScannedHeader() {
		return _addScannedHeader;
	}

	public void setAddScannedHeader(boolean addScannedHeader) {
		_addScannedHeader = addScannedHeader;
	}

	/**
	 * An unchecked checkbox sends no parameter, so these five flags are cleared before Struts
	 * fills the form; otherwise a box once checked could never be turned off.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_enabled = false;
		_autoUpdate = false;
		_httpUpdate = false;
		_enableBase64Scanning = false;
		_proxyEnabled = false;
	}

	public void setNoSave(boolean noSave) {
		_noSave = noSave;
	}
	
	public boolean isNoSave() {
		return _noSave;
	}
	
	public final String getClamAction() {
		// Needs an action to have been set first. The value returned is the enum constant name,
		// which setClamAction accepts back.
		return _action.name();
	}
	
	public final void setClamAction(String action) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		_action = VirusScan.Action.valueOf(action);
	}

	/**
	 * @return the _replaceContent
	 */
	public final String getReplaceContent() {
		return _replaceContent;
	}


	/**
	 * @param replaceContent the _replaceContent to set
	 */
	public final void setReplaceContent(String replaceContent) {
		_replaceContent = replaceContent;
	}
	
	/**
	 * 
	 * @return connect timeout in seconds
	 */
	public int getConnectTimeout() {
		return _connectTimeoutSeconds;
	}
	
	public void setConnectTimeout(int timeoutSeconds) {
		_connectTimeoutSeconds = timeoutSeconds;
	}
	
	/**
	 * 
	 * @return read timeout in seconds
	 */
	public int getReadTimeout() {
		return _readTimeoutSeconds;
	}
	
	public void setReadTimeout(int timeoutSeconds) {
		_readTimeoutSeconds = timeoutSeconds;
	}
	
	/**
	 * 
	 * @return maximum scan size in megabyte (MB)
	 */
	public int getMaxScanSize() {
		return _maxScanSize;
	}
	
	public void setMaxScanSize(int maxScanSizeMegaByte) {
		_maxScanSize = maxScanSizeMegaByte;
	}

	public int getMaxRecursion() {
		return maxRecursion;
	}

	public void setMaxRecursion(int maxRecursion) {
		this.maxRecursion = maxRecursion;
	}
	
	public boolean isProxyEnabled() {
		return _proxyEnabled;
	}
	
	public void setProxyEnabled(boolean proxyEnabled) {
		_proxyEnabled = proxyEnabled;
	}
	
	public String getProxyPolicyName() {
		return _proxyPolicyName;
	}
	
	public void setProxyPolicyName(String proxyPolicyName) {
		_proxyPolicyName = proxyPolicyName;
	}
	
	public List<String> getProxyPolicyDropdown() {
		// A new fixed-size list built from the current proxy policy names on each call.
		return Arrays.asList(CommunicationManager.getInstance().getProxyPolicyNames());
	}

	public boolean isBlockEncryptedArchive() {
		return _blockEncryptedArchive;
	}

	public void setBlockEncryptedArchive(boolean blockEncryptedArchive) {
		_blockEncryptedArchive = blockEncryptedArchive;
	}

	public String getTemporaryDirectory() {
		return _temporaryDirectory;
	}

	public void setTemporaryDirectory(String temporaryDirectory) {
		_temporaryDirectory = temporaryDirectory;
	}

	public List<Pair<String, String>> getTemporaryDirectories() {
		return WebUtils.getDropdown(ClamAVTempDir.values());
	}

	public boolean getMounted() {
		try {
			// Because of the short-circuit, the mount check runs only on an appliance. Failures
			// while checking are reported as not mounted.
			return SystemUtil.isAppliance() && LinuxUtils.isMountPoint(ClamAVTempDir.RAM_DISK.getDirectory());
		} catch (IOException | InterruptedException e) {
			return false;
		}

	}

	public boolean isMultiScan() {
		return _multiScan;
	}

	public void setMultiScan(boolean multiScan) {
		_multiScan = multiScan;
	}
}
