/*
 * Checks that a Comparable value lies within optional lower and upper bounds, each inclusive or
 * exclusive, and builds English messages worded by a BoundsDescription. A null bound means there
 * is no limit on that side. When both bounds are set and deep-equal, the range collapses to one
 * required value, which getMessageFor, getMessage and getDescription each detect through
 * getEqualValue. getMessageFor tests the lower bound first and tests the upper bound only if the
 * lower one passed, so at most one "too" message is produced.
 */
package com.ralreza.util.validation;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Locale;

/**
 * A <code>RangeValidator</code> bounds a value above and/or below by the
 * boundaries of the range.
 *
 * @param <T> the {@link Comparable} type of the constraint
 */
public class RangeValidator<T extends Comparable<T>> extends AbstractValidator<T> {

    /**
     * Useable range adjective names.
     */
    public enum BoundsDescription {

        /**
         * Each constant supplies four phrases: the adjective for a value under the range, the
         * adjective for one over it, and the comparison words used to describe the lower and upper
         * bound.
         */
        LOW_HIGH("low", "high", "less than", "greater than"),
        SHORT_LONG("short", "long", "shorter than", "longer than"),
        SMALL_LARGE("small", "large", "smaller than", "larger than");

        private final String _lowString;
        private final String _highString;
        private final String _lessThanString;
        private final String _greaterThanString;

        private BoundsDescription(String lowString, String highString,
                                  String lessThanString,
                                  String greaterThanString) {
            _lowString = lowString;
            _highString = highString;
            _lessThanString = lessThanString;
            _greaterThanString = greaterThanString;
        }

        public final String getLowString() {
            return _lowString;
        }

        public final String getHighString() {
            return _highString;
        }

        public final String getLessThanString() {
            return _lessThanString;
        }

        public final String getGreaterThanString() {
            return _greaterThanString;
        }
    }

    /**
     * Appended after a comparison phrase when that bound is inclusive, giving for example "greater
     * than or equal to".
     */
    private static final String OR_EQUAL_TO = "or equal to";

    private final BoundsDescription bounds;
    private final boolean minInclusive;
    private final T min;
    private final boolean maxInclusive;
    private final T max;

    /**
     * Shorthand for a range whose bounds are both inclusive.
     */
    public RangeValidator(
        BoundsDescription bounds,
        Class<T> type,
        ResourceBundleWrapper rb,
        String violationMsgKey,
        boolean isValuePublic,
        T min,T max)
    {
        this(bounds, type, rb, violationMsgKey, isValuePublic, true, min, true, max);
    }

    public RangeValidator(
        BoundsDescription bounds,
        Class<T> type,
        ResourceBundleWrapper rb,
        String violationMsgKey,
        boolean isValuePublic,
        boolean minInclusive,
        T min,
        boolean maxInclusive,
        T max)
    {
        super(type, null, rb, violationMsgKey,
            isValuePublic);
        this.bounds = bounds;
        // Order is checked only when both bounds are set and at least one is exclusive. Equal
        // bounds pass, since only a minimum above the maximum throws.
        if (min != null && max != null && (!minInclusive || !maxInclusive)) {
            if (min.compareTo(max) > 0) {
                throw new IllegalArgumentException("Minimum (" + min
                    + ") must be less than maximum (" + max+ ")");
            }
        }
        this.minInclusive = minInclusive;
        this.min = min;
        this.maxInclusive = maxInclusive;
        this.max = max;
    }

    @Override
    public final String getMessageFor(T value, Locale locale)
    {
        final T equalValue = this.getEqualValue();
        // With a single required value, only a value deep-equal to it reaches the bound checks;
        // any other value gets the "is not equal to" message.
        if (equalValue == null || DeepObjects.deepEquals(equalValue, value)) {
            final boolean tooSmall = isTooSmall(value);
            // Skipped when the value is already too small, so tooSmall and tooBig are never both
            // true.
            final boolean tooBig = (!tooSmall) && isTooBig(value);
            if (tooSmall || tooBig) {
                final StringBuilder buf = new StringBuilder();
                buf.append("is too");
                // Example with LOW_HIGH, min 1 and max 10, both inclusive: 0 gives "is too low",
                // 11 gives "is too high" and 5 gives null.
                buf.append(" ").append(tooSmall ? bounds.getLowString() : bounds.getHighString());
                return buf.toString();
            }
            return null;
        }
        return " is not equal to " + equalValue;
    }

    @Override
    public String getMessage(Locale locale)
    {
        final StringBuilder buf = new StringBuilder();
        buf.append("must be");

        // Example with SMALL_LARGE, min 1 inclusive and max 10 exclusive: "must be larger than or
        // equal to 1 and smaller than 10". With min and max both 5 it gives "must be 5".
        final T equalValue = this.getEqualValue();
        if (equalValue != null) {
            buf.append(" ").append(equalValue);
        } else {
            if (this.min != null) {
                buf.append(" ")
                    .append(this.bounds.getGreaterThanString());
                buf.append(isMinInclusive() ? " "
                    + RangeValidator.OR_EQUAL_TO : "");
                buf.append(" ").append(this.min);
            }
            if (this.max != null) {
                if (this.min != null) {
                    buf.append(" and");
                }
                buf.append(" ").append(this.bounds.getLessThanString());
                buf.append(isMaxInclusive() ? " "
                    + RangeValidator.OR_EQUAL_TO : "");
                buf.append(" ").append(this.max);

            }
        }

        return buf.toString();
    }

    /**
     * @return {@code true} if the value lies below the lower bound
     */
    private final boolean isTooSmall(T value) {
        final T myMin = getMin();
        boolean tooSmall = false;
        if (myMin != null) {
            final int comp = value.compareTo(myMin);
            // An exclusive minimum also rejects a value equal to it. compareTo is called on the
            // value, so the value must be non-null whenever a minimum is set.
            tooSmall = ((comp < 0) || (!isMinInclusive() && comp == 0));
        }
        return tooSmall;
    }

    /**
     * @return {@code true} if the value lies above the upper bound
     */
    private final boolean isTooBig(T value) {
        final T myMax = getMax();
        boolean tooBig = false;
        if (myMax != null) {
            final int comp = value.compareTo(myMax);
            // Mirrors isTooSmall: an exclusive maximum also rejects a value equal to the maximum.
            tooBig = ((comp > 0) || (!isMaxInclusive() && comp == 0));
        }
        return tooBig;
    }

    protected final boolean isMinInclusive() {
        return this.minInclusive;
    }

    protected final T getMin() {
        return this.min;
    }

    protected final boolean isMaxInclusive() {
        return this.maxInclusive;
    }

    protected final T getMax() {
        return this.max;
    }

    private final T getEqualValue() {
        final T result;
        // The bounds are compared with deepEquals, regardless of the inclusive flags, to decide
        // whether the range is a single value.
        if (this.min != null && this.max != null
            && DeepObjects.deepEquals(this.min, this.max)) {
            result = this.min;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String getDescription(Locale locale) {
        final StringBuilder buf = new StringBuilder();
        final T equalValue = getEqualValue();
        // The description uses interval notation, with a square bracket for an inclusive bound and
        // a parenthesis for an exclusive one. For example, min 1 inclusive and max 10 exclusive
        // gives "[1,10)", and an unset bound prints as null.
        if(equalValue == null) {
            buf.append(this.minInclusive ? "[" : "(");
            buf.append(this.min);
            buf.append(",").append(this.max);
            buf.append(this.maxInclusive ? "]" : ")");
        } else {
            // A single required value of 5 prints as "[5]".
            buf.append("[").append(equalValue).append("]");
        }
        return buf.toString();
    }
}
