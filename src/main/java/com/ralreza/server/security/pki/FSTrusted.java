/*
 * Base of the managed key store entries: it holds the status, the key size and a flag for key
 * material missing from the store, while subclasses hold the keys themselves. The TaskLink and
 * ListLink annotations carry the URL of an entry page, filled in with the entry name, and of the
 * list page. JAXB maps no field by default, and this class stays out of the XML, its subclasses
 * being the root elements.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An entry of the key store kept by the {@link PKIManager}: a key pair or a certificate. The key
 * material itself lives in the key store; the object carries its settings.
 * <p>
 * Status 0 is an entry in use, status 2 a key pair that still waits for its certificate (a
 * certificate signing request was made for it); any other status is an entry not in use.
 */
@TaskLink(url = FSTrusted.LINK_URL)
@ListLink(url = FSTrusted.LIST_LINK_URL)
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class FSTrusted extends AbstractManagedObject {

    /**
     * The %s placeholder takes the entry name.
     */
    public static final String LINK_URL = "/showKey.do?name=%s";
    public static final String LIST_LINK_URL = "/showKeyList.do";

    private int _status;
    private int _keySize;
    private boolean _keyDataNotFound;

    public int getStatus() {
        return _status;
    }

    public void setStatus(int status) {
        _status = status;
    }

    /**
     * Returns the status for display: active, pending (waits for its certificate) or inactive.
     */
    public String getStatusString() {
        // Only statuses 0 and 2 have their own label; every other value, negative ones included,
        // shows as inactive.
        switch (_status) {
            case 0:
                return "active";
            case 2:
                return "pending";
            default:
                return "inactive";
        }
    }

    /**
     * Returns the key size in bits.
     */
    public int getKeySize() {
        return _keySize;
    }

    public void setKeySize(int keySize) {
        _keySize = keySize;
    }

    /**
     * Tells whether the key material of this entry could not be found in the key store.
     */
    public boolean isKeyDataNotFound() {
        return _keyDataNotFound;
    }

    public void setKeyDataNotFound(boolean keyDataNotFound) {
        _keyDataNotFound = keyDataNotFound;
    }
}
