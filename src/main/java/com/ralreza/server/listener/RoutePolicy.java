/*
 * Represents one IP routing-table entry as a managed object: destination, netmask, gateway, net or
 * host type, and an interface code. It converts between interface codes and the NIC names of the
 * detected appliance model. getRoutePolicy builds an entry from an SNMP Route, toString lays it
 * out in fixed-width columns, and getUserFriendlyIfaces rewrites NIC names in text into localized
 * labels. Identity is split: equals and hashCode use type, gateway, destination and netmask, while
 * getReferenceName also adds the interface.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.snmp.Route;
import com.ralreza.system.ApplianceDetector;
import com.ralreza.system.ApplianceModel;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

@ObjectType(displayKey = "RP_TYPE")
public class RoutePolicy
    extends AbstractManagedObject
{
  /**
   * Codes held in _type; typeToString prints NET only for NET_ROUTE and HOST for every other
   * value, including UNKNOWN.
   */
  public final static int NET_ROUTE = 0;
  public final static int HOST_ROUTE = 1;
  public static final int UNKNOWN = -1;

  /**
   * Codes held in _interface; ifaceToString maps 0 through 4 to the localized labels below and any
   * other value to UNKNOWN_STRING.
   */
  public static final int WAN = 0;
  public static final int LAN = 1;
  public static final int MGMT = 2;
  public static final int LO = 3;
  public static final int FO = 4;
  
  /**
   * These labels are read from the resource bundle once, when the class loads.
   */
  public static final String WAN_STRING = ResourceBundleWrapper.LOGGING.getString("RP_WAN");
  public static final String LAN_STRING = ResourceBundleWrapper.LOGGING.getString("RP_LAN");
  public static final String MGMT_STRING = ResourceBundleWrapper.LOGGING.getString("RP_MGMT");
  public static final String LOOPBACK_STRING = ResourceBundleWrapper.LOGGING.getString("RP_LOOPBACK");
  public static final String FAILOVER_STRING = ResourceBundleWrapper.LOGGING.getString("RP_FAILOVER");
  public static final String UNKNOWN_STRING = ResourceBundleWrapper.LOGGING.getString("RP_UNKNOWN");

  public static final String LOOPBACK_IFACE = "lo";
  public static final String FAILOVER_IFACE = "ppp0";

  private String _gateway = "";
  private String _destination = "127.0.0.1";
  private String _netMask = "";
  private int _type = NET_ROUTE;
  private int _interface = WAN;
  private boolean _default;

  public String getGateway()
  {
    return _gateway;
  }

  public String getDestination()
  {
    return _destination;
  }

  public String getNetMask()
  {
    return _netMask;
  }

  public int getInterface()
  {
    return _interface;
  }

  public void setInterface( int iface )
  {
    _interface = iface;
  }

  public void setGateway( String gateway )
  {
    _gateway = gateway;
  }

  public void setDestination( String destination )
  {
    _destination = destination;
  }

  public void setNetMask( String netMask )
  {
    _netMask = netMask;
  }

  public int getType()
  {
    return _type;
  }

  public void setType( int type )
  {
    _type = type;
  }

  public boolean isDefault()
  {
    return _default;
  }

  public void setDefault( boolean isDefault )
  {
    _default = isDefault;
  }

  @Override
  public boolean equals( Object obj )
  {
    boolean equals = false;
    if ( obj instanceof RoutePolicy )
    {
      // Do not consider _interface and _default in equals
      RoutePolicy other = ( RoutePolicy ) obj;
      // If the other entry holds null in gateway, destination or netmask, a NullPointerException
      // results; a null in this entry only makes that comparison false.
      if ( ( other._type == _type ) && other._gateway.equals( _gateway ) && other._destination.equals( _destination ) &&
           other._netMask.equals( _netMask ))
      {
        equals = true;
      }
    }
    return equals;
  }

  @Override
  public int hashCode()
  {
    // Only the fields compared in equals are hashed
    return Objects.hash(
        _gateway,
        _destination,
        _netMask,
        _type
    );
  }

  @Override
  public String toString()
  {
    return toString( true );
  }

  /**
   * Columns are padded with rightPad to widths 18 (destination), 18 (gateway, or * when empty), 16
   * (netmask), 6 (type) and 11 (interface). With assumeOriginalSpacings false, only one of gateway
   * and interface appears: the gateway when set, otherwise the interface.
   */
  public String toString( boolean assumeOriginalSpacings )
  {
    StringBuilder sb = new StringBuilder();

    sb.append( StringUtils.rightPad( getDestination(), 18 ) );

    String gateway = getGateway();
    if( assumeOriginalSpacings ||  !StringUtils.isEmpty( gateway ) )
      sb.append( StringUtils.rightPad(
        (StringUtils.isEmpty( gateway )? "*" : gateway), 18 ));

    sb.append( StringUtils.rightPad( getNetMask(), 16 ));
    sb.append( StringUtils.rightPad( typeToString( getType() ), 6 ));
    if( assumeOriginalSpacings || StringUtils.isEmpty( gateway ) )
      sb.append( StringUtils.rightPad( ifaceToString( getInterface() ), 11 ));

    return sb.toString();
  }

  public String typeToString( int type )
  {
    return ( type == NET_ROUTE ? "NET" : "HOST" );
  }

  public static String ifaceToString( int iface )
  {
    switch ( iface )
    {
      case WAN:
        return WAN_STRING;
      case LAN:
        return LAN_STRING;
      case MGMT:
        return MGMT_STRING;
      case LO:
        return LOOPBACK_STRING;
      case FO:
        return FAILOVER_STRING;
    }
    return UNKNOWN_STRING;
  }

  @Override
  @XmlTransient
  public String getDisplayName()
  {
    return getDisplayType();
  }

  @Override
  protected void validateName( String name )
  {
    // no-op; RoutePolicy doesn't have a name
  }

  @Override
  public Map<String, String> getDisplayParameterMap()
  {
    return super.getDisplayParameterMap();
  }

  /**
   * Overridden to produce a reference name based on the Destination, NetMask, Gateway, and Interface fields
   */
  @Override
  @XmlTransient
  public String getReferenceName()
  {
    StringBuilder sb = new StringBuilder();

    sb.append( _destination );
    String netmask;
    // A netmask given as a prefix length is first converted with prefixToNetmask; any other value
    // is appended unchanged.
    if ( AddressValidator.isPrefixLength( _netMask ) )
    {
      netmask = AddressValidator.prefixToNetmask( _netMask );
    }
    else
    {
      netmask = _netMask;
    }
    sb.append( netmask );
    sb.append( _gateway );
    sb.append( _interface );

    return sb.toString();
  }

  /**
   * Checks loopback first, then the model's WAN, LAN and failover NIC or ppp0; any other name maps
   * to MGMT rather than UNKNOWN, and a null name throws NullPointerException.
   */
  public static int getInterface( String iface )
  {
    final ApplianceModel model = ApplianceDetector.getApplianceModel();
    if ( iface.equals( LOOPBACK_IFACE ) )
      return LO;
    else if ( iface.equals( model.getWan() ) )
      return WAN;
    else if ( iface.equals( model.getLan() ) )
      return LAN;
    else if ( iface.equals( model.getFailover() ) || iface.equals( FAILOVER_IFACE ) )
      return FO;
    
    return MGMT;
  }

  /**
   * Reverse of the lookup above: LO has no case, so it returns an empty string like any unknown
   * code, and FO gives the model's failover NIC only when hasFONic accepts the model, otherwise
   * ppp0.
   */
  public static String getInterface( int iface )
  {
    final ApplianceModel model = ApplianceDetector.getApplianceModel();
    switch ( iface )
    {
      case WAN:
        return model.getWan();
      case LAN:
        return model.getLan();
      case MGMT: 
        return model.getMgmt();
      case FO:
        if ( hasFONic( model ) )
        {
          return model.getFailover();
        }
        else
        {
          return FAILOVER_IFACE;
        }

      default:
        return "";
    }
  }

  /**
   * Check if the model has a FO NIC.
   * 
   * @param model ApplianceModel
   * @return True if it has a FO NIC.
   */
  public static boolean hasFONic( final ApplianceModel model )
  {
    return model.is45xRevBModel() || model.is5xModel() || model.is6xModel();
  }

  public static RoutePolicy getRoutePolicy( Route route )
  {
    RoutePolicy entry = new RoutePolicy();
    entry.setInterface( RoutePolicy.getInterface( route.getIface() ) );
    entry.setDestination( route.getDestination() );
    entry.setDefault( route.isDefaultDestination() );
    if ( ! "0.0.0.0".equals( route.getGateway() ) )
      entry.setGateway( route.getGateway() );
    entry.setNetMask( route.getMask() );
    entry.setType( route.isHostRoute() ? RoutePolicy.HOST_ROUTE : RoutePolicy.NET_ROUTE );
    return entry;
  }
  
  public static String getUserFriendlyIfaces(String str){
    return getUserFriendlyIfaces(str, true);
  }
  
  /**
   * The replacements run over the whole string in a fixed order: LAN, WAN, management, failover
   * NIC, loopback, then ppp0.
   */
  public static String getUserFriendlyIfaces(String str, boolean stripSpaces){
    ApplianceModel model = ApplianceDetector.getApplianceModel();
    String ifaceStr = replace(str, model.getLan(), LAN_STRING, stripSpaces);
    ifaceStr = replace(ifaceStr, model.getWan(), WAN_STRING, stripSpaces);
    ifaceStr = replace(ifaceStr, model.getMgmt(), MGMT_STRING, stripSpaces);
    ifaceStr = replace(ifaceStr, model.getFailover(), FAILOVER_STRING, stripSpaces);
    ifaceStr = replace(ifaceStr, LOOPBACK_IFACE, LOOPBACK_STRING, stripSpaces);
    ifaceStr = replace(ifaceStr, RoutePolicy.FAILOVER_IFACE, FAILOVER_STRING, stripSpaces);
    return ifaceStr;
  }
  
  private static String replace(String str, String pattern, String replace, boolean stripSpaces){
    replace = getReplacementString(replace,pattern,stripSpaces);
    // replaceAll treats the NIC name as a regular expression, and in the label a $ or \ has
    // special meaning.
    return str.replaceAll(pattern, replace);
  }
  
  /**
   * With stripSpaces, a label shorter than the NIC name is right-padded to that name's length and
   * any other label goes to abbreviate with that length, so the text keeps its column widths; for
   * example, a four-character NIC name and a three-character label give the label plus one space.
   */
  private static String getReplacementString(String replace, String pattern, boolean stripSpaces){
    int replaceLength = replace.length();
    int patternLength = pattern.length();
    
    String toReturn = replace;
    if(stripSpaces){ 
      if(replaceLength < patternLength){ 
          toReturn = StringUtils.rightPad(replace, patternLength);
      }else{
          toReturn = StringUtils.abbreviate(patternLength, replace);
      }
    }
    return toReturn;
  }

  @Override
  public RoutePolicy clone()
  {
    return ( RoutePolicy ) super.clone();
  }
}
