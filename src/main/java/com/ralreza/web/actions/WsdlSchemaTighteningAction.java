/*
 * Shows and saves the schema-tightening facets of one WSDL message node. execute saves first when
 * the mapping parameter is "save", then always repopulates the form. populateForm reads the
 * message node and its chain of parents. populateSchemaTightening then parses the WSDL bytes,
 * taken from the node or else its project, and builds an element tree. It flattens that tree into
 * FacetedElement rows with HTML list tags. save applies the posted facets to the parsed WSDL,
 * writes the result back to whichever node supplied the bytes, refreshes the project's IDP group
 * and persists the node.
 */
package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.BufferHolder;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.schema.FSXSDBaseElement;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.schema.FacetedElement;
import com.ralreza.server.process.schema.SchemaTightener;
import com.ralreza.server.process.schema.XsdElementTreeBuilder;
import com.ralreza.server.process.wsdl.WsdlInfo;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.WsdlSchemaTighteningForm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Manages a Struts Action designed to view and save the schema tightening
 * facets of a WSDL message.
 */
public class WsdlSchemaTighteningAction extends Action {

	private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response ) throws Exception {

		ActionErrors errors = WebUtils.getOrCreateErrors(request);

		WsdlSchemaTighteningForm wdForm = (WsdlSchemaTighteningForm) form;

		// Population runs after save on both paths, so the facet list posted to save is still on
		// the form when populateSchemaTightening copies its error flags onto the freshly built
		// list.
		if ("save".equals(mapping.getParameter()))
            save(wdForm, errors);

		populateForm(wdForm, errors);
		return WebUtils.findForward(request, mapping, errors);
	}

	/**
	 * Retrieves messageID from the WsdlSchemaTightening form and populates the
	 * form.
	 *
	 * @param form
	 * @param errors
	 */
	private void populateForm(WsdlSchemaTighteningForm form, ActionErrors errors ) {
		Integer currentNode = form.getMessageID( );
		NamespaceManager nsm = NamespaceManager.getInstance( );

		FSMessageNode fsmn = (FSMessageNode) nsm.getNodeById( currentNode, false );
		form.setMessageName( fsmn.getDisplayName() );
		// Message type codes 0, 1 and 2 become input, output and fault; any other value leaves the
		// message type unset and is only logged.
		switch ( fsmn.getMessageType() ) {
      		case 0: form.setMessageType("input");  break;
  			case 1: form.setMessageType("output"); break;
  			case 2: form.setMessageType("fault");  break;

  			// this should never be the case, otherwise how did we make it this far???
            default: AUDIT_LOG.finer("Unknown message type: " + fsmn.getMessageType());
		}

		// The chain is message, then operation, then port, then service; if a parent lookup
		// throws, the fields set before it keep their values and the later ones stay unset.
		try {
			//TODO: This code assumes that the parent of the parent of the inbound
			// message will be the same service.
			Node nsmnParent = nsm.getParent( fsmn );
            form.setOperationName( nsmnParent.getDisplayName( ) );
			form.setOperationID( nsmnParent.getId( ) );

			Node gpn = nsm.getParent( nsmnParent );
			form.setPortName( gpn.getDisplayName( ) );
			form.setPortID( gpn.getId( ) );

			form.setServiceName( nsm.getParent( gpn ).getDisplayName( ) );
		} catch ( UnboundNodeException unbound ) {
			AUDIT_LOG.finer("Error finding parent(s) of message node", unbound);
		}

		form.setValidateBody( fsmn.isBodyValidation() );
		populateSchemaTightening( form, fsmn, errors );
	}

	/**
	 * Collects the schema copies of every WSDL in the parsed content into one list and builds the
	 * element tree from them, given the body element name and the header element names.
	 */
	private XsdElementTreeBuilder extractSchemaConstraintData
		(	byte[] content,
			QName messageBodyElement,
			QName[] headerElements	)
	throws Exception
		{
		WsdlInfo[] wsdlInfoList = WsdlInfo.parse( content );

        LinkedList xsds = new LinkedList();

		for ( WsdlInfo info : wsdlInfoList ) {
			 Collection docs = info.getSchemaCopies().values();
            xsds.addAll(docs);
        }
        
        return new XsdElementTreeBuilder( messageBodyElement, headerElements, xsds);
	}

	private void populateSchemaTightening(WsdlSchemaTighteningForm form, FSMessageNode node, ActionErrors errors ) {
		try {
			QName bodyElement = node.getQName();
			QName[] headers = node.getHeaders();

			NamespaceManager nsm = NamespaceManager.getInstance( );
 			FSWsdlProjectNode parent = (FSWsdlProjectNode) nsm.getProjectOf( node );

			// The message node's own buffer is preferred and the project's is the fallback, the
			// same choice save makes, so the page shows the document save will change.
			byte[] plain = NodeTypes.getPlainBuffer( node	);

 			if (plain == null) {
				plain = NodeTypes.getPlainBuffer( parent );
 			}

 			XsdElementTreeBuilder builder = this.extractSchemaConstraintData(plain, bodyElement, headers	);
	        FSXSDBaseElement messageNode = this.findBaseElement( bodyElement, builder );

	        ArrayList<FacetedElement> xmlSchemaFacetData = null;

	        // If the body element is not a direct child of the tree root, the list is empty, no
	        // error is added and no validation flags are carried over.
	        if ( messageNode == null ) {
	        	xmlSchemaFacetData = new ArrayList<FacetedElement>( 0 );
	        	form.setFacetedElements( xmlSchemaFacetData );
	        }
            else {
    			xmlSchemaFacetData = new ArrayList<FacetedElement>( );

                // The stack holds one list of unvisited siblings per open tree level, which gives
                // a depth-first pre-order walk. Each pass removes the head of the top list, and
                // first means the next element starts a new nested <ul>.
                Stack<LinkedList<FSXSDBaseElement>> astack = new Stack<LinkedList<FSXSDBaseElement>>( );
                LinkedList<FSXSDBaseElement> topLevel = new LinkedList<FSXSDBaseElement>( );
                topLevel.add( messageNode );
                astack.push( topLevel );

                boolean first = true;
                while ( !astack.empty() ) {
                	// this is our pre and post tags
                    String pretag = "";
                    String posttag = "";

                    LinkedList<FSXSDBaseElement> ll = astack.peek();
                    FSXSDBaseElement xsde = (FSXSDBaseElement) ll.removeFirst();

                    if ( first ) {
                        first = false;
                        pretag += "<ul>";
                    }
                    pretag += "<li>";

                    // The children are copied into a new list so that removeFirst during the walk
                    // leaves the element's own child list intact. This element's <li> is left open
                    // and is closed after its last descendant.
                    if ( xsde.hasChildren( ) ) {
                        List<FSXSDBaseElement> copy = xsde.getChildren( );
                        LinkedList<FSXSDBaseElement> ll2copy = new LinkedList<FSXSDBaseElement>();
                        ll2copy.addAll( copy );
                        astack.push( ll2copy );
                        first = true;
                    }

                    // A leaf closes its own <li>. Then, for each sibling list that is now used up,
                    // it adds "</ul></li>" and pops that list. When the stack empties it appends a
                    // final "</ul>" and stops. For example, a leaf that is the last child of the
                    // last child adds two closings.
                    if ( !first ) {
                        posttag += "</li>";
                        ll = astack.peek();
                        while ( ll.isEmpty() ) {
                            posttag += "</ul></li>";
                            astack.pop( );
                            if ( astack.empty( ) ) {
                                posttag += "</ul>";
                                break;
                            }
                            ll = astack.peek( );
                        }
                    }

                    String name = xsde.getElementName().getLocalPart();
                    FacetedElement facets = new FacetedElement( );
                    facets.setName( name );
                    facets.setFullyQualifiedXpath( FSXSDUtils.getFullPath( xsde ));

                    facets.setAllowedFacets( FSXSDUtils.getClosestFacets( xsde ));

	                // A null facet map is treated as empty. Facets whose names are in the
	                // element's fixed set are shown but disabled.
	                Map<String, String> existingFacets = xsde.getFacets( );
	                if ( existingFacets == null ) {
	                	existingFacets = new HashMap<String, String>( );
	                }

	                Set fixedFacets = xsde.getFixedFacetNames();
	                facets.setPreTags( pretag );
	                facets.setPostTags( posttag );
	                for ( String key: existingFacets.keySet( ) ) {
	                	facets.setFacet( key, existingFacets.get(key));

	                	if ( fixedFacets.contains(key)) {
	                		facets.setDisabledFacet( key, true  );
	                	}
	                }
                    xmlSchemaFacetData.add( facets );
                }

            	// save our validation errors
    			transferValidationError( form.getFacetedElements(), xmlSchemaFacetData );
                form.setFacetedElements( xmlSchemaFacetData );
            }
  		} catch (Throwable fe ) {
  			AUDIT_LOG.fine("FSXSD_SCHEMA_ERROR", fe);

			errors.add( ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage( "wsdlSchemaTightening.schemaError" ));
			form.setFacetedElements( new ArrayList<FacetedElement>( 0 ));
  		}
	}

	/**
	 * Marks each new entry whose fully qualified XPath matches an old entry flagged with a
	 * validation error. Old entries with no XPath are skipped, and one old entry can mark several
	 * new entries with the same XPath.
	 */
	private void transferValidationError(List<FacetedElement> oldList, ArrayList<FacetedElement> newList )
	{
		if (oldList != null )
		{
			for ( FacetedElement fe : oldList )
			{
				if ( fe.getValidationError() )
				{
					String xpath = fe.getFullyQualifiedXpath();
					if ( xpath != null )
					{
						for ( FacetedElement newFe : newList )
						{
							if ( xpath.equals( newFe.getFullyQualifiedXpath() ))
							{
								newFe.setValidationError(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only the direct children of the tree root are searched. The first child whose QName equals
	 * the message element is returned, or null if none matches.
	 */
	private FSXSDBaseElement findBaseElement( QName messageElement, XsdElementTreeBuilder builder )
	{
		for ( FSXSDBaseElement sdbe : builder.getRootElement().getChildren() )
        {
        	if ( sdbe.getElementName().equals( messageElement ))
        	{
        		return sdbe;
        	}
        }
		return null;
	}

    /**
     * applies the facets posted on the form to the schema of the message
     * and stores the tightened schema
     */
    private void save(WsdlSchemaTighteningForm form, ActionErrors errors ) {
        // save works on a copy of the node from NamespaceManager, and persistNode is what stores
        // the changed copy.
        FSMessageNode node = (FSMessageNode) NamespaceManager.getNodeCopy(form.getMessageID(), false);
        try
        {
	        QName bodyElement = node.getQName();
			QName[] headers = node.getHeaders();

			NamespaceManager nsm = NamespaceManager.getInstance( );
 			FSWsdlProjectNode parent = (FSWsdlProjectNode) nsm.getProjectOf( node );

			byte[] buffer = null;
			BufferHolder holder = null;

			// holder records which node supplied the plain buffer, so the tightened WSDL is
			// written back to the same node it was read from.
			if ( ( buffer = NodeTypes.getPlainBuffer( node )) != null )
			{
				holder = node;
			 }
			else
			{
				holder = parent;
				buffer = NodeTypes.getPlainBuffer( parent );
			}

			WsdlInfo[] wsdlInfoList = WsdlInfo.parse( buffer );
			// SchemaTightener adds facet problems to errors, and its output is stored as the
			// compressed buffer whether or not errors were added.
			NodeTypes.setCompressedBuffer( holder, SchemaTightener.tighten(wsdlInfoList, bodyElement, headers, form.getFacetedElements(), errors));

			// The IDP group update and the persist each have their own try block, so a failure in
			// the update still lets the node be persisted, and both failures are reported.
			try
			{
				nsm.updateWsdlIdpGroup( parent, true );
			}
			catch ( Exception e )
			{
				WebUtils.addError(errors, e );
			}

			try
			{
	            nsm.persistNode( node );
            }
            catch ( Exception e )
            {
				WebUtils.addError(errors, e );
            }
         }
        catch ( Throwable t )
		{
  			// Any other failure is logged, reported with a single generic save error and clears
  			// the facet list, so the later population has no validation flags to carry over.
  			AUDIT_LOG.fine("FSXSD_SAVE_ERROR", t);
			errors.add( ActionErrors.GLOBAL_MESSAGE,
					new ActionMessage( "wsdlSchemaTightening.saveError" ));
			form.setFacetedElements( new ArrayList<FacetedElement>( 0 ));
		}
     }
}
