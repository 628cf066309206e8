package com.ralreza.server.listener.ftp;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility methods for stream compression and decompression.
 */
public final class CompressionUtils {
    /**
     * <code>List</code> of compression mode names.
     */
    public static final List<String> modeNames;

    static {
        // Every mode except NONE, so modeNames lists only modes that change the data. EnumSet
        // iterates in declaration order, which gives ZIP_COMPRESS, ZIP_DECOMPRESS, GZIP_COMPRESS,
        // GZIP_DECOMPRESS.
        EnumSet<CompressionMode> modes = EnumSet.complementOf(EnumSet
                .of(CompressionMode.NONE));

        ArrayList<String> names = new ArrayList<String>();

        for (CompressionMode mode : modes) {
            names.add(mode.getName());
        }

        // The list is read-only, so callers cannot add or remove mode names.
        modeNames = Collections.unmodifiableList(names);
    }

    /**
     * Enumeration of Compression modes.
     */
    public enum CompressionMode implements IdentifiableEnum<CompressionMode> {
        /** No operation. */
        NONE(
                0,
                ResourceBundleWrapper.LOGGING.getString("PRXFTP_NO_OPERATION"),
                false,
                false,
                null),

        /** Compress using ZIP protocol. */
        ZIP_COMPRESS(
                1,
                ResourceBundleWrapper.LOGGING.getString("PRXFTP_ZIP_COMPRESS"),
                true,
                false,
                ZIP_EXTENSION),

        /** Decompress using ZIP protocol. */
        ZIP_DECOMPRESS(
                2,
                ResourceBundleWrapper.LOGGING
                        .getString("PRXFTP_ZIP_DECOMPRESS"),
                false,
                true,
                ZIP_EXTENSION),

        /** Compress using GZIP protocol. */
        GZIP_COMPRESS(
                3,
                ResourceBundleWrapper.LOGGING.getString("PRXFTP_GZIP_COMPRESS"),
                true,
                false,
                GZIP_EXTENSION),

        /** Decompress using GZIP protocol. */
        GZIP_DECOMPRESS(
                4,
                ResourceBundleWrapper.LOGGING
                        .getString("PRXFTP_GZIP_DECOMPRESS"),
                false,
                true,
                GZIP_EXTENSION);

        /**
         * The <code>id</code> of this <code>CompressionMode</code>.
         */
        private final int _id;

        /**
         * The name of this <code>CompressionMode</code>.
         */
        private final String _name;

        /**
         * The <code>compress</code> flag.
         */
        private final boolean _compress;

        /**
         * The <code>decompress</code> flag.
         */
        private final boolean _decompress;

        /**
         * The file extension associated with this <code>CompressionMode</code>.
         */
        private final String _fileExtension;

        /**
         * Constructor.
         * 
         * @param id
         *            the <code>id</code> associated with this CompressionMode.
         * @param name
         *            the name associated with this <code>CompressionMode</code>.
         * @param compress
         *            the <code>compress</code> flag.
         * @param decompress
         *            the <code>decompress</code> flag.
         * @param fileExtension
         *            the file extension for this <code>CompressionMode</code>.
         */
        private CompressionMode(
                final int id,
                final String name,
                final boolean compress,
                final boolean decompress,
                final String fileExtension) {
            _id = id;
            _name = name;
            _compress = compress;
            _decompress = decompress;
            _fileExtension = fileExtension;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final int getId() {
            return _id;
        }

        /**
         * Determine the <code>CompressionMode</code> associated with an
         * <code>id</code>.
         * 
         * @param id
         *            the identifier value.
         * @return the <code>CompressionMode</code> associated with the
         *         provided <code>id</code>.
         */
        public static final CompressionMode getById(final int id) {
            return EnumUtils.findById(CompressionMode.class, id);
        }

        /**
         * Retrieve the name of this <code>CompressionMode</code>.
         * 
         * @return the name of this <code>CompressionMode</code>.
         */
        public final String getName() {
            return _name;
        }

        /**
         * Retrieve the <code>CompressionMode</code> associated with a name.
         * 
         * @param name
         *            the name value.
         * @return the <code>CompressionMode</code> associated with the
         *         provided name.
         */
        public static final CompressionMode getByName(final String name) {
            // Names come from the logging resource bundle, so the match is against the bundle
            // text, not the constant name. A linear scan over the five modes is enough. Returns
            // null when nothing matches, including for a null name.
            for (CompressionMode mode : values()) {
                if (mode.getName().equals(name)) {
                    return mode;
                }
            }

            return null;
        }

        /**
         * Retrieve the <code>compress</code> indicator.
         * 
         * @return the <code>compress</code> indicator.
         */
        public final boolean isCompress() {
            // Only the two compress modes set this flag. NONE sets neither flag, and no mode sets
            // both.
            return _compress;
        }

        /**
         * Retrieve the <code>decompress</code> indicator.
         * 
         * @return the <code>decompress</code> indicator.
         */
        public final boolean isDecompress() {
            return _decompress;
        }

        /**
         * Retrieve the file extension associated with this
         * <code>CompressionMode</code>.
         * 
         * @return the file extension associated with this
         *         <code>CompressionMode</code>.
         */
        public final String getFileExtension() {
            // Null for NONE, ".zip" for both ZIP modes and ".gz" for both GZIP modes. Both
            // extensions are compile-time constants, so the enum constants can use them before
            // they are declared.
            return _fileExtension;
        }
    };

    /**
     * The ZIP file extension.
     */
    public static final String ZIP_EXTENSION = ".zip";

    /**
     * The GZIP file extension.
     */
    public static final String GZIP_EXTENSION = ".gz";

    /**
     * Default constructor.
     */
    private CompressionUtils() {
        // prevent instantiation
    }

    /**
     * Creates an input stream for decompression.
     * 
     * @param mode
     *            the CompressionMode enumeration
     * @param in
     *            the input stream
     * @return the decompressing input stream
     * @throws IOException
     *             if an I/O error has occurred
     */
    public static InflaterInputStream createDecompressingStream(
            final CompressionMode mode,
            final InputStream in)
            throws IOException {
        // Only the two decompress modes are accepted. Any other mode, including null, ends in
        // IllegalArgumentException.
        if (mode == CompressionMode.ZIP_DECOMPRESS) {
            ZipInputStream zis = new ZipInputStream(in);

            // Positions the stream at the first entry, so reads return only that entry's bytes. An
            // archive with no entries is rejected here rather than reading as empty.
            if (zis.getNextEntry() == null) {
                throw new IOException(
                        ResourceBundleWrapper.LOGGING
                                .getString("PRXFTP_NO_ZIP_ENTRIES"));
            }

            return zis;
        } else if (mode == CompressionMode.GZIP_DECOMPRESS) {
            // The GZIPInputStream constructor reads the GZIP header, so input in another format
            // fails here with an IOException.
            return new GZIPInputStream(in);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates an output stream for compression.
     * 
     * <p>
     * For ZIP protocol, we need to know the entry name.
     * 
     * @param mode
     *            the CompressionMode enumeration
     * @param out
     *            the output stream
     * @param name
     *            the entry name
     * @return the compressing output stream
     * @throws IOException
     *             if an I/O error has occurred
     */
    public static DeflaterOutputStream createCompressingStream(
            final CompressionMode mode,
            final OutputStream out,
            final String name)
            throws IOException {
        // Only the two compress modes are accepted; any other mode, including null, ends in
        // IllegalArgumentException.
        if (mode == CompressionMode.ZIP_COMPRESS) {
            ZipOutputStream zos =
                    new ZipOutputStream(new BufferedOutputStream(out));

            // One entry is opened, named by the last path component. For example, "/in/report.txt"
            // becomes the entry "report.txt". The caller must close the returned stream so the
            // entry and the archive directory are written.
            zos.putNextEntry(new ZipEntry(getFileName(name)));

            return zos;
        } else if (mode == CompressionMode.GZIP_COMPRESS) {
            // GZIP has no entry name, so name is ignored in this branch.
            return new GZIPOutputStream(out);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Return whether the <code>CompressionMode</code> indicates compression.
     * 
     * @param mode
     *            the <code>CompressionMode</code>.
     * @return whether the <code>CompressionMode</code> indicates compression.
     */
    public static boolean canCompress(final CompressionMode mode) {
        return mode != null && mode.isCompress();
    }

    /**
     * Return whether the <code>CompressionMode</code> indicates decompression.
     * 
     * @param mode
     *            the <code>CompressionMode</code>.
     * @return whether the <code>CompressionMode</code> indicates decompression.
     */
    public static boolean canDecompress(final CompressionMode mode) {
        return mode != null && mode.isDecompress();
    }

    /**
     * Strip the file extension associated with this <code>CompressionMode</code>
     * from end of provided filename.
     * 
     * @param fileName
     *            the name of the file to strip.
     * @param mode
     *            the <code>CompressionMode</code>.
     * @return the file name, without the file extension associated with this
     *         <code>CompressionMode</code>; if no such extension exists, the
     *         provided filename is return upon exit.
     */
    public static String stripExtension(
            final String fileName,
            final CompressionMode mode) {
        // A null name is rejected even when the mode would leave it unchanged.
        if (fileName == null) {
            throw new NullPointerException();
        }

        // Only decompress modes strip anything. Compress modes, NONE and null return the name as
        // given.
        if (!canDecompress(mode)) {
            return fileName;
        } else {
            String extension = mode.getFileExtension();

            // lastIndexOf finds the last occurrence, and everything from it onward is cut. With
            // GZIP_DECOMPRESS, "logs.tar.gz" becomes "logs.tar" and "a.gz.gz" becomes "a.gz".
            int index =
                    StringUtils.isEmpty(extension) ? -1 : fileName
                            .lastIndexOf(extension, fileName.length() - 1);

            return index == -1 ? fileName : fileName.substring(0, index);
        }
    }

    /**
     * Strip off the file name from a path.
     * 
     * @param name
     *            the path name
     * @return the file name
     */
    public static String getFileName(final String name) {
        if (name == null) {
            throw new NullPointerException();
        }

        // File.getName splits on the platform separator. For example, "dir/sub/file.txt" gives
        // "file.txt", and a name ending in a separator gives "".
        return (new File(name)).getName();
    }
}
