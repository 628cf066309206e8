package com.ralreza.server.mail;

// SKELETON h-a02
public class MailEnvelope {
}
