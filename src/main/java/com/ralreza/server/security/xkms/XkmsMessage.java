package com.ralreza.server.security.xkms;

// SKELETON h-a05
public class XkmsMessage {
}
