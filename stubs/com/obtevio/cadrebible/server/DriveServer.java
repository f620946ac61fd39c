/*
 * Stand-in for the Google Drive v2 REST service, written for this project (Google's servers are
 * not used). It answers the subset the Drive client makes for the app: files list by title,
 * get, download (alt=media), delete, and insert or update by resumable or media upload.
 */
package com.obtevio.cadrebible.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps each Drive file's content in the folder under its id and its title and type in memory.
 * Reached through LibraryServer under /drive/v2/ and /upload/drive/v2/.
 */
public class DriveServer implements HttpHandler {

	private final File folder;
	/** id -> {title, mimeType}; an upload in progress is kept with its total length as a third entry. */
	private final Map<String, String[]> files = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> uploads = new LinkedHashMap<String, String[]>();
	private int nextId = 1;

	DriveServer(File folder) {
		this.folder = folder;
	}

	/** The folder holding the contents, one file per id. */
	public File folder() {
		return folder;
	}

	/** The titles of the files now stored, in insertion order. */
	public synchronized String[] titles() {
		String[] titles = new String[files.size()];
		int i = 0;
		for (String[] meta : files.values()) {
			titles[i++] = meta[0];
		}
		return titles;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			method = method != null ? method : ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = LibraryServer.query(ex.getRequestURI().getRawQuery());
			Matcher m = Pattern.compile("(/upload)?/drive/v2/files(?:/([^/]+))?").matcher(path);
			String id = m.matches() ? m.group(2) : null;
			String uploadId = q.get("upload_id");
			if (!m.matches() || (id != null && !files.containsKey(id)) || (uploadId != null && !uploads.containsKey(uploadId))) {
				error(ex, 404, "File not found: " + id);
			} else if (m.group(1) != null) {
				upload(ex, id, q);
			} else if (method.equals("GET") && id == null) {
				// Only a title = '...' term is read from q; other terms are ignored and every
				// match comes in one page, while Drive applies the whole query and pages with
				// nextPageToken.
				Matcher title = Pattern.compile("title\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").matcher(String.valueOf(q.get("q")));
				String wanted = title.find() ? title.group(1).replaceAll("\\\\(.)", "$1") : null;
				StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"items\":[");
				for (String key : files.keySet()) {
					if (wanted == null || wanted.equals(files.get(key)[0])) {
						json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(describe(ex, key));
					}
				}
				LibraryServer.send(ex, 200, json.append("]}").toString(), "application/json");
			} else if (method.equals("GET") && "media".equals(q.get("alt"))) {
				LibraryServer.send(ex, 200, Files.readAllBytes(new File(folder, id).toPath()), files.get(id)[1]);
			} else if (method.equals("GET")) {
				LibraryServer.send(ex, 200, describe(ex, id), "application/json");
			} else if (method.equals("DELETE")) {
				files.remove(id);
				new File(folder, id).delete();
				LibraryServer.send(ex, 204, new byte[0], "application/json");
			} else {
				error(ex, 405, "Method not supported here: " + method);
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * A resumable upload starts with the metadata (answered with a Location to send the content
	 * to) and then takes the content in one or more chunks; a media upload sends the content at
	 * once. An id in the path updates that file.
	 */
	private void upload(HttpExchange ex, String id, Map<String, String> q) throws IOException {
		String uploadId = q.get("upload_id");
		byte[] body = read(ex);
		if (!"resumable".equals(q.get("uploadType")) && !"media".equals(q.get("uploadType"))) {
			error(ex, 400, "Only resumable and media uploads are served here");
			return;
		}
		if ("resumable".equals(q.get("uploadType")) && uploadId == null) {
			String json = new String(body, StandardCharsets.UTF_8);
			String[] meta = id != null ? files.get(id).clone() : new String[] { "Untitled", "application/octet-stream" };
			meta = new String[] { field(json, "title", meta[0]), field(json, "mimeType", meta[1]), id != null ? id : "" + nextId++ };
			uploadId = meta[2] + "-" + System.nanoTime();
			uploads.put(uploadId, meta);
			new File(folder, uploadId).delete();
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + ex.getLocalAddress().getPort()
					+ "/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
			LibraryServer.send(ex, 200, new byte[0], "application/json");
			return;
		}
		File part = new File(folder, uploadId != null ? uploadId : "media-" + System.nanoTime());
		// Each chunk is appended as it arrives and the start offset in its Content-Range is not
		// read, unlike Drive, which places each chunk by that range.
		FileOutputStream out = new FileOutputStream(part, true);
		out.write(body);
		out.close();
		String[] meta = uploadId != null ? uploads.get(uploadId) : null;
		if (meta == null) {
			String newId = id != null ? id : "" + nextId++;
			meta = new String[] { id != null ? files.get(id)[0] : "Untitled", ex.getRequestHeaders().getFirst("Content-Type"), newId };
		}
		// Content-Range "bytes first-last/total" or "bytes */total"; an unknown total is "*".
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		String total = range != null ? range.substring(range.lastIndexOf('/') + 1) : "" + part.length();
		if (total.equals("*") || part.length() < Long.parseLong(total)) {
			ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
			LibraryServer.send(ex, 308, new byte[0], "application/json");
			return;
		}
		uploads.remove(uploadId);
		File target = new File(folder, meta[2]);
		target.delete();
		if (!part.renameTo(target)) {
			throw new IOException("Unable to store " + target);
		}
		files.put(meta[2], new String[] { meta[0], meta[1] != null ? meta[1] : "application/octet-stream" });
		LibraryServer.send(ex, 200, describe(ex, meta[2]), "application/json");
	}

	private String describe(HttpExchange ex, String id) {
		String[] meta = files.get(id);
		// Only id, title, mimeType, fileSize and downloadUrl are given; Drive's file resource has
		// many more fields, such as parents and md5Checksum.
		return "{\"kind\":\"drive#file\",\"id\":\"" + id + "\",\"title\":\"" + escape(meta[0]) + "\",\"mimeType\":\""
				+ escape(meta[1]) + "\",\"fileSize\":\"" + new File(folder, id).length() + "\",\"downloadUrl\":\"http://127.0.0.1:"
				+ ex.getLocalAddress().getPort() + "/drive/v2/files/" + id + "?alt=media\"}";
	}

	private static String field(String json, String name, String fallback) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : fallback;
	}

	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** The request body, unzipped when the client sent it gzip-encoded (the Drive client does). */
	private static byte[] read(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		LibraryServer.send(ex, status, "{\"error\":{\"code\":" + status + ",\"message\":\"" + escape(message) + "\"}}",
				"application/json");
	}
}
