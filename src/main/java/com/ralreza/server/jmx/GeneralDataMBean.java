package com.ralreza.server.jmx;

/**
 * The general data of the server published over JMX: model, licence, versions, dates, memory and CPU use.
 */
public interface GeneralDataMBean
{
    String getModelName();

    String getSerialNumber();

    String getLicensee();

    String getLicenseExpiration();

    String getFirmwareVersion();

    String getProductVersion();

    String getCurrentDate();

    String getStartDate();

    String getUpTime();

    int getSystemMemoryTotal();

    int getSystemMemoryFree();

    int getSystemMemoryUsed();

    int getAppMemoryTotal();

    int getAppMemoryFree();

    int getAppMemoryUsed();

    String getCpuUtilization();

    String getWebAdminUrl();

    String getInstanceId();
}
