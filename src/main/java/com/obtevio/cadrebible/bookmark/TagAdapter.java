/*
 * Fills a list adapter with every tag from PersonalDataStore. An optional synthetic "Tag - Any"
 * entry can sit first.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class TagAdapter extends ArrayAdapter<Tag> {
	protected TagAdapter(Context context, boolean includeAny) {
		super(context, 17367043);
		Tag anyTag;
		// With includeAny the store's tags start at position 1, so callers must treat position 0
		// as the synthetic entry, not a stored tag.
		if (includeAny) {
			anyTag = new Tag();
			anyTag.setName("Tag - Any");
			add(anyTag);
		}
		Tag[] tags = PersonalDataStore.getInstance().getAllTags();
		for (Tag tag : tags) {
			add(tag);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row rendering is left to ArrayAdapter unchanged.
		return super.getView(position, convertView, parent);
	}
}
