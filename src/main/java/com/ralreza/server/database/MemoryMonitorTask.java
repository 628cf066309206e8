/*
 * Each time a java.util.Timer runs this task, it reads the server's cache hit ratio and calls
 * sendTrap24 on the SnmpAgent singleton.
 */
package com.ralreza.server.database;

import com.ralreza.server.snmp.SnmpAgent;
import com.ralreza.util.ServerLoad;

import java.util.TimerTask;

/**
 * Monitor cache memory thresholds.
 * 
 */

public final class MemoryMonitorTask
  extends TimerTask
{
  
  private static final double MEMORY_THRESHOLD = 0.8;
  
  public MemoryMonitorTask() {;}
  
  @Override
  public final void run()
  {
    final double ratio = ServerLoad.cacheHitRatio();
    // The bound is inclusive: a ratio of 0.8 sends the trap, while 0.79 does not.
    if (ratio >= MEMORY_THRESHOLD) {
      SnmpAgent.getInstance().sendTrap24();
    }
  }
  
}
