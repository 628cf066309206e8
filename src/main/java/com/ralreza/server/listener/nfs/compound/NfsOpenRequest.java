/*
 * Decodes an NFSv4 OPEN argument from an XDR buffer into fields that handlers read through
 * getters. XDR fields carry no tags, so read must consume every field in wire order, including
 * those it throws away; one unread word would shift every read after it. Only the sequence id,
 * share modes, client id, owner, open type, claim type and file name are kept.
 */
package com.ralreza.server.listener.nfs.compound;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.OperationRequest;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCBuffer;

import java.nio.charset.StandardCharsets;

/**
 * The OPEN operation (RFC 7530, OPEN4args): which file of the current directory to open, and
 * whether to create it.
 */
public final class NfsOpenRequest extends OperationRequest {

    /** opentype4 OPEN4_CREATE */
    public static final int OPEN4_CREATE = 1;
    /** createmode4 EXCLUSIVE4 */
    private static final int EXCLUSIVE4 = 2;
    /** open_claim_type4 CLAIM_NULL */
    public static final int CLAIM_NULL = 0;
    /** open_claim_type4 CLAIM_PREVIOUS */
    private static final int CLAIM_PREVIOUS = 1;
    /** open_claim_type4 CLAIM_DELEGATE_CUR */
    private static final int CLAIM_DELEGATE_CUR = 2;
    /** share_access OPEN4_SHARE_ACCESS_WRITE */
    private static final int OPEN4_SHARE_ACCESS_WRITE = 2;

    private int seqId;
    private int shareAccess;
    private int shareDeny;
    private long clientId;
    private byte[] owner;
    private int openType;
    private int createMode;
    private int claimType;
    private String fileName;

    public NfsOpenRequest() {
    }

    @Override
    public void read(final RPCBuffer buffer) {
        seqId = buffer.readUint32();
        shareAccess = buffer.readUint32();
        shareDeny = buffer.readUint32();
        // The 64-bit id comes as a high word, then a low word; the low word is masked so its sign
        // is not extended: high 1 and low 0xFFFFFFFF (read as -1) give 0x1FFFFFFFF, while without
        // the mask the OR would give -1.
        clientId = ((long) buffer.readUint32() << 32) | (buffer.readUint32() & 0xFFFFFFFFL);
        owner = buffer.readBytes();
        openType = buffer.readUint32();
        // Only OPEN4_CREATE is followed by a create mode; any other open type goes straight to the
        // claim.
        if (openType == OPEN4_CREATE) {
            createMode = buffer.readUint32();
            if (createMode == EXCLUSIVE4) {
                // verifier4: eight bytes
                buffer.readUint32();
                buffer.readUint32();
            } else {
                // fattr4: the attribute bitmap, then the attribute values
                final int words = buffer.readUint32();
                // The word read just before is the count of bitmap words, so a two-word bitmap
                // takes three reads before the opaque values.
                for (int i = 0; i < words; i++) {
                    buffer.readUint32();
                }
                buffer.readBytes();
            }
        }
        claimType = buffer.readUint32();
        // A CLAIM_PREVIOUS claim carries no name, so fileName is not set on this path.
        if (claimType == CLAIM_PREVIOUS) {
            // open_delegation_type4
            buffer.readUint32();
        } else {
            // CLAIM_DELEGATE_CUR puts a stateid before the name; CLAIM_NULL and every other claim
            // type go straight to the name.
            if (claimType == CLAIM_DELEGATE_CUR) {
                // stateid4: seqid and twelve bytes
                for (int i = 0; i < 4; i++) {
                    buffer.readUint32();
                }
            }
            fileName = new String(buffer.readBytes(), StandardCharsets.UTF_8);
        }
    }

    public int getSeqId() {
        return seqId;
    }

    public int getShareAccess() {
        return shareAccess;
    }

    public int getShareDeny() {
        return shareDeny;
    }

    public long getClientId() {
        return clientId;
    }

    public byte[] getOwner() {
        // A copy is returned, so changing the array does not change the request.
        return owner == null ? null : owner.clone();
    }

    /**
     * @return true when the file is created if missing
     */
    public boolean isCreate() {
        return openType == OPEN4_CREATE;
    }

    /**
     * @return true when the file is opened for writing
     */
    public boolean isWrite() {
        // Tests the write bit of the share access: 2 (write) and 3 (read and write) give true, 1
        // (read) gives false.
        return (shareAccess & OPEN4_SHARE_ACCESS_WRITE) != 0;
    }

    public int getClaimType() {
        return claimType;
    }

    /**
     * @return the name of the file in the current directory, or null for a CLAIM_PREVIOUS open
     */
    public String getFileName() {
        return fileName;
    }
}
