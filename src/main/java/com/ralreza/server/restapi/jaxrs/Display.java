package com.ralreza.server.restapi.jaxrs;

import com.ralreza.util.DurationFormatter;
import com.ralreza.util.EnumLookup;
import com.ralreza.util.MessageKeyedEnum;

import java.time.Duration;
import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;

/**
 * Enumeration to represent various time ranges for displaying metrics.
 *
 *
 */
public enum Display implements MessageKeyedEnum<Display>
	{
	/**
	 * Ids 0 to 6 are public numeric ids and must stay unique. Ranges up to a day use exact
	 * Durations and seconds; longer ranges use calendar Periods and days.
	 */
	LAST_DAY(0, "DISPLAY_LAST_DAY", Duration.ofDays(1), ChronoUnit.SECONDS),
	LAST_HOUR(1, "DISPLAY_LAST_HOUR", Duration.ofHours(1), ChronoUnit.SECONDS),
	LAST_FIVE_MINUTES(2, "DISPLAY_LAST_FIVE_MINUTES", Duration.ofMinutes(5), ChronoUnit.SECONDS),
	LAST_MINUTE(3, "DISPLAY_LAST_MINUTE", Duration.ofMinutes(1), ChronoUnit.SECONDS),
	LAST_WEEK(4, "DISPLAY_LAST_WEEK", Period.ofWeeks(1), ChronoUnit.DAYS),
	LAST_MONTH(5, "DISPLAY_LAST_MONTH", Period.ofMonths(1), ChronoUnit.DAYS),
	LAST_YEAR(6, "DISPLAY_LAST_YEAR", Period.ofYears(1), ChronoUnit.DAYS);

	/**
	 * Numeric id of the time range.
	 */
	private final int _id;

	/**
	 * Message key for the display name of the time range.
	 */
	private final String _messageKey;
	
	/**
	 * Time to be subtracted from the current time.
	 */
	private final TemporalAmount _temporalAmount;
	
	/**
	 * Chronological unit of the time range.
	 */
	private final ChronoUnit _chronoUnit;
	
	/**
	 * Value constructor for an enum constant to represent a discrete time range option.
	 *
	 * @param id                  Public integer id assigned to the constant.
	 * @param messageKey          Message key for a particular enum constant.
	 * @param temporalAmount      Period, Duration, or other time to be subtracted from current time.
	 * @param chronoUnit          Chronological unit of the time range.
	 */
	private Display(int id, String messageKey, TemporalAmount temporalAmount, ChronoUnit chronoUnit)
		{
		_id = id;
		_messageKey = messageKey;
		_temporalAmount = temporalAmount;
		_chronoUnit = chronoUnit;
		}

	/**
	 * Get the localized display name for this element.
	 *
	 * @return Localized display name.
	 */
	public String getDisplayName()
		{
		return EnumLookup.localizedName(this);
		}

	/**
	 * Get the numeric integer id value for this element.
	 *
	 * @return The underlying numeric id value for a reference to an enumerated value element.
	 */
	@Override
	public int getId()
		{
		return _id;
		}
	
	/**
	 * Get the message key for this display.
	 */
	@Override
	public String getMessageKey()
		{
		return _messageKey;
		}

	/**
	 * Get the temporal amount (i.e., Period, Duration, etc) to be subtracted.
	 * 
	 * @return Temporal amount to be subtracted from the current date/time.
	 */
	public TemporalAmount getTemporalAmount()
		{
		return _temporalAmount;
		}

	/**
	 * Get the chronological unit of this time range.
	 * 
	 * @return Chronological unit of this time range.
	 */
	public ChronoUnit getChronoUnit()
		{
		return _chronoUnit;
		}
	
	/**
	 * Gets the start/end time in milliseconds based on the display option.
	 * 
	 * @return Start/end time in milliseconds based on the display option.
	 */
	public long[] getStartEnd()
		{
		ZonedDateTime now = ZonedDateTime.now();
		// Periods are subtracted in calendar terms: one month back from the 31st lands on the last
		// day of a shorter month. Durations are exact, so LAST_DAY is always 24 hours, even across
		// a clock change.
		ZonedDateTime yesterday = now.minus(getTemporalAmount());
		// Returns the start before the end, both taken from the same "now". Example: LAST_HOUR at
		// 10:00 gives 09:00 and 10:00.
		return new long[]{
			DurationFormatter.toEpochMillis(yesterday),
			DurationFormatter.toEpochMillis(now)
			};
		}

	/**
	 * Returns true if the display option is one month.
	 * @return True if the display option is one month.
	 */
	public boolean isLastMonth()
		{
		// Identity comparison is sufficient because each enum constant has exactly one instance.
		return (LAST_MONTH == this);
		}
	}
