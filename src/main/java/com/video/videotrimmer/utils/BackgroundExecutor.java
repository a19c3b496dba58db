/*
 * Runs Runnable tasks on a shared scheduled thread pool, optionally after a delay, and keeps each
 * task that carries an id or serial in a static queue guarded by the class lock. Tasks sharing a
 * serial run one at a time: execute defers a task whose serial already has a started entry. When a
 * task finishes, onFinished removes it and starts the next queued task with that serial. The queue
 * also lets cancelAll find tasks by id, and each task's hasRun flag limits its body to at most one
 * run.
 */
package com.video.videotrimmer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundExecutor {

    /**
     * The pool is sized at twice the processor count, and as a ScheduledExecutorService it accepts
     * delayed tasks.
     */
    public static final Executor threadPool = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    private static Executor currentExecutor = threadPool;

    private static final List<Task> taskQueue = new ArrayList<>();
    private static final ThreadLocal<String> currentSerial = new ThreadLocal<>();

    private BackgroundExecutor() {
    }

    /**
     * A positive delay needs a scheduling executor and otherwise throws. With no delay, an
     * ExecutorService submit returns a Future, while a plain Executor leaves the result null.
     */
    private static Future<?> scheduleTask(Runnable command, long delayInMillis) {
        Future<?> future = null;
        if (delayInMillis > 0) {
            if (currentExecutor instanceof ScheduledExecutorService) {
                ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) currentExecutor;
                future = scheduledExecutorService.schedule(command, delayInMillis, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }

        } else {

            if (currentExecutor instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) currentExecutor;
                future = executorService.submit(command);

            } else {
                currentExecutor.execute(command);
            }

        }
        return future;
    }

    public static synchronized void execute(Task task) {

        Future<?> future = null;

        // A task whose serial already has a started queued entry is not scheduled here; it waits
        // in the queue with a null future until the running one finishes.
        if (task.serial == null || !isSerialRunning(task.serial)) {
            task.started = true;
            future = scheduleTask(task, task.delay);
        }

        // Only tasks with an id or serial are tracked, and a task already picked up by a pool
        // thread (hasRun set) is left out of the queue.
        if ((task.id != null || task.serial != null) && !task.hasRun.get()) {
            task.future = future;
            taskQueue.add(task);
        }
    }

    /**
     * Cancels the queued tasks with this id: one not yet run is dropped, a running one is
     * interrupted only when mayInterruptIfRunning is set.
     */
    public static synchronized void cancelAll(String id, boolean mayInterruptIfRunning) {
        for (int i = taskQueue.size() - 1; i >= 0; i--) {
            Task task = taskQueue.get(i);
            if (id.equals(task.id)) {
                if (task.future != null) {
                    task.future.cancel(mayInterruptIfRunning);
                }
                // Setting hasRun makes a pending run() skip its body. A task that already ran or
                // is running keeps its entry, which its own onFinished removes.
                if (!task.hasRun.getAndSet(true)) {
                    taskQueue.remove(i);
                }
            }
        }
    }


    /**
     * Only entries marked started count, so tasks still waiting behind a serial don't block each
     * other.
     */
    private static boolean isSerialRunning(String serial) {
        for (Task task : taskQueue) {
            if (task.started && serial.equals(task.serial)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the earliest-queued match, so the waiting tasks of a serial start in the order they
     * were passed to execute.
     */
    private static Task pollTaskBySerial(String serial) {
        int len = taskQueue.size();
        Task task = null;
        for (int i = 0; i < len; i++) {
            if (serial.equals(taskQueue.get(i).serial)) {
                task = taskQueue.remove(i);
                break;
            }
        }

        return task;
    }

    /**
     * Base for queued work; subclasses supply runTask. An empty id or serial is stored as null,
     * and a task with both null is never queued.
     */
    public static abstract class Task implements Runnable {

        private String id;
        private long delay;
        private long executeAt;
        private Future<?> future;
        private String serial;
        private boolean started;
        private AtomicBoolean hasRun = new AtomicBoolean();

        public Task(String id, long delay, String serialId) {
            if (!"".equals(id)) {
                this.id = id;
            }

            if (delay > 0) {
                this.delay = delay;
                // executeAt records the absolute due time, so a deferred serial task can later be
                // rescheduled for only its remaining delay.
                this.executeAt = System.currentTimeMillis() + delay;
            }

            if (!"".equals(serialId)) {
                this.serial = serialId;
            }
        }

        @Override
        public void run() {

            // getAndSet runs the body at most once and lets cancelAll suppress a task that was
            // scheduled but not yet started.
            if (!hasRun.getAndSet(true)) {
                try {

                    currentSerial.set(this.serial);
                    runTask();
                } finally {
                    onFinished();
                }
            }
        }

        public abstract void runTask();

        /**
         * Called from finally, so a task that throws still releases its serial; untracked tasks
         * have nothing to clean up.
         */
        private void onFinished() {

            if (id != null || serial != null) {
                currentSerial.set(null);
                Task newTask = null;
                synchronized (BackgroundExecutor.class) {
                    taskQueue.remove(this);
                    if (serial != null) {
                        newTask = pollTaskBySerial(serial);
                        if (null != newTask) {
                            if (newTask.delay != 0L) {
                                // A nonzero delay becomes what is left of the queued task's own
                                // executeAt, never below zero.
                                newTask.delay = Math.max(0, newTask.executeAt - System.currentTimeMillis());
                            }
                            // Example: a task queued with delay 500 whose predecessor finishes 200
                            // ms after it was built is rescheduled with delay 300. execute
                            // re-enters under the class lock already held, and because the
                            // finished task was removed first, the successor is not blocked by it.
                            execute(newTask);
                        }
                    }
                }

            }


        }
    }
}
