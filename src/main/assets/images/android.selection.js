/*
 * Text selection inside a page of the reader (this app's own script).
 *
 * The page talks to the Java side through the interface the web view registers as
 * "TextSelection" (widget/SelectionJsInterface):
 *   startSelectionMode()  a selection has begun: the web view shows its drag handles;
 *   endSelectionMode()    the selection is gone: the handles are taken away;
 *   selectionChanged(range, text, handles, bounds)
 *                         range is the selection serialized by rangy (relative to the body),
 *                         text the selected text, handles a JSON rectangle whose top left is the
 *                         start handle and bottom right the end handle, bounds the JSON bounding
 *                         rectangle of the selection; both in page coordinates (CSS pixels);
 *   setContentWidth(w)    the width of the rendered content;
 *   jsError(message)      a failure in this script.
 * The web view calls back into android.selection: startTouch(x, y) on every touch down, and
 * setStartPos(x, y) / setEndPos(x, y) when a handle is dropped (window coordinates, CSS pixels).
 * A long press selects the word under the finger when the web view does not select by itself.
 */
var android = window.android || {};

android.selection = {
	active: false,
	touchX: 0,
	touchY: 0,
	longTouchTimer: null,

	/** Records where a touch began and waits to see whether it becomes a long press. */
	startTouch: function (x, y) {
		android.selection.touchX = x;
		android.selection.touchY = y;
		clearTimeout(android.selection.longTouchTimer);
		android.selection.longTouchTimer = setTimeout(android.selection.longTouch, 700);
	},

	cancelLongTouch: function () {
		clearTimeout(android.selection.longTouchTimer);
	},

	/** Selects the word under the long press, unless something is selected already. */
	longTouch: function () {
		try {
			var sel = rangy.getSelection();
			if (sel.rangeCount > 0 && !sel.isCollapsed) {
				return;
			}
			var caret = document.caretRangeFromPoint(android.selection.touchX, android.selection.touchY);
			if (caret == null || caret.startContainer.nodeType != 3) {
				return;
			}
			var node = caret.startContainer, text = node.data, start = caret.startOffset, end = start;
			while (start > 0 && /\w/.test(text.charAt(start - 1))) {
				start--;
			}
			while (end < text.length && /\w/.test(text.charAt(end))) {
				end++;
			}
			if (end > start) {
				var range = rangy.createRange();
				range.setStart(node, start);
				range.setEnd(node, end);
				sel.setSingleRange(range);
				android.selection.selectionChanged();
			}
		} catch (err) {
			TextSelection.jsError(err.message);
		}
	},

	/** Moves one end of the selection to the point where a handle was dropped. */
	setPos: function (x, y, isStart) {
		try {
			var sel = rangy.getSelection();
			var caret = document.caretRangeFromPoint(x, isStart ? y : y - 2);
			if (sel.rangeCount == 0 || caret == null) {
				return;
			}
			var range = sel.getRangeAt(0).cloneRange();
			if (isStart) {
				range.setStart(caret.startContainer, caret.startOffset);
			} else {
				range.setEnd(caret.startContainer, caret.startOffset);
			}
			// Handles that cross over leave the selection as it was.
			if (!range.collapsed) {
				sel.setSingleRange(range);
				android.selection.selectionChanged();
			}
		} catch (err) {
			TextSelection.jsError(err.message);
		}
	},

	setStartPos: function (x, y) {
		android.selection.setPos(x, y, true);
	},

	setEndPos: function (x, y) {
		android.selection.setPos(x, y, false);
	},

	/** Drops the selection and ends the selection mode. */
	clearSelection: function () {
		rangy.getSelection().removeAllRanges();
		if (android.selection.active) {
			android.selection.active = false;
			TextSelection.endSelectionMode();
		}
	},

	/** Tells the Java side what is selected now and where it is. */
	selectionChanged: function () {
		try {
			var sel = rangy.getSelection();
			if (sel.rangeCount == 0 || sel.isCollapsed) {
				if (android.selection.active) {
					android.selection.clearSelection();
				}
				return;
			}
			var range = sel.getRangeAt(0);
			var nativeRange = window.getSelection().getRangeAt(0);
			var rects = nativeRange.getClientRects(), box = nativeRange.getBoundingClientRect();
			var first = rects.length > 0 ? rects[0] : box, last = rects.length > 0 ? rects[rects.length - 1] : box;
			var dx = window.pageXOffset, dy = window.pageYOffset;
			var handles = {left: first.left + dx, top: first.top + dy, right: last.right + dx, bottom: last.bottom + dy};
			var bounds = {left: box.left + dx, top: box.top + dy, right: box.right + dx, bottom: box.bottom + dy};
			TextSelection.selectionChanged(rangy.serializeRange(range, true, document.body), range.toString(),
					JSON.stringify(handles), JSON.stringify(bounds));
			if (!android.selection.active) {
				android.selection.active = true;
				TextSelection.startSelectionMode();
			}
		} catch (err) {
			TextSelection.jsError(err.message);
		}
	}
};

$(document).ready(function () {
	TextSelection.setContentWidth($(document).width());
	document.addEventListener('touchmove', android.selection.cancelLongTouch, false);
	document.addEventListener('touchend', android.selection.cancelLongTouch, false);
	// A selection made by the web view itself (its own long press) is reported the same way.
	var pending = null;
	document.addEventListener('selectionchange', function () {
		clearTimeout(pending);
		pending = setTimeout(android.selection.selectionChanged, 100);
	}, false);
});
