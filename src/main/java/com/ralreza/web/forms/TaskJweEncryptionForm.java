/*
 * Holds the settings a user picks when configuring a JWE encryption task, all kept as plain
 * strings, and builds the option lists the page offers for them. Four option lists come straight
 * from enums and one from the encryption policies registered with the security policy manager.
 * Each list is rebuilt on every call, so it reflects the current enum constants or policy set and
 * nothing is cached on the form.
 */
package com.ralreza.web.forms;

import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.jwe.JweAlgorithm;
import com.ralreza.server.security.jwe.JweCompressionAlgorithm;
import com.ralreza.server.security.jwe.JweEncryptionAlgorithm;
import com.ralreza.server.security.jwe.JweOutputFormat;
import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Extends TaskForm by adding only fields and accessors; it overrides nothing shown here.
 */
public class TaskJweEncryptionForm extends TaskForm
{
   private String _algorithm;
   private String _encryptionAlgorithm;
   private String _mediaType;
   private String _keyId;
   private String _compressionAlgorithm;
   private String _additionalHeaders;
   private String _outputFormat;
   private String _jsonKey;
   private String _attributeName;
   private String _encryptionPolicy;

   public String getAlgorithm()
   {
      return _algorithm;
   }

   public void setAlgorithm(String algorithm)
   {
      _algorithm = algorithm;
   }

   /**
    * Pairs each JWE key-management algorithm's message key with its JWA name, in enum declaration
    * order because values() returns constants that way; the message key is always the first
    * element of each pair.
    */
   public List<Pair<String, String>> getAlgorithmDropdown()
   {
      return Arrays.stream(JweAlgorithm.values())
            .map(algorithm -> new Pair<>(algorithm.getMessageKey(), algorithm.getJwaName()))
            .collect(Collectors.toList());
   }

   public List<Pair<String, String>> getEncryptionAlgorithmDropdown()
   {
      return Arrays.stream(JweEncryptionAlgorithm.values())
            .map(algorithm -> new Pair<>(algorithm.getMessageKey(), algorithm.getJwaName()))
            .collect(Collectors.toList());
   }

   /**
    * Unlike the two algorithm lists, the value side here comes from getJweAlgorithm() rather than
    * getJwaName().
    */
   public List<Pair<String, String>> getCompressionAlgorithmDropdown()
   {
      return Arrays.stream(JweCompressionAlgorithm.values())
            .map(algorithm -> new Pair<>(algorithm.getMessageKey(), algorithm.getJweAlgorithm()))
            .collect(Collectors.toList());
   }

   /**
    * The value side is the enum constant's own name(), so renaming a JweOutputFormat constant
    * changes the value offered for it.
    */
   public List<Pair<String, String>> getOutputFormatDropdown()
   {
      return Arrays.stream(JweOutputFormat.values())
            .map(format -> new Pair<>(format.getMessageKey(), format.name()))
            .collect(Collectors.toList());
   }

   /**
    * Delegates the conversion to WebUtils.getDropdown and asks the SecurityPolicyManager singleton
    * for its encryption policies on every call, so policies added or removed show up on the next
    * call.
    */
   public List<Pair<String, String>> getEncryptionPolicyDropdown()
   {
      return WebUtils.getDropdown(SecurityPolicyManager.getInstance().getEncryptionPolicies());
   }

   public String getEncryptionAlgorithm()
   {
      return _encryptionAlgorithm;
   }

   public void setEncryptionAlgorithm(String encryptionAlgorithm)
   {
      _encryptionAlgorithm = encryptionAlgorithm;
   }

   public String getMediaType()
   {
      return _mediaType;
   }

   public void setMediaType(String mediaType)
   {
      _mediaType = mediaType;
   }

   public String getKeyId()
   {
      return _keyId;
   }

   public void setKeyId(String keyId)
   {
      _keyId = keyId;
   }

   public String getCompressionAlgorithm()
   {
      return _compressionAlgorithm;
   }

   public void setCompressionAlgorithm(String compressionAlgorithm)
   {
      _compressionAlgorithm = compressionAlgorithm;
   }

   public String getAdditionalHeaders()
   {
      return _additionalHeaders;
   }

   public void setAdditionalHeaders(String additionalHeaders)
   {
      _additionalHeaders = additionalHeaders;
   }

   public String getOutputFormat()
   {
      return _outputFormat;
   }

   public void setOutputFormat(String outputFormat)
   {
      _outputFormat = outputFormat;
   }

   public String getJsonKey()
   {
      return _jsonKey;
   }

   public void setJsonKey(String jsonKey)
   {
      _jsonKey = jsonKey;
   }

   public String getAttributeName()
   {
      return _attributeName;
   }

   public void setAttributeName(String attributeName)
   {
      _attributeName = attributeName;
   }

   public String getEncryptionPolicy()
   {
      return _encryptionPolicy;
   }

   public void setEncryptionPolicy(String encryptionPolicy)
   {
      _encryptionPolicy = encryptionPolicy;
   }
}
