package com.ralreza.server.monitoring;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Common superclass for holding monitoring statistics.
 */
public abstract class AbstractNodeStats {

    /**
     * Everything from lastTime to totalLatency is a snapshot rebuilt by recalculate from statsMap.
     * Recording a request or response does not change these fields until recalculate runs again.
     */
    private Date lastTime;
    private Integer vhostId;
    private Integer projectId;
    private String vhostName;
    private String serverName;
    private String projectName;
    private boolean active;
    private int errors;
    private int maxSize;
    private int maxLatency;
    private int minSize;
    private int minLatency;
    private int requests;
    private long totalSize;
    private long totalLatency;
    private boolean excluded;

    /**
     * Separates the prefix that is stripped from node display names.
     */
    private static final String PREFIX_SEPARATOR = ":";
    public static final String NOT_AVAILABLE = "NA";
    /**
     * Only the id is kept. Names and parent ids are looked up by this id through NamespaceManager
     * in loadNodeInfo.
     */
    private final Integer nodeId;

    /**
     * Keyed first by verb, then by entry key. Anything other than a virtual
     * directory with a verb is stored under NA.
     */
    private final Map<String, Map<String, StatsEntry>> statsMap;

    protected AbstractNodeStats(Node node) {
        this.nodeId = node.getId();
        this.statsMap = new HashMap<String, Map<String, StatsEntry>>();
    }

    /**
     * Drops every entry but leaves the cached totals as they were until the next recalculate.
     */
    synchronized void clearStats() {
        statsMap.clear();
    }

    /**
     * Strips everything up to and including the first separator, but only when the separator is
     * not the first character. "a:b:c" gives "b:c", while ":b" is returned unchanged.
     */
    protected String getShortName(Node node) {
        String id = node.getDisplayName();
        int separatorIndex = id.indexOf(PREFIX_SEPARATOR);
        if (separatorIndex > 0)
            return id.substring(separatorIndex + 1);
        return id;
    }

    /**
     * The virtual host is the parent of the bound node, and the server is the parent of the
     * virtual host. A missing server gives an empty server name. Ends with recalculate so the
     * totals are refreshed along with the names.
     */
    protected void loadNodeInfo() throws UnboundNodeException {
        NamespaceManager processNamespace = NamespaceManager.getInstance();
        Node boundNode = processNamespace.getNodeById(nodeId);
        FSProjectNode fsProjectNode = processNamespace.getProjectOf(boundNode);
        Node fsVirtualHostNode = processNamespace.getParent(boundNode);
        Node fsServerNode = processNamespace.getParent(fsVirtualHostNode);

        projectName = getShortName(fsProjectNode);
        vhostName = getShortName(fsVirtualHostNode);
        projectId = fsProjectNode.getId();
        setExcluded(fsProjectNode.isExcluded());
        vhostId = fsVirtualHostNode.getId();
        if (fsServerNode == null)
            serverName = "";
        else
            serverName = getShortName(fsServerNode);
        recalculate();
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * Rebuilds every cached total from all entries under all verbs. Values are gathered in locals
     * and written together at the end. With no entries the time is null and every count, size and
     * latency is zero.
     */
    public synchronized void recalculate() {
        Date newTime = null;
        int newReqs = 0;
        int newErrs = 0;
        long newTotalLatency = 0;
        long newTotalSize = 0;
        int newMaxLatency = 0;
        int newMaxSize = 0;
        int newMinLatency = 0;
        int newMinSize = 0;
        StatsEntry entry;
        Date entryTime;

        for (Map<String, StatsEntry> map : statsMap.values()) {
            for (String key : map.keySet()) {
                entry = map.get(key);
                entryTime = entry.getLastTime();
                // The result is the newest time over all entries.
                if (newTime == null || newTime.before(entryTime))
                    newTime = entryTime;
                newReqs += entry.getRequests();
                newErrs += entry.getErrors();
                newTotalLatency += entry.getTotalLatency();
                newTotalSize += entry.getTotalSize();

                // update maxima
                if (newMaxLatency < entry.getMaxLatency())
                    newMaxLatency = entry.getMaxLatency();
                if (newMaxSize < entry.getMaxSize())
                    newMaxSize = entry.getMaxSize();

                // update minima
                if ((newMinSize == 0)
                        || ((entry.getMinSize() != 0) && (newMinSize > entry.getMinSize())))
                    newMinSize = entry.getMinSize();
                // Zero means no minimum yet, for size above as for latency here. The first entry
                // is taken even if its own value is zero, and later zero values never replace a
                // minimum. Entries with minima 0, 5, 3 give 0, then 5, then 3.
                if ((newMinLatency == 0)
                        || ((entry.getMinLatency() != 0) && (newMinLatency > entry.getMinLatency())))
                    newMinLatency = entry.getMinLatency();
            }
        }

        lastTime = newTime;
        this.requests = newReqs;
        this.errors = newErrs;
        this.totalLatency = newTotalLatency;
        this.totalSize = newTotalSize;
        this.maxLatency = newMaxLatency;
        this.maxSize = newMaxSize;
        this.minLatency = newMinLatency;
        this.minSize = newMinSize;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public String getProjectName() {
        return projectName;
    }

    protected void setVhostName(String virtualHostName) {
        this.vhostName = virtualHostName;
    }

    public String getVhostName() {
        return vhostName;
    }

    public Date getLastTime() {
        return lastTime;
    }

    /**
     * Returns the number of requests received during the
     * monitoring period represented by this object.
     *
     * @return The number of requests received.
     */
    public int getRequests() {
        return requests;
    }

    /**
     * Returns the number of errors encountered during the
     * monitoring period represented by this object.
     *
     * @return The number of errors.
     */
    public int getErrors() {
        return errors;
    }

    /**
     * Returns the total size, in bytes, of requests received during the
     * monitoring period represented by this object.
     *
     * @return The total size, in bytes.
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Returns the total number of milliseconds needed to process
     * requests during the monitoring period represented by this object.
     *
     * @return The total number of milliseconds.
     */
    public long getTotalLatency() {
        return totalLatency;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Resets the maximum size of a request encountered.
     */
    public synchronized void resetMaxSize() {
        // Resets the entries only. getMaxSize keeps returning the old value until recalculate
        // runs.
        for (Map<String, StatsEntry> map : statsMap.values())
            for (String key : map.keySet())
                map.get(key).resetMaxSize();
    }

    public int getMaxLatency() {
        return maxLatency;
    }

    /**
     * Resets the maximum amount of time required to process a request.
     */
    public synchronized void resetMaxLatency() {
        // Entries only; getMaxLatency changes after the next recalculate.
        for (Map<String, StatsEntry> map : statsMap.values())
            for (String key : map.keySet())
                map.get(key).resetMaxLatency();
    }

    public int getMinSize() {
        return minSize;
    }

    /**
     * Resets the minimum size of a request encountered.
     */
    public synchronized void resetMinSize() {
        // Entries only; getMinSize changes after the next recalculate.
        for (Map<String, StatsEntry> map : statsMap.values())
            for (String key : map.keySet())
                map.get(key).resetMinSize();
    }

    public int getMinLatency() {
        return minLatency;
    }

    /**
     * Resets the minimum amount of time required to process a request.
     */
    public synchronized void resetMinLatency() {
        // Entries only; getMinLatency changes after the next recalculate.
        for (Map<String, StatsEntry> map : statsMap.values())
            for (String key : map.keySet())
                map.get(key).resetMinLatency();
    }

    public boolean isActive() {
        return active;
    }

    protected void setActive(boolean active) {
        this.active = active;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }


    /**
     * Returns a new array on each call, and an empty one when the verb has no entries. Stats other
     * than VirtualDirStats keep everything under NOT_AVAILABLE.
     */
    public synchronized StatsEntry[] getEntries(String verb) {
        Map<String, StatsEntry> counts = statsMap.get(verb);
        if (counts == null || counts.size() == 0)
            return new StatsEntry[0];
        return counts.values().toArray(new StatsEntry[0]);
    }

    public Integer getProjectId() {
        return projectId;
    }

    public Integer getVhostId() {
        return vhostId;
    }

    /**
     * Callers must hold this object's lock, since both map levels are plain HashMaps. Only a
     * VirtualDirStats with a non-null verb files entries by verb, and everything else goes under
     * NOT_AVAILABLE. A new entry is built from the first state seen for its key, and later states
     * with the same key reuse that entry.
     */
    private StatsEntry getEntry(ProcessState processState) {
        String key = StatsEntry.keyOf(processState);
        String stateVerb = processState.getHttpMethod();
        String verb = this instanceof VirtualDirStats && stateVerb != null ? stateVerb : NOT_AVAILABLE;
        Map<String, StatsEntry> map = statsMap.computeIfAbsent(verb, k -> new HashMap<>());
        StatsEntry stats = map.get(key);
        if (stats == null) {
            stats = new StatsEntry(processState);
            map.put(key, stats);
        }
        return stats;
    }


    synchronized void recordRequest(ProcessState processState) {
        getEntry(processState).recordRequest(processState);
    }


    synchronized void recordResponse(ProcessState processState) {
        getEntry(processState).recordResponse(processState);
    }

    protected abstract String getStatsKey();

}
