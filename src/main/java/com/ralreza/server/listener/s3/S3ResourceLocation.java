/*
 * Holds the parts of one parsed S3 request address and derives other views from them. The object
 * key is the object path without its leading '/', and the object-request test is built on that
 * key. The path-style path puts the bucket in front of the request path. All fields are set once
 * in the constructor and never change.
 */
package com.ralreza.server.listener.s3;

/**
 * What a request to an S3 store addresses: the bucket, named in the host (virtual-hosted style)
 * or as the first segment of the path (path style), and the object key within it.
 */
public final class S3ResourceLocation
{
    private final String bucket;

    /**
     * The path of the object within the bucket, with its leading '/'; empty for the bucket itself.
     */
    private final String objectPath;

    private final boolean pathStyle;

    /**
     * The path of the request, without its query.
     */
    private final String path;

    /**
     * The query of the request with its leading '?', or empty.
     */
    private final String query;

    /**
     * The arguments are kept as given and none is checked. objectPath must not be null, because
     * getObjectKey and isObjectRequest call a method on it.
     */
    public S3ResourceLocation(String bucket, String objectPath, boolean pathStyle, String path, String query)
    {
        this.bucket = bucket;
        this.objectPath = objectPath;
        this.pathStyle = pathStyle;
        this.path = path;
        this.query = query;
    }

    public String getBucket()
    {
        return bucket;
    }

    /**
     * @return the key of the object, e.g. "a/b.jpg"; empty when the request is for the bucket
     */
    public String getObjectKey()
    {
        // Only one leading '/' is removed. "/a/b.jpg" gives "a/b.jpg", "//a" gives "/a", and ""
        // stays "".
        return objectPath.startsWith("/") ? objectPath.substring(1) : objectPath;
    }

    /**
     * @return whether the request addresses an object rather than a bucket or the service
     */
    public boolean isObjectRequest()
    {
        // An object path of "" or "/" gives an empty key, so both count as a request for the
        // bucket or the service.
        return !getObjectKey().isEmpty();
    }

    public boolean isPathStyle()
    {
        return pathStyle;
    }

    /**
     * @return the path of the request as it came, without its query
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the path of the object once the bucket is named in the host, e.g. "/a/b.jpg"
     */
    public String getFullPath()
    {
        return objectPath;
    }

    /**
     * @return the path-style path of a virtual-hosted request, the bucket first, e.g.
     * "/photos/a/b.jpg"
     */
    public String getVirtualPath()
    {
        // Bucket "photos" and path "/a/b.jpg" give "/photos/a/b.jpg". The query is never appended.
        return "/" + bucket + path;
    }

    public String getQuery()
    {
        return query;
    }
}
