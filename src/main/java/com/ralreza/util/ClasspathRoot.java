/*
 * Wraps one classpath URL and the loader that supplied it. The constructor sorts the URL once into
 * one of three kinds: a directory (a file: URL whose path ends in /), an opened jar, or neither.
 * The later calls branch on that kind: readResource loads bytes by relative path, listClassNames
 * passes directory paths or jar entry names through a caller's filter and ResourceConverter.CLASS,
 * and hasClassFile checks whether the root holds this class's own .class file. A root of neither
 * kind reads nothing, lists nothing and never holds the class file. Equality and hashing use all
 * five fields.
 */
package com.ralreza.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Root filesystem or jarfile entry on disk in the current classpath.
 *
 */
public final class ClasspathRoot {

  /**
   * Suffix added by nameToResourcePath, e.g. a.b.C becomes a/b/C.class.
   */
  static final String                   CLASS_SUFFIX    = ".class";
  /**
   * Matches a whole name ending in .class and captures what precedes it, e.g. a/b/C.class gives
   * group 1 as a/b/C.
   */
  static final Pattern                  CLASS_PATTERN   = Pattern
      .compile("^(.*)" + Pattern.quote(CLASS_SUFFIX) + "$");
  private static final String           PROTOCOL_FILE   = "file";

  private final URL                     url;
  private final ClassLoader             loader;
  private final File                    directory;
  private final File                    jarFileLocation;
  private final JarFile                 jarFile;

  /**
   * For a file: URL that is a directory or that opens as a jar, exactly one of directory and
   * jarFile is set; any other protocol leaves all three location fields null.
   */
  ClasspathRoot(URL url, ClassLoader loader) {
    this.url = url;
    this.loader = loader;
    // only deal with classes on disk for now
    if (url.getProtocol().equals(PROTOCOL_FILE)) {
      File candidate = toLocalFile(url);
      // directory
      if (url.getPath().endsWith("/")) {
        directory = candidate;
        jarFileLocation = null;
        jarFile = null;
      }
      // jarfile
      else {
        directory = null;
        JarFile temp = null;
        // If the jar cannot be opened, jarFile stays null so isJar is false, yet jarFileLocation
        // still records the file.
        try {
          temp = new JarFile(candidate);
        } catch (IOException e) {
        }
        jarFileLocation = candidate;
        jarFile = temp;
      }
    } else {
      directory = null;
      jarFileLocation = null;
      jarFile = null;
    }
  }

  /**
   * Get url.
   *
   * @return the url value.
   */
  public final URL getUrl() {
    return url;
  }

  /**
   * Get loader.
   *
   * @return the loader value.
   */
  public final ClassLoader getLoader() {
    return loader;
  }

  public final boolean isDirectory() {
    return (directory != null);
  }

  public final boolean isJar() {
    return (jarFile != null);
  }

  /**
   * Get directory.
   *
   * @return the directory value.
   */
  public final File getDirectory() {
    return directory;
  }

  public final JarFile getJarFile() {
    return jarFile;
  }

  /**
   * Get jarFileLocation.
   *
   * @return the jarFileLocation value.
   */
  public final File getJarFileLocation() {
    return jarFileLocation;
  }

  /**
   * Read the bytes of the given resource from this root.
   */
  public final byte[] readResource(String path) throws IOException {
    byte[] data = null;
    // handle on-disk
    if (isDirectory()) {
      // path is relative to the root with / separators, the same form nameToResourcePath produces.
      File target = new File(directory, path);
      if (!target.exists()) {
        throw new IOException("Could not find resource: " + path);
      }
      data = FileUtils2.readBytes(target);
    }
    // extract from jar file
    else if (isJar()) {
      // The whole entry is buffered in memory, and both streams are closed even when the copy
      // throws.
      ZipEntry entry = jarFile.getEntry(path);
      if (entry != null) {
        try (InputStream in = jarFile.getInputStream(entry)) {
          try (ByteArrayOutputStream copy = new ByteArrayOutputStream()) {
            StreamUtils.copy(in, copy);
            data = copy.toByteArray();
          }
        }
      } else {
        throw new IOException("Could not find resource: " + path);
      }
    }
    // didn't find it
    else {
      throw new IOException("Could not find resource: " + path);
    }
    return data;
  }

  /**
   * List class names in this root, which match the given filter.
   *
   * @param filter the filter.
   * @return the classes.
   */
  public final List<String> listClassNames(Predicate<String> filter) {
    // A directory walk wraps I/O failures in a RuntimeException; a root of neither kind yields an
    // immutable empty list.
    if (isDirectory()) {
      return walkDirectoryClasses(directory, filter);
    } else if (isJar()) {
      return listJarClasses(jarFile, filter);
    } else {
      return Collections.<String> emptyList();
    }
  }

  /**
   * Determine whether this classpath entry contains the class file of this
   * class.
   *
   * @return true/false.
   */
  public final boolean hasClassFile() {
    if (isDirectory()) {
      return containsClassFile(directory);
    } else if (isJar()) {
      return containsClassEntry(jarFile);
    } else {
      return false;
    }
  }

  /**
   * The URL path is run through PathDecoder.decodePath before it becomes a File; no other part of
   * the URL is used.
   */
  private static final File toLocalFile(URL url) {
    String path = url.getPath();
    path = PathDecoder.decodePath(path);
    return new File(path);
  }

  /**
   * Determine whether given jarfile contains the class file of this class.
   *
   * @param jarFile the jarfile.
   * @return true/false.
   */
  private static final boolean containsClassEntry(JarFile jarFile) {
    // Looks up this class's own resource path, its package with dots turned to slashes plus
    // .class, as a jar entry.
    String mine = classToResourcePath(ClasspathRoot.class);
    return (jarFile.getJarEntry(mine) != null);
  }

  /**
   * Determine whether given directory contains the class file of this class.
   *
   * @param dir the directory.
   * @return true/false.
   */
  private static final boolean containsClassFile(File dir) {
    // Unlike readResource, this confirms the directory exists before looking for the class file.
    if (!dir.isDirectory()) {
      return false;
    }
    String mine = classToResourcePath(ClasspathRoot.class);
    File candidate = new File(dir, mine);
    return candidate.exists();
  }

  private static final String classToResourcePath(Class<?> clazz) {
    return nameToResourcePath(clazz.getName());
  }

  private static final String nameToResourcePath(String name) {
    return name.replace('.', '/') + CLASS_SUFFIX;
  }

  private static final List<String> walkDirectoryClasses(final File dir,
                                                         Predicate<String> filter) {
    // Files.walk yields the root and every subdirectory as well as files, so the filter also sees
    // directory paths and must reject them; try-with-resources closes the stream.
    try (Stream<Path> walk = Files.walk(dir.toPath())) {
      return walk.map(p -> relativePath(dir, p.toFile()))
          .filter(filter)
          .map(ResourceConverter.CLASS::convert)
          .collect(Collectors.toList());
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  private static final String relativePath(File dir,
                                           File file) {
    // File.toURI gives an existing directory a trailing slash, so relativize strips the root
    // prefix, e.g. root /r/ and file /r/a/B.class give a/B.class.
    URI base = dir.toURI();
    URI relative = base.relativize(file.toURI());
    return relative.getPath();
  }

  private static final List<String> listJarClasses(JarFile jarFile,
                                                   Predicate<String> filter) {
    // Jar entry names are already root-relative with / separators, the same form relativePath
    // gives for directories, so one filter serves both kinds of root.
    try (Stream<JarEntry> stream = jarFile.stream()) {
      return stream.map(ZipEntry::getName)
          .filter(filter)
          .map(ResourceConverter.CLASS::convert)
          .collect(Collectors.toList());
    }
  }

  @Override
  public final int hashCode() {
    // Hashes the same five fields that equals compares, so equal roots get equal hash codes.
    return DeepObjects.hashAll(url, loader, directory, jarFileLocation, jarFile);
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof ClasspathRoot)) {
      return false;
    }
    ClasspathRoot them = (ClasspathRoot) o;
    return (DeepObjects.deepEquals(this.url, them.url)
        && DeepObjects.deepEquals(loader, them.loader)
        && DeepObjects.deepEquals(directory, them.directory)
        && DeepObjects.deepEquals(jarFileLocation, them.jarFileLocation)
        && DeepObjects.deepEquals(jarFile, them.jarFile));
  }

  @Override
  public final String toString() {
    return url.toString();
  }

}
