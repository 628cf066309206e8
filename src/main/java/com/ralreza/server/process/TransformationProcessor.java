/*
 * Applies the XSLT stylesheet from a Transformation task to a DataFunnel's content and writes the
 * result back into the same funnel, either as serialized bytes or as a DOM document. execute
 * builds a Transformer from the task's template and hands it to transform. transform copies named
 * process-state attributes into stylesheet parameters, picks a streamed SAX or existing DOM input,
 * and dispatches to the byte or DOM output path. On a TransformerException the cause chain is
 * searched for the most specific message, and entity-expansion or external-entity causes are
 * recorded with the IdpManager before a ProcessException is raised. extractParamNames reads the
 * global xsl:param names from raw stylesheet bytes using the two constants below.
 */
package com.ralreza.server.process;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.RawValue;
import com.ralreza.server.process.task.Transformation;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.EntityExpansionException;
import com.ralreza.util.ExternalEntityException;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.PrefixSuffixInputStream;
import com.ralreza.util.StringUtils;
import com.ralreza.util.TransformerManager;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xml.utils.WrappedRuntimeException;
import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class TransformationProcessor
{

    /**
     * The systemID we pass to Xerces to use as the base for resolving relative URLs.
     */
    public static final String SYSTEM_ID = "ralreza://";

    /**
     * Binds the "xsl" prefix so PARAM_XPATH can be evaluated. The static block wraps it as
     * unmodifiable because this single map is shared by every caller.
     */
    public static final Map<String, String> XSL_NAMESPACES;

    static
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("xsl", "http://www.w3.org/1999/XSL/Transform");
        XSL_NAMESPACES = Collections.unmodifiableMap(map);
    }

    /**
     * Selects only xsl:param elements that are direct children of the root stylesheet element, so
     * template-local parameters are not returned.
     */
    public static final String PARAM_XPATH = "/xsl:stylesheet/xsl:param";

    private TransformationProcessor()
    {

    }

    /**
     * Does nothing when the stylesheet is null or empty, leaving the funnel untouched. Every
     * failure leaves this method as a ProcessException.
     */
    public static void execute(DataFunnel dataFunnel, ProcessState processState, AbstractTask task) throws ProcessException
    {
        Transformation transformationTask = (Transformation) task;

        byte[] styleSheet = transformationTask.getStyleSheet();

        if (styleSheet != null && styleSheet.length > 0)
        {
            try
            {
                Transformer t = TransformerManager.createTransformer(transformationTask.getTemplate(), transformationTask);

                transform(dataFunnel, processState, t, transformationTask.isStreamOutput(), transformationTask.isConvertToXml(),
                        transformationTask.getGlobalParameters());
            }
            catch (TransformerException e)
            {
                // Walks the cause chain. error ends up as the last cause seen with a non-empty
                // message, falling back to e itself, so the thrown exception carries the most
                // specific text available.
                Throwable cause = e.getCause();
                Throwable error = e;
                while (cause != null)
                {
                    if (!StringUtils.isEmpty((CharSequence) cause.getMessage()))
                    {
                        error = cause;
                    }
                    IdpCriterion criterion;
                    IdpManager idpManager = IdpManager.getInstance();
                    // An entity-expansion cause is recorded under EVT_INT_REF_EXPANSION with an
                    // empty name and value. If recording fails, that failure is thrown instead of
                    // the transform error; otherwise the loop stops and error is still wrapped
                    // below.
                    if (cause instanceof EntityExpansionException)
                    {
                        criterion = IdpCriterion.EVT_INT_REF_EXPANSION;
                        try
                        {
                            idpManager.recordNamedValue(Integer.valueOf(criterion.getId()), "", "", processState);
                        }
                        catch (LowMemoryException e2)
                        {
                            throw new ProcessException(e2);
                        }
                        catch (ConstraintException e2)
                        {
                            throw new ProcessException(e2);
                        }
                        break;
                    }
                    else if (cause instanceof ExternalEntityException)
                    {
                        criterion = IdpCriterion.EVT_EXTERNAL_REFERENCE;
                        try
                        {
                            idpManager.recordNamedValue(Integer.valueOf(criterion.getId()), "", "", processState);
                        }
                        catch (LowMemoryException e2)
                        {
                            throw new ProcessException(e2);
                        }
                        catch (ConstraintException e2)
                        {
                            throw new ProcessException(e2);
                        }
                        break;
                    }
                    else if (cause instanceof WrappedRuntimeException)
                    {
                        cause = ((WrappedRuntimeException) cause).getException();
                    }
                    else if (cause instanceof SAXException)
                    {
                        cause = ((SAXException) cause).getException();
                    }
                    else
                    {
                        cause = cause.getCause();
                    }
                }

                throw new ProcessException(error);
            }
            catch (Exception e)
            {
                throw new ProcessException(e);
            }
        }
    }

    /**
     * Also called by ValidationProcessor with streamOut true and an empty parameter list, so it
     * must not depend on a Transformation task.
     */
    static void transform(DataFunnel dataFunnel, ProcessState processState, Transformer transformer, boolean streamOut,
                          boolean convertToXml, List<String> globalParams) throws TransformerException, DataFunnelExportException,
            SAXException
    {

        // Names whose attribute is null are skipped, so the stylesheet's own default applies. A
        // RawValue is passed as its string form; any other object is passed unchanged.
        globalParams.forEach(name ->
        {

            Object value = processState.getAttributeValue(name);
            if (value != null)
            {
                if (value instanceof RawValue)
                {
                    transformer.setParameter(name, value.toString());
                }
                else
                {
                    transformer.setParameter(name, value);
                }
            }

        });

        Source source = createSource(dataFunnel, processState, convertToXml);
        // streamOut chooses whether the funnel ends up holding serialized bytes or a DOM tree.
        if (streamOut)
        {
            transformToBytes(dataFunnel, transformer, source);
        }
        else
        {
            transformToDom(dataFunnel, transformer, source);
        }
    }

    private static void transformToDom(DataFunnel dataFunnel, Transformer transformer, Source source) throws TransformerException
    {
        // The pooled builder is used only to create an empty target Document and is released in
        // finally, even when acquire succeeds but newDocument fails. If no node gets set,
        // DOMResult lets the transformer create its own result Document.
        DocumentBuilder db = null;
        DOMResult out = new DOMResult();
        DocumentBuilderPool pool = DocumentBuilderPool.getInstance();

        try
        {
            db = pool.acquire();
            out.setNode(db.newDocument());
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (db != null)
            {
                pool.release(db);
            }
        }

        transformer.transform(source, out);

        // A DOM result carries no encoding of its own, so the transformer's output encoding is
        // copied onto it before it is stored.
        Document resultdoc = fixEncoding(transformer, out);

        dataFunnel.setDocument(resultdoc);
    }

    private static void transformToBytes(DataFunnel dataFunnel, Transformer transformer, Source source) throws TransformerException
    {
        // The whole output is buffered in memory before it replaces the funnel's content.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamResult sr = new StreamResult(baos);

        transformer.transform(source, sr);

        dataFunnel.setBytes(baos.toByteArray());
    }

    /**
     * Handles the two DocumentImpl types shown. A document of any other type is returned without
     * an encoding set.
     */
    private static Document fixEncoding(Transformer transformer, DOMResult out)
    {
        Document resultdoc = (Document) out.getNode();
        String enc = transformer.getOutputProperty(OutputKeys.ENCODING);

        // Carry the transformer's output encoding over to the result document.
        if (resultdoc instanceof DocumentImpl)
        {
            ((DocumentImpl) resultdoc).setXmlEncoding(enc);
        }
        else if (resultdoc instanceof com.ralreza.hermes.dom.DocumentImpl)
        {
            ((com.ralreza.hermes.dom.DocumentImpl) resultdoc).setEncoding(enc);
        }

        return resultdoc;
    }

    /**
     * Bytes take priority: a funnel holding both bytes and a document is streamed. A funnel
     * holding neither also takes the stream path, so getStream supplies whatever content there is.
     */
    private static Source createSource(DataFunnel dataFunnel, ProcessState processState, boolean convertToXml)
            throws DataFunnelExportException, SAXException
    {
        Source source;
        if (dataFunnel.hasBytes())
        {
            source = createSaxSource(dataFunnel, convertToXml);
        }
        else if (dataFunnel.hasDocument())
        {
            source = new DOMSource(dataFunnel.parseDocument(processState));
        }
        else
        {
            source = createSaxSource(dataFunnel, convertToXml);
        }
        return source;
    }

    /**
     * With convertToXml the raw input is wrapped as CDATA in a root element so plain text can be
     * transformed. For example, input "a<b" is read as "<root><![CDATA[a<b]]></root>".
     */
    private static Source createSaxSource(DataFunnel dataFunnel, boolean convertToXml)
            throws DataFunnelExportException, SAXException
    {
        InputStream is;
        if (convertToXml)
        {
            String prefix = "<root><![CDATA[";
            String suffix = "]]></root>";
            is = new PrefixSuffixInputStream(prefix, suffix, dataFunnel.getStream());
        }
        else
        {
            is = dataFunnel.getStream();
        }

        InputSource inputSource = new InputSource(is);
        // Gives the parser a base against which relative references in the input are resolved.
        inputSource.setSystemId(SYSTEM_ID);
        SAXSource saxSource = new SAXSource(inputSource);
        // A new parser is created on each call and configured through
        // XmlParserPool.configureReader before it is attached to the source.
        SAXParser parser = new SAXParser();
        XmlParserPool.configureReader(parser);
        saxSource.setXMLReader(parser);
        return saxSource;
    }

    /**
     * The pooled builder is released in finally, even when parsing or the XPath query fails. The
     * returned list holds each global xsl:param's name attribute in document order.
     */
    public static List<String> extractParamNames(byte[] bytes)
            throws ParserConfigurationException, IOException, SAXException, JaxenException
    {
        DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
        DocumentBuilder db = pool.acquire();

        try
        {
            Document document = db.parse(new ByteArrayInputStream(bytes));
            List<Node> list = XmlUtils.selectNodes(document, PARAM_XPATH, XSL_NAMESPACES);
            return list.stream().map(p -> p.getAttributes().getNamedItem("name").getNodeValue()).collect(Collectors.toList());
        }
        finally
        {
            pool.release(db);
        }
    }
}
