/*
 * Creates single-thread executors and runs Callables on them, either delivering the result through
 * a ResultCallback posted to a Looper or blocking the caller for it up to a time limit.
 * newExecutor builds the pool, and execute and executeSync accept that pool or any other executor.
 * Failures become part of the result. The async path turns any exception into a null result. The
 * sync path turns a task failure into RuntimeException and a timeout into InterruptedException.
 */
package app.fonts;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import callback.ResultCallback;

class FontExecutors {
    static ThreadPoolExecutor newExecutor(final String threadName, final int priority, int keepAliveMillis) {
        // Core size 0, max 1 and an unbounded queue mean tasks wait and run one at a time in
        // submission order. The single thread is made on demand and ends after keepAliveMillis
        // idle.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, threadName);
                    thread.setPriority(priority);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // runs the callable on the executor and reports its result on the caller's looper
    static <T> void execute(Executor executor, final Callable<T> callable, final ResultCallback<T> callback) {
        Looper looper = Looper.myLooper();
        // On a thread with no looper, such as a plain worker, the result is posted to the main
        // looper instead.
        final Handler handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                // A failing callable still reports, with null, so the callback runs once per call.
                result = null;
            }
            final T value = result;
            handler.post(() -> callback.onResult(value));
        });
    }

    static <T> T executeSync(ExecutorService executor, Callable<T> callable, int timeoutMillis) throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // A timeout reaches the caller as InterruptedException with the message "timeout". The
            // submitted task is not cancelled here.
            throw new InterruptedException("timeout");
        }
    }
}
