/*
 * Where a link's credentials come from, each with a fixed id and a localized name keyed by it.
 * Amqp10LinkDescriptor reads a user policy for STATIC, the process state's access user for
 * DYNAMIC, and a Basic route key for PROPAGATE.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

public enum CredentialSource implements IdentifiableEnum<CredentialSource>
{
   STATIC(0),
   DYNAMIC(1),
   PROPAGATE(2);

   private final int _id;

   private CredentialSource(int id)
   {
      _id = id;
   }

   @Override
   public int getId()
   {
      return _id;
   }

   @Override
   public String toString()
   {
      return ResourceBundleWrapper.LOGGING.getString("AMQP10_CREDENTIAL_SOURCE", _id);
   }
}
