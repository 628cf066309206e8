package com.ralreza.server.gdm;

// SKELETON h-a02
public class FieldDescriptor {
}
