/*
 * Daemon thread that, every ten seconds, appends one line to fslog.txt in the temp directory
 * holding the time, the CPU load text, used VM memory and a ping result for the default gateway.
 */
package com.ralreza.util;

import com.ralreza.server.Statistics;
import com.ralreza.server.listener.NetworkInterfacePolicy;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Thread for sampling system resources.
 */
public class MonitoringThread extends Thread {

  private static final File LOG_FILE = new File(FileUtils2.TEMP_DIR, "fslog.txt");
  
  public MonitoringThread() {
    super("Monitoring Threads");
    // As a daemon it does not keep the JVM running on its own.
    this.setDaemon(true);
  }

  @Override
  public final void run() {
    while (true) {
      try {
        Thread.sleep(TimeUnit.SECONDS.toMillis(10));
        StringBuilder sb = new StringBuilder();
        sb.append(new Date()).append(" cpu = ").append(SystemUtil.getCpuLoadText());
        Statistics stats = Statistics.getInstance();
        sb.append(" mem = ").append(stats.getUsedVmMemory());

        NetworkInterfacePolicy interfacePolicy = NetworkInterfacePolicy.getNetworkInterfacePolicy();
        String defaultGateway = interfacePolicy.getDefaultGateway();
        // Falls back to the loopback address when no default gateway is known.
        if (StringUtils.isEmpty(defaultGateway)) {
          defaultGateway = "127.0.0.1";
        }
        sb.append(" ");
        sb.append(NetworkUtils.pingHostQuiet(defaultGateway));
        sb.append("\n");
        FileUtils2.writeBytes(LOG_FILE, sb.toString().getBytes(), true);
      }
      catch (Throwable t) {
        // keep sampling after any failure
      }
    }
  }
}
