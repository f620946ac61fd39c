/*
 * Provides the parallel-books panel: toolbar buttons and a draggable list of installed Bible,
 * Commentary and Hebrew/Greek/Latin books. The comma-separated parallelBooks string is loaded from
 * preferences and rewritten by the check and drop listeners. It decides which rows are checked and
 * sets the initial list order through BookOrderComparator. The check listener uses parallelButton,
 * created in getTertiaryViews, and the drop and toggle listeners use listView and adapter, created
 * in getMainView. mode switches between 1 and 2 and chooses which last-book preference fills
 * selectedBook.
 */
package com.obtevio.cadrebible.b.parallel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.browser.PanelListener;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.TouchInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ParallelPanel implements PanelProvider {

	final Context context;
	final PanelListener listener;

	final int textColour;

	TouchInterceptor listView;
	ImageButton parallelButton;

	/**
	 * Ids are comma-terminated, as in "A,B,". The MainLastBook fallback may be a single id with no
	 * comma, which isParallel also accepts.
	 */
	String parallelBooks;

	Book[] books;
	
	int mode = 1;
	
	/**
	 * The id whose row BookListAdapter shows unchecked, disabled and labelled as current or link.
	 */
	String selectedBook = null;

	BookListAdapter adapter;

	public ParallelPanel(Context context, PanelListener listener) {
		super();

		this.context = context;
		this.listener = listener;

		SharedPreferences sp = Utils.getPreferences();

		String theme =
				sp.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));

		Map<String, Object> props =
				Utils.getSettings(sp.getString("Themes_" + theme, Utils.getStringSetting("Themes_"
						+ theme)));

		textColour = Utils.parseColour(props, "TextColour");
		
		parallelBooks = sp.getString("ParallelBooks", Utils.getStringSetting("ParallelBooks"));

		// When no parallel list is saved, the main window's last book is treated as the only
		// parallel book.
		if (parallelBooks == null || "".equals(parallelBooks)) {
			parallelBooks = sp.getString("MainLastBook", Utils.getStringSetting("MainLastBook"));
		}
		
		// A setting of 1 puts the list on the right, and any other value puts it on the left.
		gravity =
				sp.getInt("UtilityWindowPosition", Utils.getIntSetting("UtilityWindowPosition")) == 1 ? Gravity.RIGHT
						: Gravity.LEFT;

		Comparator<Book> comparator = new BookOrderComparator(this);

		List<Book> bookList = new ArrayList<Book>();
		bookList.addAll(Arrays.asList(BookCatalogue.getInstance().getInstalledBooks("Bible", true, comparator)));
		bookList.addAll(Arrays.asList(BookCatalogue.getInstance().getInstalledBooks("Commentary", true, comparator)));
		bookList.addAll(Arrays.asList(BookCatalogue.getInstance().getInstalledBooks("Hebrew/Greek/Latin", true, comparator)));

		// Sorts again across the three groups. Parallel books come first in their saved order, and
		// the rest follow by title. With "B,A,", B has index 0 and A has index 2, so B sorts
		// before A.
		Collections.sort(bookList, comparator);

		books = bookList.toArray(new Book[0]);
		
		selectedBook = sp.getString("SplitLastBook", Utils.getStringSetting("SplitLastBook"));
	}


	/**
	 * With "12,34,", the id "34" matches ",34,", while "3" matches neither "3," at index 0 nor
	 * ",3,". The equals test covers a bare single id.
	 */
	final boolean isParallel(String bookID) {
		return parallelBooks.equals(bookID) || parallelBooks.indexOf(bookID + ",") == 0
				|| parallelBooks.indexOf("," + bookID + ",") >= 0;
	}

	@Override
	public View[] getPrimaryViews() {

		SharedPreferences sp = Utils.getPreferences();

		String theme =
				sp.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));

		Map<String, Object> props =
				Utils.getSettings(sp.getString("Themes_" + theme, Utils.getStringSetting("Themes_"
						+ theme)));

		int tint = Utils.parseColour(props, "ToolbarTint");

		float[] hsv = new float[3];

		Color.colorToHSV(tint, hsv);

		ImageButton button = new ImageButton(context);
		// A tint with an HSV value below 0.5 gets the dark icon variant.
		if (hsv[2] < 0.5) {
			button.setImageResource(R.drawable.icon_open_24dp_dark);
		} else {
			button.setImageResource(R.drawable.icon_open_24dp);
		}
		button.setBackgroundResource(R.drawable.toolbar_selector);
		// hsv is passed so that the toggle can choose matching icons when the mode changes.
		button.setOnClickListener(new SplitToggleListener(this, hsv));

		return new View[] { button, };
	}

	@Override
	public View[] getSecondaryViews() {
		return null;
	}

	@Override
	public View[] getTertiaryViews() {
		SharedPreferences sp = Utils.getPreferences();

		String theme =
				sp.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));

		Map<String, Object> props =
				Utils.getSettings(sp.getString("Themes_" + theme, Utils.getStringSetting("Themes_"
						+ theme)));

		int tint = Utils.parseColour(props, "ToolbarTint");

		float[] hsv = new float[3];

		Color.colorToHSV(tint, hsv);

		parallelButton = new ImageButton(context);
		if (hsv[2] < 0.5) {
			parallelButton.setImageResource(R.drawable.icon_expand_24dp_dark);
		} else {
			parallelButton.setImageResource(R.drawable.icon_expand_24dp);
		}
		parallelButton.setBackgroundResource(R.drawable.toolbar_selector);
		parallelButton.setOnClickListener(new OpenClickListener(this));

		// The parallel button starts dimmed and disabled when the string holds no ids.
		if (parallelBooks == null || "".equals(parallelBooks.replaceAll("[,]", "").trim())) {
			parallelButton.setAlpha(127);
			parallelButton.setEnabled(false);
		}

		ImageButton closeButton = new ImageButton(context);
		if (hsv[2] < 0.5) {
			closeButton.setImageResource(R.drawable.navigation_cancel_dark);
		} else {
			closeButton.setImageResource(R.drawable.navigation_cancel);
		}
		closeButton.setBackgroundResource(R.drawable.toolbar_selector);
		closeButton.setOnClickListener(new CloseClickListener(this));

		return new View[] { parallelButton, closeButton, };
	}

	@Override
	public View getMainView() {
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.parallel_panel, null);

		listView = (TouchInterceptor) layout.findViewById(R.id.parallelListView);

		// The adapter is kept in a field so that SplitToggleListener can refresh it.
		adapter = new BookListAdapter(this);

		listView.setAdapter(adapter);

		listView.setDropListener(new BookDropListener(this));
		listView.setDragListener(new BookDragListener(this));
		listView.setRemoveListener(new BookRemoveListener(this));

		listView.setGravity(gravity);

		return layout;
	}

	/**
	 * Field initializers run before the constructor body, so the value computed in the constructor
	 * replaces this default.
	 */
	private int gravity = Gravity.LEFT;
}
