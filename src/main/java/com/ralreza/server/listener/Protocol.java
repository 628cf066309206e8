/*
 * Enumerates the supported transport protocols. Each constant carries a numeric id, the license
 * feature that enables it, flags for listener policy and remote policy type, the scheme string
 * used for its network policy, and whether IP and host access lists apply. Lookup by id goes
 * through EnumUtils, and the display name comes from the localized key GRPOL_PROTOCOL_ followed by
 * the id.
 */
package com.ralreza.server.listener;

import com.ralreza.license.Feature;
import com.ralreza.server.listener.solace.SolaceAdapter;
import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

public enum Protocol
    implements IdentifiableEnum<Protocol>
{
  // !!!! whenever a new Protocol is added, please ensure the GRPOL_PROTOCOL_# properties exist in all Locale bundles
  HTTP(0, Feature.HTTP, true , true , "http", true, true),
  SMTP(1, Feature.SMTP, true , true , "smtp", true, true),
  /**
   * Ids are not contiguous: no constant has id 2, so getById(2) finds no match.
   */
  MQ(3, Feature.WEBSPHERE_MQ, true , true , "ibmmq", false, false),
  TIBEMS(4, Feature.TIBCO_EMS, true , true , "tibems", false, false),
  
  SFTP(5, Feature.SFTP, true , true , "sftp", true, true),
  ACTIVE_MQ(6, Feature.ACTIVE_MQ, true , true , "amq", false, false),
  AMQP(7, Feature.AMQP, true , true , "amqp", false, false),
  WEBLOGIC(8, Feature.BEA_WEBLOGIC, true , true , "t3", false, false),
  /**
   * S3 reuses the http scheme and is a remote type that is not a listener policy; AMQP and AMQP10
   * likewise share the amqp scheme, so the scheme string does not identify a constant.
   */
  S3(9, Feature.CLOUD, false, true , "http", false, false),
  NFS(10, Feature.NFS, true, false, "nfs", true, false),
  JBOSS(11, Feature.JBOSS, true, false, "jnp", false, false),
  /**
   * FTP has no license feature and every flag false.
   */
  FTP(12, null, false, false, "ftp", false, false),
  AMQP10(13, Feature.AMQP10, true , true , "amqp", true, true),
  /**
   * This scheme string is taken at class load from the SMF constant of the Solace adapter's own
   * protocol enum, lowercased.
   */
  SOLACE(14, Feature.SOLACE, true, true, SolaceAdapter.Protocol.SMF.name().toLowerCase(), false, false),
  SUN_MQ(15, Feature.SUN_MQ, true, true, "sunjmq", false, false);

  private int _id;
  private Feature _feature;
  private boolean _isRemotePolicy;
  private boolean _isListenerPolicy;
  private String _networkPolicy;
  private boolean _supportsIpAcl;
  private boolean _supportsHostAcl;

  /**
   * The listener flag comes before the remote-type flag here, while the fields are declared the
   * other way round; for example, NFS(true, false) is a listener policy with no remote policy
   * type.
   */
  private Protocol(int id,
                   Feature feature,
                   boolean isListenerPolicy,
                   boolean hasRemotePolicyType,
                   String networkPolicy,
                   boolean supportsIpAcl,
                   boolean supportsHostAcl) {
    _id = id;
    _feature = feature;
    _isListenerPolicy = isListenerPolicy;
    _isRemotePolicy = hasRemotePolicyType;
    _networkPolicy = networkPolicy;
    _supportsIpAcl = supportsIpAcl;
    _supportsHostAcl = supportsHostAcl;
  }

  public static final Protocol getById( int id ) {
    return EnumUtils.findById( Protocol.class, id );
  }

  public Feature getFeature() { return _feature; }

  public String getProtocolDisplayName() {
    // For example, MQ with id 3 reads the key GRPOL_PROTOCOL_3.
    return ResourceBundleWrapper.LOGGING.getString( "GRPOL_PROTOCOL_" + _id );
  }

  @Override
  public int getId() { return _id; }

  public boolean isRemotePolicy() { return _isRemotePolicy; }

  public boolean isListenerPolicy() { return _isListenerPolicy; }

  public String getNetworkPolicy(){
    return _networkPolicy;
  }

  public boolean supportIpAcl(){
    return _supportsIpAcl;
  }

  public boolean supportHostAcl(){
    return _supportsHostAcl;
  }
}
