/*
 * JAXB adapter that passes each string through ManagedObjectUtil resolvers for IdpGroup: marshal
 * resolves a display name for the bound value, unmarshal resolves the XML value back to a
 * reference name.
 */
package com.ralreza.util.xml.bind;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.util.ManagedObjectUtil;

import javax.xml.bind.annotation.adapters.XmlAdapter;

@ManagedOperation
public class DisplayNameAdapter extends XmlAdapter<String, String> {
   @Override
   public String unmarshal(String v) {
      return ManagedObjectUtil.resolveReferenceName(IdpGroup.class, v);
   }

   @Override
   public String marshal(String v) {
      return ManagedObjectUtil.resolveDisplayName(IdpGroup.class, v);
   }
}
