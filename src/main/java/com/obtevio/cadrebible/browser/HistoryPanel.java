/*
 * Supplies the history panel's views: three toolbar buttons, a close button, and a main view whose
 * expandable list starts hidden behind a progress bar. reloadHistory starts a LoadHistoryThread
 * that builds a HistoryAdapter and posts it through handler, where ApplyAdapterRunnable installs
 * it and shows the list. The listener classes share state through package-private fields. viewMode
 * picks the stored history key and groupByTitle the grouping, and each new adapter reads both.
 */
package com.obtevio.cadrebible.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

public class HistoryPanel implements PanelProvider {
	final Context context;
	/**
	 * The panel starts grouped by date.
	 */
	boolean groupByTitle = false;
	/**
	 * This is set only in getMainView, which must run before a loaded adapter is applied.
	 */
	ExpandableListView expandableList;
	final ReferenceActionListener navigator;
	ProgressBar progressBar;

	/**
	 * The Handler is created with the panel and bound to the looper of the thread that constructs
	 * it, which is where ApplyAdapterRunnable runs.
	 */
	Handler handler = new Handler();
	/**
	 * 1 selects the MainHistory key; any other value selects SplitHistory.
	 */
	int viewMode;

	public HistoryPanel(Context context, int viewMode, ReferenceActionListener navigator) {
		this.context = context;
		this.viewMode = viewMode;
		this.navigator = navigator;
	}

	/**
	 * Each call starts a new thread. If reloads overlap, each posts its own adapter and the last
	 * one to run stays installed.
	 */
	final void reloadHistory() {
		LoadHistoryThread thread = new LoadHistoryThread(this);
		thread.start();
	}

	@Override
	public View[] getPrimaryViews() {
		SharedPreferences preferences = Utils.getPreferences();
		String theme = preferences.getString("MainSelectedTheme",
				Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> definition = Utils.getSettings(preferences.getString("Themes_" + theme,
				Utils.getStringSetting("Themes_" + theme)));
		int tint = Utils.parseColour(definition, "ToolbarTint");
		float[] hsv = new float[3];
		// hsv[2] is the tint's brightness value from 0 to 1.
		Color.colorToHSV(tint, hsv);

		ImageButton button1 = new ImageButton(context);
		// Below 0.5 the toolbar counts as dark and gets white icons, otherwise the blended
		// variants. For example, a tint with value 0.3 uses view_eye_white.
		if (hsv[2] < 0.5f) {
			// The dim eye icon marks a viewMode other than 1.
			button1.setImageResource(this.viewMode == 1 ? R.drawable.view_eye_white : R.drawable.view_eye_white_dim);
		} else {
			button1.setImageResource(this.viewMode == 1 ? R.drawable.view_eye_white_blended
					: R.drawable.view_eye_white_blended_dim);
		}
		button1.setBackgroundResource(R.drawable.selectable_background_cadrebible);
		// ThemeToggleListener receives the same hsv array, so it picks icons with the same
		// brightness test when toggled.
		button1.setOnClickListener(new ThemeToggleListener(this, hsv));
		ImageButton button2 = new ImageButton(context);
		if (hsv[2] < 0.5f) {
			button2.setImageResource(R.drawable.bookmark_group_white);
		} else {
			button2.setImageResource(R.drawable.bookmark_group_white_blended);
		}
		// The alpha values match those GroupToggleListener sets: 255 when grouped by title, 127
		// otherwise.
		if (groupByTitle) {
			button2.setAlpha(255);
		} else {
			button2.setAlpha(127);
		}
		button2.setBackgroundResource(R.drawable.selectable_background_cadrebible);
		button2.setOnClickListener(new GroupToggleListener(this));

		ImageButton clearHistoryButton = new ImageButton(context);
		if (hsv[2] < 0.5f) {
			clearHistoryButton.setImageResource(R.drawable.clear_history_white);
		} else {
			clearHistoryButton.setImageResource(R.drawable.clear_history_white_blended);
		}
		clearHistoryButton.setBackgroundResource(R.drawable.selectable_background_cadrebible);
		clearHistoryButton.setOnClickListener(new ClearHistoryListener(this));

		// Returned in order: view-mode toggle, grouping toggle, clear history.
		return new View[] { button1, button2, clearHistoryButton };
	}

	@Override
	public View[] getSecondaryViews() {
		// This panel has no secondary views.
		return null;
	}

	@Override
	public View[] getTertiaryViews() {
		SharedPreferences preferences = Utils.getPreferences();
		String theme = preferences.getString("MainSelectedTheme",
				Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> definition = Utils.getSettings(preferences.getString("Themes_" + theme,
				Utils.getStringSetting("Themes_" + theme)));
		int tint = Utils.parseColour(definition, "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(tint, hsv);

		ImageButton button = new ImageButton(context);
		// The close button fills its parent on both axes.
		button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		if (hsv[2] < 0.5f) {
			button.setImageResource(R.drawable.btn_close_white);
		} else {
			button.setImageResource(R.drawable.btn_close_white_blended);
		}
		button.setBackgroundResource(R.drawable.selectable_background_cadrebible);
		button.setOnClickListener(new CloseClickListener(this));
		return new View[] { button };
	}

	@Override
	public View getMainView() {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mainView = inflater.inflate(R.layout.history_list, null);
		expandableList = (ExpandableListView) mainView.findViewById(R.id.history_expandablelist);
		// The list stays hidden until ApplyAdapterRunnable installs the first adapter.
		expandableList.setVisibility(View.GONE);
		progressBar = (ProgressBar) mainView.findViewById(R.id.history_progressbar);
		progressBar.setVisibility(View.VISIBLE);
		// Loading starts as soon as the main view exists, on a background thread.
		reloadHistory();
		return mainView;
	}

}
