/*
 * Caches downloaded HTML banners per language under the app's files directory and returns a random
 * one for display, with packaged asset banners as a separate source. downloadBannersWithIdArray
 * deletes stored ids absent from the new JSON list, then fetches each listed URL with a
 * conditional GET and writes id_<langIndex>.html plus its ETag into a folder named after the id.
 * The static fields are shared by all methods: langIndex selects which files are read, listed and
 * written, downloadInProgress blocks a second pass, and cancelRequested stops a pass between
 * entries.
 */
package com.solsatra.glads;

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

class GLOfflineAdBannerManager {
	private static String embeddedBannerDirPath = "ads/banners/";

	// relative to the app's files directory
	private static String bannerDirPath = "/glads/offline/banners/";

	private static boolean downloadInProgress = false;
	/**
	 * Offline files carry this number in their names, e.g. id_2.html for index 2; embedded files
	 * use GLAds.languages[langIndex] instead.
	 */
	private static int langIndex = 0;
	/**
	 * Checked only at the top of each loop step, so the entry in flight still finishes and writes
	 * its files; reset to false when a pass starts.
	 */
	private static boolean cancelRequested = false;

	public static void cancelCurrentDownloads() {
		cancelRequested = true;
	}

	/**
	 * Deletes children first, then renames the path to itself plus the current millisecond time
	 * and deletes that name; exceptions are swallowed, so callers get no result either way.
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
	 * Only a 200 response yields content to store; a 304 answering If-None-Match, any other
	 * status, or any exception leaves that id's files as they were and moves on to the next entry.
	 */
	private static void downloadEachBannerInIdArray(JSONArray array) {
		if (array.length() < 1) {
			downloadInProgress = false;
			return;
		}

		// A cancel issued before this pass began therefore does not stop it.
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

			// Passes only ids that canonically name a direct child of the banner folder, so this
			// id's writes land in its own folder.
			if (!isEntryInDir(bannerDirPath, id)) {
				continue;
			}

			// load the ETag stored with the previous download
			String etag = GLOfflineAdBannerManager.readFile(Utils.getContext()
					.getFilesDir().getAbsolutePath()
					+ bannerDirPath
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

					// Each line gets "\n" appended, so line endings are normalised and non-empty
					// content always ends with a newline.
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
				// The .html is written before its .tag. The presence of the .html is what makes an
				// id listable. A failed .html write deletes the .tag, so the next run downloads it
				// again.
				boolean written = GLOfflineAdBannerManager.writeFile(bannerDirPath + id, id
						+ "_" + langIndex + ".html", content);
				GLOfflineAdBannerManager.writeFile(bannerDirPath + id, id
						+ "_" + langIndex + ".tag", written ? etag : null);
			}
		}
		downloadInProgress = false;
	}

	/**
	 * langIndex changes before the busy check, so a call during a running pass starts nothing but
	 * switches the language used for that pass's remaining entries. The whole pass runs
	 * synchronously on the calling thread.
	 */
	public static void downloadBannersWithIdArray(JSONArray array, int newLangIndex) {
		langIndex = newLangIndex;
		if (downloadInProgress) {
			return;
		}

		downloadInProgress = true;
		removeBannersExcludingIdsInArray(array);
		downloadEachBannerInIdArray(array);
	}

	/**
	 * Canonical resolution folds ".", ".." and symlinks; the entry must then sit directly in the
	 * base folder under exactly the name id, so "a/b" or "../x" fail, as does any IOException.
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

	/**
	 * Only the .html of the current langIndex counts; a folder holding just a .tag or other
	 * languages is skipped.
	 */
	private static boolean existBannerForID(String id) {
		File htmlfile = new File(Utils.getContext().getFilesDir()
				.getAbsolutePath()
				+ bannerDirPath + id, id + "_" + langIndex + ".html");

		if (htmlfile.exists()) {
			return true;
		}
		return false;
	}

	private static String[] getAllEmbeddedBanners() {
		String[] embeddedDirsFiles;

		try {
			embeddedDirsFiles = Utils.getContext().getAssets()
					.list(embeddedBannerDirPath + getBannerSize());
		} catch (IOException e) {
			embeddedDirsFiles = new String[0];
		}
		return embeddedDirsFiles;
	}

	private static String[] getAllOfflineBanners() {
		List<String> allOfflineBanners = new ArrayList<String>();
		File bannerDir = new File(Utils.getContext().getFilesDir()
				.getAbsolutePath()
				+ bannerDirPath);
		if (bannerDir.exists()) {
			String[] bannerIds = bannerDir.list();

			for (String id : bannerIds) {
				if (existBannerForID(id)) {
					allOfflineBanners.add(id);
				}
			}
		}
		return allOfflineBanners.toArray(new String[0]);
	}

	/**
	 * Non-big screens get "medium"; big ones get "large", or "xlarge" when GLAds.isHD() is also
	 * true.
	 */
	private static String getBannerSize() {
		if (GLAds.isBigScreen() == false) {
			return "medium";
		} else if (GLAds.isHD() == false)
			return "large";
		else
			return "xlarge";
	}

	/**
	 * Uniform pick: with 3 listed ids nextInt(3) returns 0, 1 or 2; no ids or an unreadable file
	 * gives "".
	 */
	public static String getContentForBanner(int p) {
		String[] allOfflineBanners = getAllOfflineBanners();

		if (allOfflineBanners.length == 0)
			return "";

		int index = new Random().nextInt(allOfflineBanners.length);

		String id = allOfflineBanners[index];

		String content = readFile(Utils.getContext().getFilesDir()
				.getAbsolutePath()
				+ bannerDirPath + id + "/" + id + "_" + langIndex + ".html");
		if (content != null) {
			return content;
		}
		return "";
	}

	public static String getContentForEmbeddedBanner(int p) {
		String[] allEmbeddedBanners = getAllEmbeddedBanners();

		if (allEmbeddedBanners.length == 0)
			return "";

		int index = new Random().nextInt(allEmbeddedBanners.length);

		String id = allEmbeddedBanners[index];

		// Falls back to GLAds.languages[0] when the current language's asset cannot be opened; if
		// neither opens, "" is returned.
		String content = readEmbeddedFile(embeddedBannerDirPath
				+ getBannerSize() + "/" + id + "/" + id + "_"
				+ GLAds.languages[langIndex] + ".html");
		if (content == null) {
			content = readEmbeddedFile(embeddedBannerDirPath + getBannerSize()
					+ "/" + id + "/" + id + "_" + GLAds.languages[0] + ".html");
		}

		if (content != null) {
			return content;
		}
		return "";
	}

	/**
	 * Each read of up to 1,024,000 bytes is decoded as UTF-8 on its own and appended; any
	 * exception returns null, which triggers the caller's fallback language.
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
	 * FileReader uses the platform default charset; a missing file throws FileNotFoundException
	 * and so returns null.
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
	 * Removes every id folder that getAllOfflineBanners lists but no array "id" matches;
	 * non-object entries throw in getJSONObject and are skipped. With a and b stored and the array
	 * [{"id":"a"}], only b's folder is deleted, with all its languages.
	 */
	private static void removeBannersExcludingIdsInArray(JSONArray array) {
		String[] allOfflineBanners = getAllOfflineBanners();

		for (String bannerID : allOfflineBanners) {
			boolean existBannerID = false;
			for (int i = 0; i < array.length(); i++) {
				try {
					if (bannerID.equals(array.getJSONObject(i)
							.optString("id"))) {
						existBannerID = true;
					}
				} catch (JSONException e) {
				}
			}

			if (!existBannerID) {
				removeBannersForID(bannerID);
			}
		}
	}

	private static void removeBannersForID(String id) {
		File f = new File(Utils.getContext().getFilesDir().getAbsolutePath()
				+ bannerDirPath + id);
		deleteDirWithSubdirs(f);
	}

	public static void setLangIndex(int index) {
		langIndex = index;
	}

	/**
	 * Overwrites the file, or deletes it when content is null. Returns false when that fails.
	 */
	private static boolean writeFile(String dirPath, String fileName, String content) {
		try {
			File path = new File(Utils.getContext().getFilesDir()
					.getAbsolutePath()
					+ dirPath);

			// Creates the id folder on the first download; if it is still missing, FileWriter
			// throws and false is returned.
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
