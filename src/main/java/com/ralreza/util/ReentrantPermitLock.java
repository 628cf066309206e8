/*
 * A thin wrapper over a ReentrantReadWriteLock: permits are its read lock, and exclusive mode is
 * its write lock.
 */
package com.ralreza.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A lock that many holders share for reading (permits) and one holder takes alone for changes.
 * Both modes are reentrant.
 */
public final class ReentrantPermitLock
{
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /**
   * Takes a shared permit, waiting while the lock is held exclusively.
   */
  public void acquire()
  {
    lock.readLock().lock();
  }

  /**
   * Gives back a shared permit.
   */
  public void release()
  {
    lock.readLock().unlock();
  }

  /**
   * Takes the lock alone, waiting until no permit is out.
   */
  public void lockExclusive()
  {
    // A thread that holds a permit must release it first, since the read lock cannot be upgraded
    // and this call would then wait forever.
    lock.writeLock().lock();
  }

  public void unlockExclusive()
  {
    lock.writeLock().unlock();
  }
}
