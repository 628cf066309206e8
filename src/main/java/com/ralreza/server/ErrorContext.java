package com.ralreza.server;

// SKELETON h-a02
public class ErrorContext {
}
