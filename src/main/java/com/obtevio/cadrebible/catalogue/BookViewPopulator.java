/*
 * Builds the panels for one book's detail screen: toolbar buttons (install or remove, reload, an
 * optional reading-plan start, account), a back button, and a main view with title, subtitle, an
 * HTML description and progress bars. The constructor registers a DownloadProgressListener under
 * the book id, and unregister removes it again. getPrimaryViews creates the buttons, and
 * getMainView creates the web view and progress bars. updateButtons does nothing until
 * primaryButton exists. The listener classes receive this instance and work through its
 * package-visible fields.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.browser.BrowserController;
import com.obtevio.cadrebible.util.Utils;

import net.londatiga.android.HtmlPopover;
import net.londatiga.android.PopoverSize;

import java.util.Map;

public class BookViewPopulator implements PanelProvider
{
	ImageButton primaryButton = null;
	final Book book;
	final BrowserController browser;
	final Context context;
	private final BookEventListener listener;
	/**
	 * Created with no arguments, so it binds to the Looper of the constructing thread, which must
	 * have one.
	 */
	final Handler handler = new Handler();
	ImageButton secondaryButton = null;
	private ImageButton planButton = null;
	ImageButton thirdButton = null;
	WebView webView = null;
	ProgressBar progressBar = null;
	ProgressBar spinner = null;
	HtmlPopover loginPopup = null;
	/**
	 * Only set for remote books, in getMainView, from the browser; it picks the primary icon and
	 * decides whether login or licence checks run.
	 */
	boolean downloaded = false;
	
	public BookViewPopulator (Context c, Book b, BrowserController bc)
	{
		context = c;
		book = b;
		browser = bc;
		listener = new DownloadProgressListener (this);
		BookCatalogue.getInstance ().addListener (b.getId (), listener);
	}

	/**
	 * Reads the toolbar tint again on each call. Both icon branches keep the same order: installed
	 * shows the trash icon, remote and not downloaded shows the cloud download icon, anything else
	 * shows ok.
	 */
	final void updateButtons ()
	{
		if (primaryButton != null)
		{
			boolean e = BookCatalogue.getInstance ().isInstalled (book.getId ());
			SharedPreferences prefs = Utils.getPreferences ();
			String name = prefs.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
			Map<String, Object> settings = Utils.getSettings (prefs.getString ("Themes_" + name, Utils.getStringSetting ("Themes_" + name)));
			int c = Utils.parseColour (settings, "ToolbarTint");
			float[] hsv = new float [3];
			Color.colorToHSV (c, hsv);

			// Always re-enables the button at full alpha; getPrimaryViews disables it again after
			// this call for remote uninstalled books, so a later call undoes that.
			primaryButton.setEnabled (true);
			primaryButton.setAlpha (255);
			if (hsv [2] < 0.5f)
			{
				primaryButton.setImageResource (e ? R.drawable.ic_action_trash_white : book.isRemote () && !downloaded ? R.drawable.ic_action_cloud_download_white : R.drawable.ic_action_ok_white);
			}
			else
			{
				primaryButton.setImageResource (e ? R.drawable.ic_action_trash_off : book.isRemote () ? (downloaded ? R.drawable.ic_action_ok : R.drawable.ic_action_cloud_download) : R.drawable.ic_action_ok);
			}
		
			// INVISIBLE keeps the button's space in the toolbar; nothing here makes it visible
			// again.
			if (book.getId ().startsWith ("rp_") && !e)
			{
				primaryButton.setVisibility (View.INVISIBLE);
			}

			primaryButton.invalidate ();
			// thirdButton must already exist. A freshly created, unattached button is not shown,
			// so this step is skipped when getPrimaryViews first calls in and runs only on later
			// calls.
			if (book.isRemote () && !downloaded && thirdButton.isShown ())
			{
				String username = prefs.getString ("CadreBibleUserName", Utils.getStringSetting ("CadreBibleUserName"));
				String password = prefs.getString ("CadreBiblePassword", Utils.getStringSetting ("CadreBiblePassword"));
				// A missing or empty username or password shows a login popover anchored to the
				// account button; otherwise the stored credentials are sent for authentication.
				if (username == null || username.equals ("") || password == null || password.equals (""))
				{
					String html = context.getString (R.string.account_information_not_available);
					loginPopup = new HtmlPopover (context, new LoginWebViewClient (this), PopoverSize.SMALL);
					loginPopup.show (thirdButton, html);
				}
				else
				{
					Utils.authenticateUser (username, password, new ResultCallback (this));
				}
			}
		}
	}
	
	@Override
	public View [] getPrimaryViews ()
	{
		SharedPreferences prefs = Utils.getPreferences ();
		String name = prefs.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings (prefs.getString ("Themes_" + name, Utils.getStringSetting ("Themes_" + name)));
		int c = Utils.parseColour (settings, "ToolbarTint");
		float[] hsv = new float [3];
		Color.colorToHSV (c, hsv);

		// Both are created before updateButtons, which calls isShown on thirdButton for remote
		// books not yet downloaded.
		primaryButton = new ImageButton (context);
		thirdButton = new ImageButton (context);
		updateButtons ();
		// Applied after updateButtons so it overrides that method's re-enable: a remote book that
		// is not installed shows a disabled, half-transparent primary button.
		if (book.isRemote () && !BookCatalogue.getInstance ().isInstalled (book.getId ()))
		{
			primaryButton.setEnabled (false);
			primaryButton.setAlpha (127);
		}
			
		primaryButton.setBackgroundResource (R.drawable.toolbar_button_selector);
		primaryButton.setOnClickListener (new DownloadToggleClickListener (this));
		secondaryButton = new ImageButton (context);
		if (hsv [2] < 0.5f) 
		{
			secondaryButton.setImageResource (R.drawable.ic_action_reload_white);
		}
		else
		{
			secondaryButton.setImageResource (R.drawable.ic_action_reload);
		}
		secondaryButton.setBackgroundResource (R.drawable.toolbar_button_selector);
		
		// Reload stays disabled and dimmed until the book is installed.
		if (!BookCatalogue.getInstance ().isInstalled (book.getId ()))
		{
			secondaryButton.setAlpha (127);
			secondaryButton.setEnabled (false);
		}
		
		secondaryButton.setOnClickListener (new ConfirmDeleteListener (this));
		
		// Only reading-plan entries with an empty description, as built by Book.forReadingPlan,
		// get the start button; otherwise the field is reset to null and three views are returned.
		if ("Reading Plan".equals (book.getKind ()) && "".equals (book.getDescription ()))
		{
			planButton = new ImageButton (context);
			if (hsv [2] < 0.5f) 
			{
				planButton.setImageResource (R.drawable.ic_action_go_to_today_white);
			}
			else
			{
				planButton.setImageResource (R.drawable.ic_action_go_to_today);
			}
			planButton.setBackgroundResource (R.drawable.toolbar_button_selector);
			if (!BookCatalogue.getInstance ().isInstalled (book.getId ()))
			{
				planButton.setAlpha (127);
				planButton.setEnabled (false);
			}
			planButton.setOnClickListener (new PlanStartClickListener (this));
		}
		else
		{
			planButton = null;
		}
		
		if (hsv [2] < 0.5f) 
		{
			thirdButton.setImageResource (R.drawable.ic_action_collection_white);
		}
		else
		{
			thirdButton.setImageResource (R.drawable.ic_action_collection);
		}
		thirdButton.setBackgroundResource (R.drawable.toolbar_button_selector);
		thirdButton.setOnClickListener (new BookAccountClickListener (this));
		// The order is primary, reload, optional plan start, then account.
		return planButton != null ? new View[] {primaryButton, secondaryButton, planButton, thirdButton} : new View[] {primaryButton, secondaryButton, thirdButton};
	}
	
	@Override
	public View [] getSecondaryViews ()
	{
		// This panel has no secondary views.
		return null;
	}

	@Override
	public View [] getTertiaryViews ()
	{
		SharedPreferences prefs = Utils.getPreferences ();
		String name = prefs.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings (prefs.getString ("Themes_" + name, Utils.getStringSetting ("Themes_" + name)));
		int c = Utils.parseColour (settings, "ToolbarTint");
		float[] hsv = new float [3];
		Color.colorToHSV (c, hsv);

		ImageButton backButton = new ImageButton (context);
		// The back button fills its parent in both directions.
		backButton.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		if (hsv [2] < 0.5f) 
		{
			backButton.setImageResource (R.drawable.ic_action_back_white);
		}
		else
		{
			backButton.setImageResource (R.drawable.ic_action_back);
		}
		backButton.setBackgroundResource (R.drawable.toolbar_button_selector);
		backButton.setOnClickListener (new BackToLibraryClickListener (this));
		return new View[] {backButton};
	}

	@Override
	public View getMainView ()
	{
		Map<String, Object> settings;
		SharedPreferences prefs = Utils.getPreferences ();
		String name = prefs.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
		settings = Utils.getSettings (prefs.getString ("Themes_" + name, Utils.getStringSetting ("Themes_" + name)));
		int fg = Utils.parseColour (settings, "TextColour");
		int bg = Utils.parseColour (settings, "BackgroundColour");
		String font = prefs.getString ("MainFontName", Utils.getStringSetting ("MainFontName"));
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View topDownloadView = inflater.inflate (R.layout.download_progress_view, null);
		topDownloadView.setBackgroundColor (bg);
		TextView bookTitle = (TextView) topDownloadView.findViewById (R.id.book_title);
		bookTitle.setTextColor (fg);
		bookTitle.setText (book.getTitle ());
		TextView subtitle = (TextView) topDownloadView.findViewById (R.id.subtitle);
		subtitle.setText (book.getSubtitle());
		subtitle.setTextColor (fg);
		
		int foreground = Utils.parseColour (settings, "TextColour", false);
		int background = Utils.parseColour (settings, "BackgroundColour", false);
		webView = (WebView) topDownloadView.findViewById (R.id.webView);
		
		try
		{
			String description = book.getDescription ();
	        // An empty reading-plan description falls back to the plan module's own description;
	        // if the module cannot be loaded the description stays empty.
	        if ("".equals (description) && "Reading Plan".equals (book.getKind ()))
	        {
	        	ReadingPlanModule module = (ReadingPlanModule) BookFactory.getInstance ().getBookOfType (book.getId (), book.getKind ());
	        	if (module != null) description = module.getDescription ();
	        }
			
			// Linkify turns web addresses into link spans, and Html.toHtml writes those spans out
			// as anchor markup for the web view.
			SpannableString s = new SpannableString (description);
			Linkify.addLinks (s, Linkify.WEB_URLS);
			final String desc = Html.toHtml (s);
			String d = "<html><head><meta name=\"viewport\" content=\"\"/><style type=\"text/css\">";
			d += "body, table {margin: 8px; padding: 0; color: #" + Integer.toHexString (foreground) + "; background-color: #" + Integer.toHexString (background) + "; font: " + 18 + "px \"" + font + "\", sans-serif; }";
			d += "</style></head><body>" + desc + "</body></html>";
			// The page is sent as base64 of its UTF-8 bytes, so non-ASCII text and characters such
			// as '#' and '%' reach the web view intact. Any exception while building or loading it
			// is logged, and the view is returned without a description.
			String base64 = Base64.encodeToString (d.getBytes ("UTF-8"), Base64.DEFAULT);
	        webView.loadData (base64, "text/html; charset=UTF-8", "base64");
		}
		catch (Exception ex)
		{
			Log.e ("MainActivity.Populator", "Unable to show book description " + book.getDescription (), ex);
		}

		spinner = (ProgressBar) topDownloadView.findViewById (R.id.spinner);
		progressBar = (ProgressBar) topDownloadView.findViewById (R.id.progressbar);
		// Shown for queued downloads and for every remote book; a remote book the browser reports
		// as downloaded hides it again below.
		if (BookCatalogue.getInstance ().isQueued (book.getId ()) || book.isRemote ())
		{
			progressBar.setVisibility (View.VISIBLE);
		}
		
		if (book.isRemote () && !downloaded)
		{
			if (browser != null)
			{
				// The browser answer is kept in the field, so once it is true later calls skip
				// both this check and the licence check.
				downloaded = browser.isDownloaded(book);
				if (downloaded)
				{
					if (progressBar != null)
					{
						progressBar.setVisibility (View.INVISIBLE);
					}
					updateButtons ();
				}
			}
		
			if (!downloaded) 
			{
				// Asks the catalogue whether the stored account owns the book.
				BookCatalogue.getInstance ().verifyLicense (book.getId (), new LoginResultListener (this));
			}
		}
		return topDownloadView;
	}
	
	/**
	 * Removes the listener added in the constructor; call it when the panel is discarded so the
	 * catalogue stops notifying this instance.
	 */
	public void unregister ()
	{
		BookCatalogue.getInstance ().removeListener (book.getId (), listener);
	}
}
