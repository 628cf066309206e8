/*
 * Maps a pod's metadata to its name alone; other metadata keys are skipped on read and so are not
 * written back.
 */
package com.ralreza.yaml.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The metadata of a pod.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaData
{
  private String name;

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }
}
