/*
 * Keeps count of temporary disk space for one owner across a primary and a fallback MemoryHandler
 * location. The constructor picks a location, creates a temporary directory in it and appends the
 * resulting reservation to the caller's list. reserve and adjustReservation take bytes from the
 * current location and grow or shrink the current reservation. When the primary location refuses,
 * switchToFallback moves once to the fallback with a new directory and reservation. release
 * returns a reservation's recorded size to the location it was made in.
 */
package com.ralreza.server.partner;

import com.ralreza.server.process.ProcessException;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.MemoryHandler;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.annotation.Nonnull;

public class ClamTempSpaceManager
{
    public static final String TEMP_DIR_PREFIX = "clamav-";

    private final String ownerName;
    private final MemoryHandler primaryLocation;
    private final MemoryHandler fallbackLocation;
    /**
     * The caller's list, appended to rather than copied. It receives the constructor's reservation
     * plus at most one more from a switch to the fallback.
     */
    private final List<AbstractVirusScanner.TempFileReservation> reservations;

    /**
     * Set by selectLocation and later changed only from primary to fallback, never back.
     */
    private MemoryHandler currentLocation;
    private AbstractVirusScanner.TempFileReservation currentReservation;

    public ClamTempSpaceManager(final String ownerName, final MemoryHandler primaryLocation,
                                final MemoryHandler fallbackLocation,
                                final List<AbstractVirusScanner.TempFileReservation> reservations) throws ProcessException, IOException
    {
        this.ownerName = ownerName;
        this.primaryLocation = primaryLocation;
        this.fallbackLocation = fallbackLocation;
        this.reservations = reservations;
        // The location must be chosen before its directory can be created, and the reservation is
        // listed only after creation succeeds.
        this.currentLocation = selectLocation(primaryLocation, fallbackLocation);
        this.currentReservation = createReservation(currentLocation);
        reservations.add(currentReservation);
    }

    @Nonnull
    static MemoryHandler selectLocation(final MemoryHandler primaryLocation, final MemoryHandler fallbackLocation) throws ProcessException {
        // The primary wins whenever its getLogFile path exists. For example, a missing primary
        // path with an existing fallback path selects the fallback; if neither path exists,
        // ProcessException is thrown and no directory is created.
        if (Files.exists(primaryLocation.getLogFile()))
            return primaryLocation;
        else if (Files.exists(fallbackLocation.getLogFile()))
            return fallbackLocation;
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("CLAM_FAILED_TO_RESERVE_SPACE"));
    }

    public static AbstractVirusScanner.TempFileReservation createReservation(MemoryHandler location) throws IOException {
        // Files.createTempDirectory makes a new, uniquely named directory under the location's
        // path whose name starts with "clamav-". The reservation remembers the location so release
        // can later return space to it.
        return new AbstractVirusScanner.TempFileReservation(Files.createTempDirectory(location.getLogFile(), TEMP_DIR_PREFIX).toFile(), location);
    }

    /**
     * Reserves the given number of bytes at the current location, switching to the fallback
     * location when the current one has no room. A size of -1 is ignored.
     *
     * @param bytes
     * @throws IOException
     * @throws ProcessException
     */
    public void reserve(final long bytes) throws IOException, ProcessException {
        if (bytes == -1)
            return;
        if (!currentLocation.tryReserve(ownerName, bytes, BinaryDataUnit.BYTES))
            switchToFallback(bytes);
        // Runs after any switch, so the bytes are counted on the new fallback reservation, whose
        // location is the one that accepted them.
        currentReservation.growSize(bytes);
    }

    public void switchToFallback(final long bytes) throws IOException, ProcessException {
        // Switching is allowed only from the primary. If the manager already sits on the fallback,
        // including when the constructor chose it, the method goes straight to the exception.
        if (currentLocation == primaryLocation) {
            currentLocation = fallbackLocation;
            currentReservation = createReservation(currentLocation);
            reservations.add(currentReservation);
            // If the fallback also refuses, the new reservation stays listed and current, and the
            // exception below is still thrown.
            if (currentLocation.tryReserve(ownerName, bytes, BinaryDataUnit.BYTES))
                return;
        }
        throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("CLAM_FAILED_TO_RESERVE_SPACE", bytes));
    }

    public AbstractVirusScanner.TempFileReservation getCurrentReservation() {
        return currentReservation;
    }

    public MemoryHandler getPrimaryLocation() {
        return primaryLocation;
    }

    public MemoryHandler getFallbackLocation() {
        return fallbackLocation;
    }

    public List<AbstractVirusScanner.TempFileReservation> getReservations() {
        return reservations;
    }

    /**
     * The original size -1 means nothing was reserved yet, so the whole actualSize is reserved. A
     * growth from 100 to 150 reserves the extra 50. A shrink from 100 to 60 gives back 40, and
     * equal sizes give back 0.
     */
    public void adjustReservation(final long originSize, final long actualSize) throws ProcessException, IOException {
        if (originSize == -1)
            reserve(actualSize);
        else if (actualSize > originSize)
            reserve(actualSize - originSize);
        else {
            // give back the part of the reservation that is no longer needed
            currentReservation.shrinkSize(originSize - actualSize);
            // Shrinking the reservation and releasing at the location use the same difference, so
            // the two counts stay in step.
            currentLocation.release(ownerName, originSize - actualSize, BinaryDataUnit.BYTES);
        }
    }

    public void release(final AbstractVirusScanner.TempFileReservation reservation) {
        // Releases at the location stored in the reservation, not the current one, so space
        // reserved on the primary goes back to the primary even after a switch.
        reservation.getReservation().release(ownerName, reservation.getSize(), BinaryDataUnit.BYTES);
    }
}
