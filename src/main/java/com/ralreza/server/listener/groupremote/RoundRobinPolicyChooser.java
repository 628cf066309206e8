package com.ralreza.server.listener.groupremote;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Select one policy from several using round robin strategy.
 *
 */
public class RoundRobinPolicyChooser extends AbstractRemoteSelector {
  private final AtomicInteger rotationCounter;
  private final TypedLogger log;
  private final List<String> primaryPolicies;
  private final List<String> secondaryPolicies;
  private final List<String> tertiaryPolicies;

  /**
   * constructor.
   *
   * @param gsp parent whose children are the choices.
   */
  public RoundRobinPolicyChooser(GroupRemotePolicy gsp) {
    final List<String> policies = gsp.getRemotePolicyNames();
    final int numberOfPolicies = policies.size();
    // Random.nextInt needs a positive bound, so a group with no remote policies makes this
    // constructor throw. The random start keeps separate choosers from all opening on the same
    // policy.
    final int startingPolicy = (new Random()).nextInt(numberOfPolicies);

    rotationCounter = new AtomicInteger(startingPolicy);
    final Map<String, Long> params = gsp.getStrategyParams();

    primaryPolicies = new LinkedList<String>();
    secondaryPolicies = new LinkedList<String>();
    tertiaryPolicies = new LinkedList<String>();
    log = LoggingManager.getInstance().getSystemLogger();

    if (params.size() == 0) {
      // No associated parameters, so everything goes in primary bucket
      primaryPolicies.addAll(policies);
      if (log.isFineEnabled()) {
        log.fine("GRPRXSND_ROUND_ROBIN_STARTED",
                 new Object[]{gsp.getDisplayString(),
                              primaryPolicies});
      }
      return;
    }

    for (String candidate : policies) {
      Long parameter = params.get(candidate);
      // A policy with no parameter gets weight -1. A policy that none of isPrimary, isSecondary or
      // isTertiary accepts lands in no bucket and is never chosen.
      long weight = (parameter == null ? -1 : parameter);

      if (gsp.isPrimary(weight)) {
        primaryPolicies.add(candidate);
        continue;
      }
      if (gsp.isSecondary(weight)) {
        secondaryPolicies.add(candidate);
        continue;
      }
      if (gsp.isTertiary(weight)) {
        tertiaryPolicies.add(candidate);
        continue;
      }
    }
    if (log.isFineEnabled()) {
      log.fine("GRPRXSND_ROUND_ROBIN_LEVELS",
               new Object[]{gsp.getDisplayString(),
                            primaryPolicies,
                            secondaryPolicies,
                            tertiaryPolicies});
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public synchronized String selectServer(final List<String> activePolicies,
                                    final ProcessState ps,
                                    final DataFunnel funnel) {
    // The same mark is used for every bucket, so each level rotates once per call. When a bucket
    // has nothing active, the search falls through to the next level.
    final int mark = rotationCounter.incrementAndGet();
    String answer = chooseFrom(activePolicies, mark, primaryPolicies);

    if (answer != null) {
      return answer;
    }
    answer = chooseFrom(activePolicies, mark, secondaryPolicies);
    if (answer != null) {
      return answer;
    }
    // Either the tertiary bucket yields an answer, or we return null.
    return chooseFrom(activePolicies, mark, tertiaryPolicies);
  }

  /**
   * Choose a candidate from the given list.
   *
   * @param candidates list of acceptable choices.
   * @param mark       starting index in candidates list.
   * @param choices    list to choose from.
   * @return selected candidate, or null if none.
   */
  private String chooseFrom(final List<String> candidates,
                            final int mark,
                            final List<String> choices) {
    int index = mark;
    final int limit = choices.size();

    // An empty bucket skips the loop and returns null, which lets the caller try the next level.
    for (int k = 0; k < limit; k += 1) {
      // Keep the index non-negative once the counter wraps around.
      index = ((mark + k) % limit + limit) % limit;
      String name = choices.get(index);

      if (candidates.contains(name)) {
        if (log.isFineEnabled()) {
          final int level = levelOf(choices);
          log.fine("GRPRXSND_ROUND_ROBIN_POLICY_CHOSEN",
                   new Object[]{name,
                                Integer.valueOf(level)});
        }
        return name;
      }
    }
    return null;
  }

  /**
   * Determine whether the given bucket is primary, secondary, or tertiary.
   *
   * @param bucket list to check.
   * @return 1 if primary, 2 if second, else 3.
   */
  private int levelOf(final List<String> bucket) {
    // This compares identity, not equals, because two empty buckets would be equal and both would
    // report level 1.
    if (primaryPolicies == bucket) {
      return 1;
    }
    if (secondaryPolicies == bucket) {
      return 2;
    }
    return 3;
  }
}
