/*
 * Maps a pod's spec to its containers list. setContainers turns null into an empty list, and
 * getContainers returns the stored list itself, so changes to it change the pod.
 */
package com.ralreza.yaml.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The specification of a pod: its containers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Spec
{
  private List<Container> containers = new ArrayList<>();

  public List<Container> getContainers()
  {
    return containers;
  }

  public void setContainers(final List<Container> containers)
  {
    this.containers = containers == null ? new ArrayList<>() : containers;
  }
}
