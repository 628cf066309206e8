package com.ralreza.server.alert;

// SKELETON h-a02
public class AlertAttachment {
}
