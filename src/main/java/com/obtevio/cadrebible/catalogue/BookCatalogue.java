/*
 * Keeps one process-wide catalogue of books, loaded from an XML file in the library directory plus
 * reading-plan files found beside it, and answers lookup, installed-state and update questions
 * against it. Install work runs through a queue of ids: queueBook or queueCatalogueRefresh append
 * to it, processQueue moves the head into currentBook and starts a BookInstallTask, and the id
 * "catalogue" means a catalogue download rather than a book. Progress and results reach callers
 * through listener lists keyed by book id, "catalogue" or the wildcard "*". addListener,
 * removeListener and the notification loops here lock that map itself.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class BookCatalogue {

	/*
	 * Private variables
	 * 
	 */
	private static BookCatalogue instance = null;

	/*
	 * Exposed variables
	 * 
	 */
	String[] sections = null;
	/**
	 * These arrays, like sections above, are split from the catalogue root's comma-separated
	 * attributes and stay null when the file or the attribute is absent.
	 */
	String[] unavailable = null;
	String[] repository = null;
	/**
	 * The running install task, set by processQueue and cleared when the task finishes.
	 */
	BookInstallTask installTask = null;
	/**
	 * Response text cached by CatalogueResponseHandler; verifyLicense skips the network when the
	 * book's title in name tags already appears in it.
	 */
	String catalogueXml = null;
	/**
	 * Book now being installed; null while idle or while the catalogue itself downloads, and
	 * isInstalled reports this book as not installed.
	 */
	Book currentBook = null;

	/**
	 * Makes queueUpdates scan only once per instance, and only once sections are known.
	 */
	private boolean updatesChecked = false;
	/**
	 * Chooses whether getFallbackCredentials returns the fixed pair or empty arrays.
	 */
	private boolean autoDownload = false;

	/**
	 * Keyed by book id; the TreeMap keeps iteration in id order, which decides which match
	 * findBook returns first.
	 */
	private final Map<String, Book> books = new TreeMap<String, Book>();
	/**
	 * Pending ids in FIFO order; the head is removed when its work starts.
	 */
	private final ArrayList<String> queue = new ArrayList<String>();

	/**
	 * Forwards install events to the listeners below, routed by the current book.
	 */
	final BookEventListener relay = new CatalogueEventRelay(this);
	/**
	 * Listener lists keyed by book id, "catalogue", or "*" for every event.
	 */
	final Map<String, ArrayList<BookEventListener>> listeners = new HashMap<String, ArrayList<BookEventListener>>();

	/*
	 * Constructors
	 */
	private BookCatalogue() {
		// Loads eagerly, so the first getInstance call reads and parses the catalogue file on the
		// calling thread.
		loadCatalogue();
	}

	/*
	 * Public methods
	 */
	public static BookCatalogue getInstance() {
		if (BookCatalogue.instance == null) {
			// nothing initialized yet - double-checked locking
			synchronized (BookCatalogue.class) {
				if (BookCatalogue.instance == null) {
					BookCatalogue.instance = new BookCatalogue();
				}
			}
		}
		return BookCatalogue.instance;
	}

	/*
	 * Private functions
	 * 
	 */
	private void deleteRecursively(File directory) {
		// Missing paths and plain files are ignored; contents are deleted bottom-up because
		// File.delete removes a directory only when it is empty.
		if (!directory.exists() || !directory.isDirectory()) {
			return;
		}

		for (File file : directory.listFiles()) {
			if (file.isDirectory()) {
				deleteRecursively(file);
			} else {
				file.delete();
			}
		}
		directory.delete();
	}

	/**
	 * Rebuilds the book map from CadreBibleCatalogue.xml. When the library directory is unknown or
	 * the file is missing, nothing changes and the previous map stays. Any exception is logged and
	 * ends parsing, leaving only the books read after the clear.
	 */
	final void loadCatalogue() {
		try {
			String libDir = Utils.getLibraryDirectory();
			if (libDir != null) {
				File f = new File(libDir + File.separator + "CadreBibleCatalogue.xml");
				if (f.exists()) {
					this.books.clear();
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(new BufferedReader(new FileReader(f)));

					// Seek to root catalogue tag
					parser.nextTag();

					// Update sections, unavailable, and repository
					for (int i = 0, l = parser.getAttributeCount(); i < l; ++i) {
						if (parser.getAttributeName(i).equals("sections")) {
							// For example "bibles,plans" becomes {"bibles", "plans"}.
							this.sections = parser.getAttributeValue(i).split(",");
						} else if (parser.getAttributeName(i).equals("unavailable")) {
							this.unavailable = parser.getAttributeValue(i).split(",");
						} else if (parser.getAttributeName(i).equals("repository")) {
							this.repository = parser.getAttributeValue(i).split(",");
						}
					}

					// Iterate through catalogue
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getName().equals("book") && parser.getEventType() == XmlPullParser.START_TAG) {
							Book nextBook = new Book();
							parser.require(XmlPullParser.START_TAG, null, "book");
							// Each child tag is copied into the Book setter written beside it; tag
							// names and setter names differ, so go by this table when changing
							// either side.
							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getName().equals("file")) {
									nextBook.setId(parser.nextText());
								} else if (parser.getName().equals("language")) {
									nextBook.setFile(parser.nextText());
								} else if (parser.getName().equals("type")) {
									nextBook.setKind(parser.nextText());
								} else if (parser.getName().equals("subtype")) {
									// An empty subtype element gives END_TAG at once and stores an
									// empty source; with text, the extra next() lands on the
									// END_TAG so the check below does not advance again.
									if (parser.next() == XmlPullParser.TEXT) {
										nextBook.setSource(parser.getText());
										parser.next();
									} else {
										nextBook.setSource("");
									}
								} else if (parser.getName().equals("typename")) {
									nextBook.setGroup(parser.nextText());
								} else if (parser.getName().equals("shortname")) {
									nextBook.setShortTitle(parser.nextText());
								} else if (parser.getName().equals("name")) {
									nextBook.setTitle(parser.nextText());
								} else if (parser.getName().equals("trademarkname")) {
									nextBook.setVersion(parser.nextText());
								} else if (parser.getName().equals("size")) {
									try {
										// A missing or non-numeric size stores 0.
										nextBook.setLastUpdated(Long.parseLong(parser.nextText()));
									} catch (Exception e) {
										nextBook.setLastUpdated(0);
									}
								} else if (parser.getName().equals("publisher")) {
									nextBook.setPath(parser.nextText());
								} else if (parser.getName().equals("copyright")) {
									nextBook.setSubtitle(parser.nextText());
								} else if (parser.getName().equals("premium")) {
									nextBook.setRemote("1".equals(parser.nextText()));
								} else if (parser.getName().equals("description")) {
									nextBook.setDescription(parser.nextText());
								} else if (parser.getName().equals("bundlename")) {
									nextBook.setCopyright(parser.nextText());
								} else if (parser.getName().equals("deprecationnote")) {
									nextBook.setLicense(parser.nextText());
								} else if (parser.getName().equals("revision")) {
									try {
										// A non-numeric revision becomes 1, the same default
										// hasUpdate assumes for an installed book.
										nextBook.setSortOrder(Integer.parseInt(parser.nextText()));
									} catch (Exception e) {
										nextBook.setSortOrder(1);
									}
								}

								// In case next() is called in the loop
								if (parser.getEventType() != XmlPullParser.END_TAG) {
									parser.next();
								}
							}
							// A later book with the same id replaces an earlier one.
							this.books.put(nextBook.getId(), nextBook);
						}
					}

					// Add local files to catalogue
					String baseDir = Utils.getLibraryDirectory();
					File newFiles = new File(baseDir);
					// Picks up rp_*.cdb files in the library directory, which the XML may not
					// list.
					String[] fileNames = newFiles.list(new CdbFileFilter(this));
					for (String file : fileNames) {
						Book b = null;
						// Cuts at the first dot, so "rp_daily.cdb" becomes "rp_daily"; the filter
						// guarantees a dot exists.
						file = file.substring(0, file.indexOf("."));
						b = Book.forReadingPlan(file);
						// Catalogue entries win: a local plan is added only when its id is new and
						// the file opens as a reading plan, and its title is read from the book
						// itself.
						if (!this.books.containsKey(b.getId())) {
							BaseBook book = BookFactory.getInstance().getBookOfType(b.getId(), "Reading Plan");
							if (book != null) {
								b.setTitle(book.normalizeName("Title"));
								this.books.put(b.getId(), b);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("Catalogue", "Unable to parse XML", e);
		}
	}

	/**
	 * Starts the next job: removes the head, sets currentBook (null for "catalogue"), launches a
	 * new BookInstallTask, then tells each still-waiting id's listeners and the "*" listeners its
	 * new index. Example: with queue [a, b, c], a starts and b and c get positions 0 and 1. An
	 * empty queue does nothing.
	 */
	final void processQueue() {
		if (this.queue.size() > 0) {
			String nextId = this.queue.remove(0);
			if ("catalogue".equals(nextId)) {
				this.currentBook = null;
			} else {
				this.currentBook = getBook(nextId);
			}
			this.installTask = new BookInstallTask(this);
			this.installTask.execute(new Void[0]);
			ArrayList<BookEventListener> notifyList;
			for (int i = 0; i < this.queue.size(); ++i) {
				String key = this.queue.get(i);
				synchronized (this.listeners) {
					notifyList = this.listeners.get(key);
					if (notifyList != null) {
						for (BookEventListener listener : notifyList) {
							listener.onPosition(getBook(this.queue.get(i)), i);
						}
					}
					notifyList = this.listeners.get("*");
					if (notifyList != null) {
						for (BookEventListener listener : notifyList) {
							listener.onPosition(getBook(this.queue.get(i)), i);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns {user, password} bytes: a fixed pair when auto-download is on, otherwise two empty
	 * arrays, which BookInstallTask turns into empty strings.
	 */
	final byte[][] getFallbackCredentials() {
		byte[][] result = new byte[2][];
		if (this.autoDownload) {
			result[0] = "Auto-Download!".getBytes();
			result[1] = "AUTO_DOWNLOAD_PASSWORD".getBytes();
		} else {
			result[0] = new byte[0];
			result[1] = new byte[0];
		}

		return result;
	}

	/*
	 * Exposed methods
	 * 
	 */
	public Book getBook(String id) {
		// Null for ids the catalogue does not hold.
		return this.books.get(id);
	}

	/**
	 * Scans in id order and stops at the first book whose short title or title equals value; any
	 * other field name always returns null.
	 */
	public Book findBook(String field, String value) {
		Iterator<String> idIter = this.books.keySet().iterator();
		Book book = null;

		while (idIter.hasNext() && book == null) {
			String key = idIter.next();
			Book nextBook = this.books.get(key);
			if (field.equals("shortname")) {
				book = nextBook.getShortTitle().equals(value) ? nextBook : null;
			} else if (field.equals("title")) {
				book = nextBook.getTitle().equals(value) ? nextBook : null;
			}
		}

		return book;
	}

	/**
	 * Reports "true" at once when the cached response lists this book's title. Otherwise it
	 * authenticates with the stored user name and password, falling back to default settings, and
	 * CatalogueResponseHandler caches the reply and answers. Expects an id the catalogue holds.
	 */
	public void verifyLicense(String id, ResultListener callback) {
		Book b = getBook(id);
		if (this.catalogueXml == null || this.catalogueXml.indexOf("<name>" + b.getTitle() + "</name>") == -1) {
			SharedPreferences settings = Utils.getPreferences();
			Utils.authenticateUser(
					settings.getString("CadreBibleUserName", Utils.getStringSetting("CadreBibleUserName")),
					settings.getString("CadreBiblePassword", Utils.getStringSetting("CadreBiblePassword")),
					new CatalogueResponseHandler(this, b, callback));
		} else {
			callback.onSuccess("true");
		}
	}

	/**
	 * Registers a listener for one id, "catalogue" or "*"; adding the same listener twice under
	 * one key has no effect.
	 */
	public void addListener(String id, BookEventListener listener) {
		synchronized (this.listeners) {
			ArrayList<BookEventListener> listenerList = this.listeners.get(id);
			if (listenerList == null) {
				listenerList = new ArrayList<BookEventListener>();
				this.listeners.put(id, listenerList);
			}
			if (!listenerList.contains(listener)) {
				listenerList.add(listener);
			}
		}
	}

	public void setAutoDownload(boolean enableFallback) {
		this.autoDownload = enableFallback;
	}

	/**
	 * Matches books whose kind or group equals category; without a sorter the result stays in id
	 * order.
	 */
	public Book[] getBooksFor(String category, Comparator<Book> sorter) {
		ArrayList<Book> result = new ArrayList<Book>();
		for (Book book : this.books.values()) {
			if (book.getKind().equals(category) || book.getGroup().equals(category)) {
				result.add(book);
			}
		}
		if (sorter != null) {
			Collections.sort(result, sorter);
		}
		return result.toArray(new Book[0]);
	}

	public Book[] getInstalledBooks(String category, boolean unused) {
		return getInstalledBooks(category, unused, null);
	}

	/**
	 * Unlike getBooksFor, matches kind only and keeps just the books isInstalled accepts.
	 */
	public Book[] getInstalledBooks(String category, boolean unused, Comparator<Book> sorter) {
		ArrayList<Book> result = new ArrayList<Book>();
		for (Book book : this.books.values()) {
			if (book.getKind().equals(category) && isInstalled(book.getId())) {
				result.add(book);
			}
		}
		if (sorter != null) {
			Collections.sort(result, sorter);
		}
		return result.toArray(new Book[0]);
	}

	/**
	 * Drops the key once its list is empty, so the map holds no empty lists.
	 */
	public void removeListener(String id, BookEventListener listener) {
		synchronized (this.listeners) {
			ArrayList<BookEventListener> listenerList = this.listeners.get(id);
			if (listenerList != null) {
				listenerList.remove(listener);
				if (listenerList.size() == 0) {
					this.listeners.remove(id);
				}
			}
		}
	}

	public Book[] getBooksFor(String category) {
		return getBooksFor(category, (Comparator<Book>) null);
	}

	public String[] getSections() {
		return this.sections;
	}

	/**
	 * Looks for the id as a substring of the bracketed text form of the unavailable array, such as
	 * "[x, y]"; an id found anywhere in that text counts as unavailable.
	 */
	public boolean isAvailable(String id) {
		return Arrays.deepToString(this.unavailable).indexOf(id) == -1;
	}

	/**
	 * Collects short titles of installed books with a newer catalogue revision across all
	 * sections; an error is logged and the titles gathered so far are returned.
	 */
	public String[] getUpdateNames() {
		ArrayList<String> result = new ArrayList<String>();
		try {
			if (this.sections != null) {
				for (String section : this.sections) {
					for (Book book : getInstalledBooks(section, true)) {
						if (hasUpdate(book.getId())) {
							result.add(book.getShortTitle());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("Catalogue", "Error while getting available updates", e);
		}

		return result.toArray(new String[0]);
	}

	/**
	 * The book being installed counts as not installed; for any other id the test is whether
	 * <id>.cdb exists in the library directory.
	 */
	public boolean isInstalled(String id) {
		return this.currentBook != null && this.currentBook.getId().equals(id) ? false : new File(
				Utils.getLibraryDirectory() + File.separator + id + ".cdb").exists();
	}

	/**
	 * A new array of waiting ids; the one in progress has already left the queue.
	 */
	public String[] getQueuedIds() {
		return this.queue.toArray(new String[0]);
	}

	/**
	 * Queues every installed book that hasUpdate accepts. A call before sections load does nothing
	 * and leaves the flag unset, so a later call can still scan.
	 */
	public void queueUpdates() {
		if (!this.updatesChecked && this.sections != null) {
			this.updatesChecked = true;
			for (String section : this.sections) {
				for (Book book : getInstalledBooks(section, true)) {
					if (hasUpdate(book.getId())) {
						queueBook(book.getId());
					}
				}
			}
		}
	}

	public boolean isQueued(String id) {
		return this.queue.contains(id);
	}

	public boolean isUpdatesChecked() {
		return this.updatesChecked;
	}

	/**
	 * True only for an installed book the catalogue knows whose catalogue revision, stored as sort
	 * order, exceeds the Revision the installed book reports. For example 3 > 2 is an update, and
	 * an unreadable installed revision counts as 1. A failure to open the book is logged and gives
	 * false.
	 */
	public boolean hasUpdate(String id) {
		boolean result = false;

		if (isInstalled(id)) {
			Book cat = getBook(id);
			if (cat != null) {
				BaseBook book = null;
				try {
					book = BookFactory.getInstance().getBookOfType(cat.getId(), cat.getKind());
					if (book != null) {
						int revision = 1;
						try {
							revision = Integer.parseInt(book.normalizeName("Revision"));
						} catch (Exception e) {
							revision = 1;
						}
						result = cat.getSortOrder() > revision;
					}
				} catch (Exception e) {
					Log.e("Catalogue", "Unable to open book while checking for updates");
				}
			}
		}

		return result;
	}

	/**
	 * Queues a catalogue download only when nothing is marked busy and the queue is empty. It
	 * marks the app busy, starts at once if no book install is running, and returns whether it
	 * queued.
	 */
	public boolean queueCatalogueRefresh() {
		boolean result = false;
		if (!Utils.isBusy() && this.queue.size() == 0) {
			Utils.markBusy();
			this.queue.add("catalogue");
			if (this.currentBook == null) {
				processQueue();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Deletes <id>.cdb, its journal file and any <id> directory, then tells the id's listeners and
	 * the "*" listeners, passing the catalogue's Book, which is null for unknown ids. Returns
	 * false in every case.
	 */
	public boolean deleteBook(String id) {
		String libraryDir = Utils.getLibraryDirectory();
		String path = libraryDir + File.separator + id + ".cdb";
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
		path = libraryDir + File.separator + id + ".cdb-journal";
		f = new File(path);
		if (f.exists()) {
			f.delete();
		}
		path = libraryDir + File.separator + id;
		f = new File(path);
		deleteRecursively(f);
		synchronized (this.listeners) {
			Book book = BookCatalogue.getInstance().getBook(id);
			ArrayList<BookEventListener> notifyList = this.listeners.get(id);
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onRemoved(book);
				}
			}
			notifyList = this.listeners.get("*");
			if (notifyList != null) {
				for (BookEventListener listener : notifyList) {
					listener.onRemoved(book);
				}
			}
		}
		return false;
	}

	/**
	 * Appends only ids the catalogue knows, even ones already queued, and starts processing when
	 * no book is installing; the return is always false.
	 */
	public boolean queueBook(String id) {
		if (getBook(id) != null) {
			this.queue.add(id);
			if (this.currentBook == null) {
				processQueue();
			}
		}

		return false;
	}

}
