/*
 * Maps one entry of a pod's containers list from YAML; keys other than name, image and env are
 * skipped on read.
 */
package com.ralreza.yaml.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A container of a pod: its name, image and environment variables.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Container
{
  private String name;
  private String image;
  private List<Env> env = new ArrayList<>();

  public String getName()
  {
    return name;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public String getImage()
  {
    return image;
  }

  public void setImage(final String image)
  {
    this.image = image;
  }

  public List<Env> getEnv()
  {
    return env;
  }

  public void setEnv(final List<Env> env)
  {
    // Turns null into an empty list, so getEnv does not return null. It hands out the stored list
    // itself, not a copy.
    this.env = env == null ? new ArrayList<>() : env;
  }
}
