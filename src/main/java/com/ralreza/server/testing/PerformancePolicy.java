package com.ralreza.server.testing;

// SKELETON h-a02
public class PerformancePolicy extends com.ralreza.server.AbstractManagedObject {
}
