/*
 * Suppresses repeat log output. Each logSevere, logWarning or logInfo overload formats its message
 * from the LOGGING resource bundle and wraps it, with a level and an optional throwable, in a
 * LogRecord. It writes to the shared system logger only when isRecorded finds no earlier record
 * with the same level, text and throwable. Written records build up in one list per instance,
 * which remembers what was logged until clearRecords empties it.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Wraps logging in such a way that existing log records are detected so
 * we do not repeatedly flood the logs with enormous amounts of noise
 */
public class DeduplicatingLogger {
	
	/**
	 * Shared by every instance, while deduplication is per instance, so two instances each log the
	 * same entry once.
	 */
	static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	
	private final List<java.util.logging.LogRecord> records =
		new ArrayList<java.util.logging.LogRecord>();

	public DeduplicatingLogger(){}

	/**
	 * Whether a record with the same level, message and thrown
	 * exception has already been logged.
	 */
	private boolean isRecorded (java.util.logging.LogRecord newRecord){
		// Linear scan over every stored record, so each call costs time in proportion to the
		// number of distinct entries logged since the last clear.
		for (java.util.logging.LogRecord existing : records){
			// Text is the already formatted string, so the same key with different parameters
			// counts as a new entry; Throwable does not override equals, so throwables match only
			// when they are the same instance, and two records without one both hold null and
			// match.
			if (existing.getLevel().equals(newRecord.getLevel())
					&& Objects.equals(existing.getMessage(), newRecord.getMessage())
					&& Objects.equals(existing.getThrown(), newRecord.getThrown())){
				return true;
			}
		}
		return false;
	}

	public void logSevere (String key, Object[] params, Throwable t){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.SEVERE,ResourceBundleWrapper.LOGGING.getString(key,params));
		newRecord.setThrown(t);
		// Recording only on a miss keeps the list free of duplicates, so a second call with the
		// same key, params and throwable writes nothing.
		if (!isRecorded(newRecord)){
			logger.fine(key, params, t);
			records.add(newRecord);
		}
	}
	
	public void logSevere (String key, String param, Throwable t){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.SEVERE,ResourceBundleWrapper.LOGGING.getString(key,param));
		newRecord.setThrown(t);
		if (!isRecorded(newRecord)){
			logger.fine(key, param, t);
			records.add(newRecord);
		}
	}
	
	public void logSevere (String key, Throwable t){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.SEVERE,ResourceBundleWrapper.LOGGING.getString(key));
		newRecord.setThrown(t);
		if (!isRecorded(newRecord)){
			logger.fine(key, t);
			records.add(newRecord);
		}
	}
	
	/**
	 * Without a throwable the record's thrown stays null, so this call matches an earlier entry
	 * with the same text only if that entry also had no throwable.
	 */
	public void logSevere (String key, Object param){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.SEVERE,ResourceBundleWrapper.LOGGING.getString(key,param));
		if (!isRecorded(newRecord)){
			logger.fine(key, param);
			records.add(newRecord);
		}
	}
	
	public void logSevere (String key){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.SEVERE,ResourceBundleWrapper.LOGGING.getString(key));
		if (!isRecorded(newRecord)){
			logger.fine(key);
			records.add(newRecord);
		}
	}
	
	public void logWarning (String key, String param, Throwable t){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.WARNING,ResourceBundleWrapper.LOGGING.getString(key,param));
		newRecord.setThrown(t);
		if (!isRecorded(newRecord)){
			logger.fine(key, param, t);
			records.add(newRecord);
		}
	}
	
	public void logWarning (String key, Throwable t){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.WARNING,ResourceBundleWrapper.LOGGING.getString(key));
		newRecord.setThrown(t);
		if (!isRecorded(newRecord)){
			logger.fine(key, t);
			records.add(newRecord);
		}
	}
	
	public void logWarning (String key, Object[] param){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.WARNING,ResourceBundleWrapper.LOGGING.getString(key,param));
		if (!isRecorded(newRecord)){
			logger.fine(key, param);
			records.add(newRecord);
		}
	}
	
	public void logWarning (String key, Object param){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.WARNING,ResourceBundleWrapper.LOGGING.getString(key,param));
		if (!isRecorded(newRecord)){
			logger.fine(key, param);
			records.add(newRecord);
		}
	}
	
	public void logWarning (String key){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.WARNING,ResourceBundleWrapper.LOGGING.getString(key));
		if (!isRecorded(newRecord)){
			logger.fine(key);
			records.add(newRecord);
		}
	}
	
	public void logInfo (String key, Object param){
		java.util.logging.LogRecord newRecord = new java.util.logging.LogRecord(Level.INFO,ResourceBundleWrapper.LOGGING.getString(key,param));
		if (!isRecorded(newRecord)){
			logger.fine(key, param);
			records.add(newRecord);
		}
	}
	
	/**
	 * @return an array of recorded logged records
	 */
	public java.util.logging.LogRecord[] getRecordsArray(){
		// Returns a new array, so changing its slots leaves the stored list and later
		// deduplication untouched.
		return records.toArray(new java.util.logging.LogRecord[0]);
	}
	
	/**
	 * clears the record list
	 */
	public void clearRecords(){
		// Once the list is cleared, any message can be logged once more.
		records.clear();
	}
	
	/**
	 * @return the record list
	 */
	public List<java.util.logging.LogRecord> getRecordList(){
		// Returns the live list itself, so adding or removing entries through it changes which
		// messages isRecorded will suppress.
		return records;
	}
	
	
}
