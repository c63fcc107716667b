// Stand-in for the Facebook SDK's GraphRequestAsyncTask: sends a GraphRequestBatch in the background and
// hands the responses to the callbacks on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, List<GraphResponse>> {
    private final GraphRequestBatch batch;

    private GraphRequestAsyncTask(GraphRequestBatch batch) {
        this.batch = batch;
    }

    static GraphRequestAsyncTask start(GraphRequestBatch batch) {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(batch);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    @Override
    protected List<GraphResponse> doInBackground(Void... params) {
        List<GraphResponse> responses = new ArrayList<GraphResponse>();
        for (GraphRequest request : batch.getRequests()) {
            if (isCancelled()) break;
            responses.add(request.send());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<GraphResponse> responses) {
        for (GraphResponse response : responses) {
            GraphRequest.Callback callback = response.getRequest().getCallback();
            if (callback != null) callback.onCompleted(response);
        }
        for (GraphRequestBatch.Callback callback : batch.getCallbacks()) {
            callback.onBatchCompleted(batch);
        }
    }
}
