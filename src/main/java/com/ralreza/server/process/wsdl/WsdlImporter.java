package com.ralreza.server.process.wsdl;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.filter.RequestFilter;
import com.ralreza.server.listener.http.filter.RequestFilterFactory;
import com.ralreza.server.listener.http.filter.RequestManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.AbstractSchemaLoader;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.BaseNode;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSContentNode;
import com.ralreza.server.process.node.FSFolderNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWebServiceProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.wsdl.extensions.EndpointDeserializer;
import com.ralreza.server.process.wsdl.extensions.EndpointExtension;
import com.ralreza.server.process.wsdl.extensions.PrefixDeserializer;
import com.ralreza.server.process.wsdl.extensions.PrefixExtension;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.HttpResult;
import com.ibm.wsdl.xml.WSDLErrorHandler;
import com.ibm.wsdl.xml.WSDLReaderImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.extensions.wsp.WSPolicy;
import javax.wsdl.extensions.wsp.WSPolicyReference;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDSchema;
import org.w3c.dom.Element;

public class WsdlImporter
{

   private static final String SOAP_HTTP_URI = "http://schemas.xmlsoap.org/soap/http";
   private static final String JMS_BINDING_URI = "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS";
   static final String RPC_STYLE = "rpc";
   static final String DOCUMENT_STYLE = "document";

   /** Reader feature controlling verbose output. */
   private static final String VERBOSE_FEATURE = "javax.wsdl.verbose";
   private static final String IMPORT_DOCUMENTS_FEATURE = "javax.wsdl.importDocuments";
   private static final QName SCHEMA_QNAME = new QName(Namespace.SCHEMA.getUri(), "schema");
   private static final String TARGET_NAMESPACE_ATTR = "targetNamespace";
   private static final String SCHEMA_LOCAL_NAME = "schema";
   static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
   private static final QName DIME_MESSAGE_QNAME = new QName(Namespace.DIME.getUri(), "message");

   private final DeduplicatingLogger dedupLogger = new DeduplicatingLogger();

   /** Lock used to synchronize the importer with the calling thread. */
   private final Object lock = new Object();

   //************************************************************
   // This group of fields is synchronized on lock
   //************************************************************
   private String baseUri;
   private byte[] wsdlBytes;
   /**
    * Starts true, so reset and offerWsdl do nothing before the first import.
    */
   private boolean finished = true;
   private boolean working;

   private boolean hasOperations;

   private final Set<String> baseUris = new HashSet<>();

   private SchemaUpgrader schemaBuilder;

   /** The id of the WSDL project created or upgraded during an import, or null if none */
   private Integer projectId;


   /**
    * Filled by extractZip, read by schema loaders, and cleared by reset and clearCaches.
    */
   private Map<String, byte[]> zipEntries = new LinkedHashMap<>();

   private HttpResult httpResult;

   public void registerParentUri(String uri)
   {
      if (uri != null)
      {
         int index = uri.lastIndexOf("/");
         if (index < 0)
            index = uri.lastIndexOf("\\");
         if (++index > 0)
         {
            if (isRemoteUri(uri))
            {
               uri = uri.substring(0, index);
               addBaseUri(uri);
            }
         }
      }
   }

   private boolean isRemoteUri(String uri)

   {
      // The prefixes are compared case-sensitively, and local paths are never registered.
      return uri.startsWith("http://") ||
              uri.startsWith("https://") ||
              uri.startsWith("ftp://");
   }

   /** Register a URI that may need to be used for fetching
    * imported schemas.
    *
    * @param uri The URI to register
    */
   public void addBaseUri(String uri)
   {
      synchronized (lock)
      {
         baseUris.add(uri);
      }
   }

   public void clearCaches()
   {
      synchronized (lock)
      {
         baseUris.clear();
         zipEntries.clear();
      }
   }

   public Collection<String> getBaseUris()
   {
      synchronized (lock)
      {
         return baseUris;
      }
   }


   public boolean importWsdl(String libName, String libDescription, List<String> labels,
                             byte[] wsdlBytes, String source, boolean webService, boolean wsImport) throws ValidationException
   {
      return runImport(libName, libDescription, labels, wsdlBytes, source, new LinkedHashMap<>(), webService,
              BaseNode.DEFAULT_ID, "", null, wsImport);
   }

   public boolean runImport(String libName, String libDescription, List<String> labels,
                            byte[] wsdlBytes, String source, Map<String, Schema> schemaMap, boolean webService,
                            Integer aggregateId, String libraryName, Map<String, Integer> opIdMap, boolean wsImport) throws ValidationException
   {
      // Releases any import still parked from an earlier call before a new one starts, since both
      // would share the same lock and fields.
      reset();
      OperationKeys.validateImport(libName, webService);
      AccessManager accessManager = AccessManager.getInstance();
      final String requestorSessionId = accessManager.getCurrentSessionId();

      Thread importThread = new Thread(Thread.currentThread().getName() + " WSDL Importer")
      {
         @Override
         public void run()
         {
            try
            {
               // The import thread takes over the requesting session id, so node creation and
               // access checks run for the caller rather than for a thread with no session.
               accessManager.setCurrentSessionId(requestorSessionId);
               doImport(libName, libDescription, labels, wsdlBytes, source, schemaMap, webService,
                   aggregateId, libraryName, opIdMap,wsImport);
            }
            catch (Throwable e)
            {
               // Throwable is caught so that any failure, errors included, ends up in the records
               // returned by getLogRecords. The finally block below still releases the waiting
               // caller.
               dedupLogger.logSevere("WI_PARSE_EXCEPTION", e);
            }
            finally
            {
               // finished is set and notifyAll called under lock, so a caller blocked in
               // runImport, offerWsdl or reset wakes and reads finished as true.
               synchronized (lock)
               {
                  finished = true;
                  lock.notifyAll();
               }
            }
         }
      };
      importThread.setDaemon(true);
      // finished is cleared and the thread started while this thread holds lock. The thread's
      // finally block cannot enter synchronized(lock) until wait() below releases the monitor, so
      // its notifyAll cannot fire before this caller is waiting. Starting the thread outside the
      // lock could let it finish first and leave the caller waiting forever.
      synchronized (lock)
      {
         finished = false;
         importThread.start();
         try
         {
            lock.wait();
         }
         catch (InterruptedException e)
         {
            //ignored
         }
         // True means the import thread has ended. False means the thread woke this caller while
         // still running; offerWsdl or reset then continues the exchange on the same lock.
         return finished;
      }
   }



   public boolean runAggregate(Integer aggregateId, String nodePath, String description,
                             byte[] wsdlBytes, String source, boolean updateAggregate) throws ValidationException
   {
      reset();
      OperationKeys.validateImport(nodePath, updateAggregate, aggregateId);
      AccessManager accessManager = AccessManager.getInstance();
      final String requestorSessionId = accessManager.getCurrentSessionId();

      Thread importThread = new Thread(Thread.currentThread().getName() + " WSDL Aggregator")
      {
         @Override
         public void run()
         {
            try
            {
               accessManager.setCurrentSessionId(requestorSessionId);
               doAggregate(aggregateId, nodePath, description, wsdlBytes, source, updateAggregate);
            }
            catch (Throwable e)
            {
               dedupLogger.logSevere("WI_PARSE_EXCEPTION", e);
            }
            finally
            {
               synchronized (lock)
               {
                  finished = true;
                  lock.notifyAll();
               }
            }
         }
      };

      // Same start-then-wait order as runImport: the aggregator's finally block cannot notify
      // until wait() has released lock.
      synchronized (lock)
      {
         finished = false;
         importThread.start();
         try
         {
            lock.wait();
         }
         catch (InterruptedException e)
         {
            //ignored
         }
         return finished;
      }
   }


   public LogRecord[] getLogRecords()
   {
      return dedupLogger.getRecordsArray();
   }

   public String getBaseUri()
   {
      synchronized (lock)
      {
         return baseUri;
      }
   }

   public boolean isWorking()
   {//note:  inconsistent use of the lock in this and the setWorking method.
      return working;
   }

   /**
    * Hands the next document to a running import and blocks until that import either wakes callers
    * again or finishes. If no import is running, nothing is stored and true is returned at once.
    */
   public boolean offerWsdl(String source, byte[] wsdlBytes)
   {
      // Records are cleared before the exchange, so getLogRecords afterwards shows only what this
      // document produced.
      dedupLogger.clearRecords();
      synchronized (lock)
      {
         if (!finished)
         {
            this.baseUri = source;
            this.wsdlBytes = wsdlBytes;
            lock.notifyAll();
            try
            {
               lock.wait();
            }
            catch (InterruptedException ex)
            {
               //ignored
            }
         }
         return finished;
      }
   }

   /**
    * Tell the importer that processing is done.  If it's currently waiting for
    * a WSDL to show up, it will return with that fact so that it can terminate
    * without any further processing.
    *
    */
   public void reset()
   {
      // Null inputs and emptied caches are the signal to a waiting import that no more documents
      // will come. The call then blocks until the import wakes callers again or ends. Nothing
      // happens when finished is already true.
      synchronized (lock)
      {
         if (!finished)
         {
            baseUri = null;
            wsdlBytes = null;
            baseUris.clear();
            zipEntries.clear();
            lock.notifyAll();
            try
            {
               lock.wait();
            }
            catch (InterruptedException ex)
            {
               //ignored
            }
         }
      }
      // Cleared outside the lock and after the import has been released, so records the ending
      // import writes are discarded as well.
      dedupLogger.clearRecords();
   }

   /**
    * Get the id of WSDL project created or upgraded during an import, or null if none.
    *
    */
   public final Integer getProjectId()
   {
      return projectId;
   }

   /**
    * Run the import process.
    *
    * @param nodePath       The display name to use for the extracted WSDL node
    * @param wsdlBytes      The raw bytes for the WSDL file to be imported
    * @param baseUri        The URI for the WSDL file being imported
    * @param upgrade        true if this is an upgrade
    * @param opIdMap        Map used when upgrading a WSDL that is a member of an aggregate
    */
   void doImport(String nodePath, String libDescription, List<String> labels,
             byte[] wsdlBytes, String baseUri, Map<String, Schema> schemaMap, boolean upgrade,
                 Integer aggregateId, String libraryName, Map<String, Integer> opIdMap, boolean wsImport)
   {
      // The top-level WSDL is the first entry, and readDefinition adds every other file it reads
      // to this same list.
      List<WsdlFile> wsdlFiles = new ArrayList<>(1);
      WsdlFile wsdlFile = new WsdlFile(wsdlBytes, baseUri, null, "");
      wsdlFiles.add(wsdlFile);

      boolean success = false;
      // processBinding sets this when any operation survives, and createProject checks it.
      hasOperations = false;

      synchronized (lock)
      {
         // working stays true only if the import succeeds, so isWorking reports whether the last
         // run produced a result.
         working = true;
      }

      try
      {
         Definition definition = readDefinition(baseUri, wsdlBytes, wsdlFiles);
         wsdlFile.setTargetNamespace(definition.getTargetNamespace());

         // This check always returns true. It only logs required extensions that are not
         // supported.
         if (checkRequiredExtensions(definition.getExtensibilityElements(), Definition.class, definition))
         {
            if (upgrade)

               // Look for an existing Project Node with the same name.
            {
                FSWsdlProjectNode project = null;
                if (wsImport)  {
                   // Web service projects are a kind of WSDL project, so either node type is
                   // upgraded the same way.
                   project = (FSWebServiceProjectNode)findNodeByPath (nodePath, NodeType.FS_WEB_SERVICE_PROJECT_NODE);
                } else {
                    project = (FSWsdlProjectNode)findNodeByPath (nodePath, NodeType.FS_WSDL_PROJECT_NODE);
                }
                if (project != null)
               {
                  // projectId is set before the upgrade, so getProjectId reports the project even
                  // when later steps only log warnings.
                  projectId = project.getId();
                  upgradeProject(project, baseUri, definition, wsdlFiles, schemaMap, opIdMap);
                  success = true;
               }
               else
                  dedupLogger.logSevere("WI_PROJECT_NOT_FOUND", nodePath);
            }
            else
            {
               createProject(definition, nodePath, baseUri, libDescription, labels, wsdlFiles, schemaMap, aggregateId, libraryName, opIdMap, wsImport);
               success = true;
            }
         }
      }
      catch (CancelException xc)
      {
         // swallowed
      }
      catch (WSDLException wsde)
      {
         logWsdlException(wsde);
      }
      catch (WsdlInfoException e) {
         dedupLogger.logSevere("WI_INVALID_INFO", e);
      }

      synchronized (lock)
      {
         // A cancel, a parse error or a missing project all leave working false.
         working = success;
      }
   }

    void doAggregate(Integer aggregateId, String nodePath, String libDescription,
                 byte[] wsdlBytes, String baseUri, boolean updateAggregate)
    {
        List<WsdlFile> wsdlFiles = new ArrayList<>(1);
        WsdlFile wsdlFile = new WsdlFile(wsdlBytes, baseUri, null, "");
        wsdlFiles.add(wsdlFile);

        boolean success = false;

        synchronized (lock)
        {
            working = true;
        }

        try
        {
            Node base = NamespaceManager.getInstance().getNodeById(aggregateId);
            // Only an aggregate WSDL node is accepted as the target, and any other id is reported
            // as not found.
            if (base != null && base.getType() == NodeType.FS_AGGREGATE_WSDL_NODE)
            {
                FSAggregateWsdlNode aggregateNode = (FSAggregateWsdlNode) base;
                Definition definition = readDefinition(baseUri, wsdlBytes, wsdlFiles);
                wsdlFile.setTargetNamespace(definition.getTargetNamespace());
                if (checkRequiredExtensions(definition.getExtensibilityElements(), Definition.class, definition))
                {
                    if (updateAggregate)
                     // Look for an existing Wsdl with the same name.
                    {
                       // The member WSDL to update must match nodePath exactly.
                       WsdlInfo[] allWsdlInfos = WsdlInfo.parse(NodeTypes.getPlainBuffer(aggregateNode));
                       WsdlInfo wsdlInfo = null;

                       for (WsdlInfo wi : allWsdlInfos)
                       {
                          if (wi.getName().equals(nodePath))
                          {
                             wsdlInfo = wi;
                             break;
                          }
                       }

                        if (wsdlInfo == null)
                       {
                          dedupLogger.logSevere("WI_WSDL_NOT_FOUND", nodePath);
                       }
                       else
                       {
                          upgradeAggregateWsdl(aggregateNode, nodePath, baseUri, definition, wsdlFiles);
                          success = true;
                       }
                    }
                    else
                    {
                       addAggregateWsdl(aggregateNode, definition, nodePath, baseUri, libDescription, wsdlFiles);
                       success = true;
                    }
                }
            }
            else
            {
                dedupLogger.logSevere("NM_AGGREGATE_NOT_FOUND");
            }
        }
        catch (CancelException xc)
        {
            // swallowed
        }
        catch (WSDLException wsde)
        {
            logWsdlException(wsde);
        }
        catch (WsdlInfoException e) {
            dedupLogger.logSevere("WI_INVALID_INFO", e);
        }

        synchronized (lock)
        {
            working = success;
        }
    }

   /**
    * Parse a raw WSDL file in preparation for setting up a tree node
    * for the file system view to show the WSDL and its operations, etc in
    * the appliance.  This include import statements for schemas.
    *
    * @param wsdlBytes   The raw bytes of the WSDL file to parse
    * @param result      A list collecting the WSDL files that were read
    * @param baseUri      The URI of the WSDL file
    * @return the Definition that was parsed
    * @throws WSDLException if the WSDL file cannot be parsed
    */
   public javax.wsdl.Definition readDefinition(String baseUri, byte[] wsdlBytes,
                                               List<WsdlFile> result) throws WSDLException
   {
      // A fresh factory and reader are used for every parse, so extension registrations and the
      // error handler never carry over between imports.
      WSDLFactory factory = WSDLFactory.newInstance();
      WSDLReader reader = factory.newWSDLReader();

      // Don't need verbose mode since this parsing is only for the tree view
      reader.setFeature(VERBOSE_FEATURE, false);

      // our extensions
      registerExtensions(factory, reader);

      // The reader reports an error by throwing WSDLException, which the callers log
      // Parse the WSDL and its nested schema imports
      return reader.readWSDL(new WsdlDocumentSource(this, baseUri, wsdlBytes, result));
   }

   /**
    * Quick parse to get top level operations.
    *
    * @param baseUri          base URI
    * @param wsdlBytes        WSDL bytes
    * @return                 definition read from WSDL
    * @throws WSDLException   on WSDL parse error
    */
   Definition readDefinitionNoImports(String baseUri, byte[] wsdlBytes)
         throws WSDLException
   {
      WSDLFactory factory = WSDLFactory.newInstance();
      WSDLReader reader = factory.newWSDLReader();
      WsdlDocumentSource source = new WsdlDocumentSource(this, baseUri, wsdlBytes, new ArrayList<WsdlFile>());

      reader.setFeature(VERBOSE_FEATURE, false);
      // Imports are not followed, so only the given bytes are parsed. extractZip uses this to tell
      // WSDL entries from other files, and this reader has no extensions registered.
      reader.setFeature(IMPORT_DOCUMENTS_FEATURE, false);

      // The reader reports an error by throwing WSDLException, which the callers log
      return reader.readWSDL(source);
   }

   /**
    * Link a wsdl project to an aggregate wsdl.
    *
    * @param project         the wsdl project to link
    * @param aggregateWsdl   the parent aggregate
    */
   private void linkProjectToAggregate(FSWsdlProjectNode project,
                                       FSAggregateWsdlNode aggregateWsdl)
      throws WsdlInfoException, UnboundNodeException, ValidationException {

      NamespaceManager nsMgr = NamespaceManager.getInstance();

      // get the project operation ids
      List<Integer> projOperationIds = nsMgr.getAggregateOperationIds(project.getId());

      // get the aggregated operations actually contained within the aggregate
      // and the wsdl containing the first of them
      WsdlInfo[] parentWsdls = nsMgr.getWsdlsWithOperations(aggregateWsdl, new HashSet<>(projOperationIds));

      // When no member WSDL holds the project's operations, the details are looked up with an
      // empty path.
      String wsdlPath = parentWsdls.length == 0 ? "" : parentWsdls[0].getName();

      WsdlDetails wsdlDetails = nsMgr.getWsdlDefinition(project.getId(), wsdlPath);

      nsMgr.createAggregateWsdlNodeFromWsdl(aggregateWsdl.getId(), project.getDisplayName(),
                                project.getDescription(),
                                project.getLabels(), true,
                                wsdlDetails.getTargetNamespace(),
                                projOperationIds, null,
                                null,
                                wsdlDetails.getServiceName(),
                                wsdlDetails.getPortName(),
                                wsdlDetails.getBindingName(),
                                wsdlDetails.getPortTypeName());
   }

   /**
    * Register a WsdlFactory and Reader to use our extension classes.
    *
    * @param factory a WSDL factory
    * @param reader  a WSDL reader
    */
   private void registerExtensions(WSDLFactory factory, WSDLReader reader)
   {
      // The registry of a new definition is used as the starting point, and both extensions are
      // added for Port elements.
      ExtensionRegistry registry = factory.newDefinition().getExtensionRegistry();

      Class parentType = javax.wsdl.Port.class;
      QName elementType = PrefixExtension.NAME;
      Class extensionType = PrefixExtension.class;
      PrefixDeserializer deser = new PrefixDeserializer();
      registry.mapExtensionTypes(parentType, elementType, extensionType);
      registry.registerDeserializer(parentType, elementType, deser);

      elementType = EndpointExtension.NAME;
      extensionType = EndpointExtension.class;
      EndpointDeserializer epDeser = new EndpointDeserializer();
      registry.mapExtensionTypes(parentType, elementType, extensionType);
      registry.registerDeserializer(parentType, elementType, epDeser);

      reader.setExtensionRegistry(registry);
   }

   /**
    * Upgrade an existing Wsdl Project Node in the tree.  This means interpreting
    * the WSDL file(s) and setting up the nested tree structure.
    *
    * @param project          The project node being upgraded
    * @param baseUrl          The URI to use as the context for parsing, etc
    * @param definition       The WSDL definition that was parsed
    * @param wsdlFiles        List for saving the subfiles of the WSDL project
    * @param schemaMap        Map used to match up local imported schema definitions with files
    * @param opIdMap          Map used to identify the function in the aggregate
    * @throws CancelException if the upgrade process is canceled
    */
   private void upgradeProject(FSWsdlProjectNode project, String baseUrl, Definition definition,
                               List<WsdlFile> wsdlFiles, Map<String, Schema> schemaMap, Map<String, Integer> opIdMap)
      throws CancelException
   {
      List<Schema> schemaList = new ArrayList<>(1);
      loadSchemas(baseUrl, definition, schemaList, schemaMap);
      // The LinkedHashSet drops repeated schemas, according to Schema equality, and keeps
      // first-seen order.
      Set<Schema> preSchemaSet = new LinkedHashSet<>(schemaList);
      List<Schema> uniqueSchemas = new ArrayList<>(preSchemaSet);
      List<XSDSchema> xsdSchemas = FSXSDUtils.parseSchemas(uniqueSchemas);
      Node serviceFolder = findChild(project, ResourceBundleWrapper.LOGGING.getString("WI_SERVICE_FOLDER_NAME"));
      List<MessageEntry> messageEntries = new ArrayList<>();
      boolean aggregate = project.getAggregateWsdlId() != null;

      // Message entries are collected only for rpc operations, so the message schema steps below
      // apply only to rpc WSDLs.
      if (serviceFolder != null)
         processServices(definition, definition, serviceFolder, messageEntries, null,
            null, opIdMap, xsdSchemas, true, aggregate);

      boolean oneWay = hasOneWayOperation(messageEntries);

      // if we have message entries operation messages must be built if
      // oneway operations are detected or match up messages using support
      // functions in order to allow the upgrade to create necessary changes.
      if (messageEntries.size() > 0)
      {
         // build separate message schemas if a one-way operation has
         // been detected
         if (oneWay)
            createOperationMessages(messageEntries, schemaList, schemaMap, baseUrl, xsdSchemas, wsdlFiles, true);
         // build schema with all the messages detected in one place
         else
         {
            // buildMessageSchema prepends the generated schema to schemaList, so the de-duplicated
            // list is rebuilt. The one-way branch works on copies and leaves schemaList unchanged.
            buildMessageSchema(messageEntries, schemaList, schemaMap, baseUrl, xsdSchemas);
            preSchemaSet = new LinkedHashSet<>(schemaList);
            uniqueSchemas = new ArrayList<>(preSchemaSet);
         }
      }

      try
      {
         // schemaBuilder is set here, and rebuildAggregate and upgradeMessages below depend on it
         // being set first.
         schemaBuilder = new SchemaUpgrader(dedupLogger.getRecordList());
         WsdlInfo projectWsdlInfo = readBundle(NodeTypes.getPlainBuffer(project));
         List<Schema> overrides = schemaBuilder.upgradeGroup(projectWsdlInfo, uniqueSchemas);
         saveWsdlProject(project, wsdlFiles, uniqueSchemas, overrides);
         saveNode(project);

         if (messageEntries.size() > 0)
         {
            List<byte[]> existingSchemas = new ArrayList<>();
            List<FSMessageNode> allMessageNodes = new ArrayList<>();
            collectMessageNodes(messageEntries, allMessageNodes, existingSchemas);
            // Rebuilding saves the project a second time with overrides drawn from every message
            // bundle, replacing the save just above.
            if (!existingSchemas.isEmpty())
               rebuildAggregate(existingSchemas, uniqueSchemas, wsdlFiles, project);

            if (oneWay)
               upgradeMessages(allMessageNodes, projectWsdlInfo);

            // Message nodes are saved here because processInput and processOutput skip saving rpc
            // message nodes during an upgrade.
            for (FSMessageNode messageNode : allMessageNodes)
               saveNode(messageNode);
         }
      }
      catch (Exception ex)
      {
         // A failed schema upgrade is only a warning. The document folder below is still
         // refreshed.
         dedupLogger.logWarning("WI_UPGRADE_SCHEMA_FAILED", ex);
      }

      Node documentFolder = findChild(project, ResourceBundleWrapper.LOGGING.getString("WI_DOCUMENT_FOLDER_NAME"));
      if (documentFolder != null)
         saveContent(documentFolder, wsdlFiles, uniqueSchemas);
   }

   /**
    * Read and parse a WsdlInfo bundle out of the file system.
    *
    * @param existingWsdlInfoBuffer buffer holding a parsed WsdlInfo
    * @return existing wsdl info or null if parse failed
    * @throws Exception   on parse error
    */
   private WsdlInfo readBundle(byte[] existingWsdlInfoBuffer) throws Exception
   {
      WsdlInfo projectWsdlInfo = null;

      if (existingWsdlInfoBuffer != null)
      {
         WsdlInfo[] allWsdlInfos = WsdlInfo.parse(existingWsdlInfoBuffer);
         // Anything other than exactly one entry in the bundle is treated as no prior info.
         // Callers receive null.
         if (allWsdlInfos.length == 1)
         {
            projectWsdlInfo = allWsdlInfos[0];
         }
         else
            dedupLogger.logWarning("WI_UPGRADE_SCHEMA_FAILED");
      }

      return projectWsdlInfo;
   }

   /**
    * Iterate through existing schemas and update the bundle in a aggregate.
    *
    * @param existingSchemas   all schemas
    * @param newSchemas        new schemas
    * @param wsdlFiles         raw file data to be stored in the wsdl nodes
    * @param project           the project being upgraded
    * @throws Exception        on parse error
    */
   private void rebuildAggregate(List<byte[]> existingSchemas,
                                 List<Schema> newSchemas,
                                 List<WsdlFile> wsdlFiles,
                                 FSWsdlProjectNode project) throws Exception
   {
      List<Schema> allSchemas = new ArrayList<>();
      List<Schema> allOverrides = new ArrayList<>();

      // gather up all the schemas and overrides for all the projects
      for (byte[] schemasBuf : existingSchemas)
      {
         WsdlInfo wsdlInfo = readBundle(schemasBuf);
         if (wsdlInfo != null)
         {
            allSchemas.addAll(wsdlInfo.getSchemas().values());
            // Override copies are gathered only from bundles flagged as overridden.
            if (wsdlInfo.isSchemaOverridden())
               allOverrides.addAll(wsdlInfo.getSchemaCopies().values());
         }
      }

      // repackage other projects in aggregate
      List<Schema> overrides = schemaBuilder.upgradeAll(allSchemas, allOverrides, newSchemas);

      saveWsdlProject(project, wsdlFiles, newSchemas, overrides);
      saveNode(project);
   }

   /**
    * For oneway operations we must save the project and one message folder.
    *
    * @param messageNodes messages to upgrade
    * @param projectWsdlInfo  project bundle info
    * @throws Exception   on upgrade parse error
    */
   private void upgradeMessages(List<FSMessageNode> messageNodes,
                                WsdlInfo projectWsdlInfo) throws Exception
   {
      NamespaceManager nSpaceMgr = NamespaceManager.getInstance();

      for (FSMessageNode fsMessageNode : messageNodes)
      {
         // A message node that can no longer be found aborts the remaining messages.
         // upgradeProject logs that as a warning.
         Node node = nSpaceMgr.getNodeById(fsMessageNode.getId());
         if (node == null)
         {
            throw new UnboundNodeException();
         }

         FSMessageNode messageNode = (FSMessageNode)node;

         WsdlInfo wsdlInfo;
         // A one-way message with no stored bundle falls back to the project's bundle for
         // comparison.
         byte[] existingWsdlInfoBuffer = NodeTypes.getPlainBuffer(messageNode);
         if (existingWsdlInfoBuffer != null)
            wsdlInfo = readBundle(existingWsdlInfoBuffer);
         // oneway message without saved schemas, get schemas from project
         else
            wsdlInfo = projectWsdlInfo;

         WsdlInfo msgWsdlInfo = readBundle(NodeTypes.getPlainBuffer(fsMessageNode));
         if (msgWsdlInfo != null)
         {
            Map<String, WsdlFile> schemaFiles = msgWsdlInfo.getFiles();
            List<WsdlFile> wsdlFiles = new ArrayList<>(schemaFiles.values());
            Map<String, Schema> schemaMap = msgWsdlInfo.getSchemas();
            List<Schema> schemaList = new ArrayList<>(schemaMap.values());
            List<Schema> overrides = schemaBuilder.upgradeGroup(wsdlInfo, schemaList);

            saveWsdlProject(fsMessageNode, wsdlFiles, schemaList, overrides);
            saveNode(fsMessageNode);
         }
      }
   }

   /**
    * Fill in a list of message nodes that have schemas we're upgrading
    *
    * @param messageEntries   entries we got from the upgrade
    * @param messageNodes     returns the message nodes that we'll upgrade
    * @param existingSchemas  returns the existing schemas that we need to examine
    * @throws UnboundNodeException on bad node
    */
   private void collectMessageNodes(List<MessageEntry> messageEntries,
                                    List<FSMessageNode> messageNodes, List<byte[]> existingSchemas)
      throws UnboundNodeException
   {
      NamespaceManager nsMgr = NamespaceManager.getInstance();

      for (MessageEntry entry : messageEntries)
      {
         FSMessageNode messageNode = entry.getMessageNode();
         messageNodes.add(messageNode);

         // get existing message node
         FSMessageNode node = (FSMessageNode) nsMgr.getNodeById(messageNode.getId());
         if (node == null)
         {
            throw new UnboundNodeException();
         }

         // get existing message node schemas and add them to our list
         byte[] existingSchema = NodeTypes.getPlainBuffer(node);
         // Only message nodes that already carry a stored bundle contribute existing schemas.
         if (existingSchema != null)
            existingSchemas.add(existingSchema);
      }
   }

   /**
    * Create the initial contents of a WsdlProject Node in the tree.  This means interpreting
    * the WSDL file(s) and setting up the nested tree structure.
    *
    * @param definition       The WSDL definition that was parsed
    * @param libName          The name to use for the project
    * @param baseUrl          The URI to use as the context for parsing, etc
    * @param libDescription   optional project description
    * @param labels           user defined labels
    * @param aggregateId      id of aggregate
    * @param libraryName      name of wsdl libary - may be null
    * @param opIdMap          operation id map if aggregate
    * @param wsImport         if true, creates a FSWebServiceProjectNode
    * @throws CancelException if the project creation is canceled
    */
   private void createProject(Definition definition, String libName, String baseUrl,
                                 String libDescription, List<String> labels,
                                 List<WsdlFile> wsdlFiles, Map<String, Schema> schemaMap,
                                 Integer aggregateId, String libraryName, Map<String, Integer> opIdMap, boolean wsImport)
         throws CancelException, WsdlInfoException {
      // Load the definition and all nested schema definitions
      List<Schema> schemaList = new ArrayList<>(1);
      // Schemas are loaded before any node exists, so a cancel leaves nothing behind.
      loadSchemas(baseUrl, definition, schemaList, schemaMap);

      List<XSDSchema> xsdSchemas;
      NamespaceManager namespaceMgr = NamespaceManager.getInstance();

      // Create a new Project to represent this WSDL import source
      FSWsdlProjectNode testProject = null;
      try
      {
         if (wsImport)
            testProject = (FSWebServiceProjectNode)namespaceMgr.createProjectNode(libName, NodeType.FS_WEB_SERVICE_PROJECT_NODE);
         else
            testProject = (FSWsdlProjectNode)namespaceMgr.createProjectNode(libName, NodeType.FS_WSDL_PROJECT_NODE);
         projectId = testProject.getId();
      }
      catch (Exception e)
      {
         dedupLogger.logSevere("WI_CREATE_PROJECT_FAILED", libName, e);
         throw new CancelException();
      }

      if (testProject != null)
      {
         if (libDescription != null && libDescription.length() > 0)
         {
            testProject.setDescription(libDescription);
         }
         try {
            testProject.setLabels(labels);
         }
         //should not happen
         catch (ValidationException ex) {
            throw new IllegalArgumentException(ex.getMessage());
         }

         // The project is linked to an aggregate only for ids of 0 or more.
         if (aggregateId >= 0)
         {
            testProject.setAggregateWsdlId(aggregateId);
            testProject.setWsdlLibraryName(libraryName);
         }

         // XSDs are parsed before the message schema is added, so part types are checked only
         // against the WSDL's own schemas.
         xsdSchemas = FSXSDUtils.parseSchemas(schemaList);
         // The bundle is saved before the tree is built, and saved again after the message schema
         // is prepended.
         saveWsdlProject(testProject, wsdlFiles, schemaList, null);
         saveNode(testProject);

         FSFolderNode serviceFolder = (FSFolderNode) createChild (NodeType.FS_FOLDER_NODE,
                 ResourceBundleWrapper.LOGGING.getString("WI_SERVICE_FOLDER_NAME"), testProject);

         if (serviceFolder != null)
         {
            serviceFolder.setReadOnly(true);
            saveNode (serviceFolder);

            List<MessageEntry> messageEntries = new ArrayList<>();
            processServices(definition, definition, serviceFolder, messageEntries, null,
               null, opIdMap, xsdSchemas, false, false);

            // we seed here for reuse when adding custom operations
            if (messageEntries.size() > 0)
            {
               // build separate schemas if one-way operations are detected or
               // build sanitized multi message schema as a last resort
               if (hasOneWayOperation(messageEntries))
                  createOperationMessages(messageEntries, schemaList, schemaMap, baseUrl, xsdSchemas, wsdlFiles, false);
               else
               {
                  buildMessageSchema(messageEntries, schemaList, schemaMap, baseUrl, xsdSchemas);
                  saveWsdlProject(testProject, wsdlFiles, schemaList, null);
                  saveNode (testProject);
               }
            }
         }

         FSFolderNode documentFolder = (FSFolderNode) createChild (NodeType.FS_FOLDER_NODE,
            ResourceBundleWrapper.LOGGING.getString("WI_DOCUMENT_FOLDER_NAME"), testProject);

         if (documentFolder != null)
         {
            documentFolder.setReadOnly(true);
            saveNode(documentFolder);
            saveContent(documentFolder, wsdlFiles, schemaList);
         }

         // A WSDL without any usable operation removes the new project and throws. doImport then
         // logs WI_INVALID_INFO and reports failure.
         if (!hasOperations)
         {
            dedupLogger.logWarning("WI_NO_OPERATIONS");
            try
            {
                namespaceMgr.removeNodeWithLogging(testProject.getId(), testProject.getType());
               //null out the project created to avoid saving the definition which will cause
               //an exception here
               testProject = null;
            }
            catch (Exception e)
            {
               // Reached only when the removal threw, since a successful removal sets testProject
               // to null.
               if (testProject != null)
                  dedupLogger.logWarning("WI_REMOVE_NODE_FAILED", testProject.getDisplayName(), e);
            }
            throw new WsdlInfoException (ResourceBundleWrapper.LOGGING.getString("WI_INVALID_INFO"));
         }
      }
   }

   /**
    * Process a newly imported WSDL in an existing aggregate. We will reuse the existing
    * folder and replace any details that have changed. We will match up operations by
    * matching name in order to avoid renaming of user changes including filters, faults,
    * and wrappers.
    *
    * @param wsdlNode                The node being upgraded
    * @param name                    The name to use for the folder node
    * @param baseUrl                 The URI to use as the context for parsing, etc
    * @param definition              The WSDL definition that was parsed
    * @param wsdlFiles               List for saving the subfiles of the WSDL project

    */
   private void upgradeAggregateWsdl(FSAggregateWsdlNode wsdlNode, String name, String baseUrl, Definition definition,
                                     List<WsdlFile> wsdlFiles) throws CancelException, WsdlInfoException {

      // Load the definition and all nested schema definitions
      List<Schema> schemaList = new ArrayList<>(1);
      loadSchemas(baseUrl, definition, schemaList);

      List<XSDSchema> xsdSchemas = FSXSDUtils.parseSchemas(schemaList);

      WsdlInfo oldWsdlInfo = null;  // wsdl info is created for the aggregate as well as each member project
      WsdlInfo newWsdlInfo = null;

      try
      {
         WsdlInfo[] allWsdlInfos = WsdlInfo.parse(NodeTypes.getPlainBuffer(wsdlNode));

         NamespaceManager ns = NamespaceManager.getInstance();

         // match up wsdl folder to wsdlInfo
         for (int i = 0; i < allWsdlInfos.length; i++)
         {
            // The member WSDL is matched by exact name, and only the first match is replaced.
            if (allWsdlInfos[i].getName().equals(name))
            {
               // we'll need the old info to extract the operation map
               oldWsdlInfo = allWsdlInfos[i];

               // create new wsdl info to replace the one we will match up below
               newWsdlInfo = new WsdlInfo(wsdlFiles, schemaList, name);
               // The user's description from the old entry carries over to the replacement.
               newWsdlInfo.setDescription(allWsdlInfos[i].getDescription());

               allWsdlInfos[i] = newWsdlInfo;

               break;
            }
         }

         if (newWsdlInfo == null)
         {
            dedupLogger.logSevere("WI_WSDL_NOT_FOUND", name);
         }
         else
         {
             Node wsdlFolder = findChild (wsdlNode, name);
             if (wsdlFolder == null) {
               dedupLogger.logSevere("WI_WSDL_NOT_FOUND", name);
            } else {
              // The bundle is saved once before the services are processed and again afterwards,
              // once the service names are known.
              NodeTypes.setCompressedBuffer(wsdlNode, WsdlInfo.toXml(allWsdlInfos));
              saveNode (wsdlNode);

              // Existing operation nodes serve as the reuse map. Entries left unmatched are
              // deleted by processServices.
              Map<String, Node> existingNodeMap = ns.getWsdlOperationsByName(wsdlFolder, oldWsdlInfo);

              List<String> serviceNames = new ArrayList<>();

              processServices(definition, definition, wsdlFolder, null,
                 existingNodeMap, serviceNames, null, xsdSchemas, true, false);

              newWsdlInfo.setServiceNames(serviceNames.toArray(new String[0]));
              // the schema has changed because we will reuse the existing operations.
              // need to push these changes
              byte[] preAggBuffer = WsdlInfo.toXml(allWsdlInfos);
              NodeTypes.setCompressedBuffer(wsdlNode, preAggBuffer);
              saveNode (wsdlNode);
            }
         }

         // get all the projects in this aggregate so we can update our wsdl details.
         Set<FSWsdlProjectNode> wsdlProjects = ns.getWsdlsInAggregate(wsdlNode.getId());

         // Every member project is relinked so that its stored details reflect the changed
         // aggregate.
         for (FSWsdlProjectNode project : wsdlProjects)
         {
            linkProjectToAggregate (project, wsdlNode);
            dedupLogger.logInfo ("WI_UPGRADED_PROJECT", project.getDisplayName());
         }

      }
      catch (Exception ex)
      {
         // Any failure inside the try is rewrapped. A cancel from loadSchemas happens before the
         // try and propagates as is.
         throw new WsdlInfoException(ex);
      }
   }

   /**
    * Process a newly imported WSDL in an existing aggregate. We will create a new
    * folder if necessary and link each operation to a member project and transfer
    * schemas that we imported from it.
    *
    * @param wsdlNode                The node being created for the members
    * @param definition              The WSDL definition that was parsed
    * @param name                    The name to use for the folder node
    * @param baseUrl                 The URI to use as the context for parsing, etc
    * @param libDescription          User description of the contained WSDLs
    * @param wsdlFiles               List for saving the subfiles of the WSDL project
    * @throws CancelException        If the operation is cancelled by the user
    * @throws WsdlInfoException      if no operations were found or the bundle cannot be read
    */
   private void addAggregateWsdl(FSAggregateWsdlNode wsdlNode, Definition definition,
                                 String name, String baseUrl, String libDescription,
                                 List<WsdlFile> wsdlFiles) throws CancelException, WsdlInfoException {

      // Reset so that only operations found in this WSDL decide whether it is kept.
      hasOperations = false;

      // Load the definition and all nested schema definitions
      List<Schema> schemaList = new ArrayList<>(1);
      loadSchemas(baseUrl, definition, schemaList);

      List<XSDSchema> xsdSchemas = FSXSDUtils.parseSchemas(schemaList);
      WsdlInfo newWsdlInfo = new WsdlInfo (wsdlFiles, schemaList, name);

      WsdlInfo[] allWsdlInfos = WsdlInfo.parse(NodeTypes.getPlainBuffer(wsdlNode));

      // The new entry is appended last. The bundle is written only after operations were found, so
      // a WSDL without operations leaves the aggregate's bundle unchanged.
      WsdlInfo[] newWsdlInfos = new WsdlInfo[allWsdlInfos.length + 1];

      System.arraycopy(allWsdlInfos, 0, newWsdlInfos, 0, allWsdlInfos.length);
      newWsdlInfos[allWsdlInfos.length] = newWsdlInfo;

      // User provided Description?
      if (libDescription != null && libDescription.length() > 0)
         newWsdlInfo.setDescription(libDescription);

      Node wsdlFolder = createChild (NodeType.FS_FOLDER_NODE,
         name, wsdlNode);

      if (wsdlFolder != null)
      {
         saveNode(wsdlFolder);
         List<String> serviceNames = new ArrayList<>();

         // An empty reuse map means nothing existing is matched or deleted.
         processServices(definition, definition, wsdlFolder, null,
                         new HashMap<>(), serviceNames, null, xsdSchemas, false, false);

         newWsdlInfo.setServiceNames(serviceNames.toArray(new String[0]));

         if (!hasOperations)
         {
            dedupLogger.logWarning("WI_NO_OPERATIONS");
            try
            {
               NamespaceManager.getInstance().removeNodeWithLogging(wsdlFolder.getId(),
                       wsdlFolder.getType());
            }
            catch (Exception e)
            {
               dedupLogger.logWarning("WI_REMOVE_NODE_FAILED", wsdlFolder.getDisplayName(), e);
            }
            throw new WsdlInfoException (ResourceBundleWrapper.LOGGING.getString("WI_INVALID_INFO"));
         }

         // Update the WsdlInfo in the aggregate wsdl bundle
         byte[] preAggBuffer = WsdlInfo.toXml(newWsdlInfos);
         NodeTypes.setCompressedBuffer(wsdlNode, preAggBuffer);
         saveNode (wsdlNode);
      }
   }

   /**
    * Create Schema and Wsdl content nodes within Document folder.
    *
    * @param documentFolder folder to hold the artifacts created from the WSDL
    * @param wsdlFiles      raw file data to be stored in the documentFolder
    * @param schemaList     chunk of schemas to be turned into children of the documentFolder
    */
   private void saveContent(Node documentFolder, List<WsdlFile> wsdlFiles, List<Schema> schemaList)
   {
      if (documentFolder != null)
      {
         // destroy all auto-generated doc children
         Node[] authorizedFolderNodes = listChildren(documentFolder);
         // Read-only children are generated ones and are all removed before regeneration. Writable
         // children a user added are kept, and a writable child with the same name is reused and
         // overwritten.
         for (Node childNode : authorizedFolderNodes)
         {
            if (childNode.isReadOnly())
               removeNodeChecked(childNode.getDisplayName(), childNode.getId(), childNode.getType());
         }

         for (WsdlFile wsdlFile : wsdlFiles)
         {
            String nodeName = wsdlFile.getFileName();
            FSContentNode contentNode = (FSContentNode) findChild (documentFolder,
               nodeName);

            if (contentNode == null)
               contentNode = (FSContentNode) createChild (NodeType.FS_CONTENT_NODE,
                  nodeName, documentFolder);

            if (contentNode != null)
            {
               NodeTypes.setCompressedBuffer(contentNode, wsdlFile.getBytes());
               contentNode.setReadOnly(true);
               saveNode (contentNode);
            }
         }

         for (Schema schema : schemaList)
         {
            // Only imported, non-duplicate schemas get document nodes. Inline schemas stay inside
            // their WSDL file.
            if (schema.isImported() && !schema.isDuplicate())
            {
               String nodeName = schema.getName();
               FSContentNode contentNode =
                       (FSContentNode)findChild (documentFolder, nodeName);

               if (contentNode == null)
                  contentNode =
                          (FSContentNode)createChild (NodeType.FS_CONTENT_NODE,
                                                      nodeName, documentFolder);

               if (contentNode != null)
               {
                  NodeTypes.setCompressedBuffer(contentNode, schema.getBytes());
                  contentNode.setReadOnly(true);
                  saveNode (contentNode);
               }
            }
         }
      }
   }

   /**
    * Load the schemas for a WSDL file.
    * @param baseURL          The source URL for the WSDL
    * @param definition       The WSDL Definition
    * @param schemaList       List of Schemas that have been loaded from the WSDL
    * @throws CancelException if the processing is canceled
    */
   private void loadSchemas(String baseURL, Definition definition,
                            List<Schema> schemaList) throws CancelException
   {
      loadSchemas (baseURL, definition, schemaList, new LinkedHashMap<>());
   }

   /**
    * Load the schemas for a WSDL file.
    * @param baseURL          The source URL for the WSDL
    * @param definition       The WSDL Definition
    * @param schemaList       List of Schemas that have been loaded from the WSDL
    * @param schemaMap        a cache of schemas read so far
    * @throws CancelException if the processing is canceled
    */
   private void loadSchemas(String baseURL, Definition definition,
                            List<Schema> schemaList, Map<String, Schema> schemaMap)
      throws CancelException
   {
      // Our list of schemas imported by other schemas
      Map<String, Schema> postSchemaMap = new LinkedHashMap<>();
      // Map of immediately loadable schemas
      Map<String, Schema> preSchemaMap = new LinkedHashMap<>();
      collectInlineSchemas (baseURL, definition, preSchemaMap, new ArrayList<>());

      while (!preSchemaMap.isEmpty())
      {
         AbstractSchemaLoader schemaLoader = null;
         boolean success = false;
         
         // Takes the oldest remaining entry in insertion order. preSchemaMap is also handed to the
         // loader, and the loop ends only when the map is empty.
         Schema topSchema = preSchemaMap.remove(preSchemaMap.keySet().iterator().next());
         log.fine("WI_LOADING_WSDL_SCHEMA", topSchema.getNamespace());
         
         try
         {
            schemaLoader = new WsdlSchemaLoader(this, dedupLogger, topSchema.getName(), topSchema.getBytes(),
                                                topSchema, schemaMap, preSchemaMap);

            // if source is remote, resolve relative urls against it
            try {
               URL url = new URL(baseURL);
               String protocol = url.getProtocol();
               // Only http, https and ftp style base URLs are used to resolve relative schema
               // locations. Local or malformed bases leave the loader's base URI unset.
               if (protocol.startsWith("http") || protocol.startsWith("ftp"))
                  schemaLoader.setBaseUri(baseURL);
            }
            catch (MalformedURLException e) {
               //ignore
            }
            // The uploaded zip entries are shared with the loader so that imports can be resolved
            // from the archive.
            schemaLoader.setZipSchemas(zipEntries);
            success = schemaLoader.load();
         }
         catch (Exception ex)
         {
            //log and continue
            dedupLogger.logWarning("SL_XSDParseError", ex);
         }
            
         // A thrown exception also leaves success false, so a failed or throwing loader aborts the
         // whole schema load the same way a cancel does. The check also keeps schemaLoader from
         // being used when its constructor threw.
         if (!success)
         {
            // Means that the update was cancelled.
            throw new CancelException();
         }
         else
         {
            List<Schema> subSchemas = Arrays.asList(schemaLoader.getSchemas());

            // add each schema we found to one of the lists of schemas
            for (Schema schema : subSchemas)
            {
               // Place each schema either in our main schema list (skipping
               // duplicates) or in the map of imported schemas that are
               // appended at the end
               if (!schema.isImported())
               {
                  if (!containsSchema(schemaList, schema))
                     schemaList.add(schema);
                  // Each top-level schema is cached under its id and under "<namespace> null", the
                  // same key form collectInlineSchemas uses for namespaced inline schemas. For
                  // example, namespace urn:a is cached as "urn:a null", and a null namespace as
                  // "null null".
                  schemaMap.put(schema.getId(), schema);
                  schemaMap.put(schema.getNamespace() + " null", schema);
               }
               else
                  postSchemaMap.put(schema.getId(),schema);
            }
         }
      }

      // The list order is therefore all top-level schemas, in load order, followed by all imported
      // ones.
      schemaList.addAll(postSchemaMap.values());
   }

   private boolean containsSchema(List<Schema> schemas, Schema schema)
   {
      for (Schema existingSchema : schemas)
      {
         // A schema counts as already present only when both its bytes and its id match. Two null
         // ids count as equal.
         if (Arrays.equals(existingSchema.getBytes(), schema.getBytes()) &&
             StringUtils.equalsNullSafe(existingSchema.getId(), schema.getId()))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Collect inline namespace schemas from a wsdl and save them along with their base url.
    *
    * @param wsdlFileUri any uri that maps to the wsdl file
    * @param definition  a wsdl definition
    * @param map         a map to earmark inline schemas
    * @param visited     definitions already visited
    */
   public void collectInlineSchemas(String wsdlFileUri, Definition definition, Map<String, Schema> map,
                                    List<Definition> visited)
   {
      // Imported definitions are handled first, so their inline schemas enter the map before this
      // definition's. The visited list stops cycles between definitions that import each other.
      Iterator it = definition.getImports().values().iterator();

      visited.add(definition);

      while (it.hasNext())
      {
         List importDefs = (List)it.next();
         for (Iterator importIt = importDefs.iterator(); importIt.hasNext();)
         {
            Import wsdlImport = (Import)importIt.next();
            Definition importDef = wsdlImport.getDefinition();
            String locationUri = wsdlImport.getLocationURI();
            // An import without a location inherits the importing file's URI as the base for its
            // schemas.
            if (locationUri == null)
            {
               locationUri = wsdlFileUri;
            }
            if ((importDef != null) && !visited.contains(importDef) &&
                    checkRequiredExtensions(importDef.getExtensibilityElements(), Definition.class, importDef))
            {
               collectInlineSchemas (locationUri,importDef, map, visited);
            }
         }
      }

      // The counter for schemas without a target namespace starts again for every definition,
      // including each imported one.
      int sn = 0;

      Types types = definition.getTypes();
      if ((types != null) && checkRequiredExtensions(types.getExtensibilityElements(), Types.class, definition))
      {
         for (ExtensibilityElement element : (List<ExtensibilityElement>)types.getExtensibilityElements())
         {
            if (element instanceof javax.wsdl.extensions.schema.Schema)
            {
               Element elem = ((javax.wsdl.extensions.schema.Schema)element).getElement();
               String elemURI = elem.getNamespaceURI();
               String elemLocal = elem.getLocalName();

               if (Namespace.SCHEMA.getUri().equals(elemURI) && SCHEMA_LOCAL_NAME.equals(elemLocal))
               {
                  // A DOM attribute lookup returns "" when targetNamespace is absent, which is
                  // what the length check below tests.
                  String ns = elem.getAttributeNS(null, TARGET_NAMESPACE_ATTR);
                  String key = ns;
                  // Keys: the first no-namespace schema in a.wsdl gives "null a.wsdl", the second
                  // "null2 a.wsdl". A namespaced schema gives "urn:x null", so two inline schemas
                  // with one namespace share a key and the later one replaces the earlier.
                  if (ns.length() == 0)
                  {
                     sn++;
                     key = makeInlineSchemaId(wsdlFileUri, sn);
                  }
                  else
                     key += " null";

                  try
                  {
                     byte[] buffer = SchemaElementHelper.serializeElement(elem);
                     map.put(key, new Schema(ns, buffer, wsdlFileUri, key));
                  }
                  catch (Exception ex)
                  {
                     dedupLogger.logWarning("SL_XSDParseError", ex);
                  }
               }
            }
         }
      }
   }

    /**
     * Generate the id of an inline schema without a target namespace.
     *
     * @param wsdlFileUri   wsdlUri
     * @param schemaNumber  schema number - 1 based
     * @return  the schema id
     */
    public String makeInlineSchemaId(String wsdlFileUri, int schemaNumber)
    {
        String messageId;

        // schemaNumber is 1-based. For example, 1 with "f.wsdl" gives "null f.wsdl", and 3 gives
        // "null3 f.wsdl".
        if (schemaNumber > 1)
            messageId = "null" + schemaNumber + " " + wsdlFileUri;
        else
            messageId = "null " + wsdlFileUri;

        return messageId;
    }

    /**
     * Create schema as a service message for each operation.  This is a compromise
     * between a single message representing all messages and one that represents
     * only each one.
     *
     * @param messageEntries       processed messages
     * @param schemaList           all imported schemas
     * @param schemaMap            cache area for wsdl imported schemas
     * @param parentUri            parent wsdl uri
     * @param xsdSchemas           parsed XSD schemas
     * @param wsdlFiles            raw file data to be stored in the wsdl nodes
     * @param isUpgrade            set if processing an upgrade - createProject otherwise
     */
   private void createOperationMessages(List<MessageEntry> messageEntries, List<Schema> schemaList,
                                        Map<String, Schema> schemaMap, String parentUri, List<XSDSchema> xsdSchemas,
                                        List<WsdlFile> wsdlFiles, boolean isUpgrade)
   {
      for (MessageEntry entry : messageEntries)
      {
         FSMessageNode messageNode = entry.getMessageNode();

         List<MessageEntry> entryList = new ArrayList<>();
         List<Schema> topSchemaList = new ArrayList<>(schemaList);

         entryList.add(entry);
         buildMessageSchema(entryList, topSchemaList, schemaMap, parentUri, xsdSchemas);

         // Each message gets its own copy of schemaList, so a generated schema goes only into that
         // message's bundle. During an upgrade the message node is saved later by upgradeProject.
         saveWsdlProject((Node)messageNode, wsdlFiles, topSchemaList, null);

         if (!isUpgrade)
            saveNode(messageNode);
      }
   }

   /**
    * Build a schema for the messages of each namespace.
    *
    *@param messageEntries     processed messages
    *@param schemaList         all imported schemas
    *@param schemaMap          cache area for wsdl imported schemas
    *@param parentUri          parent wsdl uri
    *@param xsdSchemas         parsed XSD schemas
    */
   private void buildMessageSchema(List<MessageEntry> messageEntries, List<Schema> schemaList, Map<String,Schema> schemaMap,
                                   String parentUri, List<XSDSchema> xsdSchemas)
   {
      boolean isFirstMessage = true;
      String lastNamespace = null;
      StringBuilder buf = new StringBuilder();
      Map<String, String> namespaceSet = new LinkedHashMap<>();
      Set<String> nameMap = new HashSet<>();

      // we'll make sure any common namespaces are first in the list
      // so that the schema will not have multiple includes for the
      // same namespace.
      messageEntries.sort((entry1, entry2) ->
      {
         // Null namespaces sort as "" so the sort never sees null. List.sort is stable, so entries
         // of one namespace keep their relative order. Every namespace group is then contiguous,
         // which the grouping loop below relies on.
         String namespace1 = entry1.getNamespace();
         if (namespace1 == null)
            namespace1 = "";

         String namespace2 = entry2.getNamespace();
         if (namespace2 == null)
            namespace2 = "";

         return namespace1.compareTo(namespace2);
      });

      for (MessageEntry entry : messageEntries)
      {
         String newNamespace = entry.getNamespace();
         String name = entry.getName();
         Iterator<Part> iter = entry.getParts().iterator();
         boolean sameNamespace;

         // The flag is true when the entry starts a new group: for the first entry, or when its
         // namespace differs from the previous one. For namespaces a, a, b, groups start at the
         // first and third entries. An entry with a null namespace after a non-null one also
         // starts a group.
         if (isFirstMessage)
            sameNamespace = true;
         else if (newNamespace == null)
            sameNamespace = (lastNamespace != null);
         else
            sameNamespace = !newNamespace.equals(lastNamespace);

         if (sameNamespace)
         {
            if (isFirstMessage)
               isFirstMessage = false;
            else
            {
               // Closes the previous group. Its schema goes to the front of schemaList, so schemas
               // for later groups are built against a list that already holds the earlier
               // generated ones.
               String schemaAsString = buildSchemaXml(lastNamespace, buf.toString(), schemaList, namespaceSet, schemaMap, parentUri);

               schemaList.add(0,  new Schema(lastNamespace, schemaAsString.getBytes(), lastNamespace, null));
            }

            lastNamespace = newNamespace;
            buf.setLength(0);
            namespaceSet.clear();
            // The name set is reset per group, so a duplicate element name is only dropped within
            // one namespace.
            nameMap.clear();
         }

         // treat a single failed part as a total failure for an element to make
         // sure we handle all necessary details and minimize warnings
         boolean isMissingTypeValue = false;

         // first check the parts to see if they have values
         while (iter.hasNext())
         {
            Part part = iter.next();
            String partName = part.getName();
            QName typeValue = part.getTypeName();

            // Parts with no name or no type (for example element-based parts) drop the whole
            // entry. No partial element is ever written.
            if (partName == null || typeValue == null)
            {
               dedupLogger.logWarning("WI_MISSING_PART_TYPE", name);
               isMissingTypeValue = true;
               break;
            }
            else
            {
               // insure that the type exists
               if (FSXSDUtils.findTypeDefinition(xsdSchemas, typeValue) == null && !FSXSDUtils.isBuiltinType(typeValue))
               {
                  dedupLogger.logWarning("WI_MISSING_PART_TYPE_IN_SCHEMA", new Object[] { typeValue.toString(), name });
                  isMissingTypeValue = true;
                  break;
               }
            }
         }
         // don't clobber the names that may have succeeded in case another
         // namespace require our element names
         if (isMissingTypeValue || nameMap.contains(name))
            continue;

         nameMap.add(name);

         // add to the element we're creating
         buf.append("  <xsd:element name=\"").append (XmlUtils.escapeMarkup(name)).append ("\">\n");
         buf.append ("    <xsd:complexType>\n");
         buf.append ("      <xsd:sequence>\n");

         // add this entry's parts to the element we just started
         for (Part part : entry.getParts())
         {
            String partName = part.getName();
            QName typeValue = part.getTypeName();
            String typeValueNS = typeValue.getNamespaceURI();

            buf.append ("        <xsd:element name=\"");
            buf.append (XmlUtils.escapeMarkup(partName));
            buf.append ("\"");

            if (typeValueNS != null)
            {
               namespaceSet.put(typeValueNS, typeValueNS);
               buf.append (" type=\"t:").append(XmlUtils.escapeMarkup(typeValue.getLocalPart ())).append("\" ");
               buf.append ("xmlns:t=\"").append(XmlUtils.escapeMarkup(typeValueNS));
            }
            else
            {
               namespaceSet.put("null", "null");
               buf.append (" type=\"");
               buf.append (XmlUtils.escapeMarkup(typeValue.getLocalPart ()));
            }

            buf.append ("\">\n");

            buf.append ("        </xsd:element>\n");
         }

         // close the element we just created
         buf.append ("      </xsd:sequence>\n");
         buf.append ("    </xsd:complexType>\n");
         buf.append ("  </xsd:element>\n");
      }


      // The last group is always built, even when every entry was skipped, so at least one schema
      // is prepended per call. Callers invoke this only with a non-empty entry list.
      String schemaAsString = buildSchemaXml(lastNamespace, buf.toString(), schemaList, namespaceSet, schemaMap, lastNamespace);

      schemaList.add(0,  new Schema(lastNamespace, schemaAsString.getBytes(), lastNamespace, null));
   }

   private String buildSchemaXml(String namespace, String schemaBody, List<Schema> schemaList,
                                 Map<String, String> namespaceSet, Map<String, Schema> schemaMap,
                                 String parentUri)
   {
      StringBuilder buf = new StringBuilder();
      String tns;

      if (namespace == null)
      {
         // insure any fake namespaces are bound correctly
         tns = null;
         // The schema's own namespace (the "null" key when there is none) is added to
         // namespaceSet, so same-namespace schemas in schemaList are included.
         namespaceSet.put("null", "null");
         buf.append("<xsd:schema ");
      }
      else
      {
         tns = namespace;

         // insure any fake namespaces are bound correctly
         namespaceSet.put(namespace, namespace);
         buf.append ("<xsd:schema targetNamespace=\"").append(XmlUtils.escapeMarkup(namespace));
         buf.append("\" ");
      }
      buf.append ("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n");

      // add includes or imports as necessary
      for (Schema additionalSchema : schemaList)
      {
         String importNamespace = additionalSchema.getNamespace();
         boolean bNeedImport;

         if (importNamespace == null)
            bNeedImport = namespaceSet.containsKey("null");
         else
            bNeedImport = namespaceSet.containsKey(importNamespace);

         if (bNeedImport)
         {
            StringTokenizer idTok;
            String schemaId = additionalSchema.getId();
            boolean sameSchema;

            if (schemaId == null)
               idTok = null;
            else
               idTok = new StringTokenizer(schemaId);
            if (tns == null)
               sameSchema = importNamespace == null;
            else
               sameSchema = tns.equals(importNamespace);
            if (idTok != null && idTok.countTokens() == 2)
            {
               String schemaNamespace = idTok.nextToken();
               String schemaLocation = idTok.nextToken();

               // A schema in the target namespace is included. A schema in any other referenced
               // namespace is imported with both namespace and location.
               if (sameSchema)
               {
                  buf.append ("  <xsd:include schemaLocation=\"").append(XmlUtils.escapeMarkup(schemaLocation));
                  buf.append ("\"/>\n");
               }
               else
               {
                  buf.append ("  <xsd:import namespace=\"").append(XmlUtils.escapeMarkup(schemaNamespace));
                  buf.append ("\" schemaLocation=\"").append(XmlUtils.escapeMarkup(schemaLocation));
                  buf.append ("\"/>\n");
               }
            }
         }
      }
      buf.append (schemaBody);
      buf.append ("</xsd:schema>\n");

      String schemaAsString = buf.toString();

      try
      {
         byte[] schemaBytes = schemaAsString.getBytes(StandardCharsets.UTF_8);
         WsdlSchemaLoader schemaLoader =
            new WsdlSchemaLoader(this, dedupLogger, parentUri, schemaBytes,
                                 null, schemaMap, null);
         // if it fails we'll flag the visual, but continue
         boolean success = schemaLoader.load();
         // The load result is only logged. The generated text is returned and used whether or not
         // it loaded.
         log.finer("schemaLoader.load()==" + success);
      }
      catch (Exception ex)
      {
         //log and continue
         dedupLogger.logWarning("SL_XSDParseError", ex);
      }

      return schemaAsString;
   }

   /**
    * Process the services defined by a WSDL definition, creating/updating the
    * corresponding nodes and their children in the tree.
    *
    * @param firstDef            WSDL definition
    * @param definition          WSDL definition
    * @param parentNode          parent node
    * @param messageEntries      message entries
    * @param existingWsdlMap     existing node map or null if new
    * @param serviceNames        list of operation names
    * @param selectedOpIds       is virtual directories for services or null if new
    * @param xsdSchemas          parsed XSD schemas
    * @param isUpgrade           set if processing an upgrade - createProject otherwise
    */
   private void processServices(Definition firstDef, Definition definition,
                               Node parentNode, List<MessageEntry> messageEntries,
                               Map<String, Node> existingWsdlMap,
                               List<String> serviceNames, Map<String, Integer> selectedOpIds,
                               List<XSDSchema> xsdSchemas, boolean isUpgrade, boolean wsImport)
   {
      List<Definition> definitions;

      definitions = new ArrayList<>();

      processServices(firstDef, definition, parentNode,
                      messageEntries,existingWsdlMap, serviceNames, selectedOpIds,
                      xsdSchemas, isUpgrade, wsImport, definitions);
   }

   /**
    * Process the services defined by a WSDL definition, creating/updating the
    * corresponding nodes and their children in the tree.
    *
    * @param firstDef         WSDL definition
    * @param definition       WSDL definition
    * @param parentNode       parent node
    * @param messageEntries   message entries
    * @param existingWsdlMap  existing node map or null if new
    * @param serviceNames  list of operation names
    * @param selectedOpIds    is virtual directories for services or null if new
    * @param xsdSchemas       parsed XSD schemas
    * @param isUpgrade        set if processing an upgrade - createProject otherwise
    * @param definitions      WSDL definitions already seen
    */
   private void processServices(Definition firstDef, Definition definition,
                               Node parentNode, List<MessageEntry> messageEntries,
                               Map<String, Node> existingWsdlMap,
                               List<String> serviceNames, Map<String, Integer> selectedOpIds,
                               List<XSDSchema> xsdSchemas, boolean isUpgrade, boolean wsImport,
                                List<Definition> definitions)
   {
      String serviceName;
      Iterator it;
      Node serviceNode;
      Map<String, Service> services;
      Map<String, Node> serviceChildNodeMap;    // child node map for service folder

      Definition currentDefinition = definition;
      Map<String, Node> existingOperationsMap = existingWsdlMap;

      // Services are where we find port/address information, so that's what
      // we need to modify our tree structure to match
      services = currentDefinition.getServices();
      // Without a map, existing service folders under the parent are matched by display name. With
      // a map (aggregate upgrade), that map is used and shared with the recursive calls for
      // imports.
      if (existingOperationsMap == null)
         serviceChildNodeMap = mapChildrenByName(parentNode, NodeType.FS_FOLDER_NODE);
      else
         serviceChildNodeMap = existingOperationsMap;

      for (Service service : services.values())
      {

         if (!checkRequiredExtensions(service.getExtensibilityElements(), Service.class, currentDefinition))
            continue;

         QName serviceBindingQname = service.getQName();
         // A service without a QName is matched and created under the name "".
         if (serviceBindingQname != null)
            serviceName = serviceBindingQname.getLocalPart();
         else
            serviceName = "";

         // Is there already a node with the appropriate name among our
         // current children?  If so, update it.  If not, create one.
         serviceNode = serviceChildNodeMap.get(serviceName);
         // With wsImport, an unmatched service reuses the first remaining folder, in HashMap
         // iteration order, renamed to this service's name. Recursive calls pass false, so only
         // the top-level definition does this.
         if (serviceNode == null && wsImport)  {
             //rename wsimport folder if first one.
             Iterator<Node> nodeIt = serviceChildNodeMap.values().iterator();
             if (nodeIt.hasNext()) {
                 serviceNode = nodeIt.next();
             }
             if (serviceNode != null) {
                 try {
                     serviceNode.setDisplayName(serviceName);
                 } catch (Exception ex)
                 {
                     dedupLogger.logWarning("WI_SAVE_NODE_FAILED", serviceName, ex);
                 }
                 saveNode(serviceNode);
                 nodeIt.remove();
             }
         }

         if (serviceNode == null)
         {
            serviceNode = createChild(NodeType.FS_FOLDER_NODE,
                                      serviceName, parentNode);
            if (serviceNode != null)
            {
               serviceNode.setReadOnly(true);
               saveNode(serviceNode);
            }
         }
         // Removing the name marks the folder as kept. Whatever remains in the map is deleted at
         // the end.
         serviceChildNodeMap.remove(serviceName);

         if (serviceNode != null)
         {
            if (serviceNames != null)
               serviceNames.add(serviceNode.getDisplayName());

            processService(firstDef, service, serviceNode, messageEntries, selectedOpIds,
               xsdSchemas, isUpgrade, wsImport);
         }
      }

      // Now deal with any imported definitions that have bindings
      it = currentDefinition.getImports().values().iterator();

      // add currentDefinition to definition list to avoid redundant processing
      definitions.add(currentDefinition);

      while (it.hasNext())
      {
         List importDefs = (List)it.next();
         for (Iterator importIt = importDefs.iterator(); importIt.hasNext();)
         {
            Import wsdlImport = (Import)importIt.next();
            Definition importDef = wsdlImport.getDefinition();
               // Imported definitions are processed once each, identified by the definitions list,
               // and write into the same parent node and maps.
               if ((importDef != null) && !definitions.contains(importDef) &&
                  checkRequiredExtensions(importDef.getExtensibilityElements(), Definition.class, importDef))
               {
                  processServices(firstDef, importDef, parentNode,
                                  messageEntries, serviceChildNodeMap,
                                  serviceNames, selectedOpIds, xsdSchemas, isUpgrade, false, definitions);
               }
         }
      }

      // Service folders not matched by any service in this definition or its imports are deleted.
      removeNodes(serviceChildNodeMap);
   }

   private void processService(Definition firstDef, Service service, Node serviceNode,
                               List<MessageEntry> messageEntries, Map<String, Integer> selectedOpIds,
                               List<XSDSchema> xsdSchemas, boolean isUpgrade, boolean wsImport)
   {
      Iterator<Port> portIt;
      Map<String, Port> ports;
      Map<String, Node> vDirNodeMap;
      Node vDir;

      ports = service.getPorts();

      vDirNodeMap = mapChildrenByName(serviceNode,
                                      NodeType.FS_VIRTUAL_DIRECTORY_NODE);

      portIt = ports.values().iterator();
      while (portIt.hasNext())
      {
         boolean propertyWarning = true;
         boolean enable12 = false;
         boolean enableMsgAtts = false;
         boolean hasServiceEndpointExt = false;
         String portName;
         Port port;
         List<ExtensibilityElement> elements;

         port = portIt.next();
         portName = port.getName();

         String location = null;
         String serviceHost = null;
         String servicePath = null;
         String servicePrefix = null;

         elements = port.getExtensibilityElements();

         if (portName == null)
            portName = "";

         if (!checkRequiredExtensions(elements, Port.class, firstDef))
            continue;

         // Find the address information to create the corresponding
         // virtual directory, and the part of its subtree up to the
         // binding(s)
         for (ExtensibilityElement element : elements)
         {
            // The first non-blank SOAP or SOAP 1.2 address wins, and enable12 follows the kind of
            // address that supplied it. Later addresses are ignored.
            if (element instanceof SOAPAddress)
            {
               String tmp;
               if (location == null)
               {
                  tmp = ((SOAPAddress)element).getLocationURI();
                  if (!StringUtils.isBlank(tmp))
                  {
                     location = tmp;
                     enable12 = false;
                  }
               }
            }
            else if (element instanceof SOAP12Address)
            {
               String tmp;
               if (location == null)
               {
                  tmp = ((SOAP12Address)element).getLocationURI();
                  if (!StringUtils.isBlank(tmp))
                  {
                     location = tmp;
                     enable12 = true;
                  }
               }
            }
            else if (element instanceof HTTPAddress)
            {
               // An HTTP address stops the scan and suppresses the missing-address message. A SOAP
               // address found before it is still used.
               dedupLogger.logInfo("WI_HTTP_NOT_SUPPORTED", portName);
               propertyWarning = false;
               break;
            }
            else if (element instanceof EndpointExtension)
            {
               EndpointExtension epExt = ((EndpointExtension)element);
               String host = epExt.getHost();
               String path = epExt.getPath();
               hasServiceEndpointExt = true;
               if (!StringUtils.isBlank(host))
                  serviceHost = host;
               if (!StringUtils.isBlank(host))
                  servicePath = path;
            }
            else if (element instanceof PrefixExtension)
            {
               String prefix = ((PrefixExtension)element).getPrefix();
               hasServiceEndpointExt = true;
               if (!StringUtils.isBlank(prefix))
                  servicePrefix = prefix;
            }
            else if (element instanceof WSPolicy)
            {
               // Policy flags accumulate across the port's elements and, below, the binding's
               // elements. A single required policy on either turns message attributes on.
               enableMsgAtts = enableMsgAtts || OperationKeys.isRequiredPolicy((WSPolicy)element);
            }
            else if (element instanceof WSPolicyReference)
            {
               enableMsgAtts = enableMsgAtts || OperationKeys.isRequiredPolicy((WSPolicyReference)element);
            }
         }

         // build out the url from some contributed values
         if (hasServiceEndpointExt && StringUtils.isBlank(location))
            location = OperationKeys.buildRemoteUrl(serviceHost, servicePath, servicePrefix);

         // A port with no usable location is skipped. The missing-address message is logged only
         // when no HTTP address explained it.
         if (StringUtils.isBlank(location))
         {
            if (propertyWarning)
               dedupLogger.logInfo("WI_ADDRESS_NOT_FOUND", portName);
            continue;
         }
         else if (!isValidUrl(location))
            continue;

         String bindingNS = null;
         String bindingElement = null;
         String soapTransportURI = null;
         boolean rpc = false;

         Binding binding = port.getBinding();
         if ((binding != null) && checkRequiredExtensions(binding.getExtensibilityElements(), Binding.class, firstDef))
         {
            PortType portType = binding.getPortType();
            for (ExtensibilityElement bindingElt : (List<ExtensibilityElement>)binding.getExtensibilityElements())
            {
               if (bindingElt instanceof SOAPBinding)
               {
                  // Only the first SOAP or SOAP 1.2 binding element decides style and transport.
                  // An empty style means document, and "rpc" switches to rpc. Any other style
                  // leaves the loop with no transport URI, so the port falls through to the
                  // invalid-binding message below.
                  if (soapTransportURI == null)
                  {
                     SOAPBinding soapBinding = (SOAPBinding)bindingElt;
                     String style = soapBinding.getStyle();
                     if (!StringUtils.isEmpty(style))
                     {
                        if (!style.equals(DOCUMENT_STYLE))
                        {
                           if (style.equals(RPC_STYLE))
                              rpc = true;
                           else
                              break;
                        }
                     }
                     soapTransportURI = soapBinding.getTransportURI();
                  }
               }
               else if (bindingElt instanceof SOAP12Binding)
               {
                  if (soapTransportURI == null)
                  {
                     SOAP12Binding soapBinding = (SOAP12Binding)bindingElt;
                     String style = soapBinding.getStyle();
                     if (!StringUtils.isEmpty(style))
                     {
                        if (!style.equals(DOCUMENT_STYLE))
                        {
                           if (style.equals(RPC_STYLE))
                              rpc = true;
                           else
                              break;
                        }
                     }
                     soapTransportURI = soapBinding.getTransportURI();
                  }
               }
               else if (bindingElt instanceof WSPolicy)
               {
                  enableMsgAtts = enableMsgAtts || OperationKeys.isRequiredPolicy((WSPolicy)bindingElt);
               }
               else if (bindingElt instanceof WSPolicyReference)
               {
                  enableMsgAtts = enableMsgAtts || OperationKeys.isRequiredPolicy((WSPolicyReference)bindingElt);
               }
            }
            // The port type's name and namespace are stored on the directory. processBinding later
            // reads them back to build the aggregate operation key.
            if (portType != null)
            {
               QName qname = portType.getQName();
               bindingElement = qname.getLocalPart();
               bindingNS = qname.getNamespaceURI();
            }
         }

         // Only SOAP over HTTP and the JMS binding transport get a virtual directory. Every other
         // transport is reported and skipped.
         if (SOAP_HTTP_URI.equals(soapTransportURI) || JMS_BINDING_URI.equals(soapTransportURI))
         {
            // Is there already a node with the appropriate name among our
            // current children?  If so, update it.  If not, create one.
            String desiredVDirName = portName;
            vDir = vDirNodeMap.get(desiredVDirName);
            boolean fromImport = false;
            boolean sameUrl = false;
            String oldPath = null;
            String oldFilter = null;
            String oldReplace = null;

            if (vDir == null && wsImport)  {
                //rename wsimport folder if first one.
                Iterator<Node> nodeIt = vDirNodeMap.values().iterator();
                if (nodeIt.hasNext()) {
                    vDir = nodeIt.next();
                }
                if (vDir != null) {
                    try {
                        vDir.setDisplayName(desiredVDirName);
                    } catch (Exception ex)
                    {
                        dedupLogger.logWarning("WI_SAVE_NODE_FAILED", desiredVDirName, ex);
                    }
                    nodeIt.remove();
                }
            }

            if (vDir == null)
            {
               vDir = createChild(NodeType.FS_VIRTUAL_DIRECTORY_NODE,
                                  desiredVDirName, serviceNode);
               if (vDir != null)
               {
                  fromImport = true;
                  ((FSVirtualDirectoryNode)vDir).setReadOnly(true);
                  ((FSVirtualDirectoryNode)vDir).setProxyMode(true);
               }
            }
            else
            {
               // The original remote URI is preferred because the current remote URI may have been
               // edited after import.
               String remoteUri = ((FSVirtualDirectoryNode)vDir).getOriginalRemoteURI();
               if (remoteUri == null)
                  remoteUri = ((FSVirtualDirectoryNode)vDir).getRemoteURI();

               // The URL counts as unchanged when it equals the new location, or when a selected
               // aggregate operation still targets it. In both cases the remote settings below are
               // not rewritten.
               sameUrl = remoteUri.equals(location)
                       || hasOperationForUri(selectedOpIds, remoteUri, true);

               // The same origin is scheme, host and effective port. When neither the URL nor its
               // origin is still in use, the directory is disabled and its remote policy is
               // detached.
               boolean sameServer = sameOrigin(remoteUri, location)
                       || hasOperationForUri(selectedOpIds, remoteUri, false);

               // if neither the url nor its server is still in use, disable the policy
               if (!sameUrl && !sameServer)
               {
                  String policyName =
                     ((FSVirtualDirectoryNode)vDir).getRemotePolicyName();
                  ((FSVirtualDirectoryNode)vDir).setEnabled(false);
                  ((FSVirtualDirectoryNode)vDir).setUseRemotePolicy(false);
                  ((FSVirtualDirectoryNode)vDir).setRemotePolicyName("");
                  try
                  {
                     // The policy is released only when a name was set. removeIfAutoRemove decides
                     // whether it is actually deleted, and a failure is only logged.
                     if (!StringUtils.isEmpty(policyName))
                        CommunicationManager.getInstance().
                          removeIfAutoRemove(policyName);
                  }
                  catch (Exception ex)
                  {
                     dedupLogger.logWarning("WI_REMOVE_POLICY_FAILED", policyName);
                  }
               }

               try {
                  URI tmpURI = new URI(remoteUri);
                  // Build our replace expression so that the path is replaced with the same path.
                  String query = tmpURI.getQuery();
                  tmpURI = new URI(null, null, tmpURI.getPath(), null, null);
                  oldPath = tmpURI.toString();
                  oldFilter = "(/.*)?";
                  oldReplace = "$0";
                  if (query != null)
                     oldReplace += "?" + query;

               }
               catch (URISyntaxException ex) {
                  // ignore and assume no custom path
               }
            }

            if (vDir != null)
            {
               // update the remote uris only when the url is not already in use
               if (!sameUrl)
               {
                  // The remote URI is overwritten only for a directory created by this import or
                  // one that already had a remote URI, so an empty remote URI stays empty. The
                  // original remote URI always follows the WSDL.
                  if (fromImport || (!StringUtils.isEmpty(((FSVirtualDirectoryNode)vDir).getRemoteURI())))
                     ((FSVirtualDirectoryNode)vDir).setRemoteURI(location);
                  ((FSVirtualDirectoryNode)vDir).setOriginalRemoteURI(location);

                  try {
                     URI uri = new URI(location);
                     String query = uri.getQuery();
                     uri = new URI(null, null, uri.getPath(), null, null);
                     String newPath = uri.toString();
                     String newFilter = "(/.*)?";
                     String newReplace = "$0";
                     // Make sure the path property is a URI path.
                     if (oldPath == null || oldPath.equals(((FSVirtualDirectoryNode)vDir).getPath()))  {
                        try {
                           ((FSVirtualDirectoryNode)vDir).setPath(newPath);
                        } catch (ValidationException e) {
                           dedupLogger.logWarning("WI_INVALID_URL", newPath, e);
                        }
                     }
                     // The remote path is only kept in step when the directory has a remote URI.
                     if (!StringUtils.isEmpty(((FSVirtualDirectoryNode)vDir).getRemoteURI())) {
                        try {
                           ((FSVirtualDirectoryNode)vDir).setRemotePath(newPath);
                        } catch (ValidationException e) {
                           dedupLogger.logWarning("WI_INVALID_URL", newPath, e);
                        }
                     }

                     if (query != null)
                        newReplace += "?" + query;
                     // Filter and replacement are reset only when they still hold the values
                     // derived from the old URL, or when there was no old URL to derive from.
                     if (oldFilter == null
                             || (oldFilter.equals(((FSVirtualDirectoryNode)vDir).getFilterExpression()) && oldReplace.equals(((FSVirtualDirectoryNode)vDir).getReplaceExpression())))  {
                        try {
                           ((FSVirtualDirectoryNode)vDir).setFilterExpression(newFilter);
                        } catch (ValidationException e) {
                           dedupLogger.logWarning("WI_INVALID_FILTER_EXP", newFilter);
                        }
                        ((FSVirtualDirectoryNode)vDir).setReplaceExpression(newReplace);

                     }
                  }
                  catch (URISyntaxException ex) {
                     dedupLogger.logWarning("WI_INVALID_URL", location);
                  }
               }

               ((FSVirtualDirectoryNode)vDir).setElement(bindingElement);
               ((FSVirtualDirectoryNode)vDir).setNamespace(bindingNS);
               saveNode((Node)vDir);
            }

            vDirNodeMap.remove(desiredVDirName);
            if (vDir != null)
            {
               // The filters stay in insertion order: MTOM first, then the SOAP version filter.
               // processBinding may append multipart, DIME or one-way filters. collectSoapParts
               // picks the multipart variant by looking for the SOAP 1.1 filter, so the version
               // filter must be in this map before processBinding runs.
               Map<String, RequestFilter> requestFilters = new LinkedHashMap<>();
               // add the filters > ordering is significant
               RequestFilter mtomFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.MTOM);
               requestFilters.put(mtomFilter.getName(), mtomFilter);
               // add soap version processing
               if (enable12)
               {
                  RequestFilter templateFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.SOAP_1_2);
                  requestFilters.put(templateFilter.getName(), templateFilter);
                  ((FSVirtualDirectoryNode)vDir).setSoapVersion(Namespace.SOAP12.getUri());
                  OperationKeys.applyFaultTemplate((FSVirtualDirectoryNode)vDir, "SOAP 1.2 Fault Template", isUpgrade);
               }
               else
               {
                  RequestFilter templateFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.SOAP_1_1);
                  requestFilters.put(templateFilter.getName(), templateFilter);
                  ((FSVirtualDirectoryNode)vDir).setSoapVersion(Namespace.SOAP.getUri());
                  OperationKeys.applyFaultTemplate((FSVirtualDirectoryNode)vDir, "SOAP 1.1 Fault Template", isUpgrade);
               }

               // This logic only enables reliable messaging when an RM assertion is present.
               // It does not turn it off when none was found.
               if (enableMsgAtts && LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.WSRM))
               {
                  ((FSVirtualDirectoryNode)vDir).setWsrmEnabled(true);
                  ((FSVirtualDirectoryNode)vDir).setWsrmPolicyName("DEFAULT");
               }

               processBinding(firstDef, binding, rpc, (FSVirtualDirectoryNode)vDir, messageEntries,
                              requestFilters, selectedOpIds, xsdSchemas, isUpgrade);

               // this must happen after we've processed the bindings so that we can take into account
               // MTOM and DIME filtering by inspecting all message nodes

               RequestFilter[] filters = requestFilters.values().toArray(new RequestFilter[] {});
               // The request filter policy is looked up or created from the final ordered filter
               // set. Directories with the same filters can end up with the same policy.
               RequestManager manager = RequestManager.getInstance();
               ((FSVirtualDirectoryNode)vDir).setRequestFilterPolicy(
                       manager.findOrCreatePolicy((FSVirtualDirectoryNode)vDir, filters).getReferenceName());

               saveNode((Node)vDir);
            }
         }
         else
            dedupLogger.logInfo("WI_INVALID_SOAP_BINDING", portName);
      }

      // Virtual directories not matched by any port of this service are deleted.
      removeNodes(vDirNodeMap);
   }

   /**
    * Given a url check for validity and treat malformed like a bad target
    *
    * @param url as a string
    *
    * @return false if url is bad so we'll skip processing for this port
    */
   private boolean isValidUrl(String url)
   {
      boolean badUrl = false;

      try
      {
         URI uri = new URI(url);
         // Parse URL to get the protocol used to determine what other fields are
         // required
         String protocol = uri.getScheme();

         // Web and file-transfer schemes must also be accepted by java.net.URL. jms is taken
         // without checks, and any other scheme is logged as invalid.
         if ("http".equalsIgnoreCase(protocol) ||
            "https".equalsIgnoreCase(protocol) ||
            "ftp".equalsIgnoreCase(protocol) ||
            "ftps".equalsIgnoreCase(protocol))
         {
             new URL(url);
         }
         else if ("jms".equalsIgnoreCase(protocol))
         {
             //anything must be ok
         }
         else
         {
             badUrl = true;
             dedupLogger.logWarning("WI_INVALID_URL", url);
         }
      }
      catch (URISyntaxException | MalformedURLException e)
      {
         badUrl = true;
         dedupLogger.logWarning("WI_INVALID_URL", url);
      }

      return !badUrl;
   }

   /**
    * Compare origins of two urls.  Origins are defined by
    * <ol>
    * <li> protocol scheme</li>
    * <li> server</li>
    * <li> port</li>
    * </ol>
    *
    * @param url1 first url
    * @param url2 second
    * @return true if same referrer
    */
   private boolean sameOrigin(String url1, String url2)
   {
      boolean returnValue = false;

      try
      {
         URI uri1 = new URI(url1);
         URI uri2 = new URI(url2);

         if (uri1.getScheme() == null || uri2.getScheme() == null)
            return false;

         String protocol1 = uri1.getScheme().toLowerCase();
         String protocol2 = uri2.getScheme().toLowerCase();
         String server1 = uri1.getHost();
         String server2 = uri2.getHost();
         int port1 = uri1.getPort();
         int port2 = uri2.getPort();
         if (port1 == -1)
            port1 = uri1.toURL().getDefaultPort();
         if (port2 == -1)
            port2 = uri1.toURL().getDefaultPort();

         returnValue = protocol1.equals(protocol2) && server1.equals(server2) && port1 == port2;
      }
      catch (URISyntaxException | MalformedURLException ex)
      {
         //ignore and return false
      }

      return returnValue;
   }

   /**
    * Check whether any of the selected operations targets the given uri,
    * either exactly or by origin.
    *
    * @param selectedOperationIds      ids that user chose
    * @param remoteUri                 the uri changing in the service
    * @param matchLocation             true to compare whole uris, false to compare origins
    *
    * @return   whether a selected operation uses the uri
    */
   private boolean hasOperationForUri(Map<String, Integer> selectedOperationIds,
                                      String remoteUri, boolean matchLocation)
   {
      boolean returnValue = false;

      // Without selected operations there is never a match.
      if (selectedOperationIds != null)
      {
         Collection<Integer> col = selectedOperationIds.values();
         Iterator it = col.iterator();
         Node node;

         while (it.hasNext())
         {
            Integer id = (Integer)it.next();
            node = findNode(id);
            if (node != null && node.getType() == NodeType.FS_OPERATION_NODE)
            {
               if (matchLocation)
                  returnValue = remoteUri.equals(((FSOperationNode)node).getRemoteURI());
               else
                  returnValue = sameOrigin(remoteUri, ((FSOperationNode)node).getRemoteURI());
               if (returnValue)
                  break;
            }
         }
      }
      return returnValue;
   }

   private void processBinding(Definition firstDef, Binding binding, boolean rpc,
                               FSVirtualDirectoryNode vDirNode, List<MessageEntry> messageEntries,
                               Map<String, RequestFilter> requestFilters,
                               Map<String, Integer> selectedOpIds, List<XSDSchema> xsdSchemas,
                               boolean isUpgrade)
   {
      Map<String, Map<String, Node>> operationNodeMap;
      Map<String, Node> operationMap;
      List<BindingOperation> bindingOperations;
      BindingOperation operation;
      FSOperationNode operationNode;

      // for new services we identify duplicate operations by parts. if we encounter
      // a duplicate message by part name, then we assume its a different operation.
      Map<QName, List<RuntimeOperation.RuntimeOperationData>> operationDataMap = new HashMap<>();

      bindingOperations = binding.getBindingOperations();
      operationNodeMap = mapOperationsByName(vDirNode);
      for (BindingOperation value : bindingOperations)
      {
         operation = value;
         String operationName = operation.getName();
         if (operationName == null)
            operationName = "";

         Operation opDetail = operation.getOperation();

         if (!checkRequiredExtensions(operation.getExtensibilityElements(), BindingOperation.class, firstDef))
            continue;
         if (opDetail != null)
         {
            boolean isRpc = resolveOperationStyle(rpc, operation, operationName);

            operationNode = null;

            // Is there already a node with the appropriate name among our
            // current children?  If so, update it.  If not, create one.
            String opKey = OperationKeys.operationKey(operation);
            // Existing operations are grouped by display name, then keyed by the display name of
            // their first input message. That inner key is looked up with opKey.
            operationMap = operationNodeMap.get(operationName);
            if (operationMap != null)
               operationNode = (FSOperationNode)operationMap.get(opKey);

            // True when an existing operation node is reused. processInput and processOutput then
            // reuse its message nodes instead of creating new ones.
            boolean opMatched = operationNode != null;

            if (operationNode == null)
            {
               operationNode =
                  (FSOperationNode)createChild(NodeType.FS_OPERATION_NODE,
                                               operationName, vDirNode);
               if (operationNode != null)
                  operationNode.setReadOnly(true);
            }

            if (operationNode != null)
            {
               // save off for resetting the policy
               String currentPolicyUuid = operationNode.getRemoteURI();

               if (selectedOpIds == null)
               {
                  operationNode.setRemoteURI(vDirNode.getRemoteURI());
                  operationNode.setOriginalRemoteURI(vDirNode.getOriginalRemoteURI());
                  operationNode.setRemotePath(vDirNode.getRemotePath());
               }
               else
               {
                  //Set remote uri of operation node from matching aggregate operation.
                  String qualifiedName = new QName (vDirNode.getNamespace(), vDirNode.getElement()).toString();
                  // Aggregate operation ids are keyed as
                  // "{portTypeNamespace}PortType/operation(opKey)". For example,
                  // "{urn:q}QuotePT/getQuote(k)" uses QName.toString for the first half.
                  String aggregateKey = operation.getName() + "(" + opKey + ")";
                  Integer aggregateId = selectedOpIds.get(qualifiedName + "/" + aggregateKey);
                  if (aggregateId == null)
                     dedupLogger.logWarning("WI_MISSING_ID", operation.getName());
                  else
                  {
                     operationNode.setAggregateOpId(aggregateId);
                     copyRemoteTarget(vDirNode, operationNode, findNode(aggregateId));
                  }
               }

               if (currentPolicyUuid.length() > 0 && !currentPolicyUuid.equals(operationNode.getRemoteURI()))
                  operationNode.setRemotePolicyName("");

               saveNode((Node)operationNode);
            }

            // A matched operation is removed from the map so that the cleanup at the end deletes
            // only operations this binding no longer has.
            if (operationMap != null)
            {
               operationMap.remove(opKey);
               if (operationMap.isEmpty())
                  operationNodeMap.remove(operationName);
            }

            if (operationNode != null)
            {
               // Some References in the faults in the operation may bind to the
               // virtual directory or another operation.  When they do, they must
               // bind to the aggregated settings (once those are in place) or the
               // operation within the original wsdl
               Map<String, Node> faultNodeMap = mapFaultsByName(operationNode);

               // processInput returns false for a runtime operation conflict or when there is no
               // input message node. The operation node is then deleted.
               if (processInput(firstDef, operation, isRpc, operationNode, messageEntries,
                     requestFilters, xsdSchemas, operationDataMap, isUpgrade, opMatched))
               {
                  // must execute first
                  if (!processOutput(firstDef, operation, isRpc, operationNode, messageEntries,
                     requestFilters, xsdSchemas, isUpgrade, opMatched))
                  {
                     // ensure we only get send API
                     RequestFilter oneWayFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.ONE_WAY);
                     // An operation without an output adds the one-way filter, and that filter
                     // applies to the whole virtual directory.
                     requestFilters.put(oneWayFilter.getName(), oneWayFilter);
                  }
                  processFaults(firstDef, operation, operationNode, faultNodeMap,
                                  xsdSchemas);
               }
               else
               {
                  removeNodeChecked(NamespaceManager.getDisplayPath(operationNode),
                          operationNode.getId(), operationNode.getType());
                  operationNode = null;
               }

               if (operationNode != null)
               {
                  // Fault messages not matched by processFaults are removed. This runs only for
                  // operations that survived.
                  removeNodes(faultNodeMap);

                  // One surviving operation is enough for the import to count as having
                  // operations.
                  hasOperations = true;

                  // Update the virtual directory, matched up to the operation that its
                  // contents came from
                  vDirNode.setOriginalRemoteURI(operationNode.getOriginalRemoteURI());
                  if (!StringUtils.isEmpty(vDirNode.getRemoteURI()))
                  {
                     vDirNode.setRemoteURI(operationNode.getRemoteURI());
                     String uri = operationNode.getRemotePath();
                     try {
                        vDirNode.setRemotePath(uri);
                     } catch (ValidationException e) {
                        dedupLogger.logWarning("WI_INVALID_URL", uri, e);
                     }
                  }
               }
            }
         }
      }

      // Clean out any nodes that are no longer used
      removeOperationNodes(operationNodeMap);
   }

   private boolean resolveOperationStyle(boolean rpc, BindingOperation bindingOperation, String operationName)
   {
      boolean isRpc = rpc;
      // The first SOAP or SOAP 1.2 operation element decides. An empty style keeps the binding
      // style, and an unknown style keeps it too but is reported as a conflict.
      for (ExtensibilityElement bindingOpElt : (List<ExtensibilityElement>)bindingOperation.getExtensibilityElements())
      {
         String style = null;
         boolean found = false;
         // Figure out the operation style (where it overrides, and retains
         // the binding style if it doesn't).
         if (bindingOpElt instanceof SOAPOperation)
         {
            SOAPOperation soapOperation = (SOAPOperation)bindingOpElt;
            style = soapOperation.getStyle();
            found = true;
         }
         else if (bindingOpElt instanceof SOAP12Operation)
         {
            SOAP12Operation soap12Operation = (SOAP12Operation)bindingOpElt;
            style = soap12Operation.getStyle();
            found = true;
         }

         if (found)
         {
            boolean styleConflict = false;
            if (style != null  && !"".equals(style))
            {
               switch (style)
               {
                  case DOCUMENT_STYLE:
                     // The operation style wins over an rpc binding style,
                     // but the mismatch is reported.
                     isRpc = false;
                     styleConflict = rpc;
                     break;
                  case RPC_STYLE:
                     isRpc = true;
                     styleConflict = !rpc;
                     break;
                  default:
                     styleConflict = true;
                     break;
               }
            }
            if (styleConflict)
               dedupLogger.logWarning("WI_STYLE_CONFLICT", operationName);

            break;
         }
      }
      return isRpc;
   }

   /**
    * Copy the operation level uri from the aggregate wsdl to match
    * the new member wsdl foldername.  Special case - some uris may
    * not be found during an upgrade if they have been removed from
    * those exposed by the service ports.  Pass the url from
    * the original operation (pre-aggregate).
    *
    * @param aggregateNode - parent of all wsdl nodes
    * @param opNode        - the operation node whose uri must match
    */
   private void copyRemoteTarget(FSVirtualDirectoryNode aggregateNode,
                                 FSOperationNode opNode,
                                 Node oldAggregateOpNode)
   {
      if (oldAggregateOpNode != null &&
         oldAggregateOpNode.getType() == NodeType.FS_OPERATION_NODE)
      {
         String remoteURI = ((FSOperationNode)oldAggregateOpNode).getRemoteURI();
         String remotePath = ((FSOperationNode)oldAggregateOpNode).getRemotePath();
         // An aggregate operation with an empty remote URI falls back to the virtual directory's
         // URI and path.
         if (remoteURI.length() == 0)
         {
            remoteURI = aggregateNode.getRemoteURI();
            remotePath = aggregateNode.getRemotePath();
         }

         // only override if urls are different
         if (!remoteURI.equals(opNode.getOriginalRemoteURI()))
         {
            // force this one to match the prior aggregate location
            opNode.setRemoteURI(remoteURI);
            opNode.setOriginalRemoteURI(remoteURI);
            opNode.setRemotePath(remotePath);
         }
      }
   }

   /**
    * Parse elements that are part of sample soap requests and responses.
    * mime headers to build filters as necessary.
    *
    * @param elements list to parse
    * @param firstDef    top level definition
    * @param rpc         if processing an rpc/literal or rpc/encoded wsdl
    * @param headerList  soap header qnames
    * @param message     wsdl message
    * @param orderedParts all the parts we access to for header management
    * @param filters        list of run-thru filters
    * @param bindingOperation  operation
    * @param parseMimeTypes  true if we need to process mime
    */
   private String collectSoapParts(List<ExtensibilityElement> elements, Definition firstDef,
                                   boolean rpc, List<QName> headerList,
                                   Message message, List<Part> orderedParts,
                                   Map<String, RequestFilter> filters,
                                   BindingOperation bindingOperation,
                                   boolean parseMimeTypes)
   {
      String rpcNamespaceUri = null;

      for (ExtensibilityElement element : elements)
      {
         if (element instanceof SOAPHeader)
         {
            SOAPHeader soapHeader = (SOAPHeader)element;
            // Header messages are resolved against the top-level definition only. Headers whose
            // message or part is not found are skipped silently.
            Message headerMessage = firstDef.getMessage(soapHeader.getMessage());
            if (headerMessage != null)
            {
               Part headerPart =
                  headerMessage.getPart(soapHeader.getPart());
               if (headerPart != null)
               {
                  QName elementQName = headerPart.getElementName();
                  if (elementQName == null)
                     dedupLogger.logWarning("WI_MISSING_ELEMENT_REF", new Object[] {"header", bindingOperation.getName()});
                  else
                     headerList.add(elementQName);
               }
            }
         }
         else if (element instanceof SOAP12Header)
         {
            SOAP12Header soap12Header = (SOAP12Header)element;
            Message headerMessage = firstDef.getMessage(soap12Header.getMessage());
            if (headerMessage != null)
            {
               Part headerPart =
                  headerMessage.getPart(soap12Header.getPart());
               if (headerPart != null)
               {
                  QName elementQName = headerPart.getElementName();
                  if (elementQName == null)
                     dedupLogger.logWarning("WI_MISSING_ELEMENT_REF", new Object[] {"header", bindingOperation.getName()});
                  else
                     headerList.add(elementQName);
               }
            }
         }
         else if (element instanceof SOAPBody)
         {
            SOAPBody soapBody = (SOAPBody)element;
            // Only rpc bodies contribute a namespace. When several bodies are present, the last
            // one wins.
            if (rpc)
               rpcNamespaceUri = soapBody.getNamespaceURI();
            List<String> parts = soapBody.getParts();
            if (message != null)
               orderedParts.addAll(message.getOrderedParts(parts));
         }
         else if (element instanceof SOAP12Body)
         {
            SOAP12Body soapBody = (SOAP12Body)element;
            if (rpc)
               rpcNamespaceUri = soapBody.getNamespaceURI();
            List<String> parts = soapBody.getParts();
            if (message != null)
               orderedParts.addAll(message.getOrderedParts(parts));
         }
         else if (parseMimeTypes)
         {
            // mime message or mtom implementation
            if (element instanceof MIMEMultipartRelated)
            {
               Map<String, RequestFilter> allFilters = filters;

               // pick the multipart filter matching the soap version
               RequestFilter soapFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.SOAP_1_1);
               // The multipart variant is chosen by whether the SOAP 1.1 filter is already
               // present. This relies on processService adding the version filter first.
               if (allFilters.get(soapFilter.getName()) != null)
               {
                  RequestFilter templateFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.MULTIPART);
                  allFilters.put(templateFilter.getName(), templateFilter);
               }
               else
               {
                  RequestFilter templateFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.MULTIPART_1_2);
                  allFilters.put(templateFilter.getName(), templateFilter);
               }

               List<MIMEPart> mimeParts = ((MIMEMultipartRelated)element).getMIMEParts();
               for (MIMEPart mimeParent : mimeParts)
               {
                  // Loop through the extension elements of the MIME part.  Find mime:content elements,
                  // determine the part, and add the part to the list.
                  List mimeExtElems = mimeParent.getExtensibilityElements();
                  // MIME parts are scanned with parseMimeTypes false, so nested multipart elements
                  // neither add filters again nor recurse further. A nested rpc namespace replaces
                  // the outer one only when present.
                  String rpcParentNamespaceUri = collectSoapParts(mimeExtElems, firstDef, rpc, headerList, message,
                                                                  orderedParts, filters, bindingOperation,
                                                                  false);
                  if (rpcParentNamespaceUri != null)
                     rpcNamespaceUri = rpcParentNamespaceUri;
               }
            }
            else if (element.getElementType().equals(DIME_MESSAGE_QNAME))
            {
               RequestFilter dimeFilter = RequestFilterFactory.createFilter(RequestFilterFactory.RequestFilterType.DIME);
               filters.put(dimeFilter.getName(), dimeFilter);
            }
         }
      }
      return rpcNamespaceUri;
   }

   /**
    * Ensure that the specified element can be found in an XSD
    *
    * @param xsdSchemas    XSD schemas
    * @param element    element name
    */
   private void checkPartElement(List<XSDSchema> xsdSchemas, QName element)
   {
      if (FSXSDUtils.findElementDeclaration (xsdSchemas, element) == null)
         dedupLogger.logWarning("WI_MISSING_PART_ELMT_IN_SCHEMA", element.toString());
   }

   private boolean processInput(Definition firstDef, BindingOperation bindingOperation, boolean rpc,
                                Node operationNode, List<MessageEntry> messageEntries,
                                Map<String, RequestFilter> requestFilters,  List<XSDSchema> xsdSchemas,
                                Map<QName, List<RuntimeOperation.RuntimeOperationData>> operationDataMap,
                                boolean isUpgrade, boolean opMatched)
   {
      BindingInput bindingInput = null;
      Input bindingOpInput;
      Message bindingMsg = null;
      String bindingMsgName;
      Operation opDetails;
      QName opElement;
      RuntimeOperation runtimeOperation = null;

      String soapBindingOperationName = "";
      String soapBindingNamespaceUri = null;
      MessageEntry entry = null;

      FSMessageNode messageNode = null;

      opDetails = bindingOperation.getOperation();
      bindingOpInput = opDetails != null ? opDetails.getInput() : null;
      bindingInput = bindingOperation.getBindingInput();
      if ((bindingOpInput != null) && (bindingInput != null) &&
              checkRequiredExtensions(bindingInput.getExtensibilityElements(), BindingInput.class, firstDef))
      {
         bindingMsg = bindingOpInput.getMessage();
         bindingMsgName =
            bindingMsg == null ? "" : bindingMsg.getQName().getLocalPart();

         // now collect this soap parts within the input element. this operation sets the header list.
         List<Part> orderedParts = new ArrayList<>();
         List<QName> headerList = new ArrayList<>();
         String rpcParentNamespaceUri =
            collectSoapParts(bindingInput.getExtensibilityElements(), firstDef,
                             rpc, headerList, bindingMsg, orderedParts, requestFilters,
                             bindingOperation, true);
         QName[] headers = headerList.toArray(new QName[] {});

         // wrappered messages will have a single part that is an element
         // so use the element name for our runtime operation, but we need
         // to track the schema element, so we add an entry here
         if (rpc)
         {
            // For rpc, the runtime operation is named after the binding operation, in the
            // namespace of the soap body. For example, getQuote with body namespace urn:q gives
            // {urn:q}getQuote with the part names as its parameters.
            soapBindingNamespaceUri = rpcParentNamespaceUri;
            soapBindingOperationName = bindingOperation.getName();
            if (soapBindingOperationName != null && bindingMsg != null)
            {
               entry = new MessageEntry(soapBindingNamespaceUri, soapBindingOperationName, orderedParts);
               List<String> partStrings = partNames(orderedParts);
               QName qname = new QName(soapBindingNamespaceUri, soapBindingOperationName);
               runtimeOperation = new RuntimeOperation(qname, partStrings, true);
            }
         }
         else if (!orderedParts.isEmpty())
         {
            // Use the first (and only) Part for information
            opElement = orderedParts.get(0).getElementName();
            // Document style takes its name from the element of the first ordered part only.
            if (opElement == null)
               dedupLogger.logWarning("WI_MISSING_ELEMENT_REF", new Object[] {"input", bindingOperation.getName()});
            else
            {
               checkPartElement(xsdSchemas, opElement);

               soapBindingOperationName = opElement.getLocalPart();
               soapBindingNamespaceUri = opElement.getNamespaceURI();
               QName qname = new QName(soapBindingNamespaceUri, soapBindingOperationName);
               runtimeOperation =
                       new RuntimeOperation(qname, null, false);
            }
         }

         // Create a runtime operation for message binding purposes
         if (runtimeOperation == null)
         {
            // When nothing could be derived, a runtime operation with an empty local name is still
            // attached.
            QName qname = new QName(soapBindingNamespaceUri,
                                    soapBindingOperationName);
            runtimeOperation =
                  new RuntimeOperation(qname, null, rpc);
         }

         // when upgrading, compare against the operations collected so far;
         // otherwise compare against the operations of the parent node.
         boolean oneWay = false;
         NamespaceManager nsMgr = NamespaceManager.getInstance();
         try
         {
            // Result 0 means a conflict: the operation is rejected before any message node is
            // touched. Result 1 marks it one-way. Result 2 is recorded in operationDataMap during
            // upgrades so that later operations are compared against it.
            int comparison = isUpgrade ?
               RuntimeOperation.compareWithExisting(operationDataMap, runtimeOperation) :
               RuntimeOperation.compareWithExisting(nsMgr.getParent(operationNode), runtimeOperation);
            switch (comparison)
            {
               case 0:
                  // conflicting operation
                  dedupLogger.logWarning("WI_RUNTIME_OP_CONFLICT", runtimeOperation.getQName());
                  return false;
               case 1:
                  oneWay = true;
                  break;
               case 2:
                  // store off in case we need for one-way ops processing
                  if (isUpgrade)
                     RuntimeOperation.updateQNameOpMap(operationDataMap,
                                                       operationNode,  runtimeOperation);
                  break;
               default:
                  break;
            }
         }
         catch (UnboundNodeException ex)
         {
            // An unbound parent only logs a warning. The operation is then kept and treated as not
            // one-way.
            String name = NamespaceManager.getDisplayPath(operationNode);
            name = "parent of " + name;
            dedupLogger.logWarning("WI_UNBOUND_NODE", name);
         }

         // we'll reuse if we're upgrading
         if (isUpgrade && opMatched)
         {
            messageNode = findFirstMessage(operationNode);
            // A reused input message loses its stored buffer, so the bundle saved for it later is
            // built fresh.
            messageNode.setBuffer(null);
            messageNode.setCompressed(false);
         }

         if (messageNode == null)
         {
            messageNode =
                    (FSMessageNode)createChild(NodeType.FS_MESSAGE_NODE,
                                               bindingMsgName, operationNode);
            if (messageNode != null)
            {
               // input message
               messageNode.setMessageType(0);
               messageNode.setReadOnly(true);
            }
         }

         if (messageNode != null)
         {
            messageNode.setRuntimeOperation(runtimeOperation);
            messageNode.setHeaders(headers);
            // Message entries, which drive message schema generation, are recorded only for rpc
            // operations.
            if (runtimeOperation.isRpc() && messageEntries != null)
            {
               if (entry != null)
               {
                  messageEntries.add(entry);
                  entry.setMessageNode(messageNode);
                  entry.setOneWay(oneWay);
               }
            }
         }

         // when upgrading we'll save at the end
         if (!isUpgrade || !rpc)
            saveNode (messageNode);
      }
      // An operation with no input, or whose binding input is absent, returns false and is
      // therefore deleted by processBinding.
      return messageNode != null;
   }

   private List<String> partNames(List<Part> parts)
   {
      List<String> names = new ArrayList<>();

      for (Part part : parts)
      {
         names.add(part.getName());
      }

      return names;
   }


   private boolean processOutput(Definition firstDef, BindingOperation bindingOperation, boolean rpc,
                                 Node operationNode,  List<MessageEntry> messageEntries,
                                 Map<String, RequestFilter> requestFilters, List<XSDSchema> xsdSchemas,
                                 boolean isUpgrade, boolean opMatched)
   {
      BindingOutput bindingOutput = null;
      Output bindingOpOutput;
      Operation opDetails;
      Message bindingMsg = null;
      String bindingMsgName;
      String soapBindingOperationName = "";
      String soapBindingNamespaceUri = null;
      QName opElement;
      FSMessageNode messageNode = null;
      MessageEntry entry = null;

      opDetails = bindingOperation.getOperation();
      bindingOpOutput =
         opDetails != null ? opDetails.getOutput() : null;
      bindingOutput = bindingOperation.getBindingOutput();
      if ((bindingOpOutput != null) && (bindingOutput != null) &&
          checkRequiredExtensions(bindingOutput.getExtensibilityElements(), BindingOutput.class, firstDef))
      {
         bindingMsg = bindingOpOutput.getMessage();
         bindingMsgName =
            bindingMsg == null ? "" : bindingMsg.getQName().getLocalPart();
         // now collect this soap parts within the output element. this operation sets the header list.
         List<Part> orderedParts = new ArrayList<>();
         List<QName> headerList = new ArrayList<>();
         String rpcParentNamespaceUri =
            collectSoapParts(bindingOutput.getExtensibilityElements(), firstDef,
                             rpc, headerList, bindingMsg, orderedParts, requestFilters,
                             bindingOperation, true);
         QName[] headers = headerList.toArray(new QName[] {});

         // wrappered messages will have a single part that is an element
         // so use the element name for our runtime operation, but we need
         // to track the schema element, so we add an entry here
         if (rpc)
         {
            soapBindingNamespaceUri = rpcParentNamespaceUri;
            soapBindingOperationName = bindingOperation.getName();
            if (soapBindingOperationName != null)
            {
               // An rpc response element is named after the operation with "Response" appended,
               // for example getQuote gives getQuoteResponse.
               soapBindingOperationName = soapBindingOperationName + "Response";
            }
            if (soapBindingOperationName != null && bindingMsg != null)
            {
               entry = new MessageEntry(soapBindingNamespaceUri, soapBindingOperationName, orderedParts);
            }
         }
         else if (!orderedParts.isEmpty())
         {
            // Use the first (and only) Part for information
            opElement = orderedParts.get(0).getElementName();
            if (opElement == null)
               dedupLogger.logWarning("WI_MISSING_ELEMENT_REF", new Object[] {"output", bindingOperation.getName()});
            else
            {
               checkPartElement(xsdSchemas, opElement);

               soapBindingOperationName = opElement.getLocalPart();
               soapBindingNamespaceUri = opElement.getNamespaceURI();
            }
         }

         if (isUpgrade && opMatched)
         {
            // Despite its name, this returns the first output message (type 1).
            messageNode = findSecondMessage(operationNode);
            if (messageNode != null)
            {
               messageNode.setBuffer(null);
               messageNode.setCompressed(false);
            }
         }

         if (messageNode == null)
         {
            messageNode =
                (FSMessageNode)createChild(NodeType.FS_MESSAGE_NODE,
                                           bindingMsgName, operationNode);
            if (messageNode != null)
            {
               // output message
               messageNode.setMessageType(1);
               messageNode.setReadOnly(true);
            }
         }

         if (messageNode != null)
         {
            QName qname = new QName(soapBindingNamespaceUri, soapBindingOperationName);
            RuntimeOperation runtimeOperation =
                  new RuntimeOperation(qname, null, rpc);
            messageNode.setRuntimeOperation(runtimeOperation);
            messageNode.setHeaders(headers);
            if (runtimeOperation.isRpc() && messageEntries != null)
            {
               if (entry != null)
               {
                  messageEntries.add(entry);
                  entry.setMessageNode(messageNode);
               }
            }

            // when upgrading we'll save at the end
            if (!isUpgrade || !rpc)
               saveNode (messageNode);
         }
      }
      // False means the operation has no output message node, which processBinding treats as
      // one-way.
      return messageNode != null;
   }

   private void processFaults(Definition firstDef, BindingOperation bindingOperation,
                              Node operationNode, Map<String, Node> faultNodeMap,
                              List<XSDSchema> xsdSchemas)
   {
      Collection<BindingFault> bindingFaults;
      BindingFault bindingFault;
      Fault opFault;
      Operation opDetails;
      Message faultMsg;
      String faultMsgName;
      Part faultPart;
      FSMessageNode messageNode;
      QName opElement;
      Iterator it;

      opDetails = bindingOperation.getOperation();
      if (opDetails != null)
      {
         bindingFaults =
            bindingOperation.getBindingFaults().values();
         for (BindingFault value : bindingFaults)
         {
            bindingFault = value;
            opFault = opDetails.getFault(bindingFault.getName());
            faultMsg = opFault == null ? null : opFault.getMessage();
            faultMsgName =
               faultMsg == null ? "" : faultMsg.getQName().getLocalPart();
            String operationName = "";
            String namespace = null;

            if (!checkRequiredExtensions(bindingFault.getExtensibilityElements(), BindingFault.class, firstDef))
               continue;

            if (faultMsg != null)
            {
               // Use the first (and only) Part for information
               faultPart = null;
               // Only the first part of a fault message is used.
               it = faultMsg.getParts().values().iterator();
               if (it.hasNext())
                  faultPart = (Part)it.next();
               if (faultPart != null)
               {
                  opElement = faultPart.getElementName();
                  if (opElement == null)
                     dedupLogger.logWarning("WI_MISSING_ELEMENT_REF", new Object[] {"fault", bindingOperation.getName()});
                  else
                  {
                     checkPartElement(xsdSchemas, opElement);

                     operationName = opElement.getLocalPart();
                     namespace = opElement.getNamespaceURI();
                  }
               }
            }

            // Faults are matched by the local name of their message. A fault without a message
            // uses "".
            messageNode = (FSMessageNode)faultNodeMap.get(faultMsgName);
            if (messageNode == null)
            {
               messageNode =
                  (FSMessageNode)createChild(NodeType.FS_MESSAGE_NODE,
                                             faultMsgName, operationNode);
               if (messageNode != null)
               {
                  // fault message
                  messageNode.setMessageType(2);
                  messageNode.setReadOnly(true);
               }
            }

            if (messageNode != null)
            {
               QName qname = new QName(namespace, operationName);
               messageNode.setRuntimeOperation(new RuntimeOperation(qname, null));
               saveNode((Node)messageNode);
            }
            // A handled fault is removed from the map so that processBinding deletes only faults
            // this operation no longer has.
            faultNodeMap.remove(faultMsgName);
         }
      }
   }

   public void setHttpResult(HttpResult httpResult)

   {
      this.httpResult = httpResult;
   }

   public HttpResult getHttpResult()
   {
      return httpResult;
   }

   /**
    * Returns true if one-way operations are detected.
    *
    * @param messageEntries list of all processed operations
    * @return true if one of them is oneway
    */
   private boolean hasOneWayOperation(List<MessageEntry> messageEntries)
   {
      for (MessageEntry entry : messageEntries)
      {
         if (entry.isOneWay())
            return true;
      }

      return false;
   }

   private void removeNodes(Map<String, Node> nameNodeMap)
   {
      NamespaceManager nsMgr = NamespaceManager.getInstance();
      for (String key : nameNodeMap.keySet())
      {
         Node node = nameNodeMap.get(key);
         try
         {
            // A failed removal is logged and the remaining nodes are still removed.
            nsMgr.removeNodeWithLogging(node.getId(), node.getType());
         }
         catch (Exception e)
         {
            dedupLogger.logWarning("WI_REMOVE_NODE_FAILED", NamespaceManager.getDisplayPath(node), e);
         }
      }
   }

   private void removeOperationNodes(Map<String, Map<String, Node>> nameOperMap)
   {
      for (String key : nameOperMap.keySet())
      {
         Map<String, Node> namedMap = nameOperMap.get(key);
         removeNodes (namedMap);
      }
   }

    /**
     * Method to lookup a node in the namespace and unwrap it in case its a virtual repository node.
     *
     * @param nodeId id to lookup in repository
     * @return found node instance or null if not found in repository
     */
   private Node findNode(Integer nodeId)
   {
      Node foundNode = null;
      try
      {
         foundNode = unwrapNode(NamespaceManager.getInstance().getNodeById(nodeId));
      }
      catch (Exception ex)
      {
         dedupLogger.logWarning("WI_CREATE_NODE_FAILED", nodeId.toString(), ex);
      }
      return foundNode;
   }

   private void removeNodeChecked(String newPath, Integer nodeId, NodeType nodeType)
   {
      try
      {
         NamespaceManager.getInstance().removeNode(nodeId, nodeType);
      }
      catch (Exception ex)
      {
         dedupLogger.logWarning("WI_CREATE_NODE_FAILED", newPath, ex);
      }
   }

   /**
    *
    * @param node node to use from virtual repository
    * @return same or different node
    */
   private Node unwrapNode(Node node)
   {
      Node returnValue = node;

      if (returnValue != null)
         returnValue = NamespaceManager.cloneManagedNode(returnValue, false);

      return returnValue;
   }

   /**
    *
    * @param path path of wsdl import
    * @param nodeType type of the project node
    * @return the found node or null
    */
   private Node findNodeByPath(String path, NodeType nodeType)
   {
      return unwrapNode(NamespaceManager.getInstance().findProjectNode(path, nodeType));
   }

   private Node findChild(Node parentNode, String nodeName)
   {
      Node foundNode = null;

      try
      {
         foundNode = NamespaceManager.getInstance().findChildByName(parentNode, nodeName);
      }
      catch (Exception ex)
      {
         dedupLogger.logWarning("WI_GET_CHILDREN_FAILED", NamespaceManager.getDisplayPath(parentNode), ex);
      }

      return unwrapNode(foundNode);
   }

   private Node[] listChildren(Node parentNode)
   {
      Node[] returnValue = new Node[] {};
      List<Node> childNodes = new ArrayList<>();

      try
      {
         for (Node node : NamespaceManager.getInstance().getChildNodes(parentNode))
            childNodes.add (unwrapNode(node));

         returnValue = childNodes.toArray(new Node[]{});
      }
      catch (Exception ex)
      {
         dedupLogger.logWarning("WI_GET_CHILDREN_FAILED", NamespaceManager.getDisplayPath(parentNode), ex);
      }

      return returnValue;
   }

    /**
     * Method to create a new child node in the namespace with a unique name.
     *
     * @param nodeType     node type to create
     * @param displayName  final node name minus any duplicate suffix
     * @param parentNode   parent node
     * @return created node or null
     */
   private Node createChild(NodeType nodeType, String displayName, Node parentNode)
   {
      Node newNode = null;

      // Returns null when the parent is null, cannot hold children, or creation fails. Callers
      // check for null and skip the rest.
      if (parentNode != null && parentNode.canHaveChildren())
      {
         NamespaceManager nsMgr = NamespaceManager.getInstance();
         String uniqueName = null;

         try
         {
            // The node is created under a unique name, then its display name is set back to the
            // requested one. Siblings can therefore share a display name even though their stored
            // names differ.
            uniqueName = nsMgr.uniqueName(displayName, parentNode);
            newNode = nsMgr.createNode(uniqueName, nodeType, parentNode.getId());
         }
         catch (Exception ex)
         {
            dedupLogger.logWarning("WI_CREATE_NODE_FAILED", uniqueName, ex);
         }

         if (newNode != null)
         {
            try
            {
               // ValidationException is rethrown unchecked, since the name was just accepted for
               // the unique form.
               newNode.setDisplayName(displayName);
            }
            //should never happen
            catch (ValidationException e)
            {
               throw new IllegalArgumentException(e.getMessage());
            }
         }
      }
      // unwrap the node else if virtual repository will just return the provided node
      return unwrapNode(newNode);
   }

   private void saveNode(Node node)
   {
      try
      {
         // Save failures are logged and never propagate, so a partly saved tree is possible.
         NamespaceManager.getInstance().persistNode(unwrapNode(node));
      }
      catch (Exception ex)
      {
         dedupLogger.logWarning("WI_SAVE_NODE_FAILED", NamespaceManager.getDisplayPath(node), ex);
      }
   }

   /**
    * Return list of message nodes of the indicated type.
    *
    * @param folderNode   parent node
    * @param messageType  type of message - input, output, fault, etc.
    * @return array list of all message types of a given type
    */
   public FSMessageNode[] getMessageNodes(Node folderNode, int messageType)
   {
      // Searching the children of this node, find all of its
      // messages
      FSMessageNode nodes[];
      FSMessageNode messageNode;
      LinkedList<FSMessageNode> messageNodes;

      messageNodes = new LinkedList<>();
      Node[] childNodes = listChildren(folderNode);

      for (Node childNode : childNodes)
      {
         if (childNode instanceof FSMessageNode)
         {
            messageNodes.add((FSMessageNode)childNode);
         }
      }

      ListIterator<FSMessageNode> li = messageNodes.listIterator();
      while (li.hasNext())
      {
         messageNode = li.next();
         // Message nodes are kept only when both their node type and their message type match.
         if (messageNode.getType() != NodeType.FS_MESSAGE_NODE ||
             messageNode.getMessageType() != messageType)
         {
            li.remove();
         }
      }
      nodes = messageNodes.toArray(new FSMessageNode[] {});

      return nodes;
   }

    /**
     * Method to return the first input message child.
     *
     * @param folderNode node make path
     * @return first input message child
     */
   private FSMessageNode findFirstMessage(Node folderNode)
   {
      FSMessageNode messageNode, nodes[];
      messageNode = null;
      nodes = getMessageNodes(folderNode, 0);
      if (nodes.length > 0)
         messageNode = nodes[0];
      return messageNode;
   }

    /**
     * Method to return the first output message child.
     *
     * @param folderNode node make path
     * @return first output message child
     */
   private FSMessageNode findSecondMessage(Node folderNode)
   {
      FSMessageNode messageNode, nodes[];
      messageNode = null;
      nodes = getMessageNodes(folderNode, 1);
      if (nodes.length > 0)
         messageNode = nodes[0];
      return messageNode;
   }

   /**
    * Partition all the children with a given type by name.
    *
    * @param parentNode   parent
    * @param desiredNodeType type of child to find
    * @return map of all children matching type indexed by name
    */
   private Map<String, Node> mapChildrenByName(Node parentNode, NodeType desiredNodeType)
   {
      Map<String, Node> nodeMap = new HashMap<>();
      Node[] childNodes = listChildren(parentNode);

      for (Node node : childNodes)
      {
         // With several children of one display name, only the last one listed is kept. The others
         // are neither matched nor removed.
         if (node.getType() == desiredNodeType)
            nodeMap.put(node.getDisplayName(), node);
      }

      return nodeMap;
   }

   /**
    * Get all the fault messages and index them by display name.
    *
    * @param operationNode root node
    * @return map containing named faults
    */
   private Map<String, Node> mapFaultsByName(Node operationNode)
   {
      Map<String, Node> nodeMap = new HashMap<>();
      FSMessageNode[] nodes;

      nodes = getMessageNodes(operationNode, 2);

      for (FSMessageNode faultNode : nodes)
      {
         String key = faultNode.getDisplayName();
         nodeMap.put(key, faultNode);
      }

      return nodeMap;
   }

   /**
    * Get all the operations within a virtual directory node and partition them based on
    * their first message node.
    *
    * @param parentNode    parent
    * @return map of operation display name to map of first input message name to operation node
    */
   private Map<String, Map<String, Node>> mapOperationsByName(FSVirtualDirectoryNode parentNode)
   {
      Map<String, Map<String, Node>> nodeMap = new HashMap<>();
      Node[] childNodes = listChildren(parentNode);
      for (Node node : childNodes)
      {
         if (node.getType() == NodeType.FS_OPERATION_NODE)
         {
            FSOperationNode curNode = (FSOperationNode) node;
            String opMsgKey = curNode.getDisplayName();
            // partition on the display name first
            Map<String, Node> tmpNodeMap = nodeMap.computeIfAbsent(opMsgKey, k -> new HashMap<>());
            // operations sharing a name are told apart by their input message
            String firstMsgName = findFirstMessage(curNode).getDisplayName();
            // Operations sharing a display name are told apart by the display name of their first
            // input message.
            tmpNodeMap.put(firstMsgName,curNode);
         }
      }

      return nodeMap;
   }

   /**
    * Given a list of values check for required elements that are not supported
    * and log them.  DIME elements and the top level schema element are skipped.
    *
    * @param extensibilities list of values
    * @param parentClass     class of requestor
    * @param definition      top level wsdl def
    * @return always true; unsupported required elements are only logged
    */
   private boolean checkRequiredExtensions(List<ExtensibilityElement> extensibilities, Class<?> parentClass, Definition definition)
   {
      boolean retVal = true;

      // unsupported required extensions are not an error, they are only reported
      ExtensionRegistry extensionRegistry = definition.getExtensionRegistry();
      Set allowableExtensions = extensionRegistry.getAllowableExtensions(parentClass);

      for (ExtensibilityElement extensibilityElement : extensibilities)
      {
         // Only elements marked required are checked. DIME is tolerated only on binding input or
         // output, and the schema element only inside types.
         if (Boolean.TRUE.equals(extensibilityElement.getRequired()))
         {
            QName elementName = extensibilityElement.getElementType();
            // only ignore dime tags and the exact top level schema element
            boolean isDime = elementName.equals(DIME_MESSAGE_QNAME) &&
                             (DeepObjects.sameClass(parentClass, BindingInput.class) || DeepObjects.sameClass(parentClass, BindingOutput.class));
            boolean isTypes = elementName.equals(SCHEMA_QNAME) && DeepObjects.sameClass(parentClass, Types.class);
            // one more check for any valid extension that we support
            boolean isExtension = allowableExtensions != null && allowableExtensions.contains(elementName);

            if (!isDime && !isTypes && !isExtension)
               dedupLogger.logWarning("WI_REQUIRED_EXT", elementName);
         }
      }

      return retVal;
   }

   /**
    * Save off schemas and associate them with a folder used as a parent to the
    * schema nodes.
    *
    * @param node        parent
    * @param wsdlfiles   contains a map of the wsdls imported besides the project wsdl
    * @param schemas     contains a chunk of all schemas imported during update
    * @param overrideSchemas  updated schemas based on duplicate namespaces
    */
   private void saveWsdlProject(Node node, List<WsdlFile> wsdlfiles, List<Schema> schemas, List<Schema> overrideSchemas)
   {

      try
      {
         WsdlInfo wsdlInfo = new WsdlInfo(wsdlfiles, schemas);
         WsdlInfo[] infos = new WsdlInfo[] {wsdlInfo};
         wsdlInfo.setSchemaOverrides(overrideSchemas);

         // Only project and message nodes store a bundle, and any other node is left untouched.
         // Each save replaces the bundle with a single entry.
         if (node instanceof FSWsdlProjectNode)
            NodeTypes.setCompressedBuffer((FSWsdlProjectNode)node, WsdlInfo.toXml(infos));
         else if (node instanceof FSMessageNode)
            NodeTypes.setCompressedBuffer((FSMessageNode)node, WsdlInfo.toXml(infos));
      }
      catch (WsdlInfoException wie)
      {
         dedupLogger.logWarning("WI_SAVE_PROJECT_FAILED", node.getDisplayName(), wie);
      }

   }

    /**
     * Capture the content of zip file into a local variable for further processing.
     * Entries ending in .wsdl are kept only if they parse as WSDL.
     *
     * @param zipContent   read in zip file
     * @throws IOException on read/write error
     */
   public final void extractZip(byte[] zipContent) throws IOException
   {
      Map<String, byte[]> entries = new LinkedHashMap<>();

      // Directory entries are skipped. The collected map replaces zipEntries only after the whole
      // archive was read, so a read error keeps the previous entries.
      try(ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(zipContent)))
      {
         ZipEntry zipEntry;

         while ((zipEntry = zipInput.getNextEntry()) != null)
         {
            if (!zipEntry.isDirectory())
            {
               byte[] entryContent;
               String zipName = zipEntry.getName();

               // content processing
               try(ByteArrayOutputStream entryOut = new ByteArrayOutputStream())
               {
                  StreamUtils.copy(zipInput, entryOut);
                  entryContent = entryOut.toByteArray();
               }

               // content evaluation
               if (zipName.toLowerCase().endsWith(".wsdl"))
               {
                  try
                  {
                     // A .wsdl entry, matched case-insensitively, is kept only if it parses
                     // without imports. Every other file is kept unchanged.
                     readDefinitionNoImports(zipName, entryContent);
                     entries.put(zipName, entryContent);
                  }
                  catch (javax.wsdl.WSDLException e)
                  {
                     //ignore non-wsdls
                  }
               }
               else
               {
                  entries.put(zipName, entryContent);
               }
            }
         }
      }

      zipEntries = entries;
   }

   /**
    * Return the names of the cached zip entries.  Only the wsdl files are
    * returned unless the current source is something other than a wsdl file.
    *
    * @return names of the entries
    */
   public List<String> listWsdlNames()
   {
      List<String> nameList = new ArrayList<>();
      String uri = getBaseUri();
      // when the source is not a wsdl file, send back every entry
      boolean includeAll = uri != null && !uri.toLowerCase().endsWith(".wsdl");

      for (String name : zipEntries.keySet())
      {
         if (includeAll || name.toLowerCase().endsWith(".wsdl"))
            nameList.add(name);
      }

      return nameList;
   }

    /**
     * Find the content of the first zip entry whose file name matches the
     * file name of the given path.
     *
     * @param path     path in the real file system
     * @param remove   whether to disassociate backing schema from zip cache (post loading done)
     *
     * @return byte array with any content
     */
   public byte[] getZipEntry(String path, boolean remove)
   {
      byte[] entryContent = null;

      if (!zipEntries.isEmpty())
      {
         File file = new File(path);
         String fileName = file.getName();

         for (String name : zipEntries.keySet())
         {
            // Entries are matched by their last path segment only. For "a/x.xsd" and "b/x.xsd",
            // the first in archive order is returned.
            if (new File(name).getName().equals(fileName))
            {
               entryContent = zipEntries.get(name);

               // With remove set, the entry is dropped once used, so a later lookup of the same
               // file name can find another entry of that name.
               if (remove && entryContent != null)
                  zipEntries.remove(name);
               break;
            }
         }
      }

      return entryContent;
   }

    /**
     * Thrown when loading the schemas of a WSDL is canceled.
     */
   private static final class CancelException extends Exception
   {
      private static final long serialVersionUID = 1L;

      CancelException()
      {
      }
   }

   /**
    * The message a WSDLException was made with, without the fault code and location that
    * WSDLException.getMessage() puts in front of it.
    */
   private static String rawMessage(WSDLException wsdle)
   {
      String message = wsdle.getMessage();
      String prefix = wsdle.getFaultCode()
            + (wsdle.getLocation() == null ? "" : ": " + wsdle.getLocation()) + ": ";

      if (message == null || !message.startsWith(prefix))
         return null;

      return message.substring(prefix.length());
   }

   private final class WsdlErrorReporter implements WSDLErrorHandler
   {
      public void error(WSDLException wsdle)
      {
         // The detailed message is used only for INVALID_WSDL faults that carry both a message and
         // a location.
         if (Objects.equals(wsdle.getFaultCode(), "INVALID_WSDL")
                 && rawMessage(wsdle) != null && wsdle.getLocation() != null)
            dedupLogger.logWarning("WI_WSDL_ERROR_EX", new Object[] {rawMessage(wsdle), wsdle.getLocation()});
         else
            dedupLogger.logWarning("WI_WSDL_ERROR", wsdle);
      }
   }

   Object getLock()
   {
      return lock;
   }

   String getWsdlSource()
   {
      return baseUri;
   }

   void setBaseUri(String baseUri)
   {
      this.baseUri = baseUri;
   }

   void setWsdlBytes(byte[] wsdlBytes)
   {
      this.wsdlBytes = wsdlBytes;
   }

   byte[] getWsdlBytes()
   {
      return wsdlBytes;
   }

   void setWorking(boolean working)
   {
      this.working = working;
   }


   void logWsdlException(WSDLException wsdle)
   {
      Throwable target = wsdle.getTargetException();
      // A wrapped IllegalArgumentException with message "canceled" marks a cancel and is not
      // logged.
      if (target instanceof IllegalArgumentException &&
          target.getMessage().equals("canceled"))
         return;
         
      if (Objects.equals(wsdle.getFaultCode(), "INVALID_WSDL")
              && rawMessage(wsdle) != null && wsdle.getLocation() != null)
         dedupLogger.logSevere("WI_INVALID_WSDL_EX", new Object[] { rawMessage(wsdle), wsdle.getLocation()}, wsdle);
      else
         dedupLogger.logSevere("WI_INVALID_WSDL", wsdle);
      
   }
}
