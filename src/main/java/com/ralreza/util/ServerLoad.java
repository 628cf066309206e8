/*
 * Samples host load figures. cpuUsage reads the aggregate cpu line of /proc/stat twice, 100 ms
 * apart, and returns the busy share of the ticks that passed between the reads. It returns 0 off
 * Linux or on any error. cacheHitRatio reports how full the queue of the database manager's thread
 * pool is, and formatCacheHitRatio renders that ratio as a percent.
 */
package com.ralreza.util;

import com.ralreza.server.database.DatabaseManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public final class ServerLoad
{
    private ServerLoad()
    {
    }

    private static final String STAT_PATH = "/proc/stat";

    /**
     * Overall CPU usage, sampled from two reads of /proc/stat taken 100 ms apart.
     */
    public static double cpuUsage()
    {
        if (SystemUtil.isLinux() == false)
        {   //  Not Linux.
            return 0;
        }

        double result = 0;
        try
        {
            String line1 = readStatLine();
            // Both samples are cumulative counters, so only their difference over this pause
            // measures current usage.
            Thread.sleep(100);
            String line2 = readStatLine();

            StringTokenizer toks1 = new StringTokenizer(line1);
            StringTokenizer toks2 = new StringTokenizer(line2);

            int i = 0;
            int part1 = 0;
            int total1 = 0;
            int part2 = 0;
            int total2 = 0;
            while (toks1.hasMoreTokens())
            {
                String tok1 = toks1.nextToken();
                String tok2 = toks2.nextToken();
                // The first token is the cpu label, so it is skipped and added to neither sum.
                if (i == 0)
                {
                    i++;
                }
                else
                {
                    try
                    {
                        long value1 = Long.parseLong(tok1);
                        long value2 = Long.parseLong(tok2);
                        if (i < 4)
                        {   //  The first three values (user, nice, system) are busy time.
                            part1 += value1;
                            part2 += value2;
                        }
                        total1 += value1;
                        total2 += value2;
                    }
                    catch (NumberFormatException e)
                    {   //  Try the next one.
                    }
                    i++;
                }
            }

            // Worked example: 155 busy of 955 total ticks in the first sample and 175 of 1055 in
            // the second give 20 / 100 = 0.2. If no ticks passed, the floating division yields
            // NaN.
            result = (double) (part2 - part1) / (total2 - total1);
        }
        catch (Exception e)
        {
            // result stays 0 when reading, sleeping or tokenizing fails before the division.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Read the "cpu" line from /proc/stat.
     *
     * @throws IOException
     */
    private static final String readStatLine() throws IOException
    {
        BufferedReader statReader = null;
        try
        {
            FileReader statFile = new FileReader(STAT_PATH);
            statReader = new BufferedReader(statFile);
            // Only the first line is read, which on Linux is the cpu line summing all processors.
            return statReader.readLine();
        }
        finally
        {
            if (statReader != null)
            {
                statReader.close();
            }
        }
    }

    public static double cacheHitRatio()
    {   //  Queue usage of the database thread pool.
        AsyncThreadPool pool = DatabaseManager.getInstance().getThreadPool();
        double result = 0;
        if (pool != null)
        {
            // With 25 tasks queued and a capacity of 100 this gives 0.25; without a pool the
            // result stays 0.
            result = (double) pool.getQueueSize() / pool.getQueueCapacity();
        }
        return result;
    }

    public static String formatCacheHitRatio()
    {
        return SystemUtil.formatPercent(cacheHitRatio());
    }
}
