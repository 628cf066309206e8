/*
 * Lists the two duplex modes a network interface can be set to.
 */
package com.ralreza.server.network;

/**
 * The duplex mode of a network interface; the lower-case name is the ethtool value.
 */
public enum Duplex
{
    HALF, FULL
}
