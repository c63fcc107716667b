// Stand-in for the Facebook SDK's GraphRequestBatch: its requests are sent one after the other (each a
// GraphRequest GET); each request's callback gets its response, then the batch callbacks run.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphRequestBatch {
    public interface Callback {
        void onBatchCompleted(GraphRequestBatch batch);
    }

    private final List<GraphRequest> requests;
    private final List<Callback> callbacks = new ArrayList<Callback>();

    public GraphRequestBatch(Collection<GraphRequest> requests) {
        this.requests = new ArrayList<GraphRequest>(requests);
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    /**
     * The SDK sends several requests as one batched call.
     */
    public GraphRequestAsyncTask executeAsync() {
        return GraphRequestAsyncTask.start(this);
    }

    List<GraphRequest> getRequests() {
        return requests;
    }

    List<Callback> getCallbacks() {
        return callbacks;
    }
}
