package com.ralreza.auth.ldap;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * A pool of ldap contexts for a specific ldap policy.
 */
public class LdapContextPool {
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    
    private static final int POOL_SIZE = 10; // Maximum number of open contexts.
    private static final boolean DEBUG = false;
    private final List<DirContext> pool = new ArrayList<DirContext>(POOL_SIZE);
    private boolean closed;
    private int openCount;
	private final LdapPolicy policy;
    
    public LdapContextPool(LdapPolicy policy) throws NamingException {
    	this.policy = policy;
    }
    
    /**
     * Release a context and close it
     * @param ctx the ctx to release.
     */
    public void releaseContext(DirContext ctx) {
    	// With poolingEnabled false, every released context is closed.
    	boolean poolingEnabled = false;
		if (!poolingEnabled) {
			closeContext(ctx);
		}
	}

/**
     * Get an LDAP context 
     * @return LDAP context
     * @exception NamingException if the policy is disabled or the context cannot be created
     */
    public DirContext getContext() throws NamingException {
    	// A disabled policy is checked on every request, logged, and raised as a NamingException
    	// before any connection is made.
    	if (!policy.isEnabled()) {
    		String policyName = policy.getDisplayName();
    	    logger.warning("LDAP_UTILS_POLICY_DISABLED",policyName );
            throw new NamingException(ResourceBundleWrapper.LOGGING.getString("LDAP_UTILS_POLICY_DISABLED", policyName));
        }
        
        // With poolingEnabled false, each call opens a new context.
        boolean poolingEnabled = false;
        
        if (!poolingEnabled) {
			return newContext(); // do not pool
		}
        
    	return acquireContext();
    }
        
	private DirContext newContext() throws NamingException {
		return LdapUtils.createContext(policy.getPrincipal(), policy.getPassword(), policy.getProviderUrl(), 
				policy.getAuthMechanismType().getLowercaseName(), policy);
	}
	
    /**
     * openCount counts contexts handed out plus those being created, and it never exceeds
     * POOL_SIZE. A slot is reserved under the lock and the context is created outside it, so a
     * slow connect does not block other callers.
     */
    private DirContext acquireContext() throws NamingException {
        // Now try to get the record
        DirContext ret = null;
        
        while (ret == null) {
            boolean createnew = false;
            synchronized (pool) {
                int depth = pool.size();
                if (depth > 0) { 
                    // Take the top record
                    ret = pool.remove(depth - 1);
                    if (ret != null) {
                        openCount++;
                        if (DEBUG) {
                            System.out.println("New size after take = " + (openCount + pool.size()));
                        }
                    }
                } else {
                    // No pooled contexts available; if the total count won't make
                    // our pool overflow, then increment the total count and create new
                    if (openCount < POOL_SIZE) {
                        // Increment the open count right now, so no one else can get in
                        createnew = true;
                        openCount++;
                    } else {
                        // Wait on pool to show up something
                        try {
                            if (DEBUG) {
                                System.out.println("Waiting for pool");
                            }
                            // The wait sits inside the loop, so an interrupt or a wakeup simply
                            // rechecks the pool.
                            pool.wait();
                        } catch (InterruptedException ie) {
                            // Ignore for now; the debug will show our condition
                        }
                    }
                }
            }
            if (createnew) {
                try {
                    ret = newContext();
                } finally {
                    // If newContext throws, the reservation is undone and waiters are woken. The
                    // exception still propagates.
                    if (ret == null) {
                        // Creation failed somehow; backout on open
                        synchronized (pool) {
                            openCount--;
                            if (DEBUG) {
                                System.out.println("Backoff on new");
                                System.out.println("New size after backoff = " + (openCount + pool.size()));
                            }
                            // signal that another context creation can be attempted
                            pool.notifyAll();
                        }
                    }
                }
            } else {
                if (ret != null) {
                    // Check if context is still active
                    try {
                        // This is a cheap call used to detect a dead context. On failure the slot
                        // is freed, the context is closed, and the loop tries again.
                        ret.getNameInNamespace();
                    } catch (Throwable t) {
                        // Oops, it failed. Destroy the context and loop
                        // Note that we destroy without connection also being
                        // closed
                        synchronized (pool) {
                            openCount--;
                            if (DEBUG) {
                                System.out.println("Backoff on drop");
                                System.out.println("New size after backoff = " + (openCount + pool.size()));
                            }
                            // signal that another context creation can be attempted
                            pool.notifyAll();
                        }
                        closeContext(ret);
                        ret = null;
                        continue; // Get a new connection for real
                    }
                }
            } // if (createnew) else
        }
        return ret;
    }
	
    /**
     * Does nothing; contexts are closed when they are released.
     */
    public void close() {
    }

    /**
     * Close errors are swallowed and printed only when DEBUG is set.
     */
    private void closeContext(DirContext ctx) {
        try {
            ctx.close();
            if (DEBUG) {
                System.out.println("LDAP context closed.");
            }
        } catch (NamingException ne) {
            if (DEBUG) {
                System.out.println("Error closing existing LDAP connection.");
                ne.printStackTrace();
            }
        }
    }
}
