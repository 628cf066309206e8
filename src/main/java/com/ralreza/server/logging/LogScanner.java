/*
 * Scans an XML log stream in fixed-size chunks for records bounded by a start and end tag, in one
 * of two modes chosen at construction. With no pattern, no content, no date bounds and a FINE or
 * FINEST level, it only counts record starts and stores the byte offset of every interval-th one.
 * Otherwise it buffers each record's text and keeps it if it passes the regex, level, content,
 * date-range and project-access filters, tracking the count, the first start offset and the last
 * end offset of kept records. Build it with LogScannerBuilder, call scan, then read the getters.
 */
package com.ralreza.server.logging;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.DateUtils;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Finds each start and end tag and calculates if the contained records match
 * the specified filter. Also calculates the offsets of each record.
 * 
 */
public class LogScanner {

	private final InputStream input;
	
	/** The first character of the element tag name. */
	private final char openTagChar;
	/**
	 * Second character of the tag name; if it follows "</" plus the first character, the full tag
	 * length is added to the end offset, otherwise only one byte.
	 */
	private final char closeTagChar;
	private final int tagLength;
	
	/**
	 * True when any filter is set; it chooses between buffering records for filtering and only
	 * indexing their starts.
	 */
	private final boolean collectContent;
	
	private final AccessUser currentUser;
	private final Set<String> allowedProjects;
	private final LogType logType;
	
	/**
	 * Absolute stream offset of bytes[0] in the current chunk, starting at the builder offset.
	 */
	private long baseOffset;
	/**
	 * Used as a modulus in index mode, so it must be nonzero there.
	 */
	private final int interval;
	
	private List<Long> offsets;
	/**
	 * Starts at the builder's start index; it counts every record start in index mode but only
	 * kept records in filter mode.
	 */
	private int recordCount;
	private long firstOffset;
	private long endOffset;
	
	private Pattern pattern;
	private Pattern levelPattern;
	private Pattern contentPattern;
	
	private static final int BUFFER_SIZE = (int)BinaryDataUnit.KILOBYTES.toBytes(2L);

    private static final int ALT_TS_START = 23;
    private static final int ALT_TS_END = 35;

    private static final int TS_START = 6;
	private static final int TS_END = 18;

	/**
	 * One-way flags: afterStart stays true until a record that passed the other filters reaches
	 * startDate, and beforeEnd turns false at the first such record past endDate.
	 */
	private boolean afterStart;
    private boolean beforeEnd;

	private final Date startDate;
	private final Date endDate;
	private final String dateFormat;
	
	public LogScanner(LogScannerBuilder builder) {
		input = builder.stream;
		openTagChar = builder.tagName.charAt(0);
		closeTagChar = builder.tagName.charAt(1);
		tagLength = builder.tagName.length();
		dateFormat = builder.dateFormat;
        // Null bounds are replaced by the shared sentinel objects so the identity test below can
        // detect them.
        startDate = builder.startDate == null ? DateUtils.MIN_DATE : builder.startDate;
        endDate = builder.endDate == null ? DateUtils.MAX_DATE : builder.endDate;
		if (!StringUtils.isEmpty(builder.pattern)) {
			pattern = Pattern.compile(builder.pattern);
		}
		if (Level.FINE != builder.level && Level.FINEST != builder.level) {
			levelPattern = Pattern.compile(LogUtils.levelFilterPattern(builder.level));
		}
		if (!StringUtils.isEmpty(builder.content)) {
			// The content is inserted as a regex fragment that must equal a whole text node,
			// ignoring case: "error" matches "<m>Error</m>" but not "<m>an error</m>".
			contentPattern = Pattern.compile("(?si)(.*>" + builder.content + "<.*)");
		}
		afterStart = true;
		beforeEnd = true;
        // This is an identity test, so a caller-supplied Date that equals a sentinel still counts
        // as a bound.
        boolean startEndAreInit = startDate == DateUtils.MIN_DATE && endDate == DateUtils.MAX_DATE;
        boolean collectContentFilters = StringUtils.isEmpty(builder.pattern) && StringUtils.isEmpty(builder.content)
                && startEndAreInit && (Level.FINE == builder.level || Level.FINEST == builder.level);
        this.collectContent = !collectContentFilters;
		baseOffset = builder.offset;
		interval = builder.interval;
		offsets = new ArrayList<Long>();
		recordCount = builder.startIndex;
		currentUser = getCurrentUser();
		logType = builder.logType;
		// The project set is loaded once, and only when isAccessible would consult it.
		if (currentUser != null && !currentUser.isSuperUser() && !builder.logType.isAudit()) {
			allowedProjects = loadAllowedProjects();
		} else {
			allowedProjects = Collections.emptySet();
		}
	}
	
	/**
	 * Returns null without a current session, which isAccessible treats as unrestricted.
	 */
	static AccessUser getCurrentUser() {
		SessionContext context = AccessManager.getInstance().getCurrentSession();
		return context == null ? null : context.getUser();
	}
	
	/**
	 * Index mode appends to this same list object, so the caller's list receives the offsets.
	 */
	public void setOffsets(List<Long> offsets) {
		this.offsets = offsets;
	}
	
	public void scan() throws IOException {
		byte[] bytes = new byte[BUFFER_SIZE];
		int bytesRead = 0;
		int start = 0;
		long startOffset = 0;
		StringBuilder data = null;
		if (collectContent) {
			data = new StringBuilder();
		}
		do {
			bytesRead = input.read(bytes);
			int extraBytesRead = 0;
			for (int idx = 0; idx < bytesRead; idx++) {
			    extraBytesRead = 0;
				// If a '<' is the last byte of a chunk, the next byte is read straight from the
				// stream; extraBytesRead records this so that the offsets stay aligned.
				if (bytes[idx] == '<') {
				    byte b;
				    if (idx + 1 < bytesRead) {
				        idx++;
				        b = bytes[idx];
				    } else {
				        extraBytesRead = 1;
				        b = (byte) input.read();
				    }
					// Only the first character after '<' is compared, so any element whose name
					// starts with it counts as a record start.
					if (b == openTagChar) {
						// Both branches leave start on the '<': with '<' at 10 and the next byte
						// buffered, idx is 11 and start 10; with '<' at the last index n, idx
						// stays n, the extra count is 1 and start is n.
						start = -1 + idx + extraBytesRead;
						if (collectContent) {
							data.setLength(0);
							startOffset = baseOffset + start;
							if (extraBytesRead > 0) {
								data.append((char) bytes[idx]).append((char) b);
								start = -1;
							}
						} else {
							// With interval 100 and start index 0, the offsets of records 0, 100,
							// 200 and so on are kept.
							if (recordCount % interval == 0) {
								offsets.add(baseOffset + start);
							}
							recordCount++;
						}
                    } else if (collectContent && b == '/') {
						// The byte after "</" is fetched the same way, possibly from the stream.
						if (idx + 1 < bytesRead) {
                            idx++;
                            b = bytes[idx];
                        } else {
                            extraBytesRead++;
                            b = (byte) input.read();
                        }
						if (b == openTagChar) {
						    // data now holds the record from its '<' through "</", including the
						    // tails of earlier chunks.
						    data.append(new String(bytes, start, idx - start));
						    if (matchesFilters(data.toString())) {
						        firstOffset = recordCount == 0 ? startOffset : firstOffset;
						        recordCount++;
  						        if (idx + 1 < bytesRead) {
                                    idx++;
                                    b = bytes[idx];
                                } else {
                                    extraBytesRead++;
                                    b = (byte) input.read();
                                }
  						        // For tag "rec" with "</rec>" starting at p, idx lands on the 'e'
  						        // at p+3, and adding the tag length 3 gives p+6, just past '>'.
  						        endOffset = baseOffset + idx + extraBytesRead;
                                endOffset += b == closeTagChar ? tagLength : 1;
						    } else {
						        // A rejected record sets start to -1 so the rest of the chunk is
						        // not added to its text.
						        start = -1;
						    }
						}
					}
				}
			}
			// Only the last byte of a chunk can trigger the extra read, so the value left by the
			// last iteration is the one that counts.
			baseOffset += extraBytesRead;
			if (bytesRead > 0) {
			    baseOffset += bytesRead;
			}
            // A record still open at the chunk end carries its tail into data, and start resets to
            // 0 so the next chunk is appended from its first byte.
            if (collectContent && start >= 0 && bytesRead != -1) {
                data.append(new String(bytes, start, bytesRead - start));
            }
			start = 0;
		} while (bytesRead != -1);
	}
	
	/**
	 * The && chain short-circuits, so the date flags move only on records that already passed the
	 * regex, level and content tests.
	 */
	private boolean matchesFilters(String elementData) {
		boolean matches = (pattern == null || pattern.matcher(elementData).matches())
					&& (levelPattern == null || levelPattern.matcher(elementData).matches())
					&& (contentPattern == null || contentPattern.matcher(elementData).matches())
					&& checkDateRange(elementData)
					&& isAccessible(elementData);
			return matches;
	}

	private boolean isAccessible(String elementData) {
		return currentUser == null || currentUser.isSuperUser() || logType.isAudit() || isInAllowedProject(elementData);
	}
	
	/**
	 * A missing p or pt tag yields "" and then a null key, so the record is rejected.
	 */
	private boolean isInAllowedProject(String elementData) {
		String projectKey = extractProjectKey(elementData);
		return projectKey != null && allowedProjects.contains(projectKey);
	}
	
	/**
	 * Keys are built with LogUtils.nodeKey and compared against LogUtils.joinKey(project,
	 * pageTag).
	 */
	static Set<String> loadAllowedProjects() {
		List<FSProjectNode> projectNodes = NamespaceManager.getInstance().getAllProjectNodes();
		Set<String> allowedProjects = new HashSet<String>();
		projectNodes.forEach((node) -> allowedProjects.add(LogUtils.nodeKey(node)));
		return allowedProjects;
	}
	
	private String extractProjectKey(String elementData) {
		String project = extractProject(elementData);
		String proPagetj = extractPageTag(elementData);
		if (StringUtils.isEmpty(project) || StringUtils.isEmpty(proPagetj)) {
			return null;
		} else {
			int pageTag = Integer.parseInt(proPagetj);
			return LogUtils.joinKey(project, pageTag);
		}
	}
	
	static String extractPageTag(String elementData) {
		return extractTagValue(elementData, "pt");
	}
	
	static String extractProject(String elementData) {
		return extractTagValue(elementData, "p");
	}
	
	/**
	 * Uses the first occurrence of each tag and returns "" when either tag is absent.
	 */
	private static String extractTagValue(String elementData, String tagName) {
		String startTag = "<" + tagName + ">";
		int startIndex = elementData.indexOf(startTag);
		int endIndex = elementData.indexOf("</" + tagName + ">");
		if (startIndex != -1 && endIndex != -1) {
			return elementData.substring(startIndex + startTag.length(), endIndex);
		}
		return "";
	}
	
	/**
	 * Offsets stay 0 when no record was kept.
	 */
	public int getRecordCount() {
		return recordCount;
	}

	public long getFirstOffset() {
		return firstOffset;
	}

	public long getEndOffset() {
		return endOffset;
	}
	
	/**
	 * Takes a 12-character slice at one of two fixed positions.
	 */
	private String extractTimestamp(String data) {
		String timeStamp = null;
		// The timestamp position depends on whether the third character is '>'
		if (data.charAt(2) == '>') {
			timeStamp = data.substring(TS_START, TS_END);
		} else {
			timeStamp = data.substring(ALT_TS_START, ALT_TS_END);
		}
		return timeStamp;
	}
	
	private void checkTimestamp(Date toCheck, String elementData, boolean checkStart) {
		String timeStamp = extractTimestamp(elementData);
		Date stamp = null;
		try {
			stamp = LogUtils.parseDateTime(dateFormat, timeStamp);
		} catch (ParseException pe) {
			// An unparseable timestamp leaves both flags unchanged, so the record is judged by the
			// current state.
			return;
		}
		if (checkStart) {
			// Both bounds are inclusive: a stamp equal to startDate opens the range, and one equal
			// to endDate is still inside it.
			if (stamp.compareTo(toCheck) >= 0) {
				afterStart = false;
			}
		}
		else if (stamp.compareTo(toCheck) > 0) {
			beforeEnd = false;
		}
	}
	
	private boolean checkDateRange(String elementData) {
		if (afterStart && beforeEnd) {
			checkTimestamp(startDate, elementData, true);
		}
		if (beforeEnd && !afterStart) {
			checkTimestamp(endDate, elementData, false);
		}
		return !afterStart && beforeEnd;
	}
	
	/**
	 * The tag name needs at least two characters, because the constructor reads charAt(1).
	 */
	public static class LogScannerBuilder {
		private InputStream stream;
		private String tagName;
		private String pattern;
		private Level level;
		private String content;
		private long offset;
		private int interval;
		private int startIndex;
		private Date startDate;
	    private Date endDate;
	    private String dateFormat;
	    private LogType logType;
	    
		public LogScannerBuilder setStream(InputStream stream) {
			this.stream = stream;
			return this;
		}

		public LogScannerBuilder setTagName(String tagName) {
			this.tagName = tagName;
			return this;
		}

		public LogScannerBuilder setPattern(String pattern) {
			this.pattern = pattern;
			return this;
		}

		public LogScannerBuilder setLevel(Level level) {
			this.level = level;
			return this;
		}

		public LogScannerBuilder setContent(String content) {
			this.content = content;
			return this;
		}

		public LogScannerBuilder setOffset(long offset) {
			this.offset = offset;
			return this;
		}

		public LogScannerBuilder setInterval(int interval) {
			this.interval = interval;
			return this;
		}

		public LogScannerBuilder setStartIndex(int startIndex) {
			this.startIndex = startIndex;
			return this;
		}
		
		public LogScannerBuilder setStartDate(Date startDate) {
			this.startDate = startDate;
			return this;
		}

		public LogScannerBuilder setEndDate(Date endDate) {
			this.endDate = endDate;
			return this;
		}

		public LogScannerBuilder setDateFormat(String dateFormat) {
			this.dateFormat = dateFormat;
			return this;
		}

		public LogScannerBuilder setLogType(LogType logType) {
			this.logType = logType;
			return this;
		}
		
		public LogScanner build() {
			return new LogScanner(this);
		}
	}
}
