package com.ralreza.server.security.access;

// SKELETON h-a05
public class ImportExportMenu {
}
