package com.ralreza.server.listener.jms;

import com.ralreza.util.EnumUtils;
import com.ralreza.util.IdentifiableEnum;

/** Supported JMS message types.
 */

public enum JmsMessageType implements IdentifiableEnum<JmsMessageType>
{
  /**
   * Javax.jms.StreamMessage
   */
  STREAM(0),

  /**
   * Javax.jms.MapMessage
   */
  MAP(1),

  /**
   * Javax.jms.TextMessage
   */
  TEXT(2),

  /**
   * Javax.jms.ObjectMessage
   */
  OBJECT(3),

  /**
   * Javax.jms.BytesMessage
   */
  BYTES(4),

  /**
   * All message types
   */
  ALL(255);

  /**
   * Stable identifier used by getById(). ALL uses 255, so ids cannot be derived from ordinal().
   */
  private final int _id;

  private JmsMessageType(int id)
  {
    _id = id;
  }

  @Override
  public final int getId()
  {
    return _id;
  }

  /**
   * Retrieves the enum entry for the given identifier.
   *
   * @param id the identifier
   * @return the entry
   */
  public final static JmsMessageType getById(final int id)
  {
    // Lookup goes by id, not by ordinal.
    return EnumUtils.findById(JmsMessageType.class, id);
  }
}
