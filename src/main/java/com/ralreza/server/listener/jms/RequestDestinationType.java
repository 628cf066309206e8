package com.ralreza.server.listener.jms;

import com.ralreza.util.EnumLookup;
import com.ralreza.util.MessageKeyedEnum;

/**
 * Represents the type of destination selection to be used by the JMS Proxy Listener.
 */
public enum RequestDestinationType implements MessageKeyedEnum<RequestDestinationType>
{
  /**
   * Represents a static destination.
   */
  STATIC(0, "JMS_REQUEST_DESTINATION_TYPE_STATIC"),

  /**
   * Represents a dynamic destination.
   */
  DYNAMIC(1, "JMS_REQUEST_DESTINATION_TYPE_DYNAMIC");

  /**
   * Numeric identifier of the type: 0 for STATIC, 1 for DYNAMIC.
   */
  private final int _id;

  /**
   * Resource key for the localized display name.
   */
  private final String _messageKey;

  /**
   * Returns {@code true} if this destination type is "dynamic".
   *
   * @return indicator of "dynamic" state of destination
   */
  public boolean isDynamic()
  {
    // Identity comparison is enough because enum constants are singletons.
    return DYNAMIC == this;
  }

  /**
   * Returns {@code true} if this destination type is "static".
   *
   * @return indicator of "static" state of destination
   */
  public boolean isStatic()
  {
    return STATIC == this;
  }

  private RequestDestinationType(int id, String messageKey)
  {
    _id = id;
    _messageKey = messageKey;
  }

  /**
   * Returns the localized display name of this destination type.
   *
   * @return the display name
   */
  public String getDisplayName()
  {
    // The name is looked up from the message key on every call.
    return EnumLookup.localizedName(this);
  }

  /* (non-Javadoc)
   * @see com.ralreza.util.IdentifiableEnum#getId()
   */
  @Override
  public int getId()
  {
    return _id;
  }

  /* (non-Javadoc)
   * @see com.ralreza.util.MessageKeyedEnum#getMessageKey()
   */
  @Override
  public String getMessageKey()
  {
    return _messageKey;
  }
}
