/*
 * A search bar that wraps a Material text field and two action menus, and passes edits to a
 * SearchView.OnQueryTextListener. Each text change reaches onQueryTextChange unless the block flag
 * is set while the code itself clears the field. If the styled filter attribute is true, the
 * search key or the filter menu item submits the current text through onQueryTextSubmit, empties
 * the field, appends the text to the hint and tints the icon. Triggering it again with empty text
 * submits "" and restores the plain hint. The filtered flag, hint and filterItem tie these paths
 * together.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JDataType;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

public class JSearchView extends LinearLayout {

	/**
	 * Kept for inflating the layout, reading styled attributes and reaching the input method
	 * service.
	 */
	private final Context context;

	private TextInputEditText et_text;

	private TextInputLayout et_layout;
	private ActionMenuView am_left;
	private ActionMenuView am_right;

	private SearchView.OnQueryTextListener listener;

	/**
	 * Base hint from the search string resource, set only in init(AttributeSet); an active filter
	 * shows it followed by a space and the filter text.
	 */
	private String hint;
	/**
	 * Stays null unless filter mode is on, so toggleFilterIcon then does nothing.
	 */
	private MenuItem filterItem;

	// unterdrückt onQueryTextChange bei programmatischen Textänderungen
	private boolean block = false;
	/**
	 * True only after activateFilter has submitted non-empty text, false after deactivateFilter;
	 * it decides whether a trigger sets or lifts the filter.
	 */
	private boolean filtered = false;

	public JSearchView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public JSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(attrs);
	}

	public JSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init(attrs);
	}

	public JSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		init(attrs);
	}

	/**
	 * Used by the code-only constructor: vertical layout, no hint, no filter menu and no text
	 * watcher.
	 */
	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);

		inflate(context, R.layout.j_view_search, this);

		et_layout = findViewById(R.id.et_layout);
		et_text = findViewById(R.id.et_text);
		am_left = findViewById(R.id.actionMenuLeft);
		am_right = findViewById(R.id.actionMenuRight);
	}

	private void init(AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		// The TypedArray is recycled at the end of this method, after all reads.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);

		inflate(context, R.layout.j_view_search, this);

		hint = getResources().getString(R.string.v_t_search);
		et_layout = findViewById(R.id.et_layout);
		et_layout.setHint(hint);
		et_text = findViewById(R.id.et_text);
		am_left = findViewById(R.id.actionMenuLeft);
		am_right = findViewById(R.id.actionMenuRight);

		// The attribute at index 15 of the JInput styleable switches on filter mode; it defaults
		// to false.
		boolean filter =  a.getBoolean(15, false);
		if (filter) {
			et_text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			am_right.setVisibility(VISIBLE);
			Menu menu = am_right.getMenu();
			menu.clear();
			filterItem = menu.add(R.string.m_filter)
					.setIcon(R.drawable.ic_filter_blue)
					.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// When a filter is active, a click always lifts it, whatever the text.
							// Otherwise only non-empty text sets one. Returning false leaves the
							// click to normal menu handling.
							if ( filtered ) {
								deactivateFilter();
							}
							else if ( !et_text.getText().toString().isEmpty() ) {
								activateFilter();
							}
							clearFocus();
							return false;
						}
					});

			// The keyboard's search action goes through toggleFilter; returning true consumes it.
			et_text.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					toggleFilter();
					return true;
				}
				return false;
			});

		}

		et_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if ( listener!=null && !block ) listener.onQueryTextChange(s.toString());
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		a.recycle();
	}

	/**
	 * Removes the menu items and the search-key handling; filtered, the hint and the icon tint
	 * stay as they are.
	 */
	public void disableFilter() {
		Menu menu = am_right.getMenu();
		menu.clear();
		et_text.setOnEditorActionListener(null);
	}

	public void setQuery(String query) {
		et_text.setText(query);
		if ( listener!=null ) {
			listener.onQueryTextChange(query);
		}
	}

	public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
		this.listener = listener;
	}

	/**
	 * Example: filtered with text "abc" sets a new filter "abc"; filtered with "" lifts the
	 * filter; not filtered with "" does nothing except hide the keyboard.
	 */
	private void toggleFilter() {
		String text = et_text.getText().toString();
		if (filtered) { // Filter ist aktiv
			if (!text.isEmpty()) { // der Text hat sich geändert -> setze einen neuen Filter
				activateFilter();
			} else { // der Text ist leer-> Filter aufheben
				deactivateFilter();
			}
		} else {
			if (!text.isEmpty()) { // Text ist nicht leer bzw. wurde eingegeben
				activateFilter();
			}
		}
		clearFocus();
	}

	/**
	 * Does nothing without a listener or with empty text. Example: with base hint "Search" and
	 * text "Berlin", this submits "Berlin", empties the field and shows the hint "Search Berlin".
	 */
	private void activateFilter() {
		if (listener != null) {
			String text = et_text.getText().toString();
			if (!text.isEmpty()) {
				listener.onQueryTextSubmit(text); // setzt Filter
				// Blocking around the clear keeps the emptied field from reaching
				// onQueryTextChange as a new, empty query.
				block = true;
				et_text.setText("");
				block = false;
				setTitel(hint + " " + text);
				toggleFilterIcon(true);
				filtered = true;
			}
		}
	}

	/**
	 * An empty submit stands for "no filter". The hint and icon reset even when no listener is
	 * set.
	 */
	private void deactivateFilter() {
		if (listener != null) {
			listener.onQueryTextSubmit("");
		}
		setTitel(hint);
		toggleFilterIcon(false);
		filtered = false;
	}

	@Override
	public void clearFocus() {
		et_text.clearFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_text.getWindowToken(), 0);
	}

	/**
	 * Restores the base hint and empties the field without notifying the listener; the filtered
	 * flag is left unchanged.
	 */
	public void clear() {
		et_layout.setHint(hint);
		block = true;
		et_text.setText("");
		block = false;
	}

	/**
	 * Tints accent when active and primary otherwise; SRC_ATOP keeps the icon's own shape.
	 */
	private void toggleFilterIcon(boolean active) {
		if (filterItem != null) {
			Drawable icon = filterItem.getIcon();
			if (icon != null) {
				if (active) {
					icon.setColorFilter(ResourceHelper.getInstance().colorAccent, android.graphics.PorterDuff.Mode.SRC_ATOP);
				} else {
					icon.setColorFilter(ResourceHelper.getInstance().colorPrimary, android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	public void changeRightMenuItemColor(int itemId, int color) {
		if (am_right != null) {
			// An id missing from the right menu, or an item without an icon, is ignored.
			MenuItem item = am_right.getMenu().findItem(itemId);
			if (item != null) {
				Drawable icon = item.getIcon();
				if (icon != null) {
					icon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
	}

	public Editable getEditable() {
		return et_text.getText();
	}

	public int getSelectionStart() {
		return et_text.getSelectionStart();
	}

	public int getSelectionEnd() {
		return et_text.getSelectionEnd();
	}
	public void setInputType(JDataType type) {
		// Numbers accept a sign; any other type, including null, falls back to plain text.
		if ( type==JDataType.INTEGER ) et_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		else if ( type==JDataType.DECIMAL ) et_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		else if ( type==JDataType.DATETIME ) et_text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL);
		else if ( type==JDataType.DATE ) et_text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		else if ( type==JDataType.TIME ) et_text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
		else et_text.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	public void setLines(int lines) {
		et_text.setLines(lines);
		// Top gravity makes text in a multi-line field start at the first line.
		et_text.setGravity(Gravity.TOP);
	}

	public boolean isEmpty() {
		// Whitespace-only text counts as empty; getText below trims the same way.
		return et_text.getText().toString().trim().isEmpty();
	}

	public void setText(CharSequence text) {
		et_text.setText(text);
	}

	public CharSequence getText() {
		return et_text.getText().toString().trim();
	}

	public void setTitel(String titel) {
		et_layout.setHint(titel);
	}

	/**
	 * Only makes the right action menu visible.
	 */
	public void inflateRightMenu(Fragment fragment, int id) {
		am_right.setVisibility(VISIBLE);
	}

}
