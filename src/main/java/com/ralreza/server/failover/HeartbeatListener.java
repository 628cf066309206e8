package com.ralreza.server.failover;

// SKELETON h-a02
public interface HeartbeatListener {
}
