package com.ralreza.util;

import com.ralreza.server.logging.PolicyLogConfig;

/**
 * A unit of work run by a {@link WorkerThread} of an {@link AsyncThreadPool}. The worker runs it
 * under the policy context and the log settings of the policy that queued it, and the pool keeps
 * its memory reserved while it waits.
 */
public interface WorkerTask
{
  /**
   * Does the work.
   */
  void execute();

  /**
   * @return The policy context the work runs in.
   */
  String getContext();

  /**
   * @return The log settings of the policy the work is done for.
   */
  PolicyLogConfig getPolicyConfig();

  /**
   * @return The memory the task holds while queued, in kilobytes.
   */
  long getMemorySize();
}
