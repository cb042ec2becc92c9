/*
 * Keeps issue cover bitmaps in one shared instance, each stored as a file named after the issue ID
 * in the app's files directory. getCoverBitmap decodes that file when it exists. Otherwise it
 * downloads the cover from the issue's cover URL with Picasso and writes it there. setContext must
 * be called before the first lookup, since file paths and Picasso both use the context.
 */
package de.fentaro.unitedkiosk.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoverImageCache {
	
	private static final CoverImageCache instance = new CoverImageCache();
	private static final int placeholderId = R.drawable.default_placeholder;
	
	private Context context;
	
	public static CoverImageCache getInstance() {
		return instance;
	}
	
	private CoverImageCache() { }
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	private File fileFor(String issueId) {
		String fileName = issueId + ".jpg";
		return new File(context.getFilesDir(), fileName);
	}
	
	public Bitmap getCoverBitmap(String issueId) {
		File bitmapFile = fileFor(issueId);
		if (bitmapFile.exists()) {
			return BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
		} else {
			// Returns null when the issue is unknown or the download or write fails.
			return downloadCover(issueId);
		}
	}
	
	private Bitmap downloadCover(String issueId) {
		
		Issue issueToDownload = KioskLogic.getInstance().getIssueManager().findIssueById(issueId);
		
		if (issueToDownload != null) {
			
			try {
				// Picasso's get() loads synchronously, so this path must run off the main thread.
				Bitmap bitmap = Picasso.with(context).load(issueToDownload.getCoverUrl()).get();
				FileOutputStream out = new FileOutputStream(fileFor(issueId));
				// Written before returning, so the next lookup for this ID reads the file instead
				// of downloading again.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}

}
