package com.ralreza.util;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.BeanIntrospector.BeanProperty;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

/**
 * ManagedObjectUtil.
 */
public final class ManagedObjectUtil {
  // Methods used by validate() methods to validate names and reference names
  public static final int MIN_NAME_LENGTH = 1;
  public static final int MAX_NAME_LENGTH = 80;

  /**
   * matches() is used, so the whole name must consist of these characters: ASCII letters and
   * digits, space, and the listed punctuation. Letters outside a-z and A-Z are rejected.
   */
  public static final Pattern NAME_PATTERN =
      Pattern.compile("([]\\[a-zA-Z0-9 =@._\\-,%])+");
  /**
   * Old text is marked with ~~ and new text with **, word by word. One generator is shared by
   * every Difference.
   */
  public static final DiffRowGenerator DIFF_GENERATOR =
      DiffRowGenerator.create()
          .showInlineDiffs(true)
          .mergeOriginalRevised(false)
          .inlineDiffByWord(true)
          .oldTag(f -> "~~")
          .newTag(f -> "**")
          .build();

  private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

  /**
   * Compares the source name argument with the target name argument. This method is used by
   * validate() methods to ensure immutability of names/reference names upon the update of managed
   * objects.
   *
   * @param sourceName the source argument
   * @param targetName the target argument
   */
  public static final void checkImmutableName(String sourceName, String targetName)
      throws ValidationException {
    // check for a valid source name, then compare against the target
    if (!StringUtils.isBlank(sourceName)) {
      // Reached only when the source is not blank; a blank source lets any target through. The
      // comparison is exact and case-sensitive, and a null target fails it.
      if (!sourceName.equals(targetName)) {
        throw new ValidationException(
            ResourceBundleWrapper.LOGGING.getString(
                "MOU_ERROR_IMMUTABLE_NAME", new Object[] {sourceName, targetName}));
      }
    }
  }

  /**
   * Validation method for names and reference names to ensure that the passed argument meets the
   * minimum and maximum length requirements.
   *
   * @param name name to validate
   * @param minLength minimum length for the name, inclusive
   * @param maxLength maximum length for the name, inclusive
   * @throws ValidationException if the argument does not meet requirements
   */
  public static final void checkNameLength(String name, int minLength, int maxLength)
      throws ValidationException {
    // check min/max length of name
    if (name.length() < minLength) {
      String error =
          ResourceBundleWrapper.LOGGING.getString(
              "MOU_ERROR_SHORT_NAME", new Object[] {new Integer(minLength).toString()});
      throw new ValidationException(error);
    }
    // Both bounds are inclusive. With the defaults of 1 to 80, a name of 80 chars passes and 81
    // fails. Length counts UTF-16 units, so a character outside the BMP counts as two. name must
    // not be null.
    if (name.length() > maxLength) {
      String error =
          ResourceBundleWrapper.LOGGING.getString(
              "MOU_ERROR_LONG_NAME", new Object[] {new Integer(maxLength).toString()});
      throw new ValidationException(error);
    }
  }

  /**
   * Validation method for names and reference names to ensure that the passed argument is not
   * blank, meets the length requirements, matches the pattern and has no disallowed leading or
   * trailing whitespace.
   *
   * @param name name to validate
   * @param minLength minimum length for the name, inclusive
   * @param maxLength maximum length for the name, inclusive
   * @param pattern pattern to which the name must map
   * @param allowLeadingWhitespace whether to allow leading whitespace
   * @param allowTrailingWhitespace whether to allow trailing whitespace
   * @throws ValidationException if the argument does not meet requirements
   */
  public static final void validateName(
      String name,
      int minLength,
      int maxLength,
      Pattern pattern,
      boolean allowLeadingWhitespace,
      boolean allowTrailingWhitespace)
      throws ValidationException {
    // check that this is not empty
    if (StringUtils.isBlank(name)) {
      String error = ResourceBundleWrapper.LOGGING.getString("MOU_ERROR_BLANK_NAME");
      throw new ValidationException(error);
    }

    // check min/max length of name
    checkNameLength(name, minLength, maxLength);

    // check the name against the valid pattern
    if (!pattern.matcher(name).matches()) {
      String error = ResourceBundleWrapper.LOGGING.getString("MOU_ERROR_FORMAT_NAME");
      throw new ValidationException(error);
    }

    // check for leading whitespace
    if (!allowLeadingWhitespace) {
      // The blank check above has already rejected empty names, so charAt(0) and the last index
      // below stay in range.
      if (Character.isWhitespace(name.charAt(0))) {
        String error = ResourceBundleWrapper.LOGGING.getString("MOU_ERROR_LEADING_WHITESPACE_NAME");
        throw new ValidationException(error);
      }
    }

    // check for trailing whitespace
    if (!allowTrailingWhitespace) {
      if (Character.isWhitespace(name.charAt(name.length() - 1))) {
        String error =
            ResourceBundleWrapper.LOGGING.getString("MOU_ERROR_TRAILING_WHITESPACE_NAME");
        throw new ValidationException(error);
      }
    }
  }

  /**
   * Validates a name with the default length limits and pattern, allowing no leading or trailing
   * whitespace.
   *
   * @param name name to validate
   * @throws ValidationException if the argument does not meet requirements
   */
  public static final void validateDefaultName(String name) throws ValidationException {
    // Example: "Order Queue" passes. " Order" passes the pattern but fails the leading-whitespace
    // check. "Order#1" fails the pattern.
    validateName(name, MIN_NAME_LENGTH, MAX_NAME_LENGTH, NAME_PATTERN, false, false);
  }

  /**
   * Generates a string to describe the managed object that includes its display type and name (but
   * not its reference name).
   *
   * @param managedObject the managed object to describe
   * @return the string description
   */
  public static final String describe(ManagedObject managedObject) {
    // replace nulls with empty strings
    String displayType = managedObject.getDisplayType();
    if (displayType == null) {
      displayType = "";
    }

    String displayName = managedObject.getDisplayName();
    if (displayName == null) {
      displayName = "";
    }

    return ResourceBundleWrapper.LOGGING.getString(
        "MOU_DISPLAY_STRING", new Object[] {displayType, displayName});
  }

  /**
   * Generates a string to describe the managed object that includes its display type and its name,
   * or its reference name if the name is empty.
   *
   * @param managedObject the managed object to describe
   * @return the string description
   */
  public static final String describeWithName(ManagedObject managedObject) {
    // get the display type.
    String displayType = managedObject.getDisplayType();
    // Unlike describe, which substitutes empty strings, a blank display type is rejected here.
    if (StringUtils.isBlank(displayType)) {
      throw new RuntimeException("the result of getDisplayType must not be null");
    }

    // retrieve name.
    String name = getNameOrReference(managedObject);

    // format
    return ResourceBundleWrapper.LOGGING.getString(
        "MOU_DISPLAY_STRING", new Object[] {displayType, name});
  }

  /**
   * Generates a string representing the descriptor in the manner used by the common loggers and
   * error messages.
   *
   * @param descriptor descriptor to describe
   * @return string representation
   */
  public static final String describeDescriptor(ManagedObjectDescriptor<?> descriptor) {
    // get display type, ensure not null or empty.

    String managedObjectDisplayType = descriptor.getManagedObjectDisplayType();
    if (StringUtils.isBlank(managedObjectDisplayType)) {
      throw new IllegalStateException("The result of getDisplayType must not be null");
    }

    // get name.
    String name = getDescriptorDisplayName(descriptor);

    // format/return
    return ResourceBundleWrapper.LOGGING.getString(
        "MOU_DISPLAY_STRING", new Object[] {managedObjectDisplayType, name});
  }

  /**
   * Generates a string representing that descriptor in the manner used by the common loggers and
   * error messages, but allowing for an alternate type string.
   *
   * @param descriptor descriptor to describe
   * @param typePhrase alternate type string to use
   * @return string representation
   */
  public static final String describeDescriptorAs(
      ManagedObjectDescriptor<?> descriptor, String typePhrase) {
    // get name.
    String name = getDescriptorDisplayName(descriptor);

    // format/return
    return ResourceBundleWrapper.LOGGING.getString(
        "MOU_DISPLAY_STRING", new Object[] {typePhrase, name});
  }

  /**
   * Generates a string representing the class and supplied name in the manner used by the common
   * loggers and error messages.
   *
   * @param clazz type
   * @param name name
   * @return string representation.
   */
  public static final String describeClassAs(Class<? extends ManagedObject> clazz, String name) {
    // get display type.
    String displayType = getClassDisplayType(clazz);
    if (StringUtils.isBlank(displayType)) {
      throw new IllegalStateException("The result of getDisplayType must not be null");
    }

    // format/return
    return ResourceBundleWrapper.LOGGING.getString(
        "MOU_DISPLAY_STRING", new Object[] {displayType, name});
  }

  /**
   * Describe an array of descriptors
   *
   * @param descriptors descriptors to describe
   * @return array of descriptions
   * @see #describeDescriptor(ManagedObjectDescriptor)
   */
  public static final String[] describeDescriptors(
      Collection<? extends ManagedObjectDescriptor<?>> descriptors) {
    // Descriptions follow the collection's iteration order; an empty collection gives an empty
    // array.
    String[] descriptions = new String[descriptors.size()];
    int ii = 0;
    for (ManagedObjectDescriptor<?> descriptor : descriptors) {
      descriptions[ii] = describeDescriptor(descriptor);
      ii++;
    }
    return descriptions;
  }

  /**
   * Generates a string representing the parameters of the managed object in question. This method
   * give the same output as compareParameterMaps(object, object)
   *
   * @param object the managed object
   * @return a string representing the parameters
   */
  public static final String getParameterSummary(ManagedObject object) {
    return compareParameterMaps(object, object);
  }

  /**
   * Generates a string representing the differences in the display parameter maps of two objects.
   * A null first object is treated as having no parameters.
   *
   * @param oldObject the first object to get display parameters for
   * @param newObject the second object to get display parameters for
   * @param <T> the type of the managed object
   * @return a string representing the differences in parameter maps
   */
  public static final <T extends ManagedObject> String compareParameterMaps(
      T oldObject, T newObject) {
    Map<String, String> map1;
    // newObject must not be null; a null old object is compared as an empty map.
    if (oldObject == null) {
      map1 = new HashMap<>(0);
    } else {
      map1 = oldObject.getDisplayParameterMap();
    }
    Map<String, String> map2 = newObject.getDisplayParameterMap();

    return StringUtils.formatDifferences(map1, map2);
  }

  /**
   * Lists the display parameters of the second object whose values differ from those of the first
   * object. Creation and modification dates are ignored.
   *
   * @param oldObject the first object to get display parameters for
   * @param newObject the second object to get display parameters for
   * @param <T> the type of the managed object
   * @return a list of the differences
   */
  public static final <T extends ManagedObject> List<Difference> getParameterDifferences(
      T oldObject, T newObject) {
    List<Difference> differences = new LinkedList<>();
    Map<String, String> displayParameterMap1 = oldObject.getDisplayParameterMap();

    Map<String, String> displayParameterMap2 = newObject.getDisplayParameterMap();
    // These removals take effect only if the map keys are the localized labels that
    // getDisplayParameters writes; both look up the same bundle keys.
    displayParameterMap2.remove(
        ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_CREATION_DATE"));
    displayParameterMap2.remove(
        ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_MODIFIED_DATE"));
    displayParameterMap1.remove(
        ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_CREATION_DATE"));
    displayParameterMap1.remove(
        ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_MODIFIED_DATE"));
    // Only keys of the new map are scanned, so a parameter present only in the old object is not
    // reported. A missing or null value counts as an empty string, so absent and empty compare
    // equal.
    for (Map.Entry<String, String> element : displayParameterMap2.entrySet()) {
      String key = element.getKey();
      String valueStr2 = element.getValue();
      valueStr2 = (valueStr2 == null) ? "" : valueStr2;
      String valueStr1 = displayParameterMap1.get(key);
      valueStr1 = (valueStr1 == null) ? "" : valueStr1;

      if (!DeepObjects.deepEquals(valueStr2, valueStr1)) {
        differences.add(new Difference(key, valueStr1, valueStr2));
      }
    }
    return differences;
  }

  /**
   * Takes the first creation record in array order and stops there. If that record has no date,
   * the result is null even if a later creation record has one.
   */
  public static String getCreationDate(ManagedObject managedObject) {
    Date creationDate = null;
    AccessRecord[] records = managedObject.getAccessRecords();
    for (AccessRecord next : records) {
      int accessType = next.getAccessType();
      // access type 0 marks the creation record
      if (accessType == 0) {
        Date date = next.getAccessDate();
        if (date != null) {
          creationDate = date;
        }
        break;
      }
    }
    return formatDate(creationDate);
  }

  /**
   * Uses the latest modification record by date, not the last one in the array; the result is null
   * when there is none.
   */
  public static String getModifiedDate(ManagedObject managedObject) {
    // access type 2 marks modification records
    AccessRecord grd =
        findAccessRecord(managedObject, true, 2);
    Date grdCreationDate = null;
    if (grd != null) {
      grdCreationDate = grd.getAccessDate();
    }
    return formatDate(grdCreationDate);
  }

  /**
   * Returns null for a null date, and getDisplayParameters then leaves that entry out.
   */
  public static String formatDate(Date date) {
    if (date == null) {
      return null;
    }
    // A new SimpleDateFormat is created per call, because SimpleDateFormat is not thread-safe and
    // this method is static. It uses the JVM default time zone, as parsing does.
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
    return sdf.format(date);
  }

  /**
   * Returns a display parameter map for the given managed object. The map contains the following
   * items; the locale-specific name for each item can be viewed directly in the method below:
   *
   * <ul>
   *   <li>Display Type
   *   <li>Display Name
   *   <li>Description (if not empty)
   *   <li>Creation Date (if present)
   *   <li>Modified Date (if present)
   *   <li>Labels (if present)
   *   <li>Lock state
   * </ul>
   *
   * @param managedObject the managed object
   * @return the display parameter map
   */
  public static final Map<String, String> getDisplayParameters(ManagedObject managedObject) {
    // create the map
    Map<String, String> paramMap = new LinkedHashMap<>();

    // get the display type.
    String displayType = managedObject.getDisplayType();
    if (StringUtils.isBlank(displayType)) {
      throw new RuntimeException("the result of getDisplayType must not be null");
    }
    // LinkedHashMap keeps insertion order, so entries appear in the order listed in the Javadoc.
    paramMap.put(
        ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_DISPLAY_TYPE"),
        displayType);

    // name
    String name = getNameOrReference(managedObject);
    paramMap.put(ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_DISPLAY_NAME"),
        name);

    // description (if not empty)
    String description = managedObject.getDescription();
    if (!StringUtils.isBlank(description)) {
      paramMap.put(
          ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_DESCRIPTION"),
          description);
    }

    String creationDate = ManagedObjectUtil.getCreationDate(managedObject);
    if (creationDate != null) {
      paramMap.put(
          ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_CREATION_DATE"),
          creationDate);
    }

    String modifiedDate = ManagedObjectUtil.getModifiedDate(managedObject);
    if (modifiedDate != null) {
      paramMap.put(
          ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_MODIFIED_DATE"),
          modifiedDate);
    }

    // get the managedObject's labels.
    List<String> labels = managedObject.getLabels();
    // A null label list is left out; an empty list is still added.
    if (labels != null) {
      paramMap.put(
          ResourceBundleWrapper.LOGGING.getString("MOU_DISPLAY_PARAMETER_LABELS"),
          StringUtils.join(labels));
    }
    // The lock entry is always present.
    paramMap.put(ResourceBundleWrapper.LOGGING.getString("MOU_LOCK"), LogUtils.enabledText(managedObject.isLocked()));
    return paramMap;
  }

  //////////////////////////////////////////////////////////////////////////
  ///////////////////////////// ManagedObject Helpers //////////////////////
  //////////////////////////////////////////////////////////////////////////

  /**
   * Determines whether two managed objects are equal if they have the same reference name. In
   * order for this to be true, the second object must be an instance of the first object's class.
   *
   * @param a the first object to compare
   * @param b the second object to compare
   * @return whether the two objects are equal
   */
  public static final boolean equalsByReferenceName(ManagedObject a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null) {
      return false;
    }
    // isInstance also accepts subclasses of a's class, so a base/subclass pair can be equal one
    // way and not the other. A null b fails here.
    if (a.getClass().isInstance(b)) {
      return DeepObjects.deepEquals(a.getReferenceName(), ((ManagedObject) b).getReferenceName());
    }

    return false;
  }

  /**
   * Produces a hash code based on a managed object's reference name. This allow for equality tests
   * of managed objects based on reference name.
   *
   * @param a the object for which to produce a hash code
   * @return the hash code: the hashcode of the reference name, if not null; otherwise, the hash
   *     code of the object's class
   */
  public static final int hashByReferenceName(ManagedObject a) {
    // Equal reference names give equal hashes, as equalsByReferenceName needs. Objects without a
    // reference name all hash to their class.
    String referenceName = a.getReferenceName();
    if (referenceName == null) {
      return a.getClass().hashCode();
    }

    return referenceName.hashCode();
  }

  /**
   * Replaces the access records of this managed object with a single creation record.
   *
   * @param managedObject the managed object to which to add the record
   */
  public static final void addCreationRecord(ManagedObject managedObject) {
    // create the creation access record (type 0) as the only record
    AccessRecord creationRecord = new AccessRecord();
    // Any existing records are discarded, and the creation record becomes the only one.
    creationRecord.setAccessType(0);
    creationRecord.setAccessComment("");
    creationRecord.setAccessDate(new Date());
    creationRecord.setVersion(Version.SYSTEM_VERSION);
    managedObject.setAccessRecords(new AccessRecord[] {creationRecord});
  }

  /**
   * Adds a modification record to the access record array for this managed object. If the array
   * then holds more than MAX_ACCESS_RECORDS records, the oldest modification record is removed.
   *
   * @param managedObject the managed object to which to add the record
   * @param comment a text description of the record
   */
  public static final void addAccessRecord(ManagedObject managedObject, String comment) {
    // create the modification access record (type 2)
    AccessRecord record = new AccessRecord();
    // Type 2 is the modification type that getModifiedDate and the trimming below look for.
    record.setAccessType(2);
    record.setAccessComment(comment);
    record.setAccessDate(new Date());
    record.setVersion(Version.SYSTEM_VERSION);

    // create list and add the record to it.
    List<AccessRecord> records = new ArrayList<>(Arrays.asList(managedObject.getAccessRecords()));
    records.add(record);

    // if the list has grown too large, remove the oldest modification record
    if (records.size() > MAX_ACCESS_RECORDS) {
      AccessRecord grd =
          findAccessRecord(managedObject, false, 2);
      records.remove(grd);
    }

    // toArray with a zero-length typed array allocates an AccessRecord[] of the right size.
    AccessRecord[] emptyRecords = {};
    managedObject.setAccessRecords(records.toArray(emptyRecords));
  }

  /**
   * Returns the display name of the managed object, or its reference name if the display name is
   * empty.
   *
   * @param object the managed object to check
   * @return the name or reference name; or an empty string if the managed object itself is null
   */
  public static final String getNameOrReference(ManagedObject object) {
    // short-circuit production of null string
    if (object == null) {
      return "";
    }
    // default to reference name in the case that the name is empty
    return StringUtils.defaultIfEmpty(object.getDisplayName(), object.getReferenceName());
  }

  public static final String getPreferredName(ManagedObject object) {

    // Nodes and logging configurations go by display name.
    if ((object instanceof Node) || (object instanceof LoggingConfiguration)) {
      return object.getDisplayName();
    }
    // all other objects use the reference name
    return object.getReferenceName();
  }

  /**
   * Returns a name for the descriptor to be returned to the client.
   *
   * @param descriptor descriptor
   * @return the display name for the descriptor
   */
  public static final String getDescriptorDisplayName(ManagedObjectDescriptor<?> descriptor) {
    // get name.
    String name = descriptor.getManagedObjectDisplayName();

    // return
    if (StringUtils.isBlank(name)) {
      return descriptor.getManagedObjectReferenceName();
    } else {
      return name;
    }
  }

  /**
   * Scans the access record array and finds the latest or earliest record that is of the
   * specified type.
   *
   * @param managedObject the managed object to search
   * @param latest whether the search is for the most recent (true) or the oldest (false) record
   * @param type the type of record to match
   * @return the latest or earliest access record of a given type
   */
  public static final AccessRecord findAccessRecord(
      ManagedObject managedObject, boolean latest, int type) {
    // initialize return value
    AccessRecord returnedRecord = null;

    // scan all records
    for (AccessRecord next : managedObject.getAccessRecords()) {
      // match records on record type
      if (type == next.getAccessType()) {
        // if the return value is not yet set, set it with the current match
        if (returnedRecord == null) {
          returnedRecord = next;
        } else {
          // compare the dates
          Date dateNoted = returnedRecord.getAccessDate();
          Date dateFound = next.getAccessDate();
          // Only a strictly later date replaces the match, so on equal dates the first match in
          // array order is kept. Once a second match is found, both dates must be non-null,
          // because after() is called on them.
          if (latest && dateFound.after(dateNoted)) {
            returnedRecord = next;
          } else if (!latest && (!dateFound.after(dateNoted) && !dateFound.equals(dateNoted))) {
            returnedRecord = next;
          }
        }
      }
    }

    // return matching record
    return returnedRecord;
  }

  //////////////////////////////////////////////////////////////////////////
  //////////////////////// AccessRecord Format API ////////////////////////
  //////////////////////////////////////////////////////////////////////////

  /**
   * A constant indicating that the records should be converted to an internal format. This is the
   * only format supported.
   */
  public static final int FORMAT_CODE = 0;

  /** The format used to render dates into a string buffer. */
  public static final String DATE_FORMAT_PATTERN = "yyyy/MM/dd HH:mm";

  /** The maximum number of access records maintained for a managed object. */
  public static final int MAX_ACCESS_RECORDS = 10;

  /** The text matching the record separator. */
  private static final String RECORD_SEPARATOR = "|";

  /** The text matching the field separator within a record. */
  private static final String FIELD_SEPARATOR = ",";

  /**
   * Formats an access record array to a string.
   *
   * @param formatCode code for the intended format
   * @param records the records to format
   * @return a string representation of the given records in the specified format
   */
  public static final String formatAccessRecords(int formatCode, AccessRecord[] records) {
    // format using the standard format
    return formatAccessRecordsWith(formatCode, records, new SimpleDateFormat(DATE_FORMAT_PATTERN));
  }

  /**
   * Formats an access record array to a string, using a known date format. This method is in place
   * to avoid creating a SimpleDateFormat for each single record to be formatted.
   *
   * @param formatCode code for the intended format
   * @param records the records to format
   * @param dateFormat the date format to render record dates into
   * @return a string representation of the given records in the specified format
   */
  static final String formatAccessRecordsWith(
      int formatCode, AccessRecord[] records, DateFormat dateFormat) {
    // handle each case
    switch (formatCode) {
      case FORMAT_CODE:
        // instance to build string from
        StringBuilder buffer = new StringBuilder();

        // Null and empty arrays both give an empty string, which parseAccessRecords turns back
        // into an empty array.
        if (records == null || records.length == 0) {
          return "";
        }

        // Each record is written as type,date,version,,"comment" followed by a pipe. For example,
        // a modification record with comment hi becomes 2,D,V,,"hi"| where D is the date in
        // DATE_FORMAT_PATTERN and V the version string.
        for (AccessRecord next : records) {
          // convert numbers to strings
          String type = Integer.toString(next.getAccessType());

          // convert date/time into string yyyy/mm/dd[space]hh24:mi
          Date timestamp = next.getAccessDate();
          String date = (timestamp == null) ? "" : dateFormat.format(timestamp);

          // final fields
          Version version = next.getVersion();
          String versionString = (version == null) ? "" : version.getVersion();

          // Pipes in the comment come back as spaces, because a pipe would end the record when the
          // string is parsed.
          String comment = getEscapedComment(next);

          // the fourth field is always written empty; the comment is quoted
          buffer
              .append(type)
              .append(FIELD_SEPARATOR)
              .append(date)
              .append(FIELD_SEPARATOR)
              .append(versionString)
              .append(FIELD_SEPARATOR)
              .append("")
              .append(FIELD_SEPARATOR)
              .append("\"")
              .append(comment)
              .append("\"")
              .append(RECORD_SEPARATOR);
        }

        // convert to string, cleaned
        return buffer.toString().trim();
      // FORMAT_CODE (0) is the only accepted code; the parser rejects other codes the same way.
      default:
        throw new IllegalArgumentException("Illegal format code: " + formatCode);
    }
  }

  @Nonnull
  private static String getEscapedComment(AccessRecord next) {
    // get the comment
    String comment = next.getAccessComment();
    comment = (comment == null) ? "" : comment;
    comment = comment.replaceAll("\\\"", "\"");

    // clear any inline pipes (|).
    comment = comment.replaceAll("\\|", " ");
    return comment;
  }

  /**
   * Parses a string in the named format back into a set of access records.
   *
   * @param formatCode code for the intended format
   * @param representation the string representation to parse into records
   * @return the parsed records
   */
  public static final AccessRecord[] parseAccessRecords(int formatCode, String representation) {
    // format using the standard format
    return parseAccessRecordsWith(
        formatCode, representation, new SimpleDateFormat(ManagedObjectUtil.DATE_FORMAT_PATTERN));
  }

  /**
   * Parses a string in the named format back into a set of access records. Records that cannot be
   * parsed are skipped.
   *
   * @param formatCode code for the intended format
   * @param representation the string representation to parse into records
   * @param dateFormat the format to parse records out of
   * @return the parsed records
   */
  static final AccessRecord[] parseAccessRecordsWith(
      int formatCode, String representation, DateFormat dateFormat) {
    // handle each case
    switch (formatCode) {
      case FORMAT_CODE:
        // test for empty or null
        if (StringUtils.isBlank(representation)) {
          // Blank input yields an empty array, never null.
          return new AccessRecord[] {};
        }

        // break the records up into strings...
        StringTokenizer parser = new StringTokenizer(representation, RECORD_SEPARATOR, false);

        // create records
        List<AccessRecord> records = new ArrayList<>();

        // process each string
        while (parser.hasMoreTokens()) {
          // get next token
          String record = parser.nextToken();

          // A failure anywhere in this block drops only this record. Examples are a non-numeric
          // type, a date not in DATE_FORMAT_PATTERN, or a comment without a leading quote. The
          // other records are still returned.
          try {
            // break the record into bits
            int nextField = 0;

            // Example: 2,D,V,,"hi" splits into 2, D, V, an empty string and "hi" with its quotes.
            // String.split drops trailing empty strings, and getTokenOrEmpty covers the missing
            // fields.
            String[] bits = record.split(FIELD_SEPARATOR);

            // pull out the access types and dates
            int type = Integer.parseInt(getTokenOrEmpty(bits, nextField++));

            String date = getTokenOrEmpty(bits, nextField++);
            // A blank date field parses back to null, the inverse of the writer's empty field for
            // a null date. Dates keep only minutes, so seconds are lost after a round trip.
            Date time = StringUtils.isBlank(date) ? null : dateFormat.parse(date);
            String versionString = getTokenOrEmpty(bits, nextField++);
            StringBuilder comment = new StringBuilder();

            String serialID = getTokenOrEmpty(bits, nextField++);
            // pull out the comment; the fourth field may already hold it if it starts with a quote
            if (nextField < bits.length || serialID.startsWith("\"")) {
              if (serialID.startsWith("\"")) {
                comment.append(serialID);
              } else {
                comment.append(getTokenOrEmpty(bits, nextField++));
              }
              String tempComment = comment.toString();

              // comment field must start with a quote; if its first part does not end with an
              // unescaped quote, append the remaining fields
              if (!tempComment.startsWith("\"")) {
                throw new IllegalArgumentException(
                    "Comment field must start with a double quote character(\")");
              }
              // The field split also cuts the comment at every comma inside its quotes. If the
              // first part does not already end in an unescaped quote, the remaining fields are
              // joined back with commas, up to and including the last field.
              while ((!tempComment.endsWith("\"") || tempComment.endsWith("\\\""))) {
                comment.append(FIELD_SEPARATOR);
                comment.append(getTokenOrEmpty(bits, nextField++));
                if (nextField >= bits.length) {
                  break;
                }
              }
              // Drops the surrounding quotes, so "a,b" with its quotes becomes a,b. A comment that
              // is a single quote character gives an invalid range; the exception is caught below
              // and the record is skipped.
              tempComment = new StringBuilder(comment.substring(1, comment.length() - 1)).toString();
              // replace escaped quotes with single quotes
              comment = new StringBuilder(tempComment.replaceAll("\\\\\\\"", "\""));
            }

            // create the access record and insert into record list
            AccessRecord recordObj = new AccessRecord();
            recordObj.setAccessType(type);
            recordObj.setAccessDate(time);
            // An empty version field leaves the version unset. This matches the writer, which
            // writes an empty field for a null version.
            if (!versionString.isEmpty()) {
              recordObj.setVersion(new Version(versionString));
            }
            recordObj.setAccessComment(comment.toString());
            records.add(recordObj);
          } catch (Exception e) {
            // skip records that cannot be parsed
          }
        }

        // return as array
        AccessRecord[] noRecords = {};
        return records.toArray(noRecords);
      default:
        throw new IllegalArgumentException("Illegal format code: " + formatCode);
    }
  }

  private static String getTokenOrEmpty(String[] bits, int nextField) {
    return (nextField < bits.length) ? bits[nextField] : "";
  }

  //////////////////////////////////////////////////////////////////////////
  ///////////////////////////// Filter/Query Methods ///////////////////////
  //////////////////////////////////////////////////////////////////////////

  /**
   * Filters an array of objects using a supplied filter. Objects in the input array will be passed
   * to the given filter's accept(Object) method sequentially. If the filter accepts the input
   * object, it will be placed on the retained list.
   *
   * @param objects the objects to filter
   * @param filter the filter object to test with
   * @param <T> the type of the managed object
   * @return the filtered list
   */
  @SuppressWarnings("unchecked")
  public static final <T extends ManagedObject> T[] filterObjects(T[] objects, Filter<? super T> filter) {
    // create list to return matches in
    List<T> results = new ArrayList<>();

    // parse input list, testing each object
    for (T next : objects) {
      if (filter.accept(next)) {
        results.add(next);
      }
    }

    // convert to array and return
    return results.toArray((T[]) ClassScanner.newArray(objects.getClass().getComponentType(), results.size()));
  }

  /**
   * Determines whether a managed object matches a filter expression. If the expression is blank,
   * then the method will return positively, regardless of the managed object. Otherwise the
   * expression, optionally prefixed with "name:", "description:" or "label:", is matched
   * case-insensitively against the corresponding fields of the managed object.
   *
   * @param filter the filter expression
   * @param managedObject the managed object to test
   * @return whether the filter matches on the managed object (or lack thereof)
   */
  public static final boolean matchesFilter(String filter, ManagedObject managedObject) {
    // short-circuit a request to search for an empty string, which by definition
    // would return itself
    if (StringUtils.isBlank(filter)) {
      // This runs before the null check, so a blank filter matches every object, even a null one.
      return true;
    }

    // no object, no match
    if (managedObject == null) {
      return false;
    }

    // find name type to test
    String preexpression = "";
    String expression = filter;
    // A ":" separates an optional attribute prefix from the filter expression. Without a
    // prefix, names, description and labels are all searched.

    int indexOfColon = filter.indexOf(":");
    // A colon at index 0 is not a prefix, so :abc is searched as a whole, colon included. Only the
    // text before the first colon is the prefix; later colons stay in the expression.
    if (indexOfColon > 0) {
      preexpression = filter.substring(0, indexOfColon);
      expression = filter.substring(indexOfColon + 1);
    }

    try {
      Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    } catch (PatternSyntaxException pse) {
      // A filter that is not a valid regex gets its stars escaped and is tried again. For example,
      // *abc fails to compile and becomes \*abc, which matches a literal star. If it still fails,
      // the filter matches nothing.
      expression = expression.replaceAll("\\*", "\\\\*");
    }

    // if the expression contains no '.', append a trailing wildcard
    if (!expression.contains(".")) {
      expression = expression + ".*";
    }
    // create pattern, with insensitive flags.
    Pattern pat;
    try {
      // CASE_INSENSITIVE on its own folds ASCII letters only; other letters still match
      // case-sensitively.
      pat = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    } catch (Exception pse) {
      return false;
    }

    // test appropriate names
    if (StringUtils.isBlank(preexpression) || "name".equalsIgnoreCase(preexpression)) {
      if (matchesPattern(pat, managedObject.getDisplayName())) {
        return true;
      }
      if (matchesPattern(pat, managedObject.getReferenceName())) {
        return true;
      }
    }

    // if isBlank(prefix) do searching in description and labels.
    if (StringUtils.isBlank(preexpression) || "description".equalsIgnoreCase(preexpression)) {
      if (matchesPattern(pat, managedObject.getDescription())) {
        return true;
      }
    }

    // An unknown prefix such as foo:bar passes none of the three checks, so the object never
    // matches.
    if (StringUtils.isBlank(preexpression) || "label".equalsIgnoreCase(preexpression)) {
      List<String> labels = managedObject.getLabels();
      if (labels != null) {
        for (String next : labels) {
          if (matchesPattern(pat, next)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean matchesPattern(Pattern p, String testString) {
    if (!StringUtils.isBlank(testString)) {
      Matcher m = p.matcher(testString);
      // find() matches anywhere in the text, so bc matches abc. Blank text never matches.
      return m.find();
    }
    return false;
  }

  /**
   * Packages display type retrieval, using supertypes if the passed class does not have its own
   * annotation.
   *
   * @param clazz the class for which to find the display type
   * @return the display name (not as a ResourceBundle key)
   * @param <T> the type of the managed object
   */
  public static final <T extends ManagedObject> String getClassDisplayType(Class<T> clazz) {
    // check all super types to resolve
    for (Class next : ClassScanner.allSupertypes(clazz)) {
      // skip types which are not managed objects
      if (!ManagedObject.class.isAssignableFrom(next)) {
        // The first managed-object supertype, in the order allSupertypes returns, that has an
        // ObjectType annotation decides. If none has one, the generic type name is used.
        continue;
      }

      // attempt to get display type
      String typeKey = getAnnotatedDisplayType(next);
      if (typeKey != null) {
        return typeKey;
      }
    }

    // if none found, return the generic display type
    return ResourceBundleWrapper.LOGGING.getString("MO_DISPLAY_TYPE");
  }

  /**
   * Retrieves the annotated type from the exact passed class, not using the supertype. The
   * equivalent of resolving clazz.getAnnotation(ObjectType.class).displayKey() in the resource
   * bundle.
   *
   * @param clazz the class to extract display type from
   * @return the display type, or null if none can be read
   */
  public static final String getAnnotatedDisplayType(Class<? extends ManagedObject> clazz) {
    // get display type
    ObjectType objectType = clazz.getAnnotation(ObjectType.class);
    if (objectType != null) {
      String typeKey = objectType.displayKey();
      return ResourceBundleWrapper.LOGGING.getString(typeKey);
    }
    return null;
  }

  /**
   * Returns whether the managed object's display name differs from its reference name.
   *
   * @param managedObject the object
   * @return whether the display name is different than the reference name
   */
  public static boolean hasDistinctDisplayName(ManagedObject managedObject) {
    // Case-sensitive comparison; a null display name throws NullPointerException.
    return !managedObject.getDisplayName().equals(managedObject.getReferenceName());
  }

  /**
   * Gets the set of resolved dependencies for the passed object.
   *
   * @param bean the bean for which to find dependencies
   * @return dependent descriptors
   */
  public static Set<ManagedObjectDescriptor<?>> getDependencies(Object bean) {
    return getDependenciesOf(EnumSet.allOf(DependencyType.class), bean);
  }

  /**
   * Gets the set of resolved dependencies for the passed object.
   *
   * @param bean the bean for which to find dependencies
   * @param types type set
   * @return dependent descriptors
   */
  public static Set<ManagedObjectDescriptor<?>> getDependenciesOf(
      Set<DependencyType> types, Object bean) {
    // Starts with an empty path; collectDependencies copies it before adding to it.
    return collectDependencies(types, bean, Collections.emptyList());
  }

  ////////////////////////////////////////////////////////////////////////
  ////////////////////////////////Dependency Methods/////////////////////////
  ////////////////////////////////////////////////////////////////////////

  /**
   * Gets the set of resolved dependencies for the passed object using a path list of the
   * properties that lead to each dependency.
   *
   * @param types dependency types to collect
   * @param bean the bean for which to find dependencies.
   * @param path property path to the bean, or empty.
   * @return dependent descriptors
   */
  private static Set<ManagedObjectDescriptor<?>> collectDependencies(
      Set<DependencyType> types, Object bean, List<BeanProperty> path) {
    // get set of properties which define dependencies
    Set<BeanProperty> properties = getAnnotatedMethods(bean);

    // initialize the set which will collect the dependency information
    Set<ManagedObjectDescriptor<?>> rels = new HashSet<>();
    for (BeanProperty prop : properties) {
      // pull out the annotation
      Annotation annotation = prop.getAnnotation(DependsOn.class);
      // The instanceof test also skips a property whose annotation is null.
      if (!(annotation instanceof DependsOn)) {
        continue;
      }
      DependsOn dep = (DependsOn) annotation;

      // only proceed if the type is of the right type
      if (!types.contains(dep.dependencyType())) {
        continue;
      }

      // if not valid, move to next
      if (!isDependencyActive(dep, bean)) {
        // A condition method returning false skips this dependency; see isDependencyActive.
        continue;
      }

      // get dependent object(s)
      Method rm = prop.getReadMethod();
      // update path information with property being looked at
      List<BeanProperty> nextPath = new ArrayList<>(path);
      nextPath.add(prop);
      // A failure reading one property is printed and skipped; the remaining properties are still
      // collected.
      try {
        // get result of getter
        Object result = rm.invoke(bean);

        // Expanding walks into the returned value(s). Strings in an iterable become descriptors of
        // the resolved type; anything else is searched recursively for its own DependsOn
        // properties.
        if (dep.expand()) {
          // expanding means that iterate over the returned
          // values of the getter and delve into each of them -
          // could be a single bean, a list of beans, or a list of
          // strings

          // resolve the type of the referenced objects
          Class<? extends ManagedObject> defaultType = resolveDependencyType(bean, dep);

          if (result instanceof Iterable) {
            Iterable<?> values = (Iterable<?>) result;
            for (Object value : values) {
              if (value instanceof String) {
                ManagedObjectDescriptor<?> md =
                    ManagedObjectDescriptor.create(defaultType, (String) value, nextPath);
                rels.add(md);

              } else {
                // recurse into the nested bean
                Set<ManagedObjectDescriptor<?>> other =
                    collectDependencies(types, value, nextPath);
                rels.addAll(other);
              }
            }
          } else if (result.getClass().isArray()) {
            Object[] values = (Object[]) result;
            for (Object value : values) {
              Set<ManagedObjectDescriptor<?>> other =
                  collectDependencies(types, value, nextPath);
              rels.addAll(other);
            }
          } else {
            // recurse into the nested bean
            Set<ManagedObjectDescriptor<?>> other =
                collectDependencies(types, result, nextPath);
            rels.addAll(other);
          }
        } else {
          // not expanding; result names the referenced object(s)
          if (result instanceof String) {
            // if the value is a single string, wrap in array
            String[] values = {(String) result};
            // A single string is wrapped so it takes the String[] path below.
            result = values;
          }

          // A null result, or a result of any other type, adds nothing.
          if (result instanceof String[]) {
            // if a string array, populate as-is
            String[] values = (String[]) result;
            for (String value : values) {
              addDependency(bean, rels, dep, value, nextPath);
            }
          } else if (result instanceof Iterable) {
            // use the string elements of the iterable
            Iterable<?> values = (Iterable<?>) result;
            for (Object value : values) {
              if (value instanceof String) {
                addDependency(bean, rels, dep, (String) value, nextPath);
              }
            }
          } else if (result instanceof Map) {
            // use the string values of the map
            Map<?, ?> map = (Map<?, ?>) result;
            // Map values name the dependencies. Keys are ignored, and so are non-string values.
            for (Object key : map.keySet()) {
              Object value = map.get(key);
              if (value instanceof String) {
                addDependency(bean, rels, dep, (String) value, nextPath);
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return rels;
  }

  /** Maps between beans and the properties per bean which have @DependsOn annotations. */
  private static final Map<Class<?>, Set<BeanProperty>> dependencyCache = new HashMap<>();

  /**
   * Retrieves the properties of the bean that carry DependsOn annotations.
   *
   * @param bean bean for relationships
   * @return annotated properties
   */
  private static Set<BeanProperty> getAnnotatedMethods(Object bean) {
    // classes which we've seen before can be used from the cache
    Class<?> c = bean.getClass();
    synchronized (dependencyCache) {
      Set<BeanProperty> properties;
      // Each class is introspected once. Later calls return the same set instance, and callers
      // here only read it.
      if (dependencyCache.containsKey(c)) {
        // use cached methods
        properties = dependencyCache.get(c);
      } else {
        // collect the annotated properties from the bean
        properties = BeanIntrospector.collectProperties(c, DependsOn.class, false, false);
        dependencyCache.put(c, properties);
      }
      return properties;
    }
  }

  /**
   * Adds the dependency to the passed set, unless the name is empty.
   *
   * @param bean containg bean
   * @param rels relationship set
   * @param rel dependency which resolves to the desired output
   * @param descriptorOrName output target descriptor, or name
   * @param path path to the dependency
   */
  public static void addDependency(
      Object bean,
      Set<ManagedObjectDescriptor<?>> rels,
      DependsOn rel,
      String descriptorOrName,
      List<BeanProperty> path) {
    // ignore empty names
    if (StringUtils.isEmpty((CharSequence) descriptorOrName)) {
      return;
    }

    // resolve type.
    Class<? extends ManagedObject> rdt = resolveDependencyType(bean, rel);

    // add dependency.
    ManagedObjectDescriptor<?> md = ManagedObjectDescriptor.create(rdt, descriptorOrName, path);
    rels.add(md);
  }

  //////////////////////////////////////////////////////////////////////////////////////
  //////////////////////////////// Dependency Support Methods ////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////////
  /**
   * Resolves the reference type from a DependsOn annotation.
   *
   * @param bean the containing bean
   * @param version the dependency annotation
   * @return class type
   */
  public static Class<? extends ManagedObject> resolveDependencyType(Object bean, DependsOn version) {
    String typeAccessor = version.accessor();
    // Without an accessor, the annotation's default type is used. Otherwise a public no-arg method
    // of that name on the bean supplies the class at run time. Reflection failures become
    // IllegalStateException; a returned value that is not a Class throws ClassCastException, which
    // is not caught here.
    if (StringUtils.isEmpty((CharSequence) typeAccessor)) {
      return version.type();
    }

    // an accessor is specified; invoke it on the bean to obtain the class
    try {
      Method m = bean.getClass().getMethod(typeAccessor, (Class<?>[]) null);
      return (Class<? extends ManagedObject>) m.invoke(bean, (Object[]) null);
    } catch (NoSuchMethodException
        | SecurityException
        | IllegalAccessException
        | IllegalArgumentException
        | InvocationTargetException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Normalizes the condition method name for a given type. The isProcessRequest and
   * isProcessResponse names are ignored for project nodes that are not WSDL project nodes.
   *
   * @param accessor dependency annotation
   * @param beanType type of the bean
   * @return normalized name
   */
  public static final String resolveDependencyMethod(
      DependsOn accessor, Class<?> beanType) {
    String name = accessor.methodName();
    if (StringUtils.isEmpty((CharSequence) name)) {
      return name; // quick check for empty
    }

    // For a project node that is not a WSDL project node, the request/response conditions are
    // dropped. The dependency then applies unconditionally, because isDependencyActive treats an
    // empty name as met.
    if (FSProjectNode.class.isAssignableFrom(beanType)) {
      if (!FSWsdlProjectNode.class.isAssignableFrom(beanType)) {
        if ("isProcessRequest".equals(name) || "isProcessResponse".equals(name)) {
          return ""; // force no name
        }
      }
    }

    return name;
  }

  /**
   * Invokes a boolean-valued accessor method on an object.
   *
   * @param name the name of the accessor method
   * @param rowBean the bean on which the method should be invoked
   * @return the result of the invocation
   */
  public static final boolean invokeBooleanGetter(String name, Object rowBean) {
    try {
      final Method getter = rowBean.getClass().getMethod(name);
      Boolean result = (Boolean) getter.invoke(rowBean);
      // A null or non-Boolean result fails inside the try (unboxing or cast), so it is logged and
      // rethrown like a missing method.
      return result;
    } catch (Exception e) {
      LogUtils.currentSink().error("MO_INVOKE_ERROR", name, e);
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Determines whether a dependency applies to the given bean, evaluating its condition method if
   * one is named.
   *
   * @param isXDep dependency annotation
   * @param bean the bean holding the dependency
   * @return whether the dependency should be rendered
   */
  public static final boolean isDependencyActive(DependsOn isXDep, Object bean) {
    // a non-expanding dependency on the generic ManagedObject type without an accessor
    // cannot be resolved
    if (ManagedObject.class.equals(isXDep.type())
        && !isXDep.expand()
        && StringUtils.isEmpty((CharSequence) isXDep.accessor())) {
      return false;
    }

    // retrieve the normalized name of the method
    String reference = resolveDependencyMethod(isXDep, bean.getClass());

    // short-circuit on empty: no condition applies
    return StringUtils.isEmpty((CharSequence) reference) || isConditionMet(reference, bean);
  }

  /**
   * Tests a predicate name.
   *
   * @param accessor normalized name
   * @param bean bean to test
   * @return accessor valid.
   */
  public static final boolean isConditionMet(String accessor, Object bean) {
    if (StringUtils.isEmpty((CharSequence) accessor)) {
      // isDependencyActive short-circuits first, so this is never reached from there with an empty
      // name.
      return false;
    }
    return invokeBooleanGetter(accessor, bean);
  }

  // additional builder.
  public static <T extends ManagedObject> T createWithName(T mo, String name) {
    return applyNames(mo, name, name);
  }

  public static <T extends ManagedObject> T applyNames(T mo, String refName, String displayName) {
    try {
      // The reference name is set first. If setting the display name fails, the reference name has
      // already changed. Both failures become IllegalStateException.
      mo.setReferenceName(refName);
      mo.setDisplayName(displayName);
      return mo;
    } catch (ValidationException ve) {
      throw new IllegalStateException(ve.getMessage(), ve);
    }
  }

  /**
   * Formats a URL, by encoding the arguments with UrlEncoder and applying
   * String.format(String, Object..). For "/webadmin" URLs, arguments before the query part are
   * encoded with UrlEncoder#encodeForUrl(String) and the others with UrlEncoder#encodeUtf8(String).
   *
   * @param format format style string
   * @param args arguments to apply to format.
   * @see UrlEncoder#encodeUtf8(String)
   * @see String#format(String, Object...)
   * @return formatted result.
   */
  public static String formatUrl(final String format, final String[] args) {
    // Null args returns the format untouched, so any %s in it stays literal.
    if (args == null) {
      return format;
    }

    String[] params;
    if (format.startsWith("/webadmin")) {
      params = new String[args.length];
      int queryOffset = format.indexOf('?');
      for (int ii = 0; ii < args.length; ii++) {
        // Arguments whose placeholder lies before '?' are path parts and use encodeForUrl; the
        // rest are query values and use encodeUtf8. Without a '?', every argument is a path part.
        if (isBeforeQuery(ii, queryOffset, format)) {
          params[ii] = UrlEncoder.encodeForUrl(args[ii]);
        } else {
          params[ii] = UrlEncoder.encodeUtf8(args[ii]);
        }
      }
    } else {
      params = UrlEncoder.encodeAll(args);
    }
    // Extra params are ignored by String.format; too few throw MissingFormatArgumentException.
    return String.format(format, (Object[]) params);
  }

  /**
   * Determines if the %s format specifier is before the query offset in the URL.
   *
   * @param index index of item to format
   * @param queryOffset offset of format string
   * @param format base format string
   * @return argument is part of a query (UTF8) if false.
   */
  private static boolean isBeforeQuery(int index, int queryOffset, final String format) {
    // no query = all segments are before.
    if (queryOffset == -1) {
      return true;
    }
    return StringUtils.indexOfNth(format, '%', index) < queryOffset;
  }

  ////////////////////////////////////////////////////////////////////////
  ////////////////////////////////Difference Class//////////////////////////
  ///////Difference Class used in getParameterDifferences/////////////////
  ////////////////////////////////////////////////////////////////////////

  @ManagedOperation
  public static final class Difference {
    private final String _name; // name of the key whose values do not match between the maps
    private final String
        _valueOne; // value for the map contained in the first argument of the constructor
    private final String
        _valueTwo; // value for the map contained in the second argument of the constructor
    private String _valueOneDiff; // the effective difference between valueOne and valueTwo (parsed
    // using the DiffRowGenerator)
    private String _valueTwoDiff;

    /**
     * Built only for keys whose values differ; the marked-up versions are computed once, here.
     */
    public Difference(String name, String valueOne, String valueTwo) {
      _name = name;
      _valueOne = valueOne;
      _valueTwo = valueTwo;
      calculateDifferences();
    }

    private void calculateDifferences() {
      List<DiffRow> diffRows =
          DIFF_GENERATOR.generateDiffRows(
              Collections.singletonList(_valueOne), Collections.singletonList(_valueTwo));
      // Each side is a single line, so the first row carries the whole comparison. Marks are per
      // word: "red car" against "blue car" gives ~~red~~ car and **blue** car.
      DiffRow diff = diffRows.get(0);
      _valueOneDiff = diff.getOldLine();
      _valueTwoDiff = diff.getNewLine();
    }

    public String getName() {
      return _name;
    }

    public String getValueOne() {
      return _valueOne;
    }

    public String getValueTwo() {
      return _valueTwo;
    }

    public String getValueOneDiff() {
      return _valueOneDiff;
    }

    public String getValueTwoDiff() {
      return _valueTwoDiff;
    }
  }

  ////////////////////////////////////////////////////////////////////////
  //////////////////////////Packaging API/////////////////////////////////
  ////////////////////////////////////////////////////////////////////////


  /**
   * Accepts a serialized string of a managed object descriptor, and returns the managed object
   * that is the actual object contained within its repository.
   *
   * @param buf the serialized descriptor string
   * @param verbose whether to log a warning when the object cannot be resolved
   * @return the corresponding managed object
   * @throws ManagerException if the adapter cannot be located or the object cannot be retrieved
   * @see com.ralreza.server.ManagedObjectDescriptor
   */
  public static ManagedObject getFromSerializedString(String buf, boolean verbose)
      throws ManagerException {
    // create the descriptor (will throw an exception as needed)
    ManagedObjectDescriptor<?> descriptor = ManagedObjectDescriptor.fromSerializedString(buf);

    // get manager
    return findManagedObject(descriptor, verbose);
  }

  /**
   * Packaging utility for resolving dependencies in packages. Accepts a descriptor and returns the
   * actual object that can be referenced.
   *
   * @param descriptor the descriptor of the object
   * @param verbose whether to log a warning when the object cannot be resolved
   * @return the corresponding managed object
   * @throws ManagerException if the adapter cannot be located or the object cannot be retrieved
   * @see com.ralreza.server.ManagedObjectDescriptor
   */
  public static final ManagedObject findManagedObject(
      ManagedObjectDescriptor<?> descriptor, boolean verbose) throws ManagerException {
    // retrieve closest adapter -
    ManagedObjectStore<?> adapter = findAdapter(descriptor);
    String errorName = descriptor.getDisplayString();
    // verbose only controls the warning log; the exception is thrown either way.
    if (adapter == null) {
      if (verbose) {
        LOGGER.warning("PACKAGER_FAILED_TO_FIND_ADAPTER", errorName);
      }

      throw new ManagerException(
          ResourceBundleWrapper.LOGGING.getString("PACKAGER_FAILED_TO_FIND_ADAPTER", errorName));
    }

    // get the resolved object, validating it
    ManagedObject result = adapter.get(descriptor.getManagedObjectReferenceName());
    if (result == null) {
      if (verbose) {
        LOGGER.warning("PACKAGER_FAILED_TO_FIND_DEPENDENCY", errorName);
      }

      throw new ManagerException(
          ResourceBundleWrapper.LOGGING.getString("PACKAGER_FAILED_TO_FIND_DEPENDENCY", errorName));
    }

    return result;
  }

  ////////////////////////////////////////////////////////////////////////
  ////////////////////////////////Adapter Resolution Methods//////////////
  ////////////////////////////////////////////////////////////////////////
  /**
   * getAdapter variant for descriptors.
   *
   * @param descriptor descriptor to with which to lookup adapter
   * @return adpater
   */
  @SuppressWarnings("unchecked")
  public static ManagedObjectStore<?> findAdapter(ManagedObjectDescriptor<?> descriptor) {
    return ManagedObjectRegistry.getInstance().getStore(descriptor);
  }

  /**
   * Looks up the adapter for a managed object class.
   *
   * @param clazz class with which to lookup adapter
   * @return adapter
   */
  public static ManagedObjectStore<?> getAdapter(Class<? extends ManagedObject> clazz) {
    return ManagedObjectRegistry.getInstance().getStore(clazz);
  }

  ////////////////////////////////////////////////////////////////////////
  //////////////////////Managed Object Supported //////////////////////////
  ////////////////////////////////////////////////////////////////////////
  /**
   * Find instance of class in registry with matching display name.
   *
   * @param clazz desired class type
   * @param name display name
   * @param <T> the type of the managed object
   * @return resolved parameter
   */
  @SuppressWarnings("unchecked")
  public static final <T extends ManagedObject> T findByDisplayName(Class<T> clazz, String name) {
    // nodes are not supported
    if (Node.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException("Nodes not supported");
    }

    // get adapter
    ManagedObjectStore<?> adapter = ManagedObjectRegistry.getInstance().getStore(clazz);

    // search for the object with the specified name
    ManagedObject matching = null;
    for (ManagedObject bean : adapter.getAll()) {
      // Matches the display name, or the reference name when the display name is empty, ignoring
      // case. The first match in getAll order wins, and objects of other classes in the same store
      // are skipped.
      if (getNameOrReference(bean).equalsIgnoreCase(name) && clazz.isInstance(bean)) {
        matching = bean;
        break;
      }
    }

    // return
    return (T) matching;
  }

  public static final <T extends ManagedObject> String resolveDisplayName(
      Class<T> clazz, String referenceName) {
    if (StringUtils.isEmpty((CharSequence) referenceName)) {
      return referenceName;
    }

    // get registry
    ManagedObjectRegistry registry = ManagedObjectRegistry.getInstance();
    ManagedObjectStore<?> adapter = registry.getStore(clazz);

    // handle nulls and noexist;
    ManagedObject other = null;
    try {
      // Falls back to the given reference name when no store exists, the lookup throws, or nothing
      // is found.
      if (adapter != null) {
        other = adapter.get(referenceName);
      }
    } catch (ManagerException me) {
      return referenceName;
    }
    if (other == null) {
      return referenceName;
    }
    return ManagedObjectUtil.getNameOrReference(other);
  }

  public static final <T extends ManagedObject> String resolveReferenceName(
      Class<T> clazz, String displayName) {
    if (StringUtils.isEmpty((CharSequence) displayName)) {
      // Unlike resolveDisplayName, empty input gives null rather than the input.
      return null;
    }
    T other = findByDisplayName(clazz, displayName);
    return (other == null) ? null : other.getReferenceName();
  }

  /**
   * Check that an instance exists for supplied name.
   *
   * @param clazz type for which to check
   * @param name name of desired instance
   * @param <T> the type of the managed object
   * @throws ValidationException no instance found
   */
  public static final <T extends ManagedObject> void checkExists(Class<T> clazz, String name)
      throws ValidationException {
    T bean = findByDisplayName(clazz, name);
    // Existence is checked by display name, case-insensitively, not by reference name.
    if (bean == null) {
      String typeName = describeClassAs(clazz, name);
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("COMMON_ERROR_EXISTS", typeName));
    }
  }

  /**
   * Check that no instance exists for supplied name.
   *
   * @param clazz type for which to check
   * @param name name of the new instance
   * @param <T> the type of the managed object
   * @throws ValidationException an instance with that display name exists
   */
  public static final <T extends ManagedObject> void checkNotExists(Class<T> clazz, String name)
      throws ValidationException {
    // Checked by display name, case-insensitively, as checkExists does.
    if (findByDisplayName(clazz, name) != null) {
      String typeName = describeClassAs(clazz, name);
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("COMMON_ERROR_EXISTS", typeName));
    }
  }

  /**
   * Determines whether a managed object has been saved in the repository by retrieving the adapter
   * for the object's class and determining whether it contains the reference name.
   *
   * @param mo the managed object
   * @return whether the managed object has been saved in the repository
   */
  public static final boolean existsInRepository(ManagedObject mo) {
    if (mo == null) {
      return false;
    }
    // get adapter and search for reference name of managed object
    ManagedObjectStore<?> adapter = ManagedObjectRegistry.getInstance().getStore(mo.getClass());
    String refName = mo.getReferenceName();
    return containsObject(adapter, refName);
  }

  /**
   * Utility method, similar to adapter#getByReferenceName(String). This method returns null,
   * instead of throwing an exception, in the case that the managed object was not found.
   *
   * @param adapter the adapter to search
   * @param referenceName the reference name to look for
   * @return the managed object, or null
   */
  public static final ManagedObject findObject(
      ManagedObjectStore<? extends ManagedObject> adapter, String referenceName) {
    if (adapter == null) {
      return null;
    }

    ManagedObject objref = null;
    try {
      // A ManagerException counts as not found and gives null.
      objref = adapter.get(referenceName);
    } catch (ManagerException me) {
    }

    return objref;
  }

  /**
   * Utility method that delegates to {@link #findObject(ManagedObjectStore, String)} to retrieve an
   * object by reference name, then to test whether the result is null or not.
   *
   * @param adapter the adapter to search
   * @param referenceName the reference name to look for
   * @return whether the object was found
   */
  public static final boolean containsObject(
      ManagedObjectStore<? extends ManagedObject> adapter, String referenceName) {
    return findObject(adapter, referenceName) != null;
  }

  // prohibit object creation
  private ManagedObjectUtil() {}
}
