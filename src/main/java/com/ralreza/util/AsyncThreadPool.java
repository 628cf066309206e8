package com.ralreza.util;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An asynchronous thread pool backed by a bounded task queue.
 */
public final class AsyncThreadPool {
  /**
   * The logger.
   */
  private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

  /**
   * Maximum queue size.
   */
  private static final int MAX_QUEUE_SIZE = 50000;
  /**
   * Default queue size.
   */
  private static final int DEFAULT_QUEUE_SIZE = 10000;

  /**
   * Queue processing threads.
   */
  private final List<WorkerThread> idleWorkers;
  /**
   * Maximum number of spawned threads.
   */
  private final int maxThreads;
  /**
   * Running number of threads.
   */
  private int activeCount;
  /**
   * The pending message queue.
   */
  private List<WorkerTask> taskQueue;

  /**
   * Monitor of the pending message queue.
   */
  private final QueueMonitor queueMonitor;

  /**
   * Indicates whether the pool is running.
   */
  private boolean running;

  /**
   * The threadNamePrefix of this thread pool, each thread gets a unique threadNamePrefix that is used at the end.
   */
  private final String threadNamePrefix;

  /**
   * The max size of the queue available to this thread pool.
   */
  private final int queueSizeLimit = MAX_QUEUE_SIZE;

  /**
   * The name of this thread pool.
   */
  private final String name;

  /**
   * Creates the thread pool.
   *
   * @param poolName
   *          the name
   * @param maxThreadCount
   *          the max threads allocated by the pool
   * @param threadNamePrefix
   *          name prefix assigned to the threads managed by this thread pool instance
   */
  public AsyncThreadPool(final String poolName, final int maxThreadCount,
      final String threadNamePrefix) {
    this.name = poolName;
    this.maxThreads = maxThreadCount;
    this.threadNamePrefix = threadNamePrefix;
    this.activeCount = 0;

    // The pool starts empty; worker threads are created on demand in acquireWorker.
    this.idleWorkers = new ArrayList<>(this.maxThreads);
    this.taskQueue = new LinkedList<>();
    this.running = true;
    this.queueMonitor = new QueueMonitor(this);
    // The monitor starts at once, so tasks submitted right after construction are picked up.
    this.queueMonitor.start();
  }

  /**
   * Notifies the pool that a worker thread is available.
   *
   * @param worker
   *          the worker
   */
  public void returnWorker(final WorkerThread worker) {
    synchronized (this.idleWorkers) {
      if (worker != null) {
        this.idleWorkers.add(worker);
        // activeCount counts workers that have been handed out, so it goes back down as each one
        // returns. A null worker only wakes the threads that are waiting.
        this.activeCount--;
      }
      this.idleWorkers.notifyAll();
    }

    // This wakes the shutdown loop, which counts each wake-up on taskQueue toward its limit.
    synchronized (this.taskQueue) {
      // notify queue monitor
      this.taskQueue.notifyAll();
    }
  }

  /**
   * Retrieves an unused / newly created worker thread.
   * 
   * @return the worker thread acquired to service the request, returns NULL if max allowed threads are consumed
   */
  WorkerThread acquireWorker() {
    synchronized (this.idleWorkers) {
      WorkerThread worker = null;
      final int idleWorkerCount = this.idleWorkers.size();

      // acquire worker if available
      if (idleWorkerCount > 0) {
        // Taking the last element avoids shifting the rest of the list.
        worker = this.idleWorkers.remove(idleWorkerCount - 1);
        this.activeCount++;
      } else if (this.maxThreads == 0 || this.activeCount < this.maxThreads) {
        this.activeCount++;
        worker = new WorkerThread(this.threadNamePrefix + "-" + this.activeCount);
        worker.start();
      }
      return worker;
    }
  }

  /**
   * Submits a task to the thread pool for processing.
   *
   * @param task
   *          the task request
   * 
   * @throws LowMemoryException
   *           low memory
   */
  public void submit(final WorkerTask task) throws LowMemoryException {
    // After shutdown, submitted tasks are dropped silently and no memory is reserved for them.
    if (!this.running) {
      return;
    }

    // check memory constraints
    if (!SystemUtil.getSystemMemoryInfo().tryReserve(this.name, task.getMemorySize(),
        BinaryDataUnit.KILOBYTES)) {
      // Memory is reserved in kilobytes before the task is queued. It must be released on every
      // path that drops the task.
      throw new LowMemoryException();
    }

    boolean queued = false;

    synchronized (this.taskQueue) {
      // check max capacity
      if (this.queueSizeLimit > this.taskQueue.size()) {
        queued = true;
        this.taskQueue.add(task);

        // notify queue monitor
        this.taskQueue.notifyAll();
      }
    }

    // A full queue drops the task with only a warning; the caller gets no exception.
    if (!queued) {
      // release the reserved memory
      SystemUtil.getSystemMemoryInfo().release(this.name, task.getMemorySize(),
          BinaryDataUnit.KILOBYTES);

      LOGGER.warning("ASYN_TP_QUEUE_FULL");
    }
  }

  /**
   * Returns the total number of waiting tasks.
   * 
   * @return the queue size
   */
  public int getQueueSize() {
    synchronized (this.taskQueue) {
      return this.taskQueue.size();
    }
  }

  /**
   * Flushes all tasks currently in the queue.
   */
  public void clearQueue() {
    synchronized (this.taskQueue) {
      while (!this.taskQueue.isEmpty()) {
        WorkerTask task = this.taskQueue.remove(0);

        // release the reserved memory
        SystemUtil.getSystemMemoryInfo().release(this.name, task.getMemorySize(),
            BinaryDataUnit.KILOBYTES);
      }
    }
  }

  /**
   * Gets the queue capacity for this thread pool instance.
   * 
   * @return the queue capacity
   */
  public int getQueueCapacity() {
    return MAX_QUEUE_SIZE;
  }

  /**
   * Return the name of the thread pool.
   * 
   * @return the name
   */
  public String getName() {
    return this.name;
  }

  /**
   * Shut-down the pool and all its threads and its queue.
   */
  public void shutdown() {
    this.running = false;

    // Shutdown waits while tasks remain. The number of wake-ups is capped at the starting queue
    // size plus 1, and any tasks still queued after that are discarded with their memory released.
    while (true) {
      synchronized (this.taskQueue) {
        if (this.taskQueue.size() == 0) {
          this.queueMonitor.stopMonitor();
          break;
        }

        try {
          int loopCount = 0;
          final int maxLoops = this.taskQueue.size() + 1;

          // give the workers some time to do the work we got
          while (taskQueue.size() > 0) {
            // wait releases the taskQueue lock, so the monitor can take tasks off the queue in the
            // meantime.
            this.taskQueue.wait();
            loopCount++;

            if (loopCount > maxLoops) {
              break;
            }
          }
          // stop the QueueMonitor wait loop
          this.queueMonitor.stopMonitor();

          // empty any residual in the queue
          while (!this.taskQueue.isEmpty()) {
            WorkerTask task = this.taskQueue.remove(0);

            // release the reserved memory
            SystemUtil.getSystemMemoryInfo().release(this.name, task.getMemorySize(),
                BinaryDataUnit.KILOBYTES);
          }
        } catch (InterruptedException e) {
          // continue trying to complete processing;
          // next loop may succeed
        }
      }
    }
    // stop the worker threads
    synchronized (this.idleWorkers) {
      for (WorkerThread worker : this.idleWorkers) {
        worker.shutdown();
      }
    }
  }

  /**
   * Monitors the task queue for new work that needs to be processed.
   */
  class QueueMonitor extends Thread {

    /**
     * Indicates whether the monitor is running.
     */
    private boolean running;

    /**
     * The parent thread pool maintaining this monitor instance.
     */
    private final AsyncThreadPool pool;

    /**
     * Instantiates a new queue monitor.
     *
     * @param threadPool
     *          the thread pool
     */
    public QueueMonitor(final AsyncThreadPool threadPool) {
      // As a daemon thread, the monitor does not keep the JVM alive on its own.
      super("Queue Monitor");
      setDaemon(true);
      this.pool = threadPool;
      this.running = true;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @SuppressWarnings("synthetic-access")
	@Override
    public void run() {
      while (this.running) {
        // The monitor holds the queue lock only while waiting, and lets it go before blocking on a
        // worker.
        synchronized (AsyncThreadPool.this.taskQueue) {
          // wait for work
          while (this.running && AsyncThreadPool.this.taskQueue.size() == 0) {
            try {
              AsyncThreadPool.this.taskQueue.wait();
            } catch (InterruptedException e) {
              // reloop in loop check or continue processing
            }
          }
        }
        WorkerThread worker = null;
        // wait for an available worker
        synchronized (AsyncThreadPool.this.idleWorkers) {
          while (true) {
            // acquireWorker locks idleWorkers again, which is allowed because Java monitors are
            // reentrant. A null result waits until returnWorker sends a notify.
            worker = AsyncThreadPool.this.acquireWorker();
            if (worker == null) {
              try {
                // wait for a worker to be returned
                AsyncThreadPool.this.idleWorkers.wait();
              } catch (InterruptedException e) {
                // retry acquiring a worker
              }
            } else {
              // exit loop if we have a worker
              break;
            }
          }
        }

        // The queue is checked again because it may have been cleared or drained while a worker
        // was being acquired. If it is empty, the worker goes straight back.
        WorkerTask task = null;
        synchronized (AsyncThreadPool.this.taskQueue) {
          // get next task to be processed
          if (AsyncThreadPool.this.taskQueue.size() > 0) {
            task = AsyncThreadPool.this.taskQueue.remove(0);
          }
        }

        if (task != null) {
          // submit task
          worker.submit(task, this.pool);
        } else {
          // no tasks in queue, return the worker to pool
          AsyncThreadPool.this.returnWorker(worker);
        }
      }

      // notify blocked master threads
      synchronized (AsyncThreadPool.this.taskQueue) {
        // This wakes a shutdown thread that may still be waiting on taskQueue.
        AsyncThreadPool.this.taskQueue.notifyAll();
      }
    }

    /**
     * Stops the monitor.
     */
    public void stopMonitor() {
      // Both locks are notified so the monitor can leave whichever wait it is blocked in.
      this.running = false;
      synchronized (AsyncThreadPool.this.taskQueue) {
        AsyncThreadPool.this.taskQueue.notifyAll();
      }
      synchronized (AsyncThreadPool.this.idleWorkers) {
        AsyncThreadPool.this.idleWorkers.notifyAll();
      }
    }
  }
}
