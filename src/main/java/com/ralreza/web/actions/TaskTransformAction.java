/*
 * Struts action that creates, edits, saves and shows XSLT transformation tasks. When a stylesheet
 * is uploaded or fetched from a URL, it is first run through an embedded filter stylesheet. An
 * XslLoader is then compiled on a background daemon thread, and the loader is kept in the HTTP
 * session between requests. Each xsl:import or xsl:include pauses that thread, and the request
 * tells the user which file to supply next; the following request hands over those bytes and wakes
 * the thread. Errors from every thread go into the current request's ActionErrors through the
 * _threadErrors thread-local, which execute sets on entry and clears before it returns.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.Transformation;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.TransformerManager;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.EncodingDetector;
import com.ralreza.util.DeepObjects;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskTransformForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Action to deal with Transformation actions
 */
public final class TaskTransformAction extends AbstractTaskAction
{
	/**
	 * Session key under which a pending XslLoader is kept between requests until loading finishes
	 * or the loader is discarded.
	 */
	private static final String XSL_LOADER_ATTRIBUTE = "XslLoaderAttribute";

	/**
	 * Values of the form's source property; saveTask reads a stylesheet from an upload when it is
	 * "file" and takes the URL branch for every other value, including "document".
	 */
	private static final String FILE_SOURCE = "file";
	private static final String URL_SOURCE = "url";
	private static final String DOCUMENT_SOURCE = "document";
	private static final String HTTP = "http://";
	private static final String NS_XSL = "http://www.w3.org/1999/XSL/Transform";
	private static final String STYLESHEET = "stylesheet";
	private static final String TRANSFORM = "transform";
	private static final String VERSION = "version";
	private static final String VERSION_2 = "2.0";
	/**
	 * Filter stylesheet used by removeMSXML: elements, attributes and text are copied; XML
	 * comments and processing instructions fall to the XSLT built-in templates and are dropped.
	 */
	private static final String XSLT_REMOVE_MSXML;
	static
	{
		StringBuilder sb = new StringBuilder();
		sb.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE);
		sb.append("<xsl:stylesheet");
		sb.append(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
		sb.append(" version=\"1.0\">");
		// Inside an xsl:comment element, only text and xsl:* children are kept, so child elements
		// from any other namespace are removed.
		sb.append("  <xsl:template match=\"xsl:comment\">");
		sb.append("    <xsl:copy>");
		sb.append("      <xsl:copy-of select=\"@*\"/>");
		sb.append("      <xsl:apply-templates select=\"text()|xsl:*\"/>");
		sb.append("    </xsl:copy>");
		sb.append("  </xsl:template>");
		// Generic copy of the root and every other element, with attributes copied and children
		// processed recursively.
		sb.append("  <xsl:template match=\"*|/\">");
		sb.append("    <xsl:copy>");
		sb.append("      <xsl:copy-of select=\"@*\"/>");
		sb.append("      <xsl:apply-templates/>");
		sb.append("    </xsl:copy>");
		sb.append("  </xsl:template>");
		sb.append("</xsl:stylesheet>");
		XSLT_REMOVE_MSXML = sb.toString();
	}

	/**
	 * Holds the errors of the request being handled on this thread, so handleException can report
	 * into it when called from error listeners; the loader thread installs its own copy in run and
	 * chooseXsl.
	 */
	private final ThreadLocal<ActionErrors> _threadErrors = new ThreadLocal<ActionErrors>();

	/**
	 * Process the specified HTTP request, and create an HTTP response or forward
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The FormBean for this request (if any)
	 * @param request The HTTP request currently being processed
	 * @param response The HTTP response we are creating
	 * @return the forward to use, or null if the response has been written
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		String methodName = mapping.getParameter();
		TaskForm daForm = (TaskForm) form;
		// Must be set before any save path runs, because handleException reads the errors only
		// from this thread-local.
		_threadErrors.set(errors);

		if ("new".equals(methodName)) {
			// Removing the loader from the session fires its valueUnbound, which cancels any
			// import handshake still waiting.
			request.getSession().removeAttribute(XSL_LOADER_ATTRIBUTE);
			create(daForm, errors, request);
		}
		else if ("save".equals(methodName)) {
			save(daForm, errors, messages, request);
		}
		else if ("apply".equals(methodName)) {
			save(daForm, errors, messages, request);
			if (errors.isEmpty()){populateForm(daForm, errors, request);}
		}
		else if ("saveXslt".equals(methodName) || "applyXslt".equals(methodName)) {
			saveXslt(daForm, errors, messages, request);
			if (errors.isEmpty()) {populateForm(daForm, errors, request);}
		}
		else if (DOCUMENT_SOURCE.equals(methodName)) {
			// The stylesheet is written straight into the response, so the thread-local is cleared
			// here and null tells Struts there is nothing to forward to.
			showDocument(daForm, response, errors);
			_threadErrors.remove();
			return null;
		}
		else if("edit".equals(methodName)) {
			populateForm(daForm, errors, request);
			populateEditForm(daForm,errors);
		}
		else {
			request.getSession().removeAttribute(XSL_LOADER_ATTRIBUTE);
			populateForm(daForm, errors, request);
		}

		ActionForward forward = WebUtils.findForward(request, mapping, errors);

		// After a save the forward is rebuilt so the target page receives the task list reference,
		// e.g. a path "/list.do" becomes "/list.do?referenceName=" plus the reference name.
		if ("save".equals(methodName)) {
			String path = forward.getPath();
			path += "?referenceName=" + daForm.getTaskListReferenceName();
			forward = new ActionForward(
					forward.getName(), path, forward.getRedirect(), forward.getModule());
		}
		_threadErrors.remove();
		return forward;
	}

	/**
	 * Saves a new stylesheet in the task transformation
	 * @param daForm The form bean
	 * @param errors The action errors object
	 * @param messages The action messages object
	 * @param request the http request
	 */
	private void saveXslt(TaskForm daForm, ActionErrors errors, ActionMessages messages, HttpServletRequest request)
	{
		// Saves stylesheet text edited in the browser, either back into the main stylesheet or
		// into one of the stored external files.
		TaskTransformForm daTaskTransformForm = (TaskTransformForm) daForm;
		String documentName = daTaskTransformForm.getDocumentName();

		if (StringUtils.isEmpty(documentName))
		{
			errors.add("documentName", new ActionMessage("common.error.required"));
		}

		String stylesheet = daTaskTransformForm.getStylesheet();

		if (StringUtils.isEmpty(stylesheet))
		{
			errors.add("stylesheet", new ActionMessage("common.error.required"));
		}

		TaskList taskList = getTaskList(daForm);
		Transformation daTask = null;

		try
		{
			daTask = (Transformation) getTask(daForm, errors, taskList);
		}
		catch (Exception e)
		{
			WebUtils.addError(errors, e);
		}

		// Nothing is written if a required field was empty or the task lookup failed.
		if (errors.isEmpty() && daTask != null)
		{
			// Update the selected stylesheet
			Map externalFiles = daTask.getExternalFiles();
			byte[] stylesheetBytes = StringUtils.getUtf8Bytes(stylesheet);

			// A document name that matches an external file key replaces that file; any other name
			// replaces the main stylesheet.
			if (externalFiles.containsKey(documentName))
			{
				externalFiles.put(documentName, stylesheetBytes);
			}
			else
			{
				daTask.setStyleSheet(stylesheetBytes);
			}

			// Save the task transformation
			try
			{
				// With source "document", saveTask takes its non-file branch; when the task
				// already has a filename and the form URL is empty, no stylesheet is reloaded, so
				// the bytes set above are kept.
				daTaskTransformForm.setSource(DOCUMENT_SOURCE);
				saveTask(daForm, errors, request, taskList, daTask);

				// Add the stylesheet saved message
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("taskTransform.stylesheet.save"));
			}
			catch (Exception e)
			{
				WebUtils.addError(errors, e);
			}
		}
	}

	/**
	 * Fills the edit form with the text of either the selected external file or the main
	 * stylesheet.
	 */
	private void populateEditForm(TaskForm daForm, ActionErrors errors)
	{
		try
		{
			TaskList taskList = getTaskList(daForm);
			Transformation daTransformation = (Transformation) getTask(daForm, errors, taskList);

			if (daTransformation != null)
			{
				TaskTransformForm daTransformForm = (TaskTransformForm) daForm;
				String documentName = daTransformForm.getExternalFilename();
				byte[] stylesheetBytes;
				Map externalFiles = daTransformation.getExternalFiles();

				// An empty or unknown external filename falls back to the main stylesheet, and the
				// document name becomes the task's main filename.
				if (StringUtils.isEmpty(documentName) || !externalFiles.containsKey(documentName))
				{
					stylesheetBytes = daTransformation.getStyleSheet();
					documentName = daTransformForm.getFilename();
				}
				else
				{
					stylesheetBytes = (byte[]) externalFiles.get(documentName);
				}

				// A byte order mark, if present, decides the charset; otherwise the bytes are
				// decoded as UTF-8.
				String encoding = EncodingDetector.detectFromBom(stylesheetBytes, "UTF-8");
				daTransformForm.setStylesheet(StringUtils.newString(stylesheetBytes, encoding));
				daTransformForm.setDocumentName(documentName);
			}
		}
		catch (Exception e)
		{
			WebUtils.addError(errors, e);
		}
	}

	/**
	 * populate task-specific form details for a task
	 * @param form        TaskForm
	 * @param errors      ActionErrors
	 * @param task        AbstractTask to fill in details
	 * @param request     HttpServletRequest the servlet request
	 */
	@Override
	protected void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask task)
	{
		TaskTransformForm taskForm = (TaskTransformForm) form;
		Transformation transformation = (Transformation) task;

		if (transformation != null)
		{
			taskForm.setFilename(transformation.getFilename());
			taskForm.setConvertToXml(transformation.isConvertToXml());
			List filenames = new ArrayList();
			Map externalFiles = transformation.getExternalFiles();

			if (externalFiles != null)
			{
				// Only the names of external files go to the form; their bytes stay on the task.
				filenames.addAll(externalFiles.keySet());
			}
			taskForm.setExternalFiles(filenames);
		}
	}

	/**
	 * Creates a task of the correct type
	 * @param form        The form to reflect changes in
	 * @param errors      ActionErrors
	 * @return newly created task
	 */
	@Override
	protected AbstractTask createTask(TaskForm form, ActionErrors errors)
	{
		return new Transformation();
	}

	/**
	 * save a task-specific form details to a task
	 * @param daForm      TaskForm the bean
	 * @param errors      ActionErrors
	 * @param request     HttpServletRequest the servlet request
	 * @param taskList    TaskList containing the task
	 * @param task        AbstractTask to save
	 * @throws Exception  on error
	 */
	@Override
	protected void saveTask(TaskForm daForm, ActionErrors errors, HttpServletRequest request, TaskList taskList, AbstractTask task) throws Exception
	{
		// Reads a new stylesheet from an upload or a URL, then starts or continues the loader
		// handshake. super.saveTask runs afterwards even if this part failed.
		try
		{
			TaskTransformForm daTaskTransformForm = (TaskTransformForm) daForm;
			Transformation transformation = (Transformation) task;
			byte[] stylesheetBytes = null;
			String stylesheetLocation = daTaskTransformForm.getSource();

			if (transformation != null)
			{
				String filename;

				if (FILE_SOURCE.equals(stylesheetLocation))
				{
					// Save a filename stylesheet
					FormFile stylesheetFile = daTaskTransformForm.getFile();
					filename = stylesheetFile.getFileName();

					// A file is read when the task has no stylesheet yet or a new file was chosen;
					// an empty upload on an existing task keeps the stored stylesheet.
					if (StringUtils.isEmpty(transformation.getFilename()) || !StringUtils.isEmpty(filename))
					{
						stylesheetBytes = readDocument(stylesheetFile, errors);
					}
				}
				else
				{
					// Save a URL stylesheet
					filename = daTaskTransformForm.getUrl();

					// The same rule applies to URLs, but a URL is required when the task has no
					// stylesheet yet.
					if (StringUtils.isEmpty(transformation.getFilename()) || !StringUtils.isEmpty(filename))
					{
						if (StringUtils.isEmpty(filename))
						{
							errors.add(URL_SOURCE, new ActionMessage("common.error.required"));
						}
						else
						{
							stylesheetBytes = WebUtils.getBytesFromURL(filename, errors);
						}
					}
				}

				// The convert-to-XML flag is saved even when no new stylesheet bytes were
				// obtained.
				transformation.setConvertToXml(daTaskTransformForm.isConvertToXml());

				// The loader only starts when bytes were read and neither the read nor the
				// validation reported an error.
				if (stylesheetBytes != null && errors.isEmpty())
				{
					//Start the stylesheet processing
					save(daTaskTransformForm, errors, request,
							stylesheetBytes, filename, transformation);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are not rethrown; they become a formatted, de-duplicated entry in this
			// request's errors.
			handleException(e);
		}

		super.saveTask(daForm, errors, request, taskList, task);
	}

	/**
	 * Saves the stylesheet
	 * @param form The bean
	 * @param errors The errors
	 * @param request The request
	 * @param originalBytes The bytes from the stylesheet to save
	 * @param originalFilename The filename to save
	 * @param daTransformation The transformation object
	 * @throws Exception if an error occurs
	 */
	private void save(TaskTransformForm form, ActionErrors errors, HttpServletRequest request, byte[] originalBytes,
			String originalFilename, Transformation daTransformation) throws Exception
	{
		//Make sure we use the correct TransformerFactory
		System.setProperty("javax.xml.transform.TransformerFactory",
				"org.apache.xalan.xsltc.trax.TransformerFactoryImpl");
		//Remove the microsoft stuff from the stylesheet
		byte[] stylesheetBytes = removeMSXML(originalBytes);
		// The sample document bytes are only used when a new loader is created; a later request
		// that supplies an import passes just the stylesheet.
		byte[] documentBytes = processDocument(form, errors, request);
		HttpSession session = request.getSession();
		XslLoader loader = (XslLoader) session.getAttribute(XSL_LOADER_ATTRIBUTE);
		
		// With no loader in the session, this request starts a fresh load. Otherwise the uploaded
		// bytes answer the import that the waiting loader asked for.
		if (loader == null)
		{
			//We are using a loader to add imported and included files
			loader = new XslLoader(originalFilename, stylesheetBytes, documentBytes);
			session.setAttribute(XSL_LOADER_ATTRIBUTE, loader);
			
			//Start the loader
			synchronized(loader)
			{
				// Because this thread holds the loader's lock while starting the thread, the
				// synchronized run cannot begin until wait() releases the lock, so the loader's
				// notify is never missed.
				Thread loaderThread = new Thread(loader, "XSL Loader");
				loaderThread.setDaemon(true);
				loaderThread.start();
				
				try
				{
					//Wait until the loader finishes or asks for another file
					loader.wait();
				}
				catch (InterruptedException e)
				{
					// Ignore
				}
			}
		}
		else
		{
			// Blocks until the loader thread either asks for the next import or finishes.
			loader.setChosenXsl(originalFilename, stylesheetBytes);
		}

		// When loading is done, the loader is removed from the session, so a later save starts a
		// new loader.
		if (loader.isDone())
		{
			session.removeAttribute(XSL_LOADER_ATTRIBUTE);
			Exception exception = loader.getException();
			
			if (exception != null)
			{
				// Only compile errors are stored on the loader; runtime errors in the sample
				// transform were already reported through the error listener.
				throw exception;
			}
			
			//Process the loaded files
			Map files = loader.getLoadedFiles();
			Iterator fileNames = files.keySet().iterator();
			//This map stores external files in the stylesheet
			Map externalFiles = new HashMap();
			// The loaded-files map keeps insertion order and always starts with the main
			// stylesheet put in by the constructor, so this first entry becomes the task's
			// stylesheet.
			String filename = (String) fileNames.next();
			byte[] stylesheet = (byte[]) files.get(filename);
			
			
			daTransformation.setFilename(filename);
			daTransformation.setStyleSheet(stylesheet);
			daTransformation.setStreamOutput(loader.isStreamOutput());

			// Every remaining entry is an imported or included stylesheet, keyed by the href it
			// was requested with.
			while (fileNames.hasNext())
			{
				filename = (String) fileNames.next();
				externalFiles.put(filename, files.get(filename));
			}

			daTransformation.setExternalFiles(externalFiles);
			form.setSource(FILE_SOURCE);
		}
		else
		{
			// Ask the user for the additional required file
			String importUri = loader.getNextXsl();
			// The loader is still waiting in chooseXsl, so the user is asked for the file at this
			// URI; it is put in the errors so the form page is shown again.
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("taskTransform.additionalFile", importUri));

			if (importUri.startsWith(HTTP))
			{
				form.setSource(URL_SOURCE);
				form.setUrl(importUri);
			}
			else
			{
				form.setSource(FILE_SOURCE);
			}
		}
	}

	/**
	 * Checks to see if this is an XSLT 2.0 stylesheet
	 * @param stylesheet the stylesheet to check
	 * @return true if this is an XSLT 2.0 stylesheet
	 */
	private static boolean isXslt2(byte[] stylesheet)
	{
		boolean isXslt2 = false;
		DocumentBuilderPool builderPool = DocumentBuilderPool.getInstance();
		DocumentBuilder builder = null;

		try
		{
			builder = builderPool.acquire();
			Document document = builder.parse(new ByteArrayInputStream(stylesheet));
			Element documentElement = document.getDocumentElement();
			String name = documentElement.getLocalName();
			String ns = documentElement.getNamespaceURI();
			String version = documentElement.getAttributeNS(null, VERSION);
			// True only for a root element named stylesheet or transform in the XSLT namespace
			// whose unqualified version attribute is exactly "2.0"; any parse failure leaves the
			// result false.
			isXslt2 = (STYLESHEET.equals(name) || TRANSFORM.equals(name))
					&& NS_XSL.equals(ns) && VERSION_2.equals(version);
		}
		catch (Exception e)
		{
			// Do nothing
		}
		finally
		{
			builderPool.release(builder);
		}

		return isXslt2;
	}

	/**
	 * Strips extraneous attributes and elements out of an MSXML stylesheet
	 * @param xslBytes the byte array containing the XSL document
	 * @return a new byte array containing the new stylesheet
	 * @throws TransformerException if an error occurs
	 */
	private byte[] removeMSXML(byte[] xslBytes) throws TransformerException
	{
		// The stylesheet is parsed with the entity-restricted SAX reader before it is filtered.
		Source xslSource = createXmlSource(xslBytes, null);
		StreamSource filterSource = new StreamSource(new StringReader(XSLT_REMOVE_MSXML));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		StreamResult xslResult = new StreamResult(outputStream);
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// In save, this factory comes from the TransformerFactory system property that save sets
		// just before calling here.
		Transformer filterTransformer = transformerFactory.newTransformer(filterSource);
		filterTransformer.setErrorListener(new TransformErrorListener());
		filterTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
		filterTransformer.transform(xslSource, xslResult);
		return outputStream.toByteArray();
	}

	/**
	 * Creates a source for an XML document whose parser does not load external entities or DTDs
	 * @param bytes the document bytes
	 * @param systemId the system id of the document, or null
	 * @return the source
	 */
	private static Source createXmlSource(byte[] bytes, String systemId)
	{
		try
		{
			// The reader is namespace aware, so XSLT elements are recognised. External general and
			// parameter entities and external DTD loading are switched off for every document
			// parsed here.
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			InputSource input = new InputSource(new ByteArrayInputStream(bytes));
			// Imported stylesheets get their href as system id, so relative references inside them
			// resolve against it.
			if (systemId != null)
			{
				input.setSystemId(systemId);
			}
			return new SAXSource(reader, input);
		}
		catch (ParserConfigurationException e)
		{
			// Parser setup failures are wrapped in an unchecked exception, so callers need not
			// declare them.
			throw new IllegalStateException(e);
		}
		catch (SAXException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shows a document or a stylesheet
	 * @param daForm the form bean
	 * @param response the response to stream this too
	 * @param errors the errors return by assigning to this object
	 */
	private void showDocument(TaskForm daForm, HttpServletResponse response, ActionErrors errors)
	{
		try
		{
			TaskList taskList = getTaskList(daForm);
			Transformation daTransformation = (Transformation) getTask(daForm, errors, taskList);

			if (daTransformation != null)
			{
				TaskTransformForm daTransformForm = (TaskTransformForm) daForm;
				String documentName = daTransformForm.getExternalFilename();
				byte[] stylesheetBytes;
				Map externalFiles = daTransformation.getExternalFiles();
				String contentType = "text/xml; charset=\"utf-8\"";

				// The same fallback as populateEditForm: an unknown or empty external name shows
				// the main stylesheet.
				if (StringUtils.isEmpty(documentName) || !externalFiles.containsKey(documentName))
				{
					stylesheetBytes = daTransformation.getStyleSheet();
				}
				else
				{
					stylesheetBytes = (byte[]) externalFiles.get(documentName);
				}

				WebUtils.streamToBrowser(stylesheetBytes, response, errors, contentType);
			}
		}
		catch (Exception e)
		{
			WebUtils.addError(errors, e);
		}
	}

	/**
	 * Formats and adds the exceptions to the errors list
	 * @param e The exception to handle
	 */
	private void handleException(Exception e)
	{
		Throwable ex = e;

		// Walks down the nested exception chain of TransformerException and SAXException wrappers.
		// It stops at the first other type, at a null cause, or at a cause that points back to
		// itself.
		for (; (ex instanceof TransformerException)
				|| (ex instanceof SAXException); )
		{
			Throwable cause;

			if (ex instanceof TransformerException)
			{
				cause = ((TransformerException) ex).getException();
			}
			else
			{
				cause = ((SAXException) ex).getException();
			}

			if ((cause == ex) || (cause == null))
			{
				break;
			}

			ex = cause;
		}

		String message;
		
		// For a TransformerException the message includes the source location when one is known.
		if (ex instanceof TransformerException)
		{
			message = ((TransformerException) ex).getMessageAndLocation();
		}
		else
		{
			message = ex.getMessage();
		}

		if (message != null)
		{
			// Edition-specific Saxon wording is rewritten, e.g. "xsl:foo requires Saxon-PE"
			// becomes "xsl:foo is not supported".
			message = message.replaceAll("requires Saxon-[PE]E", "is not supported");
		}

		boolean found = false;
		ActionErrors errors = _threadErrors.get();

		// The listener can report the same failure more than once; an error is skipped when a
		// global "common.msg" entry already has this message as its first value.
		for (Iterator iterator = errors.get(ActionErrors.GLOBAL_MESSAGE);
		     iterator.hasNext(); )
		{
			ActionMessage current = (ActionMessage) iterator.next();
			String key = current.getKey();
			Object[] objects = current.getValues();

			if (("common.msg".equals(key)) && (objects != null)
					&& (objects.length > 0) && DeepObjects.deepEquals(objects[0], message)) {
				found = true;
			}
		}

		if (!found) {
			WebUtils.addError(errors, new ValidationException(message, e));
		}
	}

	/**
	 * The loader class for the XSL stylesheet
	 */
	private final class XslLoader implements Runnable, HttpSessionBindingListener
	{
		/**
		 * Shared between the request thread and the loader thread; every access goes through the
		 * loader's monitor, and the handshake uses wait/notifyAll on it.
		 */
		private boolean _isDone;
		/**
		 * Set only when compiling the stylesheet fails; save rethrows it.
		 */
		private TransformerConfigurationException _exception;
		/**
		 * The import href waiting for the user, or null when none is pending.
		 */
		private String _requestedImportUri;
		private final String _filename;
		/**
		 * The main stylesheet at first, then replaced by each import answer that setChosenXsl
		 * delivers.
		 */
		private byte[] _stylesheet;
		private final byte[] _sampleDocument;
		private final Map<String, byte[]> _externalFiles;
		private boolean _isStreamOutput;
		/**
		 * Errors of the request currently driving the loader, reinstalled on the loader thread
		 * after each hand-off.
		 */
		private ActionErrors _requestErrors;
		/**
		 * Set when the loader leaves the session, so a waiting chooseXsl gives up instead of
		 * blocking for ever.
		 */
		private boolean _cancelled;

		private XslLoader(String filename, byte[] stylesheet, byte[] sampleDocument)
		{
			_filename = filename;
			_stylesheet = stylesheet;
			_sampleDocument = sampleDocument;
			_isDone = false;
			_externalFiles = new LinkedHashMap<String, byte[]>();
			// The main stylesheet goes in first, so it is always the first entry of
			// getLoadedFiles.
			_externalFiles.put(_filename, _stylesheet);
			_requestErrors = _threadErrors.get();
		}

		/**
		 * Checks to see if the loader has finished
		 * @return true if loading has finished
		 */
		public synchronized boolean isDone()
		{
			return _isDone;
		}

		/**
		 * Gets the last exception occurred during processing if there is any
		 * @return The exception or null
		 */
		public synchronized TransformerConfigurationException getException()
		{
			return _exception;
		}

		/**
		 * Determines whether this stylesheet wants stream output
		 * @return true if the output has to be streamed
		 */
		public synchronized boolean isStreamOutput()
		{
			return _isStreamOutput;
		}

		/**
		 * Gets the next stylesheet to process, this gets the URI to the stylesheet but <code>setChosenXsl</code>
		 * must be called with the loaded stylesheet bytes
		 * @return The next stylesheet URI
		 */
		public synchronized String getNextXsl()
		{
			return _requestedImportUri;
		}

		/**
		 * Gets the loaded files, the main stylesheet first followed by the stylesheets
		 * referenced by xsl:import/xsl:include
		 * @return The loaded files
		 */
		public synchronized Map<String, byte[]> getLoadedFiles()
		{
			return _externalFiles;
		}

		/**
		 * Called when the loader is stored in the session
		 * @param event the binding event
		 */
		@Override
		public void valueBound(HttpSessionBindingEvent event)
		{
		}

		/**
		 * Called when the loader is removed from the session, releases the loader thread
		 * @param event the binding event
		 */
		@Override
		public synchronized void valueUnbound(HttpSessionBindingEvent event)
		{
			// Also fires when save removes a finished loader, where it has no effect; for an
			// unfinished loader it wakes the thread, and chooseXsl then throws.
			_cancelled = true;
			notifyAll();
		}

		/**
		 * Sets the stylesheet found for the next xsl:import/xsl:include
		 * @param uri The URI for the stylesheet
		 * @param xsl the bytes which represent the stylesheet
		 */
		public synchronized void setChosenXsl(String uri, byte[] xsl)
		{
			// The URI given by the request replaces the one the resolver asked for; the resolver
			// still stores the bytes under its own href.
			_requestedImportUri = uri;
			_stylesheet = xsl;
			_requestErrors = _threadErrors.get();
			
			//Release the thread on hold
			notifyAll();
			try
			{
				// Waits until the loader thread asks for the next import or finishes, so the
				// calling request can read the new state.
				wait();
			}
			catch (InterruptedException e)
			{
				// Ignore
			}
		}

		/**
		 * Processes all the xsl:include/xsl:import
		 */
		@Override
		public synchronized void run()
		{
			// The loader thread reports into the errors of the request that started or last
			// continued it.
			_threadErrors.set(_requestErrors);
			try
			{
				load();
			}
			finally
			{
				// Set in finally, so compile failures, cancellation and runtime exceptions all end
				// the handshake and wake the waiting request.
				_isDone = true;
				notifyAll();
			}
		}

		/**
		 * Loads the imported stylesheets
		 */
		public synchronized void load()
		{
			// Missing input ends loading at once; save then stores only the main entry.
			if ((_stylesheet == null) || (_sampleDocument == null))
			{
				return;
			}

			// XSLT 2.0 stylesheets get the factory from TransformerManager and an unparsed-text
			// resolver; all others use the default factory with secure processing enabled.
			boolean isXslt2 = isXslt2(_stylesheet);
			Source xslSource = createXmlSource(_stylesheet, null);
			ByteArrayInputStream xmlByteStream = new ByteArrayInputStream(_sampleDocument);
			Source xmlSource = createXmlSource(_sampleDocument, null);
			//The sample document is first transformed into a DOMResult
			DOMResult resultSource = new DOMResult();
			// if transformation fails this result is used
			StreamResult streamResult = new StreamResult(new ByteArrayOutputStream());
			TransformErrorListener errorListener = new TransformErrorListener();

			try
			{
				TransformerFactory factory;
				if (isXslt2)
				{
					factory = TransformerManager.createSecureFactory();
				}
				else
				{
					factory = TransformerFactory.newInstance();
					factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				}
				
				// Setting the resolver on the factory means every import and include met during
				// compilation goes through chooseXsl.
				factory.setURIResolver(new TransformURIResolver());
				factory.setErrorListener(errorListener);
				// Compilation happens here, and this call blocks across requests while the user
				// supplies each imported file.
				Transformer transformer = factory.newTransformer(xslSource);
				
				if (isXslt2)
				{
					((Controller)transformer).setUnparsedTextURIResolver(new TransformerManager.MyUnparsedTextURIResolver());
				}
				
				//Suppress errors during the first transformation
				errorListener.setQuiet(true);
				// The sample document is transformed once, to learn whether the stylesheet writes
				// ordinary output and to surface runtime errors.
				transform(xmlByteStream, xmlSource, resultSource, streamResult, errorListener, transformer);
			}
			catch (TransformerConfigurationException e)
			{
				// If there was a error in compiling we set the exception
				_exception = e;
			}
		}

		private void transform(ByteArrayInputStream xmlByteStream, Source xmlSource, DOMResult resultSource,
							   StreamResult streamResult, TransformErrorListener errorListener,
							   Transformer transformer)
		{
			try
			{
				transformer.transform(xmlSource, resultSource);

				// An empty DOM after a successful run marks the stylesheet as one whose output
				// must be streamed.
				if (resultSource.getNode().getFirstChild() == null)
				{
					// Nothing was written to the DOM result, so the output is streamed
					_isStreamOutput = true;
				}
			}
			catch (TransformerException e)
			{
				// If there was a error at runtime we do a dummy transform
				// and redirect the output to a stream
				_isStreamOutput = true;
				// Report errors of the second transformation
				errorListener.setQuiet(false);
				// The second run uses a newly created source over the sample bytes, and with the
				// listener no longer quiet, its errors reach the request.
				xmlByteStream.reset();
				Source source = createXmlSource(_sampleDocument, null);

				try
				{
					// This run exists only to report errors through the listener; the exception it
					// throws is dropped.
					transformer.transform(source, streamResult);
				}
				catch (TransformerException te)
				{
					// Ignore
				}
			}
		}

		/**
		 * Selects the next xsl:include/xsl:import stylesheet to load
		 * @param uri The URI to the stylesheet to load
		 * @return The stylesheet
		 */
		public synchronized byte[] chooseXsl(String uri)
		{
			// A loader that was cancelled before this import refuses it; the exception stops
			// compilation, and run still marks the loader done.
			if (_cancelled)
			{
				throw new IllegalStateException("Stylesheet loading was cancelled");
			}
			// Publishing the href and notifying wakes the request thread waiting in save or
			// setChosenXsl, which then asks the user for this file.
			_requestedImportUri = uri;
			notifyAll();
			//Wait for the stylesheet to be chosen
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// Ignore
			}
			// Checked again because valueUnbound, not setChosenXsl, may have woken this thread.
			if (_cancelled)
			{
				throw new IllegalStateException("Stylesheet loading was cancelled");
			}
			// The request that supplied the file may differ from the one that started loading, so
			// its errors are installed here.
			_threadErrors.set(_requestErrors);
			_requestedImportUri = null;

			return _stylesheet;
		}

		/**
		 * TransformURIResolver class resolves the xsl:include/xsl:import declaration by requesting
		 * the referenced stylesheet from the user
		 */
		private final class TransformURIResolver implements URIResolver
		{
			/**
			 * Takes the href and base arguments being passed in and returns a Source object
			 * @param href An href attribute, which may be relative or absolute
			 * @param base The base URI that would be used if the href is relative
			 * @return A Source object for the chosen stylesheet
			 */
			@Override
			public Source resolve(String href, String base)
			{
				byte[] stylesheetBytes = chooseXsl(href);
				// Each import is recorded under its href in the order it was resolved, after the
				// main stylesheet.
				_externalFiles.put(href, stylesheetBytes);
				
				return createXmlSource(stylesheetBytes, href);
			}
		}
	}

	/**
	 * Passes transformer errors and fatal errors to handleException unless quiet; warnings are
	 * always ignored.
	 */
	private final class TransformErrorListener implements ErrorListener
	{
		/**
		 * Set by load during the first sample run so expected failures are not reported, then
		 * cleared before the error-reporting retry.
		 */
		private boolean _quiet;

		public void setQuiet(boolean quiet)
		{
			_quiet = quiet;
		}

		/**
		 * Handles error coming from the Transform Factory
		 * @param exception The exception that occurred
		 */
		@Override
		public void error(TransformerException exception)
		{
			if (!_quiet)
			{
				handleException(exception);
			}
		}

		/**
		 * Handles fatal error coming from the Transform Factory
		 * @param exception The exception that occurred
		 */
		@Override
		public void fatalError(TransformerException exception)
		{
			if (!_quiet)
			{
				handleException(exception);
			}
		}

		/**
		 * Handles warning coming from the Transform Factory. This is ignored.
		 * @param exception The exception that occurred
		 */
		@Override
		public void warning(TransformerException exception)
		{
		}
	}
}
