package com.ralreza.server.cloud;

// SKELETON h-a02
public interface CloudPolicyHandler {
}
