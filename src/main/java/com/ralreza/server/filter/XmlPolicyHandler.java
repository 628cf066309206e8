package com.ralreza.server.filter;

// SKELETON h-a02
public class XmlPolicyHandler {
}
