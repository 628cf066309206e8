package com.ralreza.server.prefs;

// SKELETON h-a02
public class PreferencesStore {
}
