package com.ralreza.server.process;

import com.ralreza.server.listener.http.filter.LimitedInputStream;
import com.ralreza.server.listener.mime.FileBackedStream;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for acquiring one or more document resources used within request processing logic.
 * 
 */
public class DocumentWrapper {

	/**
	 * The reference name for the body document.
	 */
	private static final String BODY_NAME = "body"; // $NON_NLS$
	
	/**
	 * The reference name for a single document.
	 */
	private static final String DOCUMENT_NAME = "document"; // $NON_NLS$
	
	private static final String SWA_PREFIX = "swa"; //$NON-NLS-1$
	private static final String XML_SUFFIX = ".xml"; //$NON-NLS-1$
	private static final String TXT_SUFFIX = ".txt"; //$NON-NLS-1$
	
	/**
	 * Specifies a unique resource used for storing a document.
	 */
	private FileResource documentResource;
	
	/**
	 * Specifies a unique resource used for storing a document body.
	 */
	private FileResource bodyResource;
	
	/**
	 * Indicates which document should be used by routing logic.
	 */
	private boolean useDocument;
	
	/**
	 * A file resource that is shared between the request and response.
	 */
	public static final class FileResource {
		private final String name;										//the reference name for this resource
		private final File file;										//the location where the data is stored
		private final boolean overflow;									//indicates if this is stored on the overflow file system
		/**
		 * Also the number of bytes currently reserved for this resource, which is what
		 * deleteAndRelease returns.
		 */
		private long length;											//the length of the resource
		
		/**
		 * Constructs the response file.
		 * 
		 * @param name		The reservation name.
		 * @param file		The file used on the underlying system.
		 * @param overflow	Indicates if this file resides on the overflow volume.
		 */
		public FileResource(String name, File file, boolean overflow) {
			this.name = name;
			this.file = file;
			this.overflow = overflow;
		}
		
		/**
		 * Get the temp file used by this response.
		 * 
		 * @return The temp file used by this response.
		 */
		public File getFile() {
			return file;
		}
		
		/**
		 * Set the length of this resource (does not sync with file).
		 * 
		 * @param value The size of this resource (does not sync with file).
		 */
		public void setLength(long value) {
			this.length = value;
		}
		
		/**
		 * Delete the underlying file
		 */
		public void deleteFile() {
			// Unlike deleteAndRelease, this returns no reserved bytes. length is cleared only when
			// the delete succeeds.
			if(file.delete()) {
				length = 0;
			}
		}
		
		/**
		 * Get the reservation name.
		 * 
		 * @return The reservation name.
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Deletes this resource and returns any reserved memory to the source file system.
		 * 
		 * @return Indicates whether the file was successfully deleted.
		 */
		public boolean deleteAndRelease() {
			// A missing file counts as deleted. Bytes are released only after a successful delete,
			// so a failed delete keeps both the reservation and the caller's reference.
			boolean result = true;
			if(file != null && file.exists()) {
				result = file.delete();
			}
			if(length > 0 && result) {
				releaseBytes(length);
				length = 0;
			}
			return result;
		}

		/**
		 * Updates the resources used by a response or request to match the size written
		 * to the underlying file. Any extra memory in use is returned to the underlying
		 * file system and any memory that wasn't previously reserved is acquired.
		 */
		public void syncSize() {
			//are more or less bytes used by this resource now?
			long currentSize = file.length();
			
			//if we have over-set the amount of data we need to write, return the memory to
			//the overworked file system. This should rarely, if ever, happen.
			if (length > currentSize) {
				
				//if fewer bytes are used than reserved, release the excess
				releaseBytes(length - currentSize);
				// Example: 100 bytes reserved and 60 written releases 40, and length becomes 60.
				length = currentSize;
			}
			
			//Otherwise if we have way under-set the amount of data we're writing, we need
			//to get more memory.
			else if (length < currentSize) {
				
				//try to reserve more memory from the pool if we need it.
				long needed = currentSize - length;
				// Example: 100 reserved and 150 written requests 50 more. If that is refused,
				// length stays 100 and only 100 are released later.
				if (reserveBytes(needed)) {
					length = currentSize;
				}
			}
		}

		/**
		 * Reserves more bytes of data.
		 * 
		 * @param needed	The amount of bytes needed.
		 * @return			Indicates if the reservation was successful.
		 */
		private boolean reserveBytes(long needed) {
			boolean result;
			// Reserve and release must hit the same pool, chosen by the overflow flag set in
			// createResource.
			if(overflow) {
				result = SystemUtil.getFileSystem().tryReserve(name, needed, BinaryDataUnit.BYTES);
			} else {
				result = SystemUtil.getTempFileSystem().tryReserve(name, needed, BinaryDataUnit.BYTES);
			}
			return result;
		}

		/**
		 * Returns reserved bytes tothe file system.
		 * 
		 * @param bytesToRelease	The number of bytes to release.
		 */
		private void releaseBytes(long bytesToRelease) {
			if(overflow) {
				SystemUtil.getFileSystem().release(name, bytesToRelease, BinaryDataUnit.BYTES);
			} else {
				SystemUtil.getTempFileSystem().release(name, bytesToRelease, BinaryDataUnit.BYTES);
			}
		}
	}


	/**
	 * Constructs this document.
	 * 
	 * @param head 		A small header byte array to insert into the document.
	 * @param data		The complete input stream used to form the document to be analyzed.
	 */
	public DocumentWrapper(byte[] head, LimitedInputStream data) throws IOException {
		reset();
		// This document always lives on the overflow file system. It is reserved only after the
		// copy, using the real file length, since the size is not known beforehand.
		documentResource = new FileResource(DOCUMENT_NAME, FileUtils2.createTempFile(SWA_PREFIX, TXT_SUFFIX), true);

		try {
			try (OutputStream tempFileStream = new FileOutputStream(documentResource.getFile())) {
				tempFileStream.write(head);
				try (InputStream in = data) {
					StreamUtils.copy(in, tempFileStream);
				}
				long actualDocumentLength = documentResource.getFile().length();
				boolean availableSpace = SystemUtil.getFileSystem().tryReserve(documentResource.getName(), 
					actualDocumentLength, BinaryDataUnit.BYTES);
				if(availableSpace) {
					documentResource.setLength(actualDocumentLength);
				} else {
					// On a refused reservation setLength is skipped, so no reserved length is
					// recorded.
					throw new IOException(ResourceBundleWrapper.LOGGING.getString("DOCUMENT_WRAPPER_TOO_BUSY"));
				}
			}
		} catch (IOException exception) {
			// An IOException removes the file without releasing bytes. Runtime errors go through
			// releaseDocument, which releases whatever length records.
			documentResource.deleteFile();
			throw exception;
		} catch (Error | RuntimeException exception) {
			releaseDocument();
			throw exception;
		}
	}

	/**
	 * Constructs this document.
	 * 
	 * @param size		The size of the in data stream.
	 * @param data		The complete input stream used to form the document to be analyzed.
	 */
	public DocumentWrapper(long size, InputStream data) throws IOException {

		reset();
		
		//store the content to minimize the footprint
		createDocument(size);
		// size is reserved before the copy, and syncSize then corrects it to the bytes actually
		// written. If both pools refuse, createDocument throws before this point with nothing
		// reserved.
		try (InputStream in = data) {
			try (OutputStream tempFileStream = new FileOutputStream(documentResource.getFile())) {
				StreamUtils.copy(in, tempFileStream);
				documentResource.syncSize();
			}
		} catch (IOException exception) {
			releaseDocument();
			throw exception;
		} catch (Error | RuntimeException exception) {
			releaseDocument();
			throw exception;
		}
	}
	
	/**
	 * A constructor to create the request type document. Deliberately lets 
	 * any exceptions thrown percolate up so that requests can be rejected
	 * if necessary.
	 * 
	 * @param size	The size of the file required to write the data.
	 */
	public DocumentWrapper(long size) throws IOException {
		// Creates an empty document reserved at size for the caller to fill. syncDocument later
		// matches the reservation to what was written.
		reset();
		
		//create the document holder
		createDocument(size);
		setUseDocument(true);
	}
	
	/**
	 * Sync the request document size.
	 */
	public void syncDocument() {
		if(documentResource != null) {
			documentResource.syncSize();
		}
	}
	
	/**
	 * Get the resource used for storing the document.
	 * 
	 * @return The resource used for storing the document.
	 */
	public FileResource getDocumentResource() {
		return documentResource;
	}

	/**
	 * Set the body resource. Releases any resources currently held by the body.
	 * 
	 * @param resource The response temp resource.
	 */
	public void setBodyResource(FileResource resource) {
		releaseBody();
		bodyResource = resource;
	}
	
	/**
	 * Set the indicator that the document should be used for processing. If not,
	 * it is assumed that the body should be used.
	 * 
	 * @param value Indicates which resource should be used for processing.
	 */
	public void setUseDocument(boolean value) {
		this.useDocument = value;
	}
	
	/**
	 * Creates the document that is used by a request. This should be called very 
	 * shortly after this object is created. If done later, then all bets are off.
	 * The passed size dictates the cap size of the document.
	 * 
	 * @param size The document file size is reserved during creation.
	 * @throws IOException
	 */
	private void createDocument(long size) throws IOException {
		this.documentResource = createResource(DOCUMENT_NAME, SWA_PREFIX, TXT_SUFFIX, size);
	}
	
	/**
	 * Creates the body that is used by a response. This should be called very 
	 * shortly after this object is created. If done later, then all bets are off.
	 * The passed size dictates the cap size of the body.
	 * 
	 * @param size The body file size is reserved during creation.
	 * @throws IOException
	 */
	private void createBody(long size) throws IOException {
		this.bodyResource = createResource(BODY_NAME, SWA_PREFIX, XML_SUFFIX, size);
	}

	/**
	 * Tries the RAM disk pool first, then the overflow disk. If both refuse, it throws with
	 * nothing reserved. length is set to size so a later release returns exactly what was
	 * reserved. Example: size 4096 with the RAM pool full gives an overflow file with 4096
	 * reserved on the main file system.
	 */
	public static FileResource createResource(String name, String prefix, String suffix, long size) throws IOException {
		
		//try to reserve memory from the fast but small ram disk
		File file = null;
		boolean overflow = false;
		boolean availableSpace = SystemUtil.getTempFileSystem().tryReserve(name, size, BinaryDataUnit.BYTES);
		if(availableSpace) {
			file = FileUtils2.createTempFileIn(prefix, suffix, SystemUtil.ramDiskDir);
		} else {
			
			//no space is available, so go for a physical disk, and mark the file as being on 
			//the physical disk
			availableSpace = SystemUtil.getFileSystem().tryReserve(name, size, BinaryDataUnit.BYTES);
			if (availableSpace) {
				file = FileUtils2.createTempFile(prefix, suffix);
				overflow = true;
			} else {
				throw new IOException(ResourceBundleWrapper.LOGGING.getString("DOCUMENT_WRAPPER_TOO_BUSY"));
			}
		} 
		
		//return the resource
		FileResource fileResource = new FileResource(name, file, overflow);
		fileResource.setLength(size); 
		return fileResource;
		
	}
	
	/**
	 * Open the stream for the document.
	 * 
	 * @return 			A stream for the document.
	 * @throws IOException		
	 */
	public InputStream openDocumentStream() throws IOException {
		return new FileBackedStream(documentResource.getFile());
	}
	
	/**
	 * Open the stream for the body file.
	 * 
	 * @return 			A stream for the body file.
	 * @throws IOException		
	 */
	public InputStream openBodyStream() throws IOException {
		return new FileBackedStream(getActiveFile());
	}
	
	/**
	 * Get the document file.  This is used between request and response.
	 * 
	 * @return The document file.
	 */
	public File getDocumentFile() {
		return documentResource.getFile();
	}
	
	/**
	 * Get the body file.  This is used between request and response.  This
	 * will honor default document type options.
	 * 
	 * @return The body file.
	 */
	public File getActiveFile() {
		// When useDocument is false, bodyResource must already be set, as writeBody does.
		return (useDocument ? documentResource : bodyResource).getFile();
	}
	
	/**
	 * Writes the file back to the resource. Use this to update the contents of the
	 * temp file.
	 * 
	 * @param size		The size of the in data stream.
	 * @param data		The complete input stream used to form the document to be analyzed.
	 */
	public void writeBody(long size, InputStream data) throws IOException {
		
		//mark the body as the temp file
		setUseDocument(false);
		
		//release the current body (should already be done)
		releaseBody();
		
		//store the content to minimize the footprint
		createBody(size);
		// The body is reserved at size first and then synced to the written length. Only
		// IOException releases it here; other failures leave it for the next reset.
		try (InputStream in = data) {
			try (OutputStream tempFileStream = new FileOutputStream(bodyResource.getFile())) {
				StreamUtils.copy(in, tempFileStream);
				bodyResource.syncSize();
			}
		} catch (IOException exception) {
			releaseBody();
			throw exception;
		}
	}
	
	/**
	 * Resets this document. Call this before each processing step.
	 */
	public void reset() {
		releaseDocument();
		releaseBody();
	}
	
	/**
	 * Release the document resources.
	 */
	private void releaseDocument() {
		// The reference is dropped only when deletion succeeds, so a later reset can retry a
		// failed delete.
		if(this.documentResource != null && this.documentResource.deleteAndRelease()) {
			this.documentResource = null;
		}
	}
	
	/**
	 * Releases the body temp file.
	 */
	private void releaseBody() {
		if(this.bodyResource != null && this.bodyResource.deleteAndRelease()) {
			this.bodyResource = null;
		}
	}
}
