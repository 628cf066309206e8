package com.ralreza.server.failover;

// SKELETON h-a02
public class FailoverPolicy extends com.ralreza.server.AbstractManagedObject {
}
