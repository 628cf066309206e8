/*
 * Backs the system preferences page. Text fields hold limits and defaults such as JVM memory,
 * request URI length, thread ratio, minimum password length, encoding and default agent, and
 * fourteen booleans switch options. Two MemoryAllocation beans describe a current and a target
 * split of memory among JVM, OS and RAM disk, and two string-pair dropdowns list agent and task
 * list group choices. RAM disk usage figures are strings set for display. reset clears all
 * fourteen booleans before Struts binds a submit.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class PreferencesForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _colorCode;
	private String _defaultAgent;
	private String _defaultEncoding;
	private String _defaultTaskListGroup;
	/**
	 * Numeric limits are stored as submitted text; the form does no parsing or range check, so an
	 * empty or non-numeric value reaches the caller unchanged.
	 */
	private String _maxJvmMemoryGB;
	private String _maxRequestUri;
	private String _maxThreadRatio;
	/**
	 * Kept as a string; the form does not relate it to the two MemoryAllocation beans.
	 */
	private String _memoryAllocationMode;
	private String _minPasswordLength;
	/**
	 * Cleared by reset along with the checkbox flags, so after a bind this is true only if the
	 * request sent it or code sets it again; the same holds for _showRebootNote.
	 */
	private boolean _ramDiskMounted;
	private boolean _showRebootNote;
	private boolean _advancedSignatureOptions;
	private boolean _advancedXpath;
	private boolean _agentRequired;
	private boolean _colorChoice;
	private boolean _dnsCacheOverride;
	private boolean _enableDomainLogFiltering;
	private boolean _enableNullCiphers;
	private boolean _processResponseDefault;
	private boolean _repeatableEncryption;
	private boolean _useChunkingDefault;
	private boolean _useConstantIv;
	private boolean _useResponseChunkingDefault;
	/**
	 * Two snapshots with the same shape; nothing here compares current against target or checks
	 * their totals.
	 */
	private MemoryAllocation _currentMemoryAllocation;
	private MemoryAllocation _targetMemoryAllocation;

	public String getColorCode() {
		return _colorCode;
	}

	public void setColorCode(String colorCode) {
		_colorCode = colorCode;
	}

	public String getDefaultAgent() {
		return _defaultAgent;
	}

	public void setDefaultAgent(String defaultAgent) {
		_defaultAgent = defaultAgent;
	}

	public String getDefaultEncoding() {
		return _defaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		_defaultEncoding = defaultEncoding;
	}

	public String getDefaultTaskListGroup() {
		return _defaultTaskListGroup;
	}

	public void setDefaultTaskListGroup(String defaultTaskListGroup) {
		_defaultTaskListGroup = defaultTaskListGroup;
	}

	public String getMaxJvmMemoryGB() {
		return _maxJvmMemoryGB;
	}

	public void setMaxJvmMemoryGB(String maxJvmMemoryGB) {
		_maxJvmMemoryGB = maxJvmMemoryGB;
	}

	public String getMaxRequestUri() {
		return _maxRequestUri;
	}

	public void setMaxRequestUri(String maxRequestUri) {
		_maxRequestUri = maxRequestUri;
	}

	public String getMaxThreadRatio() {
		return _maxThreadRatio;
	}

	public void setMaxThreadRatio(String maxThreadRatio) {
		_maxThreadRatio = maxThreadRatio;
	}

	public String getMemoryAllocationMode() {
		return _memoryAllocationMode;
	}

	public void setMemoryAllocationMode(String memoryAllocationMode) {
		_memoryAllocationMode = memoryAllocationMode;
	}

	public String getMinPasswordLength() {
		return _minPasswordLength;
	}

	public void setMinPasswordLength(String minPasswordLength) {
		_minPasswordLength = minPasswordLength;
	}

	/**
	 * Named with get rather than is, which JavaBeans accepts for a boolean, so the properties are
	 * still ramDiskMounted and showRebootNote.
	 */
	public boolean getRamDiskMounted() {
		return _ramDiskMounted;
	}

	public void setRamDiskMounted(boolean ramDiskMounted) {
		_ramDiskMounted = ramDiskMounted;
	}

	public boolean getShowRebootNote() {
		return _showRebootNote;
	}

	public void setShowRebootNote(boolean showRebootNote) {
		_showRebootNote = showRebootNote;
	}

	public boolean isAdvancedSignatureOptions() {
		return _advancedSignatureOptions;
	}

	public void setAdvancedSignatureOptions(boolean advancedSignatureOptions) {
		_advancedSignatureOptions = advancedSignatureOptions;
	}

	public boolean isAdvancedXpath() {
		return _advancedXpath;
	}

	public void setAdvancedXpath(boolean advancedXpath) {
		_advancedXpath = advancedXpath;
	}

	public boolean isAgentRequired() {
		return _agentRequired;
	}

	public void setAgentRequired(boolean agentRequired) {
		_agentRequired = agentRequired;
	}

	public boolean isColorChoice() {
		return _colorChoice;
	}

	public void setColorChoice(boolean colorChoice) {
		_colorChoice = colorChoice;
	}

	public boolean isDnsCacheOverride() {
		return _dnsCacheOverride;
	}

	public void setDnsCacheOverride(boolean dnsCacheOverride) {
		_dnsCacheOverride = dnsCacheOverride;
	}

	public boolean isEnableDomainLogFiltering() {
		return _enableDomainLogFiltering;
	}

	public void setEnableDomainLogFiltering(boolean enableDomainLogFiltering) {
		_enableDomainLogFiltering = enableDomainLogFiltering;
	}

	public boolean isEnableNullCiphers() {
		return _enableNullCiphers;
	}

	public void setEnableNullCiphers(boolean enableNullCiphers) {
		_enableNullCiphers = enableNullCiphers;
	}

	public boolean isProcessResponseDefault() {
		return _processResponseDefault;
	}

	public void setProcessResponseDefault(boolean processResponseDefault) {
		_processResponseDefault = processResponseDefault;
	}

	public boolean isRepeatableEncryption() {
		return _repeatableEncryption;
	}

	public void setRepeatableEncryption(boolean repeatableEncryption) {
		_repeatableEncryption = repeatableEncryption;
	}

	public boolean isUseChunkingDefault() {
		return _useChunkingDefault;
	}

	public void setUseChunkingDefault(boolean useChunkingDefault) {
		_useChunkingDefault = useChunkingDefault;
	}

	public boolean isUseConstantIv() {
		return _useConstantIv;
	}

	public void setUseConstantIv(boolean useConstantIv) {
		_useConstantIv = useConstantIv;
	}

	public boolean isUseResponseChunkingDefault() {
		return _useResponseChunkingDefault;
	}

	public void setUseResponseChunkingDefault(boolean useResponseChunkingDefault) {
		_useResponseChunkingDefault = useResponseChunkingDefault;
	}

	public MemoryAllocation getCurrentMemoryAllocation() {
		return _currentMemoryAllocation;
	}

	public void setCurrentMemoryAllocation(MemoryAllocation currentMemoryAllocation) {
		_currentMemoryAllocation = currentMemoryAllocation;
	}

	public MemoryAllocation getTargetMemoryAllocation() {
		return _targetMemoryAllocation;
	}

	public void setTargetMemoryAllocation(MemoryAllocation targetMemoryAllocation) {
		_targetMemoryAllocation = targetMemoryAllocation;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_ramDiskMounted = false;
		_showRebootNote = false;
		_advancedSignatureOptions = false;
		_advancedXpath = false;
		_agentRequired = false;
		_colorChoice = false;
		_dnsCacheOverride = false;
		_enableDomainLogFiltering = false;
		_enableNullCiphers = false;
		_processResponseDefault = false;
		_repeatableEncryption = false;
		_useChunkingDefault = false;
		_useConstantIv = false;
		_useResponseChunkingDefault = false;
	}

	/**
	 * Memory sizes as strings for JVM, OS, RAM disk and a total; the class does not add up the
	 * parts, so _total may differ from their sum.
	 */
	public static class MemoryAllocation {
		private String _jvm;
		private String _os;
		private String _ramDiskSize;
		private String _total;

		public String getJvm() {
			return _jvm;
		}

		public void setJvm(String jvm) {
			_jvm = jvm;
		}

		public String getOs() {
			return _os;
		}

		public void setOs(String os) {
			_os = os;
		}

		public String getRamDiskSize() {
			return _ramDiskSize;
		}

		public void setRamDiskSize(String ramDiskSize) {
			_ramDiskSize = ramDiskSize;
		}

		public String getTotal() {
			return _total;
		}

		public void setTotal(String total) {
			_total = total;
		}
	}

	/**
	 * Options for the agent select as pairs of strings; reset does not clear this list or the task
	 * list group list.
	 */
	private List<Pair<String,String>> _agentDropdown;

	public List<Pair<String,String>> getAgentDropdown() {
		return _agentDropdown;
	}

	public void setAgentDropdown(List<Pair<String,String>> agentDropdown) {
		_agentDropdown = agentDropdown;
	}

	private List<Pair<String,String>> _taskListGroupDropdown;

	public List<Pair<String,String>> getTaskListGroupDropdown() {
		return _taskListGroupDropdown;
	}

	public void setTaskListGroupDropdown(List<Pair<String,String>> taskListGroupDropdown) {
		_taskListGroupDropdown = taskListGroupDropdown;
	}

	/**
	 * Available, used and use percentage are display strings; nothing here derives the percentage
	 * from the other two or checks that they agree.
	 */
	private String _ramDiskAvailable;

	public String getRamDiskAvailable() {
		return _ramDiskAvailable;
	}

	public void setRamDiskAvailable(String ramDiskAvailable) {
		_ramDiskAvailable = ramDiskAvailable;
	}

	private String _ramDiskUsePercentage;

	public String getRamDiskUsePercentage() {
		return _ramDiskUsePercentage;
	}

	public void setRamDiskUsePercentage(String ramDiskUsePercentage) {
		_ramDiskUsePercentage = ramDiskUsePercentage;
	}

	private String _ramDiskUsed;

	public String getRamDiskUsed() {
		return _ramDiskUsed;
	}

	public void setRamDiskUsed(String ramDiskUsed) {
		_ramDiskUsed = ramDiskUsed;
	}
}
