/*
 * Holds one document queued for archiving: its id, its name, optional XML bytes and metadata
 * entries, which ArchiveDatabaseWriter reads when it writes the rows. It also reports a rough
 * memory estimate for the database task framework, and the message key to use when archiving
 * succeeds.
 */
package com.ralreza.server.archive;

import com.ralreza.server.database.BaseDatabaseTask;
import com.ralreza.util.BinaryDataUnit;

/**
 * A Document bound for the database.
 */
public final class ArchiveDocument extends BaseDatabaseTask
{
    private static final int overheadKb = 64;

    private String documentId;
    private String name;
    private byte[] xml;
    private ArchiveEntry[] metaData;

    public final String getDocumentId()
    {
        return documentId;
    }

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final byte[] getXml()
    {
        return xml;
    }

    public final void setXml(byte[] xml)
    {
        this.xml = xml;
    }

    public final void setMetaData(ArchiveEntry[] metaData)
    {
        this.metaData = metaData;
    }

    public final ArchiveEntry[] getMetaData()
    {
        return metaData;
    }

    @Override
    public final long getMemorySize()
    {
        // Example: entry sizes totalling 100, an id of 36 characters, a name of 10 and 1000 XML
        // bytes give 1146. Adding 64 gives 1210, and multiplying by 32 gives 38720 bytes before
        // the conversion to kilobytes. Null metadata entries count as 0.
        long docSize = 0;

        if (metaData != null)
        {
            for (ArchiveEntry li : metaData)
            {
                docSize += (li == null) ? 0 : ((long)li.getSize());
            }
        }

        docSize +=
                lengthOf(documentId) +
                lengthOf(name);

        if (xml != null)
        {
            docSize += (long)xml.length;
        }

        docSize += overheadKb;
        docSize *= 32; // rough size factor
        // convert to KB
        return BinaryDataUnit.BYTES.toKilobytes(docSize);
    }

    @Override
    public final String getSuccessMessageKey()
    {
        return "ARC_ARCHIVE_SUCCEEDED";
    }
}
