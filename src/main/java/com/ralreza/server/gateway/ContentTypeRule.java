package com.ralreza.server.gateway;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.function.ThrowingSupplier;

import java.util.Set;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Used for verifying that the content type matches the accepted content types in a policy.
 */
public class ContentTypeRule
    implements CacheRule
{

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    @Override
    public boolean isCacheable(ProcessState request, CachePolicy policy, ThrowingSupplier<CachedFile, Exception> supplier)
    {
        Set<String> contentTypes = policy.getContentTypes();
        if (!contentTypes.contains("*/*"))
        {
            String contentType = request.getContentType();
            boolean found = false;
            if (!StringUtils.isEmpty(contentType))
            {
                contentType = contentType.toLowerCase();
                // match exact
                found = contentTypes.contains(contentType);
                if (!found)
                {
                    // For "text/html; charset=utf-8" the exact lookup fails because of the
                    // parameter, but parsing yields primary type "text" and subtype "html", so a
                    // policy listing either one accepts it.
                    try
                    {
                        // break into parts
                        ContentType serverType = new ContentType(contentType);
                        // check just the primary type
                        found = contentTypes.contains(serverType.getPrimaryType())
                            // check just the subType
                            || contentTypes.contains(serverType.getSubType());
                    }
                    catch (ParseException e)
                    {
                        LOGGER.warning("CACHE_POLICY_FAILED_TO_PARSE_CONTENT_TYPE", contentType, e);
                    }
                }
            }
            return found;
        }
        return true;
    }
}
