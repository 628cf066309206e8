package com.ralreza.server;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.prefs.SystemMemoryInfo;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.CUtils;
import com.ralreza.util.FileSizeInfo;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LinuxUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mortbay.http.HttpRequest;

/**
 * Class encapsulates management of user preferences policies.
 *
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = UserPreferences.class)
public final class UserPreferencesManager extends ManagerBase
{
  /**
   * The user preferences key.
   */
  private static final String PREFS_KEY = "userprefs";

  /**
   * Array of keys designating the directory name for each type of object to
   * manage.
   */
  private static final String[] PREFS_KEYS = { PREFS_KEY };

  /**
   * Key within <code>config.properties</code> for JVM arguments.
   */
  public static final String JVM_ARGS_KEY = "JVM_ARGS";

  /**
   * The singleton.
   */
  private static UserPreferencesManager instance;

  /**
   * The ratio of the maximum number of threads per policy.
   */
  private double maxThreadsRatio;

  /**
   * Hides constructor
   */
  private UserPreferencesManager()
  {
    super("PSC_USER_PREF_MANAGER_NAME", 4);
  }

  /**
   * Accessor method to singleton
   *
   * @return The one and only UserPreferencesManager
   */
  @ManagedOperation
  public static final synchronized UserPreferencesManager getInstance()
  {
    // The static synchronized accessor means only one instance is ever created, even when first
    // calls race.
    if ( instance == null ) {
      instance = new UserPreferencesManager();
    }
    return instance;
  }

  /**
   * Creates and returns a {@link SystemMemoryInfo} object.
   *
   * @return The {@link SystemMemoryInfo} instance
   */
  public static SystemMemoryInfo createPrefsStore()
  { return new SystemMemoryInfo(); }

  /**
   * Creates and returns a {@link FileSizeInfo} object for the RAM disk directory.
   *
   * @return The {@link FileSizeInfo} instance
   *
   * @throws IOException if the disk's space cannot be obtained
   */
  public static FileSizeInfo createSystemStore() throws IOException
  { return new FileSizeInfo( SystemUtil.ramDiskDir ); }

  /**
   * Contract method return names directory under which managed objects
   * are contained. In this implementation, this method always returns an
   * array containing only <code>userprefs</code>.
   */
  @Override
  public final String[] getDirectoryNames()
  { return PREFS_KEYS.clone(); }

  /**
   * Returns a set of dependencies contained by policies managed by this
   * instance. In this implementation, this method always returns a set
   * containing a parameter for {@link UserPreferences}.
   */
  @Override
  public final Set<ConfigurationParameter<?>> getDependencies()
  {
    Set<ConfigurationParameter<?>> set = new LinkedHashSet<>();
    set.add( new ConfigurationParameter<>( UserPreferences.class, new UserPreferencesStore() ) );
    return set;
  }

  /**
   * Does nothing.
   */
  @Override
  public final void onDirectoryLoading(String directoryName)
  {}

  /**
   * Does nothing.
   */
  @Override
  public final void onReset()
  {/* nothing */}

  /**
   * Applies the loaded {@link UserPreferences} policy. If no preferences
   * policy exists, a default one is created; a failure is logged.
   */
  @Override
  public final void onObjectsLoaded(String subdirName, ManagedObject[] list) {
    // Objects from any other directory are ignored.
    if ( PREFS_KEY.equals( subdirName ) )
    {
      UserPreferences userPreferences = getUserPreferences( "UserPreferences" );
      // When no stored policy exists, the default is created; addUserPreferences applies its
      // request line limit and JVM settings.
      if ( userPreferences == null ) {
        try {
          userPreferences = new UserPreferences();
          userPreferences.setDisplayName( "UserPreferences" );
          userPreferences.setReferenceName( "UserPreferences" );
          userPreferences.setSystemDefault( true );
          // A ratio of 0.5 caps each listener at half the default maximum; with a default of 200
          // threads the cap is 100.
          userPreferences.setMaxThreadsPerPolicyRatio( 0.5 );

          addUserPreferences( userPreferences );
          maxThreadsRatio = userPreferences.getMaxThreadsPerPolicyRatio();

        } catch (Exception e) {
          systemLog.error( "USER_PREF_MGR_FAILED_TO_CREATE_DEFAULT_USER_PREFS", e);
        }
      } else {
        applyRequestLineLimit( userPreferences );
        applyJvmSettings( userPreferences );
        // The stored ratio is kept from the loaded policy.
        maxThreadsRatio = userPreferences.getMaxThreadsPerPolicyRatio();
      }
    }
  }

  /**
   * Tells whether the user preferences are loaded, so that they can be read.
   *
   * @return true if the "UserPreferences" object exists
   */
  public final synchronized boolean hasUserPreferences()
  {
    return getUserPreferences( "UserPreferences" ) != null;
  }

  /**
   * Gets a UserPreferences policy by name.
   *
   * @param name
   *          the policy's name
   * @return the {@link UserPreferences} instance, if found
   */
  @ManagedOperation
  public final synchronized UserPreferences getUserPreferences( String name )
  { return (UserPreferences) getObject( PREFS_KEY, name ); }

  /**
   * Returns an array of UserPreferences policies within this manager instance.
   *
   * @return A newly allocated array filled with UserPreferences instances
   */
  @ManagedOperation
  public final synchronized UserPreferences[] getUserPreferencesPolicies()
  { return listObjects( PREFS_KEY, false, new UserPreferences[0] ); }

  /**
   * Returns an array of UserPreferences names.
   *
   * @return A newly allocated array filled with UserPreferences names
   */
  public final synchronized String[] getPreferenceNames()
  { return listNames( PREFS_KEY, false ); }

  /**
   * Adds a UserPreferences policy to this manager instance.
   *
   * @param policy
   *          the policy to add
   *
   * @throws ManagerException
   *           if the policy cannot be added
   */
  @ManagedOperation
  public final void addUserPreferences( UserPreferences policy ) throws ManagerException
  {
    // Only the store update holds the manager lock; the listener restart and JVM changes run
    // outside it.
    synchronized( this ) {
      addObject( PREFS_KEY, policy );
    }
    applyRequestLineLimit( policy );
    applyJvmSettings( policy );
  }

  /**
   * Configures JVM settings such as memory.  Only applicable on appliances.
   */
  public final void applyJvmSettings( UserPreferences prefs ) {
    // On non-appliances there is no tmpfs mount and config.properties is not rewritten.
    if ( !SystemUtil.isAppliance() ) {
      return;
    }

    // The RAM supplier reports kilobytes; buildAllocation converts them to bytes.
    HardwareSpec hspec = buildAllocation( prefs.getMemoryAllocationMode(), getTotalRamSupplier().get(), prefs.getMaxJvmMemoryGB() );

    try {
      // tmpfs is mounted only when readLicense returns null and the spec has RAM. A failed mount
      // and a failed license read are logged separately, and neither stops the config update.
      if ( SystemUtil.readLicense() == null && hspec.hasRam() ) {
        // mount tmpfs
        int ramSize = hspec.getRamGb();
        try
        {
          LinuxUtils.mountTmpfs( ramSize );
        } catch ( IOException e )
        {
          auditLogger.warning( "USER_PREF_MGR_MOUNT_FAILED", Integer.toString( ramSize ), e );
        }
      }
    } catch ( IOException e )
    {
      auditLogger.warning( "USER_PREF_MGR_FIND_MNT_FAILED", e );
    }

    // This runs whatever the mount outcome was.
    SystemUtil.updateTempFileSystem();

    // update config.properties
    updateConfigHeap( hspec.getJvmGb() );
  }

  /**
   * Factory method to make a new {@link HardwareSpec}.
   *
   * @param mode heap mode to use
   * @param physicalBytes physical memory size, in kilobytes
   * @param customSize custom heap size
   * @return heap spec
   */
  static HardwareSpec buildAllocation( AllocationMode mode, long physicalBytes, int customSize ) {

    return new HardwareInfo().withMode( mode ).withPhysicalBytes( BinaryDataUnit.KILOBYTES.toBytes( physicalBytes ) ).withCustomSize( customSize ).build();
  }

  /**
   * Writes the given Java heap size to the config file if it differs from the current setting.
   *
   * @param jvmGb heap size to write to the configuration file
   */
  private void updateConfigHeap( int jvmGb ) {

    writeHeapSetting( jvmGb, new File( XmlServer.getConfigDirectory() + File.separator + "config.properties" ) );
  }

  /**
   * Rewrites the config.properties file if necessary to alter the Java heap setting.
   *
   * @param jvmGb jvm heap spec to alter to
   * @param config the config.properties file
   */
  static void writeHeapSetting( int jvmGb, File config ) {

    // An IOException ends the update without being reported, and the heap setting is left as it
    // was read.
    try {

      // read values
      Map<String, String> props = readProperties( config );
      // does the current heap setting differ from what should be used?
      String jvmArgs = props.get( JVM_ARGS_KEY );

      // A missing JVM_ARGS or -Xmx parses as 0, so it is rewritten unless jvmGb is also 0.
      if ( parseMaxHeapGb( jvmArgs ) != jvmGb ) {

        // replace the max heap argument
        String newJvmLine = buildJvmArgs( jvmArgs, jvmGb );
        // Other keys keep their order. The full content goes to a temp file first, and
        // config.properties is replaced only after that file is complete.
        props.put( JVM_ARGS_KEY, newJvmLine );

        // write to temp file
        File tempFile = FileUtils2.createTempFile( "config", ".properties" );
        // rewrite properties
        writeProperties( tempFile, props );

        // swap out files
        FileUtils2.moveFile( tempFile, config );
      }

    } catch ( IOException ignored ) { }

  }

  /**
   * Rewrites the entire config.properties file value.
   *
   * @param newConfig destination
   * @param props properties to write
   * @throws IOException if it can't be written
   */
  static void writeProperties( File newConfig, Map<String, String> props ) throws IOException {

    try ( OutputStream fos = new FileOutputStream( newConfig );
          OutputStreamWriter ow = new OutputStreamWriter( fos, StandardCharsets.UTF_8 );
          BufferedWriter w = new BufferedWriter( ow ) ) {

      for ( Map.Entry<String, String> p : props.entrySet() ) {
        String key = p.getKey();
        String value = p.getValue();
        // Values are written raw as key=value, the same form readProperties reads. Lines that
        // reader skipped, such as ones without '=', are lost on rewrite.
        w.write( key + '=' + value );
        w.newLine();
      }

      w.flush();
    }
  }

  /**
   * Parses <code>config.properties</code> which we think of as some simple key value paris it is actually defined
   * <a href="http://docs.oracle.com/javase/1.5.0/docs/api/java/util/Properties.html#load(java.io.Reader)">here</a>
   *
   * We are forgoing the meatier definition with handling of escapes and such and are instead just going to consider a
   * property file as a ordered set of &lt;key&gt;=&lt;value&gt; pairs separated by newline.
   *
   * @param propFile the config.properties file
   * @return the map of key value pairs
   * @throws IOException if it can't be read
   */
  static Map<String, String> readProperties( File propFile ) throws IOException {

    Map<String, String> entries = new LinkedHashMap<>();

    // A missing file yields an empty map, not an error.
    if ( propFile.exists() ) {
      String text = FileUtils2.readText( propFile );
      try (BufferedReader r = new BufferedReader( new StringReader( text ) )) {

        String line = r.readLine();
        while ( line != null ) {
          // The split is at the first '=', so values may contain '='. For example,
          // "JVM_ARGS=-Dx=y" gives key JVM_ARGS and value "-Dx=y". A repeated key keeps its first
          // position and its last value.
          int indexOfEquals = line.indexOf( '=' );

          if ( indexOfEquals != -1 ) {
            String key = line.substring( 0, indexOfEquals );
            String value = line.substring( indexOfEquals + 1 );
            entries.put( key, value );
          } // else unexpected line format

          line = r.readLine();
        }

      }
    }
    return entries;
  }

  /**
   * Builds the JVM arguments String to use in a config.properties file.
   *
   * @param original the original JVM line
   * @param jvmGbAllowance JVM heap spec to use
   * @return arguments String
   */
  static String buildJvmArgs( String original, int jvmGbAllowance ) {
    List<String> args = new ArrayList<>();

    // A null line is treated as no arguments.
    String[] originalArgs = original == null ? new String[0] : original.split( "\\s+" );

    // we will always include our max and our garbage collector strategy
    args.add( "-Xmx" + jvmGbAllowance + 'g' );
    // The heap and collector come first. For example, "-Xmx4g -XX:NewSize=1g -Dfoo=1" with 8
    // becomes "-Xmx8g -XX:+UseG1GC -Dfoo=1".
    args.add( "-XX:+UseG1GC" );

    // Earlier heap and collector flags are dropped so they don't appear twice. NewSize and
    // MaxNewSize are removed and never re-added.
    for ( String oArg : originalArgs ) {
      // strip out args we append
      if ( !oArg.startsWith( "-XX:MaxNewSize" )
          && !oArg.startsWith( "-XX:NewSize" )
          && !oArg.startsWith( "-Xmx" )
          && !oArg.startsWith( "-XX:+UseG1GC" )
          ) {
        args.add( oArg.trim() );
      }
    }

    return StringUtils.join( args, " " ).trim();
  }

  /**
   * Reverse engineers the gigabytes Java heap space setting from a JVM arguments String.
   *
   * @param jvmArgs JVM arguments string
   * @return the heap size in gigabytes, or <code>0</code> if none is set
   */
  static int parseMaxHeapGb( String jvmArgs ) {
    if ( !StringUtils.isEmpty( (CharSequence) jvmArgs ) ) {
      String[] buckets = jvmArgs.split( "\\s+" );
      for ( String b : buckets ) {
        if ( b.startsWith( "-Xmx" ) ) {
          // The first -Xmx token wins and its last character is dropped as the unit, so "-Xmx8g"
          // gives 8. A non-numeric value throws NumberFormatException.
          String mem = b.substring( 4, b.length() -  1/*strip the unit g*/ );
          return Integer.parseInt( mem );
        }
      }
    }

    return 0; // no heap setting found
  }

  /**
   * Modifies a {@link UserPreferences} policy.
   *
   * @param pp
   *          the UserPreferences policy to modify
   * @throws ManagerException
   *           if the policy cannot be modified
   */
  @ManagedOperation
  public final void modifyUserPreferences( UserPreferences pp )
                        throws ManagerException
  {
    synchronized ( this ) {
      // The MODIFY event is fired in the finally block below, so it is sent even if applying the
      // request line limit throws.
      modifyObjectQuietly( PREFS_KEY, pp );
    }
    try {
      applyRequestLineLimit( pp );
    } finally {
      DependencyManager.getInstance().fireEvent( pp, ManagedObjectEventType.MODIFY );
    }
    // The ratio and JVM settings are updated only when applyRequestLineLimit succeeded.
    maxThreadsRatio = pp.getMaxThreadsPerPolicyRatio();
    applyJvmSettings( pp );
  }

  /**
   * Removes the UserPreferences policy with the given name.
   *
   * @param name
   *          the name of the UserPreferences policy to remove
   *
   * @throws ManagerException
   *           if the policy cannot be removed
   * @throws DependencyException
   */
  @ManagedOperation
  public final synchronized void removeUserPreferences( String name )
                        throws ManagerException,
                               DependencyException 
  {
    // The policy is read before removal so its JVM settings can be applied afterwards.
    UserPreferences old = getUserPreferences( name );
    removeObject( PREFS_KEY, name );
    // A ratio of 1 means no per-listener thread cap; see getMaxThreadsPerPolicy.
    maxThreadsRatio = 1d;
    applyJvmSettings( old );
  }

  /**
   * Applies the policy's maximum request URI length to HTTP request lines,
   * restarting the HTTP listeners when it changes.
   */
  private void applyRequestLineLimit( UserPreferences policy )
  {
    int newCap = policy.getMaxRequestUriLength();
    // The limit is a static field shared by all HTTP listeners in the JVM. Listeners are restarted
    // only when its value changes.
    if ( HttpRequest.__maxLineLength != newCap )
    {
      HttpRequest.__maxLineLength = newCap;

      // now that we determined our max header line size changed, we'll bounce the http listeners to honor the new policy

      CommunicationManager.getInstance().restartListenersOfType( HttpListenerPolicy.class );
    }

  }

  /**
   * Accessor for the remembered integer value
   *
   * @return <code>0</code> for a ratio of one or a positive integer that
   *         determines a cap on the maximum threads any one listener
   *         can have
   */
  public int getMaxThreadsPerPolicy()
  {
    // A ratio of 1 reports 0, meaning uncapped. Otherwise the result is rounded, so 0.5 with 15
    // threads gives 8.
    if (maxThreadsRatio == 1) {
      return 0; // no spec so no max threads
    }
    return (int)Math.round( maxThreadsRatio * ListenerDefaults.getMaxThreads() );
  }

  /**
   * @return callback to retrieve the total RAM size
   */
  public RamSizeSupplier getTotalRamSupplier() {
    return CUtils::getTotalRam;
  }

}
