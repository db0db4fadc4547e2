/*
 * Downloads one URL with a GET on an AsyncTask into a hidden file beside the destination. Back on
 * the UI thread, it renames that file onto the destination if the whole body was read, and deletes
 * it otherwise. loadUrlToFile builds the loader, attaches the listener and starts it. The listener
 * is called in both cases, so it must check the destination file to tell success from failure.
 */
package com.ralrenex.historyhero;

import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class UrlLoader extends AsyncTask<Void, Void, Void> {

	private URL mURL;
	private File mDestinationFile;
    private File mTemporaryFile;
    private OnUrlLoadedListener mOnUrlLoadedListener;
    private boolean mLoaded;

    public static UrlLoader loadUrlToFile(String urlStr, File destinationFile, OnUrlLoadedListener onUrlLoadedListener) throws MalformedURLException {
        UrlLoader loader = new UrlLoader(urlStr, destinationFile);
        loader.setOnUrlLoadedListener(onUrlLoadedListener);
        // executeOnExecutor with the thread pool lets several downloads run at once. It is only
        // available from Honeycomb, so older releases fall back to execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loader.execute();
        }
        return loader;
    }

    public UrlLoader(String urlStr, File destinationFile) throws MalformedURLException {
		mURL = new URL(urlStr);
        mDestinationFile = destinationFile;
        // The temporary file has a leading dot and sits in the same directory; for example,
        // cache/map.png is loaded into cache/.map.png.
        mTemporaryFile = new File(destinationFile.getParent(), "." + destinationFile.getName());
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) mURL.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			try (FileOutputStream fileOutput = new FileOutputStream(mTemporaryFile);
					InputStream inputStream = urlConnection.getInputStream()) {
				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				// read returns -1 at the end of the stream, which ends this copy loop of up to 1
				// KB per chunk.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
				}
			}
			// An error status or a dropped connection throws before this point.
			mLoaded = true;
		} catch (final ProtocolException e) {
			e.printStackTrace();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Only a whole download is renamed into place; a failed one is dropped, so the listener
		// finds no new destination file.
		if (mLoaded) {
			mTemporaryFile.renameTo(mDestinationFile);
		} else {
			mTemporaryFile.delete();
		}
        if (mOnUrlLoadedListener != null) {
            mOnUrlLoadedListener.onUrlLoaded(this);
        }
    }

    public void setOnUrlLoadedListener(OnUrlLoadedListener onUrlLoadedListener) {
        mOnUrlLoadedListener = onUrlLoadedListener;
    }

    public interface OnUrlLoadedListener {
        public void onUrlLoaded(UrlLoader urlLoader);
    }
}
