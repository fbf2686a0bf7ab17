/*
 * Runs File.delete on the background thread and passes its boolean to the callback in
 * onPostExecute, which AsyncTask runs on the main thread.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback on the main thread whether it worked. */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
{
	/** Gets the result of a delete. */
	public interface DeleteCallback
	{
		/**
		 * Called on the main thread when the delete is done.
		 *
		 * @param ok true if the file was deleted
		 */
		void onDeleted(boolean ok);
	}
	
	/** Told of the result */
	private final DeleteCallback callback;
	
	/**
	 * Constructor
	 *
	 * @param callback told of the result
	 */
	public DeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used; delete returns false when the file is missing or is a
		// non-empty directory.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean ok)
	{
		callback.onDeleted(ok);
	}
}
