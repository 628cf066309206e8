package com.ralreza.server.monitoring;

import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.license.Product;
import com.ralreza.server.Statistics;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.snmp.Connection;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.mortbay.util.Pool;

/**
 * Captures one point-in-time sample of host and gateway load and writes it as an XML record.
 * create fills CPU either by sampling, on Linux, or from SystemUtil otherwise, and computes JVM
 * memory use as a percentage. When not on an appliance, it also reads worker-thread use from a
 * named pool, counts TCP connections by state and sets the gateway name. Percentages are rounded
 * to two decimals through one shared formatter, so every use of it is synchronized. serialize
 * writes the values under the KEY_ element names.
 */
public class MonitoringSnapshot implements StatsRecord {

    private static final double       PERCENT_MAX   = 100.0;
    /**
     * Read once at class load and used to scale the summed CPU load to a 0 to 100 range.
     */
    private static final int          CPU_COUNT     =
        Runtime.getRuntime().availableProcessors();
    private static final TypedLogger  logger        =
        LoggingManager.getInstance().getSystemLogger();
    /**
     * Locale.ROOT keeps the decimal separator a period, which Double.parseDouble needs when the
     * formatted text is read back. DecimalFormat is not thread-safe, hence the synchronized blocks
     * around it.
     */
    private static final DecimalFormat PERCENT_FORMAT =
        new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public static final String KEY_GEN              = "gen";
    public static final String KEY_TIME             = "time";
    public static final String KEY_MACHINE          = "mach";
    public static final String KEY_CPU              = "cpu";
    public static final String KEY_MEM              = "mem";
    public static final String KEY_ACTIVE_THREADS   = "at";
    public static final String KEY_TOTAL_THREADS    = "tt";
    public static final String KEY_CONN_ESTABLISHED = "ce";
    public static final String KEY_CONN_CLOSE_WAIT  = "ccw";
    public static final String KEY_CONN_TIME_WAIT   = "ctw";

    private long   time;
    /**
     * Starts empty, so serialize still writes text when create does not set a name, as on an
     * appliance.
     */
    private String gateway      = "";
    private double cpu;
    private double cpuSystem;
    private double mem;
    private int    activeThreads;
    private int    totalThreads;
    private int    connEstablished;
    private int    connCloseWait;
    private int    connTimeWait;

    static {
        // The fraction digits are fixed at two, so 75 formats as "75.00" and 33.3333 as "33.33".
        PERCENT_FORMAT.setMinimumFractionDigits(2);
        PERCENT_FORMAT.setMaximumFractionDigits(2);
    }

    /**
     * Default initializer.  Sets the time.
     */
    public MonitoringSnapshot() {
        // The sample time is taken when the object is built, before any metric is read.
        this.time = System.currentTimeMillis();
    }

    public static MonitoringSnapshot create(final boolean appliance) {
        final MonitoringSnapshot stats = new MonitoringSnapshot();
        if (SystemUtil.isLinux()) {
            populateMetrics(stats, appliance);
        } else {
            // Outside Linux, one load value fills both user and system CPU, and connections are
            // not counted.
            final double load = SystemUtil.getCpuLoad();
            stats.setCpu(load);
            stats.setCpuSystem(load);
        }

        final Statistics gtwyStats = Statistics.getInstance();
        final long total = gtwyStats.getTotalVmMemory();
        // For example, 256 used of 1024 total gives 25.0.
        final double pm = PERCENT_MAX *
            ((double)gtwyStats.getUsedVmMemory() / total);
        final String memStr;
        synchronized (PERCENT_FORMAT) {
            memStr = PERCENT_FORMAT.format(pm);
        }
        // Formatting and parsing back rounds the percentage to two decimals.
        stats.setMem(Double.parseDouble(memStr));

        if (!appliance) {
            final Product product =
                LicenseManagerFactory.getLicenseManagerInstance().getProduct();

            final Pool pool;
            // The product decides which named thread pool is measured.
            if (DeepObjects.deepEquals(Product.PRESIDIO, product)) {
                pool = Pool.getPool("FTPPool");
            } else {
                pool = Pool.getPool("AbstractListenerPolicy");
            }
            if (null != pool) {
                // Holding the pool's lock reads size and available together, so active is computed
                // from one consistent state.
                synchronized(pool) {
                    stats.setTotalThreads(pool.getMaxSize());
                    // For example, size 12 with 4 available gives 8 active threads.
                    stats.setActiveThreads(pool.size() - pool.available());
                }
            }

            stats.setGateway(SystemUtil.getSystemName());
        }
        return stats;
    }

    private static void populateMetrics(
            final MonitoringSnapshot stats, final boolean appliance) {

        // On an IOException the CPU fields keep their default 0, and connection counting below
        // still runs.
        try {
            final CpuSampler cpuSampler = new CpuSampler();
            final double userCpu   = cpuSampler.getUserLoad();
            final double systemCpu = cpuSampler.getSystemLoad();
            final String cpuStr;
            final String cpuSysStr;
            
            // Divide the CPU load by the number of CPUs on the system to
            // normalize the results to values between 0 and 1.  Then multiply
            // by 100 to put it on our scale from 0 to 100.
            final double userLoad   = PERCENT_MAX * (userCpu/CPU_COUNT);
            final double systemLoad = PERCENT_MAX * (systemCpu/CPU_COUNT);
            
            // With 4 CPUs and a user load of 3.0, userLoad is 75.0, which formats as "75.00".
            synchronized (PERCENT_FORMAT) {
                cpuStr = PERCENT_FORMAT.format(userLoad);
                cpuSysStr = PERCENT_FORMAT.format(systemLoad);
            }
            
            double cpuPer = Double.parseDouble(cpuStr);
            // Values above 100 are clamped to 100; like the system value below, it is rounded
            // before the clamp.
            if (cpuPer > PERCENT_MAX) {
                cpuPer = PERCENT_MAX;
            }

            double cpuSysPer = Double.parseDouble(cpuSysStr);
            if (cpuSysPer > PERCENT_MAX) {
                cpuSysPer = PERCENT_MAX;
            }
            stats.setCpu(cpuPer);
            stats.setCpuSystem(cpuSysPer);

        } catch (IOException e) {
            logger.warning("MON_CONFIG_CPU_ERROR", e);
        }

        if (!appliance) {
            final List<Connection> conns = Connection.getTcpConnections();
            int establshed = 0;
            int closeWait = 0;
            int timeWait = 0;
            // Connections in any other state are not counted.
            for (Connection eachConn : conns) {
                final Connection.ConnState state = eachConn.getState();
                if (Connection.ConnState.ESTABLISHED == state) {
                    ++establshed;
                } else if (Connection.ConnState.CLOSE_WAIT == state) {
                    ++closeWait;
                } else if (Connection.ConnState.TIME_WAIT == state) {
                    ++timeWait;
                }
            }
            stats.setConnEstablished(establshed);
            stats.setConnTimeWait(timeWait);
            stats.setConnCloseWait(closeWait);
        }
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    /**
     * @return the cpuSystem as a percent
     */
    public final double getCpuSystem() {
        return cpuSystem;
    }

    /**
     * @param cpuSystem the cpuSystem to set as a percent
     */
    public final void setCpuSystem(double cpuSystem) {
        this.cpuSystem = cpuSystem;
    }

    /**
     * @return the cpu
     */
    public final double getCpu() {
        return cpu;
    }

    /**
     * @param cpu the cpu to set
     */
    public final void setCpu(double cpu) {
        this.cpu = cpu;
    }

    /**
     * @return the mem
     */
    public final double getMem() {
        return mem;
    }

    /**
     * @param mem the mem to set
     */
    public final void setMem(double mem) {
        this.mem = mem;
    }

    /**
     * @return the activeThreads
     */
    public final int getActiveThreads() {
        return activeThreads;
    }

    /**
     * @param activeThreads the activeThreads to set
     */
    public final void setActiveThreads(int activeThreads) {
        this.activeThreads = activeThreads;
    }

    /**
     * @return the totalThreads
     */
    public final int getTotalThreads() {
        return totalThreads;
    }

    /**
     * @param totalThreads the totalThreads to set
     */
    public final void setTotalThreads(int totalThreads) {
        this.totalThreads = totalThreads;
    }

    /**
     * @return the connEstablished
     */
    public final int getConnEstablished() {
        return connEstablished;
    }

    /**
     * @param connEstablished the connEstablished to set
     */
    public final void setConnEstablished(int connEstablished) {
        this.connEstablished = connEstablished;
    }

    /**
     * @return the connCloseWait
     */
    public final int getConnCloseWait() {
        return connCloseWait;
    }

    /**
     * @param connCloseWait the connCloseWait to set
     */
    public final void setConnCloseWait(int connCloseWait) {
        this.connCloseWait = connCloseWait;
    }

    /**
     * @return the connTimeWait
     */
    public final int getConnTimeWait() {
        return connTimeWait;
    }

    /**
     * @param connTimeWait the connTimeWait to set
     */
    public final void setConnTimeWait(int connTimeWait) {
        this.connTimeWait = connTimeWait;
    }

    /**
     * @return the gateway
     */
    public final String getGateway() {
        return gateway;
    }

    /**
     * @param gateway the gateway to set
     */
    public final void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * cpuSystem is not written; the element order follows the calls below, and the bytes are
     * UTF-8.
     */
    @Override
    public void serialize(OutputStream out)
        throws IOException {

        final StringBuilder data = new StringBuilder();
        XmlUtils.appendOpenTag(data, KEY_GEN);

        XmlUtils.appendTextElement(KEY_TIME, Long.toString(getTime()), data);
        XmlUtils.appendTextElement(KEY_MACHINE, getGateway(), data);
        XmlUtils.appendTextElement(KEY_CPU, Double.toString(getCpu()), data);
        XmlUtils.appendTextElement(KEY_MEM, Double.toString(getMem()), data);
        XmlUtils.appendTextElement(KEY_ACTIVE_THREADS,
                                   Integer.toString(getActiveThreads()), data);
        XmlUtils.appendTextElement(KEY_TOTAL_THREADS,
                              Integer.toString(getTotalThreads()), data);
        XmlUtils.appendTextElement(KEY_CONN_ESTABLISHED,
                              Integer.toString(getConnEstablished()), data);
        XmlUtils.appendTextElement(KEY_CONN_CLOSE_WAIT,
                              Integer.toString(getConnCloseWait()), data);
        XmlUtils.appendTextElement(KEY_CONN_TIME_WAIT,
                              Integer.toString(getConnTimeWait()), data);

        XmlUtils.appendEndTag(data, KEY_GEN);

        out.write(StringUtils.getUtf8Bytes(data.toString()));
    }

    @Override
    public final String toString() {
        // Plain text, one field per line; cpuSystem is left out here as well.
        final StringBuilder builder = new StringBuilder();

        builder.append("time = ").append(getTime());
        builder.append("\ngateway = ").append(getGateway());
        builder.append("\ncpu = ").append(getCpu());
        builder.append("\nmem = ").append(getMem());
        builder.append("\nactive threads = ").append(getActiveThreads());
        builder.append("\ntotal threads = ").append(getTotalThreads());
        builder.append("\nestablished conns = ").append(getConnEstablished());
        builder.append("\nclose wait = ").append(getConnCloseWait());
        builder.append("\ntime wait = ").append(getConnTimeWait());

        return builder.toString();
    }
}
