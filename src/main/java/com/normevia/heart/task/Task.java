package com.normevia.heart.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A piece of background work: doInBackground runs on a shared pool after the delay (seconds), and
 * the listener then gets its result on the main thread.
 */
public abstract class Task {

    private static ScheduledExecutorService pool = Executors.newScheduledThreadPool(3);

    private TaskListener listener;
    private int delay;
    private volatile Object result;

    /**
     * Later tasks run on a pool of this many threads; tasks already queued still run.
     */
    public static synchronized void setPoolSize(int size) {
        pool.shutdown();
        pool = Executors.newScheduledThreadPool(size);
    }

    public abstract Object doInBackground(Task task, Object arg);

    public Task setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    public Task setDelay(int seconds) {
        this.delay = seconds;
        return this;
    }

    /**
     * null until doInBackground has returned.
     */
    public Object getResult() {
        return result;
    }

    public void execute() {
        ScheduledExecutorService executor;
        synchronized (Task.class) {
            executor = pool;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    result = doInBackground(Task.this, null);
                } catch (RuntimeException e) {
                    result = null;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(Task.this, result);
                        }
                    }
                });
            }
        }, delay, TimeUnit.SECONDS);
    }

    public interface TaskListener {
        void onComplete(Task task, Object result);
    }
}
