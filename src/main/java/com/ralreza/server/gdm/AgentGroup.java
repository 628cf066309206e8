package com.ralreza.server.gdm;

// SKELETON h-a02
public class AgentGroup extends com.ralreza.server.AbstractManagedObject {
}
