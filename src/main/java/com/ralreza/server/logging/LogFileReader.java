package com.ralreza.server.logging;

import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DateUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.SAXException;

/**
 * Reads log records from XML log files, caching record counts and offsets
 * per log file.
 */
public final class LogFileReader
{
	/** Do not instantiate this class. */
	private LogFileReader()
	{
	}
	
	/** Cached read state of one log file. */
	static class ReadState
	{
		/** Number of records counted without filters. */
		private int unfilteredRecordCount;
		
		/** The source specified for the filter. */
		private String sourceFilter;
		
		/** Number of records that matched the source filter. */
		private int filteredRecordCount; // How many records passed the filter.
		
		/** Offset in the file stream of the first record matching the filter. */
		private long filteredStartOffset;
		
		/** Offset in the file stream of the end of the last record matching the filter.*/
		private long filteredEndOffset;
		
		/** The file length when the unfiltered count was taken. */
		private long unfilteredLength;
		
		/** A list of all known record offsets. */
		private final List<Long> recordOffsets = new LinkedList<>();
		
		/** The level used to filter records. */
		private String levelFilter = Level.FINE.getName();
		
		/** The policy name filter string. */
		private String messageFilter = "";
		
		/** The file length when filtered for source, level, date range and policy names. */
		private long filteredLength;

		/**
		 * Start of the cached date filter in epoch milliseconds. A null from-date is stored as the
		 * minimum date's time.
		 */
		private long fromTime;

		/**
		 * End of the cached date filter in epoch milliseconds. A null to-date is stored as the
		 * maximum date's time.
		 */
		private long toTime;
		
		/**
		 * User whose access rules applied to the cached filtered values, so a different user never
		 * matches them.
		 */
		private AccessUser accessRule = LogScanner.getCurrentUser();
		
		/** Creates an empty state. */
		public ReadState()
		{
			// Nothing to do.
		}
		
		/** Resets the cached state. */
		public void reset()
		{
			// Restores the same defaults as the field initializers, so a reset state behaves like
			// a new one and captures the current user again.
			this.recordOffsets.clear();
			this.unfilteredRecordCount = 0;
			this.sourceFilter = null;
			this.filteredRecordCount = 0;
			this.filteredStartOffset = 0L;
			this.filteredEndOffset = 0L;
			this.unfilteredLength = 0L;
			this.filteredLength = 0L;
			this.levelFilter = Level.FINE.getName();
			this.messageFilter = "";
			this.toTime = 0L;
			this.fromTime = 0L;
			this.accessRule = LogScanner.getCurrentUser();
		}
		
		/** Compare values to the values in the cache. */
		public boolean matchesFilter(String source, Level level, String message, 
				Date fromDate, Date toDate)
		{
			// Null dates become the minimum and maximum dates so they compare equal to the
			// milliseconds stored for an open range.
			Date fromD = fromDate;
			if(fromDate == null)
				fromD = DateUtils.MIN_DATE;
			Date toD = toDate;
			if(toDate == null)
				toD = DateUtils.MAX_DATE;
				
			// Every filter value and the current user must match before the cached filtered count
			// or offsets can be reused.
			return StringUtils.equalsNullSafe(source, this.sourceFilter) &&
				StringUtils.equalsNullSafe(level.getName(), this.levelFilter) &&
				StringUtils.equalsNullSafe(message, this.messageFilter) &&
				fromD.getTime() == this.fromTime &&
				toD.getTime() == this.toTime &&
				Objects.equals(this.accessRule, LogScanner.getCurrentUser());
		}

		/**
		 * Returns the live list rather than a copy; the scanner fills it and page reads look up
		 * offsets in it.
		 */
		List<Long>getRecordOffsets()
		{
			return recordOffsets;
		}
	}

	/** Remove all cached log state. */
	public static void clearCache()
	{
		synchronized(stateCache)
		{
			stateCache.clear();
		}
	}

	/** A cache of the state of the log stream for each selected log file. */
	static final Map<String, ReadState> stateCache = new HashMap<>();
	
	/** Logger used to record log requests. */
	private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
	
	/**
	 * Constant string for 'class' element.
	 */
	public static final String CLASS_TAG = "class";
	/**
	 * Constant string for 'date' element.
	 */
	public static final String DATE_TAG = "date";
	/**
	 * Constant string for 'exception' element.
	 */
	public static final String EXCEPTION_TAG = "exception";
	/**
	 * Constant string for 'fips' element.
	 */
	public static final String FIPS_TAG = "fips";
	/**
	 * Constant string for 'frame' element.
	 */
	public static final String FRAME_TAG = "frame";
	/**
	 * Constant string for 'framesInCommon' element.
	 */
	public static final String FRAMES_IN_COMMON_TAG = "framesInCommon";
	/**
	 * Constant string for 'level' element.
	 */
	public static final String LEVEL_TAG = "level";
	/**
	 * Constant string for 'line' element.
	 */
	public static final String LINE_TAG = "line";
	/**
	 * Log element.
	 */
	public static final String LOG_TAG = "log";
	/**
	 * Constant string for 'message' element.
	 */
	public static final String MESSAGE_TAG = "message";
	/**
	 * Constant string for 'message code' element.
	 */
	public static final String MESSAGE_CODE_TAG = "messagecode";
	/**
	 * Constant string for 'method' element.
	 */
	public static final String METHOD_TAG = "method";
	/**
	 * Constant string for 'record' element.
	 */
	public static final String RECORD_TAG = "record";
	/**
	 * Constant string for 'sequence' element.
	 */
	public static final String SEQUENCE_TAG = "sequence";
	/**
	 * Constant string for 'session' element.
	 */
	public static final String SESSION_TAG = "session";
	/**
	 * Constant string for 'source' element.
	 */
	public static final String SOURCE_TAG = "source";

	/*
	 * Shortened elements names
	 */
	/**
	 * Constant string for '<c>' element.
	 */
	public static final String CLASS_SHORT_TAG = "c";
	/**
	 * Constant string for '<d>' element.
	 */
	public static final String DATE_SHORT_TAG = "d";
	/**
	 * Constant string for '<e>' element.
	 */
	public static final String EXCEPTION_SHORT_TAG = "e";
	/**
	 * Constant string for '<fs>' element.
	 */
	public static final String FS_TAG = "fs";
	/**
	 * Constant string for '<f>' element.
	 */
	public static final String FRAME_SHORT_TAG = "f";
	/**
	 * Constant string for '<fic>' element.
	 */
	public static final String FIC_TAG = "fic";
	/**
	 * Constant string for '<l>' element.
	 */
	public static final String LEVEL_SHORT_TAG = "l";
	/**
	 * Constant string for '<ln>' element.
	 */
	public static final String LINE_SHORT_TAG = "ln";
	/**
	 * Constant string for '<lnn>' element.
	 */
	public static final String LNN_TAG = "lnn";
	/**
	 * Constant string for '<m>' element.
	 */
	public static final String MESSAGE_SHORT_TAG = "m";
	/**
	 * Message code tag.
	 */
	public static final String MESSAGE_CODE_SHORT_TAG = "mc";
	/**
	 * Constant string for '<md>' element.
	 */
	public static final String METHOD_SHORT_TAG = "md";
	/**
	 * Constant string for '<r>' element.
	 */
	public static final String RECORD_SHORT_TAG = "r";
	/**
	 * Constant string for '<s>' element.
	 */
	public static final String SEQUENCE_SHORT_TAG = "s";
	/**
	 * Constant string for '<se>' element.
	 */
	public static final String SESSION_SHORT_TAG = "se";
	/**
	 * Constant string for '<sc>' element.
	 */
	public static final String SOURCE_SHORT_TAG = "sc";
	/**
	 * Constant string for '<p>' element.
	 */
	public static final String POLICY_NAME_TAG = "p";
	/**
	 * Constant string for '<pt>' element.
	 */
	public static final String POLICY_TYPE_TAG = "pt";
	/**
	 * Constant string for '<t>' element.
	 */
	public static final String TIME_TAG = "t";
	/**
	 * Constant string for '<g>' element.
	 */
	public static final String GROUP_TAG = "g";
	
	/** Type tag name for a system log file. */
	public static final String SYSTEM_TAG = "system";
	
	/** Type tag name for an audit log file. */
	public static final String AUDIT_TAG = "audit";
	
	/** Type tag name for an access log file. */
	public static final String ACCESS_TAG = "access";
	
	/** Type tag name for an 'ai' log file. */
	public static final String AI_TAG = "ai";
	
	/**
	 * XML header placed before the records when parsing a log file.
	 */
	public static final byte[] HEADER_BYTES = StringUtils.getUtf8Bytes(XmlUtils.XML_DECLARATION + 
			"\n<" + LOG_TAG + ">\n");
	
	/**
	 * XML footer placed after the records when parsing a log file.
	 */
	public static final byte[] FOOTER_BYTES = StringUtils.getUtf8Bytes("</" + LOG_TAG + ">");
	
	/**
	 * The size of the file-reading buffer.
	 */
	private static final int BUFFER_SIZE = (int)BinaryDataUnit.KILOBYTES.toBytes(2);
	
	/**
	 * Count the records in the specified log file.
	 * 
	 * @param logFile			the log file to read
	 * @return					the number of records
	 * @exception IOException	if the file cannot be opened
	 */
	public static int countRecords(LogFileName logFile, String minSeverity, int interval) throws IOException
	{
		return countRecordsBetween(logFile, minSeverity, interval, null, null);
	}
	
	/**
	 * Count the records in the specified log file between the given dates.
	 * 
	 * @param logFile			the log file to read
	 * @return					the number of records
	 * @exception IOException	if the file cannot be opened
	 */
	public static int countRecordsBetween(LogFileName logFile, String minSeverity, int interval, 
		Date fromDate, Date toDate) throws IOException
	{
		return countFilteredRecords(logFile, minSeverity, Level.FINEST, "", interval, fromDate, toDate);
	}
	
	/**
	 * Counts records passing the given filters, reusing cached results where possible. With empty
	 * source and policy names, no dates and level FINE or FINEST, the unfiltered cache is used;
	 * otherwise the filtered one. A file that only grew is scanned from the previously counted
	 * length, and counting resumes from the cached total.
	 */
	public static int countFilteredRecords(LogFileName logFile, String minSeverity, Level level, String policyNames, 
		int interval, Date fromDate, Date toDate) throws IOException
	{
		DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM);
		Date d = logFile.getDate();
		String filePath = logFile.getKey();
		
		boolean noDateRange = fromDate == null && toDate == null;
		// True when any filter is set.
		boolean pullingCounts = !(StringUtils.isEmpty(minSeverity)
			&& StringUtils.isEmpty(policyNames) && noDateRange
			&& (Level.FINE == level || Level.FINEST == level));
		
		// Flush pending output for the file before reading it.
		LoggingManager.getInstance().flushFor(logFile.getFile());
		
		ReadState state;
		// The global map is locked only to find or create the entry. The scan runs under the
		// per-file lock, so reads of other files are not blocked.
		synchronized (stateCache)
		{
			state = stateCache.get(filePath);
			if(state == null)
			{
				state = new ReadState();
				stateCache.put(filePath, state);
			}
		}
		
		// Serializes scans of the same file so its cached counts and offsets are updated by one
		// thread at a time.
		synchronized (state)
		{
			// Only files with a date produce an audit entry for the request.
			if(d != null)
			{
				int logTypeKey = LogUtils.logTypeCode(logFile);
				logger.info("LM_LOG_REQUESTED", new Object[] { logTypeKey, f.format(logFile.getDate()) });
			}
			
			File file = logFile.getFile();
			// File length serves as the change check: an unchanged length returns the cached count
			// without reading.
			long currentLength = file.length();
			long nextOffset = 0L;
			if(pullingCounts && state.matchesFilter(minSeverity, level, policyNames, fromDate, toDate) && currentLength == state.filteredLength)
				return state.filteredRecordCount;
			else if(!pullingCounts && currentLength == state.unfilteredLength)
				return state.unfilteredRecordCount;
			
			try(InputStream is = openLogStream(file))
			{
					
				// A count stored against a length covers the bytes before it, so a longer file
				// only needs its new tail scanned.
				long filterLength = pullingCounts ? state.filteredLength : state.unfilteredLength;
				if(currentLength != filterLength)
				{
					// A shorter file invalidates every cached count and offset, so scanning
					// restarts at byte zero.
					if(currentLength < filterLength) // the file got shorter
					{
						state.reset(); // reset cached counts
					}
					else if (!pullingCounts || state.matchesFilter(minSeverity, level, policyNames, fromDate, toDate))
					{
						// Skipping applies only when the cached values belong to this same filter;
						// otherwise nextOffset stays zero and the whole file is read. Example:
						// cached length 8000 and current length 9500 start the scan near byte
						// 8000.
						nextOffset = is.skip(filterLength);
					}
				}
				
				// A different filter makes the old filtered total meaningless, so counting starts
				// again from zero.
				if((pullingCounts && !state.matchesFilter(minSeverity, level, policyNames, fromDate, toDate)))
					state.filteredRecordCount = 0;
				
				// The scanner numbers records from this value, so a resumed scan continues the
				// earlier total.
				int startAt = pullingCounts ? state.filteredRecordCount : state.unfilteredRecordCount;
				
				LogScanner w  = new LogScanner.LogScannerBuilder()
					.setStream(is)
					.setTagName(RECORD_TAG)
					.setPattern(minSeverity)
					.setLevel(level)
					.setContent(policyNames)
					.setOffset(nextOffset)
					.setInterval(interval)
					.setStartIndex(startAt)
					.setStartDate(fromDate)
					.setEndDate(toDate)
					.setDateFormat(logFile.getDateFormat())
					.setLogType(LogUtils.logTypeOf(logFile.getKey()))
					.build();
				// The scanner adds offsets to the shared cached list, which later page reads use.
				w.setOffsets(state.recordOffsets);
				w.scan();
				
				// The filtered cache holds one filter combination and is overwritten here with
				// this one.
				if(pullingCounts)
				{
					state.filteredLength = currentLength;
					state.filteredRecordCount = w.getRecordCount();
					state.sourceFilter = minSeverity;
					// A resumed count keeps the first match found by the earlier scan.
					if(startAt == 0)
						state.filteredStartOffset = w.getFirstOffset();
					state.filteredEndOffset = w.getEndOffset();
					state.levelFilter = level.getName();
					state.messageFilter = policyNames;
					state.fromTime = LogUtils.dateMillisOrMin(fromDate);
					state.toTime = LogUtils.dateMillisOrMax(toDate);
					return state.filteredRecordCount;
				}
				else
				{
					
					state.unfilteredLength = currentLength;
					state.unfilteredRecordCount = w.getRecordCount();
					return state.unfilteredRecordCount;
					
				}
			}
		}
	}
	
	/**
	 * Streams every record of the file to the output in the chosen format, with no paging, level
	 * or policy filtering. HTML output is wrapped in a single table document.
	 */
	public static void writeDownload(LogFileName logFile, LoggingConfiguration.DownloadFormat format, OutputStream output) throws IOException
	{
		if(LoggingConfiguration.DownloadFormat.HTML == format)
		{
			String headerText = "<html><body><table width=\"100%\" cellspacing=\"5\" cellpadding=\"0\">";
			output.write(StringUtils.getUtf8Bytes(headerText));
		}
		
		// -1 equals LogHandler.NO_LIMIT, so the whole file is written.
		int maxRecords = -1; // NO_LIMIT;
		int startIndex = 0;
		String emptyPolicyNames = "";
		LogHandler handler = new LogHandler.LogHandlerBuilder()
				.setParseRecords(true)
				.setStartIndex(startIndex)
				.setMaxRecords(maxRecords)
				.setMessagePattern("")
				.setMinLevel(Level.FINEST)
				.setPolicyNames(emptyPolicyNames)
				.setRequestContext(logFile)
				.build();
		handler.setOutput(output);
		if(LoggingConfiguration.DownloadFormat.HTML == format)
			handler.setOutputFormat(LogHandler.Format.HTML);
		else if(LoggingConfiguration.DownloadFormat.TEXT == format)
			handler.setOutputFormat(LogHandler.Format.TEXT);
		
		// Offsets 0 and -1 read the whole file from its start.
		parseLog(logFile.getFile(), handler, 0L, -1L);
		
		if(LoggingConfiguration.DownloadFormat.HTML == format)
		{
			String footerText = "</table></body></html>";
			output.write(StringUtils.getUtf8Bytes(footerText));
		}
	}
	
	/**
	 * Open the specified log file and read a page of records.
	 * 
	 * @param logFile					the log to read
	 * @param minLevelStr				the source filter
	 * @param startIndex				the starting index of the first record in the page
	 * @param maxRecords				the number of rows in the page
	 * @return							a list of LogRecordBean objects
	 * @throws IOException		an IOException is thrown if the file cannot be read
	 */
	public static List<LogRecordBean> readRecordsPage(LogFileName logFile, String minLevelStr, int startIndex, int maxRecords) throws IOException
	{
		return readFilteredRecords(logFile, new LogQuery.LogQueryBuilder()
				.setSource(minLevelStr)
				.setLevel(Level.FINEST)
				.setMessage("")
				.setStartIndex(startIndex)
				.setMaxRecords(maxRecords)
				.build());
	}
	
	/**
	 * Open the specified log file and read all records with a log level of <code>FINE</code>.
	 * 
	 * @param logFile					the log to read
	 * @param minLevelStr				the source filter
	 * @return							a list of LogRecordBean objects
	 * @throws IOException		an IOException is thrown if the file cannot be read
	 */
	public static List<LogRecordBean> readRecords(LogFileName logFile, String minLevelStr) throws IOException
	{
		return readFilteredRecords(logFile, new LogQuery.LogQueryBuilder()
			.setSource(minLevelStr)
			.setLevel(Level.FINE)
			.setMessage("")
			.setStartIndex(0)
			.setMaxRecords(-1)
			.build());
	}
	
	/**
	 * Reads one page of records for the query. Unfiltered reads jump to the cached offset of the
	 * page. Filtered reads whose filter matches the cache are bounded by the cached first and last
	 * matching offsets. Records come back in reverse file order.
	 */
	public static List<LogRecordBean> readFilteredRecords(LogFileName logFile, LogQuery query) throws IOException
	{
		long nextOffset = 0L;
		long endIndex = -1;
		int pageNumber = 0;
		String files = logFile.getKey();
		
		ReadState state;
		synchronized (stateCache)
		{
			state = stateCache.get(files);
			if(state == null)
			{
				state = new ReadState();
				stateCache.put(files, state);
			}
		}
		
		Date fromDate = query.getFromDate();
		Date toDate = query.getToDate();
		boolean noDateRange = fromDate == null && toDate == null;
		Level level = query.getLevel();
		String source = query.getSource();
		String message = query.getMessage();
		// True when any filter is set.
		boolean pullingCounts = !(StringUtils.isEmpty(source) && 
				StringUtils.isEmpty(message) && noDateRange
				&& (Level.FINE == level || Level.FINEST == level));

		int startIndex = query.getStartIndex();
		int maxRecords = query.getMaxRecords();
		if(!pullingCounts)
		{
			// Offsets are looked up by page number, so entry n is taken as the start of page n.
			List<Long> offsets = state.getRecordOffsets();
			int lastOffset = offsets.size();
			if(startIndex >= 0 && maxRecords > 0) // don't create a divide by 0 or a -1 index.
				pageNumber = startIndex / maxRecords;
			
			// Example: startIndex 250 and maxRecords 100 give page 2, so parsing starts at
			// offsets.get(2) and startIndex becomes 50 within that page. Page 0, or a page without
			// a cached offset, is parsed from the start with the original index.
			if(pageNumber > 0 && lastOffset > pageNumber)
			{
				nextOffset = offsets.get(pageNumber);
				startIndex = startIndex - (pageNumber * maxRecords);
			}
		}
		else if(state.matchesFilter(source, level, message, fromDate, toDate))
		{
			// The cached offsets come from the last count with this same filter, so parsing can
			// skip to the first match and stop after the last. A maxRecords of -1 stays unlimited,
			// since no count is below it.
			nextOffset = state.filteredStartOffset;
			endIndex = state.filteredEndOffset;
			// Cap the page size at the cached filtered count.
			if(state.filteredRecordCount > 0 && state.filteredRecordCount < maxRecords)
				maxRecords = state.filteredRecordCount;
		}
		
		
		// A negative start index reads from the first record.
		if(startIndex < 0)
			startIndex = 0;
		
		LogHandler handler = new LogHandler.LogHandlerBuilder()
				.setParseRecords(true)
				.setStartIndex(startIndex)
				.setMaxRecords(maxRecords)
				.setMessagePattern(source)
				.setMinLevel(level)
				.setPolicyNames(message)
				.setFromDate(fromDate)
				.setToDate(toDate)
				.setRequestContext(logFile)
				.build();
		
		// An endIndex of -1 leaves the stream unbounded.
		parseLog(logFile.getFile(), handler, nextOffset, endIndex);
		
		return handler.getRecords();
		
	}

	/**
	 * Resets the entry rather than removing it, so threads already holding it keep a usable state.
	 */
	public static void clearCacheFor(LogFileName logFile)
	{
		String filePath = logFile.getKey();
		synchronized (stateCache)
		{
			ReadState st = stateCache.get(filePath);
			if(st != null)
			{
				st.reset();
			}
		}
	}

	/**
	 * Open the specified log file and read all records between the provided
	 * dates with a log level of <code>FINEST</code>.
	 * @param logFile					the log to read
	 * @param messagePattern			the pattern records must match
	 * @param fromDate			the date/time to start reading from (inclusive)
	 * @param toDate			the date/time to stop reading to (inclusive)
	 * @return							a list of LogRecordBean objects
	 * @throws IOException		an IOException is thrown if the file cannot be read
	 */
	public static List<LogRecordBean> readRecordsBetween(LogFileName logFile, String messagePattern, Date fromDate, Date toDate) throws IOException
	{
		LogHandler handler = new LogHandler.LogHandlerBuilder()
				.setParseRecords(true)
				.setStartIndex(0)
				.setMaxRecords(-1)
				.setMessagePattern(messagePattern)
				.setMinLevel(Level.FINEST)
				.setPolicyNames("")
				.setFromDate(fromDate)
				.setToDate(toDate)
				.setRequestContext(logFile)
				.build();
		
		parseLog(logFile.getFile(), handler, 0L, -1L);
		return handler.getRecords();
	}

	/*
	 * Parses the log file with the given handler, optionally starting at and
	 * stopping before the given byte offsets.
	 */
	private static void parseLog(File file, LogHandler handler, long startIndex, long endIndex) throws IOException
	{

		SAXParser parser = new SAXParser();
		InputStream stream = openLogStream(file);
		try
		{
			// Offsets are positions in the stream from openLogStream, which for plain files
			// includes the header. After skipping, the header is prepended again so the parser
			// still sees one root element.
			if(startIndex > 0)
			{
				stream.skip(startIndex);
				boolean endFile = false;
				// Example: start 4096 and end 10240 limit the read to 6144 bytes, so a footer must
				// close the root. Without an end offset, the stream's own ending is kept.
				if(endIndex > 0)
				{
					stream = new LimitedInputStream(stream, endIndex - startIndex);
					endFile = true;
				}
				stream = wrapXmlDocument(stream, endFile);
			}
			XMLInputSource inputSource = 
				new XMLInputSource(
					null, null, null, stream, "UTF-8");
			
			// Keep external entities and DTDs out of the parse.
			try
			{
				// The parse reads only the local stream; no external entity or DTD is fetched.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (SAXException e)
			{
				throw new IOException(e);
			}
					
			parser.setContentHandler(handler);
			parser.setErrorHandler(handler);
			
			try
			{
				// Exceptions from the handler, including the stop once a page is full, reach this
				// point wrapped by the parser.
				parser.parse(inputSource);
			}
			catch (XNIException e)
			{
				// Parse errors end the read without failing it.
			}
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Open the specified log file as a buffered input stream, decompressing
	 * .gz and .zip files and wrapping plain files in the XML header and footer.
	 * 
	 * @param logFile		the File to open
	 * @return						an InputStream for the log file
	 * @throws IOException			if the file cannot be opened
	 */
	public static InputStream openLogStream(File logFile) throws IOException
	{
		// The checks are on the name suffix only; any other name is read as plain records.
		// Compressed content is returned without the added header and footer.
		boolean gzipped = logFile.getName().endsWith("gz");
		boolean zipped = logFile.getName().endsWith("zip");
		InputStream is;
		if (gzipped)
		{
			is = new GZIPInputStream(new FileInputStream(logFile));
		}
		else if (zipped)
		{
			ZipInputStream zStream = new ZipInputStream(new FileInputStream(logFile));
			// Only the first archive entry is read.
			zStream.getNextEntry();
			is = zStream;
		}
		else
		{
			is = wrapXmlDocumentWithFooter(new FileInputStream(logFile));
		}
		return new BufferedInputStream(is, BUFFER_SIZE);
	}
	
	/**
	 * Wraps the header and footer around the record elements.
	 * @param rawStream		the stream of record elements
	 * @param addFooter		whether to append the footer
	 * @return				the wrapped stream
	 */
	public static InputStream wrapXmlDocument(InputStream rawStream, boolean addFooter)
	{
		// SequenceInputStream takes an Enumeration, which Vector supplies directly.
		Vector<InputStream> streams = new Vector<>();
		streams.add(new ByteArrayInputStream(LogFileReader.HEADER_BYTES));
		streams.add(rawStream);
		// Leave the footer off when the wrapped stream already ends with one, as a plain file from
		// openLogStream does.
		if(addFooter)
			streams.add(new ByteArrayInputStream(LogFileReader.FOOTER_BYTES));
		
		return new SequenceInputStream(streams.elements());
	}
	
	public static InputStream wrapXmlDocumentWithFooter(InputStream rawStream)
	{
		return wrapXmlDocument(rawStream, true);
	}
}
