/*
 * Keeps one process-wide pool of namespace-aware DOM DocumentBuilders held through soft
 * references, so the garbage collector may reclaim idle builders when memory runs low. Callers
 * acquire a builder, use it and must release it. activeCount tracks builders handed out and not
 * yet returned. New builders come from createBuilder, which picks a factory from the hermes system
 * property and turns off external DTD loading and deferred node expansion.
 */
package com.ralreza.util;

import com.ralreza.hermes.jaxp.DocumentBuilderFactoryImpl;
import com.ralreza.server.process.XmlStatsHandler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class DocumentBuilderPool
{
  private static final boolean hermesEnabled = "true".equals(System.getProperty("com.ralreza.hermes.enabled", "false"));
  private static final String loadExternalDtdFeature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
  private static final String deferNodeExpansionFeature = "http://apache.org/xml/features/dom/defer-node-expansion";
  private static final String securityManagerProperty = "http://apache.org/xml/properties/security-manager";
  /**
   * One instance is shared by every secure factory; the static block caps entity expansion at 25.
   */
  public static final org.apache.xerces.util.SecurityManager securityManager;
  private static final int defaultPoolSize = 75;
  private static DocumentBuilderPool instance = null;

  private final List<SoftReference<DocumentBuilder>> builders;
  private int maxSize;
  private int activeCount;

  static
  {
    securityManager = new org.apache.xerces.util.SecurityManager();
    securityManager.setEntityExpansionLimit(25);
  }
  public static synchronized DocumentBuilderPool getInstance() {
    if (instance == null)
      instance = new DocumentBuilderPool();
    return instance;
  }

  private DocumentBuilderPool() {
    // activeCount is still zero here, so the list always starts with capacity 75.
    builders = new ArrayList<SoftReference<DocumentBuilder>>(activeCount == 0 ? defaultPoolSize : activeCount);
  }

  public synchronized void release(DocumentBuilder db)
  {
    if (db != null)
    {
      builders.add(new SoftReference<DocumentBuilder>(db));
      // notifyAll wakes any acquirer blocked in the limit branch of acquire.
      activeCount--;
      notifyAll();
    }
  }

  public DocumentBuilder acquire() throws ParserConfigurationException {
    DocumentBuilder b = null;
    // The loop repeats because a popped soft reference may already be cleared, and because a wait
    // may end without a builder being free.
    while (b == null)
    {
      boolean createNew = false;
      synchronized (this)
      {
        final int remaining = builders.size();
        if (remaining > 0)
        {
          // a cleared soft reference yields null and the loop tries again
          b = builders.remove(remaining - 1).get();
          if (b != null)
            activeCount++;
        }
        else if ((maxSize != 0) && (activeCount >= maxSize))
        {
          try
          {
            wait();
          }
          catch (final InterruptedException e)
          { }
        }
        else
        {
          // The slot is counted inside the lock but the builder is created outside it, so slow
          // construction does not block other callers. If creation fails, the count is given back.
          createNew = true;
          activeCount++;
        }
      }
      if (createNew)
      {
        try
        {
          b = createDefaultBuilder();
        }
        catch (final ParserConfigurationException e)
        {
          synchronized (this)
          {
            activeCount--;
          }
          throw e;
        }
      }
    }
    return b;
  }

  public DocumentBuilder createDefaultBuilder() throws ParserConfigurationException {
    return createBuilder(true);
  }

  public DocumentBuilder createBuilder(final boolean secure) throws ParserConfigurationException
  {
    DocumentBuilderFactory f;
    if (hermesEnabled) {
      f = new DocumentBuilderFactoryImpl();
      // The secure flag only takes effect on the standard factory path; the hermes factory gets a
      // statistics content handler instead.
      f.setAttribute("http://www.ralreza.com/features/content-handler", new XmlStatsHandler());
    } else {
      f = DocumentBuilderFactory.newInstance();
      if (secure) {
        f.setAttribute(securityManagerProperty, securityManager);
      }
    }

    f.setAttribute(loadExternalDtdFeature, Boolean.FALSE);
    f.setAttribute(deferNodeExpansionFeature, Boolean.FALSE);
    f.setNamespaceAware(true);

    final DocumentBuilder b = f.newDocumentBuilder();
    b.setEntityResolver(ExternalEntityBlocker.INSTANCE);
    b.setErrorHandler(LoggingErrorHandler.INSTANCE);

    return b;
  }
}
