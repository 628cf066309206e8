package com.ralreza.server.reporting;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Identifies how often to sample the data.
 */
public enum SamplingPeriod implements IdentifiableEnum<SamplingPeriod> {
    
    /**
     * Sample hourly.
     */
    HOUR(1, TimeUnit.HOURS, 1, Calendar.HOUR_OF_DAY), 
    
    /**
     * Sample every day.
     */
    DAY(2, TimeUnit.DAYS, 1, Calendar.DATE), 
    
    /**
     * Sample every week.
     */
    WEEK(4, TimeUnit.DAYS, 7, Calendar.WEEK_OF_YEAR), 
    
    /**
     * Sample every month.
     */
    MONTH(8, TimeUnit.DAYS, 30, Calendar.MONTH);
    
    /**
     * The ids are 1, 2, 4 and 8, and getById matches them exactly.
     */
    private final int _id;
    private final TimeUnit _timeUnit;
    private final long _timeUnitMultiplier;
    private final int _calendarField;
    
    private SamplingPeriod(int id, TimeUnit timeUnit, long timeUnitMultiplier
            , int calendarField) {
        _id = id;
        _timeUnit = timeUnit;
        _timeUnitMultiplier = timeUnitMultiplier;
        _calendarField = calendarField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getId() {
        return _id;
    }

    /**
     * @param timeUnit which to return the SamplingPeriod in
     * @return amount of timeUnits that pass during this SamplingPeriod
     */
    public final long in(TimeUnit timeUnit) {
        // TimeUnit.convert truncates toward zero. For example, WEEK in HOURS is 168, MONTH in DAYS
        // is 30, and HOUR in DAYS is 0.
        return timeUnit.convert(_timeUnitMultiplier, _timeUnit);
    }

    /**
     * @return calendar field to use for advancing a calendar for this SamplingPeriod, i.e.
     * {@link Calendar#HOUR_OF_DAY}, {@link Calendar#DATE}
     */
    public final int getCalendarField() {
        // The calendar field advances by real calendar units. So MONTH moves by calendar months
        // here, but in() always counts 30 days.
        return _calendarField;
    }

    /**
     * @param id ID of the SamplingPeriod
     * @return SamplingPeriod instance with the given id, null if not found
     */
    public static final SamplingPeriod getById(int id) {
        return EnumUtils.findById(SamplingPeriod.class, id);
    }
    
}
