/*
 * Downloads one URL into a file under targetDir on its own thread and reports progress and outcome
 * through a DownloadListener. run() opens the connection and requires a known content length. It
 * picks a file name, calls onStart and writes a companion "<name>_size" file holding the expected
 * length. It then skips the transfer, or streams the body in 1024-byte chunks and ends with
 * onComplete, onError or a silent delete. cancel() is meant to be called from another thread; it
 * sets a volatile flag that the copy loop polls.
 */
package de.fentaro.unitedkiosk.common.android.service;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends Thread {

	/**
	 * Callback listener for download progress.
	 */
	public interface DownloadListener {
		
		void onProgress(int contentLength, int read);
		void onError(int downloadId, String url, String targetDir);
		void onComplete();
		void onCancelled();
		void onStart(int downloadId, String fileName, String displayName);
	}

	private int downloadId;
	private String url;
	private String targetDir;
	private String fileName;
	private String displayName;
	/**
	 * Volatile so that a cancel() made on another thread is seen by the loop running in run().
	 */
	private volatile boolean cancelled = false;
	
	private DownloadListener listener;
	
	public FileDownloader(int downloadId, String url, String targetDir, String fileName, String displayName, DownloadListener listener) {
		
		this.downloadId = downloadId;
		this.url = url;
		this.targetDir = targetDir;
		this.fileName = fileName;
		this.displayName = displayName;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		
		File targetFile = null;
		
		try {
			
			URL linkedUrl = new URL(url);
			URLConnection conn = linkedUrl.openConnection();
			
			int contentLength = conn.getContentLength();
			// URLConnection returns -1 when the length is unknown or too large for an int; the
			// download then stops with onError, before onStart and before any file is created.
			if (contentLength == -1) {	// error
				listener.onError(downloadId, url, targetDir);
				return;
			}
			
			String targetFileName;
			// A caller-supplied name wins; otherwise the name comes from the response header, and
			// failing that from the current time in milliseconds.
			if (fileName != null) {
				targetFileName = fileName;
			} else {
				String contentDispo = conn.getHeaderField("Content-disposition");
				if (contentDispo != null && contentDispo.contains(";")) {
					// Takes the second ';'-separated part of the header and strips "filename", '='
					// and quotes, turning spaces and '/' into '-'; for example `attachment;
					// filename="a b.pdf"` gives "a-b.pdf".
					targetFileName = contentDispo.split("[;]")[1].replace("filename", "").trim().replaceAll("[=\"]", "").replaceAll("[ /]", "-");
				} else {
					targetFileName = String.valueOf(System.currentTimeMillis());
				}
			}
			
			listener.onStart(downloadId, targetFileName, displayName);
			
			// The size file is written before any data and is overwritten on every run, so it
			// survives a later failed or cancelled transfer.
			writeSizeFile(contentLength, targetFileName);
			
			targetFile = new File(targetDir, targetFileName);
			if (!targetFile.exists()) {
				
				File dir = targetFile.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				targetFile.createNewFile();
			} else {
				// An existing file is treated as finished when only its length matches, so
				// onComplete fires with no onProgress calls; a file of any other length is
				// rewritten from byte zero.
				if (contentLength == targetFile.length()) {
					listener.onComplete();
					return;
				}
			}
			
			InputStream in = new BufferedInputStream(conn.getInputStream());
			OutputStream out = new FileOutputStream(targetFile);
			
			int count = 0;
			byte data[] = new byte[1024];

			// Cancellation is checked only between 1024-byte reads, so a blocked read delays it; a
			// read that returns after cancel() ends the loop before any further progress is sent.
			while (!cancelled) {
				
				int size = in.read(data);
				if (size <= 0 || cancelled) {
					break;
				}

				count += size;
				
				// The count is cumulative and is reported before the chunk is written; for a
				// 2500-byte body read as 1024, 1024 and 452 bytes, progress goes 1024, 2048, 2500.
				listener.onProgress(contentLength, count);
				
				out.write(data, 0, size);
			}
			
			
			out.flush();
			out.close();
			in.close();

			// After a cancel the partial file is removed with no further callback, because
			// cancel() already sent onCancelled; a byte count that differs from the announced
			// length deletes the file and reports onError.
			if(cancelled) {
				targetFile.delete();
			} else if (count == contentLength) {
				listener.onComplete();
			} else {
				targetFile.delete();
				listener.onError(downloadId, url, targetDir);
			}
			
		} catch (IOException e) {
			// Any I/O failure deletes whatever target file was created, and onError is withheld if
			// the download had been cancelled.
			e.printStackTrace();
			if(targetFile != null) {
				targetFile.delete();
			}
			if(!cancelled) {
				listener.onError(downloadId, url, targetDir);
			}
		}
	}

	/**
	 * Stores the size as decimal text in the platform default charset, for example 2500 becomes
	 * "2500" in "<fileName>_size" next to the target.
	 */
	private void writeSizeFile(int size, String fileName) throws IOException {
		File target = new File(targetDir, fileName + "_size");
		if (!target.exists()) {
			File dir = target.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			target.createNewFile();
		}
		OutputStream out = new FileOutputStream(target);
		out.write(String.valueOf(size).getBytes());
		out.flush();
		out.close();
	}

	public void cancel() {
		cancelled = true;
		// The listener is called on the thread that calls cancel(), not on the download thread.
		listener.onCancelled();
	}
}
