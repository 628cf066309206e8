package com.ralreza.server.listener.nfs;

import com.cloudera.hadoop.hdfs.nfs.nfs4.NFS4Exception;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.mime.ByteArrayContent;
import com.ralreza.server.listener.mime.FileBackedStream;
import com.ralreza.server.listener.mime.LazyInputStream;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.hadoop.fs.BufferedFSInputStream;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * The Class NfsFileSystem provides a hadoop-style file system view of the remote store for NFS clients.
 */
public final class NfsFileSystem
{
    /** The logger. */
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /** Maximum number of entries per listing page. */
    private static final int PAGE_SIZE = 1000;

    /** conf key: sets the buffer directory. */
    public static final String BUFFER_DIR_KEY = "sentry.buffer.dir";

    /** conf key: sets reported block size. */
    public static final String BLOCK_SIZE_KEY = "sentry.block.size";

    /** Default NFS block size. */
    private static final long DEFAULT_BLOCK_SIZE = BinaryDataUnit.MEGABYTES.toBytes(64);

    public static final long SMALL_BUFFER_SIZE = BinaryDataUnit.MEGABYTES.toBytes(4);

    public static final long READ_BUFFER_SIZE = BinaryDataUnit.MEGABYTES.toBytes(4);

    private static final String TEMP_PREFIX = "nfs";

    private static final String TEMP_SUFFIX = ".bin";

    /** The resource meter name. */
    private static final String SERVICE_NAME = "nfs";

    /** The "owner" of files in this filesystem. */
    private static final String OWNER = "nobody";

    /**
     * Every folder reports full access; setPermission and setOwner do nothing, so clients always
     * see these values.
     */
    private static final FsPermission DIR_PERMISSION = new FsPermission((short) 0777);

    private static final FsPermission FILE_PERMISSION = new FsPermission((short) 0777);

    /**
     * SimpleDateFormat keeps internal state between calls, so this shared instance must only be
     * used while holding its monitor, as getFileStatus does.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static
    {
        // The pattern prints a literal 'Z', so the zone has to be UTC for that suffix to be true.
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Remote filesystem opaque store. */
    private RemoteFileAccess store;

    /** Filesystem URI, as reported to clients. */
    private URI baseUri;

    /** The working directory for resolving relative paths. */
    private Path workingDirectory;

    /** Configuration access. */
    private NfsConfiguration conf;

    /**
     * Instantiates a new instance.
     */
    public NfsFileSystem()
    {
    }

    /**
     * Gets the scheme name.
     * 
     * @return the scheme name
     */
    public String getSchemeName()
    {
        return "sentry";
    }

    /**
     * Gets the conf.
     * 
     * @return the conf
     */
    public NfsConfiguration getConf()
    {
        return conf;
    }

    /**
     * Sets the conf.
     * 
     * @param conf the new conf
     */
    public void setConf(NfsConfiguration conf)
    {
        this.conf = conf;
    }

    /**
     * Initialize.
     * 
     * @param uri the uri
     * @param conf the conf
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void initialize(URI uri, NfsConfiguration conf) throws IOException
    {
        // conf must be set before the store is created, because getServices reads the listener
        // from it.
        setConf(conf);

        // An existing store is kept, so a second initialize only resets the URI and the working
        // directory.
        if (store == null)
        {
            store = RemoteFileAccess.create(getServices());
        }

        baseUri = URI.create(uri.getScheme() + "://" + uri.getAuthority());
        workingDirectory = new Path("/");
    }

    /**
     * Path string.
     * 
     * @param path the path
     * @return the string
     */
    private static String pathString(Path path)
    {
        // Only the path part of the URI is used, so a Path's scheme and authority are dropped and
        // every path resolves against this store.
        return path.toUri().getPath();
    }

    /**
     * To path.
     * 
     * @param s the s
     * @return the path
     */
    private static Path toPath(String s)
    {
        return new Path(s);
    }

    /**
     * Not supported.
     * 
     * @param path the path
     * @return the output stream
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NFS4Exception always, NFS4ERR_NOTSUPP
     */
    public OutputStream append(Path path) throws IOException, NFS4Exception
    {
        // Append is never supported; a client has to rewrite the whole file through create.
        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_APPEND_NOT_SUPPORTED");
        }
        // NFS4ERR_NOTSUPP
        throw new NFS4Exception(10004);
    }

    /**
     * Buffers data in a temp file. The "real" put does not happen until the
     * stream is closed.
     * 
     * @param path the target path
     * @param overwrite overwrite destination. Not used, we always overwrite.
     * @return TempFileOutputStream
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NFS4Exception NFS4ERR_ISDIR if the path is a folder path
     */
    public TempFileOutputStream create(Path path, boolean overwrite) throws IOException, NFS4Exception
    {
        final String name = pathString(path);
        // Names in the store's folder-marker form cannot be written as files.
        if (store.isFolderPath(name))
        {
            // NFS4ERR_ISDIR
            throw new NFS4Exception(21);
        }

        // When nothing exists at the path, createFolder is called with false before the buffer is
        // handed out.
        if (exists(path) == false)
        {
            store.createFolder(name, false);
        }

        // Nothing reaches the store until the returned stream is closed or committed. The
        // overwrite flag is ignored and an existing file is replaced.
        return new TempFileOutputStream(name);
    }

    /**
     * Delete the file or directory.
     * 
     * @param path the path
     * @param recursive the recursive
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NFS4Exception NFS4ERR_NOTEMPTY if not recursive and the folder is not empty
     */
    public boolean delete(Path path, boolean recursive) throws IOException, NFS4Exception
    {
        final String name = pathString(path);

        FileStatus status;
        // A missing path returns false rather than failing, so deleting the same path twice is
        // harmless.
        try
        {
            // throws if missing
            status = getFileStatus(path);
        }
        catch (FileNotFoundException fnf)
        {
            return false;
        }

        // The emptiness check lists direct children only; with recursive false, any child, file or
        // folder, fails the call.
        if (status.isDirectory())
        {
            // fail if not recursive and folder is not empty
            if (!recursive && listStatus(path).length > 0)
            {
                if (LOG.isFineEnabled())
                {
                    LOG.fine("NFS_DELETE_NOT_EMPTY", name);
                }

                // NFS4ERR_NOTEMPTY
                throw new NFS4Exception(66);
            }

            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_DELETE_DIR", name);
            }

            // purge folder contents
            String scanFrom = null;
            // Listing with the recursive flag set removes nested entries page by page, until
            // getNextMarker returns null.
            do
            {
                final ListingPage page = store.list(name, PAGE_SIZE, scanFrom, true);
                for (ListingEntry entry : page.getEntries())
                {
                    store.delete(entry.getPath(), false);
                }
                scanFrom = page.getNextMarker();
            }
            // until EOF
            while (scanFrom != null);

            // "marker" for folder deletion
            //
            try
            {
                // The folder marker goes last. A folder without a marker is still deleted, so
                // FileNotFoundException is ignored.
                store.delete(name, true);
            }
            catch (FileNotFoundException e)
            {
                // ignore non-existant marker
            }
        }
        else
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_DELETE_FILE", name);
            }

            store.delete(name, false);
        }

        return true;
    }

    /**
     * Gets the file status.
     * 
     * @param path the path
     * @return the file status
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public FileStatus getFileStatus(Path path) throws IOException
    {
        final String name = pathString(path);
        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_FILE_STATUS", name);
        }

        // The root has no store entry and is synthesized here; an empty path also counts as root.
        if (name.isEmpty() || name.equals("/"))
        {
            return rootStatus(path);
        }

        // Folder-marker names are never exposed to clients and always report as not found.
        if (store.isFolderPath(name))
        {
            // hiding subfolder
            throw notFound(name);
        }

        // Try folder entry, then file entry
        ListingEntry status = store.getFileStatus(name, true);
        // The folder lookup runs first, so a name that exists both as folder and as file reports
        // as a folder.
        if (status != null)
        {
            // folder found, return it
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_STATUS_DIR", name);
            }
            return toDirStatus(status, path);
        }

        status = store.getFileStatus(name, false);
        if (status != null)
        {
            // file found, return it
            if (LOG.isFineEnabled())
            {
                final String time;
                // Locks the shared formatter, which is not safe for concurrent use.
                synchronized (TIMESTAMP_FORMAT)
                {
                    time = TIMESTAMP_FORMAT.format(new Date(status.getLastModified()));
                }

                LOG.fine("NFS_STATUS_FILE", new Object[] { name, Long.toString(status.getLength()), time });
            }

            return toFileStatus(status, path);
        }

        throw notFound(name);
    }

    /**
     * Exists.
     * 
     * @param path the path
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public boolean exists(Path path) throws IOException
    {
        try
        {
            // getFileStatus either returns a new status or throws, so only FileNotFoundException
            // means absent. Other IOExceptions propagate.
            return getFileStatus(path) != null;
        }
        catch (FileNotFoundException fnf)
        {
            // ignored
        }
        return false;
    }

    /**
     * Gets the uri.
     * 
     * @return the uri
     */
    public URI getUri()
    {
        return baseUri;
    }

    /**
     * List status.
     * 
     * @param path the path
     * @return the file status[]
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public FileStatus[] listStatus(Path path) throws IOException
    {
        final String name = pathString(path);
        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_LIST", name);
        }

        // throws if unmatched
        final FileStatus status = getFileStatus(path);

        // A file path lists as a one-element array holding its own status.
        if (!status.isDirectory())
        {
            // single file match, return it
            return new FileStatus[] { status };
        }

        // unique paths
        final Set<FileStatus> set = new TreeSet<FileStatus>();

        // iterate results
        String scanFrom = null;
        // The TreeSet orders by FileStatus comparison, which compares paths. An entry seen on more
        // than one page therefore appears once, and the result is sorted.
        do
        {
            final ListingPage page = store.list(name, PAGE_SIZE, scanFrom, false);
            for (ListingEntry entry : page.getEntries())
            {
                final String entryPath = entry.getPath();
                if (store.isFolderPath(entryPath))
                {
                    // Folder entries carry the marker suffix; it is stripped so clients see the
                    // plain folder path.
                    set.add(toDirStatus(entry, toPath(store.stripSuffix(entryPath))));
                }
                else
                {
                    set.add(toFileStatus(entry, toPath(entryPath)));
                }
            }
            scanFrom = page.getNextMarker();
        }
        // until EOF
        while (scanFrom != null);

        if (LOG.isFineEnabled())
        {
            final StringBuilder sb = new StringBuilder();
            for (FileStatus stat : set)
            {
                if (sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(pathString(stat.getPath()));
            }

            LOG.fine("NFS_LIST_RESULT", new Object[] { name, sb.toString() });
        }

        return set.toArray(new FileStatus[set.size()]);
    }

    /**
     * To file status.
     * 
     * @param stat the stat
     * @param path the path
     * @return the file status
     */
    private FileStatus toFileStatus(ListingEntry stat, Path path)
    {
        // Replication is fixed at 1, the group is null and the access time is the time of the
        // call.
        return new FileStatus(stat.getLength(), false, 1, getDefaultBlockSize(path), stat.getLastModified(),
                System.currentTimeMillis(), FILE_PERMISSION, OWNER, null, path);
    }

    /**
     * To DIR status.
     * 
     * @param stat the stat
     * @param path the path
     * @return the file status
     */
    private FileStatus toDirStatus(ListingEntry stat, Path path)
    {
        return new FileStatus(stat.getLength(), true, 1, getDefaultBlockSize(path), stat.getLastModified(),
                System.currentTimeMillis(), DIR_PERMISSION, OWNER, null, path);
    }

    /**
     * Root status.
     * 
     * @param path the path
     * @return the file status
     */
    private FileStatus rootStatus(Path path)
    {
        // The root reports zero length, zero block size and zero modification time.
        return new FileStatus(0, true, 1, 0, 0, System.currentTimeMillis(), DIR_PERMISSION, OWNER, null, path);
    }

    /**
     * Mkdirs. Creates the path and all its parents as folders.
     * 
     * @param path the path
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NFS4Exception NFS4ERR_EXIST if a path component is a file
     */
    public boolean mkdirs(Path path) throws IOException, NFS4Exception
    {
        final List<Path> paths = new ArrayList<Path>();
        Path parent = path;

        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_MKDIR", pathString(path));
        }

        // build reversed path list
        do
        {
            // add(0, …) puts each parent in front, so /a/b yields [/, /a, /a/b] and folders are
            // created from the root down.
            paths.add(0, parent);
            parent = parent.getParent();
        }
        while (parent != null);

        // create folders, root to leaf
        boolean created = true;
        for (Path folder : paths)
        {
            // createDirectory returns true or throws, so created stays true. A file anywhere on
            // the path ends the loop with NFS4ERR_EXIST, and the folders created before it stay in
            // place.
            created &= createDirectory(folder);
        }

        return created;
    }

    /**
     * creates path as a folder, fails if there is an existing file.
     * 
     * @param path the path
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NFS4Exception NFS4ERR_EXIST if the path is a file
     */
    private boolean createDirectory(Path path) throws IOException, NFS4Exception
    {
        final String name = pathString(path);
        try
        {
            // An existing folder, the root included, counts as success without touching the store.
            if (getFileStatus(path).isFile())
            {
                if (LOG.isFineEnabled())
                {
                    LOG.fine("NFS_FILE_EXISTS", name);
                }

                // NFS4ERR_EXIST
                throw new NFS4Exception(17);
            }
            // FOLDER_EXISTS
            return true;
        }
        catch (FileNotFoundException fnf)
        {
            // ignored
        }

        // Names in folder-marker form are never created as folders.
        if (store.isFolderPath(name) == false)
        {
            store.createFolder(name, true);
        }
        return true;
    }

    /**
     * Opens a streaming data source for the target file.
     * 
     * @param path the path to the file
     * @return the stream
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NFS4Exception NFS4ERR_ISDIR if the path is a directory
     */
    public FSDataInputStream open(Path path) throws IOException, NFS4Exception
    {
        // The buffer size comes from io.file.buffer.size, 4096 bytes when unset.
        return openStream(path, getConf().getInt("io.file.buffer.size", 4096));
    }

    /**
     * Open stream.
     * 
     * @param path the path
     * @param bufferSize the buffer size
     * @return the FS data input stream
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NFS4Exception NFS4ERR_ISDIR if the path is a directory
     */
    private FSDataInputStream openStream(Path path, int bufferSize) throws IOException, NFS4Exception
    {
        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_OPEN", pathString(path));
        }

        // fails if path is a directory
        if (getFileStatus(path).isDirectory())
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_OPEN_DIR", pathString(path));
            }

            // NFS4ERR_ISDIR
            throw new NFS4Exception(21);
        }

        final String name = pathString(path);
        // The directory check above runs before openForRead, so a directory or a missing path
        // fails without pulling any data from the store.
        final DataFunnel funnel = store.openForRead(name);

        // wrap stream, then buffer it
        return new FSDataInputStream(new BufferedFSInputStream(new FunnelInputStream(funnel, name), bufferSize));
    }

    /**
     * Rename.
     * 
     * @param path the path
     * @param target the target
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public boolean rename(Path path, Path target) throws IOException
    {
        final String source = pathString(path);
        final String dest = pathString(target);

        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_RENAME", new Object[] { source, dest });
        }

        // cannot rename root
        if (source.length() == 0)
        {
            // An empty source names the root and is refused.
            return false;
        }

        // folder marker path is reserved
        if (!dest.equals("/") && store.isFolderPath(dest))
        {
            // Apart from root, a destination in folder-marker form is refused.
            return false;
        }

        String resolvedDest;

        // see if destination is a directory, file, or doesnt exist
        try
        {
            // An existing file at the destination is never overwritten; the rename returns false
            // instead.
            if (getFileStatus(target).isFile())
            {
                // file exists
                if (LOG.isFineEnabled())
                {
                    LOG.fine("NFS_FILE_EXISTS", dest);
                }
                return false;
            }

            // move into folder with same file name
            resolvedDest = pathString(new Path(target, path.getName()));
        }
        catch (FileNotFoundException fnf)
        {
            // rename source to destination
            // ensure destination's parent is a folder not a file
            final Path parent = target.getParent();
            // The destination does not exist, so it becomes the new name, but only if its parent
            // exists and is a folder.
            resolvedDest = pathString(target);
            try
            {
                if (getFileStatus(parent).isFile())
                {
                    if (LOG.isFineEnabled())
                    {
                        LOG.fine("NFS_FILE_EXISTS", pathString(parent));
                    }
                    return false;
                }
            }
            catch (FileNotFoundException fnf2)
            {
                // parent folder doesnt exist
                return false;
            }
        }

        final boolean isFile;
        try
        {
            // The source is checked after the destination, so a missing source returns false
            // instead of throwing.
            isFile = getFileStatus(path).isFile();
        }
        catch (FileNotFoundException fnf)
        {
            // source file not found
            return false;
        }

        if (isFile)
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_RENAME_FILE", new Object[] { source, resolvedDest });
            }

            // A file moves by a store rename, followed by a non-recursive delete of the source.
            store.rename(source, resolvedDest);
            
            // create destination, delete source
            store.delete(source, false); // non-recursive
        }
        else
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_RENAME_DIR", new Object[] { source, resolvedDest });
            }

            // The destination folder is created before any child is moved into it.
            store.createFolder(resolvedDest, true);

            // create all targets first, and remember sources for deletion (in
            // case list is incomplete)
            String scanFrom = null;
            final List<String> srcList = new ArrayList<String>();
            do
            {
                final ListingPage page = store.list(source, PAGE_SIZE, scanFrom, true);
                // Each child's new path is resolvedDest plus the part of the listed path after the page
                // prefix. Its source path is the listed path with a leading "/".
                final int len = page.getPrefix().length();
                for (ListingEntry stat : page.getEntries())
                {
                    final String entryPath = stat.getPath();
                    final String src = "/" + entryPath;
                    final String dst = resolvedDest + "/" + entryPath.substring(len);

                    // Sources are deleted only after every page has been renamed, so the listing
                    // being paged is not changed while it is read.
                    srcList.add(src);
                    store.rename(src, dst);
                }
                scanFrom = page.getNextMarker();
            }
            // until EOF
            while (scanFrom != null);

            // then delete the remembered sources
            for (String src : srcList)
            {
                store.delete(src, false);
            }

            // "marker" for folder deletion
            //
            try
            {
                // Marker removal as in delete: a missing marker is ignored.
                store.delete(source, true);
            }
            catch (FileNotFoundException e)
            {
                // ignore non-existant marker
            }
        }

        return true;
    }

    /**
     * NOOP.
     * 
     * @param path the path
     * @param permission the permission
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void setPermission(Path path, FsPermission permission) throws IOException
    {
        // no-op
    }

    /**
     * NOOP.
     * 
     * @param path the path
     * @param username the username
     * @param groupname the groupname
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void setOwner(Path path, String username, String groupname) throws IOException
    {
        // no-op
    }

    /**
     * Sets the times.
     * 
     * @param path the path
     * @param mtime the mtime
     * @param atime the atime
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void setTimes(Path path, long mtime, long atime) throws IOException
    {
        // no-op
    }

    /**
     * Gets the status.
     * 
     * @return the status
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public FsStatus getStatus() throws IOException
    {
        return getStatus(null);
    }

    /**
     * Gets the status.
     * 
     * @param path the path
     * @return the status
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public FsStatus getStatus(Path path) throws IOException
    {
        // Capacity and free space are reported as unbounded and usage as zero; the store is not
        // asked.
        final long capacity = Long.MAX_VALUE;
        final long used = 0L;
        final long remaining = Long.MAX_VALUE;

        return new FsStatus(capacity, used, remaining);
    }

    /**
     * Gets the default block size.
     * 
     * @param path the path
     * @return the default block size
     */
    public long getDefaultBlockSize(Path path)
    {
        // Block size is only reported to clients. It comes from sentry.block.size or defaults to
        // 64 MB, and the path is not consulted.
        return getConf().getLong(BLOCK_SIZE_KEY, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Sets the working directory. (Only logs the request.)
     * 
     * @param path the new working directory
     */
    public void setWorkingDirectory(Path path)
    {
        // Only logged: getWorkingDirectory keeps returning the "/" set by initialize.
        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_SET_WORKING_DIR", pathString(path));
        }
    }

    /**
     * Gets the working directory.
     * 
     * @return the working directory
     */
    public Path getWorkingDirectory()
    {
        return workingDirectory;
    }

    /**
     * The Class FunnelInputStream reads from an exported DataFunnel (buffer file).
     */
    private final class FunnelInputStream extends FSInputStream
    {

        /** The delegate type, see if it is a LazyInputStream or not */
        private InputStream delegate;

        /** The path. */
        private final String path;

        /** The position. */
        private long position;

        /** The temp file, if any. */
        private File tempFile;

        /** The closed. */
        private boolean closed;

        /** The reserved size used by this. */
        private long reservedSize;

        /**
         * Instantiates a new funnel input stream.
         * 
         * @param funnel the funnel
         * @param path the path
         * @throws IOException Signals that an I/O exception has occurred.
         */
        public FunnelInputStream(DataFunnel funnel, String path) throws IOException
        {
            // The funnel is cleared in the finally block whether the copy succeeds or fails, so
            // its content is never held past this constructor.
            boolean inMemory = false;
            try
            {
                // Size decides where the copy lives: below IdpManager.DEFAULT_MAX_XML_SIZE it is
                // held in memory, otherwise in a local temp file.
                final long length = funnel.getLength();
                final long lengthKb = BinaryDataUnit.BYTES.toKilobytes(length);
                this.path = path;

                if (length < IdpManager.DEFAULT_MAX_XML_SIZE)
                {
                    // byte array, in memory
                    inMemory = true;
                    reservedSize = reserveMemory(lengthKb);
                    // The memory reservation comes before the bytes are fetched, so a refused
                    // reservation fails the open before any data is copied.
                    delegate = new ByteArrayContent(funnel.getBytes());
                }
                else
                {
                    // large files are written to a local buffer file
                    reservedSize = reserveDisk(lengthKb);
                    // Disk is reserved before the temp file is created and filled.
                    tempFile = FileUtils2.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
                    try (final InputStream in = funnel.getStream();
                            final OutputStream out = new FileOutputStream(tempFile))
                    {
                        StreamUtils.copy(in, out);
                    }

                    // file-backed stream over the buffer file
                    delegate = new FileBackedStream(tempFile);
                }
            }
            catch (DataFunnelExportException e)
            {
                // Export failures reach NFS callers as a plain IOException.
                throw new IOException(e);
            }
            finally
            {
                // free funnel contents ASAP
                funnel.clearContent();
                if (delegate == null)
                {
                    if (inMemory)
                    {
                        releaseMemory(reservedSize);
                    }
                    else if (tempFile == null || tempFile.delete())
                    {
                        releaseDisk(reservedSize);
                    }
                }
            }
        }

        @Override
        public synchronized int read() throws IOException
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_READ", new Object[] { this.path, "1" });
            }

            // read one byte
            final int result = delegate.read();
            // position counts only bytes actually returned; end of stream leaves it unchanged.
            if (result != -1)
            {
                position += 1;
            }

            return result;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException
        {
            int result;

            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_READ", new Object[] { this.path, Integer.toString(len) });
            }

            int total = 0;
            // Reads repeat until len bytes are gathered or the delegate returns 0 or -1, so one
            // call may span several delegate reads.
            do
            {
                result = delegate.read(b, off + total, len - total);
                if (result <= 0)
                {
                    // EOF or error
                    break;
                }
                total += result;
            }
            while (total < len);

            // If nothing was read, the delegate's last result is returned: -1 at end of stream, 0
            // when len is 0.
            if (total > 0)
            {
                // got some data
                position += total;
                result = total;
            }

            return result;
        }

        @Override
        public synchronized void close() throws IOException
        {
            if (!closed)
            {
                // closed is set first, so a repeated close, or a delegate close that throws, never
                // releases the reservation twice.
                closed = true;
                try
                {
                    delegate.close();
                }
                finally
                {

                    // A null tempFile means the content was held in memory. Disk is released only
                    // when the file is actually deleted.
                    if (tempFile == null)
                    {
                        releaseMemory(reservedSize);
                    }
                    else
                    {
                        if (tempFile.delete() == true)
                        {
                            releaseDisk(reservedSize);
                        }
                        else if (LOG.isFineEnabled())
                        {
                            LOG.warning("NFS_DELETE_TEMP_FAILED");
                        }
                    }
                }
            }
        }

        @Override
        public synchronized void seek(long targetPos) throws IOException
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_SEEK", new Object[] { this.path, Long.toString(targetPos) });
            }

            if (targetPos != position)
            {
                // Lazy streams can reopen their range, so both backward and forward seeks work.
                if (delegate instanceof LazyInputStream<?>)
                {
                    // absolute seek to (lower) or (higher) position

                    // remember old stream instance to close it
                    final InputStream oldStream = delegate;

                    // delegate to current stream
                    delegate = skipTo((LazyInputStream<?>) oldStream, targetPos);
                    // oldStream is closed only after the new stream is positioned. If skipTo
                    // throws, the current stream and position are left as they were.
                    position = targetPos;

                    // done with it
                    closeQuietly(oldStream);
                }
                else
                {
                    // relative seek (slow "skip" may fail)
                    delegate.reset();
                    // Other delegates are reset and skipped from the start, so position takes the
                    // count skip reports. A short skip throws and leaves position at that count.
                    position = delegate.skip(targetPos);
                    if (targetPos != position)
                    {
                        if (LOG.isFineEnabled())
                        {
                            LOG.fine("NFS_SEEK_FAILED", this.path);
                        }
                        throw new IOException(ResourceBundleWrapper.LOGGING.getString("NFS_SEEK_FAILED", this.path));
                    }
                }
            }
        }

        /**
         * Opens a new stream over the range and skips to the target position.
         * 
         * @param stream the stream
         * @param targetPos the target pos
         * @return the input stream
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private InputStream skipTo(LazyInputStream<?> stream, long targetPos) throws IOException
        {
            long position = stream.getStartOffset();
            final long endPos = stream.getEndOffset();

            // A target past the end of the range fails at once.
            if (targetPos > endPos)
            {
                throwSeekFailed();
            }

            // The range is reopened from its start and skipped forward, because a fresh stream can
            // only move ahead.
            InputStream result = stream.newStream(position, endPos);
            try
            {
                while (position < targetPos)
                {
                    long delta = result.skip(targetPos - position);
                    // A skip of zero or less means no progress; failing here prevents an endless
                    // loop.
                    if (delta <= 0)
                    {
                        throwSeekFailed();
                    }
                    position += delta;
                }
            }
            catch (IOException e)
            {
                // The new stream is closed on failure, so only a stream handed back to the caller
                // stays open.
                closeQuietly(result);
                throw e;
            }
            return result;
        }

        /**
         * Throw seek failed.
         * 
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private void throwSeekFailed() throws IOException
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_SEEK_FAILED", this.path);
            }
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("NFS_SEEK_FAILED", this.path));
        }

        /**
         * Close quietly.
         * 
         * @param is the is
         */
        private void closeQuietly(InputStream is)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                // ignored
            }
        }

        @Override
        public synchronized long getPos() throws IOException
        {
            return position;
        }

        /**
         * Only one source exists, so a retry on another source always reports false.
         */
        @Override
        public boolean seekToNewSource(long targetPos) throws IOException
        {
            // second source not supported
            return false;
        }

    }

    /**
     * The Class TempFileOutputStream writes data to a temp file, then issues a single put-file command to the store
     * on commit().
     */
    public final class TempFileOutputStream extends OutputStream
    {
        /** The path. */
        private final String path;

        /** The temp file. */
        private final File tempFile;

        /** The delegate outputstream. */
        private final OutputStream out;

        /** The closed. */
        private boolean closed;

        /** The reserved. */
        private long reserved;

        /** The bytes written. */
        private long written;

        /**
         * Instantiates a new temp file output stream.
         * 
         * @param destination the destination
         * @throws IOException Signals that an I/O exception has occurred.
         */
        public TempFileOutputStream(String destination) throws IOException
        {
            this.path = destination;

            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_WRITE", destination);
            }

            // create temp file, buffered file output stream
            this.tempFile = FileUtils2.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
            // The temp file exists from construction on; close or commit(false) must run for it to
            // be deleted.
            this.out = new BufferedOutputStream(new FileOutputStream(tempFile));
        }

        @Override
        public void flush() throws IOException
        {
            out.flush();
        }

        @Override
        public void close() throws IOException
        {
            // Closing always uploads; commit(false) discards the buffered data instead.
            commit(true);
        }

        /**
         * Upload the file.
         * 
         * @param upload true to upload data to server
         * @throws IOException Signals that an I/O exception has occurred.
         */
        public synchronized void commit(boolean upload) throws IOException
        {
            if (!closed)
            {
                // Marked closed first, so a repeated call does nothing, even when the first upload
                // failed.
                closed = true;
                if (upload && LOG.isFineEnabled())
                {
                    // timer start
                    LOG.fine("NFS_WRITE_BEGIN", this.path);
                }

                // Close buffered output stream
                try
                {
                    // The buffered stream is closed before putFile, so every written byte is in
                    // the file when it is uploaded.
                    out.close(); 

                    // assign contents to filesystem entry
                    if (upload)
                    {
                        store.putFile(this.path, tempFile);
                    }
                }
                finally
                {
                    // Delete underlying file, if it exists
                    if (tempFile.delete() == true)
                    {
                        // The temp file is deleted whether putFile succeeded or not. The disk
                        // reservation is released only when deletion worked.
                        releaseDisk(reserved);
                    }
                    else if (LOG.isFineEnabled())
                    {
                        LOG.warning("NFS_DELETE_TEMP_FAILED");
                    }
                }

                if (upload && LOG.isFineEnabled())
                {
                    // timer stop
                    LOG.fine("NFS_WRITE_END", this.path);
                }
            }
        }

        /**
         * Checks if is closed.
         * 
         * @return true, if is closed
         */
        public boolean isClosed()
        {
            return closed;
        }

        @Override
        public void write(int b) throws IOException
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_WRITE_BYTES", new Object[] { "1", this.path });
            }

            // Space is reserved before the byte is written, so a refused reservation throws and
            // the byte is never buffered.
            reserveBytes(1);
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if (LOG.isFineEnabled())
            {
                LOG.fine("NFS_WRITE_BYTES", new Object[] { Integer.toString(len), this.path });
            }

            reserveBytes(len);
            out.write(b, off, len);
        }

        /**
         * Reserve disk space (in units of KB).
         * 
         * @param bytes the bytes
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private void reserveBytes(int bytes) throws IOException
        {
            // Once closed, writes are no longer counted.
            if (!closed)
            {
                // written is a running total. The reservation grows only by the gap between that
                // total in kilobytes and what is already held, so small writes do not each call
                // the meter.
                written += bytes;
                final long newReservationKb = BinaryDataUnit.BYTES.toKilobytes(written);
                final long oldReservationKb = reserved;
                final long delta = newReservationKb - oldReservationKb;
                if (delta > 0)
                {
                    reserved += reserveDisk(delta);
                }
            }
        }
    }

    /**
     * Gets the listener from the configuration.
     * 
     * @return the listener
     */
    private NfsListener getServices()
    {
        // Valid only after setConf, since the listener comes from the configuration.
        return getConf().getListener();
    }

    private NfsListenerPolicy getPolicy()
    {
        // The listener's policy must be an NfsListenerPolicy, or this cast throws
        // ClassCastException.
        return (NfsListenerPolicy) getServices().getNetworkPolicy();
    }

    public long getMaxRead()
    {
        return getPolicy().getMaxRead();
    }

    public long getMaxWrite()
    {
        return getPolicy().getMaxWrite();
    }

    /**
     * File not found.
     * 
     * @param name the name
     * @return the file not found exception
     */
    static FileNotFoundException notFound(String name)
    {
        // The exception is returned, not thrown, so callers write "throw notFound(name)" and
        // control flow stays visible.
        if (LOG.isFineEnabled())
        {
            LOG.fine("NFS_FILE_NOT_FOUND", name);
        }

        return new FileNotFoundException(ResourceBundleWrapper.LOGGING.getString("NFS_FILE_NOT_FOUND", name));
    }

    /**
     * Reserve memory resource (meters in units of KB).
     * 
     * @param quantity the quantity in KB
     * @return the long
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static long reserveMemory(long quantity) throws IOException
    {
        // A refused reservation becomes an IOException, and nothing is held in that case.
        if (SystemUtil.getSystemMemoryInfo().tryReserve(SERVICE_NAME, quantity, BinaryDataUnit.KILOBYTES) == false)
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("DOCUMENT_WRAPPER_TOO_BUSY"));
        }

        // The caller stores the returned quantity and must later release that same amount.
        return quantity;
    }

    /**
     * Release memory (meters in units of KB).
     * 
     * @param quantity the quantity in KB
     */
    private static void releaseMemory(long quantity)
    {
        SystemUtil.getSystemMemoryInfo().release(SERVICE_NAME, quantity, BinaryDataUnit.KILOBYTES);
    }

    /**
     * Reserve disk resource.
     * 
     * @param quantity the quantity
     * @return the long
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static long reserveDisk(long quantity) throws IOException
    {

        if (SystemUtil.getTempFileSystem().tryReserve(SERVICE_NAME, quantity, BinaryDataUnit.KILOBYTES) == false)
        {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("DOCUMENT_WRAPPER_TOO_BUSY"));
        }

        return quantity;
    }

    /**
     * Release disk resource.
     * 
     * @param quantity the quantity
     */
    private static void releaseDisk(long quantity)
    {
        SystemUtil.getTempFileSystem().release(SERVICE_NAME, quantity, BinaryDataUnit.KILOBYTES);
    }
}
