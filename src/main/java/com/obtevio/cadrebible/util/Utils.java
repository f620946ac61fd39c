/*
 * Static helpers that share the Context, SharedPreferences and Resources stored by setContext,
 * setPreferences and setResources, which must be called before the methods that read them. They
 * cover string settings looked up by R.string field name, a comma-separated key=value settings
 * format and colour parsing, zip extraction into the library directory, and request building for
 * HttpRequestTask with SHA-1 hashed passwords. They also convert history to and from strings and
 * provide dp/px and text bitmap helpers. The asset copy feeds extractZip, which sends every path
 * through resolveZipEntry, and all request helpers go through the widest sendRequest overload.
 */
package com.obtevio.cadrebible.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.browser.ReferenceHistoryItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    /**
     * Set through setContext; sendRequest reads it for the package version and copyAssetToStorage
     * for the assets, so both need it set first.
     */
    private static Context context = null;
    private static SharedPreferences prefs = null;
    /**
     * Set through setResources and returned by getResources; the settings lookups and the dp/px
     * conversions read it.
     */
    private static Resources resources = null;
    /**
     * Shared list handed out by getObjectCache; callers add to and read it directly, and
     * clearObjectCache empties it.
     */
    private static ArrayList<Object> objectCache = new ArrayList<Object>();
    /**
     * Set by markBusy, cleared by clearBusy and reported by isBusy.
     */
    private static boolean busy = false;

    /**
     * Keyed by the raw settings string; parseSettings returns a hit as it is instead of parsing
     * again.
     */
    private static Map<String, Map<String, Object>> settingsCache = new HashMap<>();

    /**
     * True only when the R.string resource with this field name reads exactly "true"; a missing
     * field gives false.
     */
    public static boolean getBooleanSetting(String name) {
        int resourceId = getResourceId(name);
        if (resourceId != -1) {
            boolean found = false;
            found = "true".equals(getResources().getString(resourceId));
            return found;
        }
        return false;
    }

    /**
     * Parses the named R.string resource as a decimal int; a missing field or text that does not
     * parse gives 0, e.g. "12" gives 12 and "12px" gives 0.
     */
    public static int getIntSetting(String name) {
        int resourceId = getResourceId(name);
        int value = 0;
        if (resourceId != -1) {
            try {
                value = Integer.parseInt(getResources().getString(resourceId));
            } catch (Exception e) {}
        }
        return value;
    }

    /**
     * Returns the named R.string text, or null when no such field exists or setResources has not
     * been called.
     */
    public static String getStringSetting(String name) {
        int resourceId = getResourceId(name);
        if (resourceId != -1 && getResources() != null) {
            return getResources().getString(resourceId);
        }
        return null;
    }

	/**
	 * Makes two passes over the entries: the first sums uncompressed sizes so progress can be
	 * reported as a fraction, the second writes the files. On success the callback gets onCancel
	 * and the source is deleted when removeSource is set; any exception goes to onError instead.
	 */
	public static void extractZip(String sourcePath, String destPath, RequestCallback callback, boolean removeSource) {
		try {
			long bytesProcessed = 0;
			ZipFile zipFile = new ZipFile(sourcePath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			long totalSize = 0;
			while (entries.hasMoreElements()) {
	            ZipEntry entry = entries.nextElement();
	            totalSize += entry.getSize();
			}
			// The sizing pass has used up the first enumeration, so extraction needs a fresh one.
			entries = zipFile.entries();
		    while(entries.hasMoreElements()){
		        ZipEntry entry = entries.nextElement();
		        if(entry.isDirectory()){
		            // Assume directories are stored parents first then children.
		            resolveZipEntry(destPath, entry.getName()).mkdirs();
		            continue;
		        }
		        // Every file path goes through resolveZipEntry, so an entry name such as ../x that
		        // lands outside destPath throws and the whole extraction reports onError.
		        File entryFile = resolveZipEntry(destPath, entry.getName());
		        InputStream in = zipFile.getInputStream(entry);
		        OutputStream out = new BufferedOutputStream(new FileOutputStream(entryFile));
		        byte[] buffer = new byte[2048];
		        int read = 0;
		        // Progress is cumulative over all entries, e.g. 1024 of 4096 total bytes reports
		        // 0.25.
		        while ((read = in.read(buffer)) >= 0) {
		            out.write(buffer, 0, read);
		            bytesProcessed+=read;
		            if (callback != null) {
		            	callback.onProgress(bytesProcessed / (float) totalSize);
		            }
		        }
		        in.close();
		        out.close();
		    }
		    zipFile.close();
		    if (callback != null) {
		    	callback.onCancel();
		    }
		    if (removeSource) {
		    	new File(sourcePath).delete();
		    }
		} catch (Exception e) {
			if (callback != null) {
				callback.onError(e);
			}
		}
	}

	/**
	 * Canonicalising both paths folds ".." segments and links before comparing. The separator is
	 * appended to the base so that a sibling such as /lib2 does not pass as inside /lib; the base
	 * folder itself is also accepted.
	 */
	private static File resolveZipEntry(String destPath, String entryName) throws IOException {
		File base = new File(destPath + File.separator).getCanonicalFile();
		File target = new File(destPath + File.separator + entryName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside the destination folder: " + entryName);
		}
		return target;
	}

	/**
	 * The account requests build a parameter map and call sendRequest with its defaults, which
	 * hashes any Password value before sending.
	 */
	public static void requestPasswordReminder(String email, ResponseCallback callback) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("email", email);
		Utils.sendRequest("RequestPassword", parameters, callback);
	}

	public static void requestProductList(String username, String password, ResponseCallback callback) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserName", username);
		parameters.put("Password", password);
		Utils.sendRequest("XmlProductList", parameters, callback);
	}

	public static Resources getResources() {
		return resources;
	}

	public static void markBusy() {
        busy = true;
    }
	
	public static boolean isBusy() {
		return busy;
	}
	
	public static void clearBusy() {
		busy = false;
	}
	
	public static void authenticateUser(String username, String password, ResponseCallback callback) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("UserName", username);
		parameters.put("Password", password);
		Utils.sendRequest("authenticate", parameters, callback);
	}
	
	/**
	 * Copies the named asset into the library directory in 2048-byte chunks; a .zip is then
	 * extracted there with removeSource set, so the copied archive is removed. onCancel is always
	 * called at the end, also after onError when a step throws.
	 */
	public static void copyAssetToStorage(String zipName, RequestCallback callback) {
		try {
			String path = getLibraryDirectory() + File.separator + zipName;
			FileOutputStream out = new FileOutputStream(path);
			InputStream in = Utils.context.getAssets().open(zipName);
			byte[] buffer = new byte[2048];
			int read = 0;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			if (path.endsWith(".zip")) {
				extractZip(path, getLibraryDirectory(), null, true);
				new File(path).delete();
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onError(e);
			}
		}
		if (callback != null) {
			callback.onCancel();
		}
	}

	/**
	 * Prefers cadrebible/library on external storage and falls back to the app's data folder path
	 * when external storage is not mounted. Returns null if the folder is missing and cannot be
	 * created.
	 */
	public static String getLibraryDirectory() {
		String internalFilesDir = Environment.getDataDirectory() + File.separator + "data" + File.separator + "com.obtevio.cadrebible" + File.separator + "library";
		String externalFilesDir = Environment.getExternalStorageDirectory() + File.separator + "cadrebible" + File.separator + "library";

		// Allow for some delay in mounting
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
			// Waits at most 10 x 128 ms, about 1.3 s, for storage that is still being checked
			// before reading its state again.
			int retries = 0;
			while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING) && retries < 10) {
				try {
					Thread.sleep(128);
				} catch (Exception e) {}
				retries++;
			}
		}
		
		File dir = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalFilesDir = null;
		}
		if (externalFilesDir == null) {
			externalFilesDir = internalFilesDir;
		}
		
		dir = new File(externalFilesDir);
		boolean exists = dir.exists();
		if (!exists && !dir.mkdirs()) {
			dir = null;
		}
		return dir != null ? externalFilesDir : null;
	}

	/**
	 * Creates destFile if needed, then copies the whole source with one channel transfer from
	 * position 0; the finally block closes whichever channels were opened, even when the transfer
	 * throws.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    public static void setContext(Context context) {
		Utils.context = context;
	}

	public static void setPreferences(SharedPreferences prefs) {
		Utils.prefs = prefs;
	}

	public static void setResources(Resources resources) {
		Utils.resources = resources;
	}



	/**
	 * Joins entries as name=value pairs separated by commas in the map's iteration order, e.g.
	 * {a=1, b=2} gives "a=1,b=2". The final character, the trailing comma, is cut, so the map is
	 * expected to hold at least one entry.
	 */
	public static String mapToString(Map<String, Object> map) {
		StringBuilder output = new StringBuilder();
		for (String name : map.keySet()) {
			Object value = map.get(name);
			output.append(name);
			output.append("=");
			output.append(value);
			output.append(",");
		}
		output.setLength(output.length()-1);
		return output.toString();
	}


	/**
	 * The overloads fill in defaults in order: not secure, relative URL, progress shown, cache
	 * used.
	 */
	public static void sendRequest(String type, Map<String, String> parameters, ResponseCallback callback) {
		sendRequest(type, parameters, false, callback);
	}


	public static void sendRequest(String type, Map<String, String> parameters, boolean secure, ResponseCallback callback) {
		sendRequest(type, parameters, secure, false, callback);
	}

	public static void sendRequest(String type, Map<String, String> parameters, boolean secure, boolean absoluteUrl, ResponseCallback callback) {
		sendRequest(type, parameters, secure, absoluteUrl, true, callback);
	}

	public static void sendRequest(String type, Map<String, String> parameters, boolean secure, boolean absoluteUrl, boolean showProgress, ResponseCallback callback) {
		sendRequest(type, parameters, secure, absoluteUrl, showProgress, false, callback);
	}
	
	/**
	 * Hashes a password parameter, builds the query string and the path, then hands them with the
	 * flags to HttpRequestTask. Password is checked before password, and the chosen key is
	 * overwritten in the caller's map with the SHA-1 hex digest.
	 */
	public static void sendRequest(String type, Map<String, String> parameters, boolean secure, boolean absoluteUrl, boolean showProgress, boolean noCache, ResponseCallback callback) {
		String param = null;
		if (parameters != null) {
			param = parameters.get("Password");
		}
		String paramKey = null;
		if (param == null) {
			if (parameters != null) {
				param = parameters.get("password");
			}
			paramKey = "password";
		} else {
			paramKey = "Password";
		}
		if (param != null) {
			String digest = "";
			byte[] digestBytes = null;
			try {
				digestBytes = sha1(param);
			} catch (Exception e) {
				Log.e("Installer", "Not able to hash password", e);
			}
			// Each signed byte widens to an int, so negative bytes become ffffffxx; prefixing 0
			// and keeping the last two chars yields two hex digits either way, e.g. -1 gives ff
			// and 10 gives 0a.
			for (int b : digestBytes) {
				String hex = "0" + Integer.toHexString(b);
				hex = hex.substring(hex.length() - 2, hex.length());
				digest += hex;
			}
			parameters.put(paramKey, digest);
		}
		// Values are URL-encoded as UTF-8 and joined as key=value& in the map's iteration order.
		StringBuilder requestString = new StringBuilder();
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				requestString.append(key);
				requestString.append("=");
				try {
					requestString.append(URLEncoder.encode(parameters.get(key), "utf-8"));
				} catch (Exception e) {
					requestString.append(parameters.get(key));
				}
				requestString.append("&");
			}
		}
		// Turns "a=1&b=2&" into "?a=1&b=2"; an empty or null map leaves no query at all.
		if (requestString.length() > 0) {
			requestString.insert(0, "?");
			requestString.deleteCharAt(requestString.length() - 1);
		}
		String requestPath = "";
		// An absolute type is used as the full URL; otherwise the path is versioned, e.g.
		// versionCode 12 and type authenticate give v12/authenticate.php followed by the query.
		if (absoluteUrl) {
			requestPath = type + requestString;
		} else {
			PackageInfo manager = null;
			try {
				manager = context.getPackageManager().getPackageInfo("com.obtevio.cadrebible", 0);
			} catch (Exception e) {
				Log.e("Utils", "Unable to get package version for package com.obtevio.cadrebible", e);
			}
			requestPath = "v" + manager.versionCode + "/" + type + ".php" + requestString;
		}
		new HttpRequestTask().execute(requestPath, callback, secure, absoluteUrl, showProgress, noCache);
	}

	/**
	 * Returns SHA1 of given value
	 */
	public static byte[] sha1(String value) throws NoSuchAlgorithmException {
		// Hashes the bytes of value in the platform default charset.
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		return digest.digest(value.getBytes());
	}

	public static SharedPreferences getPreferences() {
		return prefs;
	}
	/**
	 * Reads the static int of the R.string field with this name by reflection; -1 signals no such
	 * field, and the settings getters treat that as absent.
	 */
	private static int getResourceId(String name) {
            int id = -1;
            try {
                    id = R.string.class.getDeclaredField(name).getInt(null);
            } catch (Exception e) {}
            return id;
	}
	
	public static ArrayList<Object> getObjectCache() {
		return objectCache;
	}
	
	public static void clearObjectCache() {
		objectCache.clear();
	}
	
	/**
	 * Splits on commas and turns each "&comma;" back into a comma before
	 * ReferenceHistoryItem.parse. Empty pieces, such as the one after the trailing comma
	 * historyToString writes, are skipped, and items that fail to parse are logged and dropped.
	 */
	public static ArrayList<ReferenceHistoryItem> parseHistory(String historyString) {
		ArrayList<ReferenceHistoryItem> historyItems = new ArrayList<ReferenceHistoryItem>();
		if (historyString != null && !"".equals(historyString)) {
			for (String item : historyString.split("[,]")) {
				if (item != null && !"".equals(item)) {
					try {
						ReferenceHistoryItem historyItem = ReferenceHistoryItem.parse(item.replaceAll("&comma;", ","));
						historyItems.add(historyItem);
					} catch (Exception e) {
						Log.e("Utils", "Unable to add item to history " + item, e);
					}
				}
			}
		}
		return historyItems;
	}
	
	/**
	 * Inverse of parseHistory: commas inside an item become "&comma;" and every item is followed
	 * by a comma. Locks the list so code synchronising on the same list cannot change it mid-loop;
	 * null items and items whose toString throws are left out.
	 */
	public static String historyToString(ArrayList<ReferenceHistoryItem> items) {
		StringBuilder historyString = new StringBuilder();
		synchronized (items) {
			for (ReferenceHistoryItem item : items) {
				if (item != null) {
					try {
						historyString.append(item.toString().replaceAll("[,]", "&comma;"));
						historyString.append(",");
					} catch (Exception e) {
						try {
							Log.e("Utils", "Unable to add history item to string " + item, e);
						} catch (Exception f) {
							Log.e("Utils", "Unable to add history item to string " + item.getItem().toString(), f);
						}
					}
				}
			}
		}
		return historyString.toString();
	}

	/**
	 * The argument is passed on as the settings string and parsed with no type, so every value
	 * stays a String.
	 */
	public static Map<String, Object> getSettings(String type) {
		return parseSettingsAs(type, null);
	}

	/**
	 * Registers type under the "" key, which parseSettings uses as the type for any key without
	 * its own mapping.
	 */
	public static Map<String, Object> parseSettingsAs(String settingsString, Class<?> type) {
		Map<String, Class<?>> classValueMapping = new HashMap<>();
		classValueMapping.put("", type);
		return parseSettings(settingsString, classValueMapping);
	}

	/**
	 * A null string is replaced by the built-in colour defaults. Each comma-separated key=value
	 * piece is stored as a String, or as an Integer for int types; an int value that fails to
	 * parse is stored as null, and pieces mapped to any other type are not stored. Any other
	 * exception, such as a piece with no =, adds the Integer colour defaults instead.
	 */
	public static Map<String, Object> parseSettings(String settingsString, Map<String, Class<?>> classValueMapping) {
		Map<String, Object> settings = settingsCache.get(settingsString);
		if (settings == null) {
			settings = new HashMap<String, Object>();
			if (settingsString == null) {
				// Set default settings
				settingsString = "" +
						"TextColour=2C3B59," +
						"BackgroundColour=F2F2F2," +
						"VerseNumberColour=522621," +
						"SelectedVerseNumberColour=F88E25," +
						"WordsOfChristColour=801206," +
						"LinkColour=808080," +
						"ToolbarTint=3A3D44," +
						"ActionIconWhite=false," +
						"SplitDividerWhite=false," +
						"SearchHighlightColour=028502";
			}
			try {
				String[] values = settingsString.split(",");
				for (String value : values) {
					String[] parts = value.split("=");
					// The "" entry gives the type for keys without their own mapping
					Class<?> partType = classValueMapping.get(parts[0]);
					if (partType == null) {
						partType = classValueMapping.get("");
					}
					// With no mapping the value stays a String, e.g. TextColour=2C3B59 stores
					// "2C3B59".
					if (partType == String.class || partType == null) {
						settings.put(parts[0], parts[1]);
					} else if (partType == int.class || partType == Integer.class) {
						try {
							Integer intValue = Integer.parseInt(parts[1]);
							settings.put(parts[0], intValue);
						} catch (Exception e) {
							settings.put(parts[0], null);
						}
					}
				}
			} catch (Exception e) {
				// Reached when splitting fails, e.g. a piece without '=' makes parts[1] throw;
				// these colour values are stored as Integers.
				settings.put("TextColour", 0x2c3b59);
				settings.put("BackgroundColour", 0xf2f2f2);
				settings.put("VerseNumberColour", 0x522621);
				settings.put("SelectedVerseNumberColour", 0xf88e25);
				settings.put("WordsOfChristColour", 0x801206);
				settings.put("LinkColour", 0x808080);
				settings.put("ToolbarTint", 0x3a3d44);
				settings.put("SearchHighlightColour", 0x028502);
			}
		}
		return settings;
	}

	public static int parseColour(Map<String, Object> settings, String name) {
		return parseColour(settings, name, true);
	}
	
	/**
	 * Reads the named value as a hex String; a missing or non-String value or bad hex leaves white
	 * 0xffffff. hexCode adds an opaque alpha byte, e.g. "2C3B59" gives 0xFF2C3B59.
	 */
	public static int parseColour(Map<String, Object> settings, String name,  boolean hexCode) {
		int parsedInt = 0xffffff;
		try {
			parsedInt = Integer.parseInt((String)settings.get(name), 16);
		} catch (Exception e) {}
		return hexCode ? 0xff000000 + parsedInt : parsedInt;
	}

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5
	 * + 0.5 = 5 px.
	 */
	public static int dpToPx(int dp) {
		float density = Utils.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Same rounding the other way, e.g. 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3 dp.
	 */
	public static int pxToDp(int px) {
		float density = Utils.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}

	/**
	 * Create a bitmap with the given text string in the specified DP and colour
	 */
	public static Bitmap createTextBitmap(String text, float dp, int colour) {
		Paint paint = new Paint();
		// The dp size is truncated to whole dp before conversion, so 12.7 becomes 12.
		int px = dpToPx((int) dp);
		paint.setTextSize(px);
		paint.setColor(colour);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
		int width = (int) (paint.measureText(text) + 0.5f); // round float
		// ascent is negative above the baseline, so its rounded negation is the baseline's
		// distance from the top; adding descent gives the full height.
		float baseline = (int) (-paint.ascent() + 0.5f);
		int height = (int) (baseline + paint.descent() + 0.5f);
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, 0, baseline, paint);
		return image;
	}
}
