package com.ralreza.server.management;

// SKELETON h-a02
public class VersionCheckManager {
}
