package com.ralreza.server.process.wsdl;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.util.DeepObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.namespace.QName;

@ManagedOperation
public class RuntimeOperation 
implements Cloneable
{
	private static Map<Integer,Map<QName,List<RuntimeOperationData>>> _runtimeMap= new Hashtable<Integer,Map<QName,List<RuntimeOperationData>>>();
	static final int CONFLICT= 0;
	static final int OVERLOADED= 1;
	static final int NEW= 2;	
	private QName _qName;
	private List<String> _lsParams;
	private boolean _isRpc;  //isRpc  - if true, the operation is from an Rpc Message
					    //          - if false, the operation is from a Doc Message
	
	public RuntimeOperation()
	{
		// This list is immutable, and the QName stays null until set.
		_lsParams= Collections.emptyList();
	}
	
	public RuntimeOperation( QName qName, List<String> lsParams, boolean isRpc )
	{
		_qName= qName;
		_isRpc= isRpc;
		if ( lsParams == null )
			_lsParams= new ArrayList<String>();
		else
			_lsParams= lsParams;
	}
	
	public RuntimeOperation( QName qName, List<String> lsParams )
	{
		_qName= qName;
		_isRpc= false;
		if ( lsParams == null )
			_lsParams= new ArrayList<String>();
		else
			_lsParams= lsParams;
	}
	
	public QName getQName() 
	{
		return _qName;
	}

	public void setQName( QName qName ) 
	{
		_qName = qName;
	}

	public List<String> getParams()
	{
		return _lsParams;
	}
	
	public void setParams( List<String> lsParams )
	{
		_lsParams= lsParams;
	}
	
	public boolean isRpc()
	{
		return _isRpc;
	}
	
	public void setRpc( boolean isRpc )
	{
		_isRpc= isRpc;
	}
	
	/**
	 * qNameOpMap: Map containing operations with their QName as the key 
	 * and their location in the node tree as the data.
	 * 		key: QName of an operation found in node_id's WSDL 
	 * 		data: the RuntimeOperations with the node id of their operation
	 * 
	 * Operation:
	 * 		0 : conflict with an existing element
	 *  	1 : overloaded
	 * 		2 : new element in the qNameOpMap
	 */
	public static int compareWithExisting( Node currNode, RuntimeOperation rtOp )
	{
		// Search the qNameOpMap of the current node
		Map<QName,List<RuntimeOperationData>> qNameOpMap= _runtimeMap.get(currNode.getId());
		return compareWithExisting( qNameOpMap, rtOp );
	}
	
	public static int compareWithExisting( Map<QName,List<RuntimeOperationData>> qNameOpMap, RuntimeOperation rtOp )
	{
		int action= NEW;
		if ( qNameOpMap != null )   //Nothing found --> NEW
		{
			List<RuntimeOperationData> lsRtOpData= qNameOpMap.get(rtOp.getQName());
			if ( lsRtOpData != null ) //Nothing found --> NEW
			{
				// Compare with existing qNameOpMap elements
				for (RuntimeOperationData rtOpData : lsRtOpData)
				{
					// A conflict with any entry stored under this QName ends the search.
					// Otherwise the result is the comparison with the last entry.
					action= compareRuntimeOperations( rtOpData.getRuntimeOperation(), rtOp );
					if ( action == CONFLICT )
						break;
				}
			}
		}
		return action;
    }

	/**
	 * Returns NEW for a different QName. With the same QName it returns OVERLOADED only when both
	 * are RPC and their parameter lists differ, for example a(x) against a(x,y). Everything else,
	 * including any non-RPC side, is CONFLICT.
	 */
	private static int compareRuntimeOperations( RuntimeOperation existingRtOp, RuntimeOperation rtOp )
	{
		if ( rtOp.getQName().equals(existingRtOp.getQName()) )
		{
			//qNames match: is it RPC?
			if ( rtOp.isRpc()&& existingRtOp.isRpc() )
			{
				//Are the params different?
				if ( !(rtOp.getParams().equals(existingRtOp.getParams())) )
					return OVERLOADED;
			}
		}
		else //Not the same qName
		{
			return NEW;  
		}
		// CONFLICT
		return CONFLICT;
	}
	
	public static void updateRuntimeMap( Node operationNode, Node messageNode, Node currentNode )
	{		
		// Any non-message node makes this cast throw. Only message type 0 is recorded.
		FSMessageNode msgNode= (FSMessageNode) currentNode;
		if ( (msgNode==null) || (msgNode.getMessageType() != 0) )
			return;
		
		RuntimeOperation rtOp= msgNode.getRuntimeOperation();
		if ( rtOp == null )
			return;
		
		// The outer key is the operation node's id. Each entry stores the message node's id.
		Map<QName,List<RuntimeOperationData>> currQNameOpMap= _runtimeMap.computeIfAbsent(operationNode.getId(), k -> new Hashtable<QName,List<RuntimeOperationData>>());
		updateQNameOpMap( currQNameOpMap, messageNode, rtOp );
	}
	
	public static void updateQNameOpMap( Map<QName,List<RuntimeOperationData>> qNameOpMap, Node nodeId, RuntimeOperation rtOp )
	{
		List<RuntimeOperationData> lsRtOpData= qNameOpMap.computeIfAbsent(rtOp.getQName(), k -> new ArrayList<RuntimeOperationData>());
		// Nothing is checked for duplicates, so a second call adds a second entry.
		lsRtOpData.add( new RuntimeOperationData(rtOp,nodeId.getId()) );
	}

	/**
	 * This method looks for an existing RuntimeOperation.
	 *  
	 *  opNode - The node containing the reference to qNameOpMap
	 *  rtOp   - The RuntimeOperation to look for
	 *  
	 *  Returns:  The matching FSOperationNode or null
	 */
	public static FSOperationNode lookupRuntimeOpNode( Node opNode, RuntimeOperation rtOp )
	{
		Integer opNodeId= null;
		QName qName= rtOp.getQName();
		
		Map<QName, List<RuntimeOperationData>> qNameOpMap= _runtimeMap.get(opNode.getId());
		if ( qNameOpMap == null )
			return null;

		List<RuntimeOperationData> lsRtOpData= qNameOpMap.get(qName);
		if (lsRtOpData == null )
			return null;
		
		for (RuntimeOperationData rtOpData : lsRtOpData)
		{
			//The List contains the RuntimeOperation and its matching operation node
			RuntimeOperation existingRtOp= rtOpData.getRuntimeOperation();
			Integer existingOpNodeId= rtOpData.getOpNodeId();
			// The first non-RPC entry matches on QName alone. RPC entries must also match
			// equals(), that is, the same parameters in the same order.
			if ( !existingRtOp.isRpc() )
			{
				opNodeId= existingOpNodeId;
				break;
			}
			//The RPC Message matches: stop looking
			if ( rtOp.equals(existingRtOp) )
			{
				opNodeId= existingOpNodeId;
				break;
			}
		}
		
		if ( opNodeId == null )
			return null;
		else
		{
			// Matching RuntimeOperation found
			int nbrBindingNodes= 0;
			int nbrInvokeNodes= 0;
			Node node= NamespaceManager.getInstance().findNode( opNodeId, false, false );
			// A stored id that no longer resolves to an FSOperationNode gives null, the same as no
			// match.
			if ( !(node instanceof FSOperationNode) )
				return null;
			
			return (FSOperationNode) node;
		}
	}
	
	/**
	 * This method only removes entries from qNameOpMap.
	 * There is no object wrapper around the qNameOpMap.
	 * 
	 */
	public static void removeQNameOpMap( Node currNode, Node opNode )
	{
	  FSMessageNode msgNode= (opNode!=null) ? (FSMessageNode) opNode : null;
	  if ( (msgNode==null) || (msgNode.getMessageType() != 0) )
	    return;
	  
		Map<QName,List<RuntimeOperationData>> qNameOpMap= _runtimeMap.get(currNode.getId());
		if ( qNameOpMap == null )
			return;
		
		RuntimeOperation msgRtOp= msgNode.getRuntimeOperation();
		if (msgRtOp != null)
		{
	    List<RuntimeOperationData> lsRtOpData= qNameOpMap.get(msgRtOp.getQName());
	    if (lsRtOpData != null )
	    {
				ListIterator<RuntimeOperationData> it= lsRtOpData.listIterator();
				while( it.hasNext() )
				{
					RuntimeOperationData rtOpData= it.next();
					RuntimeOperation existingRtOp= rtOpData.getRuntimeOperation();
					if ( existingRtOp!=null && msgRtOp.equals(existingRtOp) )
					{
						// Only the first equal entry is removed. An emptied list stays in the map
						// under its QName.
						it.remove();
						break;
					}
				}
	    }
		}
	}
	
	public static void clearRuntimeMap()
	{
	  _runtimeMap.clear();
	}
	
	@Override
	public boolean equals( Object other )
	{
	    if ( this == other )
	    {
	        return true;
	    }
	    if ( !(other instanceof RuntimeOperation ) )
	    {
	        return false;
	    }
		RuntimeOperation runtimeOp= (RuntimeOperation)other;
		List<String> lsParams= getParams();
		List<String> lsParamsOther= runtimeOp.getParams();
		// isRpc is not compared, so an RPC and a document operation with the same QName and
		// parameters are equal.
		if ( !( DeepObjects.deepEquals( getQName(), runtimeOp.getQName() ) ) )
		{
			return false;
		}
		if ( lsParams.size() != lsParamsOther.size() )
		{
			return false;
		}
		for ( int i= 0; i < lsParams.size(); ++i )
		{
			if ( !(lsParams.get(i).equals(lsParamsOther.get(i))) )
			{
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// This agrees with equals(), since equal objects share the local part and parameters. For
		// example, getUser with params [id, name] hashes "getUser:id:name". The namespace and
		// isRpc are left out.
		return this.toString().hashCode();
	}
	
	@Override
	public String toString()
	{
		// This needs a non-null QName, which the no-argument constructor does not set. A null
		// parameter list from setParams also fails here and in equals().
		StringBuilder rtOpNm= new StringBuilder( _qName.getLocalPart() );
		for (String param : _lsParams)
			rtOpNm.append(":").append(param);
		return rtOpNm.toString();
	}

	final static class RuntimeOperationData
	{
		private final RuntimeOperation _rtOp;
		private final Integer _opNodeId;
		
		private RuntimeOperationData( RuntimeOperation rtOp, Integer opNodeId )
		{
			_rtOp= rtOp;
			_opNodeId= opNodeId;
		}

		public RuntimeOperation getRuntimeOperation()
		{
			return _rtOp;
		}

		public Integer getOpNodeId()
		{
			return _opNodeId;
		}
		
	}

	@Override
	public RuntimeOperation clone()
	{
		try
		{
			// This is a shallow copy, so the clone shares the QName and the parameter list.
			return (RuntimeOperation) super.clone();
		}
		catch ( CloneNotSupportedException shouldntHappen )
		{
			throw new UnsupportedOperationException(shouldntHappen.getMessage());
		}
	}
}
