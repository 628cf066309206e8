/*
 * Derives an IPv4 network's address range from one address and a netmask by bit operations on
 * their 32-bit integer forms, and stores the results as dotted strings. The range and host count
 * leave out the network and broadcast addresses, except for an all-ones mask.
 */
package com.ralreza.util;

import java.net.UnknownHostException;

import com.ralreza.annotation.ManagedOperation;

/**
 * IPv4 network computed from an address and a netmask.
 */

@ManagedOperation
public class Network {
  private final String _networkAddress;
  private final String _firstAddress;
  private final String _lastAddress;
  private int _hosts;
  private final String _broadcastAddress;
  private String _netmask;

  public Network(String address4, String netmask4) {
    int address = AddressValidator.ipToInt(address4);
    int netmask = AddressValidator.ipToInt(netmask4);

    int network = address & netmask;
    int broadcast = address | ~netmask;

    int first = network + 1;
    int last = broadcast - 1;

    _hosts = last - network;

    if (network == broadcast) {
      first = network;
      last = broadcast;
      _hosts = 1;
    }

    _networkAddress = AddressValidator.intToIp(network);
    _firstAddress = AddressValidator.intToIp(first);
    _lastAddress = AddressValidator.intToIp(last);

    _broadcastAddress = AddressValidator.intToIp(broadcast);

    try {
      // If this throws, the netmask prefix stays null.
      _netmask = AddressValidator.toNetmaskPrefix(netmask4);
    }
    catch (UnknownHostException e) {
      // the netmask stays unset
    }
  }

  public final String getNetmask() {
    return _netmask;
  }

  public final String getNetworkAddress() {
    return _networkAddress;
  }

  public final String getFirstAddress() {
    return _firstAddress;
  }

  public final String getLastAddress() {
    return _lastAddress;
  }

  public final int getHosts() {
    return _hosts;
  }

  public final String getBroadcastAddress() {
    return _broadcastAddress;
  }

  public boolean isInNetwork(String addr) {
    // A host name or an IPv6 address is never inside this IPv4 network.
    if (!AddressValidator.isIpv4Address(addr)) {
      return false;
    }
    // Masking with 0xFFFFFFFFL reads each int as unsigned, so an address whose int form is
    // negative still compares above smaller addresses; both ends of the range are included.
    long value = AddressValidator.ipToInt(addr) & 0xFFFFFFFFL;
    long first = AddressValidator.ipToInt(_firstAddress) & 0xFFFFFFFFL;
    long last = AddressValidator.ipToInt(_lastAddress) & 0xFFFFFFFFL;
    return ( (value >= first) && (value <= last));
  }

  @Override
  public String toString() {
    return _firstAddress + "-" + _lastAddress;
  }

}
