/*
 * Holds the settings of one response cache as a managed object: enabled flag, entry lifetime and
 * unit, honoured header names, cacheable content types, NFS and Redis storage choices, and a
 * compression threshold. Setters turn null strings into empty ones and null sets into empty sets,
 * and refuse negative lifetimes and thresholds. A new policy is enabled, keeps entries for 60
 * minutes and accepts every content type. Content types are trimmed and lower-cased when set,
 * while header names are stored as given.
 */
package com.ralreza.server.gateway;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.RedisPolicy;
import com.ralreza.util.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The settings of a response cache: how long entries live, which response headers and content
 * types are honoured, where entries are kept (local disk, an NFS mount, Redis) and when cached
 * responses are compressed. {@link ResponseCache} applies them; {@link GatewayManager} keeps them.
 */
@ObjectType(displayKey = "CACHE_POLICY_TYPE")
public class CachePolicy extends AbstractManagedObject
{
    private boolean _enabled = true;
    private long _cacheTimeout = 60;
    private TimeUnit _timeUnit = TimeUnit.MINUTES;
    /**
     * Insertion-ordered sets, so headers and types keep the order in which they were added.
     */
    private Set<String> _headers = new LinkedHashSet<>();
    private Set<String> _contentTypes = new LinkedHashSet<>();
    private boolean _useNfs = false;
    private String _nfsServer = "";
    private String _nfsPath = "";
    private String _nfsOptions = "";
    private boolean _useRedis = false;
    private String _redisPolicy = "";
    private boolean _compressionEnabled = false;
    private long _compressionThreshold = 0;

    public CachePolicy()
    {
        // The only default content type; setContentTypes replaces it, so passing null or an empty
        // set leaves no types at all.
        _contentTypes.add("*/*");
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    /**
     * How long an entry stays cached, in {@link #getTimeUnit()} units. Zero keeps nothing.
     */
    public long getCacheTimeout()
    {
        return _cacheTimeout;
    }

    public void setCacheTimeout(long cacheTimeout) throws ValidationException
    {
        // Zero is allowed, and a timeout of 0 makes getNextExpiration return the current time.
        if (cacheTimeout < 0)
        {
            throw new ValidationException("Cache timeout must not be negative: " + cacheTimeout);
        }
        _cacheTimeout = cacheTimeout;
    }

    public TimeUnit getTimeUnit()
    {
        return _timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit)
    {
        // Null falls back to minutes, the default, so the unit is never null.
        _timeUnit = timeUnit == null ? TimeUnit.MINUTES : timeUnit;
    }

    /**
     * The absolute time, in milliseconds, at which an entry stored now expires.
     */
    public long getNextExpiration()
    {
        // A timeout of 60 minutes adds 3,600,000 ms to the current time.
        return System.currentTimeMillis() + _timeUnit.toMillis(_cacheTimeout);
    }

    /**
     * The response headers (such as Cache-Control and Expires) whose directives the cache honours.
     */
    public Set<String> getHeaders()
    {
        // The live set is returned, so a caller that changes it changes the policy.
        return _headers;
    }

    public void setHeaders(Set<String> headers)
    {
        // Copies the given set, so later changes by the caller do not reach the policy.
        _headers = headers == null ? new LinkedHashSet<>() : new LinkedHashSet<>(headers);
    }

    /**
     * The content types that may be cached: full types, primary types or sub types; "*&#47;*"
     * accepts all.
     */
    public Set<String> getContentTypes()
    {
        // Also the live set; adding through it skips the trimming and lower-casing that
        // setContentTypes applies.
        return _contentTypes;
    }

    public void setContentTypes(Set<String> contentTypes)
    {
        _contentTypes = new LinkedHashSet<>();
        if (contentTypes != null)
        {
            for (String contentType : contentTypes)
            {
                // Normalizing can merge entries, so " Text/HTML" and "text/html" become one; a
                // null element throws NullPointerException.
                _contentTypes.add(contentType.trim().toLowerCase());
            }
        }
    }

    public boolean isUseNfs()
    {
        return _useNfs;
    }

    public void setUseNfs(boolean useNfs)
    {
        _useNfs = useNfs;
    }

    public String getNfsServer()
    {
        return _nfsServer;
    }

    public void setNfsServer(String nfsServer)
    {
        _nfsServer = StringUtils.nullToEmpty(nfsServer);
    }

    public String getNfsPath()
    {
        return _nfsPath;
    }

    public void setNfsPath(String nfsPath)
    {
        _nfsPath = StringUtils.nullToEmpty(nfsPath);
    }

    /**
     * Mount options given by the administrator; NfsMounter appends its defaults.
     */
    public String getNfsOptions()
    {
        return _nfsOptions;
    }

    public void setNfsOptions(String nfsOptions)
    {
        _nfsOptions = StringUtils.nullToEmpty(nfsOptions);
    }

    public boolean isUseRedis()
    {
        return _useRedis;
    }

    public void setUseRedis(boolean useRedis)
    {
        _useRedis = useRedis;
    }

    @DependsOn(type = RedisPolicy.class, dependencyType = DependencyType.STRONG, methodName = "isUseRedis")
    public String getRedisPolicy()
    {
        return _redisPolicy;
    }

    public void setRedisPolicy(String redisPolicy)
    {
        _redisPolicy = StringUtils.nullToEmpty(redisPolicy);
    }

    public boolean isCompressionEnabled()
    {
        return _compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled)
    {
        _compressionEnabled = compressionEnabled;
    }

    /**
     * Responses larger than this many bytes are compressed when compression is enabled.
     */
    public long getCompressionThreshold()
    {
        return _compressionThreshold;
    }

    public void setCompressionThreshold(long compressionThreshold) throws ValidationException
    {
        // A threshold of 0 is allowed and, by the getter's rule, makes every non-empty response a
        // candidate for compression.
        if (compressionThreshold < 0)
        {
            throw new ValidationException("Compression threshold must not be negative: " + compressionThreshold);
        }
        _compressionThreshold = compressionThreshold;
    }

    /**
     * The copy gets its own header and content type sets.
     */
    @Override
    public CachePolicy clone()
    {
        CachePolicy clone = (CachePolicy) super.clone();
        // Object.clone would leave both copies sharing these mutable sets, so editing one policy's
        // headers would change the other's; the remaining fields are primitives, Strings or an
        // enum.
        clone._headers = new LinkedHashSet<>(_headers);
        clone._contentTypes = new LinkedHashSet<>(_contentTypes);
        return clone;
    }
}
