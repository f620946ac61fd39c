/*
 * Lets the user pick, add, delete and recolour the colour themes of one reading window, with a
 * live preview of toolbar, navigation bar and a sample passage. Each theme is a string in shared
 * preferences under a "Themes_" key, and Utils turns it into a map of colour names to values.
 * Every selection or colour change is committed at once, and refresh() then rebuilds the whole
 * preview and all listeners from preferences. onCreateDialogView() must set mDialogView before
 * refresh() runs. Cancelling writes back the theme strings copied when the dialog opened.
 */
package com.obtevio.cadrebible.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.picker.SqliteBible;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.BTWebView;

import de.devmil.common.ui.color.ColourPickerDialog;
import de.devmil.common.ui.color.ColourPickerListener;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class WindowAppearanceSettings extends DialogPreference {
	/**
	 * Read from the "window" attribute with no namespace, default 1; 1 selects the main window and
	 * most branches treat any other value as the split window, but the theme-selection switch
	 * below writes only for 1 or 2.
	 */
	final int mWindow;
	ArrayAdapter<String> mThemeAdapter = null;
	/**
	 * Index of the colour being edited, 0 to 7 in the order TextColour, BackgroundColour,
	 * VerseNumberColour, SelectedVerseNumberColour, WordsOfChristColour, LinkColour, ToolbarTint,
	 * SearchHighlightColour; as a field it keeps its value across refresh() calls.
	 */
	int mAspect = 0;
	/**
	 * Number of built-in themes at the head of mThemeAdapter; positions at or above it are user
	 * themes, the only ones that can be deleted or recoloured.
	 */
	int mDefaultThemesIndex = 0;
	private View mDialogView;
	/**
	 * These eight colours are cached from the selected theme by refresh() and read by
	 * ColourSelectionAdapter to tint swatches and seed the picker.
	 */
	int mTextColour;
	int mBackgroundColour;
	int mVerseNumberColour;
	int mSelectedVerseNumberColour;
	int mWordsOfChristColour;
	int mLinkColour;
	int mToolbarTint;
	int mSearchHighlightColour;

	/**
	 * Created on the thread that builds the preference; the picker row posts its dialog work
	 * through it.
	 */
	final Handler mHandler;
	
	/**
	 * Each flag is set before refresh() selects a spinner item in code, so that spinner's next
	 * selection callback is treated as a redraw rather than a user choice.
	 */
	boolean mIgnoreColourSelection;
	boolean mIgnoreThemeSelection;
	
    public WindowAppearanceSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWindow = attrs.getAttributeIntValue(null, "window", 1);
        
        mHandler = new Handler();
        
        // Theme values are copied when the preference is created, and again each time the dialog
        // opens, so that cancelling the dialog can restore them, since every change below is
        // committed to preferences at once.
        backupThemes();
    }
    
    public WindowAppearanceSettings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mWindow = attrs.getAttributeIntValue(null, "window", 1);
        
        mHandler = new Handler();
        
        backupThemes();
    }
    
	/**
	 * Maps each "Themes_" key to its stored string; onClick() writes these back on cancel.
	 */
	private Map<String, String> mThemeBackup;
    private void backupThemes() {
    	mThemeBackup = new HashMap<String, String>();
    	
    	SharedPreferences prefs = Utils.getPreferences();
    	for(String key : prefs.getAll().keySet()) {
    		if(key.startsWith("Themes_")) {
    			mThemeBackup.put(key, prefs.getString(key, Utils.getStringSetting(key)));
    		}
    	}
    }
    
    /**
     * Populates (or repopulates) the theme adapter and returns the index
     * of the first custom theme (i.e. after the default themes)
     */
    final int populateThemeAdapter() {
    	// Clearing first lets add, delete and refresh call this repeatedly without duplicating
    	// entries.
    	mThemeAdapter.clear();

    	SharedPreferences prefs = Utils.getPreferences();
    	
    	try {
			// Built-in themes are found by reflection as R.string fields named "Themes_…";
			// substring(7) strips that seven-character prefix, so "Themes_Default_Theme" is listed
			// as "Default_Theme".
			for(Field f : R.string.class.getDeclaredFields()) {
				if(f.getName().startsWith("Themes_")) {
					mThemeAdapter.add(f.getName().substring(7));
				}
			}
		} catch (Exception e) {
			// if something goes wrong, there won't be any default themes in the
			// list
		}
		final int ret = mThemeAdapter.getCount();
		
		// User themes follow in the preference map's iteration order, which is not sorted; a name
		// that is both a resource field and a stored key is listed twice, and getPosition()
		// returns the built-in one.
		for(String key : prefs.getAll().keySet()) {
    		if(key.startsWith("Themes_")) {
    			mThemeAdapter.add(key.substring(7));
    		}
    	}
		
		return ret;
    }
    
    final void refresh() {
    	try {
    		// Both flags are raised before any spinner is touched, since setSelection() and
    		// setAdapter() below can fire the selection listeners.
    		mIgnoreThemeSelection = true;
    		mIgnoreColourSelection = true;

    		SharedPreferences prefs = Utils.getPreferences();
    		
    		String themeName;
    		if(mWindow == 1) {
    			themeName = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
    		} else {
    			themeName = prefs.getString("SplitSelectedTheme", Utils.getStringSetting("SplitSelectedTheme"));
    		}
    		// The stored theme string is parsed into a map; when the key is absent the resource
    		// default for the same key is parsed instead.
    		final Map<String, Object> theme = Utils.getSettings(
    				prefs.getString("Themes_" + themeName, Utils.getStringSetting(("Themes_" + themeName))));
    		// text colour:
    		mTextColour = Utils.parseColour(theme, "TextColour");
    		
    		// background colour:
    		mBackgroundColour = Utils.parseColour(theme, "BackgroundColour");
    		
    		// verse number colour:
    		mVerseNumberColour = Utils.parseColour(theme, "VerseNumberColour");
    		
    		// selected verse number colour:
    		mSelectedVerseNumberColour = Utils.parseColour(theme, "SelectedVerseNumberColour");
    		
    		// words of christ colour:
    		mWordsOfChristColour = Utils.parseColour(theme, "WordsOfChristColour");
    		
    		// hyperlink colour:
    		mLinkColour = Utils.parseColour(theme, "LinkColour");
    		
    		// toolbar tint:
    		mToolbarTint= Utils.parseColour(theme, "ToolbarTint");
    		
    		// search highlight colour:
    		mSearchHighlightColour = Utils.parseColour(theme, "SearchHighlightColour");

    		// One client serves both web views so links in either preview are filtered the same
    		// way.
    		final WindowAppearanceSettingsWebViewClient wvc = new WindowAppearanceSettingsWebViewClient(this);
    		
    		final ViewGroup toolbarComponents = (ViewGroup) mDialogView.findViewById(R.id.toolbarComponents);
    		final Spinner themeChooser = (Spinner) mDialogView.findViewById(R.id.themeChooser);
    		final ImageButton addTheme = (ImageButton) mDialogView.findViewById(R.id.addTheme);
    		final ImageButton deleteTheme = (ImageButton) mDialogView.findViewById(R.id.deleteTheme);

    		final Spinner aspectChooser = (Spinner) mDialogView.findViewById(R.id.aspectChooser);
    		final Spinner coloursChooser = (Spinner) mDialogView.findViewById(R.id.coloursChooser);
    		
    		// set up some sample text to display a single passage
    		final ViewGroup mainFrame = (ViewGroup) mDialogView.findViewById(R.id.mainFrame);
    		final ViewGroup splitFrame = (ViewGroup) mDialogView.findViewById(R.id.splitFrame);
    		final BTWebView mainWebView = (BTWebView) mainFrame.findViewById(R.id.webview);
    		mainWebView.setWebViewClient(wvc);
    		final BTWebView splitWebView = (BTWebView) splitFrame.findViewById(R.id.splitWebview);
    		splitWebView.setWebViewClient(wvc);
    		
    		float[] hsv = new float[3];
    		
			// populate themes from resources
    		if(mThemeAdapter == null) {
        		mThemeAdapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item);
        		mThemeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        		
        		mDefaultThemesIndex = populateThemeAdapter();
    		}
    		themeChooser.setAdapter(mThemeAdapter);
    		
    		// set the current theme as the selection
    		final int selectedThemeIndex = mThemeAdapter.getPosition(themeName);
    		themeChooser.setSelection(selectedThemeIndex);
    		deleteTheme.setEnabled(selectedThemeIndex >= mDefaultThemesIndex);
    		coloursChooser.setEnabled(selectedThemeIndex >= mDefaultThemesIndex);

    		// Every refresh() installs a new listener, replacing the previous one.
    		themeChooser.setOnItemSelectedListener(new OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int pos,
    					long id) {
    				if(mIgnoreThemeSelection) {
						// the value is selected only temporarily because the view is being
						// drawn - the code below is required to ensure that the value
						// appears correctly
						((TextView) view).setText(mThemeAdapter.getItem(pos));
						// Cleared here so the next selection is handled as the user's.
						mIgnoreThemeSelection = false;
					} else {
						final SharedPreferences.Editor editor = Utils.getPreferences().edit();
						
						switch(mWindow) {
							case 1: editor.putString("MainSelectedTheme", mThemeAdapter.getItem(pos)); break;
							case 2: editor.putString("SplitSelectedTheme", mThemeAdapter.getItem(pos)); break;
						}
						
						editor.commit();
						
						// The newly chosen theme is reloaded into the cached colours and the
						// preview.
						refresh();
    				}
    			}
    			
    			public void onNothingSelected(AdapterView<?> parent) {}
    		});

    		addTheme.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	
					final EditText input = new EditText(getContext());
					final AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
					ab.setTitle(R.string.addReference);
					ab.setView(input);
					ab.setPositiveButton(R.string.savePassage, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final String themeName = input.getText().toString();
							
							// An empty name is ignored; spaces become underscores, so "My Night"
							// is stored under "Themes_My_Night" and selected for this window.
							if(!"".equals(themeName)) {
								final String processedThemeName = themeName.replaceAll(" ", "_");
								
								final SharedPreferences prefs = Utils.getPreferences();
								// The new theme starts as a copy of the Default_Theme string,
								// whichever theme is selected now.
								final String selectedTheme = prefs.getString("Themes_Default_Theme",
										Utils.getStringSetting("Themes_Default_Theme"));
								final SharedPreferences.Editor editor = prefs.edit();
								editor.putString("Themes_" + processedThemeName, selectedTheme);
								if(mWindow == 1) {
									editor.putString("MainSelectedTheme", processedThemeName);
								} else {
									editor.putString("SplitSelectedTheme", processedThemeName);
								}
								editor.commit();
									
								// Repopulated before refresh() so the new name exists when
								// refresh() looks up its position.
								mDefaultThemesIndex = populateThemeAdapter();
								
								refresh();
							}
						}
					});
					ab.setNegativeButton(R.string.cancel, null);
					ab.show();
				}
    		});
    		
    		deleteTheme.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
					ab.setTitle(R.string.deleteTheme);
					ab.setMessage(R.string.areYouSureYouWantToDeleteTheme);
					ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deletes whatever item is selected; the button is enabled only for
							// user themes, and this window falls back to Default_Theme.
							final String themeToDelete = (String) themeChooser.getSelectedItem();
							
							final SharedPreferences.Editor editor = Utils.getPreferences().edit();
							editor.remove("Themes_" + themeToDelete);
							if(mWindow == 1) {
								editor.putString("MainSelectedTheme", "Default_Theme");
							} else {
								editor.putString("SplitSelectedTheme", "Default_Theme");
							}
							editor.commit();
								
							mDefaultThemesIndex = populateThemeAdapter();
							
							refresh();
						}
					});
					ab.setNegativeButton(R.string.no, null);
					ab.show();
				}
    		});
    		
    		aspectChooser.setOnItemSelectedListener(new OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int pos,
    					long id) {
    				// refresh() calls setSelection(mAspect) on this spinner, so it stays on the
    				// chosen aspect.
    				mAspect = pos;
    				refresh();
    			}
    			
    			public void onNothingSelected(AdapterView<?> parent) {}
    		});
    		aspectChooser.setSelection(mAspect);
    		
    		// A new adapter each refresh makes the collapsed swatch show the current aspect's
    		// colour.
    		coloursChooser.setAdapter(new ColourSelectionAdapter(this));
    		
    		aspectChooser.setSelection(mAspect);
    		
    		final View navigation;
    		final ImageButton showNavigation;
    		final Button chooser1;
    		final Button chooser2;
    		final TextView verseReference;
    		final TextView fontSize;
    		final String lastBook;
    		final String lastBookType;
    		if(mWindow == 1) {
    			lastBook = prefs.getString("MainLastBook", Utils.getStringSetting("MainLastBook"));
    			lastBookType = prefs.getString("MainLastBookType", Utils.getStringSetting("MainLastBookType"));
    			
    			navigation = mDialogView.findViewById(R.id.mainNavigation);
    			showNavigation = (ImageButton) mDialogView.findViewById(R.id.mainShowNavigation);
    			chooser1 = (Button) mDialogView.findViewById(R.id.mainChooseBook);
    			chooser2 = (Button) mDialogView.findViewById(R.id.mainBibleSelector);
    			verseReference = (TextView) mDialogView.findViewById(R.id.mainVerseReference);
    			fontSize = (TextView) mDialogView.findViewById(R.id.mainFontSizeSelector);
    			
    			// The gradient runs from a darker shade at the top to the tint at the bottom: the
    			// HSV value is halved, so a tint with value 0.8 starts at 0.4.
    			Color.colorToHSV(mToolbarTint, hsv);
    			final float[] hsv2 = new float[3];
    			Color.colorToHSV(mToolbarTint, hsv2);
    			hsv2[2] = (float) (hsv2[2] * 0.5);
    			final GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
    					new int[]{Color.HSVToColor(hsv2), mToolbarTint});
    			gd.setDither(true);
    			
    			// A dark tint (value below 0.5) selects the "_b" icons; the code expects the first
    			// six toolbar children to be ImageButtons in this order.
    			if(hsv[2] < 0.5f) {
    	        	((ImageButton) toolbarComponents.getChildAt(0)).setImageResource(R.drawable.ic_actionbar_book_b);
    	        	((ImageButton) toolbarComponents.getChildAt(1)).setImageResource(R.drawable.ic_actionbar_versions_b);
    	        	((ImageButton) toolbarComponents.getChildAt(2)).setImageResource(R.drawable.ic_actionbar_navigation_b);
    	        	((ImageButton) toolbarComponents.getChildAt(3)).setImageResource(R.drawable.ic_actionbar_search_b);
    	        	((ImageButton) toolbarComponents.getChildAt(4)).setImageResource(R.drawable.ic_actionbar_fullscreen_b);
    	        	((ImageButton) toolbarComponents.getChildAt(5)).setImageResource(R.drawable.ic_actionbar_preferences_b);
    			} else {
    	        	((ImageButton) toolbarComponents.getChildAt(0)).setImageResource(R.drawable.ic_actionbar_book);
    	        	((ImageButton) toolbarComponents.getChildAt(1)).setImageResource(R.drawable.ic_actionbar_versions);
    	        	((ImageButton) toolbarComponents.getChildAt(2)).setImageResource(R.drawable.ic_actionbar_navigation);
    	        	((ImageButton) toolbarComponents.getChildAt(3)).setImageResource(R.drawable.ic_actionbar_search);
    	        	((ImageButton) toolbarComponents.getChildAt(4)).setImageResource(R.drawable.ic_actionbar_fullscreen);
    	        	((ImageButton) toolbarComponents.getChildAt(5)).setImageResource(R.drawable.ic_actionbar_preferences);
    			}
    			
    			toolbarComponents.setBackgroundDrawable(gd);
    		} else {
    			lastBook = prefs.getString("SplitLastBook", Utils.getStringSetting("SplitLastBook"));
    			lastBookType = prefs.getString("SplitLastBookType", Utils.getStringSetting("SplitLastBookType"));
    			
    			navigation = mDialogView.findViewById(R.id.splitNavigation);
    			showNavigation = (ImageButton) mDialogView.findViewById(R.id.splitShowNavigation);
    			chooser1 = (Button) mDialogView.findViewById(R.id.splitChooseBook);
    			chooser2 = null;
    			verseReference = (TextView) mDialogView.findViewById(R.id.splitVerseReference);
    			fontSize = (TextView) mDialogView.findViewById(R.id.splitFontSizeSelector);
    			
    			// The split preview has no toolbar, so the toolbar and main frame are hidden and
    			// only the split frame is shown.
    			toolbarComponents.setVisibility(View.GONE);
    			mainFrame.setVisibility(View.GONE);
    			splitFrame.setVisibility(View.VISIBLE);
    		}

    		Color.colorToHSV(mTextColour, hsv);
    		navigation.setBackgroundColor(mBackgroundColour);
			verseReference.setTextColor(mTextColour);
			fontSize.setTextColor(mTextColour);
			chooser1.setTextColor(mTextColour);
			if(chooser2 != null) {
				chooser2.setTextColor(mTextColour);
			}

			final float[] hsv2 = new float[3];
			// Icon set follows background brightness the same way: value below 0.5 uses the "_b"
			// drawables.
			Color.colorToHSV(mBackgroundColour, hsv2);
    		if(hsv2[2] < 0.5f) {
    			if(chooser2 != null) {
    				chooser2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bible_selector_b, 0, 0, 0);
    			}
    			chooser1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.choose_book_b, 0, 0, 0);
    			showNavigation.setImageResource(R.drawable.down_b);
    		} else {
    			if(chooser2 != null) {
    				chooser2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bible_selector, 0, 0, 0);
    			}
    			chooser1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.choose_book, 0, 0, 0);
    			showNavigation.setImageResource(R.drawable.down);
    		}
    		
    		// create the Book object to display
			final BaseBook book = BookFactory.getInstance().getBookOfType(lastBook, lastBookType);
			if(book != null) {
				final Passage ref = book.getCurrentPassage();
				verseReference.setText(book.getBookInfo().getShortTitle());
				// Shows the reference with the short title removed, so "Gen 1:1" with short title
				// "Gen" becomes "1:1"; a reference shorter than the title throws, and the outer
				// catch logs it.
				fontSize.setText(ref.toString().substring(book.getBookInfo().getShortTitle().length()).trim());
				final String html;
				if(mWindow == 1) {
					html = book.formatPassageFull(ref, "Main", mainWebView.getWidth(), mainWebView.getHeight(), true,
							true, "and", book instanceof SqliteBible, true, null);
				} else {
					html = book.formatPassageFull(ref, "Split", splitWebView.getWidth(), splitWebView.getHeight(), true,
							true, "and", book instanceof SqliteBible, true, null);
				}
				try {
					(mWindow == 1 ? mainWebView : splitWebView).loadDataWithBaseURL("file:///android_asset/images/",
							html, "text/html", "UTF-8", null);
				} catch(Exception e) {
					Log.e("WindowAppearanceSettings", "Unable to populate with data " + html, e);
				}
			}

			coloursChooser.setOnItemSelectedListener(new OnItemSelectedListener() {
    			public void onItemSelected(AdapterView<?> parent, View view, int pos,
    					long id) {
    				if(mIgnoreColourSelection) {
    					// the value is selected only temporarily because the view is being
    					// drawn
    					mIgnoreColourSelection = false;
    				} else {
    					// Row 0 opens the picker through its own click handler, so only rows 1 and
    					// up apply a preset colour here.
    					if(pos > 0) { // 0 is the choose a different colour option
    						final ColourSelectionAdapter csa = (ColourSelectionAdapter) parent.getAdapter();
    						final int colour = csa.getItem(pos);
    						
    						// The colour is saved to preferences first; refresh() then reads it
    						// back into the fields and the preview.
    						setAspectColour(colour);
    						
    						refresh();
    					}
    				}
    			}
    			
    			public void onNothingSelected(AdapterView<?> parent) {}
    		});
			
			mainWebView.setVisibility(View.VISIBLE);
			splitWebView.setVisibility(View.VISIBLE);
		} catch(Exception e) {
			// Any failure skips the rest of the rebuild and is only logged, so the dialog may show
			// a partly updated preview.
			Log.e("WindowAppearanceSettings", "Error while referring", e);
		}
    }
    
    /**
     * Row 0 is the custom picker and rows 1 to n are the resource colours; it ignores
     * ArrayAdapter's own item list, and getCount() and getItem() define the rows.
     */
    class ColourSelectionAdapter extends ArrayAdapter<Integer> {
    	private final String[] mColourNames;
    	private final int[] mColours;
    	final WindowAppearanceSettings settings;
    	
    	protected ColourSelectionAdapter(WindowAppearanceSettings settings) {
    		super(settings.getContext(), android.R.layout.simple_spinner_item);
    		// Both arrays are read by the same index, so row p shows mColourNames[p-1] and
    		// mColours[p-1].
    		mColours = getContext().getResources().getIntArray(R.array.colours);
    		mColourNames = getContext().getResources().getStringArray(R.array.colourNames);
    		this.settings = settings;
    	}
    	
		@Override
		public int getCount() {
			// One extra row for the picker at position 0.
			return mColours.length + 1;
		}

		@Override
		public View getDropDownView(final int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call; convertView is not reused.
			final TextView tv = new TextView(getContext());
			tv.setPadding(10, 8, 10, 8);
			tv.setCompoundDrawablePadding(10);
			tv.setTextSize(22.f);
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundColor(Color.DKGRAY);
			
			if(position == 0) {
				tv.setCompoundDrawablesWithIntrinsicBounds(
						getContext().getResources().getDrawable(R.drawable.img_freehand).mutate(), null, null, null);
				tv.setText(R.string.pickColour);
				tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						// Posted through the handler so the picker opens after this click
						// finishes; the back-key events then close the drop-down list.
						settings.mHandler.post(new Runnable() {
							public void run() {
								final int colour;
								// The picker opens on the current colour of the aspect being
								// edited, or 0 for an aspect outside 0 to 7.
								switch(settings.mAspect) {
									case 0: colour = settings.mTextColour; break;
									case 1: colour = settings.mBackgroundColour; break;
									case 2: colour = settings.mVerseNumberColour; break;
									case 3: colour = settings.mSelectedVerseNumberColour; break;
									case 4: colour = settings.mWordsOfChristColour; break;
									case 5: colour = settings.mLinkColour; break;
									case 6: colour = settings.mToolbarTint; break;
									case 7: colour = settings.mSearchHighlightColour; break;
									default: colour = 0;
								}
								final ColourPickerDialog cpd = new ColourPickerDialog(getContext(),
										new ColourPickerListener() {
											public void colorChanged(int color) {
												// Subtracting Color.BLACK (0xFF000000) removes full
												// alpha, so a picked 0xFF336699 is saved as
												// "336699", in the same form as the preset array
												// entries.
												settings.setAspectColour(color - Color.BLACK);
												settings.refresh();
											};
										}, colour);
								cpd.setTitle(R.string.pickColour);
								cpd.show();
								// close the drop-down list by sending a back key press
								v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
								v.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
							}
						});
					}
				});
			} else {
				final Drawable d = getContext().getResources().getDrawable(R.drawable.img_swatch).mutate();
				// Adding Color.BLACK gives a preset with no alpha bits full opacity, e.g. 0x336699
				// becomes 0xFF336699, before it tints the swatch by multiplication.
				d.setColorFilter(Color.BLACK + mColours[position - 1], PorterDuff.Mode.MULTIPLY);
				tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				tv.setText(mColourNames[position - 1]);
			}
			
			return tv;
		}

		@Override
		public Integer getItem(int position) {
			// Position 0 yields Color.WHITE only as a placeholder; the selection listener never
			// applies it.
			return position == 0 ? Color.WHITE : mColours[position - 1];
		}

		@Override
		public long getItemId(int position) {
			// Every row shares id 0 and view type 0, matching hasStableIds() false and a single
			// view type.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The collapsed spinner shows just a swatch tinted with the current aspect colour; its
			// text is cleared.
			final TextView tv = (TextView) super.getView(position, convertView, parent);
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_swatch, 0, 0, 0);
			tv.setText("");
			final Drawable d = tv.getCompoundDrawables()[0];
			// Cleared first so an aspect outside 0 to 7 leaves the swatch untinted.
			d.clearColorFilter();
			switch(settings.mAspect) {
				case 0: d.setColorFilter(settings.mTextColour, PorterDuff.Mode.MULTIPLY); break;
				case 1: d.setColorFilter(settings.mBackgroundColour, PorterDuff.Mode.MULTIPLY); break;
				case 2: d.setColorFilter(settings.mVerseNumberColour, PorterDuff.Mode.MULTIPLY); break;
				case 3: d.setColorFilter(settings.mSelectedVerseNumberColour, PorterDuff.Mode.MULTIPLY); break;
				case 4: d.setColorFilter(settings.mWordsOfChristColour, PorterDuff.Mode.MULTIPLY); break;
				case 5: d.setColorFilter(settings.mLinkColour, PorterDuff.Mode.MULTIPLY); break;
				case 6: d.setColorFilter(settings.mToolbarTint, PorterDuff.Mode.MULTIPLY); break;
				case 7: d.setColorFilter(settings.mSearchHighlightColour, PorterDuff.Mode.MULTIPLY); break;
			}
			return tv;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			// Never empty, because the picker row always exists.
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}
    }
    
    /**
     * Re-reads this window's theme from preferences, replaces the one key for mAspect with the
     * colour in unpadded hex (0x0000FF becomes "ff"), and commits the whole map again; for an
     * aspect outside 0 to 7 the theme is rewritten unchanged.
     */
    final void setAspectColour(int colour) {
    	final SharedPreferences prefs = Utils.getPreferences();
    	final String themeName;
		if(mWindow == 1) {
			themeName = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		} else {
			themeName = prefs.getString("SplitSelectedTheme", Utils.getStringSetting("SplitSelectedTheme"));
		}
    	final Map theme = Utils.getSettings(
    			prefs.getString("Themes_" + themeName, Utils.getStringSetting(("Themes_" + themeName))));
    	
    	final SharedPreferences.Editor editor = prefs.edit();
    	
    	switch(mAspect) {
    		case 0:
    			theme.put("TextColour", Integer.toHexString(colour));
    			break;
    		case 1:
    			theme.put("BackgroundColour", Integer.toHexString(colour));
    			break;
    		case 2:
    			theme.put("VerseNumberColour", Integer.toHexString(colour));
    			break;
    		case 3:
    			theme.put("SelectedVerseNumberColour", Integer.toHexString(colour));
    			break;
    		case 4:
    			theme.put("WordsOfChristColour", Integer.toHexString(colour));
    			break;
    		case 5:
    			theme.put("LinkColour", Integer.toHexString(colour));
    			break;
    		case 6:
    			theme.put("ToolbarTint", Integer.toHexString(colour));
    			break;
    		case 7:
    			theme.put("SearchHighlightColour", Integer.toHexString(colour));
    			break;
    	}
    	
    	editor.putString("Themes_" + themeName, Utils.mapToString(theme));
    	editor.commit();
    }
    
    @Override
    public void onClick (DialogInterface dialog, int which) {
    	// The selected-theme keys are not in the backup, so after cancel the window keeps the
    	// theme chosen last, and a deleted user theme comes back from the backup.
    	super.onClick(dialog, which);
    	
    	// Only keys present when the dialog opened are restored; a theme added during this dialog
    	// stays in preferences after cancel.
    	if(which == AlertDialog.BUTTON_NEGATIVE) {
    		// the user has clicked on cancel - handle this by resetting the themes to their original values
    		final SharedPreferences.Editor editor = Utils.getPreferences().edit();
    		
    		for(String key : mThemeBackup.keySet()) {
    			editor.putString(key, mThemeBackup.get(key));
    		}
    		
    		editor.commit();
    	}
    }

	@Override
	protected View onCreateDialogView() {
		// mDialogView must be set before refresh(), which finds every view through it.
		mDialogView = super.onCreateDialogView();
		
		// Taken again on each opening, so cancel returns to the state at that opening, not at
		// construction.
		backupThemes();
		
		refresh();
		
		return mDialogView;
	}
	
	/**
	 * Filters links in the preview web views.
	 */
	class WindowAppearanceSettingsWebViewClient extends WebViewClient {
    	final WindowAppearanceSettings settings;
    	
    	WindowAppearanceSettingsWebViewClient(WindowAppearanceSettings settings) {
    		this.settings = settings;
    	}
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        	// swallow links with the internal scheme
        	URI url = null;
        	String scheme = null;
        	try {
        		url = new URI(urlString);
        		scheme = url.getScheme();
        	} catch(Exception e) {}
        	// A URL with the "internal" scheme is consumed and loads nothing; a URL that fails to
        	// parse leaves url null and goes to the default handling.
        	if(url != null && "internal".equals(scheme)) {
	        	return true;
	        } else {
	        	return super.shouldOverrideUrlLoading(view, urlString);
	        }
        }
    }
}
