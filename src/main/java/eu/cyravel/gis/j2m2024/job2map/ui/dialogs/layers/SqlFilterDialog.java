/*
 * Dialog for writing an SQL expression against one map layer, in one of three modes: a named
 * filter, a virtual field or a style expression. createModel copies the arguments into fields, and
 * onWorkspaceLoaded wires three LiveData observers on SqlFilterModel and fills the editors.
 * Testing, saving and loading distinct values each set the loading state and start model work. The
 * matching observer reports the outcome, resets its LiveData to null and hides the loading state.
 * A successful save hands the query back to the caller as a fragment result, and tapping a
 * distinct value inserts it, quoted, into the query text.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.SqlFilterModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JFunctionSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSqlKeyboardListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class SqlFilterDialog extends JDialogFragment implements JViewMenuCallback {
	public final static int MODE_FILTER = 0;
	public final static int MODE_VIRTUAL_FIELD = 1;
	public final static int MODE_STYLE = 2;

	private SqlFilterModel model;
	private JFunctionSpinner sp_functions;
	private JEditText et_query, et_name;
	private RecyclerView recyclerView;
	private Keyboard sqlKeyboard;
	private KeyboardView keyboardView;
	private int mode = MODE_FILTER;
	private AppBarLayout appBarLayout;
	/**
	 * isNew is true when no query was passed in, and it decides whether a save builds a new JQuery
	 * or updates the passed one.
	 */
	private boolean isNew = false, inMapMode;
	private JQuery jQuery;
	/**
	 * Value echoed back unchanged in the result bundle under FLAG.
	 */
	private int flag = 0;
	private JMapLayer jMapLayer;
	private ValueAdapter valueAdapter;

	/**
	 * Packs the arguments that createModel reads back. QUERY is omitted for a new query, which
	 * later leaves jQuery null and isNew true.
	 */
	public static SqlFilterDialog getDialog(JMapLayer jMapLayer, int mode, JQuery jQuery, int flag) {
		Bundle bundle = new Bundle();
		bundle.putInt("MODE", mode);
		bundle.putInt("FLAG", flag);
		bundle.putSerializable("JMAPLAYER", jMapLayer);
		if (jQuery != null)
			bundle.putSerializable("QUERY", jQuery);
		SqlFilterDialog sqlFilterDialog = new SqlFilterDialog();
		sqlFilterDialog.setArguments(bundle);
		return sqlFilterDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_sqlfilter, container, false);
	}

	@Override
	protected void clearViews() {
		et_name = null;
		et_query = null;
		recyclerView = null;
		sp_functions = null;
		keyboardView = null;
		sqlKeyboard = null;
		appBarLayout = null;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_test_query) {
			// Ignored while a test, save or value load is pending, so a second request is not
			// started on top of one in progress.
			if (!loading) {
				if (et_query.getString().isEmpty())
					JToast.showToast(R.string.t_enter_query, false);
				else {
					showLoading(true);
					// The outcome arrives through the model.testedQuery observer set up in
					// onWorkspaceLoaded.
					model.doTest(jMapLayer, et_query.getString(), mode);
				}
			}
			return true;
		} else if (id == R.id.action_cancel) {
			dismiss();
			return true;
		}
		return false;
	}

	@Override
	protected void initViews(View view) {
		sp_functions = view.findViewById(R.id.sp_functions);
		et_name = view.findViewById(R.id.et_name);
		et_query = view.findViewById(R.id.et_query);
		et_query.setLines(3);
		appBarLayout = view.findViewById(R.id.appbar);

		// This dialog is the callback for the query field's menu, so taps on that menu reach
		// onClick.
		et_query.inflateRightMenu(this, R.menu.item_menu_testquery, null);

		sqlKeyboard = new Keyboard(getActivity(), R.layout.keyboard_sql);
		keyboardView = view.findViewById(R.id.jkeyboard);
		keyboardView.setKeyboard(sqlKeyboard);
		keyboardView.setPreviewEnabled(false);
		// The custom SQL keyboard types its keys into et_query.
		keyboardView.setOnKeyboardActionListener(new JSqlKeyboardListener(et_query));

		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		initToolbar(R.string.d_t_sql_editor);
		initActionMenu(R.menu.menu_single_cancel_white, true);
	}

	@Override
	protected void onWorkspaceLoaded() {
		// A recreated dialog has no layer, since the arguments were dropped, so it closes.
		if (jMapLayer == null) {
			dismiss();
			return;
		}
		model.testedQuery.observe(this, jResult -> {
			if (jResult != null) {
				if (jResult.isError())
					JToast.showToast(jResult.getFullErrorMessage(), true);
				else
					JToast.showToast(R.string.t_query_success, false);
				// Setting the value back to null marks the result as consumed, so a re-subscribed
				// observer, which gets the current value replayed, does not show the toast again.
				model.testedQuery.setValue(null);
				showLoading(false);
			}
		});

		model.saveQuery.observe(this, jResult -> {
			if (jResult != null) {
				if (jResult.isError()) {
					JToast.showToast(jResult.getFullErrorMessage(), true);
					// Only the error path clears saveQuery; on success the dialog is dismissed
					// instead.
					model.saveQuery.setValue(null);
				} else {
					Bundle bundle = new Bundle();
					bundle.putBoolean("NEW", isNew);
					bundle.putInt("FLAG", flag);
					if (isNew)
						bundle.putSerializable("QUERY", new JQuery(et_name.getString(), et_query.getString()));
					else {
						jQuery.setName(et_name.getString());
						jQuery.setQueryString(et_query.getString());
						bundle.putSerializable("QUERY", jQuery);
					}
					// The caller receives NEW, FLAG and QUERY under the FILTERRESULT key.
					fragmentManager.setFragmentResult("FILTERRESULT", bundle);
					dismiss();
				}
			}
		});
		model.distinctValues.observe(this, jResult -> {
			if (jResult != null) {
				// On error the container stays null, so the value list is replaced by an empty
				// adapter.
				JDistinctValueContainer distinctValueContainer = null;
				if (jResult.isError())
					JToast.showToast(jResult.toString(), false);
				else
					distinctValueContainer = (JDistinctValueContainer) jResult.getResultObject();
				valueAdapter = new ValueAdapter(distinctValueContainer);
				recyclerView.setAdapter(valueAdapter);

				model.distinctValues.setValue(null);
				showLoading(false);
			}
		});
		setToolbarSubtitle(jMapLayer.getLegendName());
		if(jQuery == null)
			isNew = true;
		else {
			// Only filter mode prefills a name, and the name field stays visible only in that
			// mode.
			if(mode == MODE_FILTER)
				et_name.setText(jQuery.getName());
			et_query.setText(jQuery.getQueryString());
		}
		if(mode != MODE_FILTER)
			et_name.setVisibility(View.GONE);

		// Passes this dialog as the menu callback, so the spinner's menu also routes to onClick.
		// The boolean is true only in virtual-field mode.
		sp_functions.setUpSpinner(this, et_query, jMapLayer, mode == MODE_VIRTUAL_FIELD, this);
		showLoading(false);
	}

	@Override
	protected void createModel() {
		model = new ViewModelProvider(this).get(SqlFilterModel.class);
		if (getArguments() != null) {
			flag = getArguments().getInt("FLAG");
			jMapLayer = (JMapLayer) getArguments().getSerializable("JMAPLAYER");
			mode = getArguments().getInt("MODE");
			jQuery = (JQuery) getArguments().getSerializable("QUERY");
			// Clearing the arguments means they are read once per instance. After recreation, flag
			// and mode fall back to 0 (MODE_FILTER), and jQuery and the layer are null.
			setArguments(null);
		}
	}

	@Override
	protected void onCustomBackPressed() {
		if (!loading) {
			// A name is required only while its field is visible, which is filter mode; a query is
			// always required.
			if (et_name.getVisibility() == View.VISIBLE && et_name.getString().isEmpty())
				JToast.showToast(R.string.t_enter_name, false);
			else if (et_query.getString().isEmpty())
				JToast.showToast(R.string.t_enter_query, false);
			else {
				// The result arrives through the saveQuery observer, which returns the query and
				// dismisses the dialog on success.
				model.save(jMapLayer, et_query.getString(), mode);
			}
		} else if (model.threadRunning.get()) {
			model.cancelThreads();
			showLoading(false);
			model.threadRunning.set(true);
		}
	}

	// Numeric column types (2, 3) are inserted unquoted, everything else as an SQL string literal
	public static String quoteValue(String value, int columnType) {
		// An empty value becomes the unquoted SQL null literal.
		if (value.equalsIgnoreCase(""))
			return "null";
		switch (columnType) {
			case 3:
			case 2:
				return value;
			default:
				// Single quotes are doubled, so it's with type 1 becomes 'it''s', while 42 with
				// type 2 stays 42.
				return "'" + value.replace("'", "''") + "'";
		}
	}

	@Override
	public void onClick(@NonNull View view, @Nullable MenuItem item) {
		if (!loading) {
			// A null item clears the value list, but only if one was already shown. Any menu item
			// loads distinct values for the field chosen in the function spinner.
			if (item == null) {
				if (valueAdapter != null) {
					valueAdapter = new ValueAdapter(null);
					recyclerView.setAdapter(valueAdapter);
				}
			} else {
				showLoading(true);
				model.loadDistinctValues(jMapLayer, sp_functions.getSelectedField());
			}
		}
	}

	/**
	 * Lists the distinct values of one field with their counts. jField is set only when a
	 * container is given; without one the list is empty, so binding never reads jField.
	 */
	private class ValueAdapter extends RecyclerView.Adapter<ValueViewHolder> {
		private final ResourceHelper rs = ResourceHelper.getInstance();
		private final List<JDistinctValue> distinctValues;
		private JField jField;

		private ValueAdapter(@Nullable JDistinctValueContainer distinctValueContainer) {
			if (distinctValueContainer == null)
				distinctValues = new ArrayList<>();
			else {
				distinctValues = distinctValueContainer.getDistinctValues();
				this.jField = distinctValueContainer.getjField();
			}
		}

		@NonNull
		@Override
		public ValueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new ValueViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull ValueViewHolder holder, int position) {
			JSpanBuilder jSpanBuilder = new JSpanBuilder();
			// The value is shown exactly as it will be inserted, followed by a small grey count,
			// for example 'A' (12).
			jSpanBuilder.appendWithSpace(quoteValue(distinctValues.get(position).getValue(), jField.getDataType()));
			jSpanBuilder.append("(" + distinctValues.get(position).getCount() + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
			holder.textView.setText(jSpanBuilder.build());

			holder.cv_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Adds the quoted value to the query and expands the app bar so the query
					// field is back in view.
					et_query.addString(quoteValue(distinctValues.get(position).getValue(), jField.getDataType()));
					appBarLayout.setExpanded(true, true);
				}
			});
		}

		@Override
		public int getItemCount() {
			return distinctValues.size();
		}
	}

	private class ValueViewHolder extends RecyclerView.ViewHolder {
		TextView textView;
		CardView cv_item;

		public ValueViewHolder(View itemView) {
			super(itemView);
			textView = itemView.findViewById(R.id.textView);
			cv_item = itemView.findViewById(R.id.cv_item);
		}
	}
}
