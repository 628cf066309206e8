/*
 * Runs a multi-step wizard that creates documents, with the step chosen by the Struts mapping
 * parameter. The source step gets content from an uploaded file, a URL, a sample built from a WSDL
 * message, or pasted text. It writes that content to a temp file and puts the file's path on the
 * form, and the later save step reads the bytes back from that path. Zip content becomes one
 * document per archive entry; any other content becomes one named document added through
 * TaskListManager. A separate step returns a WSDL project's node tree as JSON for the dependent
 * dropdowns.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.mime.ByteArrayContent;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.schema.XsdElementTreeBuilder;
import com.ralreza.server.process.schema.FSXSDBaseElement;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.wsdl.WsdlMessage;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.Pair;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.ZipEntryProcessor;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.DocumentForm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.codehaus.jackson.map.ObjectMapper;

public class DocumentActionNew extends Action {

   /**
    * These values are compared against the form's source type in every switch below, so the form
    * must send exactly these strings.
    */
   private static final String FILE_SOURCE = "file";
   private static final String URL_SOURCE = "url";
   private static final String WSDL_SOURCE = "wsdl";
   private static final String PASTE_SOURCE = "paste";
   /**
    * saveSource creates temp files with this prefix and suffix, and getTempDocumentFile accepts
    * only names that have both, so the save step reads back only files the source step wrote.
    */
   private static final String TEMP_DOCUMENT_PREFIX = "tempSentryDocument";
   private static final String TEMP_DOCUMENT_SUFFIX = ".tmp";

   /* (non-Javadoc)
    * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
      // One errors object collects messages for the whole request, and findForward at the end uses
      // it to choose the forward.
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      DocumentForm documentForm = (DocumentForm) form;
      String param = mapping.getParameter();
 
      if ("new".equals(param) || "populateType".equals(param)) {
         populateType(documentForm);
      } else if ("saveType".equals(param) || "populateSource".equals(param)) {																								
         // Save Type, Populate Source 
         populateSource(documentForm);
      } else if ("saveSource".equals(param)) {
         // saveSource runs first, so populateName can fill a blank name from the source that was
         // just read.
         saveSource(documentForm, errors);
         populateName(documentForm);
      } else if ("populateName".equals(param)) {
         populateName(documentForm);
      } else if ("saveDocument".equals(param)) {
         saveDocument(documentForm, errors);

      } else if ("populateWsdl".equals(param)) {
    	  // The WSDL tree is streamed straight to the browser as UTF-8 JSON, and returning null
    	  // tells Struts not to forward to a page.
    	  String policies = populateWsdlProjectDropdown(request);
          byte[] bytes = StringUtils.getUtf8Bytes(policies);

          WebUtils.streamToBrowser(bytes, response, errors, null);
          return null;
       } 
      return WebUtils.findForward(request, mapping, errors);
   }

   /**
    * Fills the name only when the user left it blank. A file source gives the upload's file name,
    * a URL gives its last path segment, and a WSDL message gives its display name. Pasted content
    * leaves the name blank, so the save step asks for it. The switch needs a non-null source type.
    */
   private void populateName(DocumentForm form) {
      if (StringUtils.isEmpty(form.getName())) {
         switch (form.getSourceType()) {
         case FILE_SOURCE:
            FormFile sampleXml = form.getSampleXml();
            if (sampleXml != null) {
               form.setName(sampleXml.getFileName());
            }
            break;

         case URL_SOURCE:
            String url = form.getUrl();
            if (url != null) {
               form.setName(getName(url));
            }
            break;

         case WSDL_SOURCE:
            Integer messageId = form.getWsdlMessageId();
            FSMessageNode wsdlMessage = (FSMessageNode) NamespaceManager.getInstance().getNodeById(messageId, true);
            if (wsdlMessage != null) {
               form.setName(wsdlMessage.getDisplayName());
            }
            break;

         case PASTE_SOURCE:
         }
      }
   }

   /**
    * Reads back the content that saveSource stored, then adds either every zip entry or one
    * document under the form's name. The temp file is deleted only when the whole save recorded no
    * errors.
    */
   private void saveDocument(DocumentForm form, ActionErrors errors) {
      String name = form.getName();

      TaskListManager taskListManager = TaskListManager.getInstance();
      List labels = WebUtils.getLabelList(form.getLabels());

      Document document = new Document();
      byte[] bytes = null;

      String documentPath = form.getDocumentPath();
      File documentFile = null;
      // The path comes from the form, so it is used only if getTempDocumentFile confirms it names
      // a file in the temp directory.
      if (!StringUtils.isEmpty(documentPath)) {
         documentFile = getTempDocumentFile(documentPath);
         if (documentFile != null) {
            try {
               bytes = FileUtils2.readBytes(documentFile);
            } catch (IOException e) {
               errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("document.contentNotFound"));
            }
         }
      }

      if (bytes != null) {
         document.setDocument(bytes);
      } else {
         errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("document.contentNotFound"));
      }

      // isZip returns false for null bytes, so missing content takes the single-document path,
      // where the error already recorded stops the add.
      if (isZip(bytes)) {
         try {
            importDocuments(bytes, labels);
         } catch (IOException e) {
            WebUtils.addError(errors, e);
         }
      } else {
         try {
            if (StringUtils.isEmpty(name)) {
               errors.add("name", new ActionMessage("common.error.required"));
            }
            // A name that already exists is rejected, so an existing document is never
            // overwritten.
            if (taskListManager.getDocument(name) != null) {
               errors.add("name", new ActionMessage("DOCUMENT_NAME_EXISTS"));
            }
            // setReferenceName may throw ValidationException, which the catch below reports as
            // invalid characters.
            if (errors.isEmpty()) {
               document.setReferenceName(name);
               document.setDisplayName(name);
            }
         } catch (ValidationException e) {
            errors.add("name", new ActionMessage("common.error.invalidChars"));
         }

         try {
            document.setLabels(labels);
         } catch (ValidationException e) {
            WebUtils.addError(errors, "labels", e);
         }

         if (errors.isEmpty()) {
            try {
               // The existence check runs again just before adding, and a document found at this
               // point is skipped without an error.
               if (taskListManager.getDocument(document.getReferenceName()) == null) {
                  taskListManager.addDocument(document);
               }
            } catch (ManagerException e) {
               WebUtils.addError(errors, e);
            }
         }
      }

      // When errors remain, the file stays on disk, so the same document path still works if the
      // user submits again.
      if (errors.isEmpty() && documentFile != null) {
         try {
            Files.deleteIfExists(documentFile.toPath());
         } catch (IOException e) {
         }
      }

     
   }

   /**
    * Returns the temp file written by saveSource for the given path, or null if the path
    * does not name such a file in the temp directory.
    */
   private static File getTempDocumentFile(String documentPath) {
      try {
         // Both paths are made absolute and normalized, so segments such as ".." are resolved
         // before the parent is compared. For example, with a temp directory of /tmp,
         // "/tmp/tempSentryDocument5.tmp" is accepted, while "/tmp/sub/tempSentryDocument5.tmp"
         // has parent /tmp/sub and returns null.
         Path tempDir = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
         Path path = Paths.get(documentPath).toAbsolutePath().normalize();
         Path fileName = path.getFileName();
         if (fileName == null || !tempDir.equals(path.getParent())) {
            return null;
         }
         String name = fileName.toString();
         if (!name.startsWith(TEMP_DOCUMENT_PREFIX) || !name.endsWith(TEMP_DOCUMENT_SUFFIX)) {
            return null;
         }
         return path.toFile();
      } catch (RuntimeException e) {
         return null;
      }
   }

   /**
    * Detects a zip from the bytes' content, not from a file name. Null bytes or a failed detection
    * both give false.
    */
   private boolean isZip(byte[] bytes) {
      boolean zip = false;
      if (bytes != null) {
         try {
            zip = "application/zip".equals(ContentTypeUtils.detectContentType(new ByteArrayContent(bytes)));
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return zip;
   }

   private void populateType(DocumentForm form) {
      // The emptyWsdl flag tells the page that no WSDL project exists to choose from.
      form.setEmptyWsdl(NamespaceManager.getInstance().getWsdlProjectNodes(true).isEmpty());
      if (StringUtils.isEmpty(form.getSourceType())) {
         // When no source type was chosen, pasted text is the default.
         form.setSourceType(PASTE_SOURCE);
      }
   }

   /**
    * Each source type fills bytes or records a field error. The bytes are written to a temp file
    * only when no error was recorded, and the save step later reads them back from that file.
    */
   private void saveSource(DocumentForm form, ActionErrors errors) {
      byte[] bytes = null;
      switch (form.getSourceType()) {
      case FILE_SOURCE:
         FormFile sampleXml = form.getSampleXml();

         // An upload with an empty file name counts as no file chosen.
         if (StringUtils.isEmpty(sampleXml.getFileName())) {
            errors.add("sampleXml", new ActionMessage("common.error.required"));
         } else {
            bytes = AbstractTaskAction.readDocument(sampleXml, errors);
         }
         break;

      case URL_SOURCE:
         String url = form.getUrl();
         if (StringUtils.isEmpty(url)) {
            errors.add("url", new ActionMessage("common.error.required"));
         } else {
            bytes = WebUtils.getBytesFromURL(url, errors);
         }
         break;

      case WSDL_SOURCE:
         NamespaceManager namespaceMgr = NamespaceManager.getInstance();
         Integer messageId = form.getWsdlMessageId();
         Integer domainId = form.getWsdlId();
         FSMessageNode message = (FSMessageNode) namespaceMgr.getNodeById(messageId, true);
         // No error is recorded here; if the sample cannot be built, createDocumentFromWsdl
         // returns an empty array, and that is what gets stored.
         bytes = createDocumentFromWsdl(message, domainId);

         break;

      case PASTE_SOURCE:
      default:
         String paste = form.getPaste();

         if (StringUtils.isEmpty(paste)) {
            errors.add("paste", new ActionMessage("common.error.required"));
         } else if (paste.length() > NamespaceManager.MAX_SIZE_BYTES) {
            errors.add("paste", new ActionMessage("common.error.tooLarge", Float.valueOf(NamespaceManager.MAX_SIZE_BYTES / 1048576)));
         } else {
            bytes = StringUtils.getUtf8Bytes(paste);
         }
      }

      // The zip flag is set even when errors were recorded; with null bytes it is false.
      form.setZip(isZip(bytes));
      
      // Keep the content in a temp file until the document is saved
      if (errors.isEmpty()) {
         try {
            // createTempFile puts the file in the java.io.tmpdir directory, the same directory
            // getTempDocumentFile checks, and uses the required prefix and suffix.
            File file = File.createTempFile(TEMP_DOCUMENT_PREFIX, TEMP_DOCUMENT_SUFFIX);
            FileUtils.writeByteArrayToFile(file, bytes);
            form.setDocumentPath(file.getPath());
         } catch (Exception e) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("document.couldNotBeSaved"));
         }
      }
   }

   /**
    * Adds one document per file entry of the zip archive.
    */
   private void importDocuments(final byte[] bytes, final List<String> labels) throws IOException {
      // Skips directory entries. Each file entry is named from the last segment of its entry path
      // and read fully from the entry stream. A ManagerException or ValidationException on one
      // entry is printed, and the remaining entries are still processed.
      final TaskListManager taskListManager = TaskListManager.getInstance();

      ZipEntryProcessor.forEachEntry(new ByteArrayInputStream(bytes), (e, is) -> {
         if (!e.isDirectory()) {
            Document document = new Document();
            try {
               document.setLabels(labels);

               String name = convertName(e.getName());
               // generateNameFrom derives a name for the Document class from the entry's file name
               // before setNames tries it.
               setNames(document, ManagedObjectSupport.generateNameFrom(Document.class, name));

               document.setDocument(StreamUtils.readAll(is));
               taskListManager.addDocument(document);
            } catch (ManagerException | ValidationException ex) {
               ex.printStackTrace();
            }
         }
      });
   }
   
   /**
    * Tries the suggested name first. If the document rejects it, a name generated for the Document
    * class is used instead, and a ValidationException from that second attempt reaches the caller.
    */
   private void setNames(Document document, String suggestedName) throws ManagerException, ValidationException {
      try {
         String name = suggestedName;
         document.setReferenceName(name);
         document.setDisplayName(name);
      } catch (ValidationException e) {
         // fall back to a generated name
         String name = ManagedObjectSupport.generateName(Document.class);
         document.setReferenceName(name);
         document.setDisplayName(name);
      }
   }

   /**
    * Keeps only the last segment of an entry path; for example, "docs/a/b.xml" gives "b.xml".
    */
   private String convertName(String name) {
      Path path = Paths.get(name);
      return path.getFileName().toString();
   }

   private void populateSource(DocumentForm form) {
      // Set WSDL dropdown box, if a Wsdl Project is used for request
      String sourceType = form.getSourceType();
      // sourceType must be non-null here, because equals is called on it.
      if (sourceType.equals(WSDL_SOURCE)) {
         populateWsdlPolicies(form);
      } 
   }

   /**
    * Builds the JSON list of WSDL projects as display name and reference name pairs sorted by
    * display name. If no project exists and WSDL was chosen, it switches the source to file.
    */
   private void populateWsdlPolicies(DocumentForm form) {
      List<FSWsdlProjectNode> nodes = NamespaceManager.getInstance().getWsdlProjectNodes(true);
      // Build WSDL dropdown box.
      List<Pair<?, ?>> dropdown = new ArrayList<Pair<?, ?>>();
      if (nodes.isEmpty() && WSDL_SOURCE.equals(form.getSourceType())) {
         form.setSourceType(FILE_SOURCE);
      }
      for (FSWsdlProjectNode node : nodes) {
         dropdown.add(new Pair<String, String>(node.getDisplayName(), node.getReferenceName()));
         // sort by name
         try {
            WebUtils.sortByProperty(dropdown, Pair.class, "first", true);
         } catch (Exception e1) {
            e1.printStackTrace();
         }
      }

      ObjectMapper mapper = new ObjectMapper();

      try {
         form.setWsdlPolicies(mapper.writeValueAsString(dropdown));
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the project id from the "wsdlId" request parameter. A missing id, a non-numeric id, or
    * any other exception gives an empty string.
    */
   private String populateWsdlProjectDropdown(HttpServletRequest request) {
      String wsdlId = request.getParameter("wsdlId");
      String result = "";
      try {
         if (!StringUtils.isEmpty(wsdlId)) {
            NamespaceManager manager = NamespaceManager.getInstance();
            FSWsdlProjectNode wsdlProjectNode = (FSWsdlProjectNode) manager.getNodeById(Integer.parseInt(wsdlId));
            result = getWsdlMap(wsdlProjectNode);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Returns JSON of the project's node tree (root, virtual directory, operation, messages)
    * followed by a map from reference name to display name pairs.
    */
   private String getWsdlMap(FSWsdlProjectNode wsdlProjectNode) {
      // vds nests root reference name, then virtual directory reference name, then operation
      // reference name, then the list of message pairs. dns is a flat map from a reference name at
      // any of those levels to its display and reference name pair, so a reference name shared by
      // two levels keeps the pair written last.
      Map<String, Map<String, Map<String, ArrayList<Pair<?, ?>>>>> vds = null;
      Map<String, Pair<String, String>>  dns = null;
      NamespaceManager manager = NamespaceManager.getInstance();
      ObjectMapper mapper = new ObjectMapper();
      try {
         try {
            // If an UnboundNodeException is thrown on this line, vds and dns stay null and are
            // serialized as JSON nulls. If it is thrown later, the partly built maps are returned.
            List<Node> virtualDirectoryRootNodes = manager.getVirtualDirectoryRootNodes(wsdlProjectNode.getId());
            vds = new HashMap<>(virtualDirectoryRootNodes.size());
            dns = new HashMap<>();
            for (Node rootNode : virtualDirectoryRootNodes) {
    
               List<FSVirtualDirectoryNode> vdns = manager.getVirtualDirectories(rootNode.getId());
               Map<String, Map<String, ArrayList<Pair<?, ?>>>> vdngs = new HashMap<>(vdns.size());
               for (FSVirtualDirectoryNode node : vdns) {
                  List<? extends Node> operations = manager.getOperations(node.getId());
                  Map<String, ArrayList<Pair<?, ?>>> opns = new HashMap<>(operations.size());
                  for (Node opn : operations) {
                     List<Node> childNodes = manager.getChildNodes(opn);
                     List<Node> messages = new ArrayList<>();
                     // Only nodes of the message type among the operation's children become
                     // dropdown entries for that operation.
                     manager.collectNodesOfType(NodeType.FS_MESSAGE_NODE, childNodes, messages);
                     ArrayList<Pair<?, ?>> mns = new ArrayList<>(messages.size());
                     createDropdown(messages, mns);
                     opns.put(opn.getReferenceName(), mns);
                     dns.put(opn.getReferenceName(), new Pair<>(opn.getDisplayName(), opn.getReferenceName()));
                  }
                  vdngs.put(node.getReferenceName(), opns);
                  dns.put(node.getReferenceName(), new Pair<>(node.getDisplayName(), node.getReferenceName()));
               }
               vds.put(rootNode.getReferenceName(), vdngs);
               dns.put(rootNode.getReferenceName(), new Pair<>(rootNode.getDisplayName(), rootNode.getReferenceName()));      
            }
         } catch (UnboundNodeException e2) {
            // ignore
         }
         List<Object> list = new ArrayList<>();
         list.add(vds);
         list.add(dns);
         return mapper.writeValueAsString(list);

      } catch (IOException e) {
         e.printStackTrace();
      }
      return "";
   }

   /**
    * Appends one display name and reference name pair per node, keeping the order of the list.
    */
   private void createDropdown(List<Node> list, List<Pair<?, ?>> tree) {
      for (Node node : list) {
         Pair<String, String> pair = new Pair<String, String>(node.getDisplayName(), node.getReferenceName());
         tree.add(pair);
      }
   }

   /**
    * Builds sample XML for a WSDL message from the schemas of the given id. If anything goes
    * wrong, the failure is logged and an empty byte array is returned.
    */
   static byte[] createDocumentFromWsdl(FSMessageNode message, Integer domainId) {
      String expanded = "";

      byte[] bytes = new byte[0];

      WsdlMessage wsdlmessage = new WsdlMessage();

      NamespaceManager namespaceMgr = NamespaceManager.getInstance();
      String soapVersion = Namespace.SOAP.getUri();
      try {
         // The message's grandparent is cast to a virtual directory, which supplies the SOAP
         // version. If either parent is unbound, the version stays at the SOAP namespace URI.
         FSVirtualDirectoryNode node = (FSVirtualDirectoryNode) namespaceMgr.getParent(namespaceMgr.getParent(message));
         soapVersion = node.getSoapVersion();
      } catch (UnboundNodeException e) {
      }
      wsdlmessage.setSoapVersion(soapVersion);

      wsdlmessage.setQName(message.getQName());
      wsdlmessage.setHeaders(message.getHeaders());
      // The fault flag is true only when the message type equals 2.
      wsdlmessage.setFault(2 == message.getMessageType());

      try {
         LinkedList schemas = namespaceMgr.getSchemas(domainId);
         XsdElementTreeBuilder treeBuilder = new XsdElementTreeBuilder(wsdlmessage, schemas);
         FSXSDBaseElement element = treeBuilder.getRootElement();
         expanded = FSXSDBaseElement.toSampleDoc(element);
         bytes = expanded.getBytes(StandardCharsets.UTF_8);
      } catch (Throwable e) {
         WebUtils.log(e);
      }
      return bytes;
   }


   /**
    * Returns the last path segment of the value, without any query string.
    */
   static String getName(String value) {
      String name = value;
      int j = name.lastIndexOf("/");
      if (j > -1) {
         name = name.substring(j + 1);
      }

      j = name.lastIndexOf("\\");
      if (j > -1) {
         name = name.substring(j + 1);
      }

      j = name.indexOf("?");
      if (j > -1) {
         name = name.substring(0, j);
      }
      return name;
   }

  
 


}
