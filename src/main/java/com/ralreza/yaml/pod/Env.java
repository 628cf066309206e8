/*
 * Maps one name/value pair of a container's env list.
 */
package com.ralreza.yaml.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An environment variable of a container.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Env
{
  private String name;
  private String value;

  /**
   * Jackson fills an Env through the no-argument constructor and the setters; the two-argument
   * constructor is for building entries in code.
   */
  public Env()
  {
  }

  public Env(final String name, final String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(final String value)
  {
    this.value = value;
  }
}
