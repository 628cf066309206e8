/*
 * Builds XSLT transformers and compiled templates from stylesheet bytes held in memory rather than
 * read from disk. A shared factory choice picks Saxon with a restricted configuration, Xalan's
 * XSLTC, or the platform default. Imports and includes are answered only from the stylesheet
 * itself or the caller's map of external files, and anything else fails. Each factory and
 * transformer gets a listener that logs problems and rethrows errors. Templates come from compile
 * and are then turned into transformers by createTransformer, which rebuilds the resolver and
 * listener for each one.
 */
package com.ralreza.util;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.Transformation;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.CollationURIResolver;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.StandardCollectionURIResolver;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.lib.UnparsedTextURIResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

import org.apache.xalan.xsltc.trax.TransformerFactoryImpl;

public final class TransformerManager {

	private TransformerManager() {}

	static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

	private static final int MAX_DEPTH = 75;

	private static TransformerManager instance;

	public static Transformer transform(byte[] styleSheet, String systemId, Map<String, byte[]> externalFiles,
			boolean secure,
			boolean xalan) throws TransformerConfigurationException {
		// The systemId becomes the base URI that ImportResolver compares hrefs against, so a
		// self-reference resolves to these same bytes.
		Source source = new StreamSource(new ByteArrayInputStream(styleSheet), systemId);
		TransformerFactory factory = createFactory(secure, xalan);
		ImportResolver resolver = new ImportResolver(styleSheet, externalFiles);
		ErrorListener listener = new LoggingErrorListener();
		// The factory resolver serves imports and includes while the stylesheet compiles; the
		// transformer copy set below serves document() calls at run time.
		factory.setURIResolver(resolver);
		factory.setErrorListener(listener);
		Transformer result = factory.newTransformer(source);
		result.setURIResolver(resolver);
		result.setErrorListener(listener);
		// The secure flag also made createFactory build the Saxon factory, so the cast to
		// Controller depends on that flag; any other factory would throw ClassCastException here.
		if (secure) {
			Controller controller = (Controller) (Object) result;
			controller.setUnparsedTextURIResolver(new MyUnparsedTextURIResolver());
		}
		return result;
	}

	/**
	 * The first argument wins over xalan: true gives the restricted Saxon factory whatever xalan
	 * says, false with xalan gives XSLTC, and false with false gives
	 * TransformerFactory.newInstance().
	 */
	private static TransformerFactory createFactory(boolean isXslt2, boolean xalan)
			throws TransformerConfigurationException {
		TransformerFactory factory;
		if (isXslt2) {
			factory = createSecureFactory();
		} else if (xalan) {
			factory = new TransformerFactoryImpl();
		} else {
			factory = TransformerFactory.newInstance();
		}
		return factory;
	}

	/**
	 * Creates a more secure version of saxon
	 */
	public static TransformerFactory createSecureFactory() throws TransformerConfigurationException {
		// Each call builds a new Saxon factory and configuration, so these resolver settings never
		// leak into other factories.
		net.sf.saxon.TransformerFactoryImpl factory = new net.sf.saxon.TransformerFactoryImpl();
		Configuration configuration = factory.getConfiguration();
		configuration.setCollationURIResolver(new MyCollationURIResolver());
		configuration.setCollectionURIResolver(new MyCollectionURIResolver());
		configuration.setOutputURIResolver(new RejectingOutputResolver());
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return factory;
	}

	public static Templates compile(Transformation transformation) throws TransformerConfigurationException {
		// Passing xalan as true means a template that is not XSLT 2 always compiles with XSLTC,
		// never with the platform default.
		TransformerFactory factory = createFactory(transformation.isXslt2(), true);
		byte[] styleSheet = transformation.getStyleSheet();
		Map<String, byte[]> externalFiles = transformation.getExternalFiles();
		ImportResolver resolver = new ImportResolver(styleSheet, externalFiles);
		ErrorListener listener = new LoggingErrorListener();
		factory.setURIResolver(resolver);
		factory.setErrorListener(listener);
		Source source = new StreamSource(new ByteArrayInputStream(styleSheet), transformation.getFilename());
		return factory.newTemplates(source);
	}

	public static Transformer createTransformer(Templates template, Transformation transformation)
			throws TransformerConfigurationException {
		// A fresh resolver and listener are attached to every transformer, because those set on
		// the factory in compile are not carried onto it here.
		Transformer result = template.newTransformer();
		result.setURIResolver(new ImportResolver(transformation.getStyleSheet(), transformation.getExternalFiles()));
		result.setErrorListener(new LoggingErrorListener());
		if (transformation.isXslt2()) {
			// compile built the Saxon factory for XSLT 2, so unparsed-text reads are refused here too.
			Controller controller = (Controller) (Object) result;
			controller.setUnparsedTextURIResolver(new MyUnparsedTextURIResolver());
		}
		return result;
	}

	private static class ImportResolver implements URIResolver {
		private final byte[] styleSheet;
		private final Map<String, byte[]> externalFiles;

		public ImportResolver(byte[] styleSheet, Map<String, byte[]> externalFiles) {
			this.styleSheet = styleSheet;
			this.externalFiles = externalFiles;
		}

		@Override
		public Source resolve(String href, String base) throws TransformerException {
			byte[] bytes;
			if (externalFiles != null && externalFiles.containsKey(href)) {
				bytes = externalFiles.get(href);
			} else if (StringUtils.equalsNullSafe(href, base)) {
				bytes = styleSheet;
			} else {
				String msg = ResourceBundleWrapper.LOGGING.getString("TM_IMPORTS_ARE_NOT_ALLOWED");
				throw new TransformerException(new ExternalEntityException(msg));
			}
			// The source keeps base as its systemId rather than href, so nested imports are still
			// checked against the original base.
			return new StreamSource(new ByteArrayInputStream(bytes), base);
		}
	}

	private static class LoggingErrorListener implements ErrorListener {
		public LoggingErrorListener() {
		}

		@Override
		public void error(TransformerException exception) throws TransformerException {
			LOG.fine("TM_TRANSFORM_ERROR", exception);
			throw exception;
		}

		@Override
		public void fatalError(TransformerException exception) throws TransformerException {
			LOG.fine("TM_TRANSFORM_ERROR", exception);
			throw exception;
		}

		@Override
		public void warning(TransformerException exception) throws TransformerException {
			LOG.fine("TM_TRANSFORM_ERROR", exception);
		}
	}

	private static class MyCollationURIResolver implements CollationURIResolver {
		private static final long serialVersionUID = 1L;

		/**
		 * Returns null for every collation name, so this resolver never supplies a collator.
		 */
		public StringCollator resolve(String collationName, String defaultCollationName,
				Configuration config) {
			return null;
		}
	}

	private static class MyCollectionURIResolver extends StandardCollectionURIResolver {
		private static final long serialVersionUID = 1L;

		@Override
		public SequenceIterator<?> resolve(String href, String base, XPathContext context) throws XPathException {
			// Hrefs that, resolved against base, are not http or https are refused. Null and all
			// other hrefs go to Saxon's standard collection resolver.
			if (href != null) {
				String scheme;
				// A relative href against an http base inherits the http scheme and passes; one
				// against a file base, or an unparseable href or base, ends with a non-http or
				// null scheme and is refused.
				try {
					URI uri = new URI(href);
					if (!uri.isAbsolute() && base != null) {
						uri = new URI(base).resolve(uri);
					}
					scheme = uri.getScheme();
				} catch (URISyntaxException e) {
					scheme = null;
				}
				if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
					throw new XPathException(ResourceBundleWrapper.LOGGING.getString("TM_FILES_ARE_NOT_ALLOWED"));
				}
			}
			return super.resolve(href, base, context);
		}
	}

	private static class RejectingOutputResolver implements OutputURIResolver {

		/**
		 * Saxon may ask for a new resolver per transformation; each instance still rejects every
		 * output.
		 */
		public OutputURIResolver newInstance() {
			return new RejectingOutputResolver();
		}

		/**
		 * Every href throws, so xsl:result-document cannot open any secondary output.
		 */
		public Result resolve(String href, String base) throws TransformerException {
			throw new TransformerException(
					ResourceBundleWrapper.LOGGING.getString("TM_SECONDARY_OUTPUT_NOT_ALLOWED"));
		}

		/**
		 * Nothing is ever opened by resolve, so there is nothing to close.
		 */
		public void close(Result result) {
		}

	}

	public static class MyUnparsedTextURIResolver implements UnparsedTextURIResolver {
		private static final long serialVersionUID = 1L;

		/**
		 * Throws for every URI and encoding, so any unparsed-text read fails during the
		 * transformation.
		 */
		public Reader resolve(URI absoluteURI, String encoding, Configuration config) throws XPathException {
			throw new XPathException(
					ResourceBundleWrapper.LOGGING.getString("TM_UNPARSED_TEXT_NOT_SUPPORTED"));
		}
	}
}
