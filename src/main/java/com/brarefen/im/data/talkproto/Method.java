package com.brarefen.im.data.talkproto;

import com.brarefen.im.utils.LOG;
import com.brarefen.im.utils.NetTools;
import com.brarefen.im.utils.multithreading.MTTask;
import com.brarefen.im.utils.phonebook.PachedApache;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Utility class for calling server method with arguments.
 *
 * Protocol is a set of commands, which can be invoked at server
 * by sending JSON string as argument of call of particular command.
 *
 * This class reads received data, parses it as JSON, wraps it
 * into TalkPacket and passes it to Callback.
 *
 *
 * Asynchronous request is executed in parallel thread. So custom execution
 * order is not guaranteed.
 *
 *
 */
public class Method {
    private static final String TAG = "Method";

    /**
     * One fixed pool of 7 threads is shared by every Method instance and by executeInQueue.
     * Asynchronous calls run side by side, so results can arrive in any order.
     */
    private static ThreadPoolExecutor mTasksExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(7);
    /**
     * A single HttpClient is shared by all instances and by both the synchronous and asynchronous
     * paths.
     */
    private static HttpClient mHttpClient = PachedApache.getNewHttpClient();

    /**
     * Callback interface for asynchronous {@link Method#execute(Callback)} method.
     *
     */
    public interface Callback {
        /**
         *
         * Called from non-UI thread to report result.
         *
         * @param result
         * Received parsed {@link TalkPacket}, which contains received data and some metainformation.
         *
         */
        public void onResult(TalkPacket result);
    }

    public static void executeInQueue(MTTask task) {
        mTasksExecutor.execute(task);
    }

////////////////////////////////////////////////////////////////////////////////
///                 NON - STATIC PART /////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
    private final Object mRunningPostSync = new Object();
    /**
     * This holds the request in flight so abortRequest can cancel it from another thread. Read and
     * write it only while holding mRunningPostSync.
     */
    private HttpPost mRunningPost;
    private String mAddress;
    private JSONObject mArguments;
    private boolean mUseLongReadTimeout;

    /**
     * Create method object
     */
    public Method(String method_address) {
        mAddress = method_address;
    }

    public void setUseLongReadTimeout(boolean value) {
        mUseLongReadTimeout = value;
    }

    /**
     * The request is built on the caller's thread, so an argument-encoding failure throws
     * RuntimeException to the caller and never reaches the callback. Network and parse failures
     * reach the callback on a pool thread as an error packet. With a null callback the request is
     * still sent and the result is dropped.
     */
    public void execute(final Callback callback) {
        final HttpPost POST = NetTools.buildSecuredPOSTRequest(mAddress);

        POST.setHeader("Accept-Encoding", "deflate, gzip");
        // if args were present, add them too as "Entity" to the request
        if (mArguments != null) {
            StringEntity entity;
            //try encode arguments
            try {
                entity = new StringEntity(mArguments.toString(), "UTF-8");
            } catch (Throwable e) {
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Error while preparing method: " + mAddress, e);
                throw new RuntimeException("Error while preparing method: " + mAddress);
            } //catch (..)
             /* set arguments to the Call of a method */
            POST.setEntity(entity);
        } //if
        // This header is sent even when there are no arguments, so the body may be empty.
        POST.setHeader("Content-Type", "application/json; charset=UTF-8");
        // The 60,000 ms read timeout is applied only when requested; otherwise the client's own
        // setting applies.
        if (mUseLongReadTimeout)
            HttpConnectionParams.setSoTimeout(POST.getParams(), 60 * 1000);

        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Executing method [" + mAddress + "] with args: " + mArguments);

        Runnable executor = new Runnable() {
            private HttpClient client = mHttpClient;
            @Override
            public void run() {
                HttpResponse response = null;
                boolean resultDelivered = false;
                try {
                    // Publish the request before the blocking execute so abortRequest can reach it
                    // during the wait.
                    synchronized (mRunningPostSync) {
                        mRunningPost = POST;
                    }
                    String content;
                    try {
                        /* execute request and get entity, if no exeptions -> parse this entity and call callback */
                        response = client.execute(POST);
                         /* check that response.getEntity() != null */
                        if (response == null) throw new IOException("Response is null");
                        HttpEntity responseEntity = response.getEntity();
                        if (responseEntity == null) throw new IOException("Response entity is null");
                        content = NetTools.readContentPossibleGZip(response);

                        if (LOG.isLogEnabled())
                            LOG.DO(TAG, "Received content for method [" + mAddress + "]: " + content);
                    } finally {
                        // Clear the request in finally so a finished or failed request is never
                        // the target of abortRequest.
                        synchronized (mRunningPostSync) {
                            mRunningPost = null;
                        }
                    }

                    //transform content to JSON and pass it to callback user function
                    if (callback != null) {
                        // Parsing happens after the request slot is cleared. Bad JSON or missing
                        // status fields land in the catch below. If onResult itself throws, the
                        // catch only logs it and the callback is not called again.
                        JSONObject json = new JSONObject(content);
                        TalkPacket packet = new TalkPacket(json, content);
                        resultDelivered = true;
                        callback.onResult(packet);
                    } //if
                } catch (Throwable e) {
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Error while executing method: " + mAddress, e);
                    /* in case of any errors or exceptions report an error */
                    if (callback != null && !resultDelivered)
                        callback.onResult(new TalkPacket(true));
                } finally {
                    // Runs on every path, so the response is released whether reading succeeded or
                    // not.
                    NetTools.consumeAndClose(response);
                }
            } //run
        };
        mTasksExecutor.execute(executor);
    } //execute

        /*
    send METHOD to the server with the arguments, received from response wrap it in JSON and return TalkPacket
    * */
    public TalkPacket executeSync(boolean need_answer) {
        // Runs and blocks on the caller's thread. It returns an error packet on failure. If
        // need_answer is false and no error occurs, it returns null.
        final HttpPost POST = NetTools.buildSecuredPOSTRequest(mAddress);
        TalkPacket talkPacket = null;

        POST.setHeader("Accept-Encoding", "deflate, gzip");

        if (LOG.isLogEnabled())
            LOG.DO(TAG, "Executing method [" + mAddress + "] with args: " + mArguments);

        // if args were present, add them too as "Entity" to the request
        if (mArguments != null) {
            StringEntity entity;
            //try encode arguments
            try {
                entity = new StringEntity(mArguments.toString(), "UTF-8");
            } catch (Throwable e) {
                if (LOG.isLogEnabled()) LOG.DO(TAG, "Error while preparing method: " + mAddress, e);
                throw new RuntimeException("Error while preparing method: " + mAddress);
            } //catch (..)
             /* set arguments to the Call of a method */
            POST.setEntity(entity);
        } //if
        POST.setHeader("Content-Type", "application/json; charset=UTF-8");

        if (mUseLongReadTimeout)
            HttpConnectionParams.setSoTimeout(POST.getParams(), 60 * 1000);

        HttpResponse response = null;
        try {
            synchronized (mRunningPostSync) {
                mRunningPost = POST;
            }
            String content = null;
            try {
            /* execute request and get entity, if no exeptions -> parse this entity and call callback */
                response = mHttpClient.execute(POST);

                // When no answer is needed, the response is neither checked nor read.
                if (need_answer) {
                    if (response == null) throw new IOException("Response is null");
                    HttpEntity responseEntity = response.getEntity();
                    if (responseEntity == null)
                        throw new IOException("Response entity is null");
                    content = NetTools.readContentPossibleGZip(response);
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Received content for method [" + mAddress + "]: " + content);
                }
            } finally {
                synchronized (mRunningPostSync) {
                    mRunningPost = null;
                }
            }
            if (need_answer) {
                JSONObject json = new JSONObject(content);
                talkPacket = new TalkPacket(json, content);
            }
        } catch (Throwable e) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Error while executing method: " + mAddress, e);
            /* in case of any errors or exceptions report an error */
            talkPacket = new TalkPacket(true);
        } finally {
            NetTools.consumeAndClose(response);
        }

        return talkPacket;
    } //executeSync


    /**
     * The arguments object is created lazily, so a Method with no putArgument call sends no body.
     */
    private void checkAndCreateArgs() {
        if (mArguments == null) mArguments = new JSONObject();
    } //checkAndCreateArgs

    public void putArgument(String key, String value) {
        checkAndCreateArgs();
        try {
            // A failed put is only logged. The argument is then missing from the request and the
            // caller is not told.
            mArguments.put(key, value);
        } catch (Throwable e) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Error while adding argument '" + key + "' with [string] value '" + value + "'", e);
        } //catch (..)
    } //method

    public void putArgument(String key, long value) {
        checkAndCreateArgs();
        try {
            mArguments.put(key, value);
        } catch (Throwable e) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Error while adding argument '" + key + "' with [long] value '" + value + "'", e);
        } //catch (..)
    } //method

    //put long value, but convert it as string
    public void putArgumentAsString(String key, long value) {
        // Sends the number as a JSON string, e.g. 42 goes out as "42" instead of 42.
        putArgument(key, String.valueOf(value));
    } //method

    public void putArgument(String key, JSONObject value) {
        checkAndCreateArgs();
        try {
            mArguments.put(key, value);
        } catch (Throwable e) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Error while adding argument '" + key + "' with [JSONObject] value '" + value + "'", e);
        } //catch (..)
    } //method

    public void putArgument(String key, JSONArray value) {
        checkAndCreateArgs();
        try {
            mArguments.put(key, value);
        } catch (Throwable e) {
            if (LOG.isLogEnabled())
                LOG.DO(TAG, "Error while adding argument '" + key + "' with [JSONObject] value '" + value + "'", e);
        } //catch (..)
    } //method


    public String getMethod() {
        return mAddress;
    }

    /**
     * Aborting an in-flight request makes execute fail, so an asynchronous caller receives an
     * error packet. The abort call happens outside the lock.
     */
    public void abortRequest() {
        HttpPost runningPost = null;
        synchronized (mRunningPostSync) {
            runningPost = mRunningPost;
        }
        if (runningPost != null) {
            try {
                runningPost.abort();
            } catch (Throwable e) {
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Error while aborting the request", e);
            } //catch (..)
        } //if
    } //method
} //class Method
