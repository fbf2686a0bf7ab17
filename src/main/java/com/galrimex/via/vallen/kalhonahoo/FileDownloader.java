/*
 * Runs one download per start intent, in arrival order, on a HandlerThread. Each file is written
 * to a sibling .part file and renamed into place, and the service reports DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR in broadcasts limited to this app's package. onStartCommand, CANCEL handling,
 * the jobs list and onDestroy all run on the main thread. The worker only reads each job's
 * volatile cancelled flag and posts the job's removal back to the main thread. The service stops
 * once the list empties.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads files for AudioCacheService, one after another on its own worker thread, and broadcasts
 * how each download goes. It is not an IntentService: a CANCEL is handled on the main thread at
 * once, so it reaches a download that is running as well as one that waits in the queue.
 */
public class FileDownloader extends Service
{
	/** One requested download */
	private final class Job implements Runnable
	{
		final String uri;
		final String toPath;
		final String acceptHeader;
		final boolean autoplay;
		final boolean overwrite;
		/**
		 * Null when the intent carries no list; download then skips the content-type check.
		 */
		final ArrayList<String> unacceptableMimeTypes;
		
		/** Set on the main thread by a CANCEL, read by the worker */
		volatile boolean cancelled;
		
		Job(Intent intent)
		{
			uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
			toPath = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH");
			acceptHeader = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", false);
			overwrite = intent.getBooleanExtra("com.galrimex.via.vallen.kalhonahoo.extra.OVERWRITE", false);
			unacceptableMimeTypes = intent.getStringArrayListExtra("com.galrimex.via.vallen.kalhonahoo.extra.UNACCEPTABLE_MIME_TYPES");
		}
		
		@Override
		public void run()
		{
			download(this);
			// The job leaves the list on the main thread, where the list is kept.
			mainHandler.post(new Runnable() {
				
				@Override
				public void run()
				{
					jobs.remove(Job.this);
					// The platform ignores stopSelf(id) when a start with a newer id has been
					// issued, even one not yet handed to onStartCommand, so a request still on its
					// way keeps the service alive.
					if (jobs.isEmpty())
						stopSelf(lastStartId);
				}
				
			});
		}
	}
	
	/** The thread that downloads */
	private HandlerThread workerThread;
	
	/** Runs the jobs on the worker thread */
	private Handler worker;
	
	/** Runs code on the main thread */
	private Handler mainHandler;
	
	/** The jobs that wait or run, used on the main thread only */
	private final ArrayList<Job> jobs = new ArrayList<Job>();
	
	/** The id of the latest start, for stopSelf once no job is left */
	private int lastStartId;
	
	@Override
	public void onCreate()
	{
		workerThread = new HandlerThread("FileDownloader");
		workerThread.start();
		worker = new Handler(workerThread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Kept for every start, CANCEL included, so the stopSelf posted by a finishing job names
		// the latest start.
		lastStartId = startId;
		// With START_NOT_STICKY the system does not restart the service with a null intent, so the
		// action can be read directly.
		if ("com.galrimex.via.vallen.kalhonahoo.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// Every job of the uri is cancelled, whether it waits or runs. The worker sends CANCELLED.
			String uri = intent.getStringExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI");
			for (Job job : jobs)
			{
				if (job.uri.equals(uri))
					job.cancelled = true;
			}
			// A CANCEL that finds no job would otherwise leave the service running with nothing to
			// do; while jobs remain, their own completion stops it.
			if (jobs.isEmpty())
				stopSelf(startId);
			return START_NOT_STICKY;
		}
		Job job = new Job(intent);
		// The job is listed on the main thread before it is posted, so any later CANCEL for the
		// uri, which also runs on the main thread, sees it.
		jobs.add(job);
		// DOWNLOADING is sent when the job is taken, before it waits for the worker. AudioCacheService
		// sends CANCEL only for items in DOWNLOADING, so a job waiting here can be cancelled too.
		Intent downloading = result("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.DOWNLOADING", job);
		downloading.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH", job.toPath);
		sendBroadcast(downloading);
		// The worker Looper handles one message at a time, so jobs run one after another in
		// posting order.
		worker.post(job);
		return START_NOT_STICKY;
	}
	
	/**
	 * Downloads the file of a job on the worker thread and broadcasts the outcome.
	 *
	 * @param job the job to run
	 */
	private void download(Job job)
	{
		// A job cancelled while it waited never opens a connection.
		if (job.cancelled)
		{
			sendBroadcast(result("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.CANCELLED", job));
			return;
		}
		File target = new File(job.toPath);
		// Without OVERWRITE a complete file already at the path is kept.
		if (!job.overwrite && target.exists())
		{
			sendDownloaded(job);
			return;
		}
		// The file is written beside the target and renamed when complete, so the target never
		// holds a partial file.
		File part = new File(job.toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(job.uri).openConnection();
			connection.setRequestProperty("Accept", job.acceptHeader);
			// getResponseCode sends the request; any code other than 200, such as 206 or 304, ends
			// the job as an ERROR that names the code.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				sendError(job, "HTTP " + code + " for " + job.uri);
				return;
			}
			String contentType = connection.getContentType();
			if (contentType != null && job.unacceptableMimeTypes != null)
			{
				// Example: a Content-Type of "Audio/MPEG; charset=binary" becomes "audio/mpeg"
				// before the lookup, so the list entries must be lower case and have no
				// parameters.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (job.unacceptableMimeTypes.contains(mimeType))
				{
					sendError(job, "Unacceptable content type " + mimeType + " for " + job.uri);
					return;
				}
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				// The flag is read before each read of up to 8192 bytes, so a CANCEL stops the
				// copy within one chunk, though a read that blocks on the network has to return
				// first.
				while (!job.cancelled && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				// Both streams close even when a read or write throws; the IOException then
				// reaches the catch, which deletes the .part file.
				out.close();
				in.close();
			}
			// A cancel that lands after the last read still discards the finished file instead of
			// keeping it.
			if (job.cancelled)
			{
				part.delete();
				sendBroadcast(result("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.CANCELLED", job));
			}
			else if (part.renameTo(target))
				sendDownloaded(job);
			else
			{
				// renameTo reports failure by returning false, not by throwing, so the .part file
				// is removed here by hand.
				part.delete();
				sendError(job, "Unable to move the download to " + job.toPath);
			}
		}
		catch (IOException e)
		{
			part.delete();
			sendError(job, e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
	
	/**
	 * Makes a broadcast about a job, carrying its uri as it was received.
	 *
	 * @param action the broadcast action
	 * @param job the job
	 * @return the broadcast intent
	 */
	private Intent result(String action, Job job)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the broadcast to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.FROM_URI", job.uri);
		return intent;
	}
	
	/**
	 * Broadcasts that the file of a job is downloaded.
	 *
	 * @param job the job
	 */
	private void sendDownloaded(Job job)
	{
		Intent intent = result("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.DOWNLOADED", job);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.TO_PATH", job.toPath);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.AUTOPLAY", job.autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that the download of a job failed.
	 *
	 * @param job the job
	 * @param message what went wrong
	 */
	private void sendError(Job job, String message)
	{
		Intent intent = result("com.galrimex.via.vallen.kalhonahoo.FileDownloader.broadcast.ERROR", job);
		intent.putExtra("com.galrimex.via.vallen.kalhonahoo.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy()
	{
		// Jobs still left end as cancelled, and the worker stops once they are done.
		for (Job job : jobs)
			job.cancelled = true;
		// quitSafely still runs messages that are already due before the Looper stops, so each
		// posted job still runs, sees its flag and broadcasts CANCELLED.
		workerThread.quitSafely();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
