/*
 * Identifies a list of serializable values by hashing its Java serialized form. The whole object
 * is written with ObjectOutputStream, digested with SHA-256, and the 32 digest bytes are rendered
 * by HexUtils.toSpacedHex. The result is computed on first request and cached per instance.
 */
package com.ralreza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;

/**
 * A CompositeKey is a KeyList that is used to uniquely identify one or more similarly-typed serializable objects to form a globally-unique key.
 * A CompositeKey generates a hash String that is expected to be globally-unique such that it can be compared with other Composite Keys
 * to determine if it represents the same object (or combination of objects).
 */
public class SerializableCompositeKey<T extends Serializable>
  extends KeyList<T> implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * It is transient so the cache is left out of the serialized bytes being hashed and is rebuilt
   * after deserialization. It is volatile so a value written by one thread is seen by others.
   */
  private transient volatile String _cachedHashString;

  public SerializableCompositeKey(final List<T> keysToContain)
  {
    super(keysToContain);
  }

  public SerializableCompositeKey(final LinkedHashSet<T> keysToContain)
  {
    super(keysToContain);
  }

  public SerializableCompositeKey(final SortedSet<T> keysToContain)
  {
    super(keysToContain);
  }

  /**
   * Returns a hash String of bytes that is expected to be globally-unique for the KeyList.
   * @return A hash String of bytes that is expected to be globally-unique for the KeyList.
   */
  public String getHashString()
  {
    // The field is read once into a local. Concurrent first calls may each compute and store a
    // value, and the later store simply replaces the earlier one.
    String s = _cachedHashString;
    if (s == null)
    {
      s = computeGloballyUnique64HexCharacterHashString();
      _cachedHashString = s;
    }

    return s;
  }

  private final String computeGloballyUnique64HexCharacterHashString()
  {
    final byte[] serializedBytes = createSerializedObjectBytes(this);
    final byte[] hashBytes = createHashBytes(serializedBytes);
    return HexUtils.toSpacedHex(hashBytes);
  }

  private static final byte[] createSerializedObjectBytes(final Object obj)
  {
    byte[] result = null;
    // The bytes are taken after flush, while the stream is still open, and any IOException becomes
    // IllegalStateException.
    try (final ByteArrayOutputStream bos = new ByteArrayOutputStream();)
    {
      try (ObjectOutputStream oos = new ObjectOutputStream(bos);)
      {
        oos.writeObject(obj);
        oos.flush();
        result = bos.toByteArray();
      }
      catch (final IOException e)
      {
        throw new IllegalStateException(e);
      }
    }
    catch (final IOException e)
    {
      throw new IllegalStateException(e);
    }
    return result;
  }

  private static final byte[] createHashBytes(final byte[] serializedObjectBytes)
  {
    MessageDigest d;
    try
    {
      // Every Java platform must provide SHA-256, so the failure branch is not expected to run.
      d = MessageDigest.getInstance("SHA-256");
    }
    catch (final NoSuchAlgorithmException e)
    {
      throw new IllegalStateException("Could not find MessageDigest implementation: " + e);
    }
    return d.digest(serializedObjectBytes);
  }
}
