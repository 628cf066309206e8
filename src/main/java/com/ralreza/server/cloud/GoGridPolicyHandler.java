package com.ralreza.server.cloud;

// SKELETON h-a02
public class GoGridPolicyHandler {
}
