/*
 * Value object that names one web-service operation by port type, operation name and message name,
 * usable as a map key because equality and hashing cover all three fields. It is built either from
 * the three values directly or from an operation node, where the port type comes from the node's
 * virtual directory namespace and element and the message name comes from the node's first message
 * of type 0, both looked up through the shared NamespaceManager.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.util.DeepObjects;

import javax.xml.namespace.QName;

/**
 * This class uniquely identifies a single WS Operation.
 */
public final class OperationIdentity
{
   private final QName portType;
   private final String operationName;
   private final String messageName;
   
   /**
    * Both lookups turn an unbound node into IllegalArgumentException. The node needs at least one
    * message of type 0, because the first array entry is read without a length check.
    */
   public OperationIdentity(FSOperationNode node)
   {
      NamespaceManager nsm = NamespaceManager.getInstance();
      FSVirtualDirectoryNode virtualDirNode = null;
      try
      {
         virtualDirNode = nsm.getFSVirtualDirectoryNode(node.getId());
      }
      catch (UnboundNodeException e)
      {
         throw new IllegalArgumentException(e);
      }
      // The port type QName is built from these two values further down, so a changed namespace or
      // element gives a different identity.
      String namespace = virtualDirNode.getNamespace();
      String element = virtualDirNode.getElement();
      FSMessageNode[] messageNodes = null;
      try
      {
         messageNodes = nsm.getMessagesOfType(node, 0);
      }
      catch (UnboundNodeException e)
      {
         throw new IllegalArgumentException(e);
      }
      portType = new QName(namespace, element);
      operationName = node.getDisplayName();
      messageName = messageNodes[0].getDisplayName();
   }
      
   /**
    * Rejecting null parts here lets hashCode call each field's hashCode without null checks.
    */
   public OperationIdentity(QName portType, String operationName, String messageName)
   {
      if (portType == null)
         throw new NullPointerException();
      if (operationName == null)
         throw new NullPointerException();
      if (messageName == null)
         throw new NullPointerException();
      this.portType = portType;
      this.operationName = operationName;
      this.messageName = messageName;
   }
   
   public QName getPortType()
   {
      return portType;
   }
   
   public String getOperationName()
   {
      return operationName;
   }
   
   public String getMessageName()
   {
      return messageName;
   }
   
   /**
    * Combines the same three fields that equals compares, so equal identities always hash alike.
    */
   public final int hashCode()
   {
      return DeepObjects.hashAll(portType.hashCode(),
                                 operationName.hashCode(),
                                 messageName.hashCode());
   }
   
   public final boolean equals(Object o)
   {
      if (o instanceof OperationIdentity)
      {
         OperationIdentity other = (OperationIdentity)o;
         return DeepObjects.deepEquals(portType, other.portType) &&
                DeepObjects.deepEquals(operationName, other.operationName) &&
                DeepObjects.deepEquals(messageName, other.messageName);
      }
      return false;
   }
   
   public final String toString()
   {
      return this.getClass().getSimpleName()
                + ": " + ", Port Type Name: " + portType
                + ", Operation Name: " + operationName
                + ", Message Name: " + messageName;
   }
}
