package com.ralreza.server.gdm;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.process.task.Transformation;
import com.ralreza.util.StringUtils;
import com.ralreza.util.TransformerManager;
import com.ralreza.util.XmlParserPool;
import com.ralreza.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * Exports machine policies as preferences XML.
 */
public final class MachinePolicyExporter
{
	/** A logger for system log events. */
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
	private final ManagedMachinePolicy policy;

	/**
	 * Creates a new export object for a machine policy.
	 *
	 * @param policy  the machine policy being exported
	 */
	public MachinePolicyExporter( ManagedMachinePolicy policy )
	{
		this.policy = policy;
	}

	/**
	 * Exports to stream. This method internally uses a {@link ConfigurationManager
	 * configuration manager} to write the preferences. In order to complete its job,
	 * this exporter will configure the configuration manager with a custom
	 * {@link ConfigurationManager.PreferencesWriter preference writer} instance.
	 *
	 * @param  output  the output stream
	 * @param  secret  the secret key
	 */
	public void exportTo( final OutputStream output, final char[] secret )
		throws ConfigurationManagerException, ValidationException
	{
		// The configuration manager writes through this exporter, so the exported XML passes
		// through transformExport before it reaches the output.
		PreprocessingExporter exporter = new PreprocessingExporter( policy );
		ConfigurationManager.getInstance().exportConfiguration( output, secret, exporter );
	}

	/**
	 * Makes any necessary configuration manager transformations for exporting classes
	 *
	 * @param  source  the preferences XML piped export
	 * @param  destination  the export destination stream
	 * @param  policy  the machine policy to use for the transformation
	 * @param  dropAgents  If true, the GDM agents node is dropped.
	 */
	public static final void transformExport( InputStream source, OutputStream destination,
		ManagedMachinePolicy policy, boolean dropAgents ) throws ConfigurationManagerException
	{
		// Each selected editable field becomes one template that overrides a single entry value.
		EditableField[] editableFields = policy.getSelectedEditables();
		InputSource inputSource = new InputSource( source );

		Transformation transformation = new Transformation();
		StringBuilder style = new StringBuilder();
		style.append( XmlUtils.DECLARATION_WITHOUT_STANDALONE )
			.append( "<xsl:stylesheet" )
			.append( " xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" )
			.append( " version=\"1.0\">" )
			.append( "<xsl:output encoding=\"UTF-8\" doctype-system=\"http://java.sun.com/dtd/preferences.dtd\"/>" );
		// An empty template removes the node named gdm under server and everything below it from
		// the export.
		if( dropAgents )
		{
			style.append( "<xsl:template match=\"node[@name='server']/node[@name='gdm']\"/>" );
		}
		// Override patterns have a higher default priority than the identity template appended
		// below, so they take precedence wherever both match.
		for( EditableField editableField: editableFields )
		{
			appendEditableTemplate( style, editableField );
		}
		// The identity template copies every element and attribute that no other template matches.
		style.append(
			"<xsl:template match=\"*|@*\"><xsl:copy><xsl:apply-templates select=\"*|@*\"/></xsl:copy></xsl:template>" )
			.append( "</xsl:stylesheet>" );
		transformation.setStyleSheet( StringUtils.getUtf8Bytes( style.toString() ) );
		transformation.setFilename( "gdm.xsl" );

		try
		{
			Transformer transformer = TransformerManager.transform( transformation.getStyleSheet(),
				transformation.getFilename(), transformation.getExternalFiles(), false, false );
			inputSource.setSystemId( "ralreza://" );
			SAXSource src = new SAXSource( inputSource );
			StreamResult dest = new StreamResult( destination );
			SAXParser parser = null;
			final XmlParserPool pool = XmlParserPool.getInstance();
			try
			{
				parser = pool.acquireParser( false );
				src.setXMLReader( parser.getXMLReader() );
				transformer.transform( src, dest );
			}
			finally
			{
				pool.releaseParser( parser );
			}
		}
		catch( Exception ex )
		{
			// Every failure, including errors while building the transformer, is wrapped in
			// ConfigurationManagerException.
			throw new ConfigurationManagerException( ex );
		}
	}

	private static void appendEditableTemplate( StringBuilder style, EditableField editableField )
	{
		// Field values are markup-escaped because they are placed inside XSL attribute values and
		// text.
		style.append( "<xsl:template match=\"node[@name='" )
			.append( XmlUtils.escapeMarkup( editableField.getPolicyName() ) )
			.append( "']/*[entry[@key='**CLASSNAME**' and @value='" )
			.append( XmlUtils.escapeMarkup( editableField.getClassName() ) )
			.append( "']]/entry[@key='" )
			.append( XmlUtils.escapeMarkup( editableField.getFieldName() ) )
			.append( "']/@value\">" )
			.append( "<xsl:attribute name=\"value\">" )
			.append( "<xsl:text>" )
			.append( XmlUtils.escapeMarkup( editableField.getOverrideValue() ) )
			.append( "</xsl:text>" )
			.append( "</xsl:attribute>" )
			.append( "</xsl:template>" );
			// Each related field is given the parent's policy name before its own template is
			// appended. This changes the related field objects themselves and recurses into their
			// related fields.
			editableField.getRelatedFields()
				.stream()
				.peek( rf -> rf.setPolicyName( editableField.getPolicyName() ) )
				.forEach( rf -> appendEditableTemplate( style, rf ) );
	}

	/**
	 * Implements the preference writer logic of this export.
	 */
	private static final class PreprocessingExporter implements ConfigurationManager.PreferencesWriter
	{
	   /** The machine policy being exported */
		private final ManagedMachinePolicy policy;

		/** The failure of the transformation thread, if any */
		private volatile ConfigurationManagerException transformFailure;

		/**
		 * Creates a new backing store preprocessor for the exporting machine policy.
		 *
		 * @param  policy  the given instance of the machine policy being exported
		 */
		private PreprocessingExporter( final ManagedMachinePolicy policy )
		{
			this.policy = policy;
		}

		/**
		 * Piped preprocessing of the exported preferences before the preferences are
		 * actually written.
		 *
		 * @param  output  the final preference XML output stream
		 */
		@Override
		public final void writePreferences( final OutputStream output )
		   throws ConfigurationManagerException
		{
			/*
			* Preprocessing will use the standard transformation mechanism. The trick
			* here is that since the 'export' operation requires a stream, but
			* preprocessing requires reading the contents of a stream, we need to use
			* the standard 'piped streams' approach for handling such situations.
			*/
			try
			{
				// The whole user preferences root is exported; transformExport then trims and
				// overrides it.
				final Preferences node = Preferences.userRoot();

				try( PipedInputStream inputFromPreferences = new PipedInputStream() )
				{
					exportPreferences( output, node, inputFromPreferences );
				}
			}
			catch( final Exception ex )
			{
				LOGGER.severe( "CFGMGR_EXPORT_PREPROCESS", ex.getMessage(), ex );
				throw new ConfigurationManagerException( ex );
			}
		}

      /**
       * Make the export preferences.
       *
       * @param  output  the final preference XML output stream
       * @param  node  the preferences node
       * @param  is  the stream input
       */
	   public void exportPreferences( final OutputStream output,
                                final Preferences node,
                                final PipedInputStream is ) throws IOException, BackingStoreException, InterruptedException
      {
	      final Thread preExportThread;
	      transformFailure = null;
	      try( PipedOutputStream os = new PipedOutputStream() )
	      {
	         os.connect( is );
	         // The transformation runs on its own thread so exportSubtree can fill the pipe while
	         // it is being read.
	         preExportThread = startPreprocessThread( output, is );
	         preExportThread.setName( "Export Preferences Thread" );
	         // As a daemon, a stalled transformation does not keep the JVM alive.
	         preExportThread.setDaemon( true );
	         preExportThread.start();
	         // Started after the reader thread, so the bounded pipe buffer is drained as it fills.
	         node.exportSubtree( os );
	      }

	      // the transformation sees the end of the stream only once the pipe is closed
	      preExportThread.join();
	      if( transformFailure != null )
	      {
	         throw new IOException( transformFailure );
	      }
      }

      /**
       * Start the preprocess thread.
       *
       * @param  output  the final preference XML output stream
       * @param  is  the stream input
       */
      public Thread startPreprocessThread( final OutputStream output,
                                           final PipedInputStream is )
      {
         return new Thread( () ->
         {
            try
            {
               // Errors here are recorded and rethrown by exportPreferences after the join.
               transformExport( is, output, policy, policy.isExcludeAgents() );
            }
            catch( ConfigurationManagerException ex )
            {
               transformFailure = ex;
               LOGGER.severe( "CFGMGR_EXPORT_PREPROCESS", ex.getMessage(), ex );
            }
         } );
      }
	}
}
