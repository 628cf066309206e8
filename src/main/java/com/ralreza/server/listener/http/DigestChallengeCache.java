package com.ralreza.server.listener.http;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.AddressValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches digest challenges as ProtectionSpaces, listed per context path. The private helpers
 * mutate protSpaces, so they must run only inside the synchronized public methods, which lock this
 * instance.
 */
public class DigestChallengeCache
{
    protected static final TypedLogger log =
                LoggingManager.getInstance().getSystemLogger();
    
    private final Map<String,List<ProtectionSpace>> protSpaces; 
    
    /**
     * Default constructor
     */
    public DigestChallengeCache()
    {
        protSpaces = new HashMap<String, List<ProtectionSpace>>();
    }
    
    
    /**
     * Save the challenge for the process state.  If no prior challenge is found,
     * a new ProtectionSpace is created.
     * 
     * @param state the process state of the current session
     * @param authPolicy the challenge to store
     */
    public synchronized void storeChallenge(ProcessState state,
                                            DigestCredentials authPolicy)
    {
        ProtectionSpace protSpace = findProtSpace(state);
        
        if (protSpace == null)
        {
            // no ProtSpace.  Create a default one 
            if (!(state.getRemotePolicy() instanceof HttpRemotePolicy))
            {
                // Unchecked, and thrown before anything is stored.
                throw new RuntimeException("Trying to use Digest Auth with non-HTTP remote");
            }            
            HttpRemotePolicy httpRemPol = (HttpRemotePolicy)state.getRemotePolicy();
            String scheme = httpRemPol.getRemoteProtocolString();
            String host= httpRemPol.getNormalizedRemoteServerIp();
            int port = AddressValidator.getNonDefaultPort(scheme, httpRemPol.getRemoteServerPort());
            protSpace = new ProtectionSpace(scheme, host, port, authPolicy);

            // Only store the space if it covers the request URI
            if (matchesProtSpace(state, protSpace))
            {
                // The list exists because findProtSpace already ran getOrCreateProtSpaces for this
                // context. An unparsable URI would have made matchesProtSpace false, so this line
                // is never reached then.
                List<ProtectionSpace> psList = protSpaces.get(state.getContextPath());
                psList.add(protSpace);
                if (log.isFinerEnabled()) {log.finer("Created new ProtSpace " + protSpace);}
            }
            else
            {
                // The new space is discarded, so a later store for the same state builds it again.
                log.info("CHALLENGE_CACHE_CHALLENGE_NO_MATCH",
                        new Object[]{protSpace.listUris(), protSpace.resolveUri(state.getRequestUri())});
            }
        }
        else
        {
            // The space may also be listed under other contexts through searchAllProtSpaces. The
            // new challenge is then seen by every one of them.
            protSpace.setAuthPolicy(authPolicy);
            if (log.isFinerEnabled()) {log.finer("Updating challenge for ProtSpace " + protSpace);}
        }
    }
    
    /**
     * Retrieves the challenge for the URI.
     * 
     * @param state the process state of the current session
     * 
     * @return DigestCredentials for the URI associated with state or null if
     *         none is found
     */
    public synchronized DigestCredentials getChallenge(ProcessState state)
    {
        ProtectionSpace protSpace = findProtSpace(state);
        return (protSpace == null) ? null : protSpace.getAuthPolicy();
    }
    
    /**
     * Finds an appropriate protection space for the given state.  If one does not
     * exist, we search all protection spaces and compare the resolved URIs against
     * the one from state. If a match is found, we add the protection space to
     * the list for this context.
     * 
     * @param state the process state of the current session
     * 
     * @return a ProtectionSpace, or null if none matches
     */
    private ProtectionSpace findProtSpace(ProcessState state)
    {
        // find existing ProtSpace
        String contextPath = state.getContextPath();
        
        URI uri;
        try
        {
            // An unparsable URI yields null. storeChallenge then builds a space that
            // matchesProtSpace rejects.
            uri = new URI(state.getRequestUri());
        }
        catch (URISyntaxException e)
        {
            log.severe("CHALLENGE_CACHE_BAD_PATH", contextPath);
            return null;        
        }

        // use existing protection space if possible
        ProtectionSpace protSpace = findMatchingProtSpace(contextPath, uri);
        if (protSpace != null)
        {
            return protSpace;
        }
        
        // if no matching protection space was found, look at all spaces to see
        // if we can find one that covers this URI
        if (log.isFinerEnabled()) {log.finer("ProtSpace not found; searching");}        
        // The same object from another context's list may be returned here.
        protSpace = searchAllProtSpaces(uri);        
        if (protSpace == null)
        {
            if (log.isFinerEnabled()) {log.finer("No matching ProtSpace found");}
            return null;
        }
        
        // found a "matching" space -- add it to our protSpaces under the current context
        if (log.isFinerEnabled()) {log.finer("Search found ProtSpace " + protSpace);}
        List<ProtectionSpace> psList = protSpaces.get(contextPath);
        // The same object is added, not a copy. The list exists from findMatchingProtSpace, and
        // the next lookup for this context finds the space directly.
        psList.add(protSpace);
        return protSpace;
    }
    
    /**
     * Searches the protection spaces for this context for a good match.  A "good match"
     * means the requestUri falls within the URI set of the space.
     * 
     * @param contextPath the context path
     * @param requestUri the candidate URI to search against
     * 
     * @return the ProtectionSpace that covers this URI or null of none is found
     */
    private ProtectionSpace findMatchingProtSpace(String contextPath, URI requestUri) 
    {
        // Creates an empty list for a new context as a side effect.
        for (ProtectionSpace protSpace : getOrCreateProtSpaces(contextPath))
        {
            if (protSpace.covers(requestUri))
            {
                return protSpace;
            }
        }
        return null;
    }
    
    /**
     * Searches all protection spaces for a match against the
     * requestUri.
     * 
     * @param requestUri the candidate URI to match against
     * 
     * @return the ProtectionSpace that covers this URI or null of none is found
     */
    private ProtectionSpace searchAllProtSpaces(URI requestUri)
    {
        // HashMap order is unspecified, so when several spaces cover the URI, which one wins is
        // not fixed.
        for (List<ProtectionSpace> list : protSpaces.values())
        {
            for (ProtectionSpace protSpace : list)
            {
                if (protSpace.covers(requestUri))
                {
                    return protSpace;
                }
            }
        }
        return null;
    }
    
    /*
     * Gets or creates the ProtectionSpaces for a particular context path
     */
    private List<ProtectionSpace> getOrCreateProtSpaces(String contextPath)
    {
        return protSpaces.computeIfAbsent(contextPath, s -> new ArrayList<>());
    }
    
    /**
     * Does the possible Protection Space match this process state?
     * <p>
     * A positive match means that the Protection Space contains 
     * a URI from which requestUri is part of.
     * 
     * @param state state with potential URI values
     * @param ps a possible ProtectionSpace to match against
     * 
     * @return true if a match was found else false
     */
    private boolean matchesProtSpace(ProcessState state, ProtectionSpace ps)
    {
        URI requestUri;
        try
        {
            requestUri = new URI(state.getRequestUri());
        }
        catch (URISyntaxException e)
        {
            return false;
        }
        
        return ps.covers(requestUri);
    }    
}
