/*
 * Holds each server-wide preference in a field with its default and exposes it through a getter
 * and setter pair with no logic between them beyond null handling. The string setters pass the
 * value through StringUtils.nullToEmpty and the allocation mode setter turns null into AUTO. As an
 * AbstractManagedObject it answers isSystemPolicy with true, and the numeric preferences are
 * stored exactly as the setters receive them.
 */
package com.ralreza.server;

import com.ralreza.util.StringUtils;

/**
 * The administrator's preferences for the whole server: defaults offered in the admin pages, the
 * request line limit of HTTP listeners, the per-listener thread cap, the minimum password length
 * and the JVM memory allocation. {@link UserPreferencesManager} keeps the one instance.
 */
public class UserPreferences extends AbstractManagedObject
{
    /** Longest accepted HTTP request line, in bytes. */
    public static final int DEFAULT_MAX_REQUEST_URI_LENGTH = 4096;

    /** Shortest accepted admin password. */
    public static final int DEFAULT_MIN_PASSWORD_LENGTH = 6;

    /**
     * String preferences start as empty text, and their setters route null through nullToEmpty
     * rather than storing it directly.
     */
    private String _colorCode = "";
    private String _defaultAgent = "";
    private boolean _agentRequired = false;
    /**
     * UTF-8 until changed; a null passed later goes through nullToEmpty like the other texts.
     */
    private String _defaultCharacterEncoding = "UTF-8";
    private String _defaultTaskListGroup = "";
    /**
     * Starts as AUTO, and its setter turns null back into AUTO, so getMemoryAllocationMode never
     * returns null.
     */
    private AllocationMode _memoryAllocationMode = AllocationMode.AUTO;
    /**
     * Starts at 0 and takes any int the setter gets; it is kept next to the allocation mode it
     * goes with.
     */
    private int _maxJvmMemoryGB = 0;
    /**
     * Starts at DEFAULT_MAX_REQUEST_URI_LENGTH, so a new instance reports 4096 until set.
     */
    private int _maxRequestUriLength = DEFAULT_MAX_REQUEST_URI_LENGTH;
    /**
     * A ratio, not a count: a double that starts at 1.0 and keeps fractions such as 0.5 or 2.5
     * exactly as passed.
     */
    private double _maxThreadsPerPolicyRatio = 1.0;
    /**
     * Starts at DEFAULT_MIN_PASSWORD_LENGTH, so a new instance reports 6 until set.
     */
    private int _minPasswordLength = DEFAULT_MIN_PASSWORD_LENGTH;
    private boolean _advancedSignatureOptions = false;
    private boolean _advancedXpath = false;
    private boolean _dnsCacheOverride = false;
    private boolean _enableDomainLogFiltering = false;
    private boolean _enableNullCiphers = false;
    /**
     * The only flag that starts true; every other boolean preference here starts false.
     */
    private boolean _processResponseDefault = true;
    private boolean _repeatableEncryption = false;
    private boolean _useChunkingDefault = false;
    private boolean _useResponseChunkingDefault = false;
    private boolean _useConstantIv = false;

    /**
     * Preferences are a system-wide object: they carry no admin domain of their own.
     */
    @Override
    public boolean isSystemPolicy()
    {
        return true;
    }

    public String getColorCode()
    {
        return _colorCode;
    }

    public void setColorCode(String colorCode)
    {
        // A null colour code is stored as empty text, matching the field's starting value.
        _colorCode = StringUtils.nullToEmpty(colorCode);
    }

    public String getDefaultAgent()
    {
        return _defaultAgent;
    }

    public void setDefaultAgent(String defaultAgent)
    {
        _defaultAgent = StringUtils.nullToEmpty(defaultAgent);
    }

    public boolean isAgentRequired()
    {
        return _agentRequired;
    }

    public void setAgentRequired(boolean agentRequired)
    {
        _agentRequired = agentRequired;
    }

    public String getDefaultCharacterEncoding()
    {
        return _defaultCharacterEncoding;
    }

    public void setDefaultCharacterEncoding(String defaultCharacterEncoding)
    {
        _defaultCharacterEncoding = StringUtils.nullToEmpty(defaultCharacterEncoding);
    }

    public String getDefaultTaskListGroup()
    {
        return _defaultTaskListGroup;
    }

    public void setDefaultTaskListGroup(String defaultTaskListGroup)
    {
        _defaultTaskListGroup = StringUtils.nullToEmpty(defaultTaskListGroup);
    }

    public AllocationMode getMemoryAllocationMode()
    {
        return _memoryAllocationMode;
    }

    public void setMemoryAllocationMode(AllocationMode memoryAllocationMode)
    {
        // A null mode maps to AUTO, the same value a new instance starts with.
        _memoryAllocationMode = memoryAllocationMode == null ? AllocationMode.AUTO : memoryAllocationMode;
    }

    public int getMaxJvmMemoryGB()
    {
        return _maxJvmMemoryGB;
    }

    public void setMaxJvmMemoryGB(int maxJvmMemoryGB)
    {
        _maxJvmMemoryGB = maxJvmMemoryGB;
    }

    public int getMaxRequestUriLength()
    {
        return _maxRequestUriLength;
    }

    public void setMaxRequestUriLength(int maxRequestUriLength) throws ValidationException
    {
        // The value is stored as given; callers must still catch or pass on the declared
        // ValidationException.
        _maxRequestUriLength = maxRequestUriLength;
    }

    public double getMaxThreadsPerPolicyRatio()
    {
        return _maxThreadsPerPolicyRatio;
    }

    public void setMaxThreadsPerPolicyRatio(double maxThreadsPerPolicyRatio)
    {
        _maxThreadsPerPolicyRatio = maxThreadsPerPolicyRatio;
    }

    public int getMinPasswordLength()
    {
        return _minPasswordLength;
    }

    public void setMinPasswordLength(int minPasswordLength)
    {
        // Changes only this instance; DEFAULT_MIN_PASSWORD_LENGTH stays 6 for any code that reads
        // the constant.
        _minPasswordLength = minPasswordLength;
    }

    public boolean isAdvancedSignatureOptions()
    {
        return _advancedSignatureOptions;
    }

    public void setAdvancedSignatureOptions(boolean advancedSignatureOptions)
    {
        _advancedSignatureOptions = advancedSignatureOptions;
    }

    public boolean isAdvancedXpath()
    {
        return _advancedXpath;
    }

    public void setAdvancedXpath(boolean advancedXpath)
    {
        _advancedXpath = advancedXpath;
    }

    public boolean isDnsCacheOverride()
    {
        return _dnsCacheOverride;
    }

    public void setDnsCacheOverride(boolean dnsCacheOverride)
    {
        _dnsCacheOverride = dnsCacheOverride;
    }

    public boolean isEnableDomainLogFiltering()
    {
        return _enableDomainLogFiltering;
    }

    public void setEnableDomainLogFiltering(boolean enableDomainLogFiltering)
    {
        _enableDomainLogFiltering = enableDomainLogFiltering;
    }

    public boolean isEnableNullCiphers()
    {
        return _enableNullCiphers;
    }

    public void setEnableNullCiphers(boolean enableNullCiphers)
    {
        _enableNullCiphers = enableNullCiphers;
    }

    public boolean isProcessResponseDefault()
    {
        return _processResponseDefault;
    }

    public void setProcessResponseDefault(boolean processResponseDefault)
    {
        _processResponseDefault = processResponseDefault;
    }

    public boolean isRepeatableEncryption()
    {
        return _repeatableEncryption;
    }

    public void setRepeatableEncryption(boolean repeatableEncryption)
    {
        _repeatableEncryption = repeatableEncryption;
    }

    public boolean isUseChunkingDefault()
    {
        return _useChunkingDefault;
    }

    public void setUseChunkingDefault(boolean useChunkingDefault)
    {
        _useChunkingDefault = useChunkingDefault;
    }

    public boolean isUseResponseChunkingDefault()
    {
        return _useResponseChunkingDefault;
    }

    public void setUseResponseChunkingDefault(boolean useResponseChunkingDefault)
    {
        _useResponseChunkingDefault = useResponseChunkingDefault;
    }

    public boolean isUseConstantIv()
    {
        return _useConstantIv;
    }

    public void setUseConstantIv(boolean useConstantIv)
    {
        _useConstantIv = useConstantIv;
    }
}
