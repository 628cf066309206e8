package com.ralreza.server.security.ssh;

// SKELETON h-a05
public class SshKey {
}
