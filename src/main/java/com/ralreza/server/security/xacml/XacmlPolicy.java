package com.ralreza.server.security.xacml;

// SKELETON h-a05
public class XacmlPolicy {
}
