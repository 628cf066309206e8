package com.ralreza.server.security;

import com.ralreza.hermes.dom.DocumentImpl;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.HexCodec;

import cryptix.jce.util.SecureRandomPool;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility object for managing DOM ID "registrations" on a Xerces <code>CoreDocumentImpl</code> or a Hermes
 * <code>DocumentImpl</code>. If you are going to use this library to set an ID make sure your document is one of these types.
 * 
 * This class is <b>not</b> thread safe.
 * 
 */
public class DomIdManager {
    private static final int ID_BYTE_LENGTH = 20;
    private static final String ID_PREFIX = "id-";
    /**
     * "id-" plus two hex digits per byte gives 3 + 20 * 2 = 43 characters.
     */
    private static final int ID_LENGTH = (ID_PREFIX.length() + (ID_BYTE_LENGTH * 2));
    private static final String TEST_ID_PREFIX = "testModeId";
    private static final SecureRandomPool randomPool = CryptoManager.getInstance().createSecureRandomPool();
    /**
     * Static and unsynchronized, so test mode and its counter are shared by every instance and
     * thread.
     */
    private static boolean testMode = false;
    private static int testIdCounter = 0;

    private CoreDocumentImpl coreDocument;
    private DocumentImpl hermesDocument;

    /**
     * A document of any other type leaves both fields null. registerId and unregisterId then do
     * nothing, and findIdOf returns null.
     */
    public DomIdManager(Document doc) {
        if (doc instanceof CoreDocumentImpl) {
            coreDocument = (CoreDocumentImpl) doc;
        } else if (doc instanceof DocumentImpl) {
            hermesDocument = (DocumentImpl) doc;
        }
    }

    /**
     * Also resets the counter, so IDs restart at testModeId0 each time test mode is switched.
     */
    public static void setTestMode(final boolean yesno) {
        testMode = yesno;
        testIdCounter = 0;
    }

    /**
     * Generate a new ID. If you want to specify your own id, call registerId() with your desired ID.
     * 
     * This method does NOT record the mapping of the ID to the {@link Element}. You must call {@link #registerId(String, Element)} before using this class's "find id" method.
     * 
     * @param prefix Ignored; generated IDs always use the internal prefix.
     */
    public String generateId(String prefix) {
        SecureRandom r = randomPool.getSecureRandom();
        byte[] randomBytes = new byte[ID_BYTE_LENGTH];
        r.nextBytes(randomBytes);
        String generatedId = ID_PREFIX + HexCodec.encodeHex(randomBytes).toLowerCase();
        randomPool.freeSecureRandom(r);

        // Test mode replaces the random ID with a counter-based one, such as testModeId0 then
        // testModeId1, so output is repeatable.
        if (testMode) {
            generatedId = TEST_ID_PREFIX + testIdCounter++;
        }

        return generatedId;
    }

    /**
     * Register the given id to the given element. This method will override having this id pointing to a different element.
     * 
     * @param id An ID attribute value.
     * @param e The element to associate with the given ID. The ID will refer to this specific element
     */
    public void registerId(final String id, Element e) {
        if (coreDocument != null) {
            coreDocument.putIdentifier(id, e);
        } else if (hermesDocument != null) {
            hermesDocument.addId(id, e);
        }
    }

    /**
     * Returns the element with an ID attribute value equal to the supplied value.
     * 
     * @param doc The document to search.
     * @param id The ID for which to search.
     * @return The element that has an ID attribute value equal to the supplied value.
     */
    public Element findElementById(Document doc, String id) {
        // Searches the document passed in, which need not be the one this manager wraps.
        return doc.getElementById(id);
    }

    /**
     * Find the id registered to the given element. This only finds IDs registered on the document this manager was
     * created for, for example via {@link #registerId(String, Element)}.
     * 
     * @param elm The element for which to find the ID
     * @return Any ID that points to elm. If no ID points to elm this method returns null
     */
    public String findIdOf(Element elm) {
        // Linear scan over all registered IDs. When several IDs point to elm, the first in
        // iteration order is returned.
        String retval = null;
        if (coreDocument != null) {
            Enumeration enm = coreDocument.getIdentifiers();
            while (enm.hasMoreElements()) {
                String id = enm.nextElement().toString();
                if (elm == coreDocument.getElementById(id)) {
                    retval = id;
                    break;
                }
            }
        } else if (hermesDocument != null) {
            Iterator it = hermesDocument.getIds();
            while (it.hasNext()) {
                String id = (String) it.next();
                if (elm == hermesDocument.getElementById(id)) {
                    retval = id;
                    break;
                }
            }
        }
        return retval;
    }

    public void unregisterId(final String oldId) {
        if (coreDocument != null) {
            coreDocument.removeIdentifier(oldId);
        } else if (hermesDocument != null) {
            hermesDocument.removeId(oldId);
        }
    }

    /**
     * Will return true if the given attribute value looks like a generated ID. In test mode generated IDs start with the test
     * prefix; otherwise they are recognised by their length.
     * 
     * This method returns false if the given attribute's value is null or does not match these rules.
     */
    static boolean isGeneratedId(String attributeValue) {
        if (attributeValue != null) {
            if (testMode) {
                return attributeValue.startsWith(TEST_ID_PREFIX);
            } else {
                // Any 43-character value counts, including one chosen by hand that happens to have
                // that length.
                return attributeValue.length() == ID_LENGTH;
            }
        }
        return false;
    }
}
