/*
 * Wraps AsyncTask so that each lifecycle step is forwarded to an optional TaskListener, and lets
 * subclasses supply background work through process. A background run calls process first and then
 * gives its result to the listener's runInBackground. That method's return becomes the task result
 * delivered to onResult or onCancelledWithResult.
 */
package app.async;

import android.os.AsyncTask;

public abstract class CallbackAsyncTask<Params, LoopValue, LoopResult, Progress, Result>  extends AsyncTask<Params, Progress, Result> {

	protected TaskListener<Params, Result> listener = null;
	/**
	 * Stored here for subclasses to call once per item; this class itself never invokes it.
	 */
	protected LoopCallback<Params, LoopValue, LoopResult> loopCallback = null;

	protected CallbackAsyncTask() {
	}

	public interface TaskListener<Params, Result>{
		void onStart(AsyncTask task);
		void onResult(AsyncTask task, Result result);
		void onCancelledWithResult(AsyncTask task, Result result);
		Result runInBackground(AsyncTask task, Result passedResult, Params... params);
		void onCancelled(AsyncTask task);
	}
	public interface LoopCallback<Params, LoopValue, LoopResult>{
		LoopResult onLoop(AsyncTask task, int index, LoopValue value, Params... params);
	}

	@SuppressWarnings("unchecked")
	protected Result process(Params[] params) {
		return null;
	}

	@SuppressWarnings("unused")
	public void setListener(TaskListener<Params, Result> listener){
		this.listener = listener;
	}

	@SuppressWarnings("unused")
	public void setLoopCallback(LoopCallback<Params, LoopValue, LoopResult> callback){
		this.loopCallback = callback;
	}

	@Override
	protected Result doInBackground(Params[] params) {
		// Without a listener, process is not called and the task result is null; with one, the
		// listener can pass on, replace or drop process's result.
		return listener != null ? listener.runInBackground(this, process(params), params) : null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(listener != null){
			listener.onCancelled(this);
		}
	}
	@Override
	protected void onCancelled(Result result) {
		super.onCancelled(result);
		if(listener != null){
			listener.onCancelledWithResult(this, result);
		}
	}
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if(listener != null){
			listener.onResult(this, result);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(listener != null){			
			listener.onStart(this);
		}
	}
}
