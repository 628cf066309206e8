/*
 * Times a sequence of back-to-back named phases and prints a table of how long each took. Starting
 * a phase stops the running one first and adds its elapsed time to the running total, so phases
 * never overlap and the total is the sum of finished phases. The report stops the current phase
 * and picks one display unit from the total. It then writes a total line, followed by one numbered
 * line per phase giving its duration broken into units, its share of the total, and its name.
 */
package com.ralreza.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PhaseTimer
{
	// ========================================= NESTED CLASSES =========================================

	private static final class Phase
	{
		// ========================= FIELDS =========================

        private final String name;
		private boolean stopped;
		/**
		 * Both values are System.nanoTime readings, so only their difference has meaning; endNanos
		 * is fixed by the first stop.
		 */
		private long startNanos, endNanos;

		// ========================= CONSTRUCTORS =========================

		public Phase(final String desc)
		{
			// A null or empty description is shown as "-" in the report.
			if (!StringUtils.isEmpty(desc))
				name = desc;
			else
				name = "-";
		}

		// ========================= METHODS =========================

		public final void start()
		{
			startNanos = System.nanoTime();
		}

		public final void stop()
		{
			// Later calls keep the first end time, so reading a stopped phase again gives the same
			// result.
			if (!stopped)
			{
				endNanos = System.nanoTime();
				stopped = true;
			}
		}

        // ========================= IMPLEMENTATION METHODS =========================

		public final String getName()
		{
			return name;
		}

		public final long getElapsedNanos()
		{
			// Reading the elapsed time stops a running phase and freezes its end.
			stop();
			return (endNanos - startNanos);
		}
	}

	// ========================================= FIELDS =========================================

	private final static int PERCENT_SCALE = 100;

	private final static int DECIMAL_RADIX = 10;

	private final static List<TimeUnit> TIME_UNITS;

	/**
	 * Ordered from largest to smallest unit; chooseUnit and formatDuration rely on this order
	 * through indexOf and subList.
	 */
	static
	{
		final List<TimeUnit> temp = new ArrayList<TimeUnit>();

		temp.add(TimeUnit.DAYS);
		temp.add(TimeUnit.HOURS);
		temp.add(TimeUnit.MINUTES);
		temp.add(TimeUnit.SECONDS);
		temp.add(TimeUnit.MILLISECONDS);
		temp.add(TimeUnit.MICROSECONDS);
		temp.add(TimeUnit.NANOSECONDS);

		TIME_UNITS = temp;
	}

	private final List<Phase> phases = new ArrayList<Phase>();

	/**
	 * Sum of the phases already closed through stopCurrentPhase; each phase is added once because
	 * currentPhase is cleared right after.
	 */
	private long totalNanos;

	private Phase currentPhase;

	// ========================================= IMPLEMENTATION METHODS =========================================

	public final void begin(final String desc)
	{
		startPhase(desc);
	}

	public final void startPhase(final String desc)
	{
		// Closes the previous phase and counts it in the total before the new one starts.
		stopCurrentPhase();

		currentPhase = new Phase(desc);
		phases.add(currentPhase);
		currentPhase.start();
	}

	public final void stopCurrentPhase()
	{
		if (currentPhase != null)
		{
			currentPhase.stop();
			totalNanos += currentPhase.getElapsedNanos();
			currentPhase = null;
		}
	}

	public final long getTotalNanos()
	{
		stopCurrentPhase();

		return totalNanos;
	}

	public final long getTotalSeconds()
	{
		final long nanos = getTotalNanos();
		return TimeUnit.NANOSECONDS.toSeconds(nanos);
	}

	public final String report()
	{
		stopCurrentPhase();

		final StringBuilder sb = new StringBuilder();

		// Left-margin column
		final String lmString = "";
		final int lines = phases.size();
		final String totalIndex = formatIndex(lines, lines);
		// The margin is as wide as the widest row index plus one space, so the total line lines up
		// with the numbered rows; with 12 phases the index "  (12)" gives a width of 7.
		final int lmLength = Math.max(lmString.length(), totalIndex.length()) + 1;
		sb.append(StringUtils.rightPad(lmString, lmLength));

		// Total
		final TimeUnit tu = chooseUnit(totalNanos);
		// Every row uses the unit chosen for the total, so a phase shorter than that unit prints
		// zeros in the larger fields.
		sb.append(formatDuration(tu, totalNanos));
		sb.append(" |").append("100.00%");
		sb.append(" | ").append("TOTAL");

		// Table body
		int lineNum = 1;
		for (final Phase p : phases)
		{
			sb.append("\n");
			sb.append(StringUtils.rightPad(formatIndex(lineNum, lines), lmLength));

			final long elapsed = p.getElapsedNanos();
			sb.append(formatDuration(tu, elapsed));
			final String pcent = formatPercent(elapsed);
			sb.append(" | ").append(pcent);
			sb.append(" | ").append(p.getName());

			lineNum++;
		}

		return sb.toString();
	}

	// ========================================= API METHODS =========================================

	private static final String formatIndex(final int n, final int width)
	{
		// Pads n to as many digits as width has, so n 3 with width 12 gives "  ( 3)".
		final int newWidth = String.valueOf(width).length();

		final String padding = StringUtils.leftPad(String.valueOf(n), newWidth);

		return "  (" + padding + ")";
	}

	private final String formatPercent(final long nanos)
	{
		final DecimalFormat df = new DecimalFormat("00.00");
		// Share of the total to ten decimal places rounded down, then shown with two; a phase of 1
		// ns in a 3 ns total gives 33.3333333333 and "33.33%".
		final BigDecimal bd = new BigDecimal(nanos).multiply(new BigDecimal(PERCENT_SCALE)).divide(new BigDecimal(totalNanos), DECIMAL_RADIX, RoundingMode.DOWN);

		return df.format(bd) + "%";
	}

	/**
	 * Returns the largest unit in which nanos counts at least one; NANOSECONDS is never picked
	 * inside the loop and serves only as the fallback. For 1,500,000,000 ns, days, hours and
	 * minutes give 0 and seconds give 1, so SECONDS is chosen; 0 ns yields NANOSECONDS.
	 */
	private final TimeUnit chooseUnit(final long nanos)
	{
		TimeUnit rc = TimeUnit.NANOSECONDS;
		final int maxIndex = TIME_UNITS.indexOf(TimeUnit.NANOSECONDS);

		for (final TimeUnit tu : TIME_UNITS)
		{
			final long units = tu.convert(nanos, TimeUnit.NANOSECONDS);

			if (units > 0 && TIME_UNITS.indexOf(tu) < maxIndex)
			{
				rc = tu;
				break;
			}
		}

		return rc;
	}

	private final String formatDuration(final TimeUnit maxUnit, final long nanos)
	{
		final StringBuilder sb = new StringBuilder();

		final int index = TIME_UNITS.indexOf(maxUnit);
		if (index < 0)
			throw new IllegalArgumentException("Unsupported time unit: " + maxUnit);

		// Only maxUnit and the smaller units down to nanoseconds are printed.
		final List<TimeUnit> allowedUnits = TIME_UNITS.subList(index, TIME_UNITS.size());
		long reduced = nanos;

		for (final TimeUnit tu : allowedUnits)
		{
			if (sb.length() > 0)
				sb.append(", ");
			final long units = tu.convert(reduced, TimeUnit.NANOSECONDS);
			final String tuName = DurationFormatter.label(tu);

			sb.append(StringUtils.leftPad(units + " " + tuName, DurationFormatter.labelWidth(tu) + " ".length() + tuName.length()));
			// Subtracts the part just printed so the next smaller unit shows only the remainder;
			// 1,500,000,000 ns from SECONDS prints 1 second, 500 milliseconds, 0 microseconds and
			// 0 nanoseconds.
			reduced -= tu.toNanos(units);
		}

		return sb.toString();
	}

	// ========================================= MAIN METHOD =========================================

	public final static void main(final String[] args)
	{
		try
		{
			final PhaseTimer timer = new PhaseTimer();

			boolean first = true;
			// Runs three phases of about 500 ms each; the first is opened with begin, which does
			// the same as startPhase.
			for (int i=0; i<3; i++)
			{
				final String num = "num" + i;

				if (first)
				{
					first = false;
					timer.begin(num);
				}
				else
					timer.startPhase(num);

				TimeUnit.MILLISECONDS.sleep(500);
			}

			timer.stopCurrentPhase();
			System.out.println(timer.report());
		}
		catch (final Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
