/*
 * Turns XML log records into LogRecordBean objects during a SAX parse, accepting both long and
 * short tag names, and filters them by user access, level, policy names, a message regex and a
 * date range. Element names are looked up in a static map of ElementHandler objects. The record,
 * exception and frame handlers open the current bean on start, and leaf elements copy the buffered
 * text into it on end. Text piles up in characters() and is cleared at every end tag. Records that
 * pass the filters are counted by recordIndex: those before startIndex are skipped, the rest are
 * collected or written to an output stream, and the parse is cut off once a page is full.
 */
package com.ralreza.server.logging;

import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.DateUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.BaseXmlHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The LogHandler processes XML records from an InputStream as the SAX content handler.
 * Each message in the log file must be of the form:
 *
 * <pre>
 * <record><date>DATE</date><sequence>SEQ</sequence><session>SES</session><level>LEVEL</level><message>MESSAGE</message></record>
 * </pre>
 * and
 * <pre>
 * <r><d>DATE</d><s>SEQ</s><se>SES</se><l>LEVEL</l><m>MESSAGE</m></r>
 * </pre>
 * where DATE, SEQ, SES, LEVEL, and MESSAGE are message-specific fields.
 */
public class LogHandler extends BaseXmlHandler
{
	/**
	 * Value of maxRecords that turns off the page-full stop in startElement; callers in
	 * LogFileReader pass -1 directly for the same effect.
	 */
	public static final int NO_LIMIT = -1;
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

	public enum Format
	{
		HTML,
		TEXT
	}
	
	/**
	 * Handles the start and end of one element.
	 */
	private static interface ElementHandler
	{
		void onStart(LogHandler lh);
		void onEnd(LogHandler lh) throws SAXException;
	}

	/**
	 * Keyed by element local name, with the long and short tag of each field mapped to the same
	 * handler. It is filled once in the static block and shared by every instance, so each handler
	 * keeps its state on the LogHandler passed to it.
	 */
	private static final Map<String, ElementHandler> handlers = new HashMap<>();
	
	private final List<LogRecordBean> records;
	private final boolean parseRecords;
	private final StringBuffer textBuffer;
	
	private final int startIndex;
	private final int maxRecords;
	private final Level minLevel;
	
	/**
	 * Built in the constructor from the pipe-separated policy name string; an empty set means no
	 * policy filter.
	 */
	private final Set<String> policyNames;
	/**
	 * False when no message pattern, policy names or date range is set and the level is FINE or
	 * FINEST; then only the access check decides delivery.
	 */
	private final boolean needsFiltering;
	private final Date fromDate;
	private final Date toDate;
	private final boolean noDateRange;
	/**
	 * Set to the log file's date and passed to LogUtils.parseTimeOnDate with each record's date
	 * text.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private final Set<String> accessibleKeys;

	private final AccessUser accessRule;
	private final LogFileName requestContext;
	/**
	 * Counts records that passed the filters in this parse, including those skipped before
	 * startIndex; reset by startDocument.
	 */
	private int recordIndex;
	private LogRecordBean currentRecord;
	private List<ExceptionBean> currentExceptions;
	private ExceptionBean currentException;
	private List<StackFrame> currentFrames;
	private StackFrame currentFrame;
	private String currentElement;
		
	private Pattern messagePattern;
	private OutputStream output;
	private Format outputFormat;

	private static class RecordElementHandler implements ElementHandler
	{
		@Override
		public void onStart(LogHandler lh)
		{
			if(lh.isTransactionLog())
				lh.currentRecord = new TransactionRecordBean();
			else
				lh.currentRecord = new LogRecordBean();
		}

		@Override
		public void onEnd(LogHandler lh) throws SAXException
		{
			if(lh.currentRecord != null)
			{
				// Deliver the record only if it passes all filters.
				boolean render = this.matchesAccess(lh);
				
				// With no filter set, every record the user may access is delivered.
				if(lh.needsFiltering)
				{
					// Checks run left to right and stop at the first failure, so the date check,
					// which parses text, runs only for records that passed the cheaper checks.
					render = this.matchesLevel(lh) && this.matchesPolicyName(lh) && 
						this.matchesPattern(lh) && this.matchesDateRange(lh) && 
						this.matchesAccess(lh);
					
				}
				
				if(render)
				{
					// Example: with startIndex 20 and maxRecords 10, matches 0 to 19 are only
					// counted and 20 to 29 are delivered; when recordIndex reaches 30, the next
					// start tag stops the parse.
					if(lh.recordIndex >= lh.startIndex)
					{
						if(lh.output == null)
						{
							if(lh.isMessageParsed() || lh.isTransactionLog())
							{
								lh.currentRecord.parseMessage();
							}
							// Each record is inserted at the head, so the list holds records in
							// the reverse of file order.
							lh.records.add(0, lh.currentRecord);
						}
						else
						{
							// Streaming mode used for downloads: the record is written out and not
							// kept in the list.
							writeFormatted(lh);
						}
					}
						
					lh.recordIndex++;
				}
			}
		}

		private boolean matchesAccess(LogHandler lh)
		{
			// Every record passes when there is no current user, the user is a super user, or the
			// log file bypasses access rules; otherwise the record's policy key must be in
			// accessibleKeys.
			if(lh.accessRule == null || lh.accessRule.isSuperUser() || lh.requestContext.bypassesAccessRules())
			{
				return true;
			}
			
			String key = LogUtils.policyKey(lh.currentRecord);
			return lh.accessibleKeys.contains(key);
		}

		private boolean matchesPolicyName(LogHandler lh)
		{
			Set<String> names = lh.policyNames;
			String currentPolicyName = lh.currentRecord.getPolicyName();
			
			return names.isEmpty() || names.contains(currentPolicyName);
		}

		private boolean matchesLevel(LogHandler lh)
		{
			// The record stores its level as text, which LogUtils.levelFromLetter maps to a Level
			// so the numeric values can be compared.
			return LogUtils.levelFromLetter(lh.currentRecord.getLevel()).intValue() >= lh.minLevel.intValue();
		}

		private boolean matchesPattern(LogHandler lh)
		{
			try
			{
				// matches() needs the whole toString() of the record to fit the pattern, so a
				// plain word like "timeout" matches only when surrounded by ".*".
				return (lh.messagePattern == null || lh.messagePattern.matcher(lh.currentRecord.toString()).matches());
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
				
			}
			
			return false;
		}

		private boolean matchesDateRange(LogHandler lh)
		{
			if(lh.noDateRange)
				return true;
			
			String recordDateStr = lh.currentRecord.getDate();
			Date recordDate;
			try
			{
				recordDate = LogUtils.parseTimeOnDate(lh.calendar, recordDateStr);
			}
			catch (ParseException e)
			{
				// Records with unparsable dates pass the filter.
				
				return true;
			}
			
			// Both bounds are inclusive; a missing bound was replaced by MIN_DATE or MAX_DATE in
			// the constructor.
			return recordDate.compareTo(lh.fromDate) >= 0 && recordDate.compareTo(lh.toDate) <= 0;
		}

		private void writeFormatted(LogHandler lh) throws SAXException
		{
			try
			{
				switch(lh.outputFormat)
				{
				case HTML:
					String htmlText = lh.currentRecord.toHtml();
					lh.output.write(htmlText.getBytes());
					break;
				case TEXT:
					String txtText = lh.currentRecord.toText();
					lh.output.write(txtText.getBytes());
					break;
				}
			}
			catch (IOException e)
			{
				// Wrapping the write failure lets it leave the SAX callback, which can only throw
				// SAXException.
				throw new SAXException(e);
			}
		}
	}

	public LogHandler(LogHandlerBuilder builder)
	{
		this.records = new LinkedList<>();
		this.parseRecords = builder.parseRecords;
		this.maxRecords = builder.maxRecords;
		this.startIndex = builder.startIndex;
		this.minLevel = builder.minLevel;
		policyNames = new HashSet<>();
		if(!StringUtils.isEmpty(builder.policyNames))
		{
			// Example: "(alpha|beta|gamma)" splits into "(alpha", "beta" and "gamma)". The first
			// loses its leading '(' and the last its trailing ')', so the set becomes alpha, beta,
			// gamma.
			String[] names = builder.policyNames.split("\\|");
			for(String name : names)
			{
				if(name.charAt(0) == '(')
					policyNames.add(name.substring(1));
				else
				{
					int len = name.length();
					if(name.charAt(len - 1) == ')')
						policyNames.add(name.substring(0, len - 1));
					else
						policyNames.add(name);
				}
			}
		}
		// Null argument shall be just like wide open dates.
		this.fromDate = builder.fromDate == null ? DateUtils.MIN_DATE : builder.fromDate;
		this.toDate = builder.toDate == null ? DateUtils.MAX_DATE : builder.toDate;
		// Identity comparison: only the default MIN_DATE and MAX_DATE objects, or those same
		// instances passed in, count as no date range.
		this.noDateRange = this.fromDate == DateUtils.MIN_DATE && this.toDate == DateUtils.MAX_DATE;
		// requestContext must be set on the builder, because its date seeds the calendar here.
		this.calendar.setTime(builder.requestContext.getDate());
		// FINE and FINEST count as no level filter, matching the same rule LogFileReader uses for
		// pullingCounts.
		this.needsFiltering = !StringUtils.isEmpty(builder.messagePattern)
				|| !StringUtils.isEmpty(builder.policyNames)
				|| !this.noDateRange
				|| (Level.FINE != builder.minLevel && Level.FINEST != builder.minLevel);
		
		if(!StringUtils.isEmpty(builder.messagePattern))
			this.messagePattern = Pattern.compile(builder.messagePattern);
		
		this.textBuffer = new StringBuffer();
		// Both the user and the allowed keys are taken once, at construction, from LogScanner.
		this.accessRule = LogScanner.getCurrentUser();
		this.accessibleKeys = LogScanner.loadAllowedProjects();
		this.requestContext = builder.requestContext;
	}

	public boolean isMessageParsed()
	{
		return this.requestContext.isParseMessages();
	}

	public boolean isTransactionLog()
	{
		return this.requestContext.isTransactionLog();
	}
	
	public boolean bypassesAccessRules()
	{
		return requestContext.bypassesAccessRules();
	}

	public void setOutput(OutputStream output)
	{
		this.output = output;
	}
	
	public void setOutputFormat(Format format)
	{
		this.outputFormat = format;
	}
	
	@Override
	public void startDocument()
	{
		// Clears the results so that each parse begins with an empty list and a zero count.
		this.records.clear();
		this.recordIndex = 0;
	}

	@Override
	public void startElement(
		String uri,
		String elementName,
		String qName,
		Attributes attributes)
		throws SAXException
	{
		ElementHandler eh;
		if(this.parseRecords)
		{
			// The check runs on every start tag, so the parse ends at the first element after the
			// page fills. If the builder leaves maxRecords at 0 while parseRecords is true, it
			// stops at the very first element, because 0 - 0 equals 0.
			if((this.maxRecords != NO_LIMIT) && (this.recordIndex - this.startIndex == this.maxRecords))
				throw new StopParsingException();
			eh = handlers.get(elementName);
			if(eh != null)
			{
				eh.onStart(this);
			}
		}
		// Set even when records are not parsed; characters() uses it to tell text inside an
		// element from text after an end tag.
		this.currentElement = elementName; // use this for the text
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if(this.parseRecords)
		{
			// Text is buffered only once a record has begun, so character data before the first
			// record is dropped.
			if(this.currentElement != null && this.currentRecord != null)
				this.textBuffer.append(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		ElementHandler eh;
		if(this.parseRecords)
		{
			eh = handlers.get(localName);
			if(eh != null)
				eh.onEnd(this);
		}
		else
		{
			// Count-only mode: record ends are counted only when no filter is set, since unparsed
			// records cannot be checked against filters.
			if(!this.needsFiltering)
			{
				if(localName.equals("r") || localName.equals("record"))
					this.recordIndex++;
			}
		}
		
		// Clearing after every end tag leaves each leaf handler with just the text of its own
		// element.
		this.currentElement = null;
		this.textBuffer.setLength(0);
	}

	public List<LogRecordBean> getRecords()
	{
		return records;
	}
	
	/**
	 * Registers one handler for each pair of long and short tag names; policy name and policy type
	 * have only their short tags.
	 */
	static
	{
		RecordElementHandler recordHandler = new RecordElementHandler();
		handlers.put(LogFileReader.RECORD_TAG, recordHandler);
		handlers.put(LogFileReader.RECORD_SHORT_TAG, recordHandler);
		
		ElementHandler exceptionHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh)
			{
				// Reuses the record's exception list when one exists, so several exception
				// elements in one record are all appended to it.
				lh.currentExceptions = lh.currentRecord.getExceptions();
				if(lh.currentExceptions == null)
				{
					lh.currentExceptions = new ArrayList<>();
					lh.currentRecord.setExceptions(lh.currentExceptions);
				}
				lh.currentException = new ExceptionBean();
				lh.currentExceptions.add(lh.currentException);
			}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentException = null;}
		};
		handlers.put(LogFileReader.EXCEPTION_TAG, exceptionHandler);
		handlers.put(LogFileReader.EXCEPTION_SHORT_TAG, exceptionHandler);
		
		ElementHandler frameHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh)
			{
				// Frames attach to the exception opened by the enclosing exception element.
				lh.currentFrames = lh.currentException.getFrames();
				if(lh.currentFrames == null)
				{
					lh.currentFrames = new ArrayList<>();
					lh.currentException.setFrames(lh.currentFrames);
				}
				
				lh.currentFrame = new StackFrame();
				lh.currentFrames.add(lh.currentFrame);
			}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentFrame = null;}
		};
		handlers.put(LogFileReader.FRAME_TAG, frameHandler);
		handlers.put(LogFileReader.FRAME_SHORT_TAG, frameHandler);		
		
		ElementHandler dateHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentRecord.setDate(lh.textBuffer.toString());}
		};
		handlers.put(LogFileReader.DATE_TAG, dateHandler);
		handlers.put(LogFileReader.DATE_SHORT_TAG, dateHandler);
		
		ElementHandler sequenceHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentRecord.setSequence(lh.textBuffer.toString());}
		};
		handlers.put(LogFileReader.SEQUENCE_TAG, sequenceHandler);
		handlers.put(LogFileReader.SEQUENCE_SHORT_TAG, sequenceHandler);
		
		ElementHandler policyNameHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh)
			{
				lh.currentRecord.setPolicyName(lh.textBuffer.toString());
			}
		};
		handlers.put(LogFileReader.POLICY_NAME_TAG, policyNameHandler);

		// POLICY TYPE:
		ElementHandler policyTypeHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh)
			{
				try
				{
					// Policy type text is parsed as a decimal integer.
					lh.currentRecord.setPolicyType(Integer.parseInt(lh.textBuffer.toString()));
				}
				catch (NumberFormatException e)
				{
					// Non-numeric values are ignored.
				}
			}
		};
		handlers.put(LogFileReader.POLICY_TYPE_TAG, policyTypeHandler);		
		
		ElementHandler sessionHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentRecord.setSession(lh.textBuffer.toString());}
		};
		handlers.put(LogFileReader.SESSION_TAG, sessionHandler);
		handlers.put(LogFileReader.SESSION_SHORT_TAG, sessionHandler);
		
		ElementHandler messageCodeHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentRecord.setMessageCode(lh.textBuffer.toString());}
		};
		handlers.put(LogFileReader.MESSAGE_CODE_TAG, messageCodeHandler);
		handlers.put(LogFileReader.MESSAGE_CODE_SHORT_TAG, messageCodeHandler);

		ElementHandler levelHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentRecord.setLevel(lh.textBuffer.toString());}
		};
		handlers.put(LogFileReader.LEVEL_TAG, levelHandler);
		handlers.put(LogFileReader.LEVEL_SHORT_TAG, levelHandler);
		
		ElementHandler messageHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh)
			{
				// A message inside an open exception is the exception's message; currentException
				// is cleared at the exception end tag, so later messages go to the record.
				if(lh.currentException != null)
				{
					lh.currentException.setMessage(lh.textBuffer.toString());
				}
				else
				{
					lh.currentRecord.setMessage(lh.textBuffer.toString());
				}
			}
		};
		handlers.put(LogFileReader.MESSAGE_TAG, messageHandler);
		handlers.put(LogFileReader.MESSAGE_SHORT_TAG, messageHandler);
		
		ElementHandler classHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh)
			{
				// Class and method text is kept only while a frame is open.
				if(lh.currentFrame != null)
				{
					lh.currentFrame.setClassName(lh.textBuffer.toString());
				}
			}
		};
		handlers.put(LogFileReader.CLASS_TAG, classHandler);		
		handlers.put(LogFileReader.CLASS_SHORT_TAG, classHandler);
		
		ElementHandler methodHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			@Override
			public void onEnd(LogHandler lh){
				if(lh.currentFrame != null){
					lh.currentFrame.setMethodName(lh.textBuffer.toString());
				}
			}
		};
		handlers.put(LogFileReader.METHOD_TAG, methodHandler);
		handlers.put(LogFileReader.METHOD_SHORT_TAG, methodHandler);
						
		ElementHandler sourceHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh){}
			
			// The source element's text is stored as the current frame's file name.
			@Override
			public void onEnd(LogHandler lh) {lh.currentFrame.setFileName(lh.textBuffer.toString());}
		};
		handlers.put(LogFileReader.SOURCE_TAG, sourceHandler);
		handlers.put(LogFileReader.SOURCE_SHORT_TAG, sourceHandler);
		
		ElementHandler lineHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh) {}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentFrame.setLineNumber(lh.textBuffer.toString());}
		};
		handlers.put(LogFileReader.LINE_TAG, lineHandler);
		handlers.put(LogFileReader.LINE_SHORT_TAG, lineHandler);
		
		ElementHandler framesInCommonHandler = new ElementHandler()
		{
			@Override
			public void onStart(LogHandler lh) {}
			
			@Override
			public void onEnd(LogHandler lh) {lh.currentException.setFramesInCommon(lh.textBuffer.toString());}
		};		
		handlers.put(LogFileReader.FRAMES_IN_COMMON_TAG, framesInCommonHandler);
		handlers.put(LogFileReader.FIC_TAG, framesInCommonHandler);
	}

	/**
	 * Unset fields keep Java defaults: parseRecords false, startIndex and maxRecords 0, and null
	 * strings, dates and context.
	 */
	public static class LogHandlerBuilder
	{
		private boolean parseRecords;
		private int startIndex;
		private int maxRecords;
		private String messagePattern;
		private Level minLevel;
		private String policyNames;
		private Date fromDate;
		private Date toDate;
		private LogFileName requestContext;
		
		public LogHandlerBuilder(){ }

		public LogHandlerBuilder setParseRecords(boolean parseRecords){
			this.parseRecords = parseRecords;
			return this;
		}

		public LogHandlerBuilder setStartIndex(int startIndex){
			this.startIndex = startIndex;
			return this;
		}

		public LogHandlerBuilder setMaxRecords(int maxRecords){
			this.maxRecords = maxRecords;
			return this;
		}

		public LogHandlerBuilder setMessagePattern(String messagePattern){
			this.messagePattern = messagePattern;
			return this;
		}

		public LogHandlerBuilder setMinLevel(Level minLevel){
			this.minLevel = minLevel;
			return this;
		}

		public LogHandlerBuilder setPolicyNames(String policyNames){
			this.policyNames = policyNames;
			return this;
		}
		
		public LogHandlerBuilder setFromDate(Date fromDate){
			this.fromDate = fromDate;
			return this;
		}
		
		public LogHandlerBuilder setToDate(Date toDate){
			this.toDate = toDate;
			return this;
		}

		public LogHandlerBuilder setRequestContext(LogFileName requestContext){
			this.requestContext = requestContext;
			return this;
		}

		public LogHandler build(){
			return new LogHandler(this);
		}
	}
	
	/**
	 * Recoverable parse errors are logged only when FINER is enabled.
	 */
	@Override 
	public final void error(SAXParseException e)
	{
		if(this.logger.isFinerEnabled())
			this.logger.finer("LOG_HANDLER_ERROR", e);
	}
	
	@Override 
	public final void warning(SAXParseException e)
	{
		// Warnings are always logged.
		this.logger.warning("LOG_HANDLER_WARNING", e);
	}
	
	@Override 
	public final void fatalError(SAXParseException e)
	{
		// Fatal parse errors are likewise logged only at FINER.
		if(this.logger.isFinerEnabled())
			this.logger.finer("LOG_HANDLER_FATAL_ERROR", e);
	}
}
