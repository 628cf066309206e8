package com.ralreza.server.repository;

// SKELETON h-a02
public class BackupEvent {
}
