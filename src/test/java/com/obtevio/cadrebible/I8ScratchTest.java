package com.obtevio.cadrebible;

import static org.robolectric.Shadows.shadowOf;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I8ScratchTest extends MainActivityTestCase {
	@Test
	public void share() throws Exception {
		tapLink("internal://verseclick?kjv:1:1:1:2");
		((ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text)).getChildAt(5).performClick();
		android.view.View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.popup_share).performClick();
		pump(300);
		System.out.println("DBG share " + MainActivity.actionMode + " " + MainActivity.actionMode.getCustomView() + " parent " + MainActivity.actionMode.getCustomView().getParent());
	}
}
