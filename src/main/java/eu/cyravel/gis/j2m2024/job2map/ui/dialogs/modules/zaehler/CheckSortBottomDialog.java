/*
 * Shows a bottom sheet where the user picks the field and the direction used to sort a list. Both
 * values are read from and written to a JK5Settings built from the workspace project name and the
 * current user's email. That settings object is created in onCreateView, so it exists before
 * onViewCreated reads it. Every change is saved at once and then announced to the parent fragment
 * manager as an empty fragment result, so the listener must reread the settings itself.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToggleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class CheckSortBottomDialog extends BottomSheetDialogFragment {

	private JToggleView ts_order;
	private JSpinner sp_field;
	private JK5Settings jk5Settings;

	public CheckSortBottomDialog() {

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Komplett ausklappen
		getDialog().setOnShowListener(dialog -> {

			// The sheet container can only be looked up once the dialog is shown, so it is forced
			// to fully expanded here instead of opening at its collapsed peek height.
			BottomSheetDialog d = (BottomSheetDialog) dialog;
			FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
			BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
		});

		jk5Settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
		return inflater.inflate(R.layout.bottomsheet_sort, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		ts_order = view.findViewById(R.id.ts_order);
		sp_field = view.findViewById(R.id.sp_field);

		// Reihenfolge
		if (jk5Settings.getCheckSortOrder().equals("ASC")) {
			ts_order.setCurrentValue("0");
		}
		else {
			ts_order.setCurrentValue("1");
		}

		// Feld
		List<JSpinnerItem> items = new ArrayList<>();
		// Each item's content is the stored column key, which is compared with the saved sort
		// field below.
		items.add(new JSpinnerItem("Zählernummer", "zaehler_nr"));
		items.add(new JSpinnerItem("Name", "name"));
		items.add(new JSpinnerItem("Adresse", "adresse"));

		sp_field.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_attribute, items, false, false));

		// aktuell gesetzte Auswahl
		String selectedField = jk5Settings.getCheckSortField();

		// If the saved field matches none of the three keys, no selection is set and the spinner
		// keeps the adapter's default.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getContent().equals(selectedField)) {
				sp_field.setSelectedObject(items.get(i));
				break;
			}
		}

		// The listeners are attached only after the initial values are applied, so setting those
		// values cannot save settings or post a result.
		ts_order.setToggleChangeListener(new JToggleView.JToggleChangeListener() {
			@Override
			public void onToggleChanged(String value, JToggleView.State state) {
				// The stored order is flipped rather than set from value, so this assumes the
				// two-state toggle and the settings stay in step.
				jk5Settings.toggleCheckSortOrder();
				notifySort();
			}
		});

		// Feld wählen
		sp_field.setOnItemSelectListener((jSpinner, integer, jSpinnerItem) -> {
			// Saves the column key, for example "adresse", not the label shown.
			jk5Settings.setCheckSortField((String) jSpinnerItem.getContent());
			notifySort();
		});
	}

	private void notifySort() {
		// The result key is the fully qualified class name and the bundle is null.
		getParentFragmentManager().setFragmentResult(this.getClass().getName(), null);
	}
}
