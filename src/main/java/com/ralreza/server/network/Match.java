package com.ralreza.server.network;

// SKELETON h-a02
public class Match {
}
