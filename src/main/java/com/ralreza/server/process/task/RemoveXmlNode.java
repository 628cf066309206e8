package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.XmlUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Processing Task that removes XML nodes from the DataFunnel.
 */
@TaskLink(url = RemoveXmlNode.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/removeXMLNode.png")
public class RemoveXmlNode extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskRemoveXmlNode.do?taskListReferenceName=%s&index=%s";

	/** The XML paths whose nodes will be removed from within the data stream. 
       @serial
    */
    private XPath[]   _paths;
		/** XPath selectors to select against.
		 */
	    private String[]   _xpaths;
		/** Namespace maps, one per XPath statement.
		 */
	    private Map<String, String> []  _namespaces;

	/**
	 * Creates a new instance.
	 *
	 */
	public RemoveXmlNode() {
		// Starting from an empty array means the constructors never leave _paths null.
		this(new XPath[0]);
	}

	/**
	 * Creates a new instance for the given paths.
	 *
	 * @param paths The XPaths
	 */
	public RemoveXmlNode(final XPath[] paths) {
		setXPaths(paths);
	}

	/**
	 * Returns the paths.
	 *
	 * @return The XPath entries.
	 */
	public XPath[] getXPaths() {
		return _paths;
	}

	/**
	 * Sets the XPath instances.
	 * @param paths The XPath instances.
	 */
	public void setXPaths(final XPath[] paths) {
		// Null is ignored and the previous arrays are kept. Otherwise the three arrays are rebuilt
		// in parallel, indexed like paths.
		if (paths != null) {
			_paths = paths;
			_xpaths = new String[paths.length];
			_namespaces = new Map[paths.length];
			for(int i = 0; i < paths.length; ++i) {
				final XPath val = paths[i];
				_xpaths[i] = val.getXPath();
				_namespaces[i] = val.getNamespaces();
			}
		}
	}

	/**
	 * The internal array is returned, not a copy.
	 */
	public String[] getXPathsArray() {
		return _xpaths;
	}

	public Map<String,String>[] getNamespacesArray() {
		return _namespaces;
	}

	/** {@inheritDoc} */
	@Override
	public final Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();

		map.put(LOGGING.getString("TASK_ON_ERROR"), //$NON-NLS-1$
				LOGGING.getString("TASK_ON_ERROR_CHOICE", getOnError())); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_REMOVE_XMLNODE_ELEMENTS"), ""); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i=0; i<_paths.length; ++i) {
		    final String prefix = (i+1) + "." + LOGGING.getString("TASK_REMOVE_XMLNODE_ELEMENT"); //$NON-NLS-1$ //$NON-NLS-2$
		    final Map<String, String> m = _paths[i].getDisplayParameterMap(prefix);
		    map.putAll(m);
		}
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public void execute(final DataFunnel df, final ProcessState state) throws ConstraintException, ProcessException {
	    Document document = null;

	    boolean modified = false;
	    final String[] xpathArray = getXPathsArray();
	    final Map<String,String> [] namespacesArray = getNamespacesArray();
	    for (int i=0; i < xpathArray.length; ++i) {
	    	// A null XPath stops the task with an error before its nodes are selected.
	    	if(xpathArray[i] == null){
	    		throw new ProcessException(LOGGING.getString("FSP_NULL_XPATH"));
	    	}

	    	// A missing namespace map is passed as null.
	    	final Map<String,String> namespaces = namespacesArray != null && i < namespacesArray.length ? namespacesArray[i] : null;

	 	    List<Node> list;
	 	    try{
	 	    	// Parsing and selection failures of any kind are wrapped as ProcessException.
	 	    	document = df.parseDocument(state);
	 	    	list = XmlUtils.selectNodes(document, xpathArray[i], namespaces);
			}catch (final Exception e){
				throw new ProcessException(e);
			}

	    	Node node;
	    	for (final Iterator<Node> it = list.iterator(); it.hasNext(); ) {
	    		node = it.next();
	    		try {
					XmlUtils.removeNode(node);
				} catch (final Exception e) {
					throw new ProcessException(e);
				}
	    		modified = true;
	    	}
	    }

	    // The document is written back only when at least one node was removed.
	    if (modified) {
	        df.setDocument(document);
	    }
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_REMOVE_XML_NODE");
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsStreaming() {
		// Node selection works on the whole parsed document, so this task cannot stream.
		return false;
	}
	/** {@inheritDoc} */
	@Override
	public RemoveXmlNode clone() {
		// Array clone is shallow: the XPath objects and namespace maps stay shared with the
		// original.
		final RemoveXmlNode clone = (RemoveXmlNode)super.clone();
		if (_paths != null) {
			clone._paths = _paths.clone();
		}
		if (_xpaths != null) {
			clone._xpaths = _xpaths.clone();
		}
		if (_namespaces != null) {
			clone._namespaces = _namespaces.clone();
		}
	    return clone;
	}
}
