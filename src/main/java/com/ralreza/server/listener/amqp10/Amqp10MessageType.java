/*
 * Message body kinds for AMQP 1.0, each with a fixed numeric id; toString looks up a localized
 * label by that id.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

public enum Amqp10MessageType implements IdentifiableEnum<Amqp10MessageType>
{
   ANY(0),
   TEXT(1),
   BINARY(2),
   MAP(3),
   LIST(4),
   SEQUENCE(5),
   OBJECT(6),
   DECLARE(7);

   private final int _id;

   private Amqp10MessageType(int id)
   {
      _id = id;
   }

   @Override
   public int getId()
   {
      return _id;
   }

   /**
    * Turns the id into a single bit so that several types fit in one int mask: TEXT is 1 << 1 = 2
    * and MAP is 1 << 3 = 8.
    */
   public int getBitMask()
   {
      return 1 << _id;
   }

   @Override
   public String toString()
   {
      return ResourceBundleWrapper.LOGGING.getString("AMQP10_MESSAGE_TYPE", _id);
   }
}
