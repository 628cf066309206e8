/*
 * Runs one load test described by a PerformancePolicy. It loads the policy's stored document,
 * optionally runs it once through the policy's cached task list to prepare the request body, then
 * starts one PerformanceThread per virtual client, all sharing one Results. Depending on the mode
 * it waits for a time limit or for the threads to finish, then stops gathering, cancels the
 * threads and joins them all before returning. signalResults lets another thread end a timed wait
 * early.
 */
package com.ralreza.server.testing;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ProcessRunner;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class PerformanceRunner {
    private PerformanceRunner() {
    }

    public static void runPolicy(PerformancePolicy policy, boolean captureResponse, Results results) throws ProcessException {
        TaskListManager taskListManager = TaskListManager.getInstance();
        byte[] document = taskListManager.getDocument(policy.getDocument()).getDocument();
        ProcessState requestState = new ProcessState();
        // Every request is labelled as UTF-8 XML.
        requestState.setContentTypeHeader("text/xml; charset=\"utf-8\"");
        String taskListId = policy.getTaskList();
        // Without a task list id, or when no task list is cached under it, the stored document is
        // sent as loaded.
        if (!StringUtils.isEmpty((CharSequence) taskListId)) {
            TaskList tl = taskListManager.getCachedTaskList(taskListId);
            if (tl != null) {
                DataFunnel funnel = new DataFunnel(document, tl);
                requestState.setServletName(tl.getDisplayName());
                ProcessRunner.runProcess(funnel, requestState);

                try {
                    // If the task list run left a request filter on the state, the body is the
                    // filter's decoded content written out; otherwise it is the funnel's bytes.
                    RequestHandler requestFilter = requestState.getRequestFilter();
                    if (requestFilter == null) {
                        document = funnel.getBytes();
                    } else {
                        requestFilter.decodeContent(requestState, funnel);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        funnel.setOutput(baos);
                        funnel.writeOut();
                        document = baos.toByteArray();
                    }
                } catch (RequestManagerException | IOException | DataFunnelExportException e) {
                    // Wraps filter, I/O and export failures so callers see one ProcessException
                    // type.
                    throw new ProcessException(e.getMessage(), e);
                }
            }
        }

        // A response capture uses a single client regardless of the policy's setting.
        int virtualClients = captureResponse ? 1 : policy.getVirtualClients();
        List<PerformanceThread> perfThreads = new ArrayList<>(virtualClients);
        // When the task list run left the request state ready, an empty body is sent.
        if (requestState.isReady()) {
            document = new byte[0];
        }

        PerformancePolicy.RunMode runMode = policy.getRunMode();
        switch(runMode) {
            case ITERATIONS:
                // Expected total is iterations times clients, e.g. 100 iterations with 4 clients
                // gives 400 requests.
                results.setTotalRequests(policy.getIterations() * virtualClients);
                break;
            // Any mode other than ITERATIONS is treated as time based.
            case TIME:
            default:
                results.setTime(policy.getDuration());
        }

        results.setTimeBased(PerformancePolicy.RunMode.TIME == runMode);

        for(int i = 0; i < virtualClients; ++i) {
            PerformanceThread perfThread = new PerformanceThread(policy, document, requestState, results);
            perfThread.setCaptureResponse(captureResponse);
            perfThreads.add(perfThread);
        }

        for(PerformanceThread perfThread : perfThreads) {
            perfThread.start();
        }

        // Time-based runs wait for the configured duration unless signalled earlier
        if (!captureResponse && PerformancePolicy.RunMode.ITERATIONS != runMode) {
            try {
                // Policy duration is in seconds, e.g. 30 becomes 30000 ms for the wait, which also
                // returns early when signalResults notifies this same Results object.
                long duration = TimeUnit.SECONDS.toMillis(policy.getDuration());
                synchronized(results) {
                    results.wait(duration);
                }
            } catch (InterruptedException e) {
            }
        } else {
            // Iteration runs and captures end on their own, so the runner waits for each thread
            // instead; an interrupted join is ignored.
            for(PerformanceThread perfThread : perfThreads) {
                try {
                    perfThread.join();
                } catch (InterruptedException e) {
                }
            }
        }

        if (!captureResponse) {
            // Gathering stops before the threads are cancelled; each thread checks its stop flag
            // only after finishing its current request.
            results.stopGathering();

            for(PerformanceThread perfThread : perfThreads) {
                perfThread.cancel();
            }
        }

        // Final join ensures no thread is still writing to the shared results when runPolicy
        // returns; for threads already joined it returns at once.
        for(PerformanceThread perfThread : perfThreads) {
            try {
                perfThread.join();
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Wakes a runner blocked in the timed wait; it must lock the same Results object the wait
     * uses.
     */
    public static void signalResults(Results results) {
        synchronized(results) {
            results.notify();
        }

    }
}
