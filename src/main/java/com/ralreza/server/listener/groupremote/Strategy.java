package com.ralreza.server.listener.groupremote;

import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Different approaches for selecting which policy in a composite group
 * should process the content.
 *
 */
public enum Strategy implements MessageKeyedEnum<Strategy> {
  /**
   * Each call to getPolicyChooser builds a new chooser, so no selection state is shared between
   * the choosers a strategy hands out.
   */
  FAILOVER(0, "STRATEGY_FAILOVER", Dynamic.STATIC) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new FailoverPolicyChooser();
    }
  },
  /**
   * Only ROUND_ROBIN, WEIGHTED and DOC_SIZE are marked as taking per-policy parameters. Their
   * choosers receive the group so they can read those parameters.
   */
  ROUND_ROBIN(1, "STRATEGY_ROUND_ROBIN", Dynamic.STATIC, Params.PARAMETERS) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new RoundRobinPolicyChooser(grp);
    }
  },
  RANDOM(2, "STRATEGY_RANDOM", Dynamic.STATIC) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new RandomPolicyChooser();
    }
  },
  THROUGHPUT(3, "STRATEGY_THROUGHPUT", Dynamic.DYNAMIC) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new WeightedGroupProxy(grp);
    }
  },
  CONCURRENCY(4, "STRATEGY_CONCURRENCY", Dynamic.DYNAMIC) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new ConcurrencyPolicyChooser();
    }
  },
  WEIGHTED(5, "STRATEGY_WEIGHTED", Dynamic.STATIC, Params.PARAMETERS) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new WeightedPolicyChooser(grp);
    }
  },
  RESPONSE_TIME(6, "STRATEGY_RESPONSE_TIME", Dynamic.DYNAMIC) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new GroupRemoteStatistics(grp);
    }
  },
  DOC_SIZE(7, "STRATEGY_DOC_SIZE", Dynamic.STATIC, Params.PARAMETERS) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new DocSizePolicyChooser(grp);
    }
  },
  REPLICATION(8, "STRATEGY_REPLICATION", Dynamic.STATIC) {
    @Override
    PolicyChooser getPolicyChooser(final GroupRemotePolicy grp) {
      return new GroupRemoteSelector();
    }
  };

  /**
   * This enumerated value's numeric identifier.
   */
  private final int _id;
  /**
   * This enumerated value's entry in the messages bundle.
   */
  private final String _messageKey;
  /**
   * Whether or not the underlying strategy is dynamic.
   */
  private final Dynamic _dynamic;
  /**
   * Whether or not each remote policy has parameters associated with it.
   */
  private final Params _params;

  /**
   * Alternate constructor in which the params clause is assumed to be NONE.
   *
   * @param id         type's numeric identifier.
   * @param messageKey message key associated with its display text.
   * @param dynamic    whether or not this strategy is dynamic.
   */
  Strategy(final int id, final String messageKey, final Dynamic dynamic) {
    // Strategies built through this constructor report isParameterized() as false.
    this(id, messageKey, dynamic, Params.NONE);
  }

  /**
   * Constructor.
   *
   * @param id         type's numeric identifier.
   * @param messageKey message key associated with its display text.
   * @param dynamic    whether or not this strategy is dynamic.
   * @param params     whether or not each remote policy has
   *                   parameters associated with it.
   */
  Strategy(final int id, final String messageKey,
           final Dynamic dynamic, final Params params) {
    _id = id;
    _messageKey = messageKey;
    _dynamic = dynamic;
    _params = params;
  }

  /**
   * Identify whether or not this strategy is dynamic.
   *
   * @return true if it is, false if static.
   */
  public boolean isDynamic() {
    // Any value other than DYNAMIC, including STATIC, counts as static.
    return _dynamic == Dynamic.DYNAMIC;
  }

  /**
   * Determine whether or not each remote policy has
   * parameters associated with it.
   *
   * @return true if parameters are present.
   */
  public boolean isParameterized() {
    return _params == Params.PARAMETERS;
  }

  /**
   * @return display name of underlying strategy.
   */
  public String getDisplayName() {
    // The display key is built from name(), not from _messageKey. Every constant shown has a
    // message key of "STRATEGY_" + name(), so renaming a constant changes the display lookup,
    // while getMessageKey keeps its explicit key.
    return ResourceBundleWrapper.LOGGING.getString("STRATEGY_" + name());
  }

  /**
   * Retrieve a {@link PolicyChooser} instance.
   *
   * @param grp the group whose choices we present.
   * @return a PolicyChooser fashioned from the parent.
   */
  abstract PolicyChooser getPolicyChooser(final GroupRemotePolicy grp);

  /**
   * @inheritDoc
   */
  @Override
  public String getMessageKey() {
    return _messageKey;
  }

  /**
   * @inheritDoc
   */
  @Override
  public int getId() {
    return _id;
  }

}
