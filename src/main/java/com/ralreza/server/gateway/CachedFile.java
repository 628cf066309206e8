/*
 * Mutable record of one cached response: its path, load and expiry times in
 * System.currentTimeMillis units, headers, content type, status, last access time and a validity
 * flag. Content setters are protected, so only this package or subclasses fill them, while last
 * access and validity stay publicly settable.
 */
package com.ralreza.server.gateway;

import com.ralreza.util.MultiMap;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class CachedFile {

    private String path;
    private long loadTime;
    private long expiryTime;
    private MultiMap headers;
    private String contentType;
    private int status;
    private long lastAccessTime;
    private boolean valid;

    /**
     * Headers start as an empty MultiMap and contentType as an empty string; path stays null until
     * setPath is called.
     */
    public CachedFile() {
        setHeaders(new MultiMap());
        contentType = "";
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        // Returns the last path element, e.g. "/a/b/c.html" gives "c.html"; path must be set
        // first, as Paths.get rejects null.
        return Paths.get(this.path).getFileName().toString();
    }

    protected final void setPath(String path) {
        this.path = path;
    }

    public long getLoadTime() {
        return loadTime;
    }

    protected final void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    protected final void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public long getAgeSeconds() {
        // Truncates toward zero: loaded 2500 ms ago gives 2.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - loadTime);
    }

    public long getRemainingSeconds() {
        // Goes negative after expiry, e.g. expired 1500 ms ago gives -1; truncation toward zero
        // means anything within one second on either side gives 0.
        return TimeUnit.MILLISECONDS.toSeconds(expiryTime - System.currentTimeMillis());
    }

    public MultiMap getHeaders() {
        return headers;
    }

    protected final void setHeaders(MultiMap headers) {
        this.headers = headers;
    }

    public String getContentType() {
        return contentType;
    }

    protected final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getStatus() {
        return status;
    }

    protected final void setStatus(int status) {
        this.status = status;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

}
