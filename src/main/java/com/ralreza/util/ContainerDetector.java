package com.ralreza.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells whether the server runs inside a container (Docker, Podman, Kubernetes, LXC) and which.
 */
public final class ContainerDetector
{
  private static final File DOCKER_ENV = new File("/.dockerenv");
  private static final File CONTAINER_ENV = new File("/run/.containerenv");
  private static final Path INIT_CGROUP = Paths.get("/proc/1/cgroup");
  private static final Path SELF_CGROUP = Paths.get("/proc/self/cgroup");
  private static final Path SELF_MOUNTINFO = Paths.get("/proc/self/mountinfo");

  /**
   * A container id as the runtimes write it into cgroup paths and mount sources.
   */
  private static final Pattern CONTAINER_ID = Pattern.compile("([0-9a-f]{64})");

  private static final String[] CONTAINER_CGROUP_MARKERS = {"docker", "kubepods", "containerd", "libpod", "lxc"};

  private ContainerDetector()
  {
  }

  /**
   * @return <code>true</code> if the server runs in a container of any kind.
   */
  public static boolean isContainer()
  {
    if (DOCKER_ENV.exists() || CONTAINER_ENV.exists() || System.getenv("container") != null)
    {
      return true;
    }
    final String cgroup = read(INIT_CGROUP);
    for (final String marker : CONTAINER_CGROUP_MARKERS)
    {
      if (cgroup.contains(marker))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> if the server runs in a Docker container.
   */
  public static boolean isDocker()
  {
    return DOCKER_ENV.exists() || read(INIT_CGROUP).contains("docker");
  }

  /**
   * @return The id the container runtime gave this container.
   * @throws IOException If no id can be found.
   */
  public static String getContainerUuid() throws IOException
  {
    for (final Path source : new Path[] {SELF_CGROUP, SELF_MOUNTINFO})
    {
      final Matcher matcher = CONTAINER_ID.matcher(read(source));
      if (matcher.find())
      {
        return matcher.group(1);
      }
    }
    throw new IOException("No container id found in " + SELF_CGROUP + " or " + SELF_MOUNTINFO);
  }

  /**
   * @return The file's text, or an empty string if it cannot be read.
   */
  private static String read(final Path path)
  {
    try
    {
      final List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
      return String.join("\n", lines);
    }
    catch (IOException | RuntimeException e)
    {
      return "";
    }
  }
}
