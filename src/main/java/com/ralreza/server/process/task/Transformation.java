/*
 * Holds the settings of one XSLT transformation step (stylesheet bytes, external files and output
 * flags) and hands each run to TransformationProcessor. The compiled Templates and the list of
 * top-level parameter names are derived lazily from the stylesheet and cached in transient fields.
 * The setters that change the stylesheet or its external files clear those caches, so the next run
 * rebuilds them. Cache reads and resets are synchronized on the instance, so threads running the
 * same task share one compilation.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.TransformationProcessor;
import com.ralreza.util.StringUtils;
import com.ralreza.util.TransformerManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Processing task that transforms the document with an XSLT stylesheet. The stylesheet may import
 * the external files kept with it, and its top-level parameters take the values of the process
 * attributes of the same names.
 */
@TaskLink(url = Transformation.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/transformation.png")
public final class Transformation extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskTransform.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Finds an opening stylesheet or transform element, with or without a namespace prefix, whose
	 * version attribute starts with 2 or 3: <xsl:stylesheet version="2.0"> matches, version="1.0"
	 * does not.
	 */
	private static final Pattern XSLT2_VERSION =
			Pattern.compile("<(\\w+:)?(stylesheet|transform)\\b[^>]*\\bversion\\s*=\\s*[\"'][23]");

	private byte[] _styleSheet;
	private String _filename;
	private boolean _streamOutput;
	private boolean _convertToXml;
	private Map<String, byte[]> _externalFiles = new LinkedHashMap<>();
	/**
	 * Not serialized, so a deserialized task has null here and compiles again on first use through
	 * getTemplate.
	 */
	private transient Templates _template;
	private transient List<String> _globalParameters;

	public Transformation() {
	}

	public Transformation(final byte[] styleSheet, final String filename, final boolean streamOutput) {
		_styleSheet = styleSheet;
		_filename = filename;
		_streamOutput = streamOutput;
	}

	public byte[] getStyleSheet() {
		return _styleSheet;
	}

	/**
	 * Replaces the stylesheet; it is compiled again on the next run.
	 */
	public synchronized void setStyleSheet(final byte[] styleSheet) {
		_styleSheet = styleSheet;
		_template = null;
		// The parameter names also come from the stylesheet, so they are dropped along with the
		// compiled form.
		_globalParameters = null;
	}

	public String getFilename() {
		return _filename;
	}

	public void setFilename(final String filename) {
		_filename = filename;
	}

	/**
	 * @return true if the output is streamed to the funnel instead of being buffered
	 */
	public boolean isStreamOutput() {
		return _streamOutput;
	}

	public void setStreamOutput(final boolean streamOutput) {
		_streamOutput = streamOutput;
	}

	/**
	 * @return true if a non-XML input is converted to XML before the transformation
	 */
	public boolean isConvertToXml() {
		return _convertToXml;
	}

	public void setConvertToXml(final boolean convertToXml) {
		_convertToXml = convertToXml;
	}

	/**
	 * @return the files the stylesheet may import or include, by the href it uses for them
	 */
	public Map<String, byte[]> getExternalFiles() {
		return _externalFiles;
	}

	public synchronized void setExternalFiles(final Map<String, byte[]> externalFiles) {
		// Copies the given map, so later changes to the caller's map are not seen; only the
		// compiled form is cleared, because the parameter names depend on the stylesheet alone.
		_externalFiles = externalFiles == null ? new LinkedHashMap<>() : new LinkedHashMap<>(externalFiles);
		_template = null;
	}

	/**
	 * @return true if the stylesheet declares XSLT version 2 or 3
	 */
	public boolean isXslt2() {
		// Decodes the bytes as UTF-8 and searches the whole text, so any matching stylesheet
		// element anywhere yields true.
		return _styleSheet != null && XSLT2_VERSION.matcher(StringUtils.newStringUtf8(_styleSheet)).find();
	}

	/**
	 * @return the compiled stylesheet, compiled on first use
	 * @throws TransformerConfigurationException if the stylesheet does not compile
	 */
	public synchronized Templates getTemplate() throws TransformerConfigurationException {
		if (_template == null) {
			// TransformerManager compiles from this task's own stylesheet and external files;
			// holding the lock means concurrent first calls compile only once.
			_template = TransformerManager.compile(this);
		}
		return _template;
	}

	/**
	 * @return the names of the stylesheet's top-level parameters; none if it cannot be read
	 */
	public synchronized List<String> getGlobalParameters() {
		if (_globalParameters == null) {
			try {
				_globalParameters = _styleSheet == null ? Collections.<String>emptyList()
						: TransformationProcessor.extractParamNames(_styleSheet);
			}
			catch (Exception e) {
				// Any failure is cached as an empty list, so extraction is not retried until
				// setStyleSheet clears the cache.
				_globalParameters = Collections.emptyList();
			}
		}
		return _globalParameters;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_TRANSFORMATION_FILENAME"), StringUtils.nullToEmpty(getFilename())); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_TRANSFORMATION_STREAM_OUTPUT"), LogUtils.yesNo(isStreamOutput())); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_TRANSFORMATION_CONVERT_TO_XML"), LogUtils.yesNo(isConvertToXml())); //$NON-NLS-1$
		return map;
	}

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		TransformationProcessor.execute(funnel, state, this);
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_TRANSFORMATION"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		// Streaming is on exactly when the output is streamed to the funnel.
		return isStreamOutput();
	}

	/**
	 * The copy gets its own map of external files and compiles its stylesheet itself.
	 */
	@Override
	public synchronized Transformation clone() {
		final Transformation clone = (Transformation) super.clone();
		// The map is copied, but the stylesheet and file byte arrays stay shared with the
		// original.
		clone._externalFiles = new LinkedHashMap<>(_externalFiles);
		clone._template = null;
		clone._globalParameters = null;
		return clone;
	}
}
