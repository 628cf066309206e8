/*
 * Holds a file's name and raw bytes, filled either from a File in one step or field by field
 * through the setters; getContents returns the stored array itself, so callers share it.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.util.FileUtils2;

import java.io.File;
import java.io.IOException;

@ManagedOperation
public class FileMaterial
{
    private String _fileName;
    private byte[] _contents;

    public FileMaterial(File file) throws IOException
    {
        // Only the last name component is kept, not the directory path.
        this.setFileName(file.getName());
        // The whole file is read into memory at construction time.
        this.setContents(FileUtils2.readBytes(file));
    }

    public FileMaterial(){

    }

    public final String getFileName()
    {
        return _fileName;
    }

    public final void setFileName(String fileName)
    {
        this._fileName = fileName;
    }

    public final byte[] getContents()
    {
        return _contents;
    }

    public final void setContents(byte[] contents)
    {
        this._contents = contents;
    }
}
