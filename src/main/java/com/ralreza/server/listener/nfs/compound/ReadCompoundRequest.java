/*
 * Decodes a compound NFS request from an RPC buffer in wire order: tag bytes, minor version,
 * operation count, then each operation as an opcode followed by the body that the registry reads
 * for that opcode.
 */
package com.ralreza.server.listener.nfs.compound;

import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.CompoundRequest;
import com.cloudera.hadoop.hdfs.nfs.nfs4.requests.OperationRequest;
import com.cloudera.hadoop.hdfs.nfs.rpc.RPCBuffer;
import com.ralreza.server.listener.nfs.NfsOperationRegistry;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public final class ReadCompoundRequest extends CompoundRequest {
  private static final TypedLogger LOG = LoggingManager.getInstance()
    .getSystemLogger();

  /**
   * Reads contents of buffer to initialize request: tags, minor version
   * and each operation. An unsupported operation code causes an
   * {@link UnsupportedOperationException}.
   *
   * @param buffer the buffer from which fields will be read.
   */
  @Override
  public void read(final RPCBuffer buffer) {
    mTags = buffer.readBytes();

    mMinorVersion = buffer.readUint32();
    int numOps = buffer.readUint32();

    List<OperationRequest> operations = Lists.newArrayList();

    // Each newRequest call consumes that operation's body from the buffer, so operations must be
    // read strictly in sequence; a count of zero yields an empty list.
    for (int i = 0; i < numOps; ++i) {
      int opcode = buffer.readUint32();
      if (NfsOperationRegistry.isSupported(opcode)) {
        final OperationRequest operation = NfsOperationRegistry.newRequest(opcode,
          buffer);
        operations.add(operation);
      } else {
        if (LOG.isFineEnabled()) {
          LOG.fine("NFS_UNSUPPORTED_OPERATION", opcode);
        }

        // Stops at the first unsupported opcode: operations already read are discarded, the rest
        // of the buffer is left unread, and this call does not set mOperations.
        throw new UnsupportedOperationException(
          ResourceBundleWrapper.LOGGING.getString("NFS_OPERATION", opcode));
      }
    }

    mOperations = ImmutableList.<OperationRequest>builder().addAll(operations).build();
  }
}
