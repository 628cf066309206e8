/*
 * Lists the reverse-path filter modes, each with a numeric id and a message key. A static map from
 * id to constant is filled when the class loads, and fromId looks modes up in it, returning null
 * for an id with no constant, such as 3.
 */
package com.ralreza.server.listener;

import com.ralreza.util.MessageKeyedEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum for RP filters.
 */
public enum RpFilter
    implements MessageKeyedEnum<RpFilter>
{
  NO_SOURCE_VALIDATION( 0, "NIP_NO_SOURCE_VALIDATION" ),
  STRICT_MODE( 1, "NIP_STRICT_MODE" ),
  LOOSE_MODE( 2, "NIP_LOOSE_MODE" );

  private final int _id;

  private final String _messageKey;

  /**
   * Map of filter objects indexed by filter ID
   */
  public static final Map<Integer, RpFilter> RP_FILTER_MAP = new HashMap<Integer, RpFilter>();

  static
  {
    for ( RpFilter filter : RpFilter.values() )
    {
      // Each constant is stored under its own id; the three ids are distinct, so no entry
      // overwrites another.
      RP_FILTER_MAP.put( filter.getId(), filter );
    }
  }

  RpFilter( int id, String messageKey )
  {
    _id = id;
    _messageKey = messageKey;
  }

  @Override
  public int getId()
  {
    return _id;
  }

  @Override
  public String getMessageKey()
  {
    return _messageKey;
  }

  public static RpFilter fromId( int id )
  {
    return RP_FILTER_MAP.get( id );
  }

}
