/*
 * Sends HTTP requests described by RequestParameter. A request either blocks on the caller's
 * thread or is queued on a fixed pool of worker threads. Each verb method sets the method constant
 * on the parameter and passes it to processRequest, which wraps it in an HTTPRequest built on the
 * one shared ApacheHttpClient. With a listener, the request goes to the pool and its outcome
 * reaches the listener; without one, it runs at once and its string result is returned. Instance()
 * lazily creates a shared instance, release() drops it and stops the pool, and shutDown() only
 * closes the client.
 */
package com.mj.ahttp;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NetTool {

    private final String TAG = "mj.ahttp";
    /**
     * Set by Instance() and cleared by release(), so the next Instance() after a release builds a
     * new tool with a new pool and client.
     */
    private static NetTool tool = null;
    private ExecutorService pooling;
    /**
     * Every HTTPRequest this instance creates receives this same client, so configHead headers go
     * to the client used by all later requests.
     */
    private ApacheHttpClient httpClient;
    /**
     * Pool size, read only when initTool creates a pool; a value of 0 falls back to the processor
     * count.
     */
    private int MAX_TASK = 5;

    public NetTool() {
        httpClient = new ApacheHttpClient();
        initTool();
    }

    public static NetTool Instance() {
        if (tool == null) {
            tool = new NetTool();
        }
        return tool;
    }

    public void release() {
        tool = null;
        // shutdownNow interrupts running workers, and queued requests that have not started are
        // discarded without running.
        pooling.shutdownNow();
    }

    private void initTool() {
        // A pool is built only when none exists or the old one was shut down. With MAX_TASK at 5
        // there are five threads, so a sixth async request waits in the pool's unbounded queue.
        if (pooling == null || pooling.isShutdown()) {
            //如果未设置最大并发任务数，任务最大并发数设置为核心线程数
            if (MAX_TASK == 0) {
                MAX_TASK = Runtime.getRuntime().availableProcessors();
            }
            pooling = Executors.newFixedThreadPool(MAX_TASK, new ThreadFactory() {
                private AtomicInteger count = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "NETTOOL-Pooling Thread #" + count.getAndIncrement());
                }
            });
        }
    }

    public void configHead(String header, String value) {
        httpClient.addHeader(header, value);
    }

    public ApacheHttpClient getHttpClient() {
        return httpClient;
    }

    public void configHead(Map<String, String> _head) {
        for (Map.Entry<String, String> entry : _head.entrySet()) {
            configHead(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Async form, and the other async verbs follow the same pattern. A null rp is ignored without
     * calling the listener. An exception thrown while setting up or submitting goes to
     * listener.failure instead of the caller.
     */
    public void post(RequestParameter rp, HTTPListener listener) {
        if (rp != null) {
            try {
                rp.setMethod(RequestParameter.POST);
                processRequest(rp, listener, true);
            } catch (Exception e) {
                listener.failure(rp, e);
            }
        }
    }

    public void put(RequestParameter rp, HTTPListener listener) {
        if (rp != null) {
            try {
                rp.setMethod(RequestParameter.PUT);
                processRequest(rp, listener, true);
            } catch (Exception e) {
                listener.failure(rp, e);
            }
        }
    }

    public void delete(RequestParameter rp, HTTPListener listener) {
        if (rp != null) {
            try {
                rp.setMethod(RequestParameter.DELETE);
                processRequest(rp, listener, true);
            } catch (Exception e) {
                listener.failure(rp, e);
            }
        }
    }

    public void get(RequestParameter rp, HTTPListener listener) {
        if (rp != null) {
            try {
                rp.setMethod(RequestParameter.GET);
                processRequest(rp, listener, true);
            } catch (Exception e) {
                listener.failure(rp, e);
            }
        }
    }

    public void head(RequestParameter rp, HTTPListener listener) {
        if (rp != null) {
            try {
                rp.setMethod(RequestParameter.HEAD);
                processRequest(rp, listener, true);
            } catch (Exception e) {
                listener.failure(rp, e);
            }
        }
    }

    /**
     * Blocking form, and the other blocking verbs follow the same pattern. It runs on the calling
     * thread and returns what HTTPRequest.request() gives, or throws.
     */
    public String post(RequestParameter rp) throws Exception {
        if (rp == null)
            throw new NullPointerException("request parameter can not null");

        rp.setMethod(RequestParameter.POST);
        return processRequest(rp, null, false);
    }

    public String put(RequestParameter rp) throws Exception {
        if (rp == null)
            throw new NullPointerException("request parameter can not null");

        rp.setMethod(RequestParameter.PUT);
        return processRequest(rp, null, false);
    }

    public String delete(RequestParameter rp) throws Exception {
        if (rp == null)
            throw new NullPointerException("request parameter can not null");

        rp.setMethod(RequestParameter.DELETE);
        return processRequest(rp, null, false);
    }

    public String get(RequestParameter rp) throws Exception {
        if (rp == null)
            throw new NullPointerException("request parameter can not null");

        rp.setMethod(RequestParameter.GET);
        return processRequest(rp, null, false);
    }

    public String head(RequestParameter rp) throws Exception {
        if (rp == null)
            throw new NullPointerException("request parameter can not null");

        rp.setMethod(RequestParameter.HEAD);
        return processRequest(rp, null, false);
    }

    /**
     * When true, the request is submitted to the pool and null is returned; when false, a
     * two-argument HTTPRequest runs inline. If the pool is null or shut down, an async request is
     * not submitted and its listener hears nothing.
     */
    private String processRequest(RequestParameter rp, HTTPListener listener,
                                  boolean isAsynchronous) throws Exception {
        String result = null;
        if (isAsynchronous) {
            if (pooling != null && !pooling.isShutdown()) {
                pooling.submit(new HTTPRequest(rp, listener, httpClient));
            }
        } else {
            result = new HTTPRequest(rp, httpClient).request();
        }
        return result;
    }

    public void cancel(RequestParameter parameter) {
        // A null parameter throws NullPointerException; otherwise this has an effect only while a
        // request is attached to the parameter.
        parameter.cancel();
    }

    public void shutDown() {
        // This closes only the shared client; the pool and the singleton stay, and release() is
        // the separate call that stops the workers.
        httpClient.shutdown();
    }

}
