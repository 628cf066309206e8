/*
 * Enumerates the criteria a rule can be checked against, each with a fixed integer id, a kind from
 * IdpCriterionType and a flag set only on byte-size criteria. All display text comes from the
 * LOGGING resource bundle. getDescription and getUnitString build labels for a criterion, and
 * getUnitString goes through getValueType to choose a unit. getErrorMessage turns an IdpEntry into
 * a log line: it resolves the entry's rule criterion id back to a constant and fills that
 * criterion's message template. Rules and IdpGroupType refer to criteria by these integer ids
 * rather than by constant, and getById maps an id back to its constant.
 */
package com.ralreza.server.idp;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public enum IdpCriterion implements IdentifiableEnum<IdpCriterion>
{
	/**
	 * Ids run from 0 to 30 in declaration order, so each id equals the constant's ordinal;
	 * renumbering a constant changes which criterion an existing integer id resolves to through
	 * getById.
	 */
	MIN_DOCUMENT_SIZE(0, IdpCriterionType.MIN, true),
	MAX_PAYLOAD_SIZE(1, IdpCriterionType.MAX, true),
	MAX_ELEMENT_DEPTH(2, IdpCriterionType.MAX),
	MAX_ELEMENT_CHILDREN(3, IdpCriterionType.MAX),
	MAX_ELEMENT_COUNT(4, IdpCriterionType.MAX),
	MAX_DOCUMENT_COUNT(5, IdpCriterionType.MAX_RATE),
	MAX_BYTE_COUNT(6, IdpCriterionType.MAX_RATE, true),

	EVT_NO_HTTP_FILTER_MATCH(7, IdpCriterionType.EVENT),
	EVT_PROCESS_ERROR(8, IdpCriterionType.EVENT),
	EVT_EXTERNAL_REFERENCE(9, IdpCriterionType.EVENT),
	EVT_AUTHENTICATION_ERROR(10, IdpCriterionType.EVENT),

	NEW_USER(11, IdpCriterionType.NEW),
	NEW_SOURCE(12, IdpCriterionType.NEW),
	NEW_OPERATION(13, IdpCriterionType.NEW),
	EVT_NO_WSDL_MATCH(14, IdpCriterionType.EVENT),
	EVT_NO_DOCQUERY_MATCH(15, IdpCriterionType.EVENT),

	EVT_PATTERN_MATCH(16, IdpCriterionType.EVENT),
	EVT_NO_PATTERN_MATCH(17, IdpCriterionType.EVENT),
	EVT_AUTHORIZATION_ERROR(18, IdpCriterionType.EVENT),
	EVT_VIRUS(19, IdpCriterionType.EVENT),

	MAX_XML_SIZE(20, IdpCriterionType.MAX, true),
	MAX_ATTACHMENTS_COUNT(21, IdpCriterionType.MAX),
	MAX_ARCHIVE_RECURSION(22, IdpCriterionType.MAX),

	EVT_SOAP_FAULT(23, IdpCriterionType.EVENT),
	EVT_UNKNOWN_SOAP_FAULT(24, IdpCriterionType.EVENT),
	EVT_INT_REF_EXPANSION(25, IdpCriterionType.EVENT),
	EVT_WAF(26, IdpCriterionType.EVENT),

	MAX_ZIP_PAYLOAD(27, IdpCriterionType.MAX, true),
	MAX_USER_LOGIN_FAILURES(28, IdpCriterionType.MAX_RATE),
	MAX_RESPONSE_TIME(29, IdpCriterionType.MAX),
	EVT_NO_OPENAPI_MATCH(30, IdpCriterionType.EVENT);

	/**
	 * Unit category for a value-bearing criterion, chosen by getValueType; every category except
	 * SIZE is shown through its own bundle key, while SIZE text is chosen from the value itself.
	 */
	enum ValueType
	{
		NONE,
		SIZE,
		ELEMENT_DEPTH,
		ELEMENT_COUNT,
		DOCUMENT_COUNT,
		ATTACHMENTS_COUNT,
		ARCHIVE_DEPTH,
		FAILED_LOGIN,
		TIME;

		/**
		 * Computed once per constant when the enum initialises, e.g. TIME gives
		 * IC_VALUE_TYPE_TIME.
		 */
		private final String _messageKey = "IC_VALUE_TYPE_" + name();

		public final String getMessageKey()
		{
			return _messageKey;
		}
	}

	/**
	 * Kept boxed so getIdAsInteger can return it directly; getId unboxes it.
	 */
	private final Integer _id;
	private final IdpCriterionType _type;
	private final String _messageKey;
	/**
	 * True exactly for the five criteria that getValueType maps to SIZE.
	 */
	private final boolean _isMultiplied;

	IdpCriterion(Integer id, IdpCriterionType type)
	{
		// Criteria declared without a third argument get isMultiplied false.
		this(id, type, false);
	}

	IdpCriterion(Integer id, IdpCriterionType type, boolean isMultiplied)
	{
		_id = id;
		_type = type;
		// Key follows IC_<constant name>_DESC, e.g. IC_MAX_XML_SIZE_DESC, so renaming a constant
		// needs a matching bundle entry.
		_messageKey = "IC_" + name() + "_DESC";
		_isMultiplied = isMultiplied;
	}

	@Override
	public final int getId()
	{
		return _id;
	}

	/**
	 * Resolves an integer id through EnumUtils.findById; getCriterion and getErrorMessage both go
	 * through here.
	 */
	public static final IdpCriterion getById(int id)
	{
		return EnumUtils.findById(IdpCriterion.class, id);
	}

	public Integer getIdAsInteger()
	{
		return _id;
	}

	public final IdpCriterionType getType()
	{
		return _type;
	}

	public final boolean isMultiplied()
	{
		return _isMultiplied;
	}
	
	public final String getDescription()
	{
		return ResourceBundleWrapper.LOGGING.getString(_messageKey);
	}

	/**
	 * True for MIN, MAX and MAX_RATE criteria and false for EVENT and NEW, as set in
	 * IdpCriterionType.
	 */
	public final boolean hasValue()
	{
		return _type.hasValue();
	}

	/**
	 * Only MAX_DOCUMENT_COUNT, MAX_BYTE_COUNT and MAX_USER_LOGIN_FAILURES are MAX_RATE, so only
	 * they get period text here and in getErrorMessage.
	 */
	public final boolean hasPeriod()
	{
		return _type == IdpCriterionType.MAX_RATE;
	}

	/**
	 * EVENT and NEW criteria give IC_NA; value criteria give their unit from getValueUnit; rate
	 * criteria wrap that unit and the period text in IC_RATE. For example, MAX_BYTE_COUNT with
	 * value IdpUnits.KILOBYTE and period IdpUnits.MINUTE yields IC_RATE filled with the
	 * IC_KILOBYTE and IC_MINUTE texts. For SIZE criteria the value must match a unit exactly, or
	 * getSizeUnitString throws.
	 */
	public final String getUnitString(long value, int period)
	{
		String result;
		if (hasValue())
		{
			result = getValueUnit(value);
			if (hasPeriod())
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_RATE", new Object[]{result, getPeriodString(period)});
			}
		}
		else
			result = ResourceBundleWrapper.LOGGING.getString("IC_NA");

		return result;
	}

	/**
	 * The value matters only for SIZE criteria; every other unit type ignores it and returns fixed
	 * text, e.g. MAX_RESPONSE_TIME gives the IC_VALUE_TYPE_TIME text whatever the value.
	 */
	private final String getValueUnit(long value)
	{
		if (hasValue())
		{
			ValueType t = getValueType();
			String result;

			switch(t)
			{
				case NONE: throw new IllegalArgumentException("No value unit for value type: " + t);
				case SIZE:
				{
					result = getSizeUnitString(value);
					break;
				}
				default: result = ResourceBundleWrapper.LOGGING.getString(t.getMessageKey());
			}
			return result;
		}
		else throw new IllegalStateException("Criterion (id=" + getId() + ") has no associated value.");
	}

	/**
	 * Maps each of the thirteen value-bearing criteria to a unit category, with
	 * MAX_ELEMENT_CHILDREN sharing ELEMENT_COUNT. A new MIN, MAX or MAX_RATE criterion must be
	 * added here, or the default throws IllegalStateException out of getUnitString.
	 */
	private final ValueType getValueType()
	{
		if (hasValue())
		{
			ValueType result;
			switch(this)
			{
				case MIN_DOCUMENT_SIZE:
				case MAX_PAYLOAD_SIZE:
				case MAX_XML_SIZE:
				case MAX_BYTE_COUNT:
				case MAX_ZIP_PAYLOAD: result = ValueType.SIZE; break;

				case MAX_ELEMENT_DEPTH: result = ValueType.ELEMENT_DEPTH; break;
				case MAX_ELEMENT_CHILDREN:
				case MAX_ELEMENT_COUNT: result = ValueType.ELEMENT_COUNT; break;
				case MAX_DOCUMENT_COUNT: result = ValueType.DOCUMENT_COUNT; break;
				case MAX_ATTACHMENTS_COUNT: result = ValueType.ATTACHMENTS_COUNT; break;
				case MAX_ARCHIVE_RECURSION: result = ValueType.ARCHIVE_DEPTH; break;
				
				case MAX_USER_LOGIN_FAILURES: result = ValueType.FAILED_LOGIN; break;
				case MAX_RESPONSE_TIME: result = ValueType.TIME; break;

				default: throw new IllegalStateException("No value type specified for criterion (id=" + getId() + ")");
			}

			return result;
		}
		else throw new IllegalStateException("Criterion (id=" + getId() + ") has no associated value.");

	}

	// All criteria except EVT_NO_PATTERN_MATCH
	public static final IdpCriterion[] getAllCriteria()
	{
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
		// would throw UnsupportedOperationException; declaration order is kept.
		List<IdpCriterion> result = new ArrayList<>(Arrays.asList(values()));
		result.remove(EVT_NO_PATTERN_MATCH);
		return result.toArray(new IdpCriterion[]{});
	}

	/**
	 * Unboxes id for getById, so a null id throws NullPointerException.
	 */
	public static final IdpCriterion getCriterion(Integer id)
	{
		return getById(id);
	}

	/**
	 * A period of 1 and the IdpUnits MINUTE, HOUR and DAY values get named texts; any other period
	 * becomes the argument of the IC_PERIOD template. getErrorMessage lowercases whatever this
	 * returns.
	 */
	public static final String getPeriodString(int period)
	{
		String result;
		if(period == 1)
			result = ResourceBundleWrapper.LOGGING.getString("IC_SECOND");
		else if(period == IdpUnits.MINUTE)
			result = ResourceBundleWrapper.LOGGING.getString("IC_MINUTE");
		else if(period == IdpUnits.HOUR)
			result = ResourceBundleWrapper.LOGGING.getString("IC_HOUR");
		else if(period == IdpUnits.DAY)
			result = ResourceBundleWrapper.LOGGING.getString("IC_DAY");
		else
			result = ResourceBundleWrapper.LOGGING.getString("IC_PERIOD", new Object[]{period});
		return result;
	}

	/**
	 * Gives a unit name only when size is exactly 1 or exactly one of the IdpUnits byte units;
	 * there is no rounding, so any other size throws IllegalArgumentException.
	 */
	public static final String getSizeUnitString(long size)
	{
		String result;
		if(size == 1L)
			result = ResourceBundleWrapper.LOGGING.getString("IC_BYTE");
		else if(size == IdpUnits.KILOBYTE)
			result = ResourceBundleWrapper.LOGGING.getString("IC_KILOBYTE");
		else if(size == IdpUnits.MEGABYTE)
			result = ResourceBundleWrapper.LOGGING.getString("IC_MEGABYTE");
		else if(size == IdpUnits.GIGABYTE)
			result = ResourceBundleWrapper.LOGGING.getString("IC_GIGABYTE");
		else if(size == IdpUnits.TERABYTE)
			result = ResourceBundleWrapper.LOGGING.getString("IC_TERABYTE");
		else
			throw new IllegalArgumentException("Unit: " + size + " is not supported");

		return result;
	}

	/**
	 * Each bundle template has its own placeholder order, so the argument arrays below must stay
	 * in step with their keys. Most EVENT and NEW criteria pass the entry message through
	 * unchanged or wrap it; EVT_WAF uses the entry source instead, and EVT_NO_DOCQUERY_MATCH and
	 * EVT_INT_REF_EXPANSION use fixed text.
	 */
	public static final String getErrorMessage(IdpEntry entry)
	{
		// Includes its own trailing space when the entry is throttled, and is empty otherwise.
		String throttled = entry.isThrottled() ? ResourceBundleWrapper.LOGGING.getString("IC_THROTTLED") + " " : "";

		long value = entry.getValue();
		String valueText = entry.getMessage();
		String detail = entry.getSource();

		IdpRule rule = entry.getRule();
		IdpCriterion criterion = IdpCriterion.getById(rule.getCriterion());
		int period = rule.getPeriod();

		String result;
		switch(criterion)
		{
			case MIN_DOCUMENT_SIZE:
			{
				// For size criteria the entry message must hold a decimal long, else
				// Long.parseLong throws NumberFormatException; both that number and value go
				// through SystemUtil.formatBinarySize.
				result = ResourceBundleWrapper.LOGGING.getString("IC_MIN_DOCUMENT_SIZE_LOG", new Object[]{
					SystemUtil.formatBinarySize(Long.parseLong(valueText)),
					throttled,
					SystemUtil.formatBinarySize(value)});
				break;
			}
			case MAX_PAYLOAD_SIZE:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_PAYLOAD_SIZE_LOG", new Object[]{
					SystemUtil.formatBinarySize(Long.parseLong(valueText)),
					throttled,
					SystemUtil.formatBinarySize(value)});
				break;
			}
			case MAX_XML_SIZE:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_XML_SIZE_LOG", new Object[]{
					SystemUtil.formatBinarySize(Long.parseLong(valueText)),
					throttled,
					SystemUtil.formatBinarySize(value),
					detail});
				break;
			}
			case MAX_BYTE_COUNT:
			{
				// Rate templates get the lowercased period text twice, once after each of the two
				// size figures.
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_BYTE_COUNT_LOG", new Object[]{
					SystemUtil.formatBinarySize(Long.parseLong(valueText)),
					getPeriodString(period).toLowerCase(),
					throttled,
					SystemUtil.formatBinarySize(value),
					getPeriodString(period).toLowerCase()});
				break;
			}
			case MAX_ZIP_PAYLOAD:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_ZIP_PAYLOAD_LOG", new Object[]{
					SystemUtil.formatBinarySize(Long.parseLong(valueText)),
					SystemUtil.formatBinarySize(value)});
				break;
			}
			case MAX_ELEMENT_DEPTH:
			{
				// Depth and count criteria pass the message text and the numeric value
				// unformatted, with the entry source as a trailing detail argument.
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_ELEMENT_DEPTH_LOG", new Object[]{
					valueText,
					throttled,
					value,
					detail});
				break;
			}
			case MAX_ELEMENT_CHILDREN:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_ELEMENT_CHILDREN_LOG", new Object[]{
					valueText,
					throttled,
					value,
					detail});
				break;
			}
			case MAX_ELEMENT_COUNT:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_ELEMENT_COUNT_LOG", new Object[]{
					valueText,
					throttled,
					value,
					detail});
				break;
			}
			case MAX_DOCUMENT_COUNT:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_DOCUMENT_COUNT_LOG", new Object[]{
					valueText,
					getPeriodString(period).toLowerCase(),
					throttled,
					value,
					getPeriodString(period).toLowerCase()});
				break;
			}
			case MAX_ATTACHMENTS_COUNT:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_ATTACHMENT_COUNT_LOG", new Object[]{
					valueText,
					value});
				break;
			}
			case MAX_ARCHIVE_RECURSION:
			{
				// Argument order here is message, detail, value, unlike the element criteria
				// above.
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_ARCHIVE_RECURSION_LOG", new Object[]{
					valueText,
					detail,
					value});
				break;
			}
			case MAX_USER_LOGIN_FAILURES:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_FAILED_AUTHENTICATION_LOG", new Object[]{
					valueText,
					getPeriodString(period).toLowerCase(),
					throttled,
					value});
				break;
			}
			case MAX_RESPONSE_TIME:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_MAX_FAILED_RESPONSE_TIME_LOG", new Object[]{
					valueText,
					value});
				break;
			}
			// These event criteria use the entry message as the whole log text.
			case EVT_NO_HTTP_FILTER_MATCH: result = valueText; break;
			case EVT_NO_WSDL_MATCH: result = valueText; break;
			case EVT_NO_DOCQUERY_MATCH:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_EVT_NO_DOCQUERY_MATCH_LOG");
				break;
			}
			case EVT_PROCESS_ERROR: result = valueText; break;
			case EVT_EXTERNAL_REFERENCE:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_EVT_EXTERNAL_REFERENCE_LOG", valueText);
				break;
			}
			case EVT_AUTHORIZATION_ERROR: result = valueText; break;

			case NEW_USER:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_NEW_USER_LOG", valueText);
				break;
			}
			case NEW_SOURCE:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_NEW_SOURCE_LOG", valueText);
				break;
			}
			case NEW_OPERATION:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_NEW_OPERATION_LOG", valueText);
				break;
			}
			case EVT_AUTHENTICATION_ERROR: result = valueText; break;

			case EVT_PATTERN_MATCH:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_EVT_PATTERN_MATCH_LOG", valueText);
				break;
			}
			case EVT_NO_PATTERN_MATCH: result = valueText; break;

			case EVT_VIRUS:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_EVT_VIRUS_LOG", valueText);
				break;
			}

			case EVT_SOAP_FAULT:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_EVT_SOAP_FAULT_LOG", valueText);
				break;
			}
			case EVT_UNKNOWN_SOAP_FAULT:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_EVT_UNKNOWN_SOAP_FAULT_LOG", valueText);
				break;
			}
			case EVT_INT_REF_EXPANSION:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_INT_REF_EXPANSION_LIMIT_LOG");
				break;
			}
			case EVT_WAF:
			{
				result = ResourceBundleWrapper.LOGGING.getString("IC_EVT_WAF_LOG", detail);
				break;
			}
			case EVT_NO_OPENAPI_MATCH: result = valueText; break;
			// Every current constant has a case; a constant added without one yields an empty
			// message.
			default: result = "";
		}

		return result;
	}
}
