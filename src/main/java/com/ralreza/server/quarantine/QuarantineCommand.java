package com.ralreza.server.quarantine;

// SKELETON h-a02
public class QuarantineCommand {
}
