package com.ralreza.server.rbac;

// SKELETON h-a02
public class AclMapping {
}
