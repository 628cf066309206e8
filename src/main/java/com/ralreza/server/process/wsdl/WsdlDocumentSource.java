/*
 * Implements the WSDL reader's locator so that each document of one import is served from memory.
 * The base WSDL comes from the bytes given at construction, and each import location is first
 * resolved against its parent. It is then looked up in the uploaded archive, fetched if remote, or
 * else asked of the user through a wait/notify handshake on the importer's lock. Every imported
 * document is appended to the shared list of WSDL files in the order the reader asks for them.
 */
package com.ralreza.server.process.wsdl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Supplies the documents of a WSDL import to the WSDL reader: the WSDL given to the importer, and
 * each document it imports, taken from the uploaded archive, read from a remote location, or asked
 * of the user through the importer. Every document read is added to the list of WSDL files.
 */
public class WsdlDocumentSource implements WSDLLocator
{
    private final WsdlImporter _importer;
    private final String _baseUri;
    private final byte[] _wsdlBytes;
    private final List<WsdlFile> _wsdlFiles;
    /**
     * Set on every import request, so it names the most recent import and is null until the first
     * one.
     */
    private String _latestImportUri;

    /**
     * @param importer the importer running the import
     * @param baseUri the location of the WSDL
     * @param wsdlBytes the WSDL
     * @param wsdlFiles the list that collects the imported WSDL files
     */
    public WsdlDocumentSource(WsdlImporter importer, String baseUri, byte[] wsdlBytes, List<WsdlFile> wsdlFiles)
    {
        _importer = importer;
        _baseUri = baseUri;
        _wsdlBytes = wsdlBytes;
        _wsdlFiles = wsdlFiles;
    }

    @Override
    public InputSource getBaseInputSource()
    {
        InputSource source = new InputSource(new ByteArrayInputStream(_wsdlBytes));
        source.setSystemId(_baseUri);
        return source;
    }

    @Override
    public InputSource getImportInputSource(String parentLocation, String importLocation)
    {
        // Resolving against the parent lets a relative import inside an imported document find
        // files next to that document, not next to the base WSDL.
        String location = resolve(parentLocation, importLocation);
        _latestImportUri = location;
        byte[] bytes = find(_importer, location);
        // Imported files are added with a null id and an empty target namespace; only the bytes
        // and the resolved location are known at this point.
        _wsdlFiles.add(new WsdlFile(bytes, location, null, ""));
        InputSource source = new InputSource(new ByteArrayInputStream(bytes));
        // The system id is the resolved location, so nested imports in this document resolve
        // against it in turn.
        source.setSystemId(location);
        return source;
    }

    @Override
    public String getBaseURI()
    {
        return _baseUri;
    }

    @Override
    public String getLatestImportURI()
    {
        return _latestImportUri;
    }

    @Override
    public void close()
    {
        // the documents are held in memory
    }

    /**
     * Resolves a location against the location of the document that refers to it.
     */
    static String resolve(String parentLocation, String location)
    {
        // With no parent, or no location, the location is returned as it is.
        if (parentLocation == null || location == null)
        {
            return location;
        }
        try
        {
            URI uri = new URI(location);
            // An absolute location is kept untouched; for example parent "dir/main.wsdl" and
            // location "types.xsd" give "dir/types.xsd".
            return uri.isAbsolute() ? location : new URI(parentLocation).resolve(uri).toString();
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            // A location or parent that does not parse as a URI is returned unchanged rather than
            // failing the import.
            return location;
        }
    }

    /**
     * Finds an imported document: in the uploaded archive, at its remote location, or by asking
     * the user through the importer.
     *
     * @throws IllegalArgumentException "canceled" when the import was canceled while waiting
     */
    static byte[] find(WsdlImporter importer, String location)
    {
        // The archive is tried first, so an archive entry wins over a remote copy with the same
        // location.
        byte[] bytes = importer.getZipEntry(location, false);
        if (bytes == null && isRemote(location))
        {
            bytes = fetch(location);
        }
        if (bytes == null)
        {
            // Reached when the archive has no entry and the location is not remote or could not be
            // read, so the user is asked last.
            bytes = request(importer, location);
        }
        return bytes;
    }

    private static boolean isRemote(String location)
    {
        // Only these three scheme prefixes are fetched directly; the check is case sensitive.
        return location.startsWith("http://") || location.startsWith("https://") || location.startsWith("ftp://");
    }

    private static byte[] fetch(String location)
    {
        try (InputStream in = new URL(location).openStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; a read of zero bytes
            // just continues.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
            {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            // Any read failure yields null, which makes find fall back to asking the user.
            return null;
        }
    }

    /**
     * Asks for a document: the importer reports the location as its next wanted document and the
     * import thread waits until the caller offers the document, or resets the importer.
     */
    private static byte[] request(WsdlImporter importer, String location)
    {
        Object lock = importer.getLock();
        byte[] bytes;
        synchronized (lock)
        {
            // The location and the cleared bytes tell the waiting caller which document is wanted;
            // clearing first keeps an earlier document from being taken as the answer.
            importer.setBaseUri(location);
            importer.setWsdlBytes(null);
            importer.setWorking(false);
            // Wakes the thread waiting on the importer's lock before this thread itself waits and
            // releases the lock.
            lock.notifyAll();
            try
            {
                lock.wait();
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored; the bytes are then read as they stand.
                Thread.currentThread().interrupt();
            }
            bytes = importer.getWsdlBytes();
            importer.setWorking(true);
        }
        if (bytes == null)
        {
            // No document was offered while waiting, which is treated as a canceled import.
            throw new IllegalArgumentException("canceled");
        }
        return bytes;
    }
}
