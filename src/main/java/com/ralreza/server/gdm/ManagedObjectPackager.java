package com.ralreza.server.gdm;

import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.WebAdminServer;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.CipherConfiguration;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.management.ImportEvent;
import com.ralreza.server.management.ImportInfo;
import com.ralreza.server.management.LicenseInfo;
import com.ralreza.server.openapi.Message;
import com.ralreza.server.openapi.OpenApiManager;
import com.ralreza.server.openapi.Operation;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.NamespaceStore;
import com.ralreza.server.process.NodeStore;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.repository.PreferencesWrapperException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.server.security.pki.KeyStoreInfo;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.PBECipherUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.SystemInfo;
import com.ralreza.util.DrainingZipInputStream;
import com.ralreza.util.Version;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Utility class used for exporting/importing Gateway state.
 */
public final class ManagedObjectPackager {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    /**
     * When this system property is true, checkVersions returns before comparing versions.
     */
    private static final boolean skipVersionCheck = Boolean.getBoolean("com.ralreza.server.gdm.versionCheck");
    private static final CipherConfiguration cipherConfiguration = CipherConfiguration.FSG_V2;
    private static final char[] secretChars = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'S', 'E',
            'C', 'R', 'E', 'T', '_', 'K', 'E', 'Y', '_', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

    /**
     * The path is the entry's folder inside the archive and always ends with '/'.
     */
    protected static final class PackageEntry {
        public PackageEntry(String entryPath, ManagedObject entryObject) {
            this.entryPath = entryPath;
            this.entryObject = entryObject;
        }

        public String getPath() {
            return entryPath;
        }

        public void setPath(String entryPath) {
            this.entryPath = entryPath;
        }

        public ManagedObject getObject() {
            return entryObject;
        }

        public void setObject(ManagedObject entryObject) {
            this.entryObject = entryObject;
        }

        private String entryPath;
        private ManagedObject entryObject;
    }

    /**
     * Describes what type of import is being performed: whether objects are installed, whether a
     * failed install is rolled back, and whether unpacked objects are logged.
     * <pre><code>
     *          | install | rollback-on-fail | log
     * READONLY |    -    |         -        |  -     cannot rollback
     * ROLLBACK |    +    |         -        |  +     should not foul up again
     * INSTALL  |    +    |         +        |  +     typical
     * </code></pre>
     */
    private enum ImportMode {
        READONLY(false, false, false), ROLLBACK(true, false, true), INSTALL(true, true, true);

        private final boolean _install;
        private final boolean _rollbackOnFailure;
        private final boolean _log;

        ImportMode(boolean install, boolean rollbackOnFailure, boolean log) {
            _install = install;
            _rollbackOnFailure = rollbackOnFailure;
            _log = log;
        }

        public final boolean isInstall() {
            return _install;
        }

        public final boolean isRollbackOnFailure() {
            return _rollbackOnFailure;
        }

        public final boolean isLog() {
            return _log;
        }
    }

    /**
     * Hidden constructor
     */
    private ManagedObjectPackager() {
    }

    /*
     * Returns a clone of the secret key chars
     */
    private static char[] copySecretChars() {
        // A copy is handed out because encryptPackage and runImport blank the array they receive.
        return secretChars.clone();
    }

    /**
     * Get the secret key chars. Part of the encryption key for exported configurations.
     *
     * @return the secret.
     */
    public static char[] getSecretChars() {
        // A copy, so a caller that clears or changes it cannot alter the shared key chars.
        return secretChars.clone();
    }

    /**
     * Read a gateway package archive and return a List of the ManagedObject contained within. No
     * objects are actually imported and the archive file is closed upon read completion and/or
     * failure.
     *
     * @param packageStream the gateway package file
     * @param password      export password
     * @return ImportResult ImportResult containing contents of package archive
     * @throws ManagerException    error reading or decrypting package
     * @throws ValidationException unable to validate package archive
     */
    public static ImportResult readPackage(InputStream packageStream, char[] password) throws ManagerException, ValidationException {
        return runImport(packageStream, password, null, false, ImportMode.READONLY);
    }

    /**
     * Reads the package like {@link #readPackage} and returns the object List as a ManagedObject[].
     *
     * @param packageStream the gateway package file
     * @param password      export password
     * @return ManagedObject[] existent objects from package archive
     * @throws ManagerException    error reading or decrypting package
     * @throws ValidationException unable to validate package archive
     */
    public static ManagedObject[] readObjects(InputStream packageStream, char[] password) throws ManagerException, ValidationException {
        // Password handling is the same as readPackage. The array is blanked on return.
        List<ManagedObject> list = runImport(packageStream, password, null, false, ImportMode.READONLY).getObjects();
        ManagedObject[] objects = new ManagedObject[list.size()];
        list.toArray(objects);
        return objects;
    }

    /**
     * Import Gateway state from a package file.
     *
     * @param packageStream           the package file
     * @param password                the password the package was encrypted with
     * @param assignToAdminDomain     the administration domain to assign to saved objects
     * @param overwriteExistingObjects indicates whether overwritten objects that are no longer
     *                                referenced should be removed after the import
     * @return the ImportResult shared with the import user interface
     *
     * @throws ManagerException    error importing configuration
     * @throws ValidationException unable to validate any objects in package
     */
    public static ImportResult importPackage(InputStream packageStream,
                                             char[] password,
                                             String assignToAdminDomain,
                                             boolean overwriteExistingObjects)
            throws ManagerException, ValidationException {
        return runImport(packageStream, password, assignToAdminDomain, overwriteExistingObjects, ImportMode.INSTALL);
    }

    /**
     * ImportContext collects all pertinent state relevant to the imported package in-scope with
     * runImport method. Encapsulating the data in a context instance prevents complicating args
     * signatures.
     */
    private static final class ImportContext {
        /**
         * A LinkedHashMap keeps the folders in package order for linkNodes.
         */
        private final Map<String, List<ManagedObject>> nodeChildren = new LinkedHashMap<>();
        private final List<ManagedObject> importedObjects = new ArrayList<>();
        private final SessionContext userAccess;
        private final Set<String> allowedDomains;
        private final Map<Class<?>, Boolean> ignoredDependencies;
        private final List<ManagedObject> overwrittenObjects;
        /**
         * Stores per object type. runImport also passes them to removeOrphans and rollbackCreated.
         */
        private final ManagedObjectRegistry adapters;
        private final NamespaceManager namespaces;

        public ImportContext() {
            final AccessManager amgr = AccessManager.getInstance();
            this.userAccess = amgr.getCurrentSession();
            this.allowedDomains = amgr.getAdminDomainNamesFor(2);
            this.ignoredDependencies = new HashMap<>();
            this.overwrittenObjects = new ArrayList<>();
            this.adapters = ManagedObjectRegistry.getInstance();
            this.namespaces = NamespaceManager.getInstance();
        }
    }

    /**
     * @param packageStream    the package file
     * @param password         the password the package was encrypted with
     * @param assignDomain      the administration domain to assign to saved objects
     * @param overwrite indicates
     *                          whether overwritten objects that are no longer referenced should be
     *                          removed after the import
     * @param mode              is the current import running as readonly, rollback, or install
     *
     * @return ImportResult with summary of configuration import
     *
     * @throws ValidationException unable to validate any objects in package
     * @throws ManagerException    unable to import policies into configuration
     */
    private static ImportResult runImport(InputStream packageStream,
                                          char[] password, String assignDomain,
                                          boolean overwrite, ImportMode mode)
            throws ManagerException, ValidationException {
        ImportContext ctx = new ImportContext();
        final String originalUserDomain = AccessSessionUtil.getCurrentDomainName();
        // When this is false, unpacked objects keep the admin domain recorded in the package.
        boolean assignedDomainIsAllowed = ctx.allowedDomains.contains(assignDomain);

        String zipPath = null;
        try (
                BufferedInputStream bufferedIn = new BufferedInputStream(packageStream);
                InputStream zipStream = ConfigurationManager.decryptStream(bufferedIn,
                        password, PbeCipherSource.INSTANCE);
                DrainingZipInputStream in = new DrainingZipInputStream(zipStream);) {

            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // writeZipArchive writes each object's folder entry directly before its object
                // file. zipPath therefore holds the folder of the file that follows, and that
                // folder becomes the node namespace key.
                if (entry.isDirectory()) {
                    zipPath = entry.getName();
                } else {
                    // Each entry is fully buffered in memory before it is deserialized.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        StreamUtils.copy(in, bos);
                    } catch (IOException ioe) {
                        throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGER_FAILED_TO_READ_ENTRY", entry.getName()), ioe);
                    }
                    try {
                        ManagedObject candidate = unpackObject(assignDomain, mode, assignedDomainIsAllowed, bos);
                        if (mode.isInstall()) {
                            importObject(zipPath, candidate, ctx);
                        } else {
                            ctx.importedObjects.add(candidate);
                        }
                    } catch (PreferencesWrapperException | BackingStoreException | InvalidPreferencesFormatException ex) {
                        throw new ManagerException(ex.getMessage(), ex);
                    }
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD"), ex);
        } catch (IOException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof GeneralSecurityException) {
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("CFGMGR_WRONG_PASSWORD"), ex);
            }

            throw new ManagerException(ex.getMessage(), ex);
        } catch (ConfigurationManagerException ex) {
            throw new ManagerException(ex.getMessage(), ex);
        } finally {
            // The caller's password array is blanked here on every path, success or failure, so
            // callers cannot reuse it after any read or import call.
            Arrays.fill(password, ' ');
        }

        // No importable objects were found in the package archive.
        if (ctx.importedObjects.isEmpty()) {
            logger.warning("PACKAGE_NO_POLICIES_TO_IMPORT");
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGE_NO_POLICIES_TO_IMPORT"));
        }

        // Rollback package for restoring the previous state in the event of mid-import errors
        byte[] rollback = null;
        if (mode.isInstall()) {
            // This is set only after storing, linking and orphan removal succeed. A failure while
            // notifying listeners in phase 4 therefore does not trigger a rollback.
            boolean complete = false; // Sentinel value indicates whether all changes have occurred
            try {
                // Disable cascading while the objects are stored
                ManagerBase.setCascadeEnabled(false);

                /* Import phase 1.5
                 * Record the objects about to be overwritten (with their dependencies) so that
                 * they can be restored if the import fails. */
                Map<ManagedObjectDescriptor<ManagedObject>, PackageEntry> mementoPackageMap = null;
                if (mode.isRollbackOnFailure()) {
                    // collectEntries also adds a fresh SystemInfo, a GdmInfo, and the dependencies
                    // of each overwritten object. The rollback package therefore passes the same
                    // system check as a normal package.
                    mementoPackageMap = collectEntries(ctx.overwrittenObjects.toArray(new ManagedObject[]{}), null);
                }

                ArrayList<ManagedObjectDescriptor<? extends ManagedObject>> createdManifest = new ArrayList<>();
                try {
                    // Import phase 2: Store all objects using the adapter for the respective type.
                    importObjects(ctx.importedObjects, ctx.ignoredDependencies, createdManifest);

                    // Import phase 3: Link Nodes and synchronize with process controller.
                    linkNodes(ctx.nodeChildren, createdManifest);

                    // mementoPackageMap is non-null here only because of the isRollbackOnFailure
                    // check. ROLLBACK mode never removes orphans.
                    if (overwrite && mode.isRollbackOnFailure()) {
                        // Import phase 3b: remove previously stored objects that are not part of the
                        // package and no longer have dependents.
                        removeOrphans(ctx, mementoPackageMap);
                    }

                    // All changes have been stored
                    complete = true;

                    // Import phase 4: Notify listeners to trigger appropriate behaviors for loading objects.
                    final WebAdminServer webAdmin = WebAdminServer.getInstance();
                    if (webAdmin.hasImportListeners()) {
                        webAdmin.configurationImported(new ImportEvent(new ImportInfo(), ImportEvent.ImportStage.RELOAD));
                    }
                } finally {
                    // This runs before the outer finally. Objects created by this import are
                    // removed first, and only then are the overwritten originals re-imported from
                    // the rollback bytes.
                    if (!complete && mode.isRollbackOnFailure()) {
                        // The rollback package is encrypted with its own copy of the secret chars,
                        // since encryptPackage also blanks its password. It is built here, before
                        // the created objects are removed, so that the originals can be
                        // re-imported in the outer finally.
                        rollback = encryptPackage(mementoPackageMap, null, copySecretChars());
                        rollbackCreated(ctx.adapters, createdManifest);
                    }
                }

            } catch (ManagerException me) {
                logger.severe("PACKAGER_IMPORT_ERROR", me);
                throw me;
            } finally {
                // Re-enable cascading and restore the caller's admin domain
                ManagerBase.setCascadeEnabled(true);
                // importObjects and linkNodes switch the session to each object's domain. Without
                // this restore, the caller would be left in the last imported object's domain.
                ctx.userAccess.setDomainName(originalUserDomain);

                // On failure, re-import the saved objects as a rollback package
                if (!complete && mode.isRollbackOnFailure() && rollback != null) {
                    logger.warning("PACKAGER_ROLLING_BACK");
                    try (ByteArrayInputStream rollHandle = new ByteArrayInputStream(rollback)) {
                        // A fresh copy of the secret chars is passed because runImport blanks its
                        // password argument; passing the static array itself would blank
                        // secretChars.
                        runImport(rollHandle, copySecretChars(), assignDomain, overwrite, ImportMode.ROLLBACK);
                    } catch (Exception ignoreEx) {
                        // Rollback failures are ignored
                    }
                }
            }
        }

        return new ImportResult(ctx.importedObjects, null);
    }

    private static void removeOrphans(ImportContext ctx, Map<ManagedObjectDescriptor<ManagedObject>,
            PackageEntry> rollbackMap) {
        final DependencyManager mgr = DependencyManager.getInstance();
        final Set<ManagedObjectDescriptor<ManagedObject>> updated = ctx.importedObjects.stream()
                .map(ManagedObjectDescriptor::create)
                .collect(Collectors.toSet());
        // Candidates are the overwritten objects and their dependencies that were not in the
        // imported package. An object is removed only when nothing depends on it any longer.
        rollbackMap.values().stream()
                .map(PackageEntry::getObject)
                .filter(o -> !updated.contains(ManagedObjectDescriptor.create(o)))
                .filter(o -> hasNoDependents(mgr, o))
                .forEach(o -> removeOrphan(ctx.adapters, o));
    }

    /**
     * A removal failure is logged and skipped, so the other orphans are still processed.
     */
    private static void removeOrphan(ManagedObjectRegistry adapters, ManagedObject orphan) {
        final ManagedObjectStore<ManagedObject> adapter = adapters.getStore(ManagedObjectDescriptor.create(orphan));
        try {
            logger.info("PACKAGER_REMOVING_ORPHAN", orphan.getDisplayString());
            adapter.remove(orphan.getReferenceName());
        } catch (ManagerException | DependencyException ex) {
            logger.warning("PACKAGER_FAILED_TO_REMOVE_ORPHAN", orphan.getDisplayString(), ex);
        }
    }

    private static boolean hasNoDependents(DependencyManager mgr, ManagedObject orphan) {
        // GdmInfo, nodes and SystemInfo are never removed as orphans
        if (orphan instanceof GdmInfo || orphan instanceof Node || orphan instanceof SystemInfo) {
            return false;
        }

        return mgr.getDependents(orphan).isEmpty();
    }

    /*
     * Import an object, or store it for later import where necessary
     */
    private static void importObject(String zipPath,
                                     ManagedObject object,
                                     ImportContext ctx) throws ManagerException {
        try {
            ManagerBase.setCascadeEnabled(false);

            // Exact class comparison, so subclasses of SystemInfo or GdmInfo are handled as
            // ordinary objects. The version and keystore check throws before later entries are
            // registered.
            if (SystemInfo.class == object.getClass()) {
                checkSystems(new SystemInfo(), (SystemInfo) object, true);
            } else if (GdmInfo.class == object.getClass()) {
                GdmInfo target = (GdmInfo) object;
                // The ignored classes are only consulted in phase 2, after every entry has been
                // read, so GdmInfo's position in the package does not matter.
                ctx.ignoredDependencies.putAll(target.getDepsToIgnoreCache());
            } else {
                // This throws for a non-default object whose domain the user may not administer,
                // which aborts the whole import before anything is stored.
                checkAccess(ctx.userAccess, ctx.allowedDomains, object);
                registerObject(zipPath, object, ctx);
            }
        } finally {
            ManagerBase.setCascadeEnabled(true);
        }
    }

    /*
     * Deserialize a single exported object from a package entry
     */
    private static ManagedObject unpackObject(String assignDomain, ImportMode mode, boolean validDomainName,
                                              ByteArrayOutputStream in)
            throws IOException, BackingStoreException, InvalidPreferencesFormatException, PreferencesWrapperException {
        final ManagedObject object = ManagedObjectSerializer.deserialize(in.toByteArray());
        if (mode.isLog() && logger.isFineEnabled()) {
            logger.fine("PACKAGER_UNPACKING", ManagedObjectUtil.describeWithName(object));
        }

        // assign the requested domain if the caller may use it; otherwise keep the package's domain
        if (validDomainName && !object.isSystemDefault()) {
            object.setAdminDomain(assignDomain);
        }

        return object;
    }

    /*
     * Queue a package entry for import unless the existing object it would overwrite is locked.
     */
    private static void registerObject(String zipPath, ManagedObject readyObject, ImportContext ctx) throws ManagerException {
        ManagedObject markedForOverwrite;
        // Operation and Message are Node subclasses but are stored through their adapters like
        // ordinary objects. Other nodes are linked later by folder.
        boolean nodeEntry = (readyObject instanceof Node) && !(readyObject instanceof Operation) && !(readyObject instanceof Message);

        if (nodeEntry) {
            List<ManagedObject> nodeList = ctx.nodeChildren.computeIfAbsent(zipPath, val -> new ArrayList<>());
            // Only project nodes are matched against existing nodes. Other nodes are always
            // queued.
            markedForOverwrite = findProjectNode(ctx.namespaces, readyObject);
            if (markedForOverwrite == null || !((ManagedObject)markedForOverwrite).isLocked()) {
                nodeList.add(readyObject);
            }
        } else {
            final ManagedObjectDescriptor<ManagedObject> descriptor = ManagedObjectDescriptor.create(readyObject);
            final ManagedObjectStore<ManagedObject> adapter = ctx.adapters.getStore(descriptor);
            markedForOverwrite = adapter.get(descriptor.getManagedObjectReferenceName());
            // An existing locked object is never replaced. The package copy is dropped without an
            // error.
            if (markedForOverwrite == null || !((ManagedObject)markedForOverwrite).isLocked()) {
                ctx.importedObjects.add(readyObject);
            }
        }

        if (markedForOverwrite != null && !((ManagedObject)markedForOverwrite).isLocked()) {
            // Enqueue update. If the element already exists, the original must be preserved for rollbacks
            ctx.overwrittenObjects.add(markedForOverwrite);
        } else if (logger.isFineEnabled()) {
            logger.fine("PACKAGER_NOT_ALLOWED_TO_BE_OVERWRITTEN", readyObject.getDisplayString());

        }
    }

    /**
     * Check if this caller is permitted to import the given managed object.
     * <p>
     * If the user is not allowed to import it, a log message will be added and the exception thrown.
     *
     * @param caller the caller requesting access
     * @param mo     the imported managed object
     * @throws ManagerException if the caller is not allowed to import the managed object
     */
    private static void checkAccess(SessionContext caller, Set<String> allowedDomains, ManagedObject mo) throws ManagerException {
        final String moDomain = mo.getAdminDomain();
        // Objects with no domain, or system defaults, pass for any caller.
        if (!mo.isSystemDefault() && !StringUtils.isEmpty((CharSequence) moDomain) && !allowedDomains.contains(moDomain)) {
            final String callerId = caller.getUser().getUsername();
            final Object[] msgArgs = {callerId, moDomain};
            logger.fine("PACKAGER_NO_ACCESS", msgArgs);
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGER_NO_ACCESS", msgArgs));
        }
    }

    /*
     * Check if an equivalent project node is present in the NamespaceManager
     * Return null If not present (no overwrite)
     * Return already existing node (overwrite)
     */
    private static ManagedObject findProjectNode(NamespaceManager namespaces, ManagedObject importedObject) {
        if (importedObject instanceof FSProjectNode) {
            final FSProjectNode projNode = (FSProjectNode) importedObject;
            return namespaces.findProjectNode(projNode.getDisplayName(), projNode.getType());
        } else {
            return null;
        }
    }

    /**
     * Removes the objects created during a failed import, in reverse order of creation.
     *
     * @param adapters        registry of the stores for each object type
     * @param createdManifest descriptors of the objects created by the import
     */
    private static void rollbackCreated(ManagedObjectRegistry adapters, List<ManagedObjectDescriptor<? extends ManagedObject>> createdManifest) {
        if (createdManifest != null) {
            // Removal runs from the end of the list. Objects created later, which can depend on
            // earlier ones, are removed first.
            for (int removeParent = createdManifest.size() - 1; removeParent >= 0; removeParent--) {
                final ManagedObjectDescriptor<? extends ManagedObject> stranded = createdManifest.get(removeParent);
                final ManagedObjectStore<ManagedObject> adapter = adapters.getStore((ManagedObjectDescriptor<ManagedObject>) stranded);

                try {
                    String referenceName;
                    Class<? extends ManagedObject> klass = stranded.getManagedObjectClass();
                    if (Node.class.isAssignableFrom(klass)) {
                        if (FSProjectNode.class.isAssignableFrom(klass)) {
                            // The manifest holds a project node's display name rather than its
                            // stored id, so the id is looked up again. A node that is not found
                            // yields null and is skipped by the blank check.
                            final Integer nodeId = NodeStore.findProjectNodeId(
                                    klass.asSubclass(FSProjectNode.class),
                                    stranded.getManagedObjectDisplayName());

                            referenceName = (nodeId == null ? null : nodeId.toString());
                        } else {
                            // only project nodes are recorded as created nodes
                            throw new IllegalStateException("rollback list must not contain non-project node class: " + klass.getName());
                        }
                    } else {
                        referenceName = stranded.getManagedObjectReferenceName();
                    }

                    if (!StringUtils.isBlank(referenceName)) {
                        adapter.remove(referenceName);
                    }
                } catch (DependencyException de) {
                    // Objects that can't be removed because of dependencies are left in place
                } catch (Exception ex) { // includes ManagerException
                    logger.warning("PACKAGER_ROLLBACK_ERROR", stranded.getDisplayString(), ex);
                }
            }
        }
    }

    /**
     * Import the managed objects represented by the list and link the nodes.
     *
     * @param nodeChildren a mapping of a list of managed objects(instances of Some Node type)
     *                     keyed by the managed object's namespace.
     * @throws ManagerException error during import
     */
    private static void linkNodes(Map<String, List<ManagedObject>> nodeChildren,
                                  List<ManagedObjectDescriptor<? extends ManagedObject>> createdManifest) throws ManagerException {
        final Set<String> nodeKeys = nodeChildren.keySet();

        final NodeStore nodeStore = new NodeStore();
        // store each node under its parent, acting in the node's admin domain
        final SessionContext nodeCreator = AccessManager.getInstance().getCurrentSession();
        // Keys iterate in the order their folders first appeared in the package. A dependency is
        // written after its dependent under a deeper path, so a folder's node is normally stored
        // before nodes in its subfolders.
        for (String namespace : nodeKeys) {
            List<ManagedObject> importedNodes = nodeChildren.get(namespace);
            Node parent = findParentNode(namespace, nodeChildren);

            for (final ManagedObject mo : importedNodes) {
                Node importedNode = (Node) mo;
                // The session domain changes for every node. runImport restores the caller's
                // domain afterwards.
                nodeCreator.setDomainName(importedNode.getAdminDomain());

                if (importedNode instanceof FSProjectNode) {
                    // Checked before storeNode, so only project nodes that did not exist before
                    // are recorded for rollback.
                    if (nodeStore.findExisting(importedNode) == null) {
                        createdManifest.add(ManagedObjectDescriptor.create(importedNode));
                    }
                }
                try {
                    nodeStore.storeNode(parent, importedNode);
                } catch (Exception ex) {
                    throw new ManagerException(ex.getMessage(), ex);
                }
            }
        }

        // update all the WSDL nodes in the node manager
        final NamespaceManager nm = NamespaceManager.getInstance();
        // All WSDL project nodes are resynchronized, not only the imported ones.
        for (FSWsdlProjectNode wsdlNode : nm.getWsdlProjectNodes(false)) {
            NamespaceStore.syncAggregateWsdl(wsdlNode, nm);
        }

        final OpenApiManager openApi = OpenApiManager.getInstance();
        openApi.refreshAll();
    }

    /**
     * The namespace must be non-empty and end with '/'. For example, "a/b/c/" becomes "a/b/c", the
     * last '/' is at 3, and the parent key is "a/b/". For "a/" there is no '/' left, so the result
     * is null. The first node queued under the parent folder is used as the parent.
     */
    private static Node findParentNode(String namespace, Map<String, List<ManagedObject>> folders) {
        Node parent = null;
        namespace = namespace.substring(0, namespace.length() - 1);

        int i = namespace.lastIndexOf('/');
        if (i > 0) {
            final List<ManagedObject> potentialParents = folders.get(namespace.substring(0, i) + "/");
            if (potentialParents != null && !potentialParents.isEmpty()) {
                parent = (Node) potentialParents.get(0);
            }
        }
        return parent;
    }

    /**
     * Loop through list and import all managed objects. Starting from the last one because
     * dependencies are packaged after the objects that use them.
     * <p>
     * The session switches to the admin domain of each object, skipping objects with an admin domain
     * for which the user doesn't have access.
     *
     * @param objectsToImport the set of objects to import.
     * @param depsToIgnore    dependency classes to ignore, from the package's GdmInfo
     * @throws ManagerException error importing an object.
     */
    private static void importObjects(List<ManagedObject> objectsToImport, Map<Class<?>, Boolean> depsToIgnore,
                                      List<ManagedObjectDescriptor<? extends ManagedObject>> createdManifest)
            throws ManagerException, ValidationException {

        final AccessManager amgr = AccessManager.getInstance();

        final boolean skipCheck = amgr.isCurrentUserSuperUser();
        final Set<String> accessibleDomains = amgr.getAdminDomainNamesFor(2);
        final SessionContext domainSwitcher = amgr.getCurrentSession();

        // The list is walked backwards so that dependencies are saved before the objects that use
        // them.
        for (int i = objectsToImport.size() - 1; i >= 0; i--) {
            final ManagedObject mo = objectsToImport.get(i);
            // Non-super users silently skip system defaults instead of failing.
            if (!skipCheck && mo.isSystemDefault()) {
                // only super users import system defaults from packages
                continue;
            }

            final String domainName = mo.getAdminDomain();
            final boolean canAccess = accessibleDomains.contains(domainName);
            // Objects with an empty domain are saved in whatever domain the session was last
            // switched to. Non-default objects with an inaccessible domain were already rejected
            // by checkAccess, so this skip mainly affects system defaults imported by a super
            // user.
            if (canAccess) {
                domainSwitcher.setDomainName(domainName);
            }

            if (canAccess || StringUtils.isEmpty((CharSequence) domainName)) {
                importSingleObject(mo, depsToIgnore, createdManifest);
            }
        }

    }

    private static <T extends ManagedObject> void importSingleObject(T mo, Map<Class<?>, Boolean> depsToIgnore,
                                                                     List<ManagedObjectDescriptor<? extends ManagedObject>> createdManifest)
            throws ManagerException, ValidationException {
        final ManagedObjectRegistry mor = ManagedObjectRegistry.getInstance();
        final ManagedObjectDescriptor<T> desc = ManagedObjectDescriptor.create(mo);
        final String refName = desc.getManagedObjectReferenceName();
        final ManagedObjectStore<T> mgr = mor.getStore(desc);

        if (mgr == null) {
            final String objDisplay = desc.getDisplayString();
            logger.error("PACKAGER_FAILED_TO_FIND_ADAPTER", objDisplay);
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGER_FAILED_TO_FIND_ADAPTER", objDisplay));
        }

        if (shouldImport(depsToIgnore, mgr, refName, mo)) {
            // Existence is checked before the save, so only newly created objects are recorded in
            // the manifest for rollback.
            if (mgr.get(refName) == null) {
                createdManifest.add(desc);
            }
            mgr.save(mo);
        }
    }

    /**
     * @throws com.ralreza.server.ManagerException if the key stores are incompatible
     *
     */
    private static void checkKeyStores(KeyStoreInfo current, KeyStoreInfo imported) throws ManagerException {
        // An HSM-enabled system accepts any imported keystore type.
        if (!(current.canImport(imported) || PKIManager.isHsmEnabled())) {
            // Not the same keystore backend so cannot import.
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGER_INCOMPATIBLE_SYSTEMS",
                    new Object[]{imported.getType(), current.getType()}));
        }
    }

    /**
     * Checks that the current system can import resources exported on the specified system.
     *
     * @param currentSystem
     * @param importedSystem the system the objects are being imported from.
     * @throws ManagerException if the system can't import the specified resources
     */
    public static void checkSystems(SystemInfo currentSystem, SystemInfo importedSystem, boolean logSuccessInfo) throws ManagerException {

        final Version currentVersion = new Version(currentSystem.getVersionString());
        final Version importedVersion = new Version(importedSystem.getVersionString());

        checkVersions(currentVersion, importedVersion, logSuccessInfo);
        checkKeyStores(currentSystem.getKeyStoreInfo(), importedSystem.getKeyStoreInfo());
    }

    /*
     * This method is separated from checkSystems to allow for easier unit testing
     */
    static void checkVersions(Version currentVersion, Version importedVersion, boolean logSuccessInfo) throws ManagerException {

        // Log the imported version to help correlate import/export information on two different systems
        if (logSuccessInfo) {
            logger.info("PACKAGER_IMPORTING_FSG", importedVersion.getVersion());
        }

        // Version checking can be suppressed by a system property.
        boolean skipVersionCheckingBySystemProperty = skipVersionCheck;

        // Skip version checking altogether if in unrestricted mode.
        if (skipVersionCheckingBySystemProperty || LicenseInfo.isUnrestricted()) {
            return;
        }

        // The major/minor version of the imported package must not be newer than this system's.
        boolean hasNewerMajorMinorVersion = importedVersion.compareMajorAndMinorTo(currentVersion) > 0;
        if (hasNewerMajorMinorVersion) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGER_FSG_VERSION_NEWER",
                    new Object[]{importedVersion.getVersion(), currentVersion.getVersion()}));
        }

        // Check that the imported system has a supported version.
        Version oldestRevSupported = Version.SUPPORTED_CONFIG_VERSION;
        if (importedVersion.compareTo(oldestRevSupported) < 0) {
            throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGER_FSG_VERSION_UNSUPPORTED",
                    new Object[]{importedVersion.getVersion(), oldestRevSupported.getVersion()}));
        }
    }

    /**
     * Export a package containing the specified objects and their dependencies.
     * <p>
     * If a certain
     * type of object is not to be included in the package it _must_ not be in the list of objects to
     * be exported.
     *
     * @param objects            the objects to export.
     * @param defaultMachinePolicy the ManagedMachinePolicy instance to
     *                           use as the default.
     * @param password           the password to encrypt the package with.
     * @return the package.
     * @throws ManagerException if error marshaling a configuration object.
     */
    public static byte[] createPackage(ManagedObject[] objects, ManagedMachinePolicy defaultMachinePolicy, char[] password) throws ManagerException {
        return buildPackage(objects, defaultMachinePolicy, password);
    }

    /**
     * Export a package containing the specified objects and their dependencies.
     *
     * @param objects       the objects to export.
     * @param defaultMdp    the ManagedMachinePolicy instance to use as the default MDP for agents.
     * @param password      the password to encrypt the package with.
     * @return the package.
     * @throws ManagerException error marshaling a configuration object.
     */
    private static byte[] buildPackage(ManagedObject[] objects, ManagedMachinePolicy defaultMdp, char[] password) throws ManagerException {

        if (logger.isInfoEnabled()) {
            if (defaultMdp == null)
                logger.fine("PACKAGER_CREATING_PACKAGE");
            else
                logger.info("PACKAGER_CREATING_PACKAGE_WITH_AGENT", defaultMdp.getDisplayString());
        }

        Map<ManagedObjectDescriptor<ManagedObject>, PackageEntry> packageEntries = collectEntries(objects, defaultMdp);

        return encryptPackage(packageEntries, defaultMdp, password);
    }

    /**
     * Retrieve dependencies and build package entries for export
     * @param objects source objects selected for export
     * @param defaultMdp default agent policy recorded in the GdmInfo entry
     * @return an ordered map of the selected dependency-packed objects for export
     * @throws ManagerException
     */
    private static Map<ManagedObjectDescriptor<ManagedObject>, PackageEntry> collectEntries(ManagedObject[] objects, ManagedMachinePolicy defaultMdp) throws ManagerException {
        // using a LinkedHashMap so we iterate over the packages in the order they were added
        LinkedHashMap<ManagedObjectDescriptor<ManagedObject>, PackageEntry> packageEntries = new LinkedHashMap<>();
        // Top-level entries get folder paths of the form "name/".
        final String rootPath = "";
        try {
            // always add SystemInfo at the root
            addWithDependencies(rootPath, new SystemInfo(), packageEntries);
            addWithDependencies(rootPath, new GdmInfo(defaultMdp), packageEntries);

            for (ManagedObject obj : objects) {
                String path = rootPath;
                addWithDependencies(path, obj, packageEntries);
            }

            return packageEntries;
        } catch (BackingStoreException e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }

    /**
     * Take the sorted entry map and encrypt it into a binary archive
     * @param entries list of package components
     * @param defaultMdp default agent policy
     * @param password from user input
     * @return export file as a byte array
     * @throws ManagerException
     */
    private static byte[] encryptPackage(Map<ManagedObjectDescriptor<ManagedObject>,PackageEntry> entries, ManagedMachinePolicy defaultMdp, char[] password) throws ManagerException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            ConfigurationManager.CipherStreamFactory encodedSource;
            encodedSource = createSource -> writeZipArchive(entries, defaultMdp, createSource);

            // The zip produced by writeZipArchive is already encrypted with the cipher that
            // writeEncrypted creates from this password.
            ConfigurationManager.writeEncrypted(false, bos, password, cipherConfiguration, PbeCipherSource.INSTANCE, encodedSource);
            return bos.toByteArray();
        } catch (Exception je) {
            throw new ManagerException(je.getMessage(), je);
        } finally {
            // This also blanks the secret-char copies used for rollback packages.
            Arrays.fill(password, ' ');
        }
    }

    /**
     * Write each package entry as a folder and a serialized object into a zip archive encrypted
     * with the given cipher.
     */
    private static InputStream writeZipArchive(Map<ManagedObjectDescriptor<ManagedObject>, PackageEntry> packageEntries,
                                               ManagedMachinePolicy defaultMdp, Cipher createSource) throws Exception {
        // The archive bytes are read only after the try block closes the streams. That close
        // writes the zip directory and the final cipher block.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (
                BufferedOutputStream raw = new BufferedOutputStream(archive);
                CipherOutputStream scope = new CipherOutputStream(raw, createSource);
                ZipOutputStream zipOut = new ZipOutputStream(scope);
        ) {
            zipOut.setMethod(ZipEntry.DEFLATED);
            List<String> pathList = new ArrayList<>();
            for (PackageEntry pkgEntry : packageEntries.values()) {
                String entryPath = pkgEntry.getPath();
                ManagedObject entryObj = pkgEntry.getObject();

                // Make the folder path unique within the archive
                String tmpPath = entryPath;
                // Each attempt is built from the original path. For example, if "x/" is taken the
                // next is "x/1/", then "x/2/".
                for (int i = 1; pathList.contains(tmpPath); i++) {
                    tmpPath = entryPath + i + "/";
                }
                entryPath = tmpPath;

                pathList.add(entryPath);
                zipOut.putNextEntry(new ZipEntry(entryPath));
                if (logger.isFineEnabled())
                    logger.fine("PACKAGER_PACKAGING", ManagedObjectUtil.describeWithName(entryObj));

                zipOut.putNextEntry(new ZipEntry(entryPath + entryObj.getReferenceName() + ".xml"));
                zipOut.write(ManagedObjectSerializer.serialize(entryObj, defaultMdp));
            }
        }
        // InputStream wrapped around the completed archive bytes
        return new BufferedInputStream(new ByteArrayInputStream(archive.toByteArray()));
    }

    /*
     * Add a ManagedObject as a Zip entry.
     * Query for dependencies and add those as Zip entries as well.
     */
    private static void addWithDependencies(String parentPath, ManagedObject obj, Map<ManagedObjectDescriptor<ManagedObject>,
            PackageEntry> packageEntries) throws ManagerException, BackingStoreException {
        // A dependency folder nests under its dependent's folder, for example "a/b/".
        String entryPath = parentPath + obj.getReferenceName() + "/";
        ManagedObjectDescriptor<ManagedObject> objDesc = ManagedObjectDescriptor.create(obj);
        // In case of duplicate (like a dependency cycle), the entry is moved to the end with the latest path.
        packageEntries.remove(objDesc);
        packageEntries.put(objDesc, new PackageEntry(entryPath, obj));
        try {
            Set<ManagedObjectDescriptor<?>> deps = ManagedObjectUtil.getDependencies((Object) obj);
            collectDependencies(entryPath, deps, packageEntries);
        } catch (ManagerException me) {
            // A ManagerException without a cause is rewrapped with a message naming the object.
            // One that has a cause is rethrown unchanged.
            if (me.getCause() == null) {
                logger.warning("PACKAGER_FAILED_TO_HANDLE_DEPENDENCY", ManagedObjectUtil.describeWithName(obj), me);
                throw new ManagerException(ResourceBundleWrapper.LOGGING.getString("PACKAGER_FAILED_TO_HANDLE_DEPENDENCY", ManagedObjectUtil.describeWithName(obj)), me);
            } else {
                throw me;
            }
        }
    }

    /*
     * Iterate over a set of dependencies and add them to the provided map of entries
     */
    private static void collectDependencies(String entryPath,
                                            Set<ManagedObjectDescriptor<?>> deps,
                                            Map<ManagedObjectDescriptor<ManagedObject>, PackageEntry> packageEntries)
            throws ManagerException, BackingStoreException {
        ManagedObject moDep;
        for (ManagedObjectDescriptor<?> desc : deps) {
            // Global variable references are never packaged.
            if (GlobalVariables.isVariableReference(desc.getManagedObjectReferenceName())) {
                continue;
            }
            if (packageEntries.containsKey(desc)) {
                // An entry whose folder encloses this path is still being added further up the
                // chain, so it is left in place.
                if (entryPath.startsWith(packageEntries.get(desc).getPath())) {
                    continue;
                }
                // Any other entry already in the map is taken out here and, unless it is a domain
                // policy, re-added at the end under this deeper path.
                moDep = packageEntries.remove(desc).getObject();
                // remove and re-add to the end
            } else {
                moDep = ManagedObjectUtil.findManagedObject(desc, true);
            }
            if (!isDomainPolicy(moDep)) {
                // Don't add Domain Policy Assertions as dependencies.
                addWithDependencies(entryPath, moDep, packageEntries);
            }
        }
    }

    /*
     * Determine if a domain policy - used to prevent Domain Policy Assertions from being exported separately.
     * @return true if moDep is a domain policy otherwise false
     */
    private static boolean isDomainPolicy(final ManagedObject moDep) {
        return moDep instanceof DomainPolicy;
    }

    /**
     * Cipher provider creating PBE ciphers from the password and a fixed salt taken from the
     * secret chars.
     */
    private static final class PbeCipherSource implements ConfigurationManager.CipherProvider {

        /**
         * The salt is the first eight secret chars, each cast to a byte. It is fixed, so the same
         * password yields the same key on every system. Changing secretChars makes existing
         * packages unreadable.
         */
        private static final int SALT_LENGTH = 8;
        private static final byte[] salt = new byte[SALT_LENGTH];

        static {
            // This relies on secretChars being initialized in the outer class before this nested
            // class loads.
            for (int index = 0; index < salt.length; index++) {
                salt[index] = (byte) secretChars[index];
            }
        }

        public static final PbeCipherSource INSTANCE = new PbeCipherSource();

        @Override
        public Cipher createEncryptCipher(char[] password) throws GeneralSecurityException {
            return PBECipherUtil.createPbeCipher(password, salt, PBECipherUtil.CipherMode.ENCRYPT);
        }

        @Override
        public Cipher createDecryptCipher(char[] password) throws GeneralSecurityException {
            return PBECipherUtil.createPbeCipher(password, salt, PBECipherUtil.CipherMode.DECRYPT);
        }
    }

    /**
     * Returns false if the object's class is marked as an ignored dependency in the package and an
     * object with the same name already exists.
     */
    private static boolean shouldImport(Map<Class<?>, Boolean> ignoredDepsFromPackage,
                                        ManagedObjectStore<?> adapter,
                                        String objectDisplayName,
                                        ManagedObject currentChild) throws ManagerException {
        // An object whose class matches an ignored-dependency entry set to true is imported only
        // when no object with the same name exists. The first matching class with true decides,
        // and entries set to false are passed over.
        boolean doImport = true;

        if (ignoredDepsFromPackage != null && !ignoredDepsFromPackage.isEmpty()) {
            Set<Class<?>> keys = ignoredDepsFromPackage.keySet();
            Class<?> klass = currentChild.getClass();
            for (Class<?> sourceChildKey : keys) {
                if (sourceChildKey.isAssignableFrom(klass)) {
                    if (ignoredDepsFromPackage.containsKey(sourceChildKey)) {
                        if (ignoredDepsFromPackage.get(sourceChildKey)) {
                            doImport = (adapter.get(objectDisplayName) == null);
                            break;
                        }
                    }
                }
            }
        }
        return doImport;
    }

}
