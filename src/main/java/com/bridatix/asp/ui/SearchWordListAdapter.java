/*
 * Keeps up to ten recent search words in memory and in shared preferences as a JSON array string,
 * and shows them in an AutoCompleteTextView dropdown followed by a clear-all row. The constructor
 * loads the saved list. onQueryTextSubmit only changes memory, so saveRecentSearchWord must be
 * called to keep the change, while deleteAll and a row's delete button save at once. Row taps cast
 * the activity to SearchAllContentsActivity, so the adapter only works inside that activity.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.sec.pcw.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The search box's dropdown of recent search words, newest first, kept in the pref
 * "recent_search_words" of asp_pref_15. A tap on a word searches it again; a long press puts a
 * word in edit mode, where its delete button removes it; the last row asks to clear the list.
 */
public class SearchWordListAdapter extends BaseAdapter implements Filterable {
	static final String PREF_RECENT_SEARCH_WORDS = "recent_search_words";
	static final int MAX_WORDS = 10;

	private final Activity mActivity;
	private final List<String> mWords = new ArrayList<String>();
	/**
	 * Row whose delete button shows; -1 means none. Each change to the list resets it, because
	 * positions shift.
	 */
	private int mEditPosition = -1;
	/**
	 * Trimmed last submitted word; isSearchWord only checks that it is set.
	 */
	private String mSubmittedWord = null;

	public SearchWordListAdapter(Activity activity) {
		mActivity = activity;
		String saved = prefs().getString(PREF_RECENT_SEARCH_WORDS, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					mWords.add(array.getString(i));
				}
			} catch (JSONException e) {
				// A corrupt saved value also drops the words already parsed, so the list starts
				// empty rather than partial.
				mWords.clear();
			}
		}
	}

	private SharedPreferences prefs() {
		return mActivity.getSharedPreferences("asp_pref_15", Context.MODE_PRIVATE);
	}

	public void saveRecentSearchWord() {
		prefs().edit().putString(PREF_RECENT_SEARCH_WORDS, new JSONArray(mWords).toString()).apply();
	}

	/** Puts the searched word first in the list; a blank word is not kept. */
	public void onQueryTextSubmit(String word) {
		if (word == null || word.trim().isEmpty()) {
			return;
		}
		mSubmittedWord = word.trim();
		// Removing first keeps each word once: submitting b to [a, b, c] gives [b, a, c].
		mWords.remove(mSubmittedWord);
		mWords.add(0, mSubmittedWord);
		// Trims from the end, so an eleventh word evicts the oldest one.
		while (mWords.size() > MAX_WORDS) {
			mWords.remove(mWords.size() - 1);
		}
		mEditPosition = -1;
		notifyDataSetChanged();
	}

	/** True once a word has been searched. */
	public boolean isSearchWord() {
		return mSubmittedWord != null;
	}

	public void deleteAll() {
		mWords.clear();
		mEditPosition = -1;
		saveRecentSearchWord();
		notifyDataSetChanged();
	}

	public void setEditMode(int position) {
		mEditPosition = position;
		notifyDataSetChanged();
	}

	/** The words, plus the clear-all row when there are any. */
	@Override
	public int getCount() {
		// For example, two words give 3 rows, and getItem returns null for the clear-all row at
		// position 2.
		return mWords.isEmpty() ? 0 : mWords.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < mWords.size() ? mWords.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated every time instead of reusing convertView, so the listeners set
		// below always belong to this position.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.search_word_item, parent, false);
		TextView text = (TextView) view.findViewById(R.id.search_word_text);
		View delete = view.findViewById(R.id.search_word_delete);
		if (position >= mWords.size()) {
			text.setText(R.string.search_clear_recent_words);
			delete.setVisibility(View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing is cleared here; the confirmation result goes to
					// SearchAllContentsActivity, which does the clearing.
					new BasicDialogBuilder().setTitle(R.string.option_delete)
							.setMessage(R.string.search_clear_recent_words_msg)
							.setPositiveButton(R.string.option_delete)
							.setNegativeButton(R.string.common_popup_cancel)
							.showForResult((SearchAllContentsActivity) mActivity, R.string.option_delete, "delete_search_words");
				}
			});
			return view;
		}

		final String word = mWords.get(position);
		text.setText(word);
		delete.setVisibility(position == mEditPosition ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes by value, using the word captured when the row was built, not the
				// position.
				mWords.remove(word);
				mEditPosition = -1;
				saveRecentSearchWord();
				notifyDataSetChanged();
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchAllContentsActivity activity = (SearchAllContentsActivity) mActivity;
				AutoCompleteTextView box = (AutoCompleteTextView) activity.getActionBar().getCustomView().findViewById(R.id.search);
				// Passing false sets the text without filtering, so the dropdown does not refilter
				// before the search runs.
				box.setText(word, false);
				box.dismissDropDown();
				activity.onQueryTextSubmit(word);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setEditMode(position);
				return true;
			}
		});
		return view;
	}

	/** Every recent word is listed whatever is typed. */
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// The constraint is ignored and the results carry only the current count;
				// publishing just refreshes the rows.
				results.count = getCount();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}
		};
	}
}
