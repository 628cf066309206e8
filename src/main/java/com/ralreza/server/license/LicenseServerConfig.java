package com.ralreza.server.license;

// SKELETON h-a02
public class LicenseServerConfig {
}
