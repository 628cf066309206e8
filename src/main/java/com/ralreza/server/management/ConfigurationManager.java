/*
 * Exports the server configuration as one password-encrypted archive and imports such archives
 * back, with rollback and listener notification. Export zips config info, preferences, the PKI
 * keystore and PGP keys, encrypts that zip, and stores the ciphertext in an outer zip beside a
 * plain properties entry giving the cipher configuration, salt and parameters. Import reverses
 * this: decryptStream recognises the outer zip or falls back to a legacy whole-stream cipher,
 * applyImport applies each inner entry under the server write lock after an in-memory backup, and
 * rollbackImport replays that backup on failure. Exports hold the read lock, and both directions
 * wipe the caller's password array.
 */
package com.ralreza.server.management;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.GlobalVariablesPolicy;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.RunServer;
import com.ralreza.server.ValidationException;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.gateway.ResponseCache;
import com.ralreza.server.gdm.ManagedObjectSerializer;
import com.ralreza.server.listener.NetworkInterfacePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.prefs.PreferencesStore;
import com.ralreza.server.repository.BackupManager;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.EnablePassword;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.server.security.pgp.PgpManager;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.server.snmp.SNMPPolicy;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.DrainingZipInputStream;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HexCodec;
import com.ralreza.util.LinkedProperties;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.PBECipherUtil;
import com.ralreza.util.PasswordValidator;
import com.ralreza.util.PbeParams;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.TcpdumpCapture;
import com.ralreza.util.Version;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;
import com.vdurmont.semver4j.Semver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton with no instance state; the only shared mutable state is the three static listener
 * lists, each guarded by synchronizing on the list itself.
 */
public final class ConfigurationManager {
   private static final String PACKAGE_PATH = "com/ralreza";
   protected static final String CIPHER_CONFIGURATION_KEY = "cipher_configuration";
   protected static final String SALT_KEY = "salt";
   private static final String ALGORITHM_PARAMETERS_KEY = "algorithm_parameters";
   private static final String PUBLIC_PROPERTIES_ENTRY = "public.properties";
   private static final String PRIVATE_BLOB_ENTRY = "private.blob";
   /**
    * Flag 8 is Pattern.MULTILINE, so ^ and $ match at every line; the pattern removes a whole line
    * starting with # or ! together with its line break, e.g. "#\n" ahead of
    * "cipher_configuration=...".
    */
   private static final Pattern COMMENT_LINE_PATTERN = Pattern.compile("^[#!].*?$\\r?\\n", 8);
   /**
    * Characters of the fixed password used for the internal backup export and its rollback import;
    * they are handed out only as clones.
    */
   private static final char[] KEY_CHARS = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y'};
   /**
    * Mark limit for isZipWithProperties, turned into bytes through BinaryDataUnit.
    */
   private static final int MARK_LIMIT_MEGABYTES = 10;
   /**
    * Cipher configuration used for every new non-raw export; assigned in the static initializer
    * below.
    */
   private static final CipherConfiguration DEFAULT_CIPHER_CONFIGURATION;
   private static final String CONFIG_INFO_ELEMENT = "configInfo";
   private static final String PRODUCT_ELEMENT = "product";
   private static final String VERSION_ELEMENT = "version";
   private static final String MAJOR_ELEMENT = "major";
   private static final String MINOR_ELEMENT = "minor";
   private static final String BUILD_ELEMENT = "build";
   private static final String KEY_STORE_TYPE_ELEMENT = "keyStoreType";

   /**
    * Returns a fresh clone on each call, so a caller may pass it to exportEntries or importStream,
    * which overwrite their array with spaces, without blanking KEY_CHARS itself.
    */
   public static final char[] getKeyChars() {
      return (char[])KEY_CHARS.clone();
   }

   /**
    * Same result as getKeyChars: a new clone on every call.
    */
   public static final char[] getKeyCharsCopy() {
      return getKeyChars();
   }

   /**
    * Private alias of getKeyChars used for the backup export in applyImport and the rollback
    * import in rollbackImport.
    */
   private static final char[] copyKeyChars() {
      return getKeyChars();
   }

   /**
    * Notified at the RELOAD stage after a normal import has applied every entry, and by
    * fireLifecycleEvents; failover imports do not notify these.
    */
   private static final ArrayList<ConfigurationImportListener> reloadListeners = new ArrayList<>();
   /**
    * Notified at the START stage once the first zip entry of an import has been read;
    * addStartListener(int, ...) can place a listener at a chosen position.
    */
   private static final ArrayList<ConfigurationImportListener> startListeners = new ArrayList<>();
   /**
    * Notified at the FINISH stage from applyImport's finally block, so they run after failed
    * imports too, unless the rollback or unlock steps throw first.
    */
   private static final ArrayList<ConfigurationImportListener> finishListeners = new ArrayList<>();
   // Wrapper that turns a single exported preferences node into a complete preferences document
   private static final byte[] PREFERENCES_HEADER = StringUtils.getUtf8Bytes(XmlUtils.XML_DECLARATION
         + "<!DOCTYPE preferences SYSTEM \"http://java.sun.com/dtd/preferences.dtd\"><preferences EXTERNAL_XML_VERSION=\"1.0\"><root type=\"user\"><map/><node name=\"com\"><map/><node name=\"ralreza\"><map/><node name=\"server\"><map/><node name=\"gdm\"><map/><node name=\"serializer\"><map/>");
   /**
    * Closes the five node elements, the root and the preferences element that PREFERENCES_HEADER
    * opens, so header, one node element and footer together form a complete document.
    */
   private static final byte[] PREFERENCES_FOOTER = StringUtils.getUtf8Bytes("</node></node></node></node></node></root></preferences>");
   /**
    * Built eagerly; the constructor is private, so getInstance is the only way to obtain it.
    */
   private static final ConfigurationManager INSTANCE = new ConfigurationManager();

   private ConfigurationManager() {
      super();
   }

   public static final ConfigurationManager getInstance() {
      return INSTANCE;
   }

   /**
    * Exports every ConfigEntry with the stock PreferencesExporter; the password array is
    * overwritten with spaces before this returns.
    */
   public final long exportConfiguration(OutputStream output, char[] passwordRef) throws ConfigurationManagerException, ValidationException {
      return this.exportConfiguration(output, passwordRef, new ConfigurationManager.PreferencesExporter());
   }

   /**
    * Full, non-raw export through a caller-supplied preferences writer; returns the CRC32 of the
    * bytes written to output.
    */
   public final long exportConfiguration(OutputStream output, char[] passwordRef, ConfigurationManager.PreferencesWriter prefsWriter) throws ConfigurationManagerException, ValidationException {
      return this.exportEntries(output, passwordRef, EnumSet.allOf(ConfigurationManager.ConfigEntry.class), false, prefsWriter);
   }

   /**
    * Checks EXPORT menu permission, validates the password, then writes under the server read
    * lock. The outer finally wipes passwordRef even when the permission check or validation
    * throws, so callers must pass an array they can lose. Any exception other than
    * ConfigurationManagerException raised while writing is wrapped in one. raw is passed through
    * to writeEncrypted, where it selects the provider cipher and drops the outer zip.
    */
   protected final long exportEntries(OutputStream output, char[] passwordRef, EnumSet<ConfigurationManager.ConfigEntry> entries, boolean raw, ConfigurationManager.PreferencesWriter prefsWriter) throws ConfigurationManagerException, ValidationException {
      long result = 0L;

      try {
         AccessManager access = AccessManager.getInstance();
         // 1 is the permission argument required for export; a failed check names the current
         // session's user in the message.
         if (!access.hasMenuPermission(MenuManager.getInstance().getMenu(MenuId.EXPORT), 1)) {
            AccessUser currentUser = access.getCurrentSession().getUser();
            throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_EXPORT_FAILED_NO_PERMISSIONS", new Object[]{currentUser.getUsername()}));
         }

         PasswordValidator.validate(passwordRef);
         CRC32 checksum = new CRC32();
         TypedLogger logger = LogUtils.currentSink();
         // Imports and resetConfiguration take the write lock of the same rwLock, while exports
         // only need the read side.
         Lock lock = RunServer.rwLock.readLock();
         lock.lock();

         try {
            if (logger.isFineEnabled()) {
               logger.fine("CFGMGR_ENTERING_EXPORT");
            }

            this.writeExport(output, passwordRef, entries, raw, prefsWriter, checksum);
            if (logger.isFineEnabled()) {
               logger.fine("CFGMGR_LEAVING_EXPORT");
            }
         } catch (ConfigurationManagerException e) {
            throw e;
         } catch (Exception e) {
            throw new ConfigurationManagerException(e);
         } finally {
            lock.unlock();
         }

         // Read after writeExport has closed the checked stream, so the value covers every byte
         // that reached output.
         result = checksum.getValue();
      } finally {
         Arrays.fill(passwordRef, ' ');
      }

      return result;
   }

   private void writeExport(OutputStream output, char[] passwordRef, EnumSet<ConfigurationManager.ConfigEntry> entries, boolean raw, ConfigurationManager.PreferencesWriter prefsWriter, CRC32 checksum) throws Exception {
      // The checksum sees bytes after buffering, i.e. exactly what reaches the caller's stream;
      // closing cos at the end also closes output, so the caller gets back a closed stream.
      CheckedOutputStream cos = new CheckedOutputStream(output, checksum);
      Throwable cosError = null;

      try {
         BufferedOutputStream bos = new BufferedOutputStream(cos);
         Throwable bosError = null;

         try {
            // The inner archive is built lazily, only once writeEncrypted has chosen and
            // initialised the cipher.
            ConfigurationManager.CipherStreamFactory streamFactory = (cipher) -> buildExportStream(cipher, passwordRef, entries, prefsWriter);
            // Always uses DEFAULT_CIPHER_CONFIGURATION and the legacy provider; the provider is
            // only consulted when raw is true.
            writeEncrypted(raw, bos, passwordRef, DEFAULT_CIPHER_CONFIGURATION, ConfigurationManager.DefaultCipherProvider.INSTANCE, streamFactory);
         } catch (Throwable t) {
            bosError = t;
            throw t;
         } finally {
            if (bos != null) {
               if (bosError != null) {
                  try {
                     bos.close();
                  } catch (Throwable suppressed) {
                     bosError.addSuppressed(suppressed);
                  }
               } else {
                  bos.close();
               }
            }

         }
      } catch (Throwable t) {
         cosError = t;
         throw t;
      } finally {
         if (cos != null) {
            if (cosError != null) {
               try {
                  cos.close();
               } catch (Throwable suppressed) {
                  cosError.addSuppressed(suppressed);
               }
            } else {
               cos.close();
            }
         }

      }

   }

   /**
    * Draws a fresh random salt and IV, sized by cipherConfig, on each call, builds the cipher,
    * asks streamFactory for the encrypted payload and writes it. With raw the payload is copied to
    * output unchanged, encrypted by a cipher that cipherProvider derives from the password;
    * otherwise it is wrapped in the outer zip together with the salt and parameters needed to
    * decrypt it. The payload stream is closed here, output is not.
    */
   public static final void writeEncrypted(boolean raw, OutputStream output, char[] passwordRef, CipherConfiguration cipherConfig, ConfigurationManager.CipherProvider cipherProvider, ConfigurationManager.CipherStreamFactory streamFactory) throws Exception {
      SecureRandom random = CryptoManager.getSecureRandom();
      byte[] salt = new byte[cipherConfig.getSaltLengthInBytes()];
      random.nextBytes(salt);
      byte[] iv = new byte[cipherConfig.getIvLengthInBytes()];
      random.nextBytes(iv);
      IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
      // The IV travels inside AlgorithmParameters, whose encoded form is hex-written to
      // public.properties and decoded again on import.
      AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance(cipherConfig.getAlgorithmParametersAlgorithm());
      algorithmParameters.init(ivParameterSpec);
      // Raw output has no public.properties wrapper, so decryptStream later takes its legacy path
      // and decrypts it with the same provider.
      Cipher cipher = raw ? cipherProvider.createEncryptCipher(passwordRef) : createEncryptCipher(passwordRef, cipherConfig, salt, algorithmParameters);
      InputStream src = streamFactory.openCipherStream(cipher);
      Throwable srcError = null;

      try {
         writeZipContents(raw, cipherConfig, salt, algorithmParameters, src, output);
      } catch (Throwable t) {
         srcError = t;
         throw t;
      } finally {
         if (src != null) {
            if (srcError != null) {
               try {
                  src.close();
               } catch (Throwable suppressed) {
                  srcError.addSuppressed(suppressed);
               }
            } else {
               src.close();
            }
         }

      }

   }

   /**
    * Fixes ENCRYPT mode; decryption goes through createDecryptCipher with the same arguments.
    */
   private static final Cipher createEncryptCipher(char[] passwordRef, CipherConfiguration cipherConfig, byte[] saltBytes, AlgorithmParameters algorithmParameters) throws GeneralSecurityException {
      return createCipher(passwordRef, cipherConfig, saltBytes, algorithmParameters, PBECipherUtil.CipherMode.ENCRYPT);
   }

   /**
    * Builds the PBE parameters from the configuration: key factory algorithm, password, salt,
    * iteration count, key size, transformation and the IV-bearing parameters. Both directions use
    * it, so an archive decrypts whenever the importer sees the same configuration, salt and
    * parameters the exporter used.
    */
   private static Cipher createCipher(char[] passwordRef, CipherConfiguration cipherConfig, byte[] saltBytes, AlgorithmParameters algorithmParameters, PBECipherUtil.CipherMode mode) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException {
      PbeParams.PbeParamsBuilder builder = (new PbeParams.PbeParamsBuilder()).setAlgorithm(cipherConfig.getKeyFactoryAlgorithm()).setPassword(passwordRef).setSalt(saltBytes).setIterations(cipherConfig.getKeyDerivationIterations()).setKeySize(cipherConfig.getKeySize()).setTransformation(cipherConfig.getCipherAlgorithm()).setParameters(algorithmParameters).setMode(mode);
      // Legacy configurations are bound to explicit providers
      if (cipherConfig.equals(CipherConfiguration.FSX_V1) || cipherConfig.equals(CipherConfiguration.FSG_V1)) {
         // The key factory provider and the digest provider come from different getters; every
         // other configuration leaves both unset on the builder.
         builder.setProvider(cipherConfig.getKeyFactoryProvider());
         builder.setDigestProvider(cipherConfig.getCipherProvider());
      }

      return PBECipherUtil.createCipher(builder.build());
   }

   /**
    * Writes the non-raw layout: public.properties first, then private.blob holding the payload;
    * decryptStream insists on exactly this order.
    */
   private static final void writeZipContents(boolean raw, CipherConfiguration cipherConfig, byte[] saltBytes, AlgorithmParameters algorithmParameters, InputStream src, OutputStream dest) throws IOException {
      if (raw) {
         StreamUtils.copy(src, dest);
      } else {
         ZipOutputStream zos = new ZipOutputStream(dest);
         Throwable zosError = null;

         try {
            // 8 is ZipOutputStream.DEFLATED, so both entries are compressed.
            zos.setMethod(8);
            ZipEntry propertiesEntry = new ZipEntry("public.properties");
            zos.putNextEntry(propertiesEntry);
            // The properties precede the blob because a reader must know the cipher before the
            // blob is of any use.
            byte[] propertiesData = buildPropertiesBytes(cipherConfig, saltBytes, algorithmParameters);
            zos.write(propertiesData);
            ZipEntry blobEntry = new ZipEntry("private.blob");
            zos.putNextEntry(blobEntry);
            StreamUtils.copy(src, zos);
            // finish writes the zip's central directory; the close that follows also closes dest.
            zos.finish();
         } catch (Throwable t) {
            zosError = t;
            throw t;
         } finally {
            if (zos != null) {
               if (zosError != null) {
                  try {
                     zos.close();
                  } catch (Throwable suppressed) {
                     zosError.addSuppressed(suppressed);
                  }
               } else {
                  zos.close();
               }
            }

         }
      }

   }

   /**
    * Serialises the three decryption parameters as properties text without comment lines and
    * encodes it as ISO-8859-1, the charset Properties.load(InputStream) assumes when
    * readProperties loads it on import.
    */
   protected static final byte[] buildPropertiesBytes(CipherConfiguration cipherConfig, byte[] saltBytes, AlgorithmParameters algorithmParameters) throws IOException {
      StringWriter propsWriter = buildPropertiesText(cipherConfig, saltBytes, algorithmParameters);
      String locString = propsWriter.toString();
      // Strip the comment lines (e.g. the timestamp) written by Properties.store
      locString = COMMENT_LINE_PATTERN.matcher(locString).replaceAll("");
      return locString.getBytes(StringUtils.ISO_8859_1);
   }

   /**
    * Keys are the same literals as CIPHER_CONFIGURATION_KEY, SALT_KEY and
    * ALGORITHM_PARAMETERS_KEY; salt and encoded parameters are stored as hex text. Passing "" as
    * the comment still makes store write a "#" line, which COMMENT_LINE_PATTERN removes
    * afterwards.
    */
   private static StringWriter buildPropertiesText(CipherConfiguration cipherConfig, byte[] saltBytes, AlgorithmParameters algorithmParameters) throws IOException {
      Properties writeProps = new LinkedProperties();
      writeProps.setProperty("cipher_configuration", cipherConfig.name());
      writeProps.setProperty("salt", HexCodec.encode(saltBytes));
      writeProps.setProperty("algorithm_parameters", HexCodec.encode(algorithmParameters.getEncoded()));
      StringWriter propsWriter = new StringWriter();
      writeProps.store(propsWriter, "");
      return propsWriter;
   }

   /**
    * Writes the selected entries, in EnumSet declaration order, into a zip that streams through
    * the cipher into a byte array, then returns the whole ciphertext as an in-memory stream. The
    * complete encrypted export is therefore held in memory at once.
    */
   private static final InputStream buildExportStream(Cipher cipher, char[] passwordRef, EnumSet<ConfigurationManager.ConfigEntry> entries, ConfigurationManager.PreferencesWriter prefsWriter) throws IOException, ManagerException, BackingStoreException, ParserConfigurationException, ConfigurationManagerException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Throwable bosError = null;

      try {
         BufferedOutputStream bufferedOut = new BufferedOutputStream(bos);
         Throwable bos2Error = null;

         try {
            CipherOutputStream cipherOut = new CipherOutputStream(bufferedOut, cipher);
            Throwable cipherOutError = null;

            try {
               ZipOutputStream zos = new ZipOutputStream(cipherOut);
               Throwable zosError = null;

               try {
                  TypedLogger logger = LogUtils.currentSink();
                  // Inner entries are deflated as well, before encryption.
                  zos.setMethod(8);
                  Iterator<ConfigurationManager.ConfigEntry> entryIterator = entries.iterator();

                  while(entryIterator.hasNext()) {
                     ConfigurationManager.ConfigEntry entry = entryIterator.next();
                     ZipEntry zipEntry = new ZipEntry(entry.getZipEntryName());
                     zos.putNextEntry(zipEntry);
                     String messageKey = entry.getMessageKey();
                     if (logger.isFinerEnabled()) {
                        logger.finer("Exporting: " + ResourceBundleWrapper.LOGGING.getString(messageKey));
                     }

                     // Each case writes the body for the zip entry just opened; a ConfigEntry
                     // constant without a case here stops the export with IllegalStateException.
                     switch(entry) {
                     case CONFIG_INFO:
                        exportConfigInfo(zos);
                        break;
                     case PREFERENCES:
                        // Preferences go through the injectable writer, so callers of the
                        // three-argument exportConfiguration decide what the preferences entry
                        // holds.
                        prefsWriter.writePreferences(zos);
                        break;
                     case KEYSTORE:
                        // The keystore export also receives the export password.
                        exportPki(zos, passwordRef);
                        break;
                     case PGP_KEYS:
                        exportPgp(zos);
                        break;
                     default:
                        throw new IllegalStateException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_EXPORT_ENTRY_FAILED", new Object[]{ResourceBundleWrapper.LOGGING.getString(messageKey)}));
                     }
                  }
               } catch (Throwable t) {
                  zosError = t;
                  throw t;
               } finally {
                  if (zos != null) {
                     if (zosError != null) {
                        try {
                           zos.close();
                        } catch (Throwable suppressed) {
                           zosError.addSuppressed(suppressed);
                        }
                     } else {
                        zos.close();
                     }
                  }

               }
            } catch (Throwable t) {
               cipherOutError = t;
               throw t;
            } finally {
               if (cipherOut != null) {
                  if (cipherOutError != null) {
                     try {
                        cipherOut.close();
                     } catch (Throwable suppressed) {
                        cipherOutError.addSuppressed(suppressed);
                     }
                  } else {
                     cipherOut.close();
                  }
               }

            }
         } catch (Throwable t) {
            bos2Error = t;
            throw t;
         } finally {
            if (bufferedOut != null) {
               if (bos2Error != null) {
                  try {
                     bufferedOut.close();
                  } catch (Throwable suppressed) {
                     bos2Error.addSuppressed(suppressed);
                  }
               } else {
                  bufferedOut.close();
               }
            }

         }
      } catch (Throwable t) {
         bosError = t;
         throw t;
      } finally {
         if (bos != null) {
            if (bosError != null) {
               try {
                  bos.close();
               } catch (Throwable suppressed) {
                  bosError.addSuppressed(suppressed);
               }
            } else {
               bos.close();
            }
         }

      }

      // Read only after zos, the cipher stream and the buffer have all been closed: closing
      // CipherOutputStream runs the final cipher step, so reading earlier would miss the last
      // padded block.
      return new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()));
   }

   /**
    * Imports a file in NORMAL mode; both streams are closed whether or not the import succeeds,
    * and importStream wipes the password array.
    */
   public final void importFile(File file, char[] passwordRef, boolean importEnabled) throws ConfigurationManagerException, ManagerException, IOException {
      FileInputStream fis = new FileInputStream(file);
      Throwable fisError = null;

      try {
         BufferedInputStream bis = new BufferedInputStream(fis);
         Throwable bisError = null;

         try {
            this.importConfiguration(bis, passwordRef, (new ImportInfo(importEnabled, true)));
         } catch (Throwable t) {
            bisError = t;
            throw t;
         } finally {
            if (bis != null) {
               if (bisError != null) {
                  try {
                     bis.close();
                  } catch (Throwable suppressed) {
                     bisError.addSuppressed(suppressed);
                  }
               } else {
                  bis.close();
               }
            }

         }
      } catch (Throwable t) {
         fisError = t;
         throw t;
      } finally {
         if (fis != null) {
            if (fisError != null) {
               try {
                  fis.close();
               } catch (Throwable suppressed) {
                  fisError.addSuppressed(suppressed);
               }
            } else {
               fis.close();
            }
         }

      }

   }

   /**
    * FAILOVER mode skips saving local policies and sends the reload to AccessManager and, on
    * appliances, FailoverManager instead of the reload listeners. Returns the CRC32 of the input
    * consumed.
    */
   public final long importFailover(InputStream input, char[] passwordRef, ImportInfo importInfo) throws ConfigurationManagerException, ManagerException {
      return this.importStream(input, passwordRef, ConfigurationManager.ImportMode.FAILOVER, importInfo);
   }

   /**
    * NORMAL mode import; importStream adds its own buffering, so any InputStream can be passed.
    */
   public final long importConfiguration(InputStream input, char[] passwordRef, ImportInfo importInfo) throws ConfigurationManagerException, ManagerException {
      return this.importStream(input, passwordRef, ConfigurationManager.ImportMode.NORMAL, importInfo);
   }

   /**
    * Shared path for all three modes. Checks IMPORT menu permission with argument 2, decrypts
    * through a checksummed, buffered view of input and hands the plaintext zip to applyImport.
    * Security failures, thrown directly or as the cause of an IOException, are reported as a wrong
    * password. Every failure is logged as CFGMGR_IMPORT_FAILED, unexpected checked exceptions are
    * wrapped, and the password array is always overwritten with spaces.
    */
   private final long importStream(InputStream input, char[] passwordRef, ConfigurationManager.ImportMode mode, ImportInfo importInfo) throws ConfigurationManagerException, ManagerException {
      long crc = 0L;
      TypedLogger logger = LogUtils.currentSink();
      logger.info("CFGMGR_IMPORT_STARTED");

      try {
         AccessManager access = AccessManager.getInstance();
         if (!access.hasMenuPermission(MenuManager.getInstance().getMenu(MenuId.IMPORT), 2)) {
            AccessUser currentUser = access.getCurrentSession().getUser();
            throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_IMPORT_FAILED_NO_PERMISSIONS", new Object[]{currentUser.getUsername()}));
         }

         try {
            Checksum checksum = new CRC32();
            CheckedInputStream cis = new CheckedInputStream(input, checksum);
            Throwable cisError = null;

            try {
               // This buffer gives decryptStream the mark/reset support it requires, whatever
               // stream the caller passed.
               BufferedInputStream bis = new BufferedInputStream(cis);
               Throwable bisError = null;

               try {
                  InputStream cipherInput = decryptStream(bis, passwordRef, ConfigurationManager.DefaultCipherProvider.INSTANCE);
                  Throwable cipherInputError = null;

                  try {
                     this.applyImport(cipherInput, passwordRef, mode, importInfo);
                  } catch (Throwable t) {
                     cipherInputError = t;
                     throw t;
                  } finally {
                     if (cipherInput != null) {
                        if (cipherInputError != null) {
                           try {
                              cipherInput.close();
                           } catch (Throwable suppressed) {
                              cipherInputError.addSuppressed(suppressed);
                           }
                        } else {
                           cipherInput.close();
                        }
                     }

                  }
               } catch (Throwable t) {
                  bisError = t;
                  throw t;
               } finally {
                  if (bis != null) {
                     if (bisError != null) {
                        try {
                           bis.close();
                        } catch (Throwable suppressed) {
                           bisError.addSuppressed(suppressed);
                        }
                     } else {
                        bis.close();
                     }
                  }

               }
            } catch (Throwable t) {
               cisError = t;
               throw t;
            } finally {
               if (cis != null) {
                  if (cisError != null) {
                     try {
                        cis.close();
                     } catch (Throwable suppressed) {
                        cisError.addSuppressed(suppressed);
                     }
                  } else {
                     cis.close();
                  }
               }

            }

            // Taken after the checked stream is closed, so the value covers every byte pulled from
            // input during the import.
            crc = checksum.getValue();
         } catch (GeneralSecurityException e) {
            throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD"), e);
         } catch (IOException e) {
            // CipherInputStream can report padding or key failures wrapped in an IOException;
            // unwrapping here gives them the same wrong-password message as direct security
            // failures.
            if (e.getCause() instanceof GeneralSecurityException) {
               throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD"), e);
            }

            throw e;
         }
      } catch (ConfigurationManagerException | ManagerException | Error e) {
         logger.warning("CFGMGR_IMPORT_FAILED", e);
         throw e;
      } catch (Exception e) {
         logger.warning("CFGMGR_IMPORT_FAILED", e);
         throw new ConfigurationManagerException(e);
      } finally {
         Arrays.fill(passwordRef, ' ');
      }

      return crc;
   }

   /**
    * Returns a stream of plaintext. A stream starting with public.properties is the current
    * format: the properties give cipher configuration, salt and parameters, and the next entry
    * must be private.blob, whose bytes are copied into memory before the zip is closed. Anything
    * else is legacy ciphertext, decrypted with cipherProvider. input must support mark/reset. A
    * wrong password is not detected here; it surfaces when the returned stream is read.
    */
   public static final InputStream decryptStream(InputStream input, char[] passwordRef, ConfigurationManager.CipherProvider cipherProvider) throws IOException, ConfigurationManagerException, GeneralSecurityException {
      Cipher cipher;
      InputStream src;
      if (isZipWithProperties(input)) {
         DrainingZipInputStream zis = new DrainingZipInputStream(input);
         Throwable zisError = null;

         try {
            ZipEntry entry = zis.getNextEntry();
            // Rechecked on the real read, since isZipWithProperties only peeked and then reset the
            // stream.
            if (entry == null || !DeepObjects.deepEquals("public.properties", entry.getName())) {
               throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_INVALID_FORMAT"));
            }

            Properties properties = readProperties(zis, entry);
            CipherConfiguration cipherConfig = getCipherConfiguration(properties, "cipher_configuration");
            byte[] saltBytes = getBytesProperty(properties, "salt");
            byte[] encodedAlgorithmParams = getBytesProperty(properties, "algorithm_parameters");
            AlgorithmParameters algorithmParams = AlgorithmParameters.getInstance(cipherConfig.getAlgorithmParametersAlgorithm());
            // Decodes the parameters written on export, restoring the IV the data was encrypted
            // with.
            algorithmParams.init(encodedAlgorithmParams);
            entry = zis.getNextEntry();
            if (entry == null || !DeepObjects.deepEquals("private.blob", entry.getName())) {
               throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_INVALID_FORMAT"));
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Throwable bosError = null;

            try {
               BufferedOutputStream bufferedOut = new BufferedOutputStream(bos);
               Throwable bos2Error = null;

               try {
                  long size = entry.getSize();
                  // ZipEntry.getSize returns -1 when the header holds no size; any negative value
                  // is passed on as -1.
                  StreamUtils.copy(zis, bufferedOut, size >= 0L ? size : -1L);
                  src = new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()));
               } catch (Throwable t) {
                  bos2Error = t;
                  throw t;
               } finally {
                  if (bufferedOut != null) {
                     if (bos2Error != null) {
                        try {
                           bufferedOut.close();
                        } catch (Throwable suppressed) {
                           bos2Error.addSuppressed(suppressed);
                        }
                     } else {
                        bufferedOut.close();
                     }
                  }

               }
            } catch (Throwable t) {
               bosError = t;
               throw t;
            } finally {
               if (bos != null) {
                  if (bosError != null) {
                     try {
                        bos.close();
                     } catch (Throwable suppressed) {
                        bosError.addSuppressed(suppressed);
                     }
                  } else {
                     bos.close();
                  }
               }

            }

            // Built last; the returned CipherInputStream reads the buffered blob, not the zip, so
            // the zip can be closed first.
            cipher = createDecryptCipher(passwordRef, cipherConfig, saltBytes, algorithmParams);
         } catch (Throwable t) {
            zisError = t;
            throw t;
         } finally {
            if (zis != null) {
               if (zisError != null) {
                  try {
                     zis.close();
                  } catch (Throwable suppressed) {
                     zisError.addSuppressed(suppressed);
                  }
               } else {
                  zis.close();
               }
            }

         }
      } else {
         // Legacy format: the whole stream is encrypted with the default cipher
         src = input;
         // The legacy path keeps reading the caller's stream, so the CipherInputStream wraps input
         // itself.
         cipher = cipherProvider.createDecryptCipher(passwordRef);
      }

      return new CipherInputStream(src, cipher);
   }

   /**
    * Reads one zip entry fully into memory and loads it as properties;
    * Properties.load(InputStream) decodes ISO-8859-1, matching buildPropertiesBytes. The zip
    * stream is not closed here, so the caller can read the next entry.
    */
   public static Properties readProperties(DrainingZipInputStream zis, ZipEntry entry) throws IOException {
      Properties properties = new Properties();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Throwable bosError = null;

      try {
         long size = entry.getSize();
         StreamUtils.copy(zis, bos, size >= 0L ? size : -1L);
         ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
         Throwable bisError = null;

         try {
            properties.load(bis);
         } catch (Throwable t) {
            bisError = t;
            throw t;
         } finally {
            if (bis != null) {
               if (bisError != null) {
                  try {
                     bis.close();
                  } catch (Throwable suppressed) {
                     bisError.addSuppressed(suppressed);
                  }
               } else {
                  bis.close();
               }
            }

         }
      } catch (Throwable t) {
         bosError = t;
         throw t;
      } finally {
         if (bos != null) {
            if (bosError != null) {
               try {
                  bos.close();
               } catch (Throwable suppressed) {
                  bosError.addSuppressed(suppressed);
               }
            } else {
               bos.close();
            }
         }

      }

      return properties;
   }

   /**
    * Hex-decodes the named property; any exception from decoding becomes an invalid-format error
    * with the original as its cause.
    */
   public static byte[] getBytesProperty(Properties properties, String propertyName) throws ConfigurationManagerException {
      String value = properties.getProperty(propertyName);

      try {
         return HexCodec.decode(value);
      } catch (Exception e) {
         throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_INVALID_FORMAT"), e);
      }
   }

   /**
    * Resolves the value as a CipherConfiguration constant name. Enum.valueOf throws
    * NullPointerException for a missing property and IllegalArgumentException for an unknown name,
    * and both become invalid-format errors. Example: "FSX_V2" resolves, while "fsx_v2" fails
    * because the match is case-sensitive.
    */
   public static CipherConfiguration getCipherConfiguration(Properties properties, String propertyName) throws ConfigurationManagerException {
      String value = properties.getProperty(propertyName);

      try {
         return Enum.valueOf(CipherConfiguration.class, value);
      } catch (Exception e) {
         throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_INVALID_FORMAT"), e);
      }
   }

   /**
    * Decryption counterpart of createEncryptCipher; given a configuration it mirrors the export
    * parameters exactly.
    */
   private static final Cipher createDecryptCipher(char[] passwordRef, CipherConfiguration cipherConfig, byte[] saltBytes, AlgorithmParameters algorithmParameters) throws GeneralSecurityException {
      Cipher cipher;
      if (cipherConfig == null) {
         cipher = PBECipherUtil.createPbeCipher(passwordRef, saltBytes, PBECipherUtil.CipherMode.DECRYPT);
      } else {
         cipher = createCipher(passwordRef, cipherConfig, saltBytes, algorithmParameters, PBECipherUtil.CipherMode.DECRYPT);
      }

      return cipher;
   }

   // Peeks at the stream to see whether it starts with the public.properties zip entry
   private static final boolean isZipWithProperties(InputStream stream) throws IOException {
      // Checked first because the peek below has to be undone with reset.
      if (!stream.markSupported()) {
         throw new IllegalStateException("InputStream must support mark/reset (" + stream.getClass().getName() + ")");
      } else {
         TypedLogger logger = LogUtils.currentSink();
         // Marks 10 MB ahead so that reading the first local header and entry name can be rewound.
         stream.mark((int)BinaryDataUnit.MEGABYTES.toBytes(10L));

         boolean result;
         try {
            // Not closed on purpose: closing a ZipInputStream closes the shared underlying stream.
            ZipInputStream zis = new ZipInputStream(stream);
            ZipEntry entry = zis.getNextEntry();
            // A stream that is not a zip either yields no entry or throws; both give false.
            result = entry != null && DeepObjects.deepEquals("public.properties", entry.getName());
         } catch (IOException e) {
            logger.finer(e.getMessage(), e);
            // A parse failure only means "not the current format"; the finally still rewinds the
            // stream before returning.
            return false;
         } finally {
            stream.reset();
         }

         return result;
      }
   }

   /**
    * Applies a decrypted inner zip under the write lock. NORMAL and FAILOVER first export the
    * current configuration to memory with the fixed key as a backup; then every entry is
    * processed, all four ConfigEntry kinds must have been seen, the stored backup is deleted and
    * the reload is fired. Any failure sets errorOccurred so rollbackImport can restore the
    * in-memory backup. The finally block releases the lock, reschedules a backup and fires FINISH,
    * in that order.
    */
   private final void applyImport(InputStream input, char[] passwordRef, ConfigurationManager.ImportMode mode, ImportInfo importInfo) throws ConfigurationManagerException, ManagerException, IOException {
      TypedLogger logger = LogUtils.currentSink();
      boolean errorOccurred = false;
      EnumSet<ConfigurationManager.ConfigEntry> importedEntries = EnumSet.noneOf(ConfigurationManager.ConfigEntry.class);
      ByteArrayOutputStream backupStream = null;
      Lock lock = RunServer.rwLock.writeLock();
      lock.lock();

      try {
         // ROLLBACK imports take no backup, so restoring a backup can never start another backup
         // or rollback.
         if (mode.isImport()) {
            if (logger.isInfoEnabled()) {
               logger.info("CFGMGR_BACKING_UP");
            }

            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            Throwable bufferStreamError = null;

            try {
               BufferedOutputStream bufferedBackup = new BufferedOutputStream(bufferStream);
               Throwable bufferedBackupError = null;

               try {
                  // The backup is an ordinary export, so it also requires EXPORT permission;
                  // without it the import fails here before any entry is applied and no rollback
                  // runs. It takes the read lock while this thread holds the write lock.
                  this.exportConfiguration(bufferedBackup, copyKeyChars());
                  // The reference is kept before the buffered stream closes, but it is only read
                  // in rollbackImport, after that close has flushed it.
                  backupStream = bufferStream;
               } catch (Throwable t) {
                  bufferedBackupError = t;
                  throw t;
               } finally {
                  if (bufferedBackup != null) {
                     if (bufferedBackupError != null) {
                        try {
                           bufferedBackup.close();
                        } catch (Throwable suppressed) {
                           bufferedBackupError.addSuppressed(suppressed);
                        }
                     } else {
                        bufferedBackup.close();
                     }
                  }

               }
            } catch (Throwable t) {
               bufferStreamError = t;
               throw t;
            } finally {
               if (bufferStream != null) {
                  if (bufferStreamError != null) {
                     try {
                        bufferStream.close();
                     } catch (Throwable suppressed) {
                        bufferStreamError.addSuppressed(suppressed);
                     }
                  } else {
                     bufferStream.close();
                  }
               }

            }
         }

         ManagerBase.clearLabels();
         boolean importPerformed = false;
         Document xmlDoc = null;
         DrainingZipInputStream zis = new DrainingZipInputStream(input);
         Throwable zisError = null;

         try {
            ZipEntry zipEntry = zis.getNextEntry();
            // Any entry, even an unknown one, marks the import as started; this decides both the
            // START event and which error message is used below.
            importPerformed = zipEntry != null;
            if (importPerformed) {
               this.fireStart(importInfo);
            }

            for(; zipEntry != null; zipEntry = zis.getNextEntry()) {
               String entryName = zipEntry.getName();
               if (logger.isFineEnabled()) {
                  logger.fine("CFGMGR_PROCESSING_ENTRY", entryName);
               }

               // xmlDoc carries the parsed configInfo document from one entry to the next, because
               // the keystore entry needs the keystore type recorded there.
               xmlDoc = this.processEntry(passwordRef, mode, importedEntries, zis, xmlDoc, entryName, importInfo.isImportEnabled());
            }
         } catch (Throwable t) {
            zisError = t;
            throw t;
         } finally {
            if (zis != null) {
               if (zisError != null) {
                  try {
                     zis.close();
                  } catch (Throwable suppressed) {
                     zisError.addSuppressed(suppressed);
                  }
               } else {
                  zis.close();
               }
            }

         }

         // All four entry kinds are required. Example: an archive holding configinfo, preferences
         // and keystore but no pgp leaves PGP_KEYS missing, fails with CFGMGR_ILLEGAL_FORMAT
         // carrying "3", and the three applied entries are rolled back.
         EnumSet<ConfigurationManager.ConfigEntry> missingEntries = EnumSet.complementOf(importedEntries);
         if (!missingEntries.isEmpty()) {
            if (logger.isFineEnabled()) {
               Iterator<ConfigurationManager.ConfigEntry> missingIterator = missingEntries.iterator();

               while(missingIterator.hasNext()) {
                  ConfigurationManager.ConfigEntry missing = missingIterator.next();
                  logger.fine("CFGMGR_IMP_CONFIG_ENTRY_FAILED", ResourceBundleWrapper.LOGGING.getString(missing.getMessageKey()));
               }
            }

            ConfigurationManagerException ex;
            if (importPerformed) {
               ex = new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_ILLEGAL_FORMAT", new Object[]{Integer.toString(importedEntries.size())}));
               throw ex;
            }

            // No entry could be read at all, so the decryption produced garbage
            ex = new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD"));
            throw ex;
         }

         if (logger.isInfoEnabled()) {
            logger.info("CFGMGR_DATA_DONE");
         }

         AccessManager access = AccessManager.getInstance();
         // Reached only after a complete import; the backup held by BackupManager is deleted here
         // and a new one is scheduled in the finally block.
         BackupManager.getInstance().deleteBackup();
         ImportEvent event;
         // Failover reload goes straight to AccessManager and, on appliances, FailoverManager;
         // reloadListeners are not notified on this path.
         if (mode.isFailover()) {
            if (logger.isInfoEnabled()) {
               logger.info("CFGMGR_IMPORT_RELOADING");
            }

            event = new ImportEvent(importInfo, ImportEvent.ImportStage.RELOAD);
            access.configurationImported(event);
            if (SystemUtil.isAppliance()) {
               FailoverManager.getInstance().configurationImported(event);
            }
         } else if (importPerformed) {
            if (logger.isInfoEnabled()) {
               logger.info("CFGMGR_IMPORT_RELOADING");
            }

            // The reload listeners run with no current session id, and the caller's id is put back
            // even if fireReload throws.
            String savedSessionId = access.getCurrentSessionId();

            try {
               access.setCurrentSessionId((String)null);
               this.fireReload(importInfo);
            } finally {
               access.setCurrentSessionId(savedSessionId);
            }
         }
      } catch (RuntimeException | InvalidPreferencesFormatException | BackingStoreException | SAXException | ParserConfigurationException | ValidationException e) {
         errorOccurred = true;
         throw new ConfigurationManagerException(e);
      } catch (Throwable t) {
         errorOccurred = true;
         throw t;
      } finally {
         try {
            // Rollback runs while the write lock is still held; its nested importStream takes the
            // write lock again before this one is released.
            this.rollbackImport(mode, importInfo, errorOccurred, importedEntries, backupStream);
         } finally {
            lock.unlock();
            BackupManager.getInstance().scheduleBackup();
         }

         // Reached after failed imports as well, so FINISH can fire without a preceding START; it
         // is skipped only when something in the finally above throws.
         this.fireFinish(importInfo);
      }

      if (logger.isInfoEnabled()) {
         logger.info("CFGMGR_IMPORT_COMPLETE");
      }

   }

   /**
    * Copies the current entry fully into memory first, so unknown entries are drained as well,
    * then dispatches on the entry name. An entry joins importedEntries only after it applied
    * without error. Returns the parsed configInfo document when this entry was config info,
    * otherwise the document passed in. closeEntry in the finally moves past the entry even after a
    * failure.
    */
   private Document processEntry(char[] passwordRef, ConfigurationManager.ImportMode mode, EnumSet<ConfigurationManager.ConfigEntry> importedEntries, DrainingZipInputStream zis, Document xmlDoc, String entryName, boolean importEnabled) throws IOException, ConfigurationManagerException, ParserConfigurationException, SAXException, BackingStoreException, InvalidPreferencesFormatException, ManagerException {
      Document result = xmlDoc;
      TypedLogger logger = LogUtils.currentSink();

      try {
         ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
         Throwable bufferStreamError = null;

         try {
            BufferedOutputStream bufferedBackup = new BufferedOutputStream(bufferStream);
            Throwable bufferedBackupError = null;

            try {
               StreamUtils.copy(zis, bufferedBackup);
               // Matching is case-insensitive; a null result means the name is logged and skipped,
               // not treated as an error.
               ConfigurationManager.ConfigEntry entry = ConfigurationManager.ConfigEntry.getByZipEntryName(entryName);
               if (entry == null) {
                  if (logger.isFinerEnabled()) {
                     logger.finer("Unknown zip entry: " + entryName);
                  }
               } else {
                  ByteArrayInputStream entryStream = new ByteArrayInputStream(bufferStream.toByteArray());
                  Throwable entryStreamError = null;

                  try {
                     BufferedInputStream bufferedEntry = new BufferedInputStream(entryStream);
                     Throwable bufferedEntryError = null;

                     try {
                        switch (entry) {
                           case CONFIG_INFO:
                              result = parseConfigInfo(bufferedEntry);
                              break;
                           case PREFERENCES:
                              this.importPreferences(bufferedEntry, mode.isFailover(), importEnabled);
                              break;
                           case KEYSTORE:
                              // Needs the configinfo entry to have been processed earlier in the
                              // archive, since result is still null otherwise; export's
                              // declaration order puts CONFIG_INFO first.
                              this.importPki(bufferedEntry, passwordRef, result);
                              break;
                           case PGP_KEYS:
                              this.importPgp(bufferedEntry);
                              break;
                           default:
                              throw new IllegalStateException("Unsupported config entry: " + entry);
                        }
                     } catch (Throwable t) {
                        bufferedEntryError = t;
                        throw t;
                     } finally {
                        if (bufferedEntry != null) {
                           if (bufferedEntryError != null) {
                              try {
                                 bufferedEntry.close();
                              } catch (Throwable suppressed) {
                                 bufferedEntryError.addSuppressed(suppressed);
                              }
                           } else {
                              bufferedEntry.close();
                           }
                        }

                     }
                  } catch (Throwable t) {
                     entryStreamError = t;
                     throw t;
                  } finally {
                     if (entryStream != null) {
                        if (entryStreamError != null) {
                           try {
                              entryStream.close();
                           } catch (Throwable suppressed) {
                              entryStreamError.addSuppressed(suppressed);
                           }
                        } else {
                           entryStream.close();
                        }
                     }

                  }

                  if (logger.isFineEnabled()) {
                     logger.fine("CFGMGR_IMP_CONFIG_ENTRY", ResourceBundleWrapper.LOGGING.getString(entry.getMessageKey()));
                  }

                  // A repeated entry is applied again but counted once, since importedEntries is a
                  // set.
                  importedEntries.add(entry);
               }
            } catch (Throwable t) {
               bufferedBackupError = t;
               throw t;
            } finally {
               if (bufferedBackup != null) {
                  if (bufferedBackupError != null) {
                     try {
                        bufferedBackup.close();
                     } catch (Throwable suppressed) {
                        bufferedBackupError.addSuppressed(suppressed);
                     }
                  } else {
                     bufferedBackup.close();
                  }
               }

            }
         } catch (Throwable t) {
            bufferStreamError = t;
            throw t;
         } finally {
            if (bufferStream != null) {
               if (bufferStreamError != null) {
                  try {
                     bufferStream.close();
                  } catch (Throwable suppressed) {
                     bufferStreamError.addSuppressed(suppressed);
                  }
               } else {
                  bufferStream.close();
               }
            }

         }
      } finally {
         zis.closeEntry();
      }

      return result;
   }

   // Restores the backup taken before a failed import
   private void rollbackImport(ConfigurationManager.ImportMode mode, ImportInfo importInfo, boolean errorOccurred, EnumSet<ConfigurationManager.ConfigEntry> importedEntries, ByteArrayOutputStream backupStream) throws IOException, ConfigurationManagerException, ManagerException {
      // All four conditions must hold: something failed, at least one entry was applied, this is
      // not itself a rollback, and a backup exists. A failure before any entry was applied leaves
      // the configuration untouched, so nothing is restored.
      if (errorOccurred && !importedEntries.isEmpty() && mode.isImport() && backupStream != null) {
         ByteArrayInputStream bais = new ByteArrayInputStream(backupStream.toByteArray());
         Throwable baisError = null;

         try {
            BufferedInputStream bufferedInput = new BufferedInputStream(bais);
            Throwable bufferedInputError = null;

            try {
               // Replays the backup as a ROLLBACK import with a fresh key copy, because
               // importStream wipes its array; the replay still passes the IMPORT permission
               // check.
               this.importStream(bufferedInput, copyKeyChars(), ConfigurationManager.ImportMode.ROLLBACK, importInfo);
            } catch (Throwable t) {
               bufferedInputError = t;
               throw t;
            } finally {
               if (bufferedInput != null) {
                  if (bufferedInputError != null) {
                     try {
                        bufferedInput.close();
                     } catch (Throwable suppressed) {
                        bufferedInputError.addSuppressed(suppressed);
                     }
                  } else {
                     bufferedInput.close();
                  }
               }

            }
         } catch (Throwable t) {
            baisError = t;
            throw t;
         } finally {
            if (bais != null) {
               if (baisError != null) {
                  try {
                     bais.close();
                  } catch (Throwable suppressed) {
                     baisError.addSuppressed(suppressed);
                  }
               } else {
                  bais.close();
               }
            }

         }
      }

   }

   /**
    * Runs START, RELOAD and FINISH in that order with a default ImportInfo, outside any import and
    * without taking the write lock.
    */
   public final void fireLifecycleEvents() {
      ImportInfo defaultImportInfo = new ImportInfo();
      this.fireStart(defaultImportInfo);
      this.fireReload(defaultImportInfo);
      this.fireFinish(defaultImportInfo);
   }

   private final void fireReload(ImportInfo importInfo) {
      ImportEvent event = new ImportEvent(importInfo, ImportEvent.ImportStage.RELOAD);
      notifyListeners(reloadListeners, event);
   }

   private final void fireStart(ImportInfo importInfo) {
      ImportEvent event = new ImportEvent(importInfo, ImportEvent.ImportStage.START);
      notifyListeners(startListeners, event);
   }

   private final void fireFinish(ImportInfo importInfo) {
      ImportEvent event = new ImportEvent(importInfo, ImportEvent.ImportStage.FINISH);
      notifyListeners(finishListeners, event);
   }

   /**
    * Holds the list's monitor for the whole notification but iterates a copy, so a listener may
    * add or remove listeners on this thread without a ConcurrentModificationException. An
    * Exception from one listener is logged and the rest still run; an Error propagates.
    */
   private static final void notifyListeners(ArrayList<ConfigurationImportListener> listeners, ImportEvent event) {
      synchronized(listeners) {
         for (ConfigurationImportListener listener : new ArrayList<>(listeners)) {
            try {
               listener.configurationImported(event);
            } catch (Exception e) {
               LogUtils.currentSink().warning("CFGMGR_ERROR_NOTIFYING_LISTENER", e);
            }
         }
      }

   }

   /**
    * Duplicates by equals are ignored; registration order is notification order.
    */
   public final void addReloadListener(ConfigurationImportListener listener) {
      synchronized(reloadListeners) {
         if (!reloadListeners.contains(listener)) {
            reloadListeners.add(listener);
         }
      }

   }

   public final void addStartListener(ConfigurationImportListener listener) {
      synchronized(startListeners) {
         if (!startListeners.contains(listener)) {
            startListeners.add(listener);
         }
      }

   }

   /**
    * index must lie between 0 and the current size, as ArrayList.add requires; a listener already
    * present is left where it is.
    */
   public final void addStartListener(int index, ConfigurationImportListener listener) {
      synchronized(startListeners) {
         if (!startListeners.contains(listener)) {
            startListeners.add(index, listener);
         }
      }

   }

   public final void removeStartListener(ConfigurationImportListener listener) {
      synchronized(startListeners) {
         startListeners.remove(listener);
      }

   }

   public final void addFinishListener(ConfigurationImportListener listener) {
      synchronized(finishListeners) {
         if (!finishListeners.contains(listener)) {
            finishListeners.add(listener);
         }
      }

   }

   /**
    * Returns the server to an empty configuration under the write lock: removes the com/ralreza
    * preferences subtree, the preference store files, log directories, cached responses, PGP keys,
    * the PKI keystore, files under the security world local directory, the stored backup and, on
    * appliances, resolver settings, capture files and the diagnostics archive. Every exception is
    * wrapped in ConfigurationManagerException.
    */
   public final void resetConfiguration(boolean doNotDeleteHsmKeys) throws ConfigurationManagerException {
      Lock lock = RunServer.rwLock.writeLock();
      lock.lock();

      try {
         // Computed before anything is deleted, so the HSM state at entry decides the later
         // store-directory and markInitialised steps.
         boolean isCleanup = SecurityWorldManager.isDefaultKeyStoreProtected() && SecurityWorldManager.isHardwareReady();

         try {
            Preferences prefsRoot = Preferences.userRoot();
            if (prefsRoot.nodeExists("com/ralreza")) {
               prefsRoot.node("com/ralreza").removeNode();
            }
         } catch (Exception e) {
            // Failure to remove the preferences node is logged at finer level and the reset
            // carries on.
            LogUtils.currentSink().finer("Error while attempting to remove com.ralreza node", e);
         }

         // The store directory survives only when HSM keys are kept and isCleanup holds; example:
         // doNotDeleteHsmKeys true but hardware not ready makes isCleanup false, so the directory
         // is still emptied.
         if (!doNotDeleteHsmKeys || !isCleanup) {
            FileUtils2.deleteChildren(new File(PreferencesStore.getStoreDirectory()));
         }

         LoggingManager.removeLogDirs();
         ResponseCache.getInstance().cleanAllPolicies();
         byte[] keyData = new byte[0];
         PgpManager pgpManager = PgpManager.getInstance();
         ByteArrayInputStream bais = new ByteArrayInputStream(keyData);
         Throwable baisError = null;

         try {
            // restoreKeyDirectory is handed an empty input, the same call importPgp makes with
            // imported data.
            pgpManager.restoreKeyDirectory(bais);
         } catch (Throwable t) {
            baisError = t;
            throw t;
         } finally {
            if (bais != null) {
               if (baisError != null) {
                  try {
                     bais.close();
                  } catch (Throwable suppressed) {
                     baisError.addSuppressed(suppressed);
                  }
               } else {
                  bais.close();
               }
            }

         }

         PKIManager pkiManager = PKIManager.getInstance();
         pkiManager.resetKeyStore(false);
         FileUtils2.deleteChildrenMatching(new File(SecurityWorldManager.LOCAL_DIR), doNotDeleteHsmKeys ? "key_" : null, (String)null, true);
         BackupManager.getInstance().deleteBackup();
         if (SystemUtil.isAppliance()) {
            LinuxUtils.deleteResolvConf();
         }

         // Same pair of conditions that kept the store directory; the security world is then
         // marked initialised.
         if (doNotDeleteHsmKeys && isCleanup) {
            SecurityWorldManager.markInitialised(true);
         }

         if (SystemUtil.isAppliance()) {
            File[] exportedFiles = TcpdumpCapture.listCaptureFiles();
            // listCaptureFiles may return null, which is treated as no files.
            if (null != exportedFiles) {
               for (File f : exportedFiles) {
                  f.delete();
               }
            }

            File diagnosticsArchive = LinuxUtils.getDiagnosticsArchive();
            if (diagnosticsArchive.exists()) {
               diagnosticsArchive.delete();
            }
         }
      } catch (Exception e) {
         throw new ConfigurationManagerException(e);
      } finally {
         lock.unlock();
      }

   }

   /**
    * Prunes non-ralreza nodes from the live user root before exporting, so the entry holds only
    * the /com/ralreza subtree and its ancestors; the pruning changes the stored preferences, not
    * just the output.
    */
   private static void exportPreferences(OutputStream out) throws IOException, BackingStoreException {
      Preferences prefsRoot = Preferences.userRoot();
      removeNonRalrezaNodes(prefsRoot);
      prefsRoot.exportSubtree(out);
   }

   /**
    * Replaces the whole com/ralreza preferences subtree with the imported XML. For non-failover
    * imports a fixed set of local policies is captured first and written back afterwards, so they
    * keep their local values. The HSM state is read before removal and used afterwards to mark the
    * security world. Nodes outside /com/ralreza/ brought in by the import are pruned at the end.
    */
   private final void importPreferences(InputStream inputStream, boolean isFailover, boolean importEnabled) throws BackingStoreException, IOException, InvalidPreferencesFormatException {
      boolean didShutdownClean = false;
      if (SecurityWorldManager.isDefaultKeyStoreProtected()) {
         didShutdownClean = SecurityWorldManager.isHardwareReady();
      }

      Preferences prefsRoot = Preferences.userRoot();
      Preferences ralrezaNode = prefsRoot.node("com/ralreza");
      // Read before removeNode deletes it; an empty or absent status counts as a clean shutdown.
      String state = prefsRoot.node("com/ralreza/server").get("shutdown status", "");
      boolean shutdownClean = "".equals(state);
      // Local policies that must survive the import are saved first and written back afterwards
      List<ManagedObjectDefinition<?>> policyEntries;
      if (isFailover) {
         policyEntries = Collections.emptyList();
      } else {
         policyEntries = this.getPolicyEntries(importEnabled);
      }

      // From here the subtree is gone, so the finally below must restore the saved policies even
      // if the import throws.
      ralrezaNode.removeNode();

      try {
         PreferencesStore.importPreferences(inputStream);
      } finally {
         // Example with a protected keystore: status non-empty and hardware not ready marks it
         // with false; status empty and hardware ready marks it with true; status empty and
         // hardware not ready leaves it untouched.
         if (SecurityWorldManager.isDefaultKeyStoreProtected() && (!shutdownClean || didShutdownClean)) {
            SecurityWorldManager.markInitialised(didShutdownClean);
         }

         Iterator<ManagedObjectDefinition<?>> policyIterator = policyEntries.iterator();

         while(policyIterator.hasNext()) {
            ManagedObjectDefinition<?> policy = policyIterator.next();
            // Null bytes mean the policy node did not exist before the import, so nothing is
            // written back and the imported value stands.
            if (policy.getBytes() != null) {
               importPolicyEntry(policy);
            }
         }

      }

      // The imported XML may carry nodes of other packages; they are removed again here.
      removeNonRalrezaNodes(prefsRoot);
      TypedLogger logger = LogUtils.currentSink();
      if (logger.isInfoEnabled()) {
         logger.info("CFGMGR_IMPORT_REPOSITORY_SUCCEEDED");
      }

   }

   /**
    * Always saves NetworkInterfacePolicy, EnablePasswords/EnablePassword and FipsPolicy; adds
    * SNMPPolicy on appliances and GlobalVariables only when importEnabled is true. An absent node
    * still yields an entry, with null bytes.
    */
   private List<ManagedObjectDefinition<?>> getPolicyEntries(boolean importEnabled) throws BackingStoreException, IOException {
      List<ManagedObjectDefinition<?>> policyEntries = new ArrayList<>();
      policyEntries.add(this.<NetworkInterfacePolicy>loadPolicyEntry(NetworkInterfacePolicy.class, "NetworkInterfacePolicy"));
      policyEntries.add(this.<EnablePassword>loadPolicyEntry(EnablePassword.class, "EnablePasswords/EnablePassword"));
      policyEntries.add(this.<FipsManager>loadPolicyEntry(FipsManager.class, "FipsPolicy"));
      if (SystemUtil.isAppliance()) {
         policyEntries.add(this.<SNMPPolicy>loadPolicyEntry(SNMPPolicy.class, "SNMPPolicy"));
      }

      if (importEnabled) {
         policyEntries.add(this.<GlobalVariablesPolicy>loadPolicyEntry(GlobalVariablesPolicy.class, "GlobalVariables"));
      }

      return policyEntries;
   }

   /**
    * Drops any node at the policy path, recreates it and imports the saved XML, which carries its
    * own absolute node path from the root.
    */
   private static final void importPolicyEntry(ManagedObjectDefinition<?> policy) throws BackingStoreException, IOException, InvalidPreferencesFormatException {
      PreferencesWrapper prefsWrapper = new PreferencesWrapper(policy.getType());
      String policyPath = policy.getName();
      if (prefsWrapper.nodeExists(policyPath)) {
         PreferencesWrapper policyWrapper = prefsWrapper.childNode(policyPath);
         policyWrapper.removeNode();
      }

      prefsWrapper.childNode(policyPath);
      ByteArrayInputStream bais = new ByteArrayInputStream(policy.getBytes());
      Throwable baisError = null;

      try {
         PreferencesWrapper.importPreferences(bais);
      } catch (Throwable t) {
         baisError = t;
         throw t;
      } finally {
         if (bais != null) {
            if (baisError != null) {
               try {
                  bais.close();
               } catch (Throwable suppressed) {
                  baisError.addSuppressed(suppressed);
               }
            } else {
               bais.close();
            }
         }

      }

   }

   /**
    * Exports the keystore into memory first and only then copies it into the zip entry, so an
    * exception from exportKeyStore leaves the entry without partial keystore data.
    */
   private static final void exportPki(OutputStream outputStream, char[] passwordRef) throws ManagerException, IOException {
      byte[] pkiBytes;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Throwable bosError = null;

      try {
         PKIManager pkiManager = PKIManager.getInstance();
         pkiManager.exportKeyStore(bos, passwordRef);
         pkiBytes = bos.toByteArray();
      } catch (Throwable t) {
         bosError = t;
         throw t;
      } finally {
         if (bos != null) {
            if (bosError != null) {
               try {
                  bos.close();
               } catch (Throwable suppressed) {
                  bosError.addSuppressed(suppressed);
               }
            } else {
               bos.close();
            }
         }

      }

      ByteArrayInputStream bais = new ByteArrayInputStream(pkiBytes);
      Throwable baisError = null;

      try {
         StreamUtils.copy(bais, outputStream);
      } catch (Throwable t) {
         baisError = t;
         throw t;
      } finally {
         if (bais != null) {
            if (baisError != null) {
               try {
                  bais.close();
               } catch (Throwable suppressed) {
                  baisError.addSuppressed(suppressed);
               }
            } else {
               bais.close();
            }
         }

      }

   }

   /**
    * Uses the keystore type recorded at export rather than this JVM's default; a configInfo
    * without keyStoreType fails the import.
    */
   private final void importPki(InputStream inputStream, char[] passwordRef, Document xmlDoc) throws ManagerException, ConfigurationManagerException {
      String keyStoreType = this.getKeyStoreType(xmlDoc);
      PKIManager pkiManager = PKIManager.getInstance();
      pkiManager.importKeyStore(inputStream, passwordRef, keyStoreType);
   }

   /**
    * Same buffer-then-copy pattern as exportPki: the PGP archive is complete before any of it
    * reaches the zip.
    */
   private static final void exportPgp(OutputStream outputStream) throws IOException {
      ByteArrayOutputStream archiveData = new ByteArrayOutputStream();
      Throwable archiveDataError = null;

      try {
         PgpManager pgpManager = PgpManager.getInstance();
         pgpManager.backupKeyDirectory(archiveData);
         archiveData.writeTo(outputStream);
      } catch (Throwable t) {
         archiveDataError = t;
         throw t;
      } finally {
         if (archiveData != null) {
            if (archiveDataError != null) {
               try {
                  archiveData.close();
               } catch (Throwable suppressed) {
                  archiveDataError.addSuppressed(suppressed);
               }
            } else {
               archiveData.close();
            }
         }

      }

   }

   private final void importPgp(InputStream inputStream) throws IOException {
      TypedLogger logger = LogUtils.currentSink();
      // A failed restore leaves only this start message in the log, without the success message.
      logger.info("CFGMGR_IMPORT_PGP_KEYS");
      PgpManager pgpManager = PgpManager.getInstance();
      pgpManager.restoreKeyDirectory(inputStream);
      logger.info("CFGMGR_IMPORT_PGP_KEYS_SUCCEEDED");
   }

   /**
    * Writes the configInfo XML: product name from the license manager, the version block from
    * buildVersionElement and the JVM default keystore type, which importPki reads back. The
    * DocumentBuilder returns to the pool even on failure.
    */
   public static final void exportConfigInfo(OutputStream outputStream) throws ParserConfigurationException, IOException {
      DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
      DocumentBuilder documentBuilder = pool.acquire();

      try {
         Document xmlDoc = documentBuilder.newDocument();
         Element configInfoElement = xmlDoc.createElement("configInfo");
         xmlDoc.appendChild(configInfoElement);
         String productName = LicenseManagerFactory.getLicenseManagerInstance().getProductName();
         Element element = xmlDoc.createElement("product");
         element.appendChild(xmlDoc.createTextNode(productName));
         configInfoElement.appendChild(element);
         Element versionElement = buildVersionElement(xmlDoc);
         configInfoElement.appendChild(versionElement);
         String keyStoreType = KeyStore.getDefaultType();
         Element keyStoreTypeElement = xmlDoc.createElement("keyStoreType");
         keyStoreTypeElement.appendChild(xmlDoc.createTextNode(keyStoreType));
         configInfoElement.appendChild(keyStoreTypeElement);
         byte[] xmlData = XmlUtils.serializeDocument(xmlDoc);
         outputStream.write(xmlData);
      } finally {
         pool.release(documentBuilder);
      }

   }

   @Nonnull
   public static Element buildVersionElement(Document xmlDoc) {
      Version version = Version.SYSTEM_VERSION;
      Semver subJarVersion = version.getSemVersion();
      Element versionElement = xmlDoc.createElement("version");
      versionElement.appendChild(xmlDoc.createTextNode(version.getVersion()));
      Element majorElement = xmlDoc.createElement("major");
      majorElement.appendChild(xmlDoc.createTextNode(Integer.toString(subJarVersion.getMajor())));
      versionElement.appendChild(majorElement);
      Element minorElement = xmlDoc.createElement("minor");
      minorElement.appendChild(xmlDoc.createTextNode(Integer.toString(subJarVersion.getMinor())));
      versionElement.appendChild(minorElement);
      Element buildElement = xmlDoc.createElement("build");
      buildElement.appendChild(xmlDoc.createTextNode(Integer.toString(subJarVersion.getPatch())));
      versionElement.appendChild(buildElement);
      return versionElement;
   }

   /**
    * Parses the entry, logs the imported and current product and version, and rejects incompatible
    * versions; because export writes config info first, this happens before any other entry is
    * applied. The document is returned so the keystore entry can read its type.
    */
   public static Document parseConfigInfo(InputStream inputStream) throws ConfigurationManagerException, ParserConfigurationException, SAXException, IOException {
      DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
      DocumentBuilder documentBuilder = pool.acquire();

      try {
         Document xmlDoc = documentBuilder.parse(inputStream);
         Version impVer = getVersion(xmlDoc);
         Version curVer = Version.SYSTEM_VERSION;
         TypedLogger logger = LogUtils.currentSink();
         logger.info("CFG_MGR_IMPORTING_FSX", new Object[]{getProduct(xmlDoc), impVer.toString()});
         String productName = LicenseManagerFactory.getLicenseManagerInstance().getProductName();
         logger.info("CFG_MGR_CURRENT_CONFIG", new Object[]{productName, curVer.toString()});
         checkVersionCompatibility(impVer, curVer);
         return xmlDoc;
      } finally {
         pool.release(documentBuilder);
      }
   }

   /**
    * Skipped entirely when VersionCheckManager reports checking disabled. Otherwise the import is
    * rejected as newer when compareMajorAndMinorTo against the running version is positive, and as
    * unsupported when it compares below Version.SUPPORTED_CONFIG_VERSION.
    */
   private static void checkVersionCompatibility(Version impVer, Version curVer) throws ConfigurationManagerException {
      if (VersionCheckManager.isDisabled()) {
         return;
      }

      Version currSupportedVer;
      if (impVer.compareMajorAndMinorTo(curVer) > 0) {
         throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFG_MGR_FSX_VERSION_NEWER", new Object[]{impVer.toString(), curVer.toString()}));
      } else {
         currSupportedVer = Version.SUPPORTED_CONFIG_VERSION;
         if (impVer.compareTo(currSupportedVer) < 0) {
            throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFG_MGR_FSX_VERSION_UNSUPPORTED", new Object[]{impVer.toString(), currSupportedVer.toString()}));
         }
      }
   }

   /**
    * Uses the first product element anywhere under the root; without one it assumes
    * Product.SENTRY.
    */
   public static final Product getProduct(Document xmlDoc) {
      Element rootElement = xmlDoc.getDocumentElement();
      NodeList nodeList = rootElement.getElementsByTagName("product");
      Element element = (Element)nodeList.item(0);
      if (element != null) {
         String productName = XmlUtils.getElementText(element);
         return Product.getByName(productName);
      } else {
         LogUtils.currentSink().finer("Missing product field, returning \"" + Product.SENTRY + "\"");
         return Product.SENTRY;
      }
   }

   /**
    * Uses the first version element. Its text is the version when non-empty; otherwise the version
    * is assembled from the major, minor and build children. Example: no text, children 6 and 2 and
    * no build gives "6.2.0". No version element at all fails with CFG_MGR_NO_VERSION_NUMBER.
    */
   public static final Version getVersion(Document xmlDoc) throws ConfigurationManagerException {
      Element rootElement = xmlDoc.getDocumentElement();
      NodeList nodeList = rootElement.getElementsByTagName("version");
      Element versionElement = (Element)nodeList.item(0);
      if (versionElement != null) {
         String versionStr = XmlUtils.getElementText(versionElement);
         // Older exports only carry the separate major/minor/build elements
         if (versionStr.isEmpty()) {
            int major = getVersionComponent(versionElement, "major");
            int minor = getVersionComponent(versionElement, "minor");
            int build = getVersionComponent(versionElement, "build");
            versionStr = major + "." + minor + "." + build;
            return new Version(versionStr);
         } else {
            return new Version(versionStr);
         }
      } else {
         throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFG_MGR_NO_VERSION_NUMBER"));
      }
   }

   /**
    * A missing component counts as 0; one that is present but not an integer, e.g. "2a", fails the
    * import with a bad-format error.
    */
   private static int getVersionComponent(Element versionElement, String tagName) throws ConfigurationManagerException {
      NodeList nodeList = versionElement.getElementsByTagName(tagName);
      Element element = (Element)nodeList.item(0);
      if (element != null) {
         String value = XmlUtils.getElementText(element);

         try {
            return Integer.parseInt(value);
         } catch (NumberFormatException e) {
            throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFG_MGR_BAD_FORMAT_VERSION_NUMBER"));
         }
      } else {
         LogUtils.currentSink().finer("Missing version component \"" + tagName + "\" assigning 0.");
         return 0;
      }
   }

   /**
    * First keyStoreType element under the root; a missing element is an error rather than a
    * default.
    */
   private final String getKeyStoreType(Document xmlDoc) throws ConfigurationManagerException {
      Element rootElement = xmlDoc.getDocumentElement();
      NodeList nodeList = rootElement.getElementsByTagName("keyStoreType");
      Element element = (Element)nodeList.item(0);
      if (element != null) {
         String keyStoreType = XmlUtils.getElementText(element);
         LogUtils.currentSink().finer("KeyStore type: " + keyStoreType);
         return keyStoreType;
      } else {
         throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_NO_KEYSTORE_TYPE_INFO"));
      }
   }

   /**
    * Captures a policy node's current XML, or null bytes when the node does not exist, together
    * with its class and path, so importPreferences can restore it after the subtree is replaced.
    */
   private final <T> ManagedObjectDefinition<T> loadPolicyEntry(Class<T> policyClass, String policyPath) throws BackingStoreException, IOException {
      byte[] policyData = null;
      PreferencesWrapper prefsWrapper = new PreferencesWrapper(policyClass);
      if (prefsWrapper.nodeExists(policyPath)) {
         PreferencesWrapper policyWrapper = prefsWrapper.childNode(policyPath);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         Throwable bosError = null;

         try {
            BufferedOutputStream bufferedOut = new BufferedOutputStream(bos);
            Throwable bos2Error = null;

            try {
               policyWrapper.exportSubtree(bufferedOut);
               policyData = bos.toByteArray();
            } catch (Throwable t) {
               bos2Error = t;
               throw t;
            } finally {
               if (bufferedOut != null) {
                  if (bos2Error != null) {
                     try {
                        bufferedOut.close();
                     } catch (Throwable suppressed) {
                        bos2Error.addSuppressed(suppressed);
                     }
                  } else {
                     bufferedOut.close();
                  }
               }

            }
         } catch (Throwable t) {
            bosError = t;
            throw t;
         } finally {
            if (bos != null) {
               if (bosError != null) {
                  try {
                     bos.close();
                  } catch (Throwable suppressed) {
                     bosError.addSuppressed(suppressed);
                  }
               } else {
                  bos.close();
               }
            }

         }
      }

      return new ManagedObjectDefinition<>(policyClass, policyPath, policyData);
   }

   /**
    * Decrypts an exported configuration without applying it and returns its top-level managed
    * objects keyed by descriptor. Only the preferences entry is parsed, and reading stops after
    * it. A wrong password shows up as no entries at all or as a padding failure before the first
    * entry; both end in CFGMGR_WRONG_PASSWORD. No lock or permission check is involved, and the
    * password array is not wiped here.
    */
   public final Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> loadManagedObjects(byte[] configData, char[] passwordRef) throws GeneralSecurityException, IOException, ParserConfigurationException, SAXException, JaxenException, BackingStoreException, InvalidPreferencesFormatException, PreferencesWrapperException, ConfigurationManagerException {
      Map<ManagedObjectDescriptor<ManagedObject>, ManagedObject> objectMap = new HashMap<>();
      int zipEntryCount = 0;

      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(configData);
         Throwable baisError = null;

         try {
            InputStream cipherInput = decryptStream(bais, passwordRef, ConfigurationManager.DefaultCipherProvider.INSTANCE);
            Throwable cipherInputError = null;

            try {
               DrainingZipInputStream zis = new DrainingZipInputStream(cipherInput);
               Throwable zisError = null;

               try {
                  for(ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
                     // Counted as soon as an entry header is read, so a padding failure after that
                     // propagates as an IOException instead of being reported as a wrong password.
                     ++zipEntryCount;
                     if (zipEntry.getName().equals(ConfigurationManager.ConfigEntry.PREFERENCES.getZipEntryName())) {
                        DocumentBuilder documentBuilder = null;
                        DocumentBuilderPool pool = DocumentBuilderPool.getInstance();

                        try {
                           documentBuilder = pool.acquire();
                           Document xmlDoc = documentBuilder.parse(zis);
                           Element docElement = xmlDoc.getDocumentElement();
                           // //node selects node elements at every depth, including nested ones,
                           // which the test below filters out.
                           List<Node> nodeSet = XmlUtils.selectNodes(docElement, "//node", new HashMap<>(0));

                           // Only top-level managed objects; nested ones are part of their parent
                           for (Node childNode : nodeSet) {
                              if (this.isManagedObjectNode(childNode) && !this.isManagedObjectNode(childNode.getParentNode())) {
                                 ManagedObject managedObj = this.createManagedObject(childNode);
                                 if (managedObj != null) {
                                    // applyNames is given "NA" and the display name, or "NA" again
                                    // when the display name is empty.
                                    if (StringUtils.isEmpty((CharSequence)managedObj.getReferenceName())) {
                                       ManagedObjectUtil.applyNames(managedObj, "NA", StringUtils.defaultIfEmpty(managedObj.getDisplayName(), "NA"));
                                    }

                                    // Two objects with equal descriptors leave only the later one
                                    // in the map.
                                    objectMap.put(ManagedObjectDescriptor.create(managedObj), managedObj);
                                 }
                              }
                           }
                        } finally {
                           if (documentBuilder != null) {
                              pool.release(documentBuilder);
                           }

                        }
                        // Reading ends after the preferences entry; later entries are never
                        // opened.
                        break;
                     }
                  }
               } catch (Throwable t) {
                  zisError = t;
                  throw t;
               } finally {
                  if (zis != null) {
                     if (zisError != null) {
                        try {
                           zis.close();
                        } catch (Throwable suppressed) {
                           zisError.addSuppressed(suppressed);
                        }
                     } else {
                        zis.close();
                     }
                  }

               }
            } catch (Throwable t) {
               cipherInputError = t;
               throw t;
            } finally {
               if (cipherInput != null) {
                  if (cipherInputError != null) {
                     try {
                        cipherInput.close();
                     } catch (Throwable suppressed) {
                        cipherInputError.addSuppressed(suppressed);
                     }
                  } else {
                     cipherInput.close();
                  }
               }

            }
         } catch (Throwable t) {
            baisError = t;
            throw t;
         } finally {
            if (bais != null) {
               if (baisError != null) {
                  try {
                     bais.close();
                  } catch (Throwable suppressed) {
                     baisError.addSuppressed(suppressed);
                  }
               } else {
                  bais.close();
               }
            }

         }
      } catch (IOException e) {
         // Swallowed only for a padding failure before any entry was read; the count check below
         // then reports a wrong password.
         if (zipEntryCount != 0 || !(e.getCause() instanceof BadPaddingException)) {
            throw e;
         }
      }

      if (zipEntryCount == 0) {
         throw new ConfigurationManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD"));
      } else {
         return objectMap;
      }
   }

   /**
    * Wraps one node element in PREFERENCES_HEADER and PREFERENCES_FOOTER to form a standalone
    * preferences document and deserialises it with ManagedObjectSerializer. The node sits under
    * com/ralreza/server/gdm/serializer whatever its original path was.
    */
   private final ManagedObject createManagedObject(Node node) throws IOException, BackingStoreException, InvalidPreferencesFormatException, PreferencesWrapperException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Throwable bosError = null;

      ManagedObject managedObject;
      try {
         bos.write(PREFERENCES_HEADER);
         bos.write(XmlUtils.elementToBytes((Element)node));
         bos.write(PREFERENCES_FOOTER);
         managedObject = ManagedObjectSerializer.deserialize(bos.toByteArray());
      } catch (Throwable t) {
         bosError = t;
         throw t;
      } finally {
         if (bos != null) {
            if (bosError != null) {
               try {
                  bos.close();
               } catch (Throwable suppressed) {
                  bosError.addSuppressed(suppressed);
               }
            } else {
               bos.close();
            }
         }

      }

      return managedObject;
   }

   // A node holds a managed object if its first map entry names a ManagedObject class
   private final boolean isManagedObjectNode(Node xmlNode) {
      // Reads the node's first child element (its map) and that map's first entry; a class that
      // cannot be found, or a key other than **CLASSNAME**, yields false. forName with initialize
      // false tests the type without running the class's static initializers.
      Element element = (Element)xmlNode;
      Element child = XmlUtils.firstChildElement(XmlUtils.firstChildElement(element));
      boolean result = false;
      if (child != null) {
         String key = child.getAttribute("key");
         String value = child.getAttribute("value");
         if ("**CLASSNAME**".equals(key)) {
            try {
               Class<?> serializeClazz = Class.forName(value, false, this.getClass().getClassLoader());
               result = ManagedObject.class.isAssignableFrom(serializeClazz);
            } catch (ClassNotFoundException e) {
            }
         }
      }

      return result;
   }

   // Removes every preferences node outside /com/ralreza/, keeping the ancestors of that path
   private static final void removeNonRalrezaNodes(Preferences prefs) throws BackingStoreException {
      // Trace: under the root, "/java" is removed, while "/com" is a prefix of "/com/ralreza/" so
      // recursion continues; there "/com/ralreza" lacks the trailing slash but is again a prefix,
      // so recursion continues, and inside it "/com/ralreza/server" starts with "/com/ralreza/"
      // and is kept. A sibling such as "/com/other" is removed.
      for (String childName : prefs.childrenNames()) {
         Preferences child = prefs.node(childName);
         String absolutePath = child.absolutePath();
         if (!absolutePath.startsWith("/com/ralreza/")) {
            if ("/com/ralreza/".startsWith(absolutePath)) {
               removeNonRalrezaNodes(child);
            } else {
               child.removeNode();
            }
         }
      }

   }

   static {
      // Only new exports use FSX_V2; imports read the configuration name from the archive, so
      // archives written with other configurations still decrypt.
      DEFAULT_CIPHER_CONFIGURATION = CipherConfiguration.FSX_V2;
   }

   /**
    * Declaration order is the EnumSet iteration order and therefore the export order; CONFIG_INFO
    * must stay ahead of KEYSTORE because the keystore import reads its type from config info.
    */
   public static enum ConfigEntry {
      /**
       * The zip entry name is the lowercased element name, "configinfo".
       */
      CONFIG_INFO("CFG_MGR_CONFIG_ENTRY_CONFIG_INFO", "configInfo".toLowerCase()),
      PREFERENCES("CFGMGR_CONFIG_ENTRY_PREFERENCES", "preferences"),
      KEYSTORE("CFGMGR_CONFIG_ENTRY_KEYSTORE", "keystore"),
      PGP_KEYS("CFGMGR_CONFIG_ENTRY_PGP_KEYS", "pgp");

      private final String _messageKey;
      private final String _zipEntryName;

      private ConfigEntry(String messageKey, String zipEntryName) {
         this._messageKey = messageKey;
         this._zipEntryName = zipEntryName;
      }

      public final String getMessageKey() {
         return this._messageKey;
      }

      public final String getZipEntryName() {
         return this._zipEntryName;
      }

      /**
       * Case-insensitive search in which a later match would replace an earlier one; returns null
       * when none matches, which processEntry treats as an unknown entry.
       */
      public static final ConfigurationManager.ConfigEntry getByZipEntryName(String zipEntryName) {
         ConfigurationManager.ConfigEntry result = null;

         for (ConfigurationManager.ConfigEntry entry : values()) {
            if (StringUtils.equalsIgnoreCaseNullSafe(zipEntryName, entry.getZipEntryName())) {
               result = entry;
            }
         }

         return result;
      }
   }

   /**
    * NORMAL and FAILOVER take a backup before importing (isImport is true); ROLLBACK does not.
    * Only FAILOVER skips saving local policies and uses the failover reload path.
    */
   private static enum ImportMode {
      NORMAL(false, false),
      FAILOVER(false, true),
      ROLLBACK(true, false);

      private final boolean _rollback;
      private final boolean _failover;

      private ImportMode(boolean rollback, boolean failover) {
         this._rollback = rollback;
         this._failover = failover;
      }

      public final boolean isFailover() {
         return this._failover;
      }

      public boolean isImport() {
         return !this._rollback;
      }
   }

   /**
    * Supplies the body of the preferences zip entry; the stream is the open export zip, so closing
    * it would make the next putNextEntry fail.
    */
   public interface PreferencesWriter {
      void writePreferences(OutputStream output) throws IOException, BackingStoreException, ConfigurationManagerException;
   }

   /**
    * Receives the initialised encrypt cipher and returns the already encrypted payload;
    * writeEncrypted closes the returned stream.
    */
   public interface CipherStreamFactory {
      InputStream openCipherStream(Cipher cipher) throws Exception;
   }

   /**
    * Password-only cipher source, used for raw exports and for archives without public.properties.
    */
   public interface CipherProvider {
      Cipher createEncryptCipher(char[] password) throws GeneralSecurityException;

      Cipher createDecryptCipher(char[] password) throws GeneralSecurityException;
   }

   /**
    * Default writer: the pruned user preferences tree, exported whole.
    */
   public static class PreferencesExporter implements ConfigurationManager.PreferencesWriter {
      @Override
      public void writePreferences(OutputStream output) throws IOException, BackingStoreException {
         ConfigurationManager.exportPreferences(output);
      }
   }

   // Cipher for the legacy format; the salt is the first eight key characters
   private static final class DefaultCipherProvider implements ConfigurationManager.CipherProvider {
      private static final int KEY_LENGTH = 8;
      private static final byte[] KEY_BYTES = new byte[8];
      public static final ConfigurationManager.DefaultCipherProvider INSTANCE;

      private DefaultCipherProvider() {
         super();
      }

      @Override
      public final Cipher createEncryptCipher(char[] passwordRef) throws GeneralSecurityException {
         // Encrypt and decrypt differ only in mode, so data written with this cipher opens with
         // createDecryptCipher under the same password.
         return PBECipherUtil.createPbeCipher(passwordRef, KEY_BYTES, PBECipherUtil.CipherMode.ENCRYPT);
      }

      @Override
      public final Cipher createDecryptCipher(char[] passwordRef) throws GeneralSecurityException {
         return PBECipherUtil.createPbeCipher(passwordRef, KEY_BYTES, PBECipherUtil.CipherMode.DECRYPT);
      }

      static {
         // The cast keeps only the low byte of each character.
         for(int i = 0; i < KEY_BYTES.length; ++i) {
            KEY_BYTES[i] = (byte)ConfigurationManager.KEY_CHARS[i];
         }

         // INSTANCE is assigned only after the loop has filled KEY_BYTES.
         INSTANCE = new ConfigurationManager.DefaultCipherProvider();
      }
   }
}
