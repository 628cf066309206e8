/*
 * Strength of a dependency between managed objects: strong or weak.
 */
package com.ralreza.annotation;

/**
 * How strongly a managed object depends on the object that a {@link DependsOn} property names.
 * A strong dependency blocks the removal of its target; a weak one is only reported.
 */
public enum DependencyType
{
  STRONG,
  WEAK
}
