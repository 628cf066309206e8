package com.ralreza.server.security.wss;

// SKELETON h-a05
public class WssConstants {
}
