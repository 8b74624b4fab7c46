package com.zalmenex.nznews;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * External storage, where downloads are saved.
 */
public final class StorageHelper {

  private StorageHelper() {
  }

  /**
   * True when external storage is mounted and writable.
   */
  public static boolean isExternalStorageWritable() {
    // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Hands the file at url to the DownloadManager, which saves it in the public Downloads folder
   * under the name guessed from the url.
   */
  public static void download(Context context, String url) {
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    // The name comes from the url path, e.g. .../files/report.pdf is saved as Download/report.pdf.
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));
    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
  }
}
