/*
 * Sends print jobs one at a time on a single background daemon thread and keeps failed jobs for a
 * later retry. submit copies the content, the worker calls the Sender, and a false result or an
 * exception puts the job on the failed list. retryFailed drains that list and queues each job
 * again.
 */
package org.fentaro.client.platform.bar.print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.fentaro.client.platform.casutil.L;

public final class PrinterJobQueue {
    public interface Sender { boolean send(String printer, List<String> content) throws Exception; }
    private static final class Job {
        final String printer;
        final List<String> content;
        Job(String printer, List<String> content) {
            this.printer = printer;
            // Copied so that later changes to the caller's list do not alter a queued job.
            this.content = Collections.unmodifiableList(new ArrayList<String>(content));
        }
    }
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            // A daemon thread does not keep the JVM running, so jobs still queued at exit are not
            // sent.
            Thread t = new Thread(r, "AikaPos-PrintQueue"); t.setDaemon(true); return t;
        }
    });
    private final Sender sender;
    private final List<Job> failed = new ArrayList<Job>();
    public PrinterJobQueue(Sender sender) { this.sender = sender; }
    public void submit(String printer, List<String> content) { enqueue(new Job(printer, content)); }
    private void enqueue(final Job job) {
        worker.execute(new Runnable() { public void run() {
            boolean ok = false;
            try { ok = sender.send(job.printer, job.content); }
            catch (Exception ex) { L.e("PrintQueue", "Print request failed", ex); }
            // Locked because failedCount and retryFailed read and clear the list from other
            // threads.
            if (!ok) synchronized (failed) { failed.add(job); }
        }});
    }
    public int failedCount() { synchronized (failed) { return failed.size(); } }
    public void retryFailed() {
        List<Job> retry;
        // The list is copied and cleared under the lock and enqueued outside it; a job that fails
        // again is added back by its own run.
        synchronized (failed) { retry = new ArrayList<Job>(failed); failed.clear(); }
        for (Job job : retry) enqueue(job);
    }
    /**
     * The empty task runs only after every job queued before it, so get returns once those are
     * done or throws TimeoutException.
     */
    public void awaitIdle(long timeoutMs) throws Exception {
        worker.submit(new Runnable() { public void run() {} }).get(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
