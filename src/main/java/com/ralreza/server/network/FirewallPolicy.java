package com.ralreza.server.network;

// SKELETON h-a02
public class FirewallPolicy extends com.ralreza.server.AbstractManagedObject {
}
