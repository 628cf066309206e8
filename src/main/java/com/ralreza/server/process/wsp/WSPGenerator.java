package com.ralreza.server.process.wsp;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Identity;
import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.Saml;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.process.task.WSSecurity;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Builds a WS-Policy element from a list of AbstractTasks that comprise
 * the TaskList.
 */
public final class WSPGenerator {

    private static final boolean enabled = true; 
    
    private final String wsPolicyNamespace = "http://www.w3.org/ns/ws-policy";
    private final String wssNamespace = WspNames.WSS_NAMESPACE;
    private final Document document;

    /**
     * Constructor.
     *
     * @param document The document used to create the elements.
     */
    WSPGenerator(Document document) {
        // All elements are created by this document, so they can only be appended into it unless
        // they are imported first.
        this.document = document;
    }

    /**
     * Creates a WS-Policy for a task list.
     *
     * @param document The document used to create the elements.
     */
    public static WSPolicy generateForList(TaskList entity, Document document, OperationType type) {
        WSPGenerator generator = new WSPGenerator(document);
        return generator.policyForList(entity, type);
    }

    /**
     * Creates a WS-Policy for a task list group.
     *
     * @param document The document used to create the elements.
     */
    public static WSPolicy generateForGroup(TaskListGroup entity, Document document, OperationType type) {
        WSPGenerator generator = new WSPGenerator(document);
        return generator.policyForGroup(entity, type);
    }

    /**
     * Builds the WS-Policy for a single task list.
     */
    private WSPolicy policyForList(TaskList entity, OperationType type) {
        WSPolicy policy = new WSPolicy();

        // Create the <wsp:Policy automatically with namespaces
        Element topElement = createPolicyElement(true);

        // Create the wsp:ExactlyOne element
        Element exactlyOneElement =
                document.createElementNS(wsPolicyNamespace, WspNames.EXACTLY_ONE);
        policy.setPolicyElement(topElement);
        topElement.appendChild(exactlyOneElement);

        // With a null entity the result is wsp:Policy/wsp:ExactlyOne with no alternatives and no
        // id.
        if (entity != null) {
            
            // Replace spaces in the reference name used as wsu:Id
            String refName = entity.getReferenceName();
            // The reference name becomes the wsu:Id, and an ID value cannot hold spaces, so each
            // single space becomes an underscore ("Order List" gives "Order_List"). The pattern
            // matches only a plain space, so tabs and other whitespace stay as they are. A null
            // reference name would throw here.
            refName = refName.replaceAll(" ", "_");
            
            // Use the name as the policy id
            policy.setId(refName);
            // This is set as a plain prefixed attribute. The wsu prefix resolves only because
            // createPolicyElement(true) declared xmlns:wsu on this same element.
            topElement.setAttribute("wsu:Id", refName);

            // Create the wsp:All tag
            Element allElement = document.createElementNS(wsPolicyNamespace, WspNames.ALL);

            // Append the tasks to the wsp:All element
            appendTasks(entity, allElement, type);

            // Append the wsp:All element to the policy but only if
            // it has some children attached.
            if (allElement.hasChildNodes()) {
                // An empty wsp:All is left out, so a list with no matching tasks yields an
                // ExactlyOne with no alternatives.
                exactlyOneElement.appendChild(allElement);
            }
        }

        return policy;
    }

    /**
     * Builds the WS-Policy for a task list group.
     */
    private WSPolicy policyForGroup(TaskListGroup entity, OperationType type) {
        WSPolicy policy = new WSPolicy();

        // Create the <wsp:Policy automatically with namespaces
        Element topElement = createPolicyElement(true);

        // Create the wsp:ExactlyOne element
        Element exactlyOneElement =
                document.createElementNS(wsPolicyNamespace, WspNames.EXACTLY_ONE);
        policy.setPolicyElement(topElement);
        topElement.appendChild(exactlyOneElement);

        if (entity != null) {
            
            // Replace spaces in the reference name used as wsu:Id
            String refName = entity.getReferenceName();
            refName = refName.replaceAll(" ", "_");
            
            // Use the name as the policy id
            policy.setId(refName);
            topElement.setAttribute("wsu:Id", refName);

            // Get the pseudo group for this entity and start appending the wsp:All elements
            // for each TaskList
            PseudoTaskListGroup[] pseudoGroup = entity.getPseudoTaskListGroup();
            TaskListManager tlm = TaskListManager.getInstance();
            // Every task list in the group, including nested ones, becomes a separate wsp:All
            // alternative under the one ExactlyOne.
            appendGroups(type, exactlyOneElement, tlm, pseudoGroup);
        }

        return policy;
    }

    /**
     * Appends a wsp:All element for each task list of the groups, recursing into child groups.
     */
    private void appendGroups(OperationType type, Element exactlyOneElement, TaskListManager tlm, PseudoTaskListGroup[] pseudoGroup) {
        int i;
        
        for (i = 0; i < pseudoGroup.length; i++) {
            // For each task list add a wsp:All element and allocate the
            // security tags that are attached to the tasks
            
            // Create the wsp:All element
            final PseudoTaskListGroup pseudoTaskListGroup = pseudoGroup[i];
            // appendTasks dereferences the list, so every referenced name must resolve to a task
            // list.
            TaskList list = tlm.getTaskList(pseudoTaskListGroup.getTaskListReferenceName());
            Element allElement = document.createElementNS(wsPolicyNamespace, WspNames.ALL);

            // Append the tasks to the wsp:All element
            appendTasks(list, allElement, type);

            // Append the wsp:All element to the policy but only if
            // it has some children attached.
            if (allElement.hasChildNodes()) {
                exactlyOneElement.appendChild(allElement);
            }
            
            // If this entity has children then process those now
            List children = pseudoTaskListGroup.getTaskListReferenceNames();
            int max = children.size();
            // Descendants are flattened into the same ExactlyOne in depth-first order, each parent
            // before its children. Recursion stops only at groups without children, so the child
            // structure must not form a cycle.
            if (max > 0) {
                // Recursive call
                PseudoTaskListGroup[] newPseudoGroup = new PseudoTaskListGroup[max];
                // The array is sized to the list, so toArray fills it in place. Any element that
                // is not a PseudoTaskListGroup throws ArrayStoreException.
                children.toArray(newPseudoGroup);
                appendGroups(type, exactlyOneElement, tlm, newPseudoGroup);
            }
        }
    }

    /**
     * Appends the tasks.
     */
    private void appendTasks(TaskList entity, Element allElement, OperationType type) {
        Iterator tasks = entity.getTasks().iterator();
        while (tasks.hasNext()) {
            AbstractTask task = (AbstractTask) tasks.next();
            
            Element element = buildTask(task, type);
            if (element != null) {
                allElement.appendChild(element);
            }
        }
    }
    
    /**
     * Builds up individual parts of the policy.
     */
    Element buildTask(AbstractTask me, OperationType type) {
        Element el = null;
        
        // INPUT uses only Identity tasks; every other type uses only WSSecurity and Saml tasks.
        // Any other pairing returns null, and appendTasks skips it.
        if (OperationType.INPUT == type) {
            if (me instanceof Identity) el = buildIdentity((Identity)me);
        } else {
            if (me instanceof WSSecurity) el = buildWssSecurity((WSSecurity)me);
            else if (me instanceof Saml) el = buildSaml((Saml)me);
        }
        return el;
    }

    /**
     * Builds up the SAML token element.
     */
    private Element buildSaml(Saml me) {
        
        // Build the wsse:SamlToken element
        Element samlElement = document.createElementNS(wssNamespace, WspNames.SAML_TOKEN);

        // Build the wsse:Issuer element
        Element issuerElement = document.createElementNS(wssNamespace, WspNames.ISSUER);
        samlElement.appendChild(issuerElement);

        // Add the issuer name to the wsse:Issuer element
        String issuer = me.getIssuer();
        Text issuerText = document.createTextNode(issuer);
        issuerElement.appendChild(issuerText);

        // Build the wsp:Policy element
        Element policyElement = document.createElementNS(wsPolicyNamespace, WspNames.POLICY);
        samlElement.appendChild(policyElement);

        // Append the saml 1_1 or saml 2_0 token
        Element samlXXElement;
        String samlVersion = me.getSamlVersion();
        // Only the exact string "1.1" selects the SAML 1.1 token. Any other value, including null,
        // selects 2.0.
        if ("1.1".equals(samlVersion)) {
            samlXXElement = document.createElementNS(wssNamespace, WspNames.SAML_11_TOKEN);
        } else {
            samlXXElement = document.createElementNS(wssNamespace, WspNames.SAML_20_TOKEN);
        }
        policyElement.appendChild(samlXXElement);

        return samlElement;
    }

    /**
     * Builds up the identity token.
     */
    private Element buildIdentity(Identity me) {
        Element wrapperElement = null;
        Element headerElement = null;

        // Find out what the mechanism is as this affects
        // what token type is chosen.
        final String idMechanism = me.getIdMechanism();
        
        // The protocol mechanism adds no token
        if (!"protocol".equals(idMechanism)) {
            if ("ws-security".equals(idMechanism)) {
                String tokenType = me.getWssTokenType();

                if ("username".equals(tokenType)) {
                    // Build the wsse:UsernameToken element with the include token attribute
                    headerElement = document.createElementNS(wssNamespace, WspNames.USERNAME_TOKEN);
                    headerElement.setAttributeNS(wssNamespace, WspNames.INCLUDE_TOKEN_ATTR, WspNames.INCLUDE_TOKEN_VALUE);

                    // If no password is required, NoPassword is emitted. If a password is required
                    // together with a nonce or timestamp, a digest is emitted. A required password
                    // with neither gets no nested policy at all.
                    if (!me.isPasswordRequired()) {
                        // Build the wsp:Policy element
                        Element policyElement = document.createElementNS(wsPolicyNamespace, WspNames.POLICY);
                        headerElement.appendChild(policyElement);

                        Element passwordElement = document.createElementNS(wssNamespace, WspNames.PASSWORD_NONE);
                        policyElement.appendChild(passwordElement);
                    } else if (me.isNonceRequired() || me.isTimestampRequired()) {
                        // A nonce or timestamp requires the password digest element
                        Element policyElement = document.createElementNS(wsPolicyNamespace, WspNames.POLICY);
                        headerElement.appendChild(policyElement);

                        Element passwordElement = document.createElementNS(wssNamespace, WspNames.PASSWORD_DIGEST);
                        policyElement.appendChild(passwordElement);
                    }
                } else if ("x509".equals(tokenType)) {
                    headerElement = document.createElementNS(wssNamespace, WspNames.X509_TOKEN);
                } else if ("kerberos".equals(tokenType)) {
                    headerElement = document.createElementNS(wssNamespace, WspNames.KERBEROS_TOKEN);
                }
                
            } else if ("saml".equals(idMechanism)) {
                // Build the wsse:SamlToken element
                headerElement = document.createElementNS(wssNamespace, WspNames.SAML_TOKEN);

                if (me.isSamlCheckIssuerByName()) {
                    // Add the trusted issuers
                    Element issuerElement = document.createElementNS(wssNamespace, WspNames.ISSUER);
                    headerElement.appendChild(issuerElement);

                    String issuers = GlobalVariables.resolveVariables(me.getSamlIssuers());

                    Text issuerText = document.createTextNode(issuers);
                    issuerElement.appendChild(issuerText);
                }
            } else if ("xml".equals(idMechanism) || "dsig".equals(idMechanism)) {
                // No token element for these mechanisms
            }
        }
        
        // The resulting shape is wrapper > wsp:Policy > token, emitted only when a token was
        // chosen.
        if (headerElement != null) {
            // Create the wrapper element and attach the relevant header element
            wrapperElement = document.createElementNS(wssNamespace, WspNames.IDENTITY_WRAPPER);
            Element policyElement = document.createElementNS(wsPolicyNamespace, WspNames.POLICY);
            wrapperElement.appendChild(policyElement);
            policyElement.appendChild(headerElement);
        }
        return wrapperElement;
    }

    /**
     * Builds up the WSS security requirements.
     */
    private Element buildWssSecurity(WSSecurity me) {
        Element headerElement = null;
        Element policyElement = document.createElementNS(wsPolicyNamespace, WspNames.POLICY);
        Element choiceElement = null;

        String tokenType = me.getTokenType();

        // The policy element is created first and is discarded when the token type is neither
        // username nor x509.
        if ("username".equals(tokenType)) {
            String passwordType = me.getPasswordType();
            // Build the <wssn:UsernameToken/> element
            headerElement = document.createElementNS(wssNamespace, WspNames.USERNAME_TOKEN);

            if ("none".equals(passwordType)) {
                choiceElement = document.createElementNS(wssNamespace, WspNames.PASSWORD_NONE);
            } else if ("text".equals(passwordType)) {
                // Nothing to do
            } else if ("digest".equals(passwordType)) {
                choiceElement = document.createElementNS(wssNamespace, WspNames.PASSWORD_DIGEST);
            }
            if (choiceElement != null) {
                policyElement.appendChild(choiceElement);
            }

            // A username token always gets a WSS version element: 1.1 only for exactly "1.1",
            // otherwise 1.0.
            if ("1.1".equals(me.getWssVersion())) {
                choiceElement = document.createElementNS(wssNamespace, WspNames.WSS_11);
            } else {
                choiceElement = document.createElementNS(wssNamespace, WspNames.WSS_10);
            }
            policyElement.appendChild(choiceElement);

        } else if ("x509".equals(tokenType)) {
            // Build the <wssn:X509Token/> element
            headerElement = document.createElementNS(wssNamespace, WspNames.X509_TOKEN);
            // And the corresponding security version
            if ("1.1".equals(me.getWssVersion())) {
                choiceElement = document.createElementNS(wssNamespace, WspNames.X509_TOKEN_11);
            } else {
                choiceElement = document.createElementNS(wssNamespace, WspNames.X509_TOKEN_10);
            }
            policyElement.appendChild(choiceElement);
        }

        // Add the header to the policy element
        if (headerElement != null) {
            // Add the policy to the token element
            headerElement.appendChild(policyElement);
        }

        return headerElement;
    }

    /**
     * Creates a wsp:Policy element.
     *
     * If requested, the tags will contain the namespaces required for the
     * source document as a whole.
     *
     * @param addNamespaceAttributes Adds the namespaces to the tag if true
     */
    Element createPolicyElement(boolean addNamespaceAttributes) {
        Element policyElement =
                document.createElementNS(wsPolicyNamespace, WspNames.POLICY);

        // Declaring the prefixes once on the top element lets every nested element and the wsu:Id
        // attribute use them. Only policyForList and policyForGroup ask for this.
        if (addNamespaceAttributes) {
            // Add the namespaces to the <wsp:Policy element so that we
            // don't have to keep repeating them everywhere else.
            policyElement.setAttribute(WspNames.XMLNS_POLICY, wsPolicyNamespace);
            policyElement.setAttribute(WspNames.XMLNS_WSS, wssNamespace);
            policyElement.setAttribute(WspNames.XMLNS_WSU, Namespace.WSU_2004.getUri());
        }
        return policyElement;
    }

    /**
     * Differentiate between whether the entity is a description of inputs or outputs.
     */
    public enum OperationType {
        /** The input type. */
        INPUT,
        /** The output type. */
        OUTPUT
    }

}
