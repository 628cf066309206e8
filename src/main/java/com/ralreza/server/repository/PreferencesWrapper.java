package com.ralreza.server.repository;

import com.ralreza.server.XmlServer;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.syslog.SyslogFacility;
import com.ralreza.server.prefs.FileSystemPreferences;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSContentNode;
import com.ralreza.server.process.node.FSDocumentNode;
import com.ralreza.server.process.node.FSFolderNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.EncryptionPolicy;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.BeanIntrospector;
import com.ralreza.util.BeanIntrospector.BeanProperty;
import com.ralreza.util.ClassInstantiator;
import com.ralreza.util.ClassKeyedMap;
import com.ralreza.util.ArrayBoxing;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.xml.namespace.QName;

/**
 * Wraps a Preferences node and stores typed values, structures and JavaBeans
 * objects (such as ManagedObjects) in it, and reads them back.
 */
public class PreferencesWrapper
{
    /**
     * The cache is shared by putBean and fillBean across all instances, and getAccessors guards it
     * by locking the map itself. Each class is introspected once and the result is kept for the
     * life of the JVM.
     */
    private static final Map<Class<?>, Set<BeanProperty>> accessorCache = new HashMap<>();

    /**
     * toPrimitiveClass and isPrimitiveWrapper depend on this map, so Void and any other class not
     * listed here counts as neither.
     */
    private static final Map<Class<?>, Class<?>> primitiveClasses = new HashMap<>();

    /**
     * getEnum consults this only when the requested type is SyslogFacility, so that the
     * "FACILITY_" names are accepted as stored values.
     */
    private static final Map<String, Enum<?>> syslogFacilities = new HashMap<>();

    /**
     * The map is keyed by Class.getName, so int and Integer share one parser. parsePrimitive
     * rejects any class missing here with IllegalArgumentException.
     */
    private static final Map<String, Function<String, ?>> stringParsers;

    /**
     * This stands in for '/' inside encoded map keys, because Preferences.node would take a '/' in
     * a node name as a path separator. Example: key "a/b" is stored as "a%2fb".
     */
    private static final String escapedSlash = "%2f";

    /** The reserved class name key. */
    public static final String CLASSNAME_KEY = "**CLASSNAME**";

    /** The reserved map key type key. */
    public static final String KEY_TYPE_KEY = "**KEY_TYPE**";

    /**
     * This is written as the CLASSNAME_KEY value of a node that stores null. readTyped,
     * resolveStoredClass and isStoredAs check for it before trying to load a class.
     */
    private static final String NULL_MARKER = "<null>";

    /**
     * Keys of this form are accepted alongside bare numbers by filterKeys, KeyOrderComparator and
     * readMap. "key-7" sorts as index 7.
     */
    private static final String KEY_PREFIX = "key-";

    private static final String GET_PREFIX = "get";
    private static final String IS_PREFIX = "is";
    private static final String SET_PREFIX = "set";

    private static final int KEY_PREFIX_LENGTH = KEY_PREFIX.length();
    private static final int GET_PREFIX_LENGTH = GET_PREFIX.length();
    private static final int IS_PREFIX_LENGTH = IS_PREFIX.length();
    private static final int SET_PREFIX_LENGTH = SET_PREFIX.length();

    /**
     * These are the default concrete types readCollection and readMap use when the stored type
     * cannot be instantiated. Each is used only if it is assignable to the requested interface.
     */
    private static final ClassKeyedMap<Object, Class<?>> collectionTypes;
    private static final Object[] NO_ARGS = {};

    /**
     * "0" serves both as the single value of a typed node (Date, QName, URI, URL, wrapped
     * elements) and as the first element index of an array.
     */
    private static final String VALUE_KEY = Integer.toString(0);

    /**
     * Comparator which orders keys that are either numeric strings or strings
     * of the form "key-[0-9]+" by their numeric index.
     */
    private static final KeyOrderComparator keyOrder = new KeyOrderComparator();

    private static final Map<String, String> classAliases = new HashMap<>();

    /**
     * This block must stay first. It sets the factory property before log, backupManager or any
     * other code here can obtain a Preferences node, because java.util.prefs picks its factory
     * once, on first use. classAliases is declared above so that the map already exists when
     * registerClassAlias runs.
     */
    static
    {
        configureFactory();

        // Nodes written under older class names still resolve, because loadClassByName looks each
        // stored CLASSNAME_KEY value up here and loads the mapped class instead. The array entry
        // uses the "[L...;" form, since that is what Class.getName writes for RequestFilter[].
        registerClassAlias("com.ralreza.common.security.DecryptionPolicy", DecryptionPolicy.class);
        registerClassAlias("com.ralreza.common.security.EncryptionPolicy", EncryptionPolicy.class);
        registerClassAlias("com.ralreza.common.security.SignaturePolicy", SignaturePolicy.class);
        registerClassAlias("com.ralreza.common.security.VerificationPolicy", VerificationPolicy.class);

        registerClassAlias("com.ralreza.common.process.node.FSWsdlProjectNode", FSWsdlProjectNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSAggregateWsdlNode", FSAggregateWsdlNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSVirtualDirectoryNode", FSVirtualDirectoryNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSOperationNode", FSOperationNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSMessageNode", FSMessageNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSDocumentNode", FSDocumentNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSFolderNode", FSFolderNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSProjectNode", FSProjectNode.class);
        registerClassAlias("com.ralreza.common.process.node.FSContentNode", FSContentNode.class);

        registerClassAlias("[Lcom.ralreza.common.listener.http.filter.RequestFilter;", RequestFilter[].class);
        registerClassAlias("com.ralreza.common.listener.http.filter.RequestFilter", RequestFilter.class);

        registerClassAlias("com.ralreza.server.listener.GroupRemotePolicy", GroupRemotePolicy.class);
    }

    /**
     * The map is keyed by the old name and holds the current name, so lookups match the raw string
     * read from CLASSNAME_KEY.
     */
    private static void registerClassAlias(String alias, Class<?> type)
    {
        classAliases.put(alias, type.getName());
    }

    /**
     * 6144 bytes are 2048 groups of three bytes, and plain Base64 turns them into 8192 characters,
     * the value of Preferences.MAX_VALUE_LENGTH. Example: a 15000-byte array is split into chunks
     * "0" (6144), "1" (6144) and "2" (2712).
     */
    private static final int BYTE_CHUNK_SIZE = 6 * 1024;

    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
    private static final BackupManager backupManager = BackupManager.getInstance();

    /**
     * The maps filled here are declared above this block. Declaring them below it would leave them
     * null while it runs.
     */
    static
    {
        syslogFacilities.put("FACILITY_DAEMON", SyslogFacility.DAEMON);
        syslogFacilities.put("FACILITY_USER", SyslogFacility.USER);

        syslogFacilities.put("FACILITY_LOCAL_LEVEL0", SyslogFacility.LOCAL_LEVEL0);
        syslogFacilities.put("FACILITY_LOCAL_LEVEL1", SyslogFacility.LOCAL_LEVEL1);
        syslogFacilities.put("FACILITY_LOCAL_LEVEL2", SyslogFacility.LOCAL_LEVEL2);
        syslogFacilities.put("FACILITY_LOCAL_LEVEL3", SyslogFacility.LOCAL_LEVEL3);

        syslogFacilities.put("FACILITY_LOCAL_LEVEL4", SyslogFacility.LOCAL_LEVEL4);
        syslogFacilities.put("FACILITY_LOCAL_LEVEL5", SyslogFacility.LOCAL_LEVEL5);
        syslogFacilities.put("FACILITY_LOCAL_LEVEL6", SyslogFacility.LOCAL_LEVEL6);
        syslogFacilities.put("FACILITY_LOCAL_LEVEL7", SyslogFacility.LOCAL_LEVEL7);

        primitiveClasses.put(Boolean.class, boolean.class);
        primitiveClasses.put(Byte.class, byte.class);
        primitiveClasses.put(Character.class, char.class);
        primitiveClasses.put(Short.class, short.class);
        primitiveClasses.put(Integer.class, int.class);
        primitiveClasses.put(Long.class, long.class);
        primitiveClasses.put(Float.class, float.class);
        primitiveClasses.put(Double.class, double.class);

        stringParsers = new HashMap<>();
        stringParsers.put(Boolean.class.getName(), PrimitiveParsers.booleanParser());
        stringParsers.put(boolean.class.getName(), PrimitiveParsers.booleanParser());
        stringParsers.put(Byte.class.getName(), PrimitiveParsers.byteParser());
        stringParsers.put(byte.class.getName(), PrimitiveParsers.byteParser());
        stringParsers.put(Character.class.getName(), PrimitiveParsers.charParser());
        stringParsers.put(char.class.getName(), PrimitiveParsers.charParser());
        stringParsers.put(Short.class.getName(), PrimitiveParsers.shortParser());
        stringParsers.put(short.class.getName(), PrimitiveParsers.shortParser());
        stringParsers.put(Integer.class.getName(), PrimitiveParsers.intParser());
        stringParsers.put(int.class.getName(), PrimitiveParsers.intParser());
        stringParsers.put(Long.class.getName(), PrimitiveParsers.longParser());
        stringParsers.put(long.class.getName(), PrimitiveParsers.longParser());
        stringParsers.put(Float.class.getName(), PrimitiveParsers.floatParser());
        stringParsers.put(float.class.getName(), PrimitiveParsers.floatParser());
        stringParsers.put(Double.class.getName(), PrimitiveParsers.doubleParser());
        stringParsers.put(double.class.getName(), PrimitiveParsers.doubleParser());

        ClassKeyedMap<Object, Class<?>> types = new ClassKeyedMap<>();
        types.put(Map.class, LinkedHashMap.class);
        types.put(Collection.class, ArrayList.class);
        types.put(Set.class, LinkedHashSet.class);
        types.put(SortedSet.class, TreeSet.class);
        types.put(SortedMap.class, TreeMap.class);
        collectionTypes = types;
    }

    // ---------- INSTANCE DATA ----------

    /**
     * The Preferences instance where the class and/or method calls are
     * actually directed.
     */
    private final Preferences prefs;

    // ---------- CONSTRUCTORS ----------

    /** Uses the user root node. */
    public PreferencesWrapper()
    {
        prefs = Preferences.userRoot();
    }

    /**
     * Uses the node at the given path below the user root node.
     *
     * @param nodeName
     *            the path of the node below the user root.
     */
    public PreferencesWrapper(String nodeName)
    {
        prefs = Preferences.userRoot().node(nodeName);
    }

    /**
     * Obtains a dedicated Preferences node for this object based on its
     * package name.
     *
     * @param target
     *            the object to use.
     */
    public PreferencesWrapper(Object target)
    {
        this(target.getClass());
    }

    /**
     * Obtains a dedicated Preferences node for the supplied class based on its
     * package name.
     *
     * @param type
     *            the class to use.
     */
    public PreferencesWrapper(Class<?> type)
    {
        // Preferences.userNodeForPackage chooses the node from the package name, so all classes of
        // one package share one node.
        prefs = Preferences.userNodeForPackage(type);
    }

    /**
     * Constructs the instance using an existing Preferences node.
     *
     * @param node
     *            the Preferences node to use.
     */
    public PreferencesWrapper(Preferences node)
    {
        prefs = node;
    }

    // ---------- CONFIGURATION METHODS ----------

    /** Configures the system to use the file system preferences factory. */
    public static void configureFactory()
    {
        // This takes effect only if it is set before the Preferences API is first used in the JVM.
        // A later call changes the property but not the factory already in use.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.ralreza.server.prefs.FileSystemPreferencesFactory");
    }

    // ---------- INSTANCE METHODS: piecewise access ----------
    //
    // The get...() methods return the given default value
    // when the stored value cannot be read.

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see java.util.prefs.Preferences#putBoolean(String, boolean)
     */
    public void putBoolean(String key, boolean value)
    {
        prefs.putBoolean(key, value);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putByte(String key, byte value)
    {
        putByteArray(key, new byte[] { value });
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putChar(String key, char value)
    {
        putRaw(key, new String(new char[] { value }));
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putShort(String key, short value)
    {
        // putLong writes decimal text, which the short parser reads back.
        prefs.putLong(key, value);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see java.util.prefs.Preferences#putInt(String, int)
     */
    public void putInt(String key, int value)
    {
        prefs.putInt(key, value);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see java.util.prefs.Preferences#putLong(String, long)
     */
    public void putLong(String key, long value)
    {
        prefs.putLong(key, value);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see java.util.prefs.Preferences#putFloat(String, float)
     */
    public void putFloat(String key, float value)
    {
        prefs.putFloat(key, value);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see java.util.prefs.Preferences#putDouble(String, double)
     */
    public void putDouble(String key, double value)
    {
        prefs.putDouble(key, value);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putBoolean(String, boolean)
     */
    public void putBoolean(String key, Boolean value)
    {
        putBoolean(key, value.booleanValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putByte(String, byte)
     */
    public void putByte(String key, Byte value)
    {
        putByte(key, value.byteValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putChar(String, char)
     */
    public void putChar(String key, Character value)
    {
        putChar(key, value.charValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putShort(String, short)
     */
    public void putShort(String key, Short value)
    {
        putShort(key, value.shortValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putInt(String, int)
     */
    public void putInt(String key, Integer value)
    {
        putInt(key, value.intValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putLong(String, long)
     */
    public void putLong(String key, Long value)
    {
        putLong(key, value.longValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putFloat(String, float)
     */
    public void putFloat(String key, Float value)
    {
        putFloat(key, value.floatValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see #putDouble(String, double)
     */
    public void putDouble(String key, Double value)
    {
        putDouble(key, value.doubleValue());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @see java.util.prefs.Preferences#put(String, String)
     */
    public void putString(String key, String value)
    {
        putRaw(key, value);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putEnum(String key, Enum<?> value)
    {
        putRaw(key, value.name());
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putDate(String key, Date value)
    {
        // Typed values go into a child node named by key, which holds the class name plus the
        // value under VALUE_KEY. A null value is stored as a null-marker node instead.
        putNodeValue(key, value, node -> node.putDateValue(value));
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putQName(String key, QName value)
    {
        putNodeValue(key, value, node -> node.putQNameValue(value));
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putUri(String key, URI value)
    {
        putNodeValue(key, value, node -> node.putUriValue(value));
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putUrl(String key, URL value)
    {
        putNodeValue(key, value, node -> node.putUrlValue(value));
    }

    /**
     * @param key
     *            key the location to store.
     * @param value
     *            value to write.
     */
    public void putBooleanArray(String key, boolean[] value)
    {
        // Element i goes under key "i". An empty array leaves a node holding only its class name,
        // and readArray reads that back as a zero-length array.
        putNodeValue(key, value, node ->
        {
            for (int i = 0; i < value.length; i++)
            {
                node.putBoolean(Integer.toString(i), value[i]);
            }
        });
    }

    /**
     * Stores a byte array in a child node, split into numbered chunks.
     *
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putChunkedByteArray(String key, byte[] value)
    {
        putNodeValue(key, value, node ->
        {
            // An empty array still gets a "0" entry holding an empty string, because readByteArray
            // throws a missing-key error on a node with no numbered keys. readByteArrayValue turns
            // "" back into a zero-length array.
            if (value.length == 0)
            {
                node.putByteArray(VALUE_KEY, value);
            }
            else
            {
                // Chunk keys are "0", "1" and so on. readByteArray decodes them and joins them in
                // numeric order via filterKeys.
                for (int valuePosition = 0, iteration = 0; valuePosition < value.length; iteration++)
                {

                    int bytesRemaining = value.length - valuePosition;
                    int chunkSize = Math.min(bytesRemaining, BYTE_CHUNK_SIZE);
                    node.putByteArray(Integer.toString(iteration), value, valuePosition, chunkSize);

                    valuePosition += chunkSize;
                }
            }
        });
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putCharArray(String key, char[] value)
    {
        putNodeValue(key, value, node ->
        {
            // As with bytes, an empty array writes "" under "0". readCharArray then finds at least
            // one key and returns an empty array instead of throwing.
            if (value.length == 0)
            {
                node.putRaw(VALUE_KEY, "");
            }
            else
            {
                // Chunks are capped at Preferences.MAX_VALUE_LENGTH (8192) characters. Example:
                // 20000 chars become "0" (8192), "1" (8192) and "2" (3616), and readCharArray
                // joins them back in index order.
                for (int valuePosition = 0, iteration = 0; valuePosition < value.length; iteration++)
                {

                    int remaining = value.length - valuePosition;
                    int chunkSize = Math.min(remaining, Preferences.MAX_VALUE_LENGTH);
                    // value.length - remaining equals valuePosition, the start of this chunk.
                    node.putRaw(Integer.toString(iteration), new String(value, value.length - remaining, chunkSize));

                    valuePosition += chunkSize;
                }
            }
        });
    }

    /**
     * @param key
     *            key the location to store.
     * @param value
     *            value to write.
     */
    public void putShortArray(String key, short[] value)
    {
        putNodeValue(key, value, node ->
        {
            for (int i = 0; i < value.length; i++)
            {
                node.putShort(Integer.toString(i), value[i]);
            }
        });
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putIntArray(String key, int[] value)
    {
        putNodeValue(key, value, node ->
        {
            for (int i = 0; i < value.length; i++)
            {
                node.putInt(Integer.toString(i), value[i]);
            }
        });
    }

    /**
     * @param key
     *            key the location to store.
     * @param value
     *            value to write.
     */
    public void putLongArray(String key, long[] value)
    {
        putNodeValue(key, value, node ->
        {
            for (int i = 0; i < value.length; i++)
            {
                node.putLong(Integer.toString(i), value[i]);
            }
        });
    }

    /**
     * @param key
     *            key the location to store.
     * @param value
     *            value to write.
     */
    public void putFloatArray(String key, float[] value)
    {
        putNodeValue(key, value, node ->
        {
            for (int i = 0; i < value.length; i++)
            {
                node.putFloat(Integer.toString(i), value[i]);
            }
        });
    }

    /**
     * @param key
     *            key the location to store.
     * @param value
     *            value to write.
     */
    public void putDoubleArray(String key, double[] value)
    {
        putNodeValue(key, value, node ->
        {
            for (int i = 0; i < value.length; i++)
            {
                node.putDouble(Integer.toString(i), value[i]);
            }
        });
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putStringArray(String key, String[] value)
    {
        putNodeValue(key, value, node ->
        {
            for (int i = 0; i < value.length; i++)
            {
                node.putString(Integer.toString(i), value[i]);
            }
        });
    }

    /**
     * This is the helper for all typed node writes. The consumer runs against a freshly cleared
     * child node whose class name is already the runtime class of value.
     */
    private <T> void putNodeValue(String key, T value, Consumer<PreferencesWrapper> nodeOperator)
    {
        if (value == null)
        {
            putNull(key);
        }
        else
        {
            // The runtime class is recorded, so a subclass is read back as that subclass.
            PreferencesWrapper node = createNode(key, value.getClass());
            nodeOperator.accept(node);
        }
    }

    /**
     * This stores a wrapper array such as Integer[] in the primitive layout. A null element makes
     * toTypedArray throw IllegalArgumentException, because Array.set cannot unbox null into a
     * primitive array.
     */
    private void putPrimitiveWrapperArray(String key, Object[] value)
    {
        Class<?> componentType = value.getClass().getComponentType();
        if (!isPrimitiveWrapper(componentType))
        {
            throw new IllegalArgumentException("Array component type (" + componentType.getName() + ") is not a primitive wrapper class.");
        }
        putPrimitiveArray(key, toTypedArray(value));
        // This must run after putPrimitiveArray, because that call's createNode clears the node
        // and records the primitive array class. This line overwrites it with the wrapper array
        // class, for example "[Ljava.lang.Integer;" instead of "[I", so a reader knows to box the
        // values again.
        childNode(key).putRaw(CLASSNAME_KEY, value.getClass().getName());
    }

    /**
     * byte[] and char[] are stored in chunks; every other primitive type stores one key per
     * element.
     */
    private void putPrimitiveArray(String key, Object value)
    {
        if (value == null)
        {
            putNull(key);
        }
        else
        {
            Class<?> type = value.getClass();
            if (!type.isArray())
            {
                throw new IllegalArgumentException("Object type (" + type.getName() + ") is not an array.");
            }
            Class<?> componentType = type.getComponentType();
            if (!componentType.isPrimitive())
            {
                throw new IllegalArgumentException("Array's component type (" + componentType.getName() + ") is not a primitive.");
            }
            if (value instanceof boolean[])
            {
                putBooleanArray(key, (boolean[]) value);
            }
            else if (value instanceof byte[])
            {
                putChunkedByteArray(key, (byte[]) value);
            }
            else if (value instanceof char[])
            {
                putCharArray(key, (char[]) value);
            }
            else if (value instanceof short[])
            {
                putShortArray(key, (short[]) value);
            }
            else if (value instanceof int[])
            {
                putIntArray(key, (int[]) value);
            }
            else if (value instanceof long[])
            {
                putLongArray(key, (long[]) value);
            }
            else if (value instanceof float[])
            {
                putFloatArray(key, (float[]) value);
            }
            else if (value instanceof double[])
            {
                putDoubleArray(key, (double[]) value);
            }
            else
            {
                throw new IllegalArgumentException("Unrecognized primitive type: " + componentType.getName());
            }
        }
    }

    /**
     * Wrapper arrays and String[] have their own layouts. Other elements go under numeric keys,
     * and strings, enums and wrappers among them get a typed child holding VALUE_KEY so that the
     * element type survives.
     */
    private void putObjectArray(String key, Object[] values)
    {
        if (values == null)
        {
            putNull(key);
        }
        else if (isPrimitiveWrapper(values.getClass().getComponentType()))
        {
            putPrimitiveWrapperArray(key, values);
        }
        else if (values instanceof String[])
        {
            putStringArray(key, (String[]) values);
        }
        else
        {
            PreferencesWrapper node = createNode(key, values.getClass());
            for (int i = 0; i < values.length; i++)
            {
                Object o = values[i];
                String objectKey = Integer.toString(i);
                Class<?> objectType = (o == null) ? null : o.getClass();
                if (o != null && isDirectlyStorable(o, objectType))
                {
                    node.createNode(objectKey, objectType).putValue(VALUE_KEY, o);
                }
                else
                {
                    node.putValue(objectKey, o);
                }
            }
        }
    }

    /**
     * This should use the node's specific type as the stored type and store the
     * collection elements under mere numeric String indexes.
     *
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putCollection(String key, Collection<?> value)
    {
        // Elements are numbered in iteration order, so a collection is read back in the order it
        // iterated here.
        if (value == null)
        {
            putNull(key);
        }
        else
        {
            PreferencesWrapper node = createNode(key, value.getClass());
            int iteration = 0;
            for (Object element : value)
            {
                Class<?> elementType = (element == null) ? null : element.getClass();
                if (element != null && isDirectlyStorable(element, elementType))
                {
                    // Strings, enums and wrappers get their own typed child with the value under
                    // "0". Without it, readCollection could not tell an Integer from a string
                    // holding the same digits.
                    node.createNode(Integer.toString(iteration), elementType).putValue(VALUE_KEY, element);
                }
                else
                {
                    // Other elements create their own child node through putValue.
                    node.putValue(Integer.toString(iteration), element);
                }

                iteration++;
            }
        }
    }

    /**
     * This is true for strings, enums and the eight wrapper classes, the values that need an extra
     * typed child to keep their type. Primitive classes themselves do not count.
     */
    public boolean isDirectlyStorable(Object element, Class<?> elementType)
    {
        return element instanceof String
                || element instanceof Enum
                || isPrimitiveWrapper(elementType);
    }

    /**
     * This should use the node's specific type as the stored type.
     * <p>
     * Keys must be strings or enums and are encoded as strings. The original
     * key type is stored in the node under the reserved
     * <code>KEY_TYPE_KEY</code> key. Keys are encoded according to the
     * following scheme.
     * <ol>
     * <li>The character '/' (the delimiter for the key hierarchy) is encoded as
     * "%2f", a subset of the "%..." encoding scheme used for URLs.</li>
     * <li>All other forms of characters are encoded as-is.</li>
     * <li>Each key's encoded value is stored explicitly within the node under
     * the numeric index of its associated value.</li>
     * </ol>
     *
     * @param key
     *            the location to store.
     * @param map
     *            the Map that will be stored in its entirety under key.
     */
    public void putMap(String key, Map<?, ?> map)
    {
        if (map == null)
        {
            putNull(key);
        }
        else
        {
            PreferencesWrapper node = createNode(key, map.getClass());
            boolean firstIteration = true;
            int index = 0;

            // Each entry uses two slots. The encoded key is stored as a plain value under its
            // index ("0", "1", ...), and the value lives in a child node named by the encoded key.
            // Example: {"a/b"=5} gives "0"="a%2fb" plus a child "a%2fb" typed Integer that holds
            // "0"="5".
            for (Object keyObj : map.keySet())
            {
                Object value = map.get(keyObj);

                // store the original key type on first iteration
                if (firstIteration)
                {
                    // Only the first key's class is recorded, so all keys of one map are read back
                    // as that type. An empty map writes no key type, and readMap then assumes
                    // String.
                    firstIteration = false;
                    node.putRaw(KEY_TYPE_KEY, keyObj.getClass().getName());
                }

                String encodedKey = encodeKey(keyObj);
                node.putRaw(Integer.toString(index), encodedKey);
                /*
                 * Strings, enums and primitive wrappers get a typed child node
                 * so the exact type can be reconstructed.
                 */
                if (value != null && isDirectlyStorable(value, value.getClass()))
                {
                    node.createNode(encodedKey, value.getClass()).putValue(VALUE_KEY, value);
                }
                else
                {
                    node.putValue(encodedKey, value);
                }
                index++;
            }
        }
    }

    private String unescapeKey(String raw)
    {
        return replaceSegment(raw, escapedSlash, "/");
    }

    /**
     * Only String and Enum keys are accepted, an enum by its constant name. Any other key, or
     * null, throws IllegalArgumentException.
     */
    private String encodeKey(Object keyObject)
    {
        String key;
        if (keyObject instanceof String)
        {
            key = (String) keyObject;
        }
        else if (keyObject instanceof Enum)
        {
            key = ((Enum<?>) keyObject).name();
        }
        else if (keyObject == null)
        {
            throw new IllegalArgumentException("Map contains null key");
        }
        else
        {
            throw new IllegalArgumentException("Map contains key which is not a string or an enum: " + keyObject.getClass());
        }
        return replaceSegment(key, "/", escapedSlash);
    }

    /**
     * Returns source unchanged when segment does not occur in it.
     */
    private String replaceSegment(String source, String segment, CharSequence replacement)
    {
        return source.contains(segment) ? source.replace(segment, replacement) : source;
    }

    /**
     * Stores an arbitrary Java object.
     *
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    public void putObject(String key, Object value)
    {
        // Flushing is always permitted here, so clearing the old node may schedule a backup.
        putBean(key, value, true);
    }

    /**
     * Store a JavaBeans object. If permit flush is false, then backup cannot be
     * triggered.
     *
     * @param key
     *            the location to store.
     * @param value
     *            the object to store.
     * @param permitFlush
     *            whether removing old child nodes may trigger a backup.
     */
    private void putBean(String key, Object value, boolean permitFlush)
    {
        if (value == null)
        {
            putNull(key);
            return;
        }

        // permitFlush reaches clearNode, where removing this bean's old child nodes may schedule a
        // backup. putManagedObject(target, false) avoids that.
        PreferencesWrapper node = openNode(key, value.getClass(), permitFlush);

        if (value instanceof ManagedObject)
        {
            ((ManagedObject) value).setMarkedToBeSaved(false);
        }

        Set<BeanProperty> accessors = getAccessors(value.getClass());

        for (BeanProperty beanProperty : accessors)
        {
            // look for get method
            Method getter = beanProperty.getReadMethod();
            // Write-only properties are skipped.
            if (getter == null)
            {
                continue;
            }

            // call get method for filtered getters
            String methodName = getter.getName();
            Object toStore = null;
            try
            {
                toStore = getter.invoke(value, NO_ARGS);
            }
            catch (IllegalAccessException | InvocationTargetException ex)
            {
                // A getter that fails is logged at finest level, and its property is left out of
                // the store.
                log.finest(ex.toString(), ex);
            }
            // Null property values are not written. Because openNode cleared the node first, the
            // property is absent on reload, fillBean skips its setter, and the bean keeps its
            // constructor value.
            if (toStore == null)
            {
                continue;
            }

            // The declared return type decides this, not the runtime value, since Method.invoke
            // always returns primitives boxed.
            Class<?> toStoreType = getter.getReturnType();

            String rawPropertyName = beanProperty.getPreferencesKey();

            try
            {
                /*
                 * A value whose getter returns a primitive is written in its
                 * primitive string representation.
                 */
                if (toStoreType.isPrimitive())
                {
                    node.putPrimitiveWrapper(rawPropertyName, toStore);
                }
                else
                {
                    node.putValue(rawPropertyName, toStore);
                }
            }
            catch (RuntimeException ex)
            {
                // A property that fails to store is logged and skipped; the remaining properties
                // are still stored.
                log.warning("PW_ERROR_STORING_FIELD", new String[] { rawPropertyName });
                log.finer("Error while trying to store " + rawPropertyName + "(" + toStore + "):" + ex.toString(), ex);
            }
        }
    }

    /**
     * The check and the put run under one lock, so each class is introspected at most once.
     */
    private Set<BeanProperty> getAccessors(Class<?> type)
    {
        synchronized (accessorCache)
        {
            if (!accessorCache.containsKey(type))
            {
                accessorCache.put(type, BeanIntrospector.collectProperties(type, null, true, false));
            }
            return accessorCache.get(type);
        }
    }

    public void putNull(String key)
    {
        // This leaves a node whose CLASSNAME_KEY is NULL_MARKER. Readers return null for it
        // instead of reporting it as not found.
        createNode(key, null);
    }

    /**
     * Used for properties whose getter returns a primitive. A null or a non-wrapper object throws
     * IllegalArgumentException.
     */
    private void putPrimitiveWrapper(String key, Object toStore)
    {
        if (toStore == null)
        {
            throw new IllegalArgumentException("primitive wrapper cannot be null");
        }
        if (toStore instanceof Boolean)
        {
            putBoolean(key, ((Boolean) toStore).booleanValue());
        }
        else if (toStore instanceof Byte)
        {
            putByte(key, ((Byte) toStore).byteValue());
        }
        else if (toStore instanceof Character)
        {
            putChar(key, ((Character) toStore).charValue());
        }
        else if (toStore instanceof Short)
        {
            putShort(key, ((Short) toStore).shortValue());
        }
        else if (toStore instanceof Integer)
        {
            putInt(key, ((Integer) toStore).intValue());
        }
        else if (toStore instanceof Long)
        {
            putLong(key, ((Long) toStore).longValue());
        }
        else if (toStore instanceof Float)
        {
            putFloat(key, ((Float) toStore).floatValue());
        }
        else if (toStore instanceof Double)
        {
            putDouble(key, ((Double) toStore).doubleValue());
        }
        else
        {
            throw new IllegalArgumentException("unrecognized primitive wrapper class: " + toStore.getClass());
        }
    }

    /**
     * This method is used internally to store a value of unknown type.
     *
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     */
    protected void putValue(String key, Object value)
    {
        // Strings, wrappers and enums are written as plain values under key. Date, QName, URI,
        // URL, arrays, collections and maps get a child node, and anything else is stored as a
        // JavaBean. null can be tested late because instanceof is false for it.
        if (value instanceof String)
        {
            putString(key, (String) value);
        }
        else if (value instanceof Boolean)
        {
            putBoolean(key, ((Boolean) value).booleanValue());
        }
        else if (value instanceof Integer)
        {
            putInt(key, ((Integer) value).intValue());
        }
        else if (value instanceof Collection)
        {
            putCollection(key, (Collection<?>) value);
        }
        else if (value instanceof Map)
        {
            putMap(key, (Map<?, ?>) value);
        }
        else if (value instanceof Byte)
        {
            putByte(key, ((Byte) value).byteValue());
        }
        else if (value instanceof Character)
        {
            putChar(key, ((Character) value).charValue());
        }
        else if (value instanceof Short)
        {
            putShort(key, ((Short) value).shortValue());
        }
        else if (value instanceof Long)
        {
            putLong(key, ((Long) value).longValue());
        }
        else if (value instanceof Float)
        {
            putFloat(key, ((Float) value).floatValue());
        }
        else if (value instanceof Double)
        {
            putDouble(key, ((Double) value).doubleValue());
        }
        else if (value instanceof Enum)
        {
            putEnum(key, (Enum<?>) value);
        }
        else if (value instanceof Date)
        {
            putDate(key, (Date) value);
        }
        else if (value instanceof QName)
        {
            putQName(key, (QName) value);
        }
        else if (value instanceof URI)
        {
            putUri(key, (URI) value);
        }
        else if (value instanceof URL)
        {
            putUrl(key, (URL) value);
        }
        else if (value == null)
        {
            putNull(key);
        }
        else
        {
            Class<?> valueType = value.getClass();

            if (valueType.isArray())
            {
                if (valueType.getComponentType().isPrimitive())
                {
                    putPrimitiveArray(key, value);
                }
                else
                {
                    putObjectArray(key, (Object[]) value);
                }
            }
            else
            {
                /*
                 * Anything else is stored as a JavaBean object.
                 */
                putObject(key, value);
            }
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public boolean getBoolean(String key, boolean defaultValue)
    {
        try
        {
            // This reads a plain value under key and parses it as a boolean. A missing key or
            // unparsable text logs at finest level and returns defaultValue.
            return ((Boolean) readPrimitive(key, boolean.class)).booleanValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(boolean.class, key, this, ex, Boolean.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public byte getByte(String key, byte defaultValue)
    {
        try
        {
            return ((Byte) readPrimitive(key, byte.class)).byteValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(byte.class, key, this, ex, Byte.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public char getChar(String key, char defaultValue)
    {
        try
        {
            return ((Character) readPrimitive(key, char.class)).charValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(char.class, key, this, ex, Character.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public short getShort(String key, short defaultValue)
    {
        try
        {
            return ((Short) readPrimitive(key, short.class)).shortValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(short.class, key, this, ex, Short.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public int getInt(String key, int defaultValue)
    {
        try
        {
            return ((Integer) readPrimitive(key, int.class)).intValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(int.class, key, this, ex, Integer.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public long getLong(String key, long defaultValue)
    {
        try
        {
            return ((Long) readPrimitive(key, long.class)).longValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(long.class, key, this, ex, Long.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public float getFloat(String key, float defaultValue)
    {
        try
        {
            return ((Float) readPrimitive(key, float.class)).floatValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(float.class, key, this, ex, Float.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public double getDouble(String key, double defaultValue)
    {
        try
        {
            return ((Double) readPrimitive(key, double.class)).doubleValue();
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(double.class, key, this, ex, Double.valueOf(defaultValue));
            return defaultValue;
        }
    }

    /**
     * This override provides default value retrieval.
     *
     * @param key
     *            the item whose value will be returned from primary storage.
     * @param defaultValue
     *            the default value if no stored value exists.
     * @return the stored value that corresponds to the key or the default
     *         value.
     */
    public String getString(String key, String defaultValue)
    {
        try
        {
            // Only two exceptions are caught here, because readString does not parse and throws no
            // format error.
            return readString(key);
        }
        catch (BackingStoreException | StoredObjectNotFoundException ex)
        {
            logRetrievalDebug(String.class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * @param key
     *            the name of the property whose value corresponds to a String
     *            type.
     * @return the value of the property, if the property is found and is of the
     *         type String.
     * @throws BackingStoreException
     *             if an error occurs in {@link Preferences} retrieval.
     * @throws StoredObjectNotFoundException
     *             if the value does not exist or is invalid.
     */
    public String readString(String key) throws BackingStoreException, StoredObjectNotFoundException
    {
        // hasValue and getRaw each read the store. A null from the second read means the value
        // vanished in between, and it is reported as a backing store error.
        if (hasValue(key))
        {
            String value = getRaw(key, null);
            if (value == null)
            {
                throw backingStoreError(key, this, null);
            }
            return value;
        }
        else
        {
            throw notFoundError(String.class, key, this, null);
        }
    }

    /**
     * For best results, casting the returned object to the correct enum type is
     * recommended.
     *
     * @param key
     *            the name of the property whose value corresponds to an enum
     *            type.
     * @param enumType
     *            the enum's class to return.
     * @return the value of the property represented by the enum by reflection.
     * @throws StoredObjectNotFoundException
     *             if value does not exist or is invalid.
     * @throws StoredObjectFormatException
     *             if value is in an unrecognized format.
     * @throws BackingStoreException
     *             if an error occurs in {@link Preferences} retrieval.
     * @throws NullPointerException
     *             if the key or enum class is null.
     * @throws IllegalArgumentException
     *             if enumType does not represent an Enum-descended class.
     */
    public Enum getEnum(String key, Class enumType) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        Objects.requireNonNull(key);
        Objects.requireNonNull(enumType);
        if (!enumType.isEnum())
        {
            throw new IllegalArgumentException("Class \"" + enumType.getName() + "\" is not an enum class.");
        }
        if (!hasValue(key))
        {
            throw notFoundError(enumType, key, this, null);
        }

        String enumConstantName = getRaw(key, null);
        if (enumConstantName == null)
        {
            throw backingStoreError(key, this, null);
        }

        try
        {
            /*
             * Syslog facilities stored under their "FACILITY_" names are
             * mapped to the matching constant; anything else is looked up by
             * constant name.
             */
            if (enumType == SyslogFacility.class && syslogFacilities.containsKey(enumConstantName))
            {
                return (Enum) syslogFacilities.get(enumConstantName);

            }
            else
            {
                return (Enum) Enum.valueOf(enumType, enumConstantName);
            }
        }
        catch (IllegalArgumentException ex)
        {
            // An unknown constant name is reported as a format error that carries the stored name.
            throw invalidEnumError(enumType, enumConstantName, ex);
        }
    }

    /**
     * Reads the given key as a Date. If not of that type, return defaultValue.
     * If unspecified type, return whatever the node does.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public Date getDate(String key, Date defaultValue)
    {
        try
        {
            return readDate(key);
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException | StoredObjectTypeException ex)
        {
            logRetrievalDebug(Date.class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Common implementation for possibly getting/reading a Date.
     *
     * @param key
     *            the key to be retrieved.
     * @return the stored value, or null if null was stored.
     * @throws BackingStoreException
     *             if an error occurs within the preferences node.
     * @throws StoredObjectFormatException
     *             if stored value is not the correct format.
     * @throws StoredObjectNotFoundException
     *             if value is absent.
     * @throws StoredObjectTypeException
     *             if type is either missing or conflicts with the request.
     */
    public Date readDate(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        // Two layouts are accepted: a child node typed as Date holding milliseconds under "0", or
        // a plain value directly under key. A child node of another type is ignored and the plain
        // value is tried.
        PreferencesWrapper datePrefs = childNodeIfExists(key);
        if ((datePrefs == null) || !isStoredAs(datePrefs, Date.class))
        {
            datePrefs = this;
            if (!hasValue(key))
            {
                throw notFoundError(Date.class, key, this, null);
            }
        }
        else
        {
            // A null-marker node passes isStoredAs for any non-primitive type and ends here,
            // returning null.
            if (resolveStoredClass(datePrefs, Date.class, true) == null)
            {
                return null;
            }
            // From here on, key names the value inside the child node.
            key = VALUE_KEY;
            if (!datePrefs.hasValue(key))
            {
                throw missingKeyError(Date.class, key, datePrefs);
            }
        }
        return datePrefs.readDateValue(key);
    }

    /**
     * Reads the given key as a QName. If not of that type, return defaultValue.
     * If unspecified type, return whatever the node does.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public QName getQName(String key, QName defaultValue)
    {
        try
        {
            return readQName(key);
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException | StoredObjectTypeException ex)
        {
            logRetrievalDebug(QName.class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Common implementation for possibly getting/reading a QName.
     *
     * @param key
     *            the key to be retrieved.
     * @return the stored value, or null if null was stored.
     * @throws BackingStoreException
     *             if an error occurs within the preferences node.
     * @throws StoredObjectFormatException
     *             if stored value is not the correct format.
     * @throws StoredObjectNotFoundException
     *             if value is absent.
     * @throws StoredObjectTypeException
     *             if type is either missing or conflicts with the request.
     */
    public QName readQName(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        // Same two layouts as readDate, with QName.toString text under "0".
        PreferencesWrapper qnamePrefs = childNodeIfExists(key);
        if ((qnamePrefs == null) || !isStoredAs(qnamePrefs, QName.class))
        {
            qnamePrefs = this;
            if (!hasValue(key))
            {
                throw notFoundError(QName.class, key, this, null);
            }
        }
        else
        {
            if (resolveStoredClass(qnamePrefs, QName.class, true) == null)
            {
                return null;
            }
            key = VALUE_KEY;
            if (!qnamePrefs.hasValue(key))
            {
                throw missingKeyError(QName.class, key, qnamePrefs);
            }
        }
        return qnamePrefs.readQNameValue(key);
    }

    /**
     * Reads the given key as a URI. If not of that type, return defaultValue.
     * If unspecified type, return whatever the node does.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public URI getUri(String key, URI defaultValue)
    {
        try
        {
            return readUri(key);
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException | StoredObjectTypeException ex)
        {
            logRetrievalDebug(URI.class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Common implementation for possibly getting/reading a URI.
     *
     * @param key
     *            the key to be retrieved.
     * @return the stored value, or null if null was stored.
     * @throws BackingStoreException
     *             if an error occurs within the preferences node.
     * @throws StoredObjectFormatException
     *             if stored value is not the correct format.
     * @throws StoredObjectNotFoundException
     *             if value is absent.
     * @throws StoredObjectTypeException
     *             if type is either missing or conflicts with the request.
     */
    public URI readUri(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        // Same two layouts as readDate, with URI.toString text under "0".
        PreferencesWrapper uriPrefs = childNodeIfExists(key);
        if ((uriPrefs == null) || !isStoredAs(uriPrefs, URI.class))
        {
            uriPrefs = this;
            if (!hasValue(key))
            {
                throw notFoundError(URI.class, key, this, null);
            }
        }
        else
        {
            if (resolveStoredClass(uriPrefs, URI.class, true) == null)
            {
                return null;
            }
            key = VALUE_KEY;
            if (!uriPrefs.hasValue(key))
            {
                throw missingKeyError(URI.class, key, uriPrefs);
            }
        }
        return uriPrefs.readUriValue(key);
    }

    /**
     * Reads the given key as a URL. If not of that type, return defaultValue.
     * If unspecified type, return whatever the node does.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public URL getUrl(String key, URL defaultValue)
    {
        try
        {
            return readUrl(key);
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException | StoredObjectTypeException ex)
        {
            logRetrievalDebug(URL.class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Common implementation for possibly getting/reading a URL.
     *
     * @param key
     *            the key to be retrieved.
     * @return the stored value, or null if null was stored.
     * @throws BackingStoreException
     *             if an error occurs within the preferences node.
     * @throws StoredObjectFormatException
     *             if stored value is not the correct format.
     * @throws StoredObjectNotFoundException
     *             if value is absent.
     * @throws StoredObjectTypeException
     *             if type is either missing or conflicts with the request.
     */
    public URL readUrl(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        // Same two layouts as readDate, with URL.toString text under "0".
        PreferencesWrapper urlPrefs = childNodeIfExists(key);
        if ((urlPrefs == null) || !isStoredAs(urlPrefs, URL.class))
        {
            urlPrefs = this;
            if (!hasValue(key))
            {
                throw notFoundError(URL.class, key, this, null);
            }
        }
        else
        {
            if (resolveStoredClass(urlPrefs, URL.class, true) == null)
            {
                return null;
            }
            key = VALUE_KEY;
            if (!urlPrefs.hasValue(key))
            {
                throw missingKeyError(URL.class, key, urlPrefs);
            }
        }
        return urlPrefs.readUrlValue(key);
    }

    /**
     * Reads a ManagedObject.
     *
     * @param key
     *            what the Preferences implementation uses as a key.
     * @param managedType
     *            the type that is being requested.
     * @return the actual or substituted object.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws PreferencesWrapperException
     *             for strange and unexpected Java API errors.
     */
    private ManagedObject readManagedObject(String key, Class<?> managedType) throws BackingStoreException, PreferencesWrapperException
    {
        if (!ManagedObject.class.isAssignableFrom(managedType))
        {
            throw new IllegalArgumentException("Class \"" + managedType.getName() + "\" is not an instance of \"" + ManagedObject.class.getName() + "\"");
        }
        PreferencesWrapper node = childNodeIfExists(key);
        if (node == null)
        {
            throw notFoundError(managedType, key, this, null);
        }

        /*
         * Descend through first children until a node with a stored class
         * name is found.
         */
        while (node != null)
        {
            String className = node.getRaw(CLASSNAME_KEY, null);
            if (className != null)
            {
                break;
            }
            // Only the first child name is followed, in the order getChildNames returns.
            String[] childNames = node.getChildNames();
            if (childNames.length <= 0)
            {
                break;
            }
            node = node.childNodeIfExists(childNames[0]);
        }
        if (node == null)
        {
            return null;
        }

        // A node with neither a class name nor children stops the loop. Since a class name is
        // required here, it then ends in a type-missing error.
        Class<?> actualManagedType = resolveStoredClass(node, ManagedObject.class, true);
        if (actualManagedType == null)
        {
            return null;
        }
        // The read goes through the parent by node name, so fillBean instantiates the class stored
        // at whatever depth the loop stopped.
        return (ManagedObject) node.parentNode().fillBean(node.getName(), null);
    }

    /**
     * Reads the given key as a char[].
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public char[] getCharArray(String key, char[] defaultValue)
    {
        try
        {
            return readCharArray(key);
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException | StoredObjectTypeException ex)
        {
            logRetrievalDebug(char[].class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Reads a char[].
     *
     * @param key
     *            what the Preferences implementation uses as a key.
     * @return the actual or substituted object.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws StoredObjectFormatException
     *             if the data is not in the expected format.
     * @throws StoredObjectNotFoundException
     *             if the value is absent.
     * @throws StoredObjectTypeException
     *             if the class type associated with the stored value cannot be
     *             resolved.
     */
    public char[] readCharArray(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        // Chunks are joined in numeric order by filterKeys. A node with no numbered keys is a
        // format error, which is why putCharArray writes "0" even for an empty array.
        PreferencesWrapper prefs = childNodeIfExists(key);
        if (prefs != null)
        {
            // The type is only checked for presence. A null marker returns null, a missing class
            // name throws, and any stored class is accepted.
            if (resolveStoredClass(prefs, Object.class, true) == null)
            {
                return null;
            }

            String[] storedValues = filterKeys(prefs.getKeys());
            StringBuilder builder = new StringBuilder();
            if (storedValues.length > 0)
            {
                for (String storedValue : storedValues)
                {
                    String value = prefs.getRaw(storedValue, null);
                    if (value == null)
                    {
                        throw missingKeyError(char[].class, storedValue, prefs);
                    }
                    builder.append(value);
                }
                return builder.toString().toCharArray();
            }
            else
            {
                // no values exist under the char[] node
                throw missingKeyError(char[].class, VALUE_KEY, prefs);
            }
        }
        else if (hasValue(key))
        {
            // A char[] may also be stored as one plain string directly under key.
            String value = getRaw(key, null);
            if (value == null)
            {
                throw backingStoreError(key, this, null);
            }
            return value.toCharArray();
        }
        else
        {
            throw notFoundError(char[].class, key, this, null);
        }
    }

    /**
     * Reads the given key as a String[]. If wrong type or type is unspecified,
     * return ordinary default value, which may be defaultValue.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public String[] getStringArray(String key, String[] defaultValue)
    {
        try
        {
            // readObjectArray sends String[] on to readStringArray. Not-found, type and format
            // errors all yield defaultValue.
            return (String[]) readObjectArray(key, String[].class);
        }
        catch (BackingStoreException | PreferencesWrapperException ex)
        {
            logRetrievalDebug(String[].class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Reads a String[].
     *
     * @param key
     *            what the Preferences implementation uses as a key.
     * @return the actual or substituted object.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws StoredObjectNotFoundException
     *             if the value is absent.
     * @throws StoredObjectTypeException
     *             if the class type associated with the stored value cannot be
     *             resolved.
     */
    public String[] readStringArray(String key) throws BackingStoreException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        PreferencesWrapper prefs = childNodeIfExists(key);
        if (prefs != null)
        {
            // The class name is optional here; a missing one is taken as String[].
            if (resolveStoredClass(prefs, String[].class, false) == null)
            {
                return null;
            }

            // Only numeric and "key-" keys are read, in index order, so CLASSNAME_KEY is never
            // read as an element.
            String[] keys = filterKeys(prefs.getKeys());
            String[] raw = new String[keys.length];
            for (int i = 0; i < keys.length; i++)
            {
                String rawKey = keys[i];
                raw[i] = prefs.readString(rawKey);
            }
            return raw;
        }

        throw notFoundError(String[].class, key, this, null);
    }

    /**
     * Reads the given key as a QName[]. If wrong type or type is unspecified,
     * return ordinary default value, which may be defaultValue.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public QName[] getQNameArray(String key, QName[] defaultValue)
    {
        try
        {
            return (QName[]) readObjectArray(key, QName[].class);
        }
        catch (BackingStoreException | PreferencesWrapperException ex)
        {
            logRetrievalDebug(QName[].class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Reads the given key as a URI[]. If wrong type or type is unspecified,
     * return ordinary default value, which may be defaultValue.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public URI[] getUriArray(String key, URI[] defaultValue)
    {
        try
        {
            return (URI[]) readObjectArray(key, URI[].class);
        }
        catch (BackingStoreException | PreferencesWrapperException ex)
        {
            logRetrievalDebug(URI[].class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Reads the given key as a URL[]. If wrong type or type is unspecified,
     * return ordinary default value, which may be defaultValue.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public URL[] getUrlArray(String key, URL[] defaultValue)
    {
        try
        {
            return (URL[]) readObjectArray(key, URL[].class);
        }
        catch (BackingStoreException | PreferencesWrapperException ex)
        {
            logRetrievalDebug(URL[].class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    private Object[] readPrimitiveWrapperArray(String key)
            throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        // readArray maps a wrapper component type to its primitive, so values come back as a
        // primitive array and are boxed again here.
        Object primitiveArray = readArray(key);
        if (primitiveArray instanceof boolean[])
        {
            return ArrayBoxing.box((boolean[]) primitiveArray);
        }
        else if (primitiveArray instanceof byte[])
        {
            return ArrayBoxing.box((byte[]) primitiveArray);
        }
        else if (primitiveArray instanceof char[])
        {
            return ArrayBoxing.boxChars((char[]) primitiveArray);
        }
        else if (primitiveArray instanceof short[])
        {
            return ArrayBoxing.box((short[]) primitiveArray);
        }
        else if (primitiveArray instanceof int[])
        {
            return ArrayBoxing.box((int[]) primitiveArray);
        }
        else if (primitiveArray instanceof long[])
        {
            return ArrayBoxing.boxLongs((long[]) primitiveArray);
        }
        else if (primitiveArray instanceof float[])
        {
            return ArrayBoxing.box((float[]) primitiveArray);
        }
        else if (primitiveArray instanceof double[])
        {
            return ArrayBoxing.box((double[]) primitiveArray);
        }
        else
        {
            // internal error if the above didn't get the
            // correct primitive array type
            String name = (primitiveArray == null) ? "" : primitiveArray.getClass().getName();
            throw new IllegalStateException("Stored array type (" + name + ") is not of primitives");
        }
    }

    /**
     * Reads a primitive array.
     *
     * @param key
     *            what the Preferences implementation uses as a key.
     * @return the "correct" array depending upon the data.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws StoredObjectFormatException
     *             if the data is not in the expected format.
     * @throws StoredObjectNotFoundException
     *             if the value is absent.
     * @throws StoredObjectTypeException
     *             if the class type associated with the stored value cannot be
     *             resolved.
     */
    Object readArray(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        PreferencesWrapper prefs = childNodeIfExists(key);
        if (prefs != null)
        {
            Class<?> type = resolveStoredClass(prefs, Object.class, true);
            if (type == null)
            {
                return null;
            }
            if (!type.isArray())
            {
                throw typeInvalidError(Object.class, type.getName(), key, this, null);
            }
            Class<?> componentType = type.getComponentType();
            // Wrapper arrays such as Integer[] are read as their primitive arrays, int[] here.
            // readPrimitiveWrapperArray boxes them back.
            if (componentType.isPrimitive() || isPrimitiveWrapper(componentType))
            {
                Class<?> primitiveComponentType = toPrimitiveClass(componentType);
                if (primitiveComponentType == null)
                {
                    return null;
                }
                // byte[] and char[] use chunked layouts and cannot be read one element per key.
                if (byte.class.isAssignableFrom(primitiveComponentType))
                {
                    return readByteArray(key);
                }
                if (char.class.isAssignableFrom(primitiveComponentType))
                {
                    return readCharArray(key);
                }
                String[] rawKeys = filterKeys(prefs.getKeys());
                // The array length is the count of numbered keys, so an empty stored array gives a
                // zero-length array.
                Object typedArray = Array.newInstance(primitiveComponentType, rawKeys.length);
                for (int i = 0; i < rawKeys.length; i++)
                {
                    String rawKey = rawKeys[i];
                    Object primitiveValue = prefs.readPrimitive(rawKey, primitiveComponentType);
                    Array.set(typedArray, i, primitiveValue);
                }
                return typedArray;
            }
            else
            {
                throw typeInvalidError(Object.class, type.getName(), key, this, null);
            }
        }
        else
        {
            throw notFoundError(Object[].class, key, this, null);
        }
    }

    private Object[] readObjectArray(String key, Class<?> arrayType)
            throws BackingStoreException, PreferencesWrapperException
    {
        // Only reference-type arrays come here; primitive arrays go through readArray.
        if (!Object[].class.isAssignableFrom(arrayType))
        {
            throw new IllegalArgumentException("Type \"" + arrayType.getName() + "\"is not assignable from \"" + Object[].class.getName() + "\"");
        }
        Class<?> componentType = arrayType.getComponentType();

        /*
         * Since all primitive wrapper types can be mapped to a primitive array
         * type, we retrieve any of these using methods designed for primitive
         * downcasting.
         */
        if (isPrimitiveWrapper(componentType))
        {
            return readPrimitiveWrapperArray(key);
        }

        /*
         * String arrays are stored as plain numbered values.
         */
        if (String.class.isAssignableFrom(componentType))
        {
            return readStringArray(key);
        }

        PreferencesWrapper arrayNode = childNodeIfExists(key);
        if (arrayNode != null)
        {
            /*
             * If it claims to be a more specific array type, read it as a more
             * specific array.
             */
            Class<?> storedArrayType = resolveStoredClass(arrayNode, arrayType, false);
            if (storedArrayType == null)
            {
                return null;
            }
            // The array is created with the stored component type, so an array stored with a more
            // specific type comes back as that type. A missing class name keeps arrayType.
            componentType = storedArrayType.getComponentType();
            // Elements normally sit in child nodes. If there are none, they are taken from
            // numbered plain keys instead.
            String[] objectKeys = arrayNode.getChildNames();
            if (objectKeys.length == 0)
            {
                objectKeys = filterKeys(arrayNode.getKeys());
            }
            else
            {
                objectKeys = filterKeys(objectKeys);
            }
            // filterKeys drops names that are not indexes and sorts the rest numerically.
            Object[] manyElements = (Object[]) Array.newInstance(componentType, objectKeys.length);
            for (int i = 0; i < objectKeys.length; i++)
            {
                String objectKey = objectKeys[i];
                PreferencesWrapper collElemNode = arrayNode.childNode(objectKey);
                Class<?> collElemType = resolveStoredClass(collElemNode, Object.class, false);

                manyElements[i] = readElement(arrayNode, objectKey, collElemNode, collElemType, componentType);
            }
            return manyElements;
        }
        throw notFoundError(arrayType, key, this, null);
    }

    private Collection<Object> readCollection(String key, Class<?> genericType)
            throws BackingStoreException, PreferencesWrapperException
    {
        if (!Collection.class.isAssignableFrom(genericType))
        {
            throw new IllegalArgumentException("Requested type (" + genericType.getName() + ") is not instance of " + Collection.class.getName());
        }

        PreferencesWrapper valuePrefs = childNodeIfExists(key);
        if (valuePrefs == null)
        {
            throw notFoundError(genericType, key, this, null);
        }

        Class<?> type;
        try
        {
            // The class name is optional, and a missing one means the requested type. A stored
            // type that cannot be loaded or does not fit is logged and replaced by the requested
            // type.
            type = resolveStoredClass(valuePrefs, genericType, false);
        }
        catch (StoredObjectTypeException ex)
        {
            /*
             * Log the failure to use the stored type and proceed with the
             * requested type.
             */
            log.finer("Could not use stored Collection type: " + ex.getMessage());
            type = genericType;
        }

        Collection<Object> genericCollection = null;
        try
        {
            // InstantiableTypes decides whether the stored type may be created. If it refuses, or
            // construction fails, the default from collectionTypes below is tried.
            if (InstantiableTypes.isInstantiable(type))
            {
                genericCollection = (Collection) ClassInstantiator.newInstance(type);
            }
        }
        catch (Exception ignored)
        {
            String message = (type == null) ? "" : type.getName();
            log.finer("Could not instantiate type (" + message + ") using default constructor.  Trying to use other Collection type.");
        }

        // try using another concrete type that descends
        // from the original, then stash values there
        Class instanceOfType = collectionTypes.lookup(genericType);
        // The default is looked up by the requested interface, not by the stored type; for
        // example, a requested SortedSet gets a TreeSet. It is used only if it is assignable to
        // the requested type.
        if (genericCollection == null
                && instanceOfType != null
                && genericType.isAssignableFrom(instanceOfType))
        {
            genericCollection = (Collection) newCollectionInstance(instanceOfType);
        }
        if (genericCollection == null)
        {
            throw new PreferencesWrapperException("Do not know how to create instance of type: " + genericType.getName());
        }

        String[] objectKeys = valuePrefs.getChildNames();
        // getChildNames does not return names in index order, so they are sorted numerically.
        // Plain string order would put "10" before "2".
        Arrays.sort(objectKeys, keyOrder);
        if (objectKeys.length > 0)
        {
            for (String objectKey : objectKeys)
            {
                try
                {
                    PreferencesWrapper collElemNode = valuePrefs.childNode(objectKey);
                    Class<?> collElemType = resolveStoredClass(collElemNode, Object.class, true);

                    Object collElem = readElement(valuePrefs, objectKey, collElemNode, collElemType, null);
                    // A failing element is logged and skipped, so the result may hold fewer
                    // elements than were stored.
                    genericCollection.add(collElem);
                }
                catch (Exception ex)
                {
                    log.warning("PW_COLLECTION_ELEMENT_READ_FAILED", new String[] { objectKey, key, valuePrefs.getAbsolutePath() }, ex);
                }
            }
        }
        else
        {
            // A node without child nodes is read as plain strings under numbered keys, the layout
            // putStringArray writes. Every element then comes back as a String.
            objectKeys = filterKeys(valuePrefs.getKeys());
            for (String rawKey : objectKeys)
            {
                String value = valuePrefs.getRaw(rawKey, null);
                if (value == null)
                {
                    throw backingStoreError(rawKey, valuePrefs, null);
                }
                genericCollection.add(value);
            }
        }
        return genericCollection;
    }

    /**
     * Factors out the read of an element inside a structure. Strings, enums
     * and primitive wrappers are read from the child node; anything else is
     * read generically through the parent.
     *
     * @param parent
     *            the parent that is the parent of a structure.
     * @param key
     *            the subkey of the child passed for readElement().
     * @param child
     *            the child node known to be of the resolved type.
     * @param resolvedType
     *            the "true" type of the child within the stored structure.
     * @param staticType
     *            a known type of the value according to the containing
     *            structure, or null.
     * @return the value to be stored into the structure.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws PreferencesWrapperException
     *             if a "reading generic value" reveals an unexpected type.
     */
    private Object readElement(PreferencesWrapper parent, String key, PreferencesWrapper child, Class<?> resolvedType, Class<?> staticType)
            throws BackingStoreException, PreferencesWrapperException
    {
        Object element;
        if (resolvedType == null)
        {
            element = null;
        }
        else if (String.class.isAssignableFrom(resolvedType))
        {
            // A wrapped element's value sits under "0" inside its own child node.
            element = child.readString(VALUE_KEY);
        }
        else if (Enum.class.isAssignableFrom(resolvedType))
        {
            element = child.getEnum(VALUE_KEY, resolvedType);
        }
        else if (isPrimitiveWrapper(resolvedType))
        {
            element = child.getPrimitiveWrapper(VALUE_KEY, resolvedType);
        }
        else
        {
            /*
             * If a static type is not available for a collection element,
             * then use a generically typed generic read.
             */
            if (staticType != null)
            {
                // When an array supplies its component type, the element is read as that type;
                // otherwise the stored class decides.
                element = parent.readTyped(key, staticType);
            }
            else
            {
                element = parent.readObject(key);
            }
        }
        return element;
    }

    /**
     * Reads the given key as a map, or returns the default value if the map
     * cannot be read.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param interfaceType
     *            the interface that is requested.
     * @param defaultValue
     *            the default value to return, if value doesn't exist, etc.
     * @return the requested map or the default value. The default value can be
     *         null. If the stored map type cannot be instantiated, a map of a
     *         standard type for the requested interface is populated with the
     *         retrieved values and returned.
     */
    public Map<Object, Object> getMap(String key, Class<?> interfaceType, Map<Object, Object> defaultValue)
    {
        try
        {
            return readMap(key, interfaceType);
        }
        catch (BackingStoreException | PreferencesWrapperException ex)
        {
            logRetrievalDebug(Map.class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Reads a map.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param genericType
     *            the interface that is requested.
     * @return the requested Map (never null) containing only objects.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws PreferencesWrapperException
     *             if unexpected error instantiating map or invoking methods on
     *             map.
     */
    public Map<Object, Object> readMap(String key, Class<?> genericType) throws BackingStoreException, PreferencesWrapperException
    {
        if (!Map.class.isAssignableFrom(genericType))
        {
            throw new IllegalArgumentException("Requested type (" + genericType.getName() + ") is not instance of Map.");
        }

        PreferencesWrapper valuePrefs = childNodeIfExists(key);
        if (valuePrefs == null)
        {
            throw notFoundError(genericType, key, this, null);
        }
        // determine the class we will use to create the map instance.
        Class<?> type;
        try
        {
            type = resolveStoredClass(valuePrefs, genericType, false);
        }
        catch (StoredObjectTypeException ex)
        {
            /*
             * Log the failure to use the stored type and proceed with the
             * requested type.
             */
            log.finer("Could not use stored Map type: " + ex.getMessage());
            type = genericType;
        }

        // try to instantiate the type with its default constructor.
        Map<Object, Object> mapInstance = null;
        try
        {
            if (InstantiableTypes.isInstantiable(type))
            {
                mapInstance = (Map) ClassInstantiator.newInstance(type);
            }
        }
        catch (Exception ignored)
        {
            String message = (type == null) ? "" : type.getName();
            log.finer("Could not instantiate type (" + message + ") using default constructor.   Trying to use other Map type.");
        }

        // try using another concrete type that descends
        // from the original, then stash values there
        Class instanceOfType = collectionTypes.lookup(genericType);
        if (mapInstance == null
                && instanceOfType != null
                && genericType.isAssignableFrom(instanceOfType))
        {
            mapInstance = newMapInstance(instanceOfType);
        }
        if (mapInstance == null)
        {
            throw new PreferencesWrapperException("Do not know how to create instance of type: " + genericType.getName());
        }
        // The numbered keys hold the encoded map keys. KEY_TYPE_KEY and CLASSNAME_KEY are not
        // numeric and are left out.
        String[] keyList = filterKeys(valuePrefs.getKeys());

        // read the key type out of the map.
        Class<?> keyType = null;
        if (valuePrefs.hasValue(KEY_TYPE_KEY))
        {
            String className = valuePrefs.readString(KEY_TYPE_KEY);
            if (StringUtils.isEmpty(className))
            {
                // An empty key type name means String keys.
                keyType = String.class; // hopefully keys are "strings".
            }
            else
            {
                try
                {
                    keyType = Class.forName(className);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        else
        {
            keyType = String.class; // well, an empty map can be just anything.
        }
        for (String rawKey : keyList)
        {
            String mapKey = valuePrefs.getRaw(rawKey, null);
            if (mapKey == null)
            {
                throw backingStoreError(rawKey, valuePrefs, null);
            }
            // For a "key-N" raw key the child node is named N. For a bare index, the child node is
            // named by the encoded map key stored under that index.
            String objectKey = rawKey.startsWith(KEY_PREFIX) ? rawKey.substring(KEY_PREFIX_LENGTH) : mapKey;

            Object mapValue;
            try
            {
                PreferencesWrapper collElemNode = valuePrefs.childNodeIfExists(objectKey);
                if ((collElemNode == null) ||
                        !isNonEmptyValue(collElemNode))
                {
                    if (collElemNode == null || !collElemNode.hasValue(objectKey))
                    {
                        throw notFoundError(String.class, objectKey, collElemNode, null);
                    }
                    mapValue = collElemNode.getRaw(objectKey, null);
                    if (mapValue == null)
                    {
                        throw backingStoreError(objectKey, collElemNode, null);
                    }
                }
                else
                {
                    Class<?> collElemType = resolveStoredClass(collElemNode, Object.class, true);
                    if (collElemType == null)
                    {
                        mapValue = null;
                    }
                    else if (String.class.isAssignableFrom(collElemType))
                    {
                        mapValue = collElemNode.readString(VALUE_KEY);
                    }
                    else if (Enum.class.isAssignableFrom(collElemType))
                    {
                        mapValue = collElemNode.getEnum(VALUE_KEY, collElemType);
                    }
                    else if (isPrimitiveWrapper(collElemType))
                    {
                        mapValue = collElemNode.getPrimitiveWrapper(VALUE_KEY, collElemType);
                    }
                    else
                    {
                        mapValue = valuePrefs.readObject(objectKey);
                    }
                }
                // This undoes encodeKey, so "a%2fb" becomes "a/b".
                String actualKeyValue = unescapeKey(mapKey);
                // put the key value into the map.
                if (keyType == String.class)
                {
                    // Keys of any type other than String are rebuilt with Enum.valueOf from the
                    // constant name.
                    mapInstance.put(actualKeyValue, mapValue);
                }
                else
                {
                    Object keyTypeValue = Enum.valueOf((Class) keyType, actualKeyValue);
                    mapInstance.put(keyTypeValue, mapValue);
                }
            }
            catch (Exception ex)
            {
                // A failing entry, including an enum key whose constant no longer exists, is
                // logged and skipped. The rest of the map is still read.
                log.warning("PW_MAP_ENTRY_READ_FAILED", new String[] { objectKey, key, valuePrefs.getAbsolutePath() }, ex);
            }
        }
        return mapInstance;
    }

    /**
     * Reads a JavaBeans object.
     *
     * @param key
     *            the node whose contents will be used to create the bean.
     * @param bean
     *            the bean in its current state.
     * @return the actual or substituted object.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws PreferencesWrapperException
     *             if the object cannot be read.
     */
    public Object fillBean(String key, Object bean) throws BackingStoreException, PreferencesWrapperException
    {
        // Returns null when no node exists under key, leaving a passed-in bean untouched.
        PreferencesWrapper prefs = childNodeIfExists(key);
        if (prefs == null)
        {
            return null;
        }

        Class<?> klass;
        if (bean == null)
        {
            // With no bean supplied, the stored class name is required, and the object is created
            // from it through ClassInstantiator.
            klass = resolveStoredClass(prefs, Object.class, true);
            try
            {
                bean = ClassInstantiator.newInstance(Objects.requireNonNull(klass));
            }
            catch (InstantiationException | IllegalAccessException ex)
            {
                throw new PreferencesWrapperException(ex);
            }
            catch (InvocationTargetException ex)
            {
                String message = ex.getMessage();
                if (ex.getCause() != null)
                {
                    message = ex.getCause().getMessage();
                }
                throw new PreferencesWrapperException(message, ex);
            }
        }
        else
        {
            // With a bean supplied, its own class decides which properties are read, whatever
            // class name is stored.
            klass = bean.getClass();
        }

        Set<BeanProperty> beanProperties = getAccessors(klass);
        for (BeanProperty beanProperty : beanProperties)
        {
            // look for a set method for filtered setters
            Method setter = beanProperty.getWriteMethod();
            if (setter == null)
            {
                continue;
            }

            String methodName = setter.getName();
            try
            {
                String rawPropertyName = beanProperty.getPreferencesKey();

                Class<?> parameterType = setter.getParameterTypes()[0];
                Object[] args = null;
                try
                {
                    // readTyped is called with the setter's declared parameter type, so a
                    // primitive setter reads a plain value and a bean-typed setter reads a child
                    // node.
                    args = new Object[] { prefs.readTyped(rawPropertyName, parameterType) };
                }
                catch (StoredObjectNotFoundException notFound)
                {
                    // A property absent from the store leaves the bean's current value in place.
                    continue; // no value for that attribute
                }
                catch (Exception ex)
                {
                    log.warning("PW_READING_FAILED", new String[] { rawPropertyName, parameterType.getName() }, ex);
                    continue;
                }
                // A stored null never reaches the setter, so a non-null current value survives.
                if (args[0] != null)
                {
                    setter.invoke(bean, args);
                }
            }
            catch (IllegalArgumentException maskedSuppressedTypeException)
            {
                /*
                 * Setters that cannot take the restored value are skipped
                 * without logging.
                 */
            }
            catch (IllegalAccessException | InvocationTargetException ex)
            {
                Throwable t = ex.getCause();
                // The cause of an InvocationTargetException is logged when present, since it holds
                // the setter's own exception.
                log.warning("PW_ERROR_CALLING_SET", t == null ? ex : t);
            }
        }
        return bean;
    }

    /**
     * Reads any arbitrary object.
     *
     * @param key
     *            get the object stored at the given value.
     * @return the correct object.
     * @throws BackingStoreException
     *             if an error occurs in Preferences implementation.
     * @throws PreferencesWrapperException
     *             if the object type cannot be determined or the object cannot
     *             be read.
     */
    public Object readObject(String key) throws BackingStoreException, PreferencesWrapperException
    {
        PreferencesWrapper prefs = childNodeIfExists(key);
        if (prefs == null)
        {
            throw notFoundError(Object.class, key, this, null);
        }
        // A class name is required here, and a null marker gives null.
        Class<?> type = resolveStoredClass(prefs, Object.class, true);
        if (type == null)
        {
            return null;
        }
        // The stored class decides how to read, and it may be more specific than any type the
        // caller knows.
        return readTyped(key, type);
    }

    /**
     * Common protected implementation reads the given key as the given type,
     * allowing parameterization to determine the correct way to read the
     * objects which are not of special cases such as arrays, collections, the
     * date type, and certain other primitives.
     *
     * @param key
     *            the particular key to retrieve.
     * @param type
     *            the Class to retrieve.
     * @return the retrieved object, or null if null was stored.
     * @throws BackingStoreException
     *             if there is some error while retrieving the value from the
     *             backing store.
     * @throws PreferencesWrapperException
     *             if the object is stored incorrectly.
     */
    protected Object readTyped(String key, Class<?> type) throws BackingStoreException, PreferencesWrapperException
    {
        if (type == null)
        {
            throw new IllegalArgumentException("Type is null");
        }

        /*
         * A key with neither a value nor a node is absent; a node marked as
         * null yields null.
         */

        boolean nodeExists = nodeExists(key);
        // Either a plain value or a child node under key counts as present.
        if (getRaw(key, null) == null && !nodeExists)
        {
            throw notFoundError(type, key, this, null);
        }
        if (nodeExists)
        {
            PreferencesWrapper prefs = childNodeIfExists(key);
            if (prefs != null)
            {
                // The default is "", so a node without a class name is not taken for a stored
                // null.
                String className = prefs.getRaw(CLASSNAME_KEY, "");
                if (NULL_MARKER.equals(className))
                {
                    return null;
                }
            }
        }

        if (type.isArray())
        {
            Class<?> componentType = type.getComponentType();
            if (componentType.isPrimitive())
            {
                // byte[] and char[] have chunked layouts of their own.
                if (byte.class.isAssignableFrom(componentType))
                {
                    return readByteArray(key);
                }
                if (char.class.isAssignableFrom(componentType))
                {
                    return readCharArray(key);
                }

                /*
                 * If generic type is primitive and not byte or char array, just
                 * return whatever type is in the node.
                 */
                return readArray(key);
            }
            // Reference arrays come here, including wrapper and String arrays.
            return readObjectArray(key, type);
        }

        if (type.isPrimitive())
        {
            return readPrimitive(key, type);
        }

        if (String.class.isAssignableFrom(type))
        {
            return readString(key);
        }

        if (isPrimitiveWrapper(type))
        {
            return getPrimitiveWrapper(key, type);
        }

        if (Enum.class.isAssignableFrom(type))
        {
            return getEnum(key, type);
        }
        if (Collection.class.isAssignableFrom(type))
        {
            return readCollection(key, type);
        }
        if (Map.class.isAssignableFrom(type))
        {
            return readMap(key, type);
        }
        if (Date.class.isAssignableFrom(type))
        {
            return readDate(key);
        }
        if (QName.class.isAssignableFrom(type))
        {
            return readQName(key);
        }
        if (URI.class.isAssignableFrom(type))
        {
            return readUri(key);
        }
        if (URL.class.isAssignableFrom(type))
        {
            return readUrl(key);
        }
        // This check comes after Collection, Map, Date, QName, URI and URL. A ManagedObject that
        // also is one of those is read by that earlier branch.
        if (ManagedObject.class.isAssignableFrom(type))
        {
            return readManagedObject(key, type);
        }

        /*
         * If the node stores a more specific type than the requested one,
         * read it as that type.
         */
        PreferencesWrapper prefs = childNodeIfExists(key);
        if (prefs != null)
        {
            Class<?> moreSpecificClass;
            try
            {
                // The class name is optional here. A missing or unusable one leaves the requested
                // type.
                moreSpecificClass = resolveStoredClass(prefs, type, false);
            }
            catch (StoredObjectTypeException ex)
            {
                moreSpecificClass = null;
            }
            // The recursion ends because the next call resolves the stored class against itself
            // and finds the same class.
            if (moreSpecificClass != null && !DeepObjects.sameClass(type, moreSpecificClass))
            {
                // tail recursion
                return readTyped(key, moreSpecificClass);
            }
        }

        /*
         * Otherwise read it as a JavaBeans object.
         */
        return fillBean(key, null);
    }

    // ---------- CONSTRUCT-AND-STORE-A-MANAGEDOBJECT METHODS ----------

    /**
     * Stores the supplied ManagedObject into a node within the preferences
     * hierarchy.
     *
     * @param target
     *            the object to store.
     */
    public void putManagedObject(ManagedObject target)
    {
        putManagedObject(target, true);
    }

    /**
     * The object is stored under its reference name. A backup is scheduled after writing unless
     * permitFlush is false, there is no BackupManager, or the server runs in test mode. With
     * permitFlush false, clearing the old node schedules no backup either.
     */
    public void putManagedObject(ManagedObject target, boolean permitFlush)
    {
        putBean(target.getReferenceName(), target, permitFlush);
        if (permitFlush && backupManager != null && !XmlServer.isTestMode())
        {
            backupManager.scheduleBackup();
        }
    }

    public void putManagedObjects(ManagedObject[] targets)
    {
        for (ManagedObject target : targets)
        {
            // putObject permits flushing, so clearing each old node may schedule backups. One more
            // is scheduled after all targets are written.
            putObject(target.getReferenceName(), target);
        }
        if (backupManager != null && !XmlServer.isTestMode())
        {
            backupManager.scheduleBackup();
        }
    }

    /**
     * Attempt to recreate a ManagedObject from stored data under its reference
     * name.
     *
     * @param target
     *            the object whose component values will be filled in if able.
     * @return the object that has been reconstructed or the object as given
     * @throws PreferencesWrapperException
     *             if any of a variety of problems occur during retrieval.
     */
    public ManagedObject getManagedObject(ManagedObject target) throws PreferencesWrapperException
    {
        return getManagedObject(target.getReferenceName(), target);
    }

    /**
     * Attempt to load a ManagedObject without knowing the object type
     * beforehand.
     *
     * @param refName
     *            the reference name of the object to be retrieved.
     * @return the ManagedObject that was retrieved or <i><b>null</b></i> if the
     *         object cannot be loaded.
     * @throws PreferencesWrapperException
     *             if any of a variety of problems occur during retrieval.
     */
    public ManagedObject loadManagedObject(String refName) throws PreferencesWrapperException
    {
        // No target is passed, so fillBean creates the object from the stored class name.
        return getManagedObject(refName, null);
    }

    /**
     * Common implementation allows client to pick property name and load either
     * by supplying a target or by wanting a newly instantiated object.
     *
     * @param propertyName
     *            the property name that contains the object.
     * @param target
     *            the object to use, or <i><b>null</b></i>.
     * @return the object supplied or the object created.
     * @throws PreferencesWrapperException
     *             if an error occurs reading the preferences store.
     */
    public ManagedObject getManagedObject(String propertyName, ManagedObject target) throws PreferencesWrapperException
    {
        try
        {
            // Returns null if no node exists under propertyName; a target passed in is then left
            // unchanged.
            return (ManagedObject) fillBean(propertyName, target);
        }
        catch (BackingStoreException ex)
        {
            throw new PreferencesWrapperException(ex.getMessage(), ex);
        }
    }

    /**
     * Fills the given objects from the child nodes in order. Failures for
     * single objects are logged and skipped.
     *
     * @param targets
     *            the objects to be filled with data from the preferences store.
     * @throws PreferencesWrapperException
     *             if unable to read the objects.
     */
    protected void fillManagedObjects(ManagedObject[] targets) throws PreferencesWrapperException
    {
        try
        {
            String[] rawPropertyNames = getChildNames();

            // Child nodes and targets are paired by position in getChildNames order. The shorter
            // of the two bounds the loop, and the surplus is ignored.
            for (int i = 0; (i < rawPropertyNames.length) && (i < targets.length); i++)
            {
                String rawPropertyName = rawPropertyNames[i];
                try
                {
                    // The return value is dropped; results reach the caller only through the
                    // targets filled in place.
                    getManagedObject(rawPropertyName, targets[i]);
                }
                catch (Exception ex)
                {
                    // Log the problem and proceed to next object
                    log.warning("PW_FAILED_TO_RETRIEVE", ex);
                }
            }
        }
        catch (BackingStoreException ex)
        {
            throw new PreferencesWrapperException(ex.getMessage(), ex);
        }
    }

    public static void clearUserStore()
    {
        // Removes the whole "com/ralreza" subtree below the user root. A store failure is
        // ignored.
        Preferences systemRoot = Preferences.userRoot().node("com/ralreza");
        try
        {
            systemRoot.removeNode();
        }
        catch (BackingStoreException ignored)
        {
        }
    }

    // ---------- INSTANCE METHODS: wrapped direct calls ----------
    // please see the java.util.prefs.Preferences API
    // for javadoc on these methods.

    /**
     * @return the calling instance's unique path within the Preferences
     *         hierarchy.
     * @see java.util.prefs.Preferences#absolutePath()
     */
    public String getAbsolutePath()
    {
        return prefs.absolutePath();
    }

    public void addNodeChangeListener(NodeChangeListener ncl)
    {
        prefs.addNodeChangeListener(ncl);
    }

    public void addPreferenceChangeListener(PreferenceChangeListener pcl)
    {
        prefs.addPreferenceChangeListener(pcl);
    }

    /**
     * @return the names of the children of this node.
     * @throws BackingStoreException
     *             in case of a problem reading keys from the preferences store.
     * @see java.util.prefs.Preferences#childrenNames()
     */
    public String[] getChildNames() throws BackingStoreException
    {
        return prefs.childrenNames();
    }

    /**
     * @throws BackingStoreException
     *             in case of a problem clearing the preferences store.
     * @see java.util.prefs.Preferences#clear()
     */
    public void clearAll() throws BackingStoreException
    {
        prefs.clear();
    }

    /**
     * @param os
     *            stream to which preferences data is to be written.
     * @throws IOException
     *             in case of a problem writing the XML data.
     * @throws BackingStoreException
     *             in case of a problem reading the preferences data.
     * @see java.util.prefs.Preferences#exportNode(java.io.OutputStream)
     */
    public void exportNode(OutputStream os) throws IOException, BackingStoreException
    {
        prefs.exportNode(os);
    }

    /**
     * @param os
     *            stream to which preferences data is to be written.
     * @throws IOException
     *             in case of a problem writing the XML data.
     * @throws BackingStoreException
     *             in case of a problem reading the preferences data.
     * @see java.util.prefs.Preferences#exportSubtree(java.io.OutputStream)
     */
    public void exportSubtree(OutputStream os) throws IOException, BackingStoreException
    {
        prefs.exportSubtree(os);
    }

    /**
     * @throws BackingStoreException
     *             in case of a problem writing the preferences data.
     * @see java.util.prefs.Preferences#flush()
     */
    public void flushStore() throws BackingStoreException
    {
        prefs.flush();
    }

    /**
     * Reads the given key as a byte[]. If this value is not an array of bytes,
     * return defaultValue.
     *
     * @param key
     *            the key for the value to retrieve.
     * @param defaultValue
     *            the value to be used if key not located.
     * @return stored value or default value.
     */
    public byte[] getByteArray(String key, byte[] defaultValue)
    {
        try
        {
            return readByteArray(key);
        }
        catch (BackingStoreException | StoredObjectFormatException | StoredObjectNotFoundException | StoredObjectTypeException ex)
        {
            logRetrievalDebug(byte[].class, key, this, ex, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Common implementation for possibly getting/reading a byte[].
     *
     * @param key
     *            the key that should be retrieved.
     * @return the stored value, or null if null was stored.
     * @throws BackingStoreException
     *             if an error occurs within the preferences node.
     * @throws StoredObjectFormatException
     *             if stored value is not the correct format.
     * @throws StoredObjectNotFoundException
     *             if value is absent.
     * @throws StoredObjectTypeException
     *             if type is either missing or conflicts with the request.
     */
    byte[] readByteArray(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException, StoredObjectTypeException
    {
        PreferencesWrapper prefs = childNodeIfExists(key);
        // Byte[] nodes are accepted too, because putPrimitiveWrapperArray stores them in the
        // chunked byte[] layout under a Byte[] class name.
        if ((prefs != null) && (isStoredAs(prefs, byte[].class) ||
                isStoredAs(prefs, Byte[].class)))
        {
            if (resolveStoredClass(prefs, Object.class, true) == null)
            {
                return null;
            }
            String[] keys = filterKeys(prefs.getKeys());
            // Several chunks are decoded and joined in numeric key order, and a single key is
            // decoded as it is. A node with no numbered key is a format error.
            if (keys.length > 1)
            {
                try
                {
                    // The initial capacity is one full chunk per key.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(keys.length * BYTE_CHUNK_SIZE);
                    for (String rawKey : keys)
                    {
                        baos.write(prefs.readByteArrayValue(rawKey));
                    }
                    return baos.toByteArray();
                }
                catch (IOException ex)
                {
                    throw new IllegalStateException("internal error processing byte[]", ex);
                }
            }
            else if (keys.length == 1)
            {
                return prefs.readByteArrayValue(keys[0]);
            }
            else
            {
                throw missingKeyError(byte[].class, VALUE_KEY, prefs);
            }
        }

        // A byte array may also be stored as one Base64 value directly under key, as putByteArray
        // writes it.
        if (hasValue(key))
        {
            return readByteArrayValue(key);
        }

        throw notFoundError(byte[].class, key, this, null);
    }

    /**
     * @param in
     *            stream from which preferences data is to be read.
     * @throws IOException
     *             in case of a problem reading the XML data.
     * @throws InvalidPreferencesFormatException
     *             in case of a problem importing the data into the preferences
     *             store.
     * @see java.util.prefs.Preferences#importPreferences(java.io.InputStream)
     */
    public static final void importPreferences(InputStream in) throws IOException, InvalidPreferencesFormatException
    {
        // The import goes through FileSystemPreferences, not through the wrapped node.
        FileSystemPreferences.importPreferences(in);
    }

    /**
     * @return true if this node is in the user preference tree.
     * @see java.util.prefs.Preferences#isUserNode()
     */
    public boolean isUserNode()
    {
        return prefs.isUserNode();
    }

    /**
     * @return the String[] array of keys that are in the current node.
     * @throws BackingStoreException
     *             in case of a problem reading the keys.
     * @see java.util.prefs.Preferences#keys()
     */
    public String[] getKeys() throws BackingStoreException
    {
        return prefs.keys();
    }

    /**
     * @return the name of the current node.
     * @see java.util.prefs.Preferences#name()
     */
    public String getName()
    {
        return prefs.name();
    }

    /**
     * Returns a wrapper rather than an ordinary Preferences node and will never
     * be null.
     *
     * @param key
     *            the subkey of a Preferences node.
     * @return the PreferencesWrapper or a new-created PreferencesWrapper.
     * @see java.util.prefs.Preferences#node(String)
     */
    public PreferencesWrapper childNode(String key)
    {
        // Preferences.node creates the node when it does not exist. Use childNodeIfExists to probe
        // without creating.
        return new PreferencesWrapper(prefs.node(key));
    }

    /**
     * @param path
     *            the indirect or direct node key to a Preferences node.
     * @return the existence of the indicated node in this tree.
     * @throws BackingStoreException
     *             in case of a problem checking for the node.
     * @see java.util.prefs.Preferences#nodeExists(java.lang.String)
     */
    public boolean nodeExists(String path) throws BackingStoreException
    {
        return prefs.nodeExists(path);
    }

    /**
     * @see java.util.prefs.Preferences#parent()
     */
    public PreferencesWrapper parentNode()
    {
        Preferences parent = prefs.parent();
        // Only the root node has no parent.
        return (parent == null) ? null : new PreferencesWrapper(parent);
    }

    /**
     * @param key
     *            the key whose value is to be removed.
     * @see java.util.prefs.Preferences#remove(String)
     */
    public void removeKey(String key)
    {
        prefs.remove(key);
    }

    /**
     * @throws BackingStoreException
     *             in case of a problem removing the data underlying this node.
     * @see java.util.prefs.Preferences#removeNode()
     */
    public void removeNode() throws BackingStoreException
    {
        removeNode(true);
    }

    /**
     * @throws BackingStoreException
     *             in case of a problem removing the data underlying this node.
     * @see java.util.prefs.Preferences#removeNode()
     */
    public void removeNode(boolean permitFlush) throws BackingStoreException
    {
        prefs.removeNode();
        // The backup is scheduled only after the node has been removed.
        if (permitFlush && backupManager != null && !XmlServer.isTestMode())
        {
            backupManager.scheduleBackup();
        }
    }

    public void removeNodeChangeListener(NodeChangeListener ncl)
    {
        prefs.removeNodeChangeListener(ncl);
    }

    public void removePreferenceChangeListener(PreferenceChangeListener pcl)
    {
        prefs.removePreferenceChangeListener(pcl);
    }

    /**
     * @throws BackingStoreException
     *             in case of a problem synchronizing the store.
     * @see java.util.prefs.Preferences#sync()
     */
    public void syncStore() throws BackingStoreException
    {
        prefs.sync();
    }

    /**
     * @return the String version of the calling instance.
     * @see java.util.prefs.Preferences#toString()
     */
    @Override
    public String toString()
    {
        return prefs.toString();
    }

    // ---------- PRIVATE METHODS ----------
    // Contains implementation details of piecewise storage and retrieval

    /**
     * If a node exists in the preferences hierarchy, obtain an instance of
     * PreferencesWrapper containing the node found at the given path.
     *
     * @param key
     *            the path where the preferences node can be found if it exists.
     * @return the connection to the preferences location or the value null.
     * @throws BackingStoreException
     *             if store is unavailable.
     */
    public final PreferencesWrapper childNodeIfExists(String key) throws BackingStoreException
    {
        // Checking first means a read never creates empty nodes.
        return nodeExists(key) ? childNode(key) : null;
    }

    /**
     * Logs a failed retrieval at debug level.
     *
     * @param className
     *            the type its field wants.
     * @param key
     *            the key for that field.
     * @param node
     *            where they wanted it.
     * @param throwable
     *            what error they got.
     * @param object
     *            their default value we assign when at a loss.
     */
    private static void logRetrievalDebug(Class<?> className, String key, PreferencesWrapper node, Throwable throwable, Object object)
    {
        // With a null default the message leaves it out, because toString cannot be called on it.
        if (object == null)
        {
            log.finest("PW_DEBUG_RETRIEVAL_EXCEPTION_NO_DEFAULT", new String[] { className.getName(), key, node.getAbsolutePath(), throwable.getMessage() });
        }
        else
        {
            log.finest("PW_DEBUG_RETRIEVAL_EXCEPTION", new String[] { className.getName(), key, node.getAbsolutePath(), object.toString(), throwable.getMessage() });
        }
    }

    private static BackingStoreException backingStoreError(String key, PreferencesWrapper node, Throwable cause)
    {
        BackingStoreException ex = new BackingStoreException(ResourceBundleWrapper.LOGGING.getString("PW_BACKING_STORE", new String[] { key, node.getAbsolutePath() }));
        if (cause != null)
        {
            ex.initCause(cause);
        }
        return ex;
    }

    private static StoredObjectNotFoundException notFoundError(Class<?> klass, String key, PreferencesWrapper node, Throwable cause)
    {
        StoredObjectNotFoundException ex;
        // The detailed message with type, key and path is built only when fine logging is on.
        // Otherwise a generic message is used and the cause is not attached.
        if (log.isFineEnabled())
        {
            String message = ResourceBundleWrapper.LOGGING.getString("PW_COULD_NOT_FIND", new String[] { klass.getName(), key, node.getAbsolutePath() });
            ex = new StoredObjectNotFoundException(message);
            if (cause != null)
            {
                ex.initCause(cause);
            }
        }
        else
        {
            String message = ResourceBundleWrapper.LOGGING.getString("PW_COULD_NOT_FIND_DEFAULT");
            ex = new StoredObjectNotFoundException(message);
        }
        return ex;
    }

    private static StoredObjectTypeException typeConflictError(Class<?> requestedType, Class<?> storedType, PreferencesWrapper node)
    {
        return new StoredObjectTypeException(ResourceBundleWrapper.LOGGING.getString("PW_STORED_OBJECT_TYPE_CONFLICT",
                new String[] { storedType.getName(), requestedType.getName(), node.getAbsolutePath() }),
                requestedType, storedType, storedType.getName());
    }

    private static StoredObjectTypeException typeMissingError(Class<?> klass, String key, PreferencesWrapper node)
    {
        return new StoredObjectTypeException(ResourceBundleWrapper.LOGGING.getString("PW_STORED_OBJECT_TYPE_MISSING",
                new String[] { klass.getName(), key, node.getAbsolutePath() }),
                klass, null, null);
    }

    private static StoredObjectTypeException typeInvalidError(Class<?> requestedType, String storedTypeName, String key, PreferencesWrapper node, Throwable cause)
    {
        StoredObjectTypeException ex = new StoredObjectTypeException(ResourceBundleWrapper.LOGGING.getString("PW_STORED_OBJECT_TYPE_INVALID",
                new String[] { storedTypeName, requestedType.getName(), key, node.getAbsolutePath() }),
                requestedType, null, storedTypeName);
        if (cause != null)
        {
            ex.initCause(cause);
        }
        return ex;
    }

    private static StoredObjectFormatException invalidValueError(Class<?> klass, String key, PreferencesWrapper node, Throwable cause)
    {
        StoredObjectFormatException ex = new StoredObjectFormatException(ResourceBundleWrapper.LOGGING.getString("PW_INVALID_STORED_OBJECT_INVALID_VALUE",
                new String[] { klass.getName(), key, node.getAbsolutePath() }));
        if (cause != null)
        {
            ex.initCause(cause);
        }
        return ex;
    }

    private static StoredObjectFormatException missingKeyError(Class<?> classType, String key, PreferencesWrapper node)
    {
        return new StoredObjectFormatException(ResourceBundleWrapper.LOGGING.getString("PW_INVALID_STORED_OBJECT_MISSING_KEY",
                new String[] { classType.getName(), key, node.getAbsolutePath() }));
    }

    private static StoredObjectFormatException invalidEnumError(Class<?> klass, String enumConstantName, Throwable cause)
    {
        StoredObjectFormatException ex = new StoredObjectFormatException(ResourceBundleWrapper.LOGGING.getString("PW_INVALID_ENUM_STRING_VALUE",
                new String[] { klass.getName(), enumConstantName }));
        if (cause != null)
        {
            ex.initCause(cause);
        }
        return ex;
    }

    private Object getPrimitiveWrapper(String key, Class<?> primitiveWrapper) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        Objects.requireNonNull(key);
        Objects.requireNonNull(primitiveWrapper);
        if (!isPrimitiveWrapper(primitiveWrapper))
        {
            throw new IllegalArgumentException("Class \"" + primitiveWrapper.getName() + "\" is not a recognized primitive wrapper class.");
        }
        return readPrimitive(key, primitiveWrapper);
    }

    /**
     * Serves both primitive and wrapper classes, since the parser map holds both names. The result
     * is always boxed.
     */
    private final Object readPrimitive(String key, Class<?> primitiveType) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        Objects.requireNonNull(key);
        Objects.requireNonNull(primitiveType);

        if (!hasValue(key))
        {
            throw notFoundError(primitiveType, key, this, null);
        }
        // hasValue read the same key, so a null here means the value vanished between the two
        // reads.
        String rawValue = getRaw(key, null);
        if (rawValue == null)
        {
            // not sure if this can ever be hit, but it would not be legal to
            // cast null to a primitive.
            throw backingStoreError(key, this, null);
        }
        try
        {
            return parsePrimitive(rawValue, primitiveType);
        }
        catch (PrimitiveValueFormatException ex)
        {
            // A parser's PrimitiveValueFormatException becomes a format error naming the key and
            // node.
            throw invalidValueError(primitiveType, key, this, ex);
        }
    }

    final static Object parsePrimitive(String value, Class<?> classType)
    {
        Objects.requireNonNull(value);
        Objects.requireNonNull(classType);
        Function<String, ?> function = stringParsers.get(classType.getName());
        if (function == null)
        {
            throw new IllegalArgumentException("Class \"" + classType.getName() + "\" is not a recognized primitive or primitive-wrapper class.");
        }
        return function.apply(value);
    }

    private final static boolean isPrimitiveWrapper(Class<?> type)
    {
        // Primitives are excluded, so Integer.class counts as a wrapper but int.class does not.
        return !type.isPrimitive() && toPrimitiveClass(type) != null;
    }

    private final static Class<?> toPrimitiveClass(Class<?> klass)
    {
        return klass.isPrimitive() ? klass : primitiveClasses.get(klass);
    }

    private final static boolean isNonEmptyValue(PreferencesWrapper prefs)
    {
        // True when the node has a non-empty class name; a null marker also counts.
        return !"".equals(prefs.getRaw(CLASSNAME_KEY, ""));
    }

    /**
     * This method retrieves the class name of the actual object, plus knowing
     * what class it should be, resolves an inconsistency if they are
     * compatible. The result is the more specific of the two, or an exception
     * if the stored and desired cannot be consolidated.
     *
     * @param prefs
     *            the preferences node.
     * @param desiredClass
     *            the class the caller expects the node to contain.
     * @param required
     *            whether we require a class in the node.
     * @return the class that is the more specific of the stored and desired
     *         ones.
     * @throws BackingStoreException
     *             if the store is unavailable.
     * @throws StoredObjectTypeException
     *             if resolution fails for some reason.
     */
    private final static Class<?> resolveStoredClass(PreferencesWrapper prefs, Class<?> desiredClass, boolean required) throws BackingStoreException, StoredObjectTypeException
    {
        // The outcomes are these. A stored class assignable to desiredClass is returned. A null
        // marker gives null. With no class name, desiredClass is returned if not required, and a
        // type-missing error is thrown if required. An unloadable or unrelated class is a type
        // error.
        if (prefs.hasValue(CLASSNAME_KEY))
        {
            Class<?> storedClass;
            String storedClassName = prefs.getRaw(CLASSNAME_KEY, null);
            if (storedClassName == null)
            {
                throw backingStoreError(CLASSNAME_KEY, prefs, null);
            }
            else if (NULL_MARKER.equals(storedClassName))
            {
                return null;
            }
            else
            {
                try
                {
                    // loadClassByName goes through classAliases, so old class names still load.
                    storedClass = loadClassByName(storedClassName);
                }
                catch (ClassNotFoundException ex)
                {
                    String key = prefs.getName();
                    PreferencesWrapper parent = prefs.parentNode();
                    // The error is reported against the parent, with this node's name as the key,
                    // since the value belongs to that key of the parent.
                    throw typeInvalidError(desiredClass, storedClassName, key, parent, ex);
                }
            }
            if (desiredClass.isAssignableFrom(storedClass))
            {
                return storedClass;
            }
            else
            {
                // if the stored class is not assignable to our desired class,
                // all is lost.
                throw typeConflictError(desiredClass, storedClass, prefs);
            }
        }
        else if (required)
        {
            // reflect the fact that the "value" node
            // is at the *parent* of this node.
            String key = prefs.getName();
            PreferencesWrapper parent = prefs.parentNode();
            throw typeMissingError(desiredClass, key, parent);
        }
        else
        {
            return desiredClass;
        }
    }

    private void putRaw(String key, String value)
    {
        prefs.put(key, value);
    }

    private String getRaw(String key, String defaultValue)
    {
        return prefs.get(key, defaultValue);
    }

    // ///// METHODS FOR SPECIAL CLASSES /////////////////////////////////

    private void putDateValue(Date value)
    {
        // The value is stored as getTime milliseconds and read back through the Long parser in
        // readDateValue.
        prefs.putLong(VALUE_KEY, value.getTime());
    }

    private Date readDateValue(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        try
        {
            Long longTime = (Long) readPrimitive(key, Long.class);
            return new Date(longTime.longValue());
        }
        catch (BackingStoreException ex)
        {
            throw backingStoreError(key, this, ex);
        }
        catch (StoredObjectFormatException ex)
        {
            throw invalidValueError(Date.class, key, this, ex);
        }
        catch (StoredObjectNotFoundException ex)
        {
            throw notFoundError(Date.class, key, this, ex);
        }
    }

    private void putQNameValue(QName value)
    {
        // The value is stored as QName.toString text, which QName.valueOf parses back.
        prefs.put(VALUE_KEY, value.toString());
    }

    private QName readQNameValue(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        if (hasValue(key))
        {
            String qname = getRaw(key, null);
            if (qname == null)
            {
                throw backingStoreError(key, this, null);
            }
            else
            {
                try
                {
                    return QName.valueOf(qname);
                }
                catch (Exception ex)
                {
                    throw invalidValueError(QName.class, key, this, ex);
                }
            }
        }
        throw notFoundError(QName.class, key, this, null);
    }

    private void putUriValue(URI value)
    {
        prefs.put(VALUE_KEY, value.toString());
    }

    private URI readUriValue(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        if (hasValue(key))
        {
            String uri = getRaw(key, null);
            if (uri == null)
            {
                throw backingStoreError(key, this, null);
            }
            else
            {
                try
                {
                    return new URI(uri);
                }
                catch (Exception ex)
                {
                    throw invalidValueError(URI.class, key, this, ex);
                }
            }
        }
        throw notFoundError(URI.class, key, this, null);
    }

    private void putUrlValue(URL value)
    {
        prefs.put(VALUE_KEY, value.toString());
    }

    private URL readUrlValue(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        if (hasValue(key))
        {
            String url = getRaw(key, null);
            if (url == null)
            {
                throw backingStoreError(key, this, null);
            }
            else
            {
                try
                {
                    return new URL(url);
                }
                catch (Exception ex)
                {
                    throw invalidValueError(URL.class, key, this, ex);
                }
            }
        }
        throw notFoundError(URL.class, key, this, null);
    }

    public void putByteArray(String key, byte[] value)
    {
        putByteArray(key, value, 0, value.length);
    }

    /**
     * @param key
     *            the location to store.
     * @param value
     *            the value to store.
     * @param start
     *            the first offset within value to be stored.
     * @param count
     *            the number of bytes to be stored.
     */
    public void putByteArray(String key, byte[] value, int start, int count)
    {
        // An empty range is stored as "", which readByteArrayValue maps to a zero-length array
        // without decoding.
        if (count == 0)
        {
            // special case: empty byte array
            prefs.put(key, "");
        }
        else if (start == 0 && count == value.length)
        {
            // A whole array is encoded directly; a partial range is first copied out.
            prefs.put(key, Base64Codec.encodeChunked(value, 0));
        }
        else
        {
            // Copies count bytes from start. An out-of-range start or count throws from
            // System.arraycopy.
            byte[] newValue = new byte[count];
            System.arraycopy(value, start, newValue, 0, newValue.length);
            prefs.put(key, Base64Codec.encodeChunked(newValue, 0));
        }
    }

    public byte[] readByteArrayValue(String key) throws BackingStoreException, StoredObjectFormatException, StoredObjectNotFoundException
    {
        if (hasValue(key))
        {
            String value = getRaw(key, null);
            if (value == null)
            {
                throw backingStoreError(key, this, null);
            }
            // "" is the empty-array form that putByteArray writes.
            if ("".equals(value))
            {
                return new byte[0];
            }
            else
            {
                try
                {
                    return Base64Codec.decode(value);
                }
                catch (Exception ex)
                {
                    throw invalidValueError(byte[].class, key, this, ex);
                }
            }
        }
        throw notFoundError(byte[].class, key, this, null);
    }

    private boolean hasValue(String childKey)
    {
        // A key with any value, including "", counts as present.
        return prefs.get(childKey, null) != null;
    }

    private void clearNode(PreferencesWrapper prefs, boolean permitFlush)
    {
        synchronized (prefs)
        {
            try
            {
                // nodeExists("") checks this node itself, which may have been removed.
                if (prefs.nodeExists(""))
                {
                    String[] names = prefs.getChildNames();
                    for (String name : names)
                    {
                        try
                        {
                            // A child node named "children" is kept. Every other child node is
                            // removed, and then all keys of this node are cleared.
                            if (!"children".equals(name))
                            {
                                if (prefs.nodeExists(name))
                                {
                                    PreferencesWrapper child = prefs.childNode(name);
                                    child.removeNode(permitFlush);
                                }
                            }
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    prefs.clearAll();
                }
            }
            catch (Exception ex)
            {
                String name = prefs.getAbsolutePath();
                // Failures are logged, not thrown, so the caller goes on writing into a partly
                // cleared node.
                log.warning("Could not clear node: " + name, ex);
            }
        }
    }

    /**
     * Returns whether there are pending changes in the cache.
     *
     * @return whether there are pending changes in the cache
     */
    public boolean hasPendingChanges()
    {
        boolean retVal = false;
        // Only FileSystemPreferences tracks unsaved changes; any other node reports false.
        if (prefs instanceof FileSystemPreferences)
        {
            FileSystemPreferences fsPrefs = (FileSystemPreferences) prefs;
            retVal = fsPrefs.hasUnsavedChanges();
        }
        return retVal;
    }

    /**
     * Flushes pending changes of a file system preferences node.
     */
    public void flushCache()
    {
        // Does nothing for other Preferences implementations.
        if (prefs instanceof FileSystemPreferences)
        {
            FileSystemPreferences fsPrefs = (FileSystemPreferences) prefs;
            fsPrefs.flushToDisk();
        }
    }

    /**
     * Keeps the keys that start with the key prefix or are numeric, sorted by
     * their index.
     *
     * @param keys
     *            the keys to be filtered.
     * @return the actual fully escaped keys as the keystore contains them.
     */
    private static final String[] filterKeys(String[] keys)
    {
        // Example: {"2", "**CLASSNAME**", "10", "key-1", "0"} gives ["0", "key-1", "2", "10"].
        List<String> validKeys = new ArrayList<>();
        for (String key : keys)
        {
            // A key is kept if it has the "key-" prefix or consists only of digits. CLASSNAME_KEY
            // and KEY_TYPE_KEY contain non-digits, so they are always dropped.
            if (key.startsWith(KEY_PREFIX))
            {
                validKeys.add(key);
            }
            else if (!"**CLASSNAME**".equals(key) && isNumeric(key))
            {
                validKeys.add(key);
            }
        }
        validKeys.sort(keyOrder);
        return validKeys.toArray(new String[0]);
    }

    /**
     * Assesses whether key is a numeric string.
     *
     * @param key
     *            the string to be tested.
     * @return <i><b>true</b></i> if every character in the String is numeric,
     *         including for the empty String. <i><b>false</b></i> if the key
     *         is null or a non-numeric character is encountered.
     */
    private static boolean isNumeric(String key)
    {
        // Character.isDigit also accepts digits of other scripts, which Integer.parseInt also
        // reads. The empty string passes.
        if (key == null)
        {
            return false;
        }
        char[] chars = key.toCharArray();
        for (char c : chars)
        {
            if (!Character.isDigit(c))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies default method restriction, namely, that storing objects
     * automatically erases the preferences node.
     *
     * @param key
     *            an encoded representation of the path of the node.
     * @param klass
     *            the class meant to be placed into the node.
     * @return the new node.
     */
    private final PreferencesWrapper createNode(String key, Class<?> klass)
    {
        // Flushing is always permitted here, so clearing old child nodes may schedule a backup.
        return openNode(key, klass, true);
    }

    /**
     * @param key
     *            the node property key.
     * @param theClass
     *            the object's intended type, or null.
     * @param permitFlush
     *            false if backup cannot be triggered.
     * @return the new or retained node.
     */
    private final PreferencesWrapper openNode(String key, Class<?> theClass, boolean permitFlush)
    {
        // Every structured put goes through here, so writing a value always first removes the old
        // child nodes and keys. A list stored with five elements and then with three leaves no
        // stale "3" and "4" entries behind.
        PreferencesWrapper prefs = childNode(key);

        // wipe out the node and its children, then record the stored type.
        clearNode(prefs, permitFlush);
        // The class name is written after clearing, because clearAll would otherwise remove it. A
        // null class becomes NULL_MARKER, and readers return null for such a node.
        prefs.putRaw(CLASSNAME_KEY, theClass == null ? NULL_MARKER : theClass.getName());
        return prefs;
    }

    private static Map<Object, Object> newMapInstance(Class<? extends Map> mapClass)
    {
        try
        {
            return mapClass.newInstance();
        }
        catch (Exception ExcepFun)
        {
            throw new RuntimeException("unexpected exception: " + ExcepFun.getMessage(), ExcepFun);
        }
    }

    private static Collection<Object> newCollectionInstance(Class<? extends Collection> collectionClass)
    {
        try
        {
            return collectionClass.newInstance();
        }
        catch (Exception ExcepFun)
        {
            throw new RuntimeException("unexpected exception: " + ExcepFun.getMessage(), ExcepFun);
        }
    }

    private static final Class<?> loadClassByName(String sourceClassName) throws ClassNotFoundException
    {
        // Aliases are tried before the stored name, so an old name always loads its replacement.
        String replaceClassName = classAliases.get(sourceClassName);
        return Class.forName((replaceClassName == null) ? sourceClassName : replaceClassName);
    }

    /**
     * Comparator imposes an ordering based on the content of numeric indexes
     * that represent the natural numbers within the set {0, 1, 2, . . .}.
     */
    private static final class KeyOrderComparator implements Comparator<String>
    {
        @Override
        public int compare(String left, String right)
        {
            // Stripping "key-" makes "key-3" and "3" compare as the same index.
            left = left.startsWith(KEY_PREFIX) ? left.substring(KEY_PREFIX_LENGTH) : left;
            right = right.startsWith(KEY_PREFIX) ? right.substring(KEY_PREFIX_LENGTH) : right;

            try
            {
                // Numeric comparison gives 0, 1, 2, 10 where string order would give 0, 1, 10, 2.
                // A value that is not a number, or is outside int range, makes both sides compare
                // as strings.
                int lhs = Integer.parseInt(left);
                int rhs = Integer.parseInt(right);

                return DeepObjects.compare(lhs, rhs);
            }

            /*
             * Non-numeric keys are compared as strings.
             */
            catch (NumberFormatException ExcepFun)
            {
                return left.compareTo(right);
            }
        }
    }

    private final static boolean isStoredAs(PreferencesWrapper prefs, Class<?> type) throws BackingStoreException
    {
        /*
         * Without a stored class name the node holds no typed value.
         */
        if (!prefs.hasValue(CLASSNAME_KEY))
        {
            return false;
        }

        String className = prefs.getRaw(CLASSNAME_KEY, null);
        if (className == null)
        {
            throw backingStoreError(CLASSNAME_KEY, prefs, null);
        }
        else if (NULL_MARKER.equals(className))
        {
            // A null marker fits any reference type, so readers enter their typed branch and
            // return null there. It never fits a primitive.
            return !type.isPrimitive();
        }

        Class<?> supplementalClass;
        try
        {
            supplementalClass = loadClassByName(className);
        }
        catch (ClassNotFoundException ex)
        {
            log.finer("Stored class cannot be found: " + className, ex);
            // An unloadable class name counts as not matching, so the caller falls back to a plain
            // value.
            return false;
        }

        // This is also true when the stored class is a subclass of type.
        return type.isAssignableFrom(supplementalClass);
    }

    private final static Object toTypedArray(Object[] objectArray)
    {
        // Assumes a wrapper component type; putPrimitiveWrapperArray checks it before calling.
        Class<?> primitiveClass = toPrimitiveClass(objectArray.getClass().getComponentType());
        Object primitiveArray = Array.newInstance(primitiveClass, objectArray.length);
        for (int i = 0; i < objectArray.length; i++)
        {
            // Array.set unboxes each element, and a null element throws IllegalArgumentException.
            Array.set(primitiveArray, i, objectArray[i]);
        }
        return primitiveArray;
    }
}
