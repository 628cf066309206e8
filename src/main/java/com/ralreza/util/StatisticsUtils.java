/*
 * Computes a sample standard deviation from running means, so callers keep only sums and never the
 * samples themselves.
 */
package com.ralreza.util;

/**
 * Statistics from running sums.
 */
public final class StatisticsUtils
{
  private StatisticsUtils()
  {
  }

  /**
   * @param mean          The mean of the samples.
   * @param meanOfSquares The mean of the squares of the samples.
   * @param count         The number of samples.
   * @return The sample standard deviation; 0 for fewer than two samples.
   */
  public static double standardDeviation(final double mean, final double meanOfSquares, final long count)
  {
    if (count < 2)
    {
      return 0.;
    }
    // Multiplying by count/(count-1) turns the population variance into the sample variance:
    // samples 1 and 3 give mean 2 and meanOfSquares 5, so (5-4)*2/1 = 2 and a result of about
    // 1.414.
    final double variance = (meanOfSquares - mean * mean) * count / (count - 1);
    // Rounding can push the difference slightly below zero for equal samples, and sqrt would then
    // give NaN.
    return variance <= 0. ? 0. : Math.sqrt(variance);
  }
}
