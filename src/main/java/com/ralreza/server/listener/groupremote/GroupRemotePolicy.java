/*
 * Holds the settings of a group of remote policies that share one protocol and are chosen among
 * under a strategy, with optional server affinity, health checking, retry delay and a connection
 * limit. Member reference names are kept in order in a list. Per-member cloud policy names and
 * strategy parameters are kept in maps keyed by those names, so setRemotePolicyNamesArray rekeys
 * both maps by position when members are renamed. validatePolicies resolves every member through
 * CommunicationManager and CloudManager and reports all problems in one exception. getPeer wraps a
 * clone in a GroupProxy, and getDisplayParameterMap renders the settings as localized label/value
 * text.
 */
package com.ralreza.server.listener.groupremote;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.cloud.CloudManager;
import com.ralreza.server.cloud.CloudPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.listener.amq.ActiveMqRemotePolicy;
import com.ralreza.server.listener.amqp.AmqpRemotePolicy;
import com.ralreza.server.listener.amqp10.Amqp10RemotePolicy;
import com.ralreza.server.listener.ftp.FtpRemotePolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.jboss.JbossRemotePolicy;
import com.ralreza.server.listener.mq.MqRemotePolicy;
import com.ralreza.server.listener.s3.S3RemotePolicy;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.listener.solace.SolaceRemotePolicy;
import com.ralreza.server.listener.sunmq.SunMqRemotePolicy;
import com.ralreza.server.listener.tibems.TibemsRemotePolicy;
import com.ralreza.server.listener.weblogic.WebLogicRemotePolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.MessageKeyedEnum;
import com.ralreza.util.StringUtils;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The TaskLink url is the same pattern as LINK_URL, with %s as the single placeholder filled in by
 * the annotation's consumer.
 */
@TaskLink(url="/webadmin/group/groupRemoteWizard/%s")
@ObjectType(displayKey="GRPOL_TYPE")
@XmlRootElement(name = "groupRemotePolicy")
@XmlType(name = "")
@PolicyAccess(resourceName="groupRemotePolicies")
public class GroupRemotePolicy extends AbstractRemotePolicy {

    public static final String LINK_URL = "/webadmin/group/groupRemoteWizard/%s";
    /**
     * Retry delay used until setRetryDelay is called; setRetryDelay rejects anything below
     * MIN_RETRY_DELAY, so the stored delay is always at least 1.
     */
    private static final int DEFAULT_RETRY_DELAY = 30;
    private static final int MIN_RETRY_DELAY = 1;
    /**
     * Only consulted together with _connectionLimit; when this flag is false the display map shows
     * the unlimited label and ignores the stored limit.
     */
    private boolean _limitConnections;
    private int _connectionLimit;
    
    /**
     * Each constant pairs a numeric id with a message key; getDisplayParameterMap looks up the key
     * to show the affinity, and HEADER and COOKIE make the header name or cookie name required.
     */
    public enum ServerAffinity implements MessageKeyedEnum<ServerAffinity> {

        NONE(0, "SERVER_AFFINITY_NONE"),
        IP(1, "SERVER_AFFINITY_IP"),
        IP_PORT(2, "SERVER_AFFINITY_IP_PORT"),
        HEADER(3, "SERVER_AFFINITY_HEADER"),
        COOKIE(4, "SERVER_AFFINITY_COOKIE");
        private final int _id;
        private final String _messageKey;

        ServerAffinity(int id, String messageKey) {
            _id = id;
            _messageKey = messageKey;
        }

        @Override
        public int getId() {
            return _id;
        }

        @Override
        public String getMessageKey() {
            return _messageKey;
        }
    }

    public static final String GROUP = "group";
    private static final int ERROR_CODE_BAD_POLICY = 701;
    private static final int ERROR_CODE_TYPE_MISMATCH = 702;
    public static final String DEFAULT_NAME_PREFIX = "GroupRemotePolicy";
    public static final String FORWARD_SLASH = "/";
    private Strategy _strategy = Strategy.FAILOVER;
    private int _retryDelay = DEFAULT_RETRY_DELAY;
    private ServerAffinity _serverAffinity = GroupRemotePolicy.ServerAffinity.NONE;
    private List<String> _remotePolicyNames = new ArrayList<String>();
    /**
     * Explicit max-size array set through setMaxSizes; when non-null it is returned by getMaxSizes
     * as is, instead of the array derived from _strategyParams.
     */
    private long[] _strategyParamsList;
    /**
     * Explicit weight array set through setWeights, with the same precedence over _strategyParams
     * as _strategyParamsList has for max sizes.
     */
    private long[] _weightList;
    /**
     * Strategy parameter per member reference name (size limit, weight or round-robin level); the
     * setter stores an unmodifiable view, and clone gives the copy a fresh modifiable map.
     */
    private Map<String, Long> _strategyParams = new HashMap<String, Long>();
    /**
     * Optional cloud policy name per member reference name; validatePolicies checks that each
     * non-empty value resolves through CloudManager.
     */
    private Map<String, String> _cloudPolicies = new HashMap<String, String>();
    private Protocol _protocolType = Protocol.HTTP;
    private SizeUnit _sizeUnit = SizeUnit.KB;
    private String _serverAffinityHeader;
    private String _serverAffinityCookieName;
    private HealthCheckMechanism _healthCheckMechanism = HealthCheckMechanism.TCP;
    /**
     * Starts as "/" and is marked required only when isHttpHealthMechanism is true.
     */
    private String _healthCheckUrl = "/";

    public enum SizeUnit {

        BYTE, KB, MB, GB;
    }

    public enum HealthCheckMechanism {

        TCP, HTTP;
    }

    @Override
    public String getRemoteProtocolString() {
        return GROUP;
    }

    @Override
    public boolean isProcessResponse() {
        return true;
    }

    @Override
    public void doValidate(final String string) {
    }

    /**
     * Collects every problem before throwing, so one call reports all missing members, type
     * mismatches and unknown cloud policies together. An empty member list throws nothing. The
     * member class is fixed by the first member that resolves. Example: members [a, b, c] where a
     * is HTTP, b is missing and c is FTP gives one bad-policy error for b and one mismatch error
     * for c.
     */
    public void validatePolicies() throws MultiFieldValidationException {
        MultiFieldValidationException errors = new MultiFieldValidationException();
        CommunicationManager cm = CommunicationManager.getInstance();
        CloudManager cloudManager = CloudManager.getInstance();
        Class<? extends ManagedObject> type = null;
        for (String name : _remotePolicyNames) {
            try {
                // A missing name raises PolicyNotFoundException, which is turned into a bad-policy
                // error; the loop then goes on to the remaining names.
                AbstractRemotePolicy policy = cm.requirePolicyOfType(name, AbstractRemotePolicy.class);
                if (type == null) {
                    // first type we've found
                    type = policy.getClass();
                } else if (!DeepObjects.sameClass(type, policy.getClass())) {
                    // all others must be of the same type
                    errors.addError(ERROR_CODE_TYPE_MISMATCH, LOGGING.getString("GRPOL_TYPE_MISMATCH"));
                }
            } catch (PolicyNotFoundException pnf) {
                errors.addError(ERROR_CODE_BAD_POLICY, LOGGING.getString("GRPOL_BAD_POLICY", name));
            }
            // Runs even when the member itself was not found, so one name can add both a
            // bad-policy error for the member and one for its cloud policy.
            String cloudPolicy = _cloudPolicies.get(name);
            if (!(StringUtils.isEmpty(cloudPolicy)) && (null == cloudManager.getCloudPolicy(cloudPolicy))) {
                errors.addError(ERROR_CODE_BAD_POLICY, LOGGING.getString("GRPOL_BAD_POLICY", cloudPolicy));
            }
        }
        if (errors.getErrCount() > 0) {
            throw errors;
        }
    }

    @Override
    public ListenerPeer getPeer() {
        // The proxy gets a clone, so later edits to this policy's lists, maps and arrays do not
        // change a peer that is already running.
        return new GroupProxy(this.clone());
    }

    @Override
    public String getDefaultNamePrefix() {
        return DEFAULT_NAME_PREFIX;
    }
    
    @ApiModelProperty
    @XmlElement
    @EnumValue(Strategy.class)
    @ApiParam(defaultValue="FAILOVER")
    public Strategy getStrategy() {
        return _strategy;
    }

    public void setStrategy(final Strategy strategy) {
        _strategy = strategy;
    }

    /**
     * True for every strategy except DOC_SIZE, so failover behaviour is the default for any
     * strategy constant added later.
     */
    public boolean isUseFailover() {
        return _strategy != Strategy.DOC_SIZE;
    }

    /**
     * True only for DOC_SIZE; getMaxSizes uses it to decide whether to derive sizes from
     * _strategyParams.
     */
    public boolean isDocumentSize() {
        return !isUseFailover();
    }

    public boolean isWeighted() {
        return _strategy == Strategy.WEIGHTED;
    }

    @ApiModelProperty
    @XmlElement
    public int getRetryDelay() {
        return _retryDelay;
    }

    /**
     * A rejected value leaves the current delay unchanged; for example 0 throws and 1 is accepted.
     */
    public void setRetryDelay(final int retryDelay) throws ValidationException {
        if (retryDelay < MIN_RETRY_DELAY) {
            throw new ValidationException(LOGGING.getString("GRPOL_RETRY_OUT_OF_RANGE"));
        }
        _retryDelay = retryDelay;
    }

    @ApiModelProperty
    @XmlElement
    @EnumValue(ServerAffinity.class)
    @ApiParam(defaultValue="NONE")
    @Required
    public ServerAffinity getServerAffinity() {
        return _serverAffinity;
    }

    public void setServerAffinity(final ServerAffinity serverAffinity) {
        _serverAffinity = serverAffinity;
    }

    public boolean isHeaderAffinity() {
        return _serverAffinity == ServerAffinity.HEADER;
    }
    
    public boolean isCookieAffinity() {
        return _serverAffinity == ServerAffinity.COOKIE;
    }

    public List<String> getRemotePolicyNames() {
        // Callers get a read-only view; changes must go through setRemotePolicyNames or
        // setRemotePolicyNamesArray.
        return Collections.unmodifiableList(_remotePolicyNames);
    }

    public void setRemotePolicyNames(final List<String> list) {
        // Copies the argument so later changes to the caller's list do not reach this policy;
        // unlike the array setter it does not rekey the cloud policy or strategy parameter maps.
        _remotePolicyNames = new ArrayList<String>(list);
    }

    @ApiModelProperty
    @XmlElement(name="remotePolicyNames")
    @DependsOn(accessor="getProtocolTypeClass")
    @Required
    public String[] getRemotePolicyNamesArray() {
        // Builds a new array on each call, in member order, so changing it does not alter the
        // stored names.
        String[] strings = new String[_remotePolicyNames.size()];
        _remotePolicyNames.toArray(strings);
        return strings;
    }

    /**
     * Treats the array as the new names in the old order: the name at index i replaces the old
     * name at index i, and any map entries move to the new key. Example: old [a, b] and new [b, c]
     * with cloud policies {a: x, b: y} become {b: x, c: y}. Had x been put straight under b, it
     * would have overwritten y before y moved to c. Entries of old names past the end of the new
     * array keep their old keys.
     */
    public void setRemotePolicyNamesArray(final String[] strings) {
        // need to collect cloud policies to reapply them
        Map<String, String> cloudPolicies = new HashMap<String, String>(_cloudPolicies);        
        // need to collect strategy parameters to reapply them
        Map<String, Long> strategyParams = new HashMap<String, Long>(_strategyParams);
        // renamed entries are held aside so a move cannot overwrite a name not yet moved
        Map<String, String> renamedCloudPolicies = new HashMap<String, String>();
        Map<String, Long> renamedStrategyParams = new HashMap<String, Long>();
        // If it has been renamed, the collections need to be renamed to match
        // the policies
        for (int i = 0; i < _remotePolicyNames.size(); i++) {
            String oldName = _remotePolicyNames.get(i);
            if (i < strings.length) {
                String newName = strings[i];
                if (!oldName.equals(newName)) {
                    if (cloudPolicies.containsKey(oldName)) {
                        renamedCloudPolicies.put(newName, cloudPolicies.remove(oldName));
                    }
                    if (strategyParams.containsKey(oldName)) {
                        renamedStrategyParams.put(newName, strategyParams.remove(oldName));
                    }
                }
            }
        }
        // Renamed entries go in after every removal, so they replace any entry still held under
        // the same new name.
        cloudPolicies.putAll(renamedCloudPolicies);
        strategyParams.putAll(renamedStrategyParams);
        // Both maps are swapped for unmodifiable views before the name list changes, so each key
        // matches a new name by position.
        setCloudPolicies(cloudPolicies);
        setStrategyParams(strategyParams);
        _remotePolicyNames = Arrays.asList(strings);
    }

    public Map<String, Long> getStrategyParams() {
        return _strategyParams;
    }

    public void setStrategyParams(Map<String, Long> strategyParams) {
        // Stores an unmodifiable view of the caller's map.
        _strategyParams = Collections.unmodifiableMap(strategyParams);
    }

    @ApiModelProperty
    @XmlElement
    public long[] getMaxSizes() {
        // Sizes are derived from _strategyParams only under the DOC_SIZE strategy and only when
        // setMaxSizes has not supplied an array.
        return getParams(_strategyParamsList, isDocumentSize());
    }

    public void setMaxSizes(long[] strategyParams) {
        _strategyParamsList = strategyParams;
    }

    @ApiModelProperty
    @XmlElement
    public long[] getWeights() {
        // Weights are derived only under the WEIGHTED strategy and only when setWeights has not
        // supplied an array.
        return getParams(_weightList, isWeighted());
    }

    /**
     * Returns cachedParams unless all of these hold: the parameter map is non-empty, the strategy
     * uses these parameters, and no array was supplied. In that case it builds an array ordered by
     * _remotePolicyNames. Example: names [a, b] with params {a: 5, b: 10} under DOC_SIZE and no
     * cached array give [5, 10]. With a cached array of [7] the result is [7].
     */
    public long[] getParams(long[] cachedParams, boolean isParameterizedStrategy) {
        if (!_strategyParams.isEmpty() && isParameterizedStrategy && (null == cachedParams)) {
            // Sized by the map rather than by the member list, and filled only for members that
            // have a parameter, so members without one take no slot.
            long[] strategyParams = new long[_strategyParams.size()];
            int i = 0;
            for (String remotePolicyName : _remotePolicyNames) {
                Long strategyParam = _strategyParams.get(remotePolicyName);
                if (null != strategyParam) {
                    strategyParams[i] = strategyParam.longValue();
                    i++;
                }
            }
            return strategyParams;
        } else {
            return cachedParams;
        }
    }

    public void setWeights(long[] strategyParams) {
        _weightList = strategyParams;
    }

    @DependsOn(type = CloudPolicy.class)
    public Map<String, String> getCloudPolicies() {
        return _cloudPolicies;
    }

    public void setCloudPolicies(Map<String, String> cloudPolicies) {
        // Stores an unmodifiable view; clone copies it into a modifiable HashMap for the copy.
        _cloudPolicies = Collections.unmodifiableMap(cloudPolicies);
    }

    @Deprecated
    public void setProtocol(int i) {
        setMarkedToBeSaved(true);
        setProtocolType(Protocol.getById(i));
    }

    @ApiModelProperty
    @XmlElement(name="protocol")
    @EnumValue(Protocol.class)
    @ApiParam(defaultValue="HTTP")
    public Protocol getProtocolType() {
        return _protocolType;
    }

    @Override
    public Protocol getNetworkProtocol()
    {
        return getProtocolType();
    }

    /**
     * Maps the group protocol to the remote policy class its members must have; it is the accessor
     * named in the DependsOn annotation on getRemotePolicyNamesArray. HTTP and any protocol not
     * listed here fall through to HttpRemotePolicy.
     */
    public Class<? extends ManagedObject> getProtocolTypeClass() {
        switch (_protocolType) {
            case SMTP:
                return SmtpRemotePolicy.class;
            case MQ:
                return MqRemotePolicy.class;
            case SFTP:
                return SftpRemotePolicy.class;
            case ACTIVE_MQ:
                return ActiveMqRemotePolicy.class;
            case AMQP:
                return AmqpRemotePolicy.class;
            case AMQP10:
                return Amqp10RemotePolicy.class;
            case FTP:
                return FtpRemotePolicy.class;
            case WEBLOGIC:
                return WebLogicRemotePolicy.class;
            case S3:
                return S3RemotePolicy.class;
            case JBOSS:
                return JbossRemotePolicy.class;
            case TIBEMS:
                return TibemsRemotePolicy.class;
            case SOLACE:
                return SolaceRemotePolicy.class;
            case SUN_MQ:
                return SunMqRemotePolicy.class;
            default:
                return HttpRemotePolicy.class;
        }
    }

    public void setProtocolType(final Protocol protocol) {
        _protocolType = protocol;
    }

    @ApiModelProperty
    @XmlElement
    @EnumValue(SizeUnit.class)
    @ApiParam(defaultValue="KB")
    public SizeUnit getSizeUnit() {
        return _sizeUnit;
    }

    public void setSizeUnit(final SizeUnit sizeUnit) {
        _sizeUnit = sizeUnit;
    }

    @ApiModelProperty
    @XmlElement
    @Required(isRequiredMethod = "isHeaderAffinity")
    public String getServerAffinityHeader() {
        return _serverAffinityHeader;
    }

    public void setServerAffinityHeader(final String headerName) {
        _serverAffinityHeader = headerName;
    }

    @ApiModelProperty
    @XmlElement
    @Required(isRequiredMethod = "isCookieAffinity")
    public String getServerAffinityCookieName() {
        return _serverAffinityCookieName;
    }
    
    public void setServerAffinityCookieName(final String key) {
        _serverAffinityCookieName = key;
    }

    /**
     * Server policy info carrying the network policy of the group's protocol.
     * @return server policy info with protocol details
     */
    @Override
    public ListenerEndpoint getServerPolicyInfo() {
        final ListenerEndpoint spi = super.getServerPolicyInfo();
        // Replaces the protocol on the endpoint built by the superclass, so the endpoint reflects
        // the group's chosen protocol.
        spi.setProtocol(getProtocolType().getNetworkPolicy());
        return spi;
    }

    @ApiModelProperty
    @XmlElement
    @EnumValue(HealthCheckMechanism.class)
    public HealthCheckMechanism getHealthCheckMechanism() {
        return _healthCheckMechanism;
    }

    public void setHealthCheckMechanism(final HealthCheckMechanism healthCheckMechanism) {
        _healthCheckMechanism = healthCheckMechanism;
    }

    public boolean isHttpHealthMechanism() {
        return _healthCheckMechanism == HealthCheckMechanism.HTTP;
    }

    @ApiModelProperty
    @XmlElement
    @Required(isRequiredMethod = "isHttpHealthMechanism")
    public String getHealthCheckUrl() {
        return _healthCheckUrl;
    }

    public void setHealthCheckUrl(final String healthCheckUrl) {
        _healthCheckUrl = healthCheckUrl;
    }

    public void setLimitConnections(final boolean limitConnections) {
        _limitConnections = limitConnections;
    }

    public boolean isLimitConnections() {
        return _limitConnections;
    }

    public int getConnectionLimit() {
        return _connectionLimit;
    }

    public void setConnectionLimit(final int connectionLimit) {
        _connectionLimit = connectionLimit;
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        // Adds to the superclass's label/value map, so entries it already holds under the same
        // labels are replaced.
        Map<String, String> map = super.getDisplayParameterMap();
        List<String> list = new ArrayList<String>();
        String strategyParamUnits = "";

        map.put(LOGGING.getString("GRPOL_STRATEGY"), LOGGING.getString(getStrategy().getMessageKey()));
        final Protocol protocolType = getProtocolType();
        map.put(LOGGING.getString("GRPOL_PROTOCOL"), protocolType.getProtocolDisplayName());

        // Health check settings are shown only for the HTTP protocol; for other protocols no
        // health check entries are added.
        if (protocolType == Protocol.HTTP) {
            HealthCheckMechanism method = getHealthCheckMechanism();
            map.put(LOGGING.getString("GRPOL_HEALTH_CHECK"), LOGGING.getString("GRPOL_HEALTH_CHECK_" + method.name()));
            if (method == HealthCheckMechanism.HTTP) {
                map.put(LOGGING.getString("GRPOL_HEALTH_CHECK_URL"), getHealthCheckUrl());
            } else {
                // With TCP checking, any URL entry is removed so that no URL is shown for a
                // mechanism that does not use one.
                map.remove(LOGGING.getString("GRPOL_HEALTH_CHECK_URL"));
            }
        }

        map.put(LOGGING.getString("GRPOL_TCP_LIMIT_CONNECTIONS"), LogUtils.yesNo(isLimitConnections()));

        // Example: limit flag true with limit 50 shows "50"; flag false shows the unlimited label
        // whatever number is stored.
        final String connectionLimit = isLimitConnections()
                ? Integer.toString(getConnectionLimit())
                : LOGGING.getString("GRPOL_TCP_UNLIMITED");
        map.put(LOGGING.getString("GRPOL_TCP_CONNECTION_LIMIT"), connectionLimit);
        map.put(LOGGING.getString("GRPOL_RETRY_DELAY"), LOGGING.getString("GRPOL_RETRY_DELAY_CHOICE", Integer.toString(getRetryDelay())));
        ServerAffinity serverAffinity = getServerAffinity();
        map.put(LOGGING.getString("GRPOL_SERVER_AFFINITY"), LOGGING.getString(serverAffinity.getMessageKey()));
        if (ServerAffinity.HEADER == serverAffinity) {
            map.put(LOGGING.getString("GRPOL_SERVER_AFFINITY_HEADER_VALUE"), getServerAffinityHeader());
        } else if (ServerAffinity.COOKIE == serverAffinity) {
            map.put(LOGGING.getString("GRPOL_SERVER_AFFINITY_COOKIE_NAME"), getServerAffinityCookieName());
        }

        CommunicationManager cm = CommunicationManager.getInstance();
        Strategy strategy = getStrategy();
        // Each member becomes "display name[ : cloud policy][ : parameter]", and the list is shown
        // with List.toString, for example "[Server A : cloud1 : 100, Server B]".
        for (String remotePolicyName : _remotePolicyNames) {
            StringBuilder sb = new StringBuilder();

            String name;
            try {
                // Any failure to resolve the member, including a missing policy, falls back to the
                // raw reference name so the display is still built.
                name = cm.getNetworkPolicy(remotePolicyName).getDisplayName();
            } catch (Throwable e) {
                name = remotePolicyName;
            }

            sb.append(name);

            String cloudPolicyName = _cloudPolicies.get(remotePolicyName);
            if (!(StringUtils.isEmpty(cloudPolicyName))) {
                sb.append(" : ").append(cloudPolicyName);
            }

            if (strategy.isParameterized()) {
                Long value = _strategyParams.get(remotePolicyName);
                // -1 marks a missing parameter: unlimited size, or primary for round robin
                long param = value == null ? -1L : value.longValue();
                String strategyParamString = "";
                // Round robin shows the parameter as a level label: -1 or 1 shows primary, 2
                // secondary, 3 tertiary, and any other value leaves the text empty while the " : "
                // separator is still appended.
                if (strategy == Strategy.ROUND_ROBIN) {
                    if (isPrimary(param)) {
                        strategyParamString = LOGGING.getString("GRPOL_PRIMARY");
                    } else if (isSecondary(param)) {
                        strategyParamString = LOGGING.getString("GRPOL_SECONDARY");
                    } else if (isTertiary(param)) {
                        strategyParamString = LOGGING.getString("GRPOL_TERTIARY");
                    }
                } else {
                    // For the other parameterized strategies a missing value is shown with the max
                    // label, and any other value is shown as the number.
                    strategyParamString = (param == -1L)
                            ? LOGGING.getString("GRPOL_TOSTRING_MAX")
                            : String.valueOf(param);
                }
                sb.append(" : ").append(strategyParamString);
            }
            list.add(sb.toString());
        }
        map.put(LOGGING.getString("GRPOL_REMOTE_POLICIES"), list.toString());
        // Units apply only to document-size limits; every other strategy shows an empty units
        // value.
        if (strategy == Strategy.DOC_SIZE) {
            strategyParamUnits = getSizeUnit().name();
        }
        map.put(LOGGING.getString("GRPOL_STRATEGY_PARAM_UNITS"), strategyParamUnits);
        map.put(LOGGING.getString("GRPOL_ENABLED"), LogUtils.yesNo(getEnabled()));
        return map;
    }

    /**
     * Returns whether the argument represents the tertiary priority
     *
     * @param param the priority to check
     * @return whether the priority is tertiary
     */
    public boolean isTertiary(final long param) {
        return isLevel(param, 3);
    }

    /**
     * Returns whether the argument represents the secondary priority
     *
     * @param param the priority to check
     * @return whether the priority is secondary
     */
    public boolean isSecondary(final long param) {
        return isLevel(param, 2);
    }

    /**
     * Returns whether the argument represents the primary priority
     *
     * @param param the priority to check
     * @return whether the priority is primary
     */
    public boolean isPrimary(final long param) {
        // -1 is the value getDisplayParameterMap uses for a member with no parameter, so such
        // members count as primary; for example both -1 and 1 return true, and 2 returns false.
        return param == -1L
                || isLevel(param, 1);
    }

    /**
     * Exact numeric match; 0 and negative values other than -1 match no level.
     */
    private boolean isLevel(final long param, final int level) {
        return param == level;
    }

    @Override
    public GroupRemotePolicy clone() {
        // The superclass clone copies field references, so each mutable collection and array is
        // copied again below to keep the clone independent of this policy.
        GroupRemotePolicy policy = (GroupRemotePolicy) super.clone();
        if (_remotePolicyNames != null) {
            // The copies are plain HashMap and ArrayList, so the clone's maps are modifiable even
            // when this policy holds unmodifiable views.
            policy._remotePolicyNames = new ArrayList<String>(_remotePolicyNames);
        }
        if (_strategyParams != null) {
            policy._strategyParams = new HashMap<String, Long>(_strategyParams);
        }
        if (_cloudPolicies != null) {
            policy._cloudPolicies = new HashMap<String, String>(_cloudPolicies);
        }
        if (_strategyParamsList != null) {
            policy._strategyParamsList = _strategyParamsList.clone();
        }
        if (_weightList != null) {
            policy._weightList = _weightList.clone();
        }
        return policy;
    }

    public final String getProtocolString() {
        return getProtocolType().getProtocolDisplayName();
    }

    /**
     * Returns one name per member in member order; a member that fails to resolve keeps its
     * reference name, so the result always has the same size as the member list.
     */
    public List<String> getRemoteDisplayNames() {
        List<String> names = new ArrayList<String>(_remotePolicyNames.size());
        CommunicationManager cm = CommunicationManager.getInstance();
        for (String name : _remotePolicyNames) {
            String displayName;
            try {
                displayName = cm.getNetworkPolicy(name).getDisplayName();
            } catch (Throwable e) {
                displayName = name;
            }
            names.add(displayName);
        }
        return names;
    }
}
