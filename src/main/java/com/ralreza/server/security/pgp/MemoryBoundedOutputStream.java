package com.ralreza.server.security.pgp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;

import javax.annotation.Nonnull;

/**
 * ByteArrayOutputStream subclass that counts heap usage by the stream (by other streams or components in the server).
 */
public class MemoryBoundedOutputStream extends ByteArrayOutputStream
{
    
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    private static final String STREAM_CLOSED_MESSAGE =
        ResourceBundleWrapper.LOGGING.getString( "OPGP_FSBAOS_STREAM_CLOSED" );
    
    /**
     * Has close() been called.
     */
    private boolean closed = false;
    
    /**
     * Total number of kilobytes actually used by the stream (lower bound).
     */
    private long usedKilobytes;

    /*
     * Log message labels.
     */
    private static final String MEMORY_AVAILABLE_LABEL = "memory available (KB) = ";
    private static final String MEMORY_USED_LABEL = "memory used (KB) = ";
    private static final String MEMORY_RESERVED_LABEL = "memory reserved (KB) = ";
    private static final String SEPARATOR = ", ";

    /*
     * Default initial capacity.
     */
    private static final int DEFAULT_CAPACITY = (int) BinaryDataUnit.KILOBYTES.toBytes( 8 );

    
    /**
     * Creates a new memory bounded output stream.
     */
    public MemoryBoundedOutputStream()
    {
        this( DEFAULT_CAPACITY );
    }

    
    /**
     * Creates a new memory bounded output stream that has the specified amount of memory available in bytes.
     *
     * @param capacity
     */
    public MemoryBoundedOutputStream( int capacity )
    {
        // Zero or negative capacity is rejected.
        if ( capacity <= 0 )
        {
            throw new IllegalArgumentException( "" + capacity );
        }

        if ( LOGGER.isFinestEnabled() )
        {
            LOGGER.finest( MEMORY_AVAILABLE_LABEL + SystemUtil.getAvailableMemory( BinaryDataUnit.KILOBYTES ) );
        }

        // The reservation is rounded up to whole kilobytes, so even one byte reserves a full
        // kilobyte.
        long delta = roundToKilobytes( capacity ); 

        // Memory is reserved before the array is allocated. If the reservation fails, a
        // RuntimeException is thrown and no array is created.
        if ( SystemUtil.getSystemMemoryInfo().tryReserve( "pgp", BinaryDataUnit.BYTES.toKilobytes( delta ), BinaryDataUnit.KILOBYTES ) )
        {
            addUsedMemory( delta );
            buf = new byte[ capacity ];

            if ( LOGGER.isFinestEnabled() )
            {
                LOGGER.finest( ( MEMORY_RESERVED_LABEL ) + BinaryDataUnit.BYTES.toKilobytes( delta )
                    + SEPARATOR + ( MEMORY_USED_LABEL ) + usedKilobytes + SEPARATOR + ( MEMORY_AVAILABLE_LABEL ) + SystemUtil.getAvailableMemory( BinaryDataUnit.KILOBYTES ) );
            }
        }
        else
        {
            throw new RuntimeException( ResourceBundleWrapper.LOGGING.getString( "OPGP_FSBAOS_MEM_ALLOC_ERR", Long.toString( delta ) ) );
        }
    }

    
    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(int)
     */
    @Override
    public void write( int b )
    {
        write( new byte[] { ( byte ) b }, 0, 1 );
    }

    
    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(byte[])
     */
    @Override
    public void write( @Nonnull byte[] b )
    {
        write( b, 0, b.length );
    }

    
    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
     */
    @Override
    public void write( byte[] b, int off, int len )
    {
        if ( closed )
        {
            throw new IllegalStateException( STREAM_CLOSED_MESSAGE );
        }

        // does the buffer have to grow (to double its size or to the required size)?
        int newcount = len + count;
        // The old length is kept so its reservation can be released once super.write has replaced
        // the array.
        int capacity = buf.length;
        boolean extended = false;

        if ( newcount > capacity )
        {
            extended = true;
            // For example capacity 8192, count 8000 and len 500 give newcount 8500 and newcapacity
            // max(16384, 8500) = 16384. If the shift overflows to a negative number, max picks
            // newcount.
            int newcapacity = Math.max( ( capacity << 1 ), newcount );

            // On a failed reservation the stream is closed, releasing everything it held, and any
            // later write throws IllegalStateException.
            if ( ! reserveMemory( newcapacity ) )
            {
                close();
                throw new RuntimeException( ResourceBundleWrapper.LOGGING.getString( "OPGP_FSBAOS_MEM_ALLOC_ERR", Integer.toString( newcapacity ) ) );
            }

        }

        super.write( b, off, len );

        // the old buffer has been replaced, release its reservation
        if ( extended )
        {
            // Release comes after the write, so both reservations are held while the old and new
            // arrays both exist.
            releaseMemory( capacity );        
        }
    }

    
    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#close()
     */
    @SuppressWarnings( "boxing" )
    @Override
    public void close()
    {
        if ( LOGGER.isFinestEnabled() )
        {
            LOGGER.finest( "closing stream: " + ( MEMORY_USED_LABEL ) + usedKilobytes + SEPARATOR 
                + ( MEMORY_AVAILABLE_LABEL ) + SystemUtil.getAvailableMemory( BinaryDataUnit.KILOBYTES ) );
        }
        
        // A second close is a no-op, so usedKilobytes is released only once.
        if ( ! closed )
        {
            // release all used memory.
            buf = null;
            SystemUtil.getSystemMemoryInfo().release( "pgp", usedKilobytes, BinaryDataUnit.KILOBYTES );
            usedKilobytes = 0L;
            closed = true;
        }

        if ( LOGGER.isFinestEnabled() )
        {
            LOGGER.finest( "closed stream: " + ( MEMORY_USED_LABEL ) + usedKilobytes + SEPARATOR 
                + ( MEMORY_AVAILABLE_LABEL ) + SystemUtil.getAvailableMemory( BinaryDataUnit.KILOBYTES ) );
        }
    }

    
    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#toByteArray()
     */
    @Override
    @Nonnull
    public byte[] toByteArray()
    {
        // not implemented
        throw new RuntimeException( "NYI" );
    }

    
    /**
     * @return the size of the buffer; fails if the stream has been closed.
     */
    public int getCapacity()
    {
        if ( closed )
        {
            throw new IllegalStateException( STREAM_CLOSED_MESSAGE );
        }

        return buf.length;
    }

    
    /**
     * @return the number of bytes that can be written before the buffer grows.
     */
    public int getRemainingCapacity()
    {
        return buf.length - count;
    }

    
    /**
     * Get the memory (in <em>kilobytes</em>) used by this stream.
     */
    public long getUsedKilobytes()
    {
        return usedKilobytes;
    }

    
    /**
     * Round a byte count <strong>up</strong> to the nearest kilobyte.  Note that this could yield negative values (near <code>Long.MAX_VALUE</code>) for
     * values within 1 kilobyte of overflowing.
     *
     * @param  bytes a non-negative number.
     * 
     * @return the input value expressed in multiples of 1 kilobyte.
     * 
     * @throws IllegalArgumentException if <code>bytes &lt; 0</code>
     */
    public static long roundToKilobytes( long bytes )
    {
        if ( bytes < 0 )
        {
            throw new IllegalArgumentException( "" + bytes );
        }
        if ( bytes == 0 )
        {
            return 0;
        }

        // Exact multiples of a kilobyte come back unchanged, and anything else rises to the next
        // multiple. Zero returns 0 early.
        long remainder = bytes % BinaryDataUnit.KILOBYTES.toBytes( 1 );
        return bytes + ( remainder == 0 ? 0 : BinaryDataUnit.KILOBYTES.toBytes( 1 ) - remainder );
    }

    
    /**
     * Counts memory without reserving it, so the caller must already have reserved it, as the
     * constructor does.
     */
    private void addUsedMemory( long bytes )
    {
        // only counts memory that has already been reserved
        assert bytes >= 0;
        
        long delta = BinaryDataUnit.BYTES.toKilobytes( roundToKilobytes( bytes ) );

        usedKilobytes += delta;

    }

    
    private boolean reserveMemory( long bytes )
    {
        assert bytes >= 0;
        
        long delta = BinaryDataUnit.BYTES.toKilobytes( roundToKilobytes( bytes ) );

        boolean success = SystemUtil.getSystemMemoryInfo().tryReserve( "pgp", delta, BinaryDataUnit.KILOBYTES );

        if ( success )
        {
            usedKilobytes += delta;

            if ( LOGGER.isFinestEnabled() )
            {
                LOGGER.finest( ( MEMORY_RESERVED_LABEL ) + delta + SEPARATOR + ( MEMORY_USED_LABEL ) + usedKilobytes
                    + SEPARATOR + ( MEMORY_AVAILABLE_LABEL ) + SystemUtil.getAvailableMemory( BinaryDataUnit.KILOBYTES ) );
            }
        }

        return success;
    }

    
    /**
     * Rounds the same way as reserveMemory before releasing and subtracting.
     */
    private void releaseMemory( long bytes )
    {
    	assert bytes >= 0;
        
        long delta = BinaryDataUnit.BYTES.toKilobytes( roundToKilobytes( bytes ) );

        SystemUtil.getSystemMemoryInfo().release( "pgp", delta, BinaryDataUnit.KILOBYTES );
        usedKilobytes -= delta;

        if ( LOGGER.isFinestEnabled() )
        {
            LOGGER.finest( ( MEMORY_RESERVED_LABEL ) + delta + SEPARATOR + ( MEMORY_USED_LABEL ) + usedKilobytes + SEPARATOR 
                + ( MEMORY_AVAILABLE_LABEL ) + SystemUtil.getAvailableMemory( BinaryDataUnit.KILOBYTES ) );
        }
    }

}
