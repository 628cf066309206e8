package com.ralreza.server.gdm.servlet;

// SKELETON h-a02
public class GdmRealm {
}
