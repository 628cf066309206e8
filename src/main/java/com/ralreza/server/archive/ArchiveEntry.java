package com.ralreza.server.archive;

// SKELETON h-a02
public class ArchiveEntry {
}
