/*
 * Keeps a per-language cache of downloaded full-screen ad HTML under the app's files directory and
 * serves a random one, with packaged assets chosen by display size as a second source. A pass
 * starts at downloadAdFullscreenWithIdArray: folders for ids absent from the JSON array are
 * deleted, then each listed URL is fetched with If-None-Match from the stored ETag and a 200 body
 * is saved as id_<langIndex>.html beside its .tag. All fields are static and shared: langIndex
 * picks the files used, downloadInProgress blocks overlapping passes and cancelRequested ends one
 * between entries.
 */
package com.solsatra.glads;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GLOfflineAdFullScreenManager {
	private static String embeddedFullscreenDirPath = "ads/interstitials/";
	/**
	 * Appended to getFilesDir(); each subfolder is one ad id holding its .html and .tag files per
	 * language index.
	 */
	private static String fullscreenDirPath = "/glads/offline/fullscreen/";
	private static boolean downloadInProgress = false;
	/**
	 * Set by cancelCurrentDownloads and cleared when a pass begins, so only a cancel made during a
	 * pass has effect.
	 */
	private static boolean cancelRequested = false;
	private static int langIndex = 0;

	public static void cancelCurrentDownloads() {
		cancelRequested = true;
	}

	/**
	 * Recurses into children before the path itself, renames it by appending
	 * System.currentTimeMillis() and deletes the renamed entry; any exception ends the attempt
	 * silently.
	 */
	private static void deleteDirWithSubdirs(File file) {
		try {
			if (file.isDirectory()) {
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					deleteDirWithSubdirs(new File(file, children[i]));
				}
			}
			// The directory is now empty so delete it
			File randomFile = new File(file.getAbsolutePath()
					+ System.currentTimeMillis());
			file.renameTo(randomFile);
			randomFile.delete();
		} catch (Exception e) {
		}
	}

	/**
	 * The new language index is stored even when a pass is running, so the running loop uses it
	 * for the ids it has not reached yet. Cleanup runs before downloading, and both run
	 * synchronously on the caller's thread.
	 */
	public static void downloadAdFullscreenWithIdArray(JSONArray array, int newLangIndex) {
		langIndex = newLangIndex;
		if (downloadInProgress) {
			return;
		}

		downloadInProgress = true;
		removeFullscreensExcludingIdsInArray(array);
		downloadEachFullscreenInIdArray(array);
	}

	/**
	 * Processes entries in array order; an empty array, a cancel, or the end of the loop each
	 * clear downloadInProgress. Non-object entries and ids that fail isEntryInDir are skipped.
	 */
	private static void downloadEachFullscreenInIdArray(
			JSONArray array) {
		if (array.length() < 1) {
			downloadInProgress = false;
			return;
		}

		cancelRequested = false;

		for (int i = 0; i < array.length(); i++) {
			if (cancelRequested) {
				downloadInProgress = false;
				return;
			}

			JSONObject obj = array.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			String id = obj.optString("id");
			String url = obj.optString("URL");

			if (!isEntryInDir(fullscreenDirPath, id)) {
				continue;
			}

			// load the ETag stored with the previous download
			String etag = readFile(Utils.getContext().getFilesDir()
					.getAbsolutePath()
					+ fullscreenDirPath
					+ id
					+ "/" + id + "_" + langIndex + ".tag");
			String content = null;

			try {
				// create a new HttpClient and GET request
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);

				// send the etag from the previous response

				if (etag != null) {
					request.addHeader("If-None-Match", etag);
				}

				// execute HTTP GET Request
				HttpResponse response = client.execute(request);

				// A 304 after a matching ETag falls outside this branch, so content stays null and
				// the cached files remain as they are.
				if (response.getStatusLine().getStatusCode() == 200) {
					Header etagHeader = response.getFirstHeader("Etag");
					if (etagHeader != null) {
						etag = etagHeader.getValue();
					} else {
						etag = null;
					}

					if (etag == null) // store an empty tag when none was sent
					{
						etag = "";
					}

					// Collects the body line by line with "\n" after each, so the stored file ends
					// with a newline whenever the body is non-empty.
					BufferedReader in = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));
					StringBuffer sb = new StringBuffer("");
					String line = "";

					while ((line = in.readLine()) != null) {
						sb.append(line + "\n");
					}

					in.close();

					content = sb.toString();
				}
			} catch (Exception e) {
				etag = null;
				content = null;
			}

			// write file only if it is not null
			if (content != null) {
				// The .html is written first; its existence alone makes the id eligible for
				// display. A failed .html write deletes the .tag, so the next run downloads it
				// again.
				boolean written = GLOfflineAdFullScreenManager.writeFile(fullscreenDirPath + id,
						id + "_" + langIndex + ".html", content);
				GLOfflineAdFullScreenManager.writeFile(fullscreenDirPath + id,
						id + "_" + langIndex + ".tag", written ? etag : null);
			}
		}
		downloadInProgress = false;
	}

	/**
	 * Both paths are canonicalised, so ".." and symlinks are resolved before comparing; the id
	 * passes only if the result is an immediate child of the base folder named exactly id. For
	 * example "x/../y" resolves to base/y, whose name differs from the id, so it fails.
	 */
	private static boolean isEntryInDir(String dirPath, String id) {
		try {
			File base = new File(Utils.getContext().getFilesDir()
					.getAbsolutePath()
					+ dirPath).getCanonicalFile();
			File entry = new File(base, id).getCanonicalFile();
			return base.equals(entry.getParentFile())
					&& entry.getName().equals(id);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean existFullscreenForID(String id) {
		File htmlfile = new File(Utils.getContext().getFilesDir()
				.getAbsolutePath()
				+ fullscreenDirPath + id, id + "_" + langIndex + ".html");

		if (htmlfile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Lists asset entries under the size folder chosen by getInterstitialSize; each name is used
	 * as an ad id, and an IOException gives an empty array.
	 */
	private static String[] getAllEmbeddedFullScreenAd() {
		String[] embeddedDirsFiles;

		try {
			embeddedDirsFiles = Utils.getContext().getAssets()
					.list(embeddedFullscreenDirPath + getInterstitialSize());
		} catch (IOException e) {
			embeddedDirsFiles = new String[0];
		}

		return embeddedDirsFiles;
	}

	/**
	 * Each subfolder name is kept only if existFullscreenForID accepts it, so switching langIndex
	 * changes the result.
	 */
	private static String[] getAllOfflineFullscreens() {
		List<String> allOfflineFullscreens = new ArrayList<String>();
		File bannerDir = new File(Utils.getContext().getFilesDir()
				.getAbsolutePath()
				+ fullscreenDirPath);
		if (bannerDir.exists()) {
			String[] bannerIds = bannerDir.list();
			for (String id : bannerIds) {
				if (existFullscreenForID(id)) {
					allOfflineFullscreens.add(id);
				}
			}
		}
		return allOfflineFullscreens.toArray(new String[0]);
	}

	/**
	 * Returns the HTML of a random embedded full screen ad, or an empty
	 * String if none is available.
	 */
	public static String getContentForEmbeddedFullScreenAd(int p) {
		String[] allEmbeddedFullScreenAd = getAllEmbeddedFullScreenAd();

		if (allEmbeddedFullScreenAd.length == 0)
			return "";

		int index = new Random().nextInt(allEmbeddedFullScreenAd.length);

		String id = allEmbeddedFullScreenAd[index];

		// Try to extract the file based on the current language
		String content = readEmbeddedFile(embeddedFullscreenDirPath
				+ getInterstitialSize() + "/" + id + "/" + id + "_"
				+ GLAds.languages[langIndex] + ".html");
		// When the current language's asset cannot be opened, the ad is tried in
		// GLAds.languages[0]; failing both yields "".
		if (content == null) {
			content = readEmbeddedFile(embeddedFullscreenDirPath
					+ getInterstitialSize() + "/" + id + "/" + id + "_"
					+ GLAds.languages[0] + ".html");
		}

		if (content != null) {
			return content;
		}
		return "";
	}

	/**
	 * Chooses uniformly among the stored ids, e.g. nextInt(4) gives 0 to 3 for four ids; no ids or
	 * a read failure returns "".
	 */
	public static String getContentForFullScreenAd(int p) {
		String[] allOfflineFullscreens = getAllOfflineFullscreens();

		if (allOfflineFullscreens.length == 0)
			return "";

		int index = new Random().nextInt(allOfflineFullscreens.length);

		String id = allOfflineFullscreens[index];

		String content = readFile(Utils.getContext().getFilesDir()
				.getAbsolutePath()
				+ fullscreenDirPath + id + "/" + id + "_" + langIndex + ".html");
		if (content != null) {
			return content;
		}
		return "";
	}

	/**
	 * Buckets the shorter display side in pixels: up to 320 is "tiny", 321 to 640 "small", 641 to
	 * 768 "medium", 769 to 1080 "large", above that "xlarge". A 1080x1920 screen has 1080 as its
	 * shorter side and maps to "large"; 720x1280 maps to "medium".
	 */
	private static String getInterstitialSize() {
		String interstitialSize;

		WindowManager wm = (WindowManager) Utils.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int smallestSize = Math.min(display.getHeight(), display.getWidth());

		if (smallestSize <= 320) {
			interstitialSize = "tiny";
		} else if (smallestSize <= 640) {
			interstitialSize = "small";
		} else if (smallestSize <= 768) {
			interstitialSize = "medium";
		} else if (smallestSize <= 1080) {
			interstitialSize = "large";
		} else {
			interstitialSize = "xlarge";
		}

		return interstitialSize;
	}

	/**
	 * Decodes each chunk of up to 1,024,000 bytes separately as UTF-8 and concatenates; returns
	 * null on any exception, including a missing asset.
	 */
	private static String readEmbeddedFile(String embeddedFilePath) {
		String html = "";
		InputStream is;
		try {
			is = Utils.getContext().getAssets().open(embeddedFilePath);

			byte[] buffer = new byte[1024000];
			int byteCount;
			while (true) {
				byteCount = is.read(buffer);
				if (byteCount == -1) {
					break;
				}
				if (byteCount == 1024000) {
					html += new String(buffer, "UTF-8");
				} else {
					html += new String(buffer, 0, byteCount, "UTF-8");
				}
			}

			is.close();
		} catch (Exception ex) {
			return null;
		}

		return html;
	}

	/**
	 * Uses FileReader and thus the default charset; returns null on any IOException, which callers
	 * treat as no file.
	 */
	private static String readFile(String filepath) {
		try {
			String html = "";
			FileReader htmlfile = new FileReader(new File(filepath));

			char[] buffer = new char[1024000];
			int byteCount;
			while (true) {
				byteCount = htmlfile.read(buffer);
				if (byteCount == -1) {
					break;
				}
				if (byteCount == 1024000) {
					html += new String(buffer);
				} else {
					html += new String(buffer).substring(0, byteCount);
				}
			}

			htmlfile.close();

			return html;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Deletes the folder of each listed id whose name equals no "id" value in the array; elements
	 * that are not objects throw JSONException and are ignored. Ids without an .html for the
	 * current langIndex are not listed, so they are not removed here.
	 */
	private static void removeFullscreensExcludingIdsInArray(JSONArray array) {
		String[] allOfflineFullscreens = getAllOfflineFullscreens();

		for (String fullscreenId : allOfflineFullscreens) {
			boolean existFullscreenID = false;
			for (int i = 0; i < array.length(); i++) {
				try {
					if (fullscreenId.equals(array.getJSONObject(i).optString(
							"id"))) {
						existFullscreenID = true;
					}
				} catch (JSONException e) {
				}
			}

			if (!existFullscreenID) {
				removeFullscreensForID(fullscreenId);
			}
		}
	}

	private static void removeFullscreensForID(String id) {
		File f = new File(Utils.getContext().getFilesDir().getAbsolutePath()
				+ fullscreenDirPath + id);
		deleteDirWithSubdirs(f);
	}

	public static void setLangIndex(int index) {
		langIndex = index;
	}

	/**
	 * Creates the id directory and then replaces the file, or deletes it when content is null.
	 * Returns false on an IOException.
	 */
	private static boolean writeFile(String dirPath, String fileName, String content) {
		try {
			File path = new File(Utils.getContext().getFilesDir()
					.getAbsolutePath()
					+ dirPath);

			// mkdirs makes the id folder on first use; a write into a folder it failed to create
			// throws and returns false.
			path.mkdirs();
			File file = new File(path, fileName);

			if (content != null) {
				FileWriter htmlFileWriter = new FileWriter(file, false);
				htmlFileWriter.write(content);
				htmlFileWriter.flush();
				htmlFileWriter.close();
			} else {
				file.delete();
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
