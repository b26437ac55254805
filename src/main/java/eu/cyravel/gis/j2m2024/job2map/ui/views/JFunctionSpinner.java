/*
 * A compound view that lets the user pick either one of a map layer's fields or one of a catalogue
 * of query functions, and insert that pick into a query text box. setUpSpinner must run before any
 * interaction. It loads the function catalogue from a JSON asset and groups the items by category
 * into functionList and categoryList. It then builds the search dialog and wires the action menus
 * and click listeners. The category popup chooses which list the dialog's adapter shows, and
 * tapping a row sets the selection shown in the header. The add button or a long press then
 * appends the selection's text to the query field.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JFunctionSpinner extends LinearLayout {
    private JSearchView sv_search;
    private TextView tv_title;
    private TextView tv_text;
    private TextView tv_text_filter;
    private ImageView iv_dropdown, iv_dropdown_filter, iv_icon;
    private JEditText et_query;
    private ActionMenuView am_left, am_right;
    private JViewMenuCallback jViewMenuCallback;
    /**
     * The current pick, whose content is either a JField or a JSONObject from the catalogue; it
     * stays null until setUpSpinner selects the first field item.
     */
    private JSpinnerItem<Object> selectedObject;
    private AlertDialog alertDialog;
    private RecyclerView recyclerView;
    /**
     * Maps each category name to its items in insertion order, so the field category comes first,
     * followed by the catalogue keys in the order functionsObject.keys() returns them.
     */
    private LinkedHashMap<String, List<JSpinnerItem<Object>>> functionList;
    /**
     * Holds the same category names in the same order and feeds the popup menu.
     */
    private List<String> categoryList;
    private FunctionAdapter adapter;
    private MenuItem itemList;
    private Fragment fragment;
    private JSONObject functionsObject;
    /**
     * Localized title of the field category, compared against popup titles to decide whether the
     * distinct-values menu is visible.
     */
    private String fieldCategory;
    private FieldIconHelper fieldIconHelper;
    private ResourceHelper rs;

    public JFunctionSpinner(Context context) {
        super(context);
        init(null);
    }

    public JFunctionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JFunctionSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JFunctionSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Inflates the layout into this view and caches its children; when built from XML, the title
     * comes from attribute index 24 of the JInput styleable.
     */
    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_function_spinner, this);


        tv_title = findViewById(R.id.tv_title);
        iv_dropdown = findViewById(R.id.iv_dropdown);
        iv_dropdown_filter = findViewById(R.id.iv_dropdown_filter);
        tv_text = findViewById(R.id.tv_text);
        tv_text_filter = findViewById(R.id.tv_text_filter);
        iv_icon = findViewById(R.id.iv_icon);
        am_left = findViewById(R.id.actionMenuLeft);
        am_right = findViewById(R.id.actionMenuRight);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0, 0);
            tv_title.setText(a.getString(24));
            // TypedArray instances must be recycled once read.
            a.recycle();
        }

        rs = ResourceHelper.getInstance();

    }

    /**
     * Returns null when the pick is a function object rather than a field. This needs setUpSpinner
     * to have run, because selectedObject is dereferenced.
     */
    public JField getSelectedField() {
        JField jField = null;
        if (selectedObject.getContent() instanceof JField)
            jField = (JField) selectedObject.getContent();
        return jField;
    }


    /**
     * Call this once before the view is used. The fragment must be attached because
     * requireActivity is used. mapLayer supplies the fields, the geometry column and the layer
     * type.
     */
    public void setUpSpinner(Fragment fragment, JEditText et_query, JMapLayer mapLayer, boolean isTable, JViewMenuCallback jViewMenuCallback) {

        this.fragment = fragment;
        this.et_query = et_query;
        this.jViewMenuCallback = jViewMenuCallback;

        // Non-table WMS or WFS layers load wfsfunctions.json, and everything else loads
        // sqlfunctions.json; for example, a WFS layer with isTable true still gets the SQL
        // catalogue.
        readJSON(!isTable && (mapLayer.getLayerType().equals("WMS") || mapLayer.getLayerType().equals("WFS")));
        fieldIconHelper = FieldIconHelper.getInstance();

        functionList = new LinkedHashMap<>();
        categoryList = new ArrayList<>();

        //Fields
        List<JSpinnerItem<Object>> fieldLists = new ArrayList<>();
        for (JField field : mapLayer.getFieldList()) {
            JSpinnerItem<Object> jSpinnerItem = new JSpinnerItem<>(field.getFieldAlias(), field);
            fieldLists.add(jSpinnerItem);
        }

        // A layer with a geometry column gets one extra synthetic field. Its name is that column,
        // its alias and list text are the geometry type, and its data type is 9, which selects the
        // icon shown for it.
        if (!mapLayer.getGeometryColumn().isEmpty()) {
            JSONObject geomFieldObject = new JSONObject();
            JSONHelper.setString(geomFieldObject, "vf_c_name", mapLayer.getGeometryColumn());
            JSONHelper.setString(geomFieldObject, "vf_c_alias", mapLayer.getGeometryType());
            JSONHelper.setInteger(geomFieldObject, "vf_c_data_type", 9);
            fieldLists.add(new JSpinnerItem<>(mapLayer.getGeometryType(), new JField(geomFieldObject)));
        }

        // The field category is always added first, ahead of every catalogue category.
        fieldCategory = JApplication.instance.getString(R.string.v_t_field);
        functionList.put(fieldCategory, fieldLists);
        categoryList.add(fieldCategory);

        //Functions
        Iterator<String> iterator = functionsObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // This local list shadows the field of the same name, which is why the map is reached
            // through this.functionList below.
            List<JSpinnerItem<Object>> functionList = new ArrayList<>();
            JSONArray array = JSONHelper.getJSONArray(functionsObject, key);
            for (int i = 0; i < array.length(); i++) {
                JSONObject childObject = JSONHelper.getObjectFromArray(array, i);
                functionList.add(new JSpinnerItem<>(JSONHelper.getString(childObject, "title"), childObject));
            }
            categoryList.add(key);
            this.functionList.put(key, functionList);
        }
        // The dialog must exist before onCategoryChanged runs, because that call installs the
        // adapter on the dialog's RecyclerView.
        createDialog();

        //add
        am_right.setVisibility(View.VISIBLE);
        Menu menu = am_right.getMenu();
        fragment.requireActivity().getMenuInflater().inflate(R.menu.menu_single_add_blue, menu);
        // The add button inserts a function's "function" value, or a quoted field name.
        menu.getItem(0).setOnMenuItemClickListener(item -> {
            addFieldOrFunction(false);
            return true;
        });

        //distinct_values
        am_left.setVisibility(View.VISIBLE);
        Menu menu2 = am_left.getMenu();
        fragment.requireActivity().getMenuInflater().inflate(R.menu.item_menu_distinctvalues, menu2);
        MenuItem distinctItem = menu2.findItem(R.id.action_distinct_values);
        // Distinct values is only forwarded to the callback, together with the menu item; this
        // view does nothing else with it.
        distinctItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (jViewMenuCallback != null)
                    jViewMenuCallback.onClick(JFunctionSpinner.this, distinctItem);
                return true;
            }
        });

        // A long press inserts a function's "name" value instead of its "function" value.
        tv_text.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                addFieldOrFunction(true);
                return true;
            }
        });

        // Starts on the field category and selects its first item, so the layer needs at least one
        // field or a geometry column.
        onCategoryChanged(fieldCategory);
        tv_text_filter.setOnClickListener(v -> openPopupMenu());
        tv_text.setOnClickListener(v -> alertDialog.show());

    }

    /**
     * A field pick inserts its name wrapped in double quotes whatever isGroup is; for example,
     * field area inserts "area" with the quotes. For a function pick, isGroup picks the "name"
     * value (long press) over the "function" value (add button).
     */
    private void addFieldOrFunction(boolean isGroup) {
        String add = "";
        if (selectedObject.getContent() instanceof JField)
            add = "\"" + ((JField) selectedObject.getContent()).getFieldName() + "\"";//field names are quoted
        else if (!isGroup)
            add = JSONHelper.getString(((JSONObject) selectedObject.getContent()), "function");
        else
            add = JSONHelper.getString(((JSONObject) selectedObject.getContent()), "name");
        et_query.addString(add);
    }

    /**
     * The identity check makes re-picking the same item a no-op, with no callback. Otherwise the
     * callback receives a null menu item to signal a selection change. The header then shows the
     * item text above a small gray line holding either the field name in parentheses or the
     * function's "syntax".
     */
    private void setSelectedObject(JSpinnerItem<Object> jSpinnerItem) {
        if (jSpinnerItem == selectedObject)
            return;
        selectedObject = jSpinnerItem;

        if (jViewMenuCallback != null)
            jViewMenuCallback.onClick(this, null);

        if (selectedObject.getContent() instanceof JField) {
            JField field = (JField) selectedObject.getContent();
            JSpanBuilder b = new JSpanBuilder();
            b.appendWithLineBreak(jSpinnerItem.getText());
            b.append("(" + field.getFieldName() + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            tv_text.setText(b.build());
            iv_icon.setImageDrawable(fieldIconHelper.getDarawable(String.valueOf(field.getDataType())));

        } else {
            JSONObject object = (JSONObject) jSpinnerItem.getContent();
            JSpanBuilder b = new JSpanBuilder();
            b.appendWithLineBreak(jSpinnerItem.getText());
            b.append(JSONHelper.getString(object, "syntax"), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            tv_text.setText(b.build());
            // A function's icon is keyed by its "result" value, passed as a string just like a
            // field's data type.
            iv_icon.setImageDrawable(fieldIconHelper.getDarawable(String.valueOf(JSONHelper.getInteger(object, "result", 1))));
        }
    }

    /**
     * Resets the selection to the category's first item and installs a fresh, unfiltered adapter
     * for that category rather than swapping data in the old one.
     */
    private void onCategoryChanged(String category) {
        tv_text_filter.setText(category);

        setSelectedObject(functionList.get(category).get(0));

        adapter = new FunctionAdapter(category);
        // createFilter must run before the search listener calls getFilter, otherwise it would
        // receive null.
        adapter.createFilter();
        recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getActivity()));
        recyclerView.setAdapter(adapter);

    }

    /**
     * Builds the dialog once per setUpSpinner call; recyclerView and sv_search live inside its
     * view and are reused across category changes.
     */
    private void createDialog() {
        JAlertDialogBuilder alert = new JAlertDialogBuilder(fragment.getActivity());
        alert.setTitle(JApplication.instance.getString(R.string.sp_select_field_or_function));
        alert.setNegativeButton(R.string.b_close, null);
        View view = inflate(getContext(), R.layout.j_spinner_dialog, null);

        recyclerView = view.findViewById(R.id.recyclerView);
        alert.setView(view);
        sv_search = view.findViewById(R.id.sv_search);
        sv_search.setVisibility(VISIBLE);


        sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter field is read on every keystroke, so filtering follows whichever
                // category adapter is currently installed.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        // Touching the list drops focus from the search field; returning false lets the
        // RecyclerView still handle scrolling and clicks.
        recyclerView.setOnTouchListener((v, event) -> {
            sv_search.clearFocus();
            return false;
        });

        alertDialog = alert.create();

    }

    /**
     * The popup is rebuilt on each open from categoryList, anchored to the category label.
     */
    private void openPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(fragment.getActivity(), R.style.JPopUpStyleCopy), tv_text_filter);
        popupMenu.setGravity(Gravity.END);
        Menu menu = popupMenu.getMenu();
        for (String title : categoryList) {
            MenuItem item = menu.add(title);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    String title = item.getTitle().toString();
                    // The distinct-values action is visible only while the field category is
                    // chosen.
                    am_left.setVisibility(title.equals(fieldCategory) ? VISIBLE : GONE);
                    onCategoryChanged(title);
                    return true;
                }
            });
        }

        popupMenu.show();
    }

    private class FunctionViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView tv_text;
        ImageView iv_icon;

        public FunctionViewHolder(View viewItem) {
            super(viewItem);
            this.itemView = viewItem;
            this.tv_text = viewItem.findViewById(R.id.tv_text);
            this.iv_icon = viewItem.findViewById(R.id.iv_icon);


        }
    }


    /**
     * list is what the RecyclerView shows, and filtering rewrites it; fullList is the category's
     * list taken straight from functionList.
     */
    private class FunctionAdapter extends RecyclerView.Adapter<FunctionViewHolder> implements Filterable {
        private final List<JSpinnerItem> list;
        private final List<JSpinnerItem<Object>> fullList;
        private Filter filter;

        private FunctionAdapter(String category) {
            this.fullList = functionList.get(category);
            // Copying keeps the clear and addAll calls in publishResults from altering the stored
            // category list.
            list = new ArrayList<>(fullList);
        }

        private void createFilter() {
            filter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    List<JSpinnerItem> filteredList = new ArrayList<>();

                    // A null or empty query restores every item of the category.
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(fullList);
                    } else {
                        String filterPattern = constraint.toString().toLowerCase();
                        // The kind of category is judged from its first item only. Field
                        // categories match case-insensitively on alias or field name, and function
                        // categories on the "name" value. For example, query "ar" keeps a field
                        // aliased "Area" named "A1" through its alias.
                        if (fullList.get(0).getContent() instanceof JField)
                            for (JSpinnerItem<Object> object : fullList) {
                                JField field = (JField) object.getContent();
                                if (field.getFieldAlias().toLowerCase().contains(filterPattern))
                                    filteredList.add(object);
                                else if (field.getFieldName().toLowerCase().contains(filterPattern))
                                    filteredList.add(object);
                            }
                        else
                            for (JSpinnerItem<Object> object : fullList) {
                                if (JSONHelper.getString(((JSONObject) object.getContent()), "name").toLowerCase().contains(filterPattern))
                                    filteredList.add(object);
                            }
                    }

                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown rows with the filter result and redraws the whole list.
                    list.clear();
                    list.addAll((List<JSpinnerItem>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }


        @Override
        public int getItemViewType(int position) {
            // Every row of one category gets the same type, taken from the category's first item.
            return fullList.get(0).getContent() instanceof JField ? 0 : 1;
        }

        @NonNull
        @Override
        public FunctionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Both row types share the item_spinner layout and differ only in the text they bind.
            View view = fragment.getLayoutInflater().inflate(R.layout.item_spinner, parent, false);
            return new FunctionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FunctionViewHolder holder, int position) {
            // Field rows show text then the name in parentheses. Function rows add syntax,
            // description and example after the text, with smaller size and gray color where the
            // spans say so.
            if (getItemViewType(position) == 0) {
                JField field = (JField) list.get(position).getContent();
                JSpanBuilder b = new JSpanBuilder();
                b.appendWithSpace(list.get(position).getText());
                b.append("(" + field.getFieldName() + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                holder.tv_text.setText(b.build());
                holder.iv_icon.setImageDrawable(fieldIconHelper.getDarawable(String.valueOf(field.getDataType())));
            } else {
                JSONObject object = (JSONObject) list.get(position).getContent();

                JSpanBuilder b = new JSpanBuilder();
                b.appendWithSpace(list.get(position).getText());
                b.appendWithLineBreak(JSONHelper.getString(object, "syntax"), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                b.appendWithLineBreak(JSONHelper.getString(object, "description"), new AbsoluteSizeSpan(rs.dimenSmall));
                b.append(JSONHelper.getString(object, "example"), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));

                holder.tv_text.setText(b.build());
                holder.iv_icon.setImageDrawable(fieldIconHelper.getDarawable(String.valueOf(JSONHelper.getInteger(object, "result", 1))));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value at bind time and indexes the filtered list; picking
                    // sets the selection and closes the dialog.
                    setSelectedObject(list.get(position));
                    alertDialog.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Reads the whole asset in a single read into a buffer sized by available() and decodes it as
     * UTF-8. Any exception is only printed, which leaves functionsObject unchanged.
     */
    private void readJSON(boolean isWFS) {
        try {
            String file = isWFS ? "wfsfunctions.json" : "sqlfunctions.json";
            InputStream is = JApplication.instance.getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            functionsObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
