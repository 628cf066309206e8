package com.ralreza.server.jmx;

// SKELETON h-a02
public interface ApplianceDataMBean {
}
