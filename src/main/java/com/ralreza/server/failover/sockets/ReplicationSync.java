package com.ralreza.server.failover.sockets;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.failover.HeartbeatEvent;
import com.ralreza.server.failover.HeartbeatListener;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ConfigurationManager;
import com.ralreza.server.management.ConfigurationManagerException;
import com.ralreza.server.management.ImportInfo;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates stateful synchronization state used during the synchronization process
 * between master and standby devices.
 *
 * 
 */
public class ReplicationSync {

	private static final int PERCENT_SCALE = 100;
	private static final double PERCENT_MAX = 100.00;
	private static final int PERCENT_STEP = 10;
	private static final long ACK_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

	private static final String ACK_TOKEN = "synch-ack";
	private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
	/**
	 * Keeps track of the heartbeat listeners that will be notified on arrival of a packet.
	 */
	private final ArrayList<HeartbeatListener> listeners; 
	private static Map<String, SyncProgress> pendingSyncs;

	
    private static int uidCounter;
	private final Object stateLock;
	private final Object ackLock;
	private boolean synching;
	private double progress;
	private int lastReportedPercent;
	private boolean scheduled;
	private Date lastSyncTime;
	private boolean cancelled;
	private String failureReason = "";
	private volatile long lastFrameTime;
    

	/**
	 * Create a new replication synch that will handle the replication protocol.
	 */
	public ReplicationSync(){
	    listeners = new ArrayList<>();
	    pendingSyncs = new HashMap<>();
	    stateLock = new Object();
	    ackLock = new Object();
	}

	/**
	 * Sends a handshake requesting a full synchronization.
	 * @param output the output stream to write to.
	 * @throws IOException if the frame cannot be written.
	 */
	public void requestFullSync(OutputStream output) 
	    throws IOException {
		this.writeFrame(FrameFactory.handshakeInit(StringUtils.getUtf8Bytes("Full_Synchronization")), output);
	}

	/**
	 * Flag that indicates that a synch should take place.
	 * 
	 * When it is scheduled, the export thread is spawned on the next
	 * heartbeat if no synchronization is in progress.
	 */
    public void scheduleFullSync() {
        synchronized(this.stateLock) {
			this.scheduled = true;
			LOG.info("FV_SYNCH_SCHEDULE_SUCCEEDED");
        }
    }
	
	/**
	 * Handles a new request.
	 * @param bytes the raw frame.
	 * @param output the output stream to respond on.
     * @throws IOException
	 */
    public void sendBytes(byte[] bytes, OutputStream output) 
    throws IOException {
	    
	    Protocol2 npp = Protocol2.parse(bytes);
	    this.lastFrameTime = System.currentTimeMillis();
	    
	    this.handleFrame(npp, output);
		
	}
	
	public void handleFrame( Protocol2 npp, OutputStream output) 
	throws IOException {
	      // Dispatch on the frame type
        switch(npp.getType()) {
            case 1:
                handleHeartbeat(output);
                break;
				
			case 42:
			    handleHandshake(npp, output);
				break;
                
            case 3:
                handleSync(npp, output);
				break;
                
            case 4:
                handleFailover(npp, output);
				break;
				
			case 16:
			    handleResponse(npp, output);
				break;
                
            default:
				handleUnknownFrame(output);
                break;
        }
	}
	
	/**
	 * Writes a <code>Protocol2</code> instance to the underlying output stream.
	 * @param npp the packet to write.
	 * @param output the output stream to write to.
	 * @throws IOException if any I/O exceptions occur while writing the packet
	 *          to the stream.
	 */
	public void writeFrame(Protocol2 npp, OutputStream output) 
	    throws IOException {
	    byte[] bytes = npp.getBytes();
	    // Write the packet to the output stream using the fixed packet size.
        output.write(bytes, 0, Protocol2.FRAME_LENGTH);
        output.flush();
	}

	/**
	 * Answers a heartbeat and starts a scheduled export if no sync is running.
	 * @param output
     * @throws IOException
	 */
	private void handleHeartbeat(OutputStream output) 
		throws IOException {
			
	    //write heart beat response
        writeFrame(FrameFactory.successResponse(StringUtils.getUtf8Bytes("HEARTBEAT_RESPONSE")), output);
		
		//debug for spotting errors.
        if(LOG.isFineEnabled()) {
		    LOG.fine("FV_FAILOVER_HEARTBEAT_RESPONSE");
        }
		
		// Check to see if we need to synch.
	    boolean _synching = this.isSynching();	    
		synchronized(this.stateLock){
			if(this.scheduled && !_synching ){
				//start export
                this.startExport(output);
                this.scheduled = false;
                this.progress = 0;
                this.lastReportedPercent = -1;
 					LOG.info("FV_SYNCH_SUCCEEDED");
            }
		}

	}
	
	/**
	 * Handles Handshake packets
	 * @param protocol
	 * @param output
	 */
	private void handleHandshake(Protocol2 protocol, OutputStream output) 
		throws IOException {
			
		switch(protocol.getSubtype()) {
			case 0:
                if (LOG.isFinerEnabled()) {
					LOG.finer("Received Handshake init");
	            }
				this.handleHandshakeInit(protocol, output);
				break;
			case 1:
                if (LOG.isFinerEnabled()) {
					LOG.finer("Received Handshake ack");
	            }
				this.handleHandshakeAck(output);
				break;
			// Unknown handshake
			default:
                if(LOG.isFinerEnabled()) {
					LOG.finer("Got unknown Handshake type: " + protocol.getSubtype());
                }
                this.handleUnknownHandshake(output);
                break;
			
		}
	}
	
	private void handleHandshakeInit(Protocol2 protocol, OutputStream output) 
		throws IOException {
		// Acknowledge the handshake
		this.writeFrame(FrameFactory.handshakeAck(StringUtils.getUtf8Bytes("OK")), output);
		
		String payload = protocol.getText();
		
		if (payload.equals("Full_Synchronization")) {
			this.scheduleFullSync();
		}
	}
	
	private void handleHandshakeAck(OutputStream output) 
		throws IOException {
			
		// Respond with a successResponse
		this.writeFrame(FrameFactory.successResponse(StringUtils.getUtf8Bytes("HANDSHAKE_OK")), output);
		
	}
	
	private void handleUnknownHandshake(OutputStream output) 
		throws IOException {
			
		// Respond with a failureResponse
		this.writeFrame(FrameFactory.failureResponse(StringUtils.getUtf8Bytes("Unknown handshake")), output);
	}

	/**
	 * Handles sync packets.  This means that <code>npp</code> is likely to be a fragment.
	 * @param npp the packet.
	 * @param output the output stream to write acknowledgement packets on.
	 * @throws IOException if any I/O exceptions occur while sending an 
	 *          acknowledgement message.
	 */
	private void handleSync(Protocol2 npp, OutputStream output) 
	    throws IOException {
		this.notifyHeartbeat();
		switch (npp.getSubtype()) {
			case 0:
                this.startImport(npp.getPayload(), output);
				break;
			case 1:
				break;
            case 2:
                this.handleSyncHeader(npp, output);
				break;
            case 3:
                this.handleSyncAck(npp, output);
				break;
            
            default:
                this.handleUnknownSync(output);
                break;
        }
    }
    
	private void handleSyncHeader(Protocol2 npp, OutputStream output) 
		throws IOException {
			
		synchronized (this.ackLock) {
			// Set synching to true
			this.synching = true;
		}
		
		int total = Integer.parseInt(npp.getText());
		if (total < 0) {
			this.writeFrame(FrameFactory.errorResponse(StringUtils.getUtf8Bytes("Invalid synch size")), output);
			return;
		}
		
		boolean isSucessful = this.registerStream(
			new String(npp.getId()), total);
		
		if (isSucessful) {
			this.writeFrame(FrameFactory.successResponse(StringUtils.getUtf8Bytes("Synch header received")), output);
		} else {
			this.writeFrame(FrameFactory.errorResponse(StringUtils.getUtf8Bytes("Duplicate Stream UID")), output);
		}
	}
	
	private void handleSyncAck(Protocol2 npp, OutputStream output) 
		throws IOException {
			
		String uid = new String(npp.getId());
		synchronized (pendingSyncs) {
			if (!pendingSyncs.containsKey(uid)) {
				return; //If the fragment we just recieved is not part of anything we know about, we can't do anything with it.  Return.
			}
			SyncProgress sp = pendingSyncs.get(uid);
			sp.update(npp.getPayload(), npp.getOffset());
			boolean done = sp.getTotal() == sp.getReceived(); //Check if all information has been recieved
			
			this.progress = (double)sp.getReceived()/(double)sp.getTotal()*PERCENT_MAX;
			if(LOG.isFineEnabled()) {
				this.reportProgress(this.progress);
			}
			
			if (done) {
				startImport(sp.getData(), output);
				pendingSyncs.remove(uid);
			}
			
		}
		this.writeFrame(FrameFactory.successResponse(StringUtils.getUtf8Bytes(ACK_TOKEN)), output);		
			
	}
	
	/**
	 * Tracks the progress of a synch stream by uid.
	 * @param uid
	 * @param total
	 * @return false if the uid is already tracked
	 */
	private boolean registerStream(String uid, int total) {
		synchronized(pendingSyncs) {
			if (pendingSyncs.containsKey(uid)) {
				return false;
			}
			
			SyncProgress sp = new SyncProgress(total);
			pendingSyncs.put(uid, sp);
			return true;
		}	
	}
	
	private void startImport(byte[] payload, OutputStream output) {
		Thread importThread = new ImportThread(payload, output);
		importThread.setDaemon(true);
		importThread.start();
	}
	
	private void handleUnknownSync(OutputStream output) 
		throws IOException {
		this.writeFrame(FrameFactory.failureResponse(StringUtils.getUtf8Bytes("Unknown Sync frame")), output);
	}
	
	private void handleFailover(Protocol2 npp, OutputStream output) 
	    throws IOException {

        FailoverManager fm = FailoverManager.getInstance();

        // Handle failover
        if(npp.getSubtype() == 0) {
            this.writeFrame(FrameFactory.successResponse(StringUtils.getUtf8Bytes("Failover_Response")), output);
            try {
            	LOG.info("FV_FAILOVER_RECEIVED");
                fm.toggleFailoverMode();
            } catch (ManagerException ex) {
            	LOG.severe("FV_FAILOVER_FAILED", ex);
            }
        } else {
            this.writeFrame(FrameFactory.failureResponse(StringUtils.getUtf8Bytes("Unknown request")), output);
        }
	}
	
	private void handleResponse(Protocol2 npp, OutputStream output) 
	    throws IOException {
		
		switch(npp.getSubtype()) {
			case 0: // success
				this.handleSuccessResponse(npp);
				break;
			case 1: // failure
				this.handleFailureResponse(npp);
				break;
			case 2: // error
				this.handleFailureResponse(npp);
				synchronized(this.ackLock) {
					this.cancelled = true;
					this.ackLock.notifyAll();
				}
				break;
			case 3: // ok
				this.handleSuccessResponse(npp);
				synchronized(this.ackLock) {
					this.lastSyncTime = new Date();
					this.progress = 0;
					this.ackLock.notifyAll();
				}
				break;
			default:
                LOG.warning("FV_UNKNOWN_REQUEST");
                this.writeFrame(
                    FrameFactory.failureResponse(
                        StringUtils.getUtf8Bytes(ResourceBundleWrapper.LOGGING.getString("FV_UNKNOWN_REQUEST"))), output);
                break;
	    }
	}

	/**
	 * Handles successful responses. 
	 * @param npp
	 */
	private void handleSuccessResponse(Protocol2 npp) {
        String response = npp.getText();
        
        if (LOG.isFinerEnabled()) {
			LOG.finer("FV_SUCCESS_RESPONSE", response);
        }
        
        switch(response) {
            case "HEARTBEAT_RESPONSE":
				this.notifyHeartbeat();
				break;

			case ACK_TOKEN:
                if(LOG.isFinerEnabled()) {
					LOG.finer("Ack received");
                }
				
				synchronized (this.ackLock) {
					this.ackLock.notifyAll();
				}
				break;
				
			case "Failover_Response":
                if(LOG.isFinerEnabled()) {
					LOG.finer("Master acked failover notification");
                }
				break;
                
        }
	}
	
	private void handleFailureResponse(Protocol2 npp) {
		this.failureReason = npp.getText();
		LOG.warning("FV_FAILURE_RESPONSE", this.failureReason);
	}
	
	private void handleUnknownFrame(OutputStream output) 
	    throws IOException {
        
        this.writeFrame(FrameFactory.failureResponse(StringUtils.getUtf8Bytes("UNKNOWN_FRAME")), output);
	}
	
	/**
     * Returns the next UID to be used for synchronization streams.
     *
     * @return the next UID as an <code>int</code>.
     */
    private int nextUid() {
        return ++uidCounter;
    }
    
    /**
     * Exports the server configuration and begins the failover sync process.
     *
     * @param output the output stream to notification packets to that will signal
     * 				 the sync process.
     */
    private void startExport(OutputStream output) {

        Thread exportThread = new ExportThread(output);
        exportThread.setDaemon(true);
        exportThread.start();

    }

	/**
	 * Adds a heartbeat listener.
	 * @param listener
	 */
    public void addListener(HeartbeatListener listener ){
	   synchronized(this.listeners){
		  this.listeners.add( listener );
	   }
    }
	
	/**
	 * Removes a heartbeat listener.
	 * @param listener
	 */
    public void removeListener(HeartbeatListener listener ){
	   synchronized(this.listeners){
		  this.listeners.remove( listener );
	   }
    }
    
	/**
	 * Notifies the heartbeat listeners
	 */
	void notifyHeartbeat() {
	    synchronized(this.listeners) {
	        for(HeartbeatListener listener: this.listeners) {
	            listener.onHeartbeat(new HeartbeatEvent());
	        }
	    }
	}
	
	/**
	 * Sends a failover notification over the specified output stream.
	 * @param output
	 */
    public void sendFailover(OutputStream output) 
    throws IOException {
        this.writeFrame(
            FrameFactory.failoverRequest(StringUtils.getUtf8Bytes("Failover_Response")), output);
    }
    
	/**
	 * Indicates if the system is undergoing a sync.  This is set :
	 * <ol>
	 * <li>true when: A sync header is recieved or an export starts. </li>
	 * <li>false when: The import or the export has finished. </li>
	 * <li>false when: The state is reset.</li>
	 * </ol>
	 * @return true if a sync is in progress
	 */
	public boolean isSynching() {
	    synchronized(this.ackLock) {
	        return this.synching;
        }
    }

    public void reset() {
        synchronized(this.ackLock) {
            this.synching = false;
            this.progress = 0.00;
        }
	}
	
	/**
	 * Returns when the last frame came from the peer, in milliseconds since the epoch; 0 if none.
	 */
	public long getLastFrameTime() {
		return this.lastFrameTime;
	}

	public Date getLastSyncTime() {
		return this.lastSyncTime;
	}
	
	public double getProgress() {
		return this.progress;
	}

    private void reportProgress(double _progress) {
        int percent = (int)Math.round(_progress);
        if (percent % PERCENT_STEP == 0 && this.lastReportedPercent != percent) {
            this.lastReportedPercent = percent;
            LOG.fine("FV_SYNCH_PERCENTAGE_COMPLETED", Integer.toString(percent));
        }
	}
	
	public boolean isNotCancelled() {
		return !this.cancelled;
	}

	/**
	 * Gets the reason of the last failure response.
	 */
    public String getFailureReason() {
        return this.failureReason;
    }
    
    private class ExportThread extends Thread {
        private final OutputStream stream;
        
        public ExportThread(OutputStream stream) {
            super("Failover Synchronization Complete Update");
            
            this.stream = stream;
        }
        
        public void doExport() {
            ConfigurationManager cm = ConfigurationManager.getInstance();
            
            // Retrieve the configuration for the server.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                long checksum = 
                    cm.exportConfiguration(baos, 
                    ConfigurationManager.getKeyChars());
                    
                if (LOG.isFineEnabled()) {
                    LOG.fine("FV_EXPORT_CHECKSUM", checksum);
                }
            } catch (ConfigurationManagerException me) {
                LOG.warning("FV_EXPORT_FAILED", me);
                return;
            }catch(ValidationException ve){
                LOG.warning("FV_EXPORT_FAILED", ve);
                return;
            }
    
            
            // Retrieve the array of bytes
            byte[] bytes = baos.toByteArray();
            
            // Build the synch header
            String uid = Integer.toString(ReplicationSync.this.nextUid());
            Protocol2 header = 
                FrameFactory.syncHeader(StringUtils.getUtf8Bytes(uid), bytes.length);
                
            // Send the synch header
			try {
				ReplicationSync.this.writeFrame(header, stream);
			} catch (IOException e) {
				LOG.warning("FV_SYNCH_FAILED", e);
			}
            
            // Start the stream
            try {
				
				// Set synching to true
				synchronized(ReplicationSync.this.ackLock) {
					ReplicationSync.this.synching = true;
					
					// Reset the cancellation state of a previous synch
					ReplicationSync.this.cancelled = false;
					ReplicationSync.this.failureReason = "";
				}
				
                // The bytes left to write; the do-while sends at least one fragment.
                int toWrite = bytes.length;
                // The offset into the total array.
                int offset = 0;
                // The current length of the fragment.
                int length = 0;
                // The index of the current fragment
                int fragment = 0;
                // The fragment frame.
                Protocol2 frag = null;
                
                byte[] buffer = null;
                
                do {
                    // Calculate the size of the next fragment
                    length = Math.min(toWrite, Protocol2.MAX_FRAGMENT_SIZE);
                    
                    // Debug
					if(LOG.isFinestEnabled()) {
						LOG.finest("Building frame[" + fragment + "]: offset: " + offset + ", length  " + length);
						LOG.finest(toWrite + " bytes left to write");
	                }
                    
                    // Build the buffer to send as a fragment.
                    buffer = new byte[length];
                    System.arraycopy(bytes, offset, buffer, 0, length);
                    
                    frag = 
                        FrameFactory.syncFragment(StringUtils.getUtf8Bytes(uid), buffer, offset);
                        
                    // Debug
                    if(LOG.isFinestEnabled()) {
						LOG.finest("Sending fragment: " + fragment++);
						LOG.finest("\n****************\n" + frag + "\n****************");
	                }
					
					synchronized(ReplicationSync.this.ackLock) {
						try {
						
                        	// Send the fragment
                        	ReplicationSync.this.writeFrame(frag, stream);
                	
                        	// Increment the offset and decrement the bytes to write.
                        	offset += length;
                        	toWrite -= length;
							
							if (toWrite > 0) {
								// If we aren't finished, wait for an ack
								if(LOG.isFinerEnabled()) {
									LOG.finer("Waiting for ack");
			                    }
								ReplicationSync.this.progress = 
									((double)(bytes.length-toWrite)/(double)bytes.length)*PERCENT_SCALE;
								if(LOG.isFineEnabled()) {
									ReplicationSync.this.reportProgress(
										ReplicationSync.this.progress);
								}
								long waitStart = System.currentTimeMillis();
								ReplicationSync.this.ackLock.wait(ACK_TIMEOUT_MILLIS);
								if (ReplicationSync.this.cancelled
									|| System.currentTimeMillis() - waitStart >= ACK_TIMEOUT_MILLIS) {
									LOG.warning("FV_SYNCH_FAILED");
									ReplicationSync.this.progress = 0;
									toWrite = 0;
								}
								
							}
						} catch (Throwable e) {
							LOG.warning("FV_SYNCH_FAILED", e);
							ReplicationSync.this.progress = 0;
							toWrite = 0;
						}
					}
                } while (toWrite > 0);
                
            } finally {
                synchronized(ReplicationSync.this.ackLock) {
                    ReplicationSync.this.synching = false;
                }
            }
        }
        
        @Override
        public void run() {
			try {
            	this.doExport();
			} catch (Throwable e) {
				LOG.warning("FV_SYNCH_FAILED", e);
			}
        }
    }
    
    private class ImportThread extends Thread {
        private final byte[] data;
        private final OutputStream stream;
        
        public ImportThread(byte[] data, OutputStream stream) {
            super("Failover Synchronization Complete Update");
            
            this.data = data;
            this.stream = stream;
        }
        
        @Override
        public void run() {
            ByteArrayInputStream bais = null;
            try {
                if (LOG.isFineEnabled()) {
					ReplicationSync.this.reportProgress(ReplicationSync.PERCENT_MAX);
                }
                // Build streams
                bais = new ByteArrayInputStream(data);
                
                // Retrieve the configuration manager
                ConfigurationManager cm = ConfigurationManager.getInstance();
                
                // Log the import
                LOG.info("FV_IMPORTING_CONFIGURATION");
                
                // Import the configuration
                ImportInfo importInfo = new ImportInfo();
                long checksum = 
                    cm.importFailover(bais, 
                    ConfigurationManager.getKeyChars(), importInfo);
                    
                // Debug info
                LOG.info("FV_IMPORT_CHECKSUM", checksum);
                
                LOG.info("FV_STANDBY_SERVER_UPDATED");
                
                // Close the stream
                bais.close();
                
                
                // Send an OK message back to the master.
				ReplicationSync.this.writeFrame(FrameFactory.okResponse(StringUtils.getUtf8Bytes("Imported data OK")), stream);
				ReplicationSync.this.lastSyncTime = new Date();
            } catch(IOException ioe) {
				LOG.warning("FV_IMPORT_ERROR", ioe);
            } catch (Exception me) {
				LOG.warning("FV_IMPORT_ERROR", me);
                try {
                    String s = ResourceBundleWrapper.LOGGING.getString("FV_IMPORT_ERROR")
                         + " : "+me.getMessage();
						
					ReplicationSync.this.writeFrame(FrameFactory.errorResponse(s.getBytes(StandardCharsets.UTF_8)), stream);
                } catch (IOException ex) {
                    //ignore
                }
            } finally {
				synchronized (ReplicationSync.this.ackLock) {
					ReplicationSync.this.synching = false;
	                ReplicationSync.this.progress = 0;
	                ReplicationSync.this.lastReportedPercent = -1;
				}
			}
        }
    }
	
}
