/*
 * A WebView that lets the user select verse text by touch and drag handles, while the selection
 * logic runs in page JavaScript. Touches are scaled to page units and sent as
 * android.selection.startTouch calls. Handle drags end in onDragEnd, which sends setStartPos or
 * setEndPos, and the page reports back through onSelectionChanged, which is posted to a shared
 * handler. getSelectedWords evaluates JavaScript through JsResultLatch, which waits for each
 * result, to find the verse node id and character offsets and turn them into one Annotation per
 * word. Each scroll event restarts a ScrollStopTask.
 */
package com.obtevio.cadrebible.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.blahti.drag.DragLayer;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.Annotation;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bible.sqlite.SqliteBibleDatabase;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A subclass of Android WebView that supports text selection with drag
 * handles and communicates with the page through a JS interface.
 * 
 * The class also supports a technique for determining which word(s) are
 * currently selected.
 */
public class BTWebView extends WebView implements View.OnTouchListener,
		com.blahti.drag.DragControllerListener, WebSelectionListener {

	/**
	 * Handle ids are stored as view tags in createDragLayer and compared with activeHandle in
	 * onDragEnd.
	 */
	private final int START_HANDLE = 0;
	private final int END_HANDLE = 1;

	/**
	 * Static, so every instance shares it; the no-argument constructor binds it to the looper of
	 * the thread that first loads this class.
	 */
	private static Handler handler = new Handler();
	Rect selectionBounds = null;
	protected Region selectionRegion = null;
	protected String selectedRange = "";
	protected String selectedText = "";
	protected SelectionJsInterface jsInterface = null;
	protected boolean pageLoaded = false;
	/**
	 * Set by updateSelectionFlag and cleared only by resetSelectionPending.
	 */
	protected boolean selectionPending = false;

	protected int dpOffset = 0;

	protected Context context;
	protected String browserName;
	private GestureDetector gestureDetector;
	/**
	 * -1 means no handle; otherwise START_HANDLE or END_HANDLE, which decides which position
	 * onDragEnd sends.
	 */
	int activeHandle = -1;
	SelectionListener actionListener = null;
	ImageView startHandle;
	ImageView endHandle;
	DragLayer dragLayer;
	private com.blahti.drag.DragController dragController;
	private ActionMode.Callback actionModeCallback;
	ActionMode actionMode;
	private ScrollStopTask scrollTask = null;
	/**
	 * Touch-move accumulators: moved becomes true once the summed x or y movement in one gesture
	 * exceeds 10, and all of them reset on ACTION_UP.
	 */
	private boolean moved = false;
	private float totalDy = 0;
	private float lastY = 0;
	private float totalDx = 0;
	private float lastX = 0;

	private Handler startHandleUpdater = new StartHandleUpdateHandler(this);
	private Handler endHandleUpdater = new EndHandleUpdateHandler(this);

	private Handler invalidateHandler = new InvalidateHandler(this);

	public BTWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setup(context);
	}

	public BTWebView(Context context) {
		super(context);
		this.context = context;
		setup(context);
	}

	public BTWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setup(context);
	}

	/**
	 * Only a rect of positive width sets the flag, and only while an action listener is attached;
	 * for example, left 10 and right 10 leaves it unchanged. This method never clears the flag.
	 */
	void updateSelectionFlag(Rect rect) {
		if (rect.right > rect.left) {
			if (this.actionListener != null) {
				this.selectionPending = true;
			}
		}
	}

	boolean startDrag(View v) {
		dragController.startDrag(v, dragLayer, v, com.blahti.drag.DragController.DRAG_ACTION_MOVE);
		return true;
	}

	/**
	 * Blocks for several JavaScript round trips. The anchor's verse id must contain exactly four
	 * colons, giving a book key followed by division, book, chapter and verse numbers.
	 */
	final Annotation[] getSelectedWords() {
		ArrayList<Annotation> results = new ArrayList<Annotation>();
		String str = "parentNode";
		String nodeId = "";
		// At most 25 attempts, each one climbing one parentNode higher.
		int maxRetries = 25;
		// Walk up from the selection anchor until a node with a verse id is found
		while (nodeId.length() == 0 && --maxRetries >= 0) {
			JsResultLatch trt = new JsResultLatch(this);
			nodeId = trt.executeJs(
					this,
					String.format(Locale.ENGLISH,
							"window.getSelection().anchorNode.%s.id", str));
			// A null id, or one without exactly four colons, is discarded, and the path grows by
			// one step, for example "parentNode" becomes "parentNode.parentNode".
			if (nodeId == null
					|| nodeId.replaceAll("[^:]", "").length() != 4) {
				nodeId = "";
			}
			if (nodeId.length() == 0) {
				str = String.format("%s.parentNode", str);
			}
		}

		if (nodeId != null && nodeId.replaceAll("[^:]", "").length() == 4) {
			String[] parts = nodeId.split("[:]");
			BaseBook bible = BookFactory.getInstance().getBook(parts[0]);
			// Parts 1 to 4 are parsed as division, book, chapter and verse; a non-numeric part
			// throws NumberFormatException, which this method does not catch.
			Passage p = bible.getCurrentPassage();
			p.setDivision(Integer.parseInt(parts[1]));
			p.setBook(Integer.parseInt(parts[2]));
			p.setChapter(Integer.parseInt(parts[3]));
			p.setVerse(Integer.parseInt(parts[4]));

			// Counts the characters of the verse node up to the selection start. Runs of one to
			// four digits that follow a letter, comma, period, colon, ')' or space are removed,
			// and repeated spaces are collapsed, so the count matches verseText, which is
			// normalized the same way.
			int offset = Integer.valueOf(new JsResultLatch(this).executeJs(
					this,
					String.format(
							Locale.ENGLISH,
							"(function() {"
									+ "var range = window.getSelection().getRangeAt(0).cloneRange(); "
									+ "range.selectNodeContents(window.getSelection().anchorNode.%s); "
									+ "range.setEnd(window.getSelection().getRangeAt(0).startContainer, window.getSelection().getRangeAt(0).startOffset); "
									+ "return range.toString()"
									+ ".replace(/([a-zA-Z,.:) ])[0-9]{1,4}/g, '$1')"
									+ ".replace(/[ ]{2,}/g,' ')"
									+ ".length;"
									+ "})()", str)));
			// The same count taken up to the selection end.
			int anchorOffset = Integer.parseInt(new JsResultLatch(this).executeJs(
					this,
					String.format(
							Locale.ENGLISH,
							"(function() {"
									+ "var range = window.getSelection().getRangeAt(0).cloneRange(); "
									+ "range.selectNodeContents(window.getSelection().anchorNode.%s); "
									+ "range.setEnd(window.getSelection().getRangeAt(0).endContainer, window.getSelection().getRangeAt(0).endOffset); "
									+ "return range.toString()"
									+ ".replace(/([a-zA-Z,.:) ])[0-9]{1,4}/g, '$1')"
									+ ".replace(/[ ]{2,}/g,' ')"
									+ ".length;"
									+ "})()", str)));

			String verseText = new JsResultLatch(this)
					.executeJs(this,
							String.format(
									Locale.ENGLISH,
									"window.getSelection().anchorNode.%s.innerText"
											+ ".replace(/([a-zA-Z,.:) ])[0-9]{1,4}/g, '$1')"
											+ ".replace(/[ ]{2,}/g, ' ')", str))
					.trim();

			// For SqliteBibleDatabase books, the spaces in a detected verse header are subtracted
			// from the word numbers. For example, "Heading text. In the beginning" gives the
			// header "<strong>Heading text.</strong>", which has one space, so wordsToAdjust is 1.
			int wordsToAdjust = 0;
			if (bible instanceof SqliteBibleDatabase) {
				String verseHdr = null;
				if (verseText.startsWith("<strong>")) {
					int i = verseText.indexOf("</strong>");
					if (i > 0) {
						verseHdr = verseText.substring(0, i + "</strong>".length() + 1);
					}
				} else {
					int i = verseText.indexOf(". ");
					if (i == -1) {
						i = verseText.indexOf("--");
					}
					if (i == -1) {
						i = verseText.indexOf(": ");
					}
					if (i != -1) {
						verseHdr = "<strong>" + verseText.substring(0, i + 1) + "</strong>";
					}
				}
				wordsToAdjust = verseHdr == null ? 0 : verseHdr.replaceAll("[^ ]", "").length();
			}

			// Clamps the end to the last character index.
			if (anchorOffset >= verseText.length())
				anchorOffset = verseText.length() - 1;
			// A selection whose end is not after its start yields no words and no error.
			if (anchorOffset > offset && anchorOffset <= verseText.length()) {
				String oText = verseText.substring(offset, anchorOffset);
				// A trailing space would count one word too many, so the end moves back by one.
				if (oText.endsWith(" ")) {
					anchorOffset -= 1;
				}

				try {
					// A word's index is the number of spaces before its offset. For "In the
					// beginning God", offset 3 and anchorOffset 16 give indexes 1 and 2, so "the"
					// and "beginning" become words 2 and 3.
					int beginIndex = verseText.substring(0, offset).replaceAll("[^ ]", "").length();
					int endIndex = verseText.substring(0, anchorOffset).replaceAll("[^ ]", "").length();

					String[] words = verseText.trim().split("[ ]");
					for (int i = beginIndex; i <= endIndex; i++) {
						Annotation a = new Annotation(p, i + 1 - wordsToAdjust, words[i]);
						results.add(a);
					}
				} catch (Exception e) {
					postError();
				}
			}
		} else {
			postError();
		}

		// Returns an empty array when no verse node was found.
		return results.toArray(new Annotation[0]);
	}

	final void notifySelectionChanged() {
		invalidateHandler.sendEmptyMessage(0);
	}

	final void postError() {
		handler.post(new SelectionFailedDialog(this));
	}

	/**
	 * Rounds to a whole pixel before returning a float; for example, 3 dp at density 1.5 gives 4.5
	 * + 0.5, which becomes 5.
	 */
	public float dpToPx(float dp, Context context) {
		float px = (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
		return px;
	}

	/**
	 * Handle positions are drag-layer pixels. Each one has the scroll subtracted, is converted to
	 * dp and is divided by the zoom scale, which has itself gone through pxToDp. Only the active
	 * handle's position is sent, and only when both of its coordinates are positive.
	 */
	@Override
	public void onDragEnd() {
		// Get the starting and finishing points of the selection
		com.blahti.drag.DragLayoutParams sl = (com.blahti.drag.DragLayoutParams) this.startHandle.getLayoutParams();
		com.blahti.drag.DragLayoutParams el = (com.blahti.drag.DragLayoutParams) this.endHandle.getLayoutParams();

		// Get the scale and correct the selection coords for zoom
		float scale = this.pxToDp(this.getScale(), this.context);
		float sx = sl.x - this.getScrollX();
		float sy = sl.y - this.getScrollY();
		float ex = el.x - this.getScrollX();
		float ey = el.y - this.getScrollY();

		// Convert to device independent pixels
		sx = this.pxToDp(sx, this.context) / scale;
		sy = this.pxToDp(sy, this.context) / scale;
		ex = this.pxToDp(ex, this.context) / scale;
		ey = this.pxToDp(ey, this.context) / scale;

		if (this.activeHandle == START_HANDLE)
			if (sx > 0 && sy > 0) {
				this.loadUrl(String.format(Locale.ENGLISH,
						"javascript: android.selection.setStartPos(%f, %f);",
						sx, sy));
			}
		if (this.activeHandle == END_HANDLE)
			if (ex > 0 && ey > 0) {
				this.loadUrl(String.format(Locale.ENGLISH,
						"javascript: android.selection.setEndPos(%f, %f);", ex,
						ey));
			}
	}

	@Override
	public void onContentWidthChanged(float factor) {
		// Store the given dp value as a pixel offset
		this.dpOffset = (int) dpToPx(factor, context);
	}

	/**
	 * Inflates the drag layer and wires the controller and layer to each other without attaching
	 * the layer to a parent; isDragLayerShown reports whether something has attached it since.
	 */
	protected void createDragLayer(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		this.dragLayer = (DragLayer) inflater.inflate(2130903100, null);
		this.dragController = new com.blahti.drag.DragController(context);
		this.dragController.setListener(this);
		this.dragController.setDragLayer(dragLayer);
		this.dragLayer.setDragController(dragController);

		this.startHandle = (ImageView) this.dragLayer
				.findViewById(R.id.startHandle);
		this.startHandle.setTag(START_HANDLE);
		this.endHandle = (ImageView) this.dragLayer
				.findViewById(R.id.endHandle);
		this.endHandle.setTag(END_HANDLE);

		HandleTouchListener tl = new HandleTouchListener(this);
		this.startHandle.setOnTouchListener(tl);
		this.endHandle.setOnTouchListener(tl);

	}

	@Override
	public void onDragStart(com.blahti.drag.DragSource source, Object dragInfo, int dropAction) {
	}

	@Override
	public void onJsError(String requestId) {
		Log.e("BTWebView", "JSError: " + requestId);
	};

	/**
	 * The rect update is posted to the shared handler rather than done inside this callback.
	 */
	@Override
	public void onSelectionChanged(final String text, final String r, final String startx,
			final String starty) {

		handler.post(new SelectionRectTask(this, startx, text, r, starty));
	}

	public float pxToDp(final float px, Context context) {
		float val = (int) (px / getResources().getDisplayMetrics().density + 0.5f);
		return val;
	}

	public void postStartHandleUpdate() {
		this.startHandleUpdater.sendEmptyMessage(0);
	}

	public void postEndHandleUpdate() {
		this.endHandleUpdater.sendEmptyMessage(0);
	}

	public boolean isDragLayerShown() {
		return (this.dragLayer.getParent() != null) ? true : false;
	}

	public void resetSelectionPending() {
		this.selectionPending = false;
	}

	@Override
	public void onSelectionModeStarted() {
		this.postStartHandleUpdate();
	}

	@Override
	public void onSelectionModeEnded() {
		this.postEndHandleUpdate();
	}

	public String getBrowserName() {
		return this.browserName;
	}

	public SelectionJsInterface getJSInterface() {
		return this.jsInterface;
	}

	public String getSelectedRange() {
		return selectedRange;
	}

	/**
	 * Runs the full getSelectedWords each time and joins the words with spaces. When any word is
	 * found the result ends with a space, because trimToSize only shrinks the builder's capacity.
	 */
	public String getSelectedText() {
		Annotation[] ac = this.getSelectedWords();
		StringBuilder r = new StringBuilder();
		for (Annotation annotation : ac) {
			r.append(annotation.getText());
			r.append(" ");
		}
		r.trimToSize();
		return r.toString();
	}

	/**
	 * Finish the action mode and post an end handle update
	 */
	@TargetApi(11)
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
		this.postEndHandleUpdate();
	}

	/**
	 * Each scroll cancels the previous ScrollStopTask and notifies its monitor, then starts a
	 * fresh task, so only the latest task is left uncancelled.
	 */
	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl,
			final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (this.scrollTask != null) {
			this.scrollTask.cancel(true);
			synchronized (this.scrollTask) {
				this.scrollTask.notify();
			}
		}
		this.scrollTask = new ScrollStopTask(this);
		this.scrollTask.execute();
	}

	/**
	 * ACTION_DOWN resets the body opacity and starts a page-side touch at the scaled point.
	 * Returning false lets the WebView go on handling every event itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Get the scale and correct the touch coordinates for zoom
		float scale = this.pxToDp(this.getScale(), this.context);
		final float x = this.pxToDp(event.getX(), this.context) / scale;
		final float y = this.pxToDp(event.getY(), this.context) / scale;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final String tmplate = "javascript:document.body.style.opacity='1.0';android.selection.startTouch(%f, %f);";
			String s = String.format(Locale.ENGLISH, tmplate, x, y);
			this.lastX = x;
			this.lastY = y;

			loadUrl(s);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.totalDx = 0;
			this.totalDy = 0;
			this.moved = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			this.totalDx += (x - this.lastX);
			this.totalDy += (y - this.lastY);
			this.lastX = x;
			this.lastY = y;
			// For example, moves of 4, 4 and 3 sum to 11, which is over 10, so moved becomes true.
			if (Math.abs(this.totalDx) > 10 || Math.abs(this.totalDy) > 10) {
				this.moved = true;
			}
		}
		this.gestureDetector.onTouchEvent(event);

		return false;
	}

	public void setActionListener(SelectionListener listener) {
		this.actionListener = listener;
	}

	public void setBrowserName(String browserName) {
		this.browserName = browserName;
	}

	/**
	 * Turns on JavaScript and registers the selection interface under its own name, then builds
	 * the drag layer and starts with an empty selection region.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void setup(Context _context) {
		this.gestureDetector = new GestureDetector(_context,
				new TapGestureListener(this));
		this.setOnTouchListener(this);

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		jsInterface = new SelectionJsInterface(this);
		this.addJavascriptInterface(this.jsInterface,
				this.jsInterface.getInterfaceName());
		this.createDragLayer(_context);

		Region reg = new Region();
		reg.setEmpty();
		this.selectionRegion = reg;
	}

	/**
	 * The callback argument is not used; a SelectionActionModeCallback is started through the
	 * parent instead. Returns null when there is no parent.
	 */
	@TargetApi(11)
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		ActionMode mode = null;
		ViewParent parent = getParent();
		if (parent != null) {
			this.actionModeCallback = new SelectionActionModeCallback(this);
			this.actionMode = parent.startActionModeForChild(this,
					actionModeCallback);
			mode = actionMode;
		}

		return mode;
	}

	/**
	 * Routes the typed variant to the single-argument version, so both use the same callback.
	 */
	@TargetApi(21)
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		return this.startActionMode(callback);
	}
}
