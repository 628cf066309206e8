package com.ralreza.server.failover.states;

// SKELETON h-a02
public class AbstractFailoverState {
}
