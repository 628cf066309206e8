/*
 * Marked as a functional interface, so a lambda or a method reference can supply the memory size.
 */
package com.ralreza.server;

/**
 * Supplies the total physical memory of the machine, in kilobytes.
 */
@FunctionalInterface
public interface RamSizeSupplier
{
    long get();
}
