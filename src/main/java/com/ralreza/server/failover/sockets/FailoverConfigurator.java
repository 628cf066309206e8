package com.ralreza.server.failover.sockets;

// SKELETON h-a02
public interface FailoverConfigurator {
}
