package com.ralreza.server.partner;

import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.EventLogs;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.ContentTypeParser;
import com.ralreza.server.listener.mime.ImportedAttachmentList;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ZipReader;
import com.ralreza.server.process.task.VirusScan;
import com.ralreza.server.process.task.VirusScan.Action;
import com.ralreza.server.process.task.VirusScan.Encoding;
import com.ralreza.server.process.task.XPath;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HexCodec;
import com.ralreza.util.MemoryHandler;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;
import javax.mail.MessagingException;

import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Superclass for virus scanners.
 *
 * @param <T> the partner policy type
 */
public abstract class AbstractVirusScanner<T extends AbstractPartnerPolicy> extends AbstractPartnerTask<T> {

    /** Key used to track virus scanner reservations in the system MemoryHandler. */
    private static final String RESERVATION_KEY = "av";

    /** Message of the ZipException thrown for an encrypted ZIP entry. */
    public static final String ENCRYPTED_ZIP_MESSAGE = "encrypted ZIP entry not supported";

    /**
     * A temporary file together with the space reserved for it in a MemoryHandler.
     */
    public static class TempFileReservation {
        private long size;
        private File file;
        private final MemoryHandler reservation;

        public TempFileReservation(final File file, final MemoryHandler reservation) {
            this.file = file;
            this.reservation = reservation;
        }

        /** Brings the reserved size in line with the actual file length. */
        private void reconcileSize() {
            // Reserved space shrinks or grows to the real file length. For example, 1000 bytes
            // reserved for a 600-byte file releases 400. If the extra space for a longer file
            // cannot be reserved, size keeps the old value, so a later release frees only what was
            // reserved.
            long realSize = file.length();
            if (size > realSize) {
                reservation.release(RESERVATION_KEY, size - realSize, BinaryDataUnit.BYTES);
                size = realSize;
            } else if (realSize > size) {
                if (reservation.tryReserve(RESERVATION_KEY, realSize - size, BinaryDataUnit.BYTES)) {
                    size = realSize;
                }
            }
        }

        public File getFile() {
            return file;
        }

        public long getSize() {
            return size;
        }

        /**
         * growSize and shrinkSize change the tracked size only, not the reservation, so callers
         * must change the MemoryHandler to match.
         */
        public void growSize(final long delta) {
            size += delta;
        }

        public void shrinkSize(final long delta) {
            size -= delta;
        }

        public MemoryHandler getReservation() {
            return reservation;
        }
    }

    private interface TempFileFactory {
        File createFile() throws IOException;
    }

    /**
     * Buffers reserved against the temp file system are created on the RAM disk.
     */
    private static final TempFileFactory primaryTempFactory = new TempFileFactory() {
        @Override
        public File createFile() throws IOException {
            return FileUtils2.createTempFileIn("clam", ".tmp", SystemUtil.ramDiskDir);
        }
    };

    /**
     * Buffers reserved against the regular file system go to the default temp directory.
     */
    private static final TempFileFactory fallbackTempFactory = new TempFileFactory() {
        @Override
        public File createFile() throws IOException {
            return FileUtils2.createTempFile("clam", ".tmp");
        }
    };

    public static final String CLAM_PREFIX = "clam";

    public static final String TEMP_SUFFIX = ".tmp";

    /** The X-Virus-Flag header. */
    public static final String HEADER_VIRUS_FLAG = "X-Virus-Flag";

    /** The X-Virus-Scanned header. */
    public static final String HEADER_VIRUS_SCANNED = "X-Virus-Scanned";

    /** The X-Virus-Infected header. */
    public static final String HEADER_VIRUS_INFECTED = "X-Virus-Infected";

    public static final String TEXT_PLAIN_TYPE = "text/plain";

    public static final long MAX_ARCHIVE_SIZE = BinaryDataUnit.GIGABYTES.toBytes(2);

    public static final int MAX_ARCHIVE_DEPTH = 1;

    private static final Set<String> BASE64_ENCODINGS = new HashSet<String>();
    static { BASE64_ENCODINGS.add("base64"); }

    /**
     * Always return true for virus scanners.
     *
     * @return true
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * @return true if the virus scanner is enabled
     */
    @Override
    public abstract boolean isEnabled();

    /**
     * Scan a content stream for matching virus signatures.
     *
     * @param size the stream size
     * @param stream the stream to scan
     * @param state the process state for context about the process
     * @throws com.ralreza.server.process.ProcessException
     *      if anything goes wrong during the scanning process
     * @throws VirusFoundException if a virus is found in the stream
     */
    public abstract void scanStream(long size, InputStream stream, ProcessState state)
        throws ProcessException, VirusFoundException;

    /**
     * Scan a content document for matching virus signatures.
     *
     * @param size the stream size
     * @param file the document to scan
     * @param state the process state for context about the process
     * @throws com.ralreza.server.process.ProcessException
     *      if anything goes wrong during the scanning process
     * @throws VirusFoundException if a virus is found in the stream
     */
    public abstract void scanFile(long size, File file, ProcessState state)
        throws ProcessException, VirusFoundException;

    /**
     * @return true to scan the nodes of a committed XML document individually
     */
    public abstract boolean isScanDocument();

    /**
     * Called when a virus is scanned to add a scanned header to the content.
     *
     * @return {@literal true} to add the scanned header.
     */
    public abstract boolean isAddScannedHeader();

    /**
     * @return the Action when a virus is found
     */
    public abstract VirusScan.Action getAction();

    /**
     * @return the content to replace virus infected content
     */
    public abstract String getReplaceContent();

    public abstract boolean isSkipEncryptedArchives();
    public abstract boolean isExpandArchives();

    /**
     * Scan a DataFunnel using the provided VirusScan scan options.
     *
     * @param funnel the DataFunnel to scan
     * @param state the process state for providing additional context
     * @param scan the VirusScan process task which contains the scan parameters
     * @return blocked message or null if not blocked
     * @throws com.ralreza.server.process.ProcessException if there is a process error
     * @throws DataFunnelExportException if the funnel cannot be exported
     * @throws IOException if there is an I/O exception during scanning or exporting
     * @throws MessagingException if there is a mime parsing error during exporting
     */
    @Override
    public String scanFile(final DataFunnel funnel, final ProcessState state, final VirusScan scan)
            throws ProcessException, DataFunnelExportException, IOException, MessagingException {
        // The return comes before the try block, so a disabled scanner adds no scanned header.
        if (!isEnabled()) return null; // no scanner to enforce policy

        boolean scanAttachments = true;
        boolean scanDocument = true; // scan the body
        Action action;
        Encoding encoding = Encoding.BASE64; // encoding type for tree nodes
        String replaceContent;
        boolean addScannedHeader;
        List<XPath> xpaths = null;

        if (scan == null) { // If we don't have a policy step use the defaults from the task
            action = getAction();
            replaceContent = getReplaceContent();
            addScannedHeader = isAddScannedHeader();
        } else {
            action = scan.getAction();
            encoding = scan.getEncoding();
            replaceContent = scan.getReplaceContent();
            scanAttachments = scan.isScanAttachments();
            scanDocument = scan.isScanDocument();
            addScannedHeader = scan.isAddScannedHeader();
            xpaths = scan.getXPaths();
        }
        // The scanned header is added even when the scan throws.
        try {
            return scanFunnelWithOptions(funnel, state, scan, scanAttachments, scanDocument,
                action, encoding, replaceContent, xpaths);
        } finally {
            // addScannedHeader comes from the policy step when there is one, else from the
            // scanner's defaults.
            if (addScannedHeader) setScannedHeader(state);
        }
    }
    /**
     * Execute the scan according to the options.
     *
     * @param funnel the DataFunnel to scan
     * @param state the process state for providing additional context
     * @param scan the VirusScan process task which contains the scan parameters
     * @param scanAttachments flag indicating if we should scan attachments
     * @param scanDocument flag indicating if we should scan the document body
     * @param action the policy action for handling an infected email
     * @param encoding the policy option for how to extract an XML node for scanning
     * @param replaceContent the content to replace attachments or document body with if they contain a virus
     * @param xpaths an optional list of Xpaths to scan in the document
     * @return blocked message or null if not blocked
     * @throws DataFunnelExportException if the funnel cannot be exported
     * @throws ProcessException if there is a process error
     * @throws IOException if there is an I/O exception during scanning or exporting
     * @throws MessagingException if there is a mime parsing error during exporting
     */
    private String scanFunnelWithOptions(DataFunnel funnel, ProcessState state, VirusScan scan,
            boolean scanAttachments, boolean scanDocument,
            Action action, Encoding encoding, String replaceContent, List<XPath> xpaths)
        throws DataFunnelExportException, ProcessException, IOException, MessagingException
    {
        String blocked = null; // a blocked message
        AttachmentList attachments = funnel.getMimeContent();
        if (attachments == null) {
            if (scanDocument) {
                try {
                    // scan just the document body (could be non-XML)
                    scanDocumentTree(funnel, state, xpaths, action, encoding, replaceContent);
                } catch (VirusFoundException vfe) {
                    blocked = handleVirus(vfe, action, replaceContent, funnel, state);
                }
            }

        } else {
            TempFileReservation tempBuffer = null;
            File cachedMessage = attachments.getTempFile();
            if (cachedMessage == null && scanAttachments) {
                // no local storage, consider local caching
                if (!needsLocalScan(attachments)) {
                    // Local caching is tried only when there is no cached file, attachments are
                    // being scanned, and the total stays within DEFAULT_MAX_XML_SIZE.
                    long fileSize = totalSize(attachments);
                    if (fileSize <= IdpManager.DEFAULT_MAX_XML_SIZE) {
                        tempBuffer = writeToTempBuffer(attachments, fileSize);
                        if (tempBuffer != null) {
                            cachedMessage = tempBuffer.file;
                        }
                    }
                }
            }

            try {
                blocked = scanMessage(funnel, state, scan, scanAttachments, scanDocument, action,
                    encoding, replaceContent, xpaths, attachments, cachedMessage);
            } finally {
                // The buffer is released even if the scan throws. releaseBuffer accepts null when
                // no buffer was made.
                releaseBuffer(tempBuffer);
            }
        }
        return blocked;
    }

    /**
     * Write the parts to a local file
     *
     * @param attachments the attachment list to write to a local file
     * @param fileSize the space to reserve
     * @return a reservation for existing space
     * @throws ProcessException if there is a problem reserving space
     */
    private TempFileReservation writeToTempBuffer(AttachmentList attachments, long fileSize)
            throws ProcessException {
        // The reservation is made with no stream, so it starts as an empty file of the estimated
        // size. The real size is reconciled once the attachments are written.
        TempFileReservation tempBuffer = reserveSpace(null, fileSize);
        try (FileOutputStream fos = new FileOutputStream(tempBuffer.file)) {
            attachments.writeTo(fos);
            tempBuffer.reconcileSize();

        } catch (IOException ioe) {
            // The caller never gets the buffer when writing fails, so its file and space are
            // released here.
            releaseBuffer(tempBuffer);
            throw new ProcessException(ioe.getMessage(), ioe);
        }
        return tempBuffer;
    }

    /**
     * Execute the scan of a MIME message according to the options.
     *
     * @param funnel the DataFunnel to scan
     * @param state the process state for providing additional context
     * @param scan the VirusScan process task which contains the scan parameters
     * @param scanAttachments flag indicating if we should scan attachments
     * @param scanDocument flag indicating if we should scan the document body
     * @param action the policy action for handling an infected email
     * @param encoding the policy option for how to extract an XML node for scanning
     * @param replaceContent the content to replace attachments or document body with if they contain a virus
     * @param xpaths an optional list of Xpaths to scan in the document
     * @param attachments the attachment list to export
     * @param cachedMessage a local file of the attachments (if available)
     * @return blocked message or null if not blocked
     * @throws DataFunnelExportException if the funnel cannot be exported
     * @throws ProcessException if there is a process error
     * @throws IOException if there is an I/O exception during scanning or exporting
     * @throws MessagingException if there is a mime parsing error during exporting
     */
    private String scanMessage(DataFunnel funnel, ProcessState state, VirusScan scan,
            boolean scanAttachments, boolean scanDocument, Action action, Encoding encoding,
            String replaceContent, List<XPath> xpaths, AttachmentList attachments, File cachedMessage)
            throws DataFunnelExportException, ProcessException, IOException, MessagingException
    {
        String blocked = null; // a blocked message
        // an imported message (ImportedAttachmentList) is scanned part by part
        boolean isImported = (attachments instanceof ImportedAttachmentList);

        // For blocking we can avoid multiple scans if we already have local storage available and there are
        // no archives with binaries we would need to unpack
        boolean scanLocalCopy = ( isImported == false && cachedMessage != null
                                  && Action.BLOCK == action && hasRiskyParts(attachments.getParts()) == false
                                  && needsLocalScan(attachments) == false );

        if (scanLocalCopy) {
            // only the body is requested
            if (scanDocument && scanAttachments == false) {
                // With attachments excluded, only the body is scanned from the funnel.
                blocked = scanBody(funnel, state, action, encoding, replaceContent, xpaths);

                if (blocked != null) {
                    return blocked;
                }
            }

            // scan the local copy of the whole message
            if (scanAttachments) {
                if (logger.isDebugEnabled()) {
                    logger.debug("VIRUS_SCANNER_SCANNING_ATTACHMENT", new Object[]{getName(), cachedMessage.getName(),
                        FileUtils2.formatSize(cachedMessage.length())});
                }

                try {
                    long size = cachedMessage.length();
                    // An empty local copy is not scanned and the message is not blocked.
                    if (size > 0) {
                        scanFile(size, cachedMessage, state);
                    }
                    return blocked;
                } catch (VirusFoundException vfe) {
                    // the local copy is infected
                    blocked = vfe.getMessage();
                }
            }
        } else {
            if (scanDocument) {
                blocked = scanBody(funnel, state, action, encoding, replaceContent, xpaths);

                if (blocked != null) {
                    return blocked;
                }
            }

            if (scanAttachments) {
                return scanAttachments(state, scan, action, attachments);
            }
        }
        return blocked;
    }


    /**
     * Scan each attachment with a positive size.
     *
     * @return blocked message or null if not blocked
     * @throws ProcessException if there is a problem reading or scanning the parts
     */
    @Nullable
    String scanAttachments(ProcessState state, VirusScan scan, Action action, AttachmentList attachments)
            throws ProcessException {
        // REMOVE takes parts out of the attachment list while this loop runs, so the loop iterates
        // over a copy.
        List<MimePart> parts = new ArrayList<MimePart>(attachments.getParts()); // get a copy
        for (MimePart attachment : parts) {
            long fileSize = attachment.getSize();
            // determine if we should scan the attachment
            if (logger.isDebugEnabled()) {
                logger.debug("VIRUS_SCANNER_SCANNING_ATTACHMENT", new Object[]{getName(), attachment.getDispositionName(),
                    FileUtils2.formatSize(fileSize)});
            }

            // Parts of zero or unknown (negative) size are not scanned.
            if (fileSize > 0) {
                try {
                    scanSource(fileSize, new AttachmentSource(attachment), state);
                } catch (VirusFoundException vfe) {
                    String s = handleAttachmentVirus(scan, action, attachments, attachment, vfe, state);
                    // Only BLOCK yields a message and ends the loop. With the other actions, the
                    // remaining parts are still scanned.
                    if (!StringUtils.isEmpty(s)) return s;

                } catch (IOException | MessagingException | DataFunnelExportException ioe) {
                    throw new ProcessException(ioe.getMessage(), ioe);
                }
            }
        }
        return null;
    }

    private void scanSource(long fileSize, MailPartSource source, ProcessState state)
            throws MessagingException, IOException, ProcessException, VirusFoundException,
            DataFunnelExportException {
        try (InputStream is = source.openStream()) {
            boolean complete = source.isComplete();
            boolean done = false;
            // Entries are expanded only when the source reports itself as an archive and expansion
            // is enabled. Otherwise the archive check and the whole-stream scan below decide how
            // it is read.
            if (complete && isExpandArchives()) {
                try (InputStream expandIs = source.openStream()) {
                    done = scanZipStream(expandIs, state);
                }
            }
            if (done == false) {
                // isUnsafeArchive reads and closes whatever stream it gets, so it is given a
                // second stream from the source and the first stream is left for the scan.
                if (complete && isUnsafeArchive(source.openStream(), fileSize)) {
                    scanStreamDirect(is, state);

                } else {
                    scanStream(fileSize, is, state);
                }
            }
        }
    }

    /**
     * Scan a ZIP stream.
     *
     * @param stream the stream to scan
     * @param state the process state for context about the process
     * @return true if the stream was a ZIP and the zip was scanned
     * @throws IOException if there is a problem reading the stream
     * @throws ProcessException if reading or writing the stream failed
     * @throws VirusFoundException if a virus is found in the stream
     */
    public boolean scanZipStream(InputStream stream, ProcessState state)
            throws IOException, ProcessException, VirusFoundException {
        List<TempFileReservation> spaces = new ArrayList<TempFileReservation>();
        MemoryHandler firstMgr = SystemUtil.getTempFileSystem();
        MemoryHandler secondMgr = SystemUtil.getFileSystem();
        // Space is reserved from the temp file system first and from the regular file system
        // second. Every reservation uses the shared key, so releases must use the same key.
        ClamTempSpaceManager copyManager =
            new ClamTempSpaceManager(RESERVATION_KEY, firstMgr, secondMgr, spaces);

        try {
            scanZipEntries(stream, copyManager);
            // Every entry is extracted before any is scanned, so the reserved space covers the
            // whole archive at once.
            for (TempFileReservation space : spaces) {
                scanFile(space.size, space.getFile(), state);
            }
            return true;
        } catch (ZipException e) {
            // Only this message makes the method return false, so the caller falls back to another
            // way of scanning. Every other ZipException propagates.
            if ("invalid compression method".equals(e.getMessage())) {
                return false;
            } else {
                throw e;
            }
        } finally {
            // Reservations are released and temp files deleted even when a virus is found or
            // extraction fails part way. Entries extracted before the failure are cleaned up too.
            spaces.forEach(space -> {
                copyManager.release(space);
                FileUtils2.deleteRecursively(space.file);
            });
        }
    }

    /**
     * Extract all the entries in a ZIP stream to temp files.
     *
     * @param stream the stream to scan
     * @param copyManager a manager used to read in the file
     * @throws IOException if there is a problem reading the stream
     * @throws ProcessException if reading or writing the stream failed
     */
    void scanZipEntries(InputStream stream, ClamTempSpaceManager copyManager)
            throws IOException, ProcessException {
        ZipReader reader = new ZipReader(new BufferedInputStream(stream));
        try {
            ZipEntry entry;
            while ((entry = reader.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;

                extractEntry(entry.getSize(), reader, copyManager, entry.getName());
            }
        } finally {
            // finish runs even when extraction throws.
            reader.finish();
        }
    }

    static File createTempFileFor(final String entryName, final File baseDir)
            throws IOException {
        // Only the first two dot-separated segments are used. For example, "report.final.pdf"
        // gives the prefix "report-" and the suffix ".final", and ".hidden" gives "clam-" and
        // ".hidden".
        final String[] nameParts = entryName.split("\\.");
        final String baseName = nameParts[0];
        final String extension = (nameParts.length > 1 ? "." + nameParts[1] : null);
        // File.createTempFile rejects prefixes shorter than three characters, so short base names
        // are replaced with CLAM_PREFIX. A name without a dot passes a null suffix, which
        // File.createTempFile turns into ".tmp".
        final String prefix = (baseName.length() > 2 ? baseName : CLAM_PREFIX);
        return File.createTempFile(prefix.endsWith("-") ? prefix : prefix + "-", extension, baseDir);
    }

    /**
     * Scan the document or body content
     *
     * @throws DataFunnelExportException if the funnel cannot be exported
     * @throws IOException if there is an error scanning the body
     * @throws ProcessException if there is a process error
     */
    private String scanBody(DataFunnel funnel, ProcessState state, Action action,
            Encoding encoding, String replaceContent, List<XPath> xpaths)
                throws DataFunnelExportException, ProcessException, IOException {
        String blocked = null;
        try {
            // scan just the document portions
            scanDocumentTree(funnel, state, xpaths, action, encoding, replaceContent);

        } catch (VirusFoundException vfe) {
            blocked = handleVirus(vfe, action, replaceContent, funnel, state);
            if (blocked != null) {
                return blocked;
            }
        }
        return null;
    }

    /**
     * @return true if the attachments must be scanned part by part instead of as a local copy
     */
    private static boolean needsLocalScan(final AttachmentList msg) {
        // A ContentTypeParser off the appliance is always scanned part by part. Otherwise only one
        // holding a risky attachment is.
        return msg instanceof ContentTypeParser && !SystemUtil.isAppliance() ? true : hasRiskyAttachment(msg);
    }

    /**
     * Calculate the total size of the message funnel and the attachments.
     * @param attachments the attachment list to examine
     */
    private long totalSize(AttachmentList attachments) {
        // The body size plus the size of every part.
        long totalSize = attachments.getSize();
        for (MimePart attachment : attachments.getParts()) {
            totalSize += attachment.getSize();
        }
        return totalSize;
    }

    /**
     * @param attachments the attachment list to scrutinize
     * @return true if a part has a binary or missing content type and is not base64 encoded
     */
    static boolean hasRiskyAttachment(AttachmentList attachments) {
        boolean status = false;

        // Only ContentTypeParser lists are inspected, and any other list is never risky.
        if (attachments instanceof ContentTypeParser) {
            for (MimePart a : attachments.getParts()) {
                // scan it if we have to
                try {
                    String contentType = a.getContentType();
                    if (ContentTypeUtils.isBinaryType(contentType) ||
                        StringUtils.isEmpty(contentType)) {

                        // The match is exact and case-sensitive, so a null or uppercase encoding
                        // counts as not base64.
                        if (!BASE64_ENCODINGS.contains(a.getEncoding())) {
                            status = true;
                            break;
                        }
                    }
                } catch (MessagingException me) {
                    // skip parts whose content type cannot be read
                }
            }
        }
        return status;
    }

    private boolean hasRiskyParts(List<MimePart> parts) throws IOException, MessagingException {
        boolean risky = false;

        for (MimePart part : parts) {
            // Every archive part's raw stream is read in full. isUnsafeArchive closes each one.
            if (part.isZip() &&
                    isUnsafeArchive(part.getRawStream(), part.getSize())) {
                risky = true;
                break;
            }
        }
        return risky;
    }

    /**
     * Check whether ZIP data is too large to unpack or holds an entry of unknown or excessive size.
     * The stream is always closed.
     *
     * @param stream the input stream to be checked
     * @param size the size of the stream
     * @return true if the size is unknown or too large, or an unsafe entry was found; false for an
     *      empty stream or an encrypted archive that is not rethrown
     * @throws IOException if there is a problem reading the stream
     */
    final boolean isUnsafeArchive(InputStream stream, long size) throws IOException {
        try {
            // unknown or excessive size
            if (size < 0 || size > MAX_ARCHIVE_SIZE) return true;

            if (size > 0) {
                ZipReader reader = new ZipReader(stream);
                try {
                    return hasUnsafeEntry(reader, 1);
                } catch (ZipException e) {
                    // An encrypted archive counts as safe only when encrypted archives are not
                    // skipped. When they are skipped, the exception reaches the caller.
                    if (isEncryptedZipError(e) && !isSkipEncryptedArchives()) {
                        return false;
                    } else {
                        throw e;
                    }
                } finally {
                    reader.finish();
                }
            }
            return false;
        }
        finally {
            try {
                // A close failure is ignored so it cannot replace the result or the exception from
                // above.
                stream.close();
            }
            catch (IOException ioe) {
            }
        }
    }

    private static boolean isEncryptedZipError(ZipException e) {
        return ENCRYPTED_ZIP_MESSAGE.equals(e.getMessage());
    }

    /**
     * Check all the entries within the ZIP and determine if any of the entries are unsafe to extract
     * (i.e. too large).
     *
     * @param reader the ZIP reader
     * @param recurseDepth the depth to dig recursively in the ZIP
     * @return {@literal true} if an unsafe entry was found
     * @throws IOException if there is a problem reading from the ZIP
     */
    private static final boolean hasUnsafeEntry(ZipInputStream reader, int recurseDepth)
        throws IOException {
        ZipEntry entry;
        while ((entry = reader.getNextEntry()) != null) {
            long entrySize = entry.getSize();
            // ZipEntry reports -1 when the size is not known up front. Such an entry counts as
            // unsafe, just as one over MAX_ARCHIVE_SIZE does.
            if (entrySize < 0 || entrySize > MAX_ARCHIVE_SIZE) {
                return true;
            }
            // Entries stored with an unsupported method cannot be read on. The search stops there
            // and the archive counts as safe if nothing unsafe was found before it.
            if (isUnsupportedMethod(entry)) {
                break;
            }
            // check an archive nested within the archive
            if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".zip") &&
                entrySize > 0 && recurseDepth < MAX_ARCHIVE_DEPTH) {

                if (hasUnsafeEntry(new ZipReader(reader), recurseDepth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return whether an entry is in a supported format.
     *
     * @param entry the zip entry to check
     * @return true if an unsupported compression method
     */
    static boolean isUnsupportedMethod(final ZipEntry entry) {
        int method = entry.getMethod();
        // Only DEFLATED and STORED entries can be read.
        return (method != ZipEntry.DEFLATED && method != ZipEntry.STORED);
    }

    /**
     * Scan the entries of a ZIP stream one by one.
     *
     * @param stream the stream to scan
     * @param state the process state for providing additional context
     * @throws ProcessException if reading or writing the stream failed
     * @throws VirusFoundException if a virus is found in the stream
     * @throws IOException if there is a problem reading the stream
     */
    void scanStreamDirect(InputStream stream, ProcessState state)
        throws ProcessException, VirusFoundException, IOException {

        ZipReader zis = new ZipReader(stream);
        try {
            scanNestedZip(zis, 1, state);
        } finally {
            try {
                // A failure while finishing is ignored so it cannot replace the scan result or a
                // VirusFoundException.
                zis.finish();
            }
            catch (IOException ioe) {
                // ignored
            }
        }
    }

    /**
     * Scan the entries in a nested ZIP.
     * @throws ProcessException if reading or writing the stream failed
     * @throws VirusFoundException if a virus is found in the stream
     * @throws IOException if there is a problem reading the stream
     */
    private void scanNestedZip(ZipInputStream zis, int recurseDepth, ProcessState state)
        throws ProcessException, VirusFoundException, IOException {

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            if (entry.isDirectory()) continue;

            String nameLc = entry.getName().toLowerCase();
            long size = entry.getSize();
            // descend into a nested zip of unknown or excessive size (don't support zip>zip>zip)
            if (nameLc.endsWith(".zip") && recurseDepth < 1 &&
                    (size < 0 || size > MAX_ARCHIVE_SIZE)) {

                scanNestedZip(new ZipReader(zis), recurseDepth+1, state);
                continue;
            }
            // Empty entries are skipped. Each remaining entry is extracted and scanned on its own,
            // so only one entry's space is held at a time.
            if (size == 0) continue;
            scanEntryToTemp(zis, state);
        }
    }

    /**
     * Extract the entry from the ZIP onto a temp file
     * @param zis the Zip stream
     * @param state the process state
     * @throws ProcessException if writing the stream failed
     * @throws VirusFoundException if a virus is found in the stream
     */
    private void scanEntryToTemp(ZipInputStream zis, ProcessState state)
            throws ProcessException, VirusFoundException {
        File tempFile = null;
        long fileSize = 0;
        MemoryHandler memoryHandler = SystemUtil.getFileSystem();
        try {
            tempFile = fallbackTempFactory.createFile();
            writeStreamToFile(zis, tempFile);
            long length = tempFile.length();

            // the space is reserved once the extracted size is known
            if (!memoryHandler.tryReserve(RESERVATION_KEY, length, BinaryDataUnit.BYTES)) {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("CLAM_FAILED_TO_RESERVE_SPACE"));
            }
            // fileSize is set only after a successful reservation, so the finally block never
            // releases space that was not reserved.
            fileSize = length;
            scanFile(length, tempFile, state);

        } catch (IOException ioe) {
            throw new ProcessException(ioe.getMessage(), ioe);

        } finally {
            if (tempFile != null) tempFile.delete();
            if (fileSize > 0) {
                memoryHandler.release(RESERVATION_KEY, fileSize, BinaryDataUnit.BYTES);
            }
        }
    }

    /**
     * Extract the current entry from the given ZIP stream and reserve space, if possible.
     *
     * @param entrySize the entry size for reserving space
     * @param stream the zip stream to copy (keeps track of limit)
     * @param sm the space manager used to reserve disk or memory before copying
     * @param entryName the entry name
     * @throws IOException if there is a I/O error
     * @throws ProcessException if there is a failure adding the file(s)
     */
    void extractEntry(long entrySize, InputStream stream,
                      ClamTempSpaceManager sm, String entryName)
            throws ProcessException, IOException {
        // entrySize comes from the ZIP header and may be -1. adjustReservation in the finally
        // block trues the reservation up to the written length.
        sm.reserve(entrySize);

        File outputFile = createTempFileFor(entryName, sm.getCurrentReservation().getFile());
        try {
            writeStreamToFile(stream, outputFile);

        } catch (IOException ioe) {
            if (EventLogs.isDiskFull(ioe)) {
                // disk full, switch to the fallback space
                outputFile.delete();
                sm.adjustReservation(entrySize, 0);
                sm.switchToFallback(entrySize);
                outputFile = createTempFileFor(entryName, sm.getCurrentReservation().getFile());
                writeStreamToFile(stream, outputFile);
            } else {
                throw ioe;
            }

        } finally {
            sm.adjustReservation(entrySize, outputFile.length());
        }
    }

    /**
     * Write an entry from the ZIP to an output file.
     */
    void writeStreamToFile(InputStream stream, File outputFile) throws IOException {
        try (LimitedInputStream limIns = new LimitedInputStream(stream);
             OutputStream bos = new BufferedOutputStream(Files.newOutputStream(outputFile.toPath()))) {

            StreamUtils.copy(limIns, bos);
        }
    }

    /**
     * Scan the XML document starting at the root
     *
     * @param funnel the data funnel with the document to scan
     * @param state the metadata related to the message that is being processed
     * @param xpaths the XPath expressions to be scanned (possibly null)
     * @param action the action to be taken on the ResultEntry extracted from the Document
     * @param encoding the encoding of the ResultEntry node contents
     * @param replaceContent the ReplaceContent to use when replacing code nodes
     * @throws DataFunnelExportException if the Document from the funnel cannot be retrieved
     * @throws ProcessException if the XPath syntax is invalid
     * @throws VirusFoundException if there is a potential virus in the document
     * @throws IOException if there is an error reading or writing to the Funnel
     */
    private void scanDocumentTree(DataFunnel funnel, ProcessState state, List<XPath> xpaths,
            Action action, Encoding encoding, String replaceContent)
        throws DataFunnelExportException, ProcessException, VirusFoundException, IOException {
        long size = funnel.getSize();
        if (logger.isDebugEnabled()) {
            logger.debug("VIRUS_SCANNER_SCANNING_DOC", new String[]{getName(), FileUtils2.formatSize(size)});
        }
        // An empty or unsized funnel skips the raw scan, the node scan and the XPath scan alike.
        if (size > 0) {
            try {
                scanSource(size, new FunnelSource(funnel, state), state);
            } catch (MessagingException me) {
                throw new ProcessException(me.getMessage(), me);
            }

            // Node scanning runs only after the raw funnel scan passed, because a virus in the raw
            // scan leaves this method first. Each node's text is decoded by the configured
            // encoding before it is scanned.
            if (state.isCommitted() && isScanDocument()) {
                List<Node> resultNodeList = new ArrayList<Node>();
                Document doc = funnel.getDocument(); // parse the document
                XmlUtils.collectMatching(doc, resultNodeList, 1);
                for (Node resultNode : resultNodeList) {
                    try {
                        scanNode(resultNode, state, encoding);
                    } catch (VirusFoundException vfe) {
                        handleNodeVirus(funnel, resultNode, action, replaceContent, vfe, state);
                    }
                }
            }

            if (xpaths != null && !xpaths.isEmpty()) {
                // The document is fetched again, after any node replacements above were stored
                // with setDocument.
                Document doc = funnel.getDocument(); // parse the document
                for (XPath xPath : xpaths) {
                    try {
                        @SuppressWarnings("unchecked")
                        List<Node> xpathResultNodeList =
                            XmlUtils.selectNodes(doc, xPath.getXPath(), xPath.getNamespaces());
                        for (Node resultNode : xpathResultNodeList) {
                            try {
                                scanNode(resultNode, state, encoding);
                            } catch (VirusFoundException vfe) {
                                handleNodeVirus(funnel, resultNode, action, replaceContent, vfe, state);
                            }
                        }
                    } catch (JaxenException e) {
                        throw new ProcessException(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Scan a node for matching virus signatures. The binary encoding is used to determine how to
     * decode the binary data that came from the funnel output stream. This method
     * is called if the node is child of the Document or if it is retrieved from the Document with an
     * XPath expression.
     *
     * @param resultNode the XML element to scan
     * @param state the process state for context about the process
     * @param encoding the type of binary encoding for the binary data
     * @throws ProcessException if an error occurs while scanning
     * @throws VirusFoundException if a virus is found in the document
     */
    private void scanNode(Node resultNode, ProcessState state, Encoding encoding)
        throws VirusFoundException, ProcessException {
        String content = XmlUtils.getNodeText(resultNode);

        byte[] bytes;
        switch (encoding) {
            case BASE64:
                bytes = Base64Codec.decode(content);
                break;
            case HEX_BINARY:
                try {
                    bytes = HexCodec.decode(content);
                } catch (IllegalArgumentException iae) {
                    throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("VIRUS_SCANNER_INVALID_HEX_BINARY",
                        new String[]{resultNode.getNodeName(), iae.getMessage()}));
                }
                break;
            default:
                bytes = StringUtils.getUtf8Bytes(content);
                break;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("VIRUS_SCANNER_SCANNING_" + encoding.name(), new String[]{getName(), resultNode.getNodeName(),
                FileUtils2.formatSize(bytes.length)});
        }
        long size = bytes.length;
        // A node with no text, or text that decodes to nothing, is not scanned.
        if (size > 0) {
            scanStream(size, new ByteArrayInputStream(bytes), state);
        }
    }

    /**
     * Handle a virus detected in the document.
     */
    private String handleVirus(VirusFoundException vfe, Action action, String replaceContent,
            DataFunnel funnel, ProcessState state) {
        String blocked = null;
        // A handled exception has already been logged and acted on at node level, so only its
        // message is passed back as the block reason.
        if (vfe.isHandled()) {
            blocked = vfe.getMessage();
        } else {
            // log the action taken
            logVirusAction(vfe, action);
            switch (action) {
                case BLOCK:
                    blocked = vfe.getMessage();
                    break;
                case REPLACE:
                    // The body now holds the replacement text, so the content type is changed to
                    // match it.
                    funnel.setBytes(StringUtils.getUtf8Bytes(replaceContent));
                    state.setContentType(TEXT_PLAIN_TYPE);
                    break;
                case REMOVE:
                    // The content type header is left as it was.
                    funnel.setBytes(new byte[0]);
                    // do not modify the Content-Type header
                    break;
                case FLAG:
                    flagVirus(state, vfe);
                    // do not modify the Content-Type header
                    break;
            }
        }
        return blocked;
    }

    public void logVirusAction(VirusFoundException vfe, Action action) {
        String virusName = vfe.getVirusName();
        // The log key is built from the action name, so every Action needs a matching
        // FSP_VIRUS_ACTION_ entry.
        String blockedAction = ResourceBundleWrapper.LOGGING.getString("FSP_VIRUS_ACTION_" + action.name());
        // An infection without a virus name is logged as an error, and a named one as a warning.
        if (StringUtils.isEmpty(virusName)) {
            logger.error("FSP_VIRUS_ERROR", blockedAction);
        } else {
            logger.warning("FSP_VIRUS_FOUND", new String[]{virusName, blockedAction});
        }
    }

    /**
     * Handle the virus detected in a document node.
     */
    private void handleNodeVirus(DataFunnel funnel, Node resultNode, Action action,
            String replaceContent, VirusFoundException vfe, ProcessState state)
                throws VirusFoundException {

        // The exception is marked handled before it is rethrown for BLOCK. handleVirus then
        // returns its message without logging or acting a second time.
        vfe.setHandled();
        // log the action taken
        logVirusAction(vfe, action);
        switch (action) {
            // for single node results replace the ResultEntry node content with the replace content
            case REPLACE:
                XmlUtils.setNodeText(resultNode, replaceContent);
                funnel.setDocument(resultNode.getOwnerDocument());
                break;
            case REMOVE:
                XmlUtils.removeNode(resultNode);
                funnel.setDocument(resultNode.getOwnerDocument());
                break;
            case FLAG:
                flagVirus(state, vfe);
                break;
            default:
                // BLOCK and any other unlisted action end up here, and the exception leaves
                // scanDocumentTree.
                throw vfe;
        }
    }

    /**
     * Handles an attachment which contains a virus.
     */
    public String handleAttachmentVirus(VirusScan scan, Action action,
            AttachmentList attachments, MimePart attachment, VirusFoundException vfe,
            ProcessState state) throws ProcessException {

        String blocked = null;
        // log the action taken
        logVirusAction(vfe, action);
        switch (action) {
            case BLOCK:
                blocked = vfe.getMessage();
                break;
            case REPLACE:
                replaceAttachment(scan, attachment);
                break;
            case REMOVE:
                attachments.removePart(attachment);
                break;
            case FLAG:
                flagVirus(state, vfe);
                break;
        }
        return blocked;
    }

    private void replaceAttachment(VirusScan scan, MimePart attachment) throws ProcessException {
        String replaceContent = (scan != null) ? scan.getReplaceContent() : getReplaceContent();
        // set the content to text, update the encoding, set the text replacement bytes
        try {
            // The content type is set first so that chooseEncoding picks an encoding for plain
            // text before the new bytes go in.
            attachment.setContentType(TEXT_PLAIN_TYPE);
            attachment.chooseEncoding(TEXT_PLAIN_TYPE);
            attachment.setBytes(StringUtils.getUtf8Bytes(replaceContent));
        } catch (IOException | MessagingException ioe) {
            throw new ProcessException(ioe.getMessage(), ioe);
        }
    }

    private void flagVirus(ProcessState state, VirusFoundException vfe) {
        setHeader(state, HEADER_VIRUS_FLAG, LogUtils.yesNo(true));

        String virusName = vfe.getVirusName();
        // X-Virus-Infected is added only when the scanner reported a name.
        if (!StringUtils.isEmpty(virusName)) {
            setHeader(state, HEADER_VIRUS_INFECTED, virusName);
        }
    }

    private void setScannedHeader(ProcessState state) {
        setHeader(state, HEADER_VIRUS_SCANNED,
            ResourceBundleWrapper.LOGGING.getString("VIRUS_SCANNER_SCANNED_HEADER", getName()));
    }

    private void setHeader(ProcessState state, String headerName, String headerValue) {
        MultiMap headers = state.getHeadersForWrite();
        // A header value already present is not added again, but different values for the same
        // header accumulate. For example, two virus names in one message give two X-Virus-Infected
        // values.
        if (headers.contains(headerName)) {
            if (!headers.getValues(headerName).contains(headerValue)) {
                headers.add(headerName, headerValue);
            }
        } else {
            headers.add(headerName, headerValue);
        }
    }

    /**
     * This method allocates space in the temp files system for temp buffers. We want to avoid using
     * the disk file system unless it is absolutely necessary.
     */
    protected TempFileReservation reserveSpace(final InputStream stream, long fileSize)
            throws ProcessException {

        MemoryHandler tempFileMgr = SystemUtil.getTempFileSystem();
        TempFileReservation buffer;

        // first try the tempfs memory. if that is full try the regular disk
        if (tempFileMgr.tryReserve(RESERVATION_KEY, fileSize, BinaryDataUnit.BYTES)) {
            buffer = createBuffer(stream, fileSize, tempFileMgr, primaryTempFactory);

        } else {
            MemoryHandler fileMgr = SystemUtil.getFileSystem();
            if (fileMgr.tryReserve(RESERVATION_KEY, fileSize, BinaryDataUnit.BYTES)) {
                buffer = createBuffer(stream, fileSize, fileMgr, fallbackTempFactory);

            } else {
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("CLAM_FAILED_TO_RESERVE_SPACE",
                        fileSize));
            }
        }
        return buffer;
    }

    private TempFileReservation createBuffer(InputStream stream, long fileSize,
            MemoryHandler manager, TempFileFactory fileFactory)
            throws ProcessException {

        TempFileReservation buffer = new TempFileReservation(null, manager);
        // The size is set before the file is created, so a failure below releases the full
        // reservation.
        buffer.size = fileSize;
        try {
            buffer.file = fileFactory.createFile();
            if (stream != null) {
                // A null stream leaves the file empty for the caller to fill and reconcile once
                // written.
                FileUtils2.writeStreamWithLength(buffer.file, stream, fileSize);
            }
        } catch (IOException ioe) {
            manager.release(RESERVATION_KEY, buffer.size, BinaryDataUnit.BYTES);
            if (buffer.file != null) buffer.file.delete();
            throw new ProcessException(ioe.getMessage(), ioe);
        }

        // For example, a 10 MB reservation holding an 8 MB file gives 2 MB back here.
        if (stream != null) buffer.reconcileSize(); // update the buffer size with the actual, if different
        return buffer;
    }

    /**
     * Release the temporary buffer from disk and release the buffer space from the reservation tracking.
     *
     * @param tempBuffer the TempFileReservation to be released
     */
    public static void releaseBuffer(final TempFileReservation tempBuffer) {
        if (tempBuffer == null) return;

        // The file may be null when creating it failed. The reserved size is released either way.
        if (tempBuffer.file != null) {
            tempBuffer.file.delete();
        }
        tempBuffer.reservation.release(RESERVATION_KEY, tempBuffer.size, BinaryDataUnit.BYTES);
    }

    /**
     * Provides a {@link DataFunnel} input stream to scanners.
     */
    private static class FunnelSource implements MailPartSource {
        private final DataFunnel funnel;
        private final ProcessState state;

        public FunnelSource(final DataFunnel funnel, final ProcessState state) {
            this.funnel = funnel;
            this.state = state;
        }

        @Override
        public InputStream openStream() throws DataFunnelExportException {
            return this.funnel.getStream();
        }

        @Override
        public boolean isComplete() {
            // The stream is treated as an archive only when the process state's content type is a
            // ZIP type. Any other body is scanned as a single stream.
            return ContentTypeUtils.isZipType(state.getContentType());
        }
    }

    /**
     * Provides an attachment {@link InputStream} to scanners.
     */
    private static class AttachmentSource implements MailPartSource {
        private final MimePart part;

        public AttachmentSource(final MimePart part) {
            this.part = part;
        }

        @Override
        public InputStream openStream() throws MessagingException, IOException {
            return this.part.getRawStream();
        }

        @Override
        public boolean isComplete() throws MessagingException {
            // Attachments are treated as archives on the part's own ZIP type test (isZip),
            // whatever the process content type is.
            return this.part.isZip();
        }
    }
}
