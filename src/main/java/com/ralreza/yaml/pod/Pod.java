/*
 * Reads a pod file into Pod, Spec, Container, Env and MetaData through one shared YAML
 * ObjectMapper, and writes the same tree back. Only mapped fields survive a read followed by a
 * write, and everything else in the file is dropped. Null apiVersion, kind and metadata are left
 * out of the output.
 */
package com.ralreza.yaml.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Kubernetes pod definition, as far as the server reads and writes it: the environment
 * variables of its containers. Other fields of a pod file are skipped when it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Pod
{
  /**
   * ObjectMapper is thread-safe once configured, so one instance serves all calls.
   */
  private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

  private String apiVersion;
  private String kind;
  private MetaData metadata;
  private Spec spec = new Spec();

  /**
   * Reads a pod from YAML.
   */
  public static Pod fromYaml(final InputStream in) throws IOException
  {
    final Pod pod = YAML.readValue(in, Pod.class);
    // A null parse result becomes an IOException, so fromYaml never returns null.
    if (pod == null)
    {
      throw new IOException("empty pod definition");
    }
    return pod;
  }

  /**
   * Writes a pod as YAML.
   */
  public static void toYaml(final Pod pod, final OutputStream out) throws IOException
  {
    YAML.writeValue(out, pod);
  }

  public String getApiVersion()
  {
    return apiVersion;
  }

  public void setApiVersion(final String apiVersion)
  {
    this.apiVersion = apiVersion;
  }

  public String getKind()
  {
    return kind;
  }

  public void setKind(final String kind)
  {
    this.kind = kind;
  }

  public MetaData getMetadata()
  {
    return metadata;
  }

  public void setMetadata(final MetaData metadata)
  {
    this.metadata = metadata;
  }

  public Spec getSpec()
  {
    return spec;
  }

  public void setSpec(final Spec spec)
  {
    // Null becomes an empty Spec, so getSpec does not return null.
    this.spec = spec == null ? new Spec() : spec;
  }
}
