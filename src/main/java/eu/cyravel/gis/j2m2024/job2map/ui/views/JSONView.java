/*
 * Shows a collapsible group: a header (title or checkbox, dropdown arrow, right-hand action menu)
 * above a container that receives every other child. In form mode, setJFields turns field
 * definitions and an optional JSON record into input widgets and records each widget with its
 * field. getNewInputObject later reads those widgets back into a fresh JSONObject, converting each
 * value by data type. In viewer mode, the setString overloads render JSON text as read-only rows,
 * nesting a new JSONView for each inner object or array. Clicking the header toggles the
 * container, notifies the expand listener and can scroll an attached ScrollView.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JSONView extends LinearLayout {


    /**
     * One LayoutParams instance is assigned to every child of every JSONView, so changing it on
     * one child changes it for all.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout llContainer;
    protected TextView tvText;
    protected AppCompatCheckBox cbActivate;
    private ImageView ivDropDown;
    /**
     * Expanded state. The header click reads it to choose between expanding and collapsing, and
     * collapseChildren returns early when it is already false.
     */
    private boolean show = false;
    private boolean checkable = false;
    private ConstraintLayout clHeader;
    /**
     * Bottom padding in pixels given to each child by both addView variants; it is computed once
     * in init.
     */
    private int space = 0;

    /**
     * Copy of the fields passed to setJFields. It stays null until that call, so addNewField must
     * not run before it.
     */
    private List<JField> fieldList;
    private ActionMenuView amRight;
    private Fragment fragment;
    private ScrollView scrollView;
    private JGroupViewExpandListener listener;

    /**
     * Each input widget paired with its field, in display order. getNewInputObject walks this
     * list, so a widget added without a field is never read back through it.
     */
    private List<Pair<JField,View>> inputViews =  new ArrayList<>();
    /**
     * Edit texts for JSON keys that match no field name, each paired with its key. Their values
     * are written back under that key.
     */
    private List<Pair<String,View>> inputViewsUndefined =  new ArrayList<>();

    /**
     * Data type of each extra key, looked up by the same Pair instance stored in
     * inputViewsUndefined. Both collections must receive the pair together, as setJFields does.
     */
    private HashMap<Pair<String,View>,Integer> undefinedDatatypes =  new HashMap<>();

    /**
     * Every constructor ends in init. Only those given an AttributeSet apply the styled title,
     * expanded and checkable attributes.
     */
    public JSONView(Context context) {
        super(context);
        init(null);
    }

    public JSONView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public JSONView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public JSONView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public void addField() {
    }

    /**
     * Appends the field and adds an empty input for it: a checkbox for input type 4, otherwise an
     * edit text typed by the field's data type. Unlike setJFields, this does not apply the field's
     * default value.
     */
    public void addNewField(JField field ) {


        fieldList.add(field);

        String name = field.getFieldAlias();

        // input type 4: checkbox
        if (field.getInputType() ==  4) {

            final JCheckbox cbCheckbox = new JCheckbox(getContext());
            cbCheckbox.setLayoutParams(layoutParams);
            cbCheckbox.setTitle(name);
            cbCheckbox.setField(field);

            addView(field,cbCheckbox);


        }else {
            final JEditText editText = new JEditText(getContext());
            editText.setLayoutParams(layoutParams);
            editText.setTitel(name);
            editText.setInputType(field.getDataType());
            editText.setText("");

            addView(field,editText);
        }



    }
    /**
     * Builds one input per field, then one extra edit text for each JSON key not covered by a
     * field. With json null, every value comes from the field's default; otherwise it comes from
     * the JSON, with "" as the fallback. Checks run in a fixed order. An editable field whose
     * stored type mismatches gets a plain edit text, so the raw value can be corrected. A
     * non-editable field gets a read-only text view. Only after both checks does the input type
     * pick the widget.
     */
    public void setJFields(Fragment fragment,List<JField> fields, JSONObject json ) {

        this.fieldList=new ArrayList<>(fields);


        List<String> list = new ArrayList<>();
        boolean newObject = false;
        if (json==null) {
            newObject = true;
        }
        this.fragment=fragment;

        for (final JField field : fields) {

            // The names collected here let the loop after this one find JSON keys that no field
            // covers.
            list.add(field.getFieldName());

            String name = field.getFieldAlias();
            boolean typeOK = true;
            String value;

            if (newObject) {
                value = field.getDefaultValue();
            }else{
                typeOK = JSONHelper.isDataTypeOk(field,json);
                value = JSONHelper.getString(json,field.getFieldName(),"");
            }

            if (!typeOK && field.isEditable()) {
                // No layout params are set here, but addView(field, view) assigns the shared ones
                // anyway.
                final JEditText editText = new JEditText(getContext());
                editText.setTitel(name);
                editText.setText(value);
                editText.setInputType(field.getDataType());
                addView(field,editText);

                continue;
            }

            if (!field.isEditable()) {

                // A non-editable field is shown read-only with its current value and is still
                // registered with its field in inputViews.
                final JTextView item = new JTextView(getContext());
                item.setTitel(name);
                item.setText(value);
                addView(field,item);
                continue;
            }
            // input types: 2 picklist, 4 checkbox, 7 value map
            switch (field.getInputType()) {
                case 2: {

                    final JSpinner editText = new JSpinner(getContext());
                    editText.setSetNullable(true);
                    editText.setLayoutParams(layoutParams);
                    editText.setTitle(name);
                    JSpinnerItem selected = null;



                    // The add button opens addPicklistItem, which adds a typed value to both this
                    // spinner and the field's picklist.
                    editText.inflateRightMenu(fragment, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                        @Override
                        public void onClick(View view, MenuItem item) {
                            addPicklistItem(editText,field);
                        }
                    });


                    final JSpinnerAdapter<String> adapter = JSpinnerAdapter.getPicklistAdapter(getContext(),field.getFieldPicklist());
                    JSpinnerItem item = adapter.getItemByName(value);
                    // A stored value missing from the picklist is added as an item whose text and
                    // content both equal the value, so an existing record still shows it. For
                    // example, "Birch" on a picklist of "Oak" and "Pine" appears as a third entry.
                    if (item == null && !value.isEmpty()) {
                        item = new JSpinnerItem<>(value, value);
                        adapter.addItem(item);
                    }
                    editText.setAdapter(adapter);
                    // An empty value leaves selected null, so the spinner starts with no
                    // selection.
                    if (!value.isEmpty()) {
                        selected = item;
                    }
                    editText.setSelectedObject(selected);
                    addView(field,editText);
                    break;
                }
                case 4: {
                    // A stored value that is neither the checked nor the unchecked value is kept
                    // in an edit text instead of being forced onto a checkbox. With checked "Y"
                    // and unchecked "N", a stored "maybe" gives a text field. New objects skip
                    // this check, so a default matching neither value still gets a checkbox.
                    if (!newObject &&
                        !value.equals(field.getCheckedValue()) &&
                        !value.equals(field.getUnCheckedValue()) &&
                        !value.isEmpty()) {
                        final JEditText editText =new JEditText(getContext());
                        editText.setTitel(name);
                        editText.setLayoutParams(layoutParams);
                        editText.setInputType(field.getDataType());
                        editText.setText(value);
                        addView(field,editText);
                    }else {


                        if (field.useTristate()) {
                            final JTristateCheckbox checkbox  = new JTristateCheckbox(getContext());
                            checkbox.setLayoutParams(layoutParams);
                            checkbox.setTitle(name);
                            checkbox.setField(field);

                            // states: 1 checked, 0 unchecked, -1 unset
                            if (value.equals(field.getCheckedValue())) {
                                checkbox.setState(1);
                                checkbox.setSubtitle(field.getCheckedValue());
                            } else if (value.equals(field.getUnCheckedValue())) {
                                checkbox.setState(0);
                                checkbox.setSubtitle(field.getUnCheckedValue());
                            }else{
                                // Any other value, an empty one included, shows as unset. On save,
                                // state -1 yields no entry for this field.
                                checkbox.setState(-1);
                                checkbox.setSubtitle(R.string.NULL);
                            }
                            addView(field,checkbox);

                        }else {
                            final JCheckbox checkbox  = new JCheckbox(getContext());
                            checkbox.setLayoutParams(layoutParams);
                            checkbox.setTitle(name);
                            checkbox.setField(field);

                            // The match ignores case, so with checked value "Y" a default of "y"
                            // ticks the box. Any other value shows unchecked, and saving then
                            // writes the unchecked value, so an empty stored value becomes the
                            // unchecked value after a save.
                            if (value.equalsIgnoreCase(field.getCheckedValue())) {
                                checkbox.setChecked(true);
                                checkbox.setSubtitle(field.getCheckedValue());
                            } else {

                                checkbox.setSubtitle(field.getUnCheckedValue());
                            }
                            addView(field,checkbox);

                        }


                    }
                    break;
                }
                case 7: {

                    final JSpinner spinner = new JSpinner(getContext());
                    spinner.setSetNullable(true);
                    spinner.setLayoutParams(layoutParams);
                    spinner.setTitle(name);
                    JSpinnerItem selected = null;

                    spinner.inflateRightMenu(fragment, R.menu.menu_single_add_blue, new JViewMenuCallback() {
                        @Override
                        public void onClick(View view, MenuItem item) {
                        }
                    });

                    // Unlike the picklist case, the stored value is matched against item content
                    // rather than display name. getNewInputObject also writes the content back, so
                    // the label shown can differ from what is saved.
                    final JSpinnerAdapter<String> adapter = JSpinnerAdapter.getValueMapAdapter(getContext(),field.getFieldPicklist());
                    JSpinnerItem item = adapter.findItemByContent(value);
                    // An unmatched value gets an item whose text and content both equal it, as in
                    // the picklist case.
                    if (item == null && !value.isEmpty()) {
                        item = new JSpinnerItem<>(value, value);
                        adapter.addItem(item);
                    }
                    spinner.setAdapter(adapter);
                    if (!value.isEmpty()) {
                        selected = item;
                    }
                    spinner.setSelectedObject(selected);
                    addView(field,spinner);
                    break;
                }

                default: {
                    final JEditText editText = new JEditText(getContext());
                    editText.setLayoutParams(layoutParams);
                    editText.setTitel(name);
                    editText.setInputType(field.getDataType());
                    editText.setText(value);
                    addView(field,editText);


                }
            }



        }


        // Keys not named by any field are edited as plain text, typed from their JSON value
        // through JSONHelper.getDataType. addView without a field keeps them out of inputViews, so
        // the two collections below track them instead.
        if (json!=null) {
            Iterator<String> iterator = json.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                if (!list.contains(key)) {

                        final JEditText editText = new JEditText(getContext());
                        editText.setTitel(key);
                        int type = JSONHelper.getDataType(json,key);
                        editText.setInputType(type);
                        editText.setText(JSONHelper.getString(json,key));
                        addView(editText);
                        Pair<String,View> pair = new Pair(key,editText);
                        inputViewsUndefined.add(pair);
                        undefinedDatatypes.put(pair,type);




                }


            }
        }


    }

    /**
     * Builds a new object rather than changing the one given to setJFields. Each widget yields a
     * string, and an empty string writes no key. So a cleared text, an unset tristate or a spinner
     * without selection leaves that key out of the result. Field values go through the JField
     * overload of setValue; extra keys go through the data-type overload.
     */
    public JSONObject getNewInputObject() {

        JSONObject json = new JSONObject();
        for (Pair<JField,View> pair : inputViews ) {

            JField field = pair.first;
            String fieldName = field.getFieldName();

            View view = pair.second;

            String result ="";
            if (view instanceof JEditText) {
                result =  ((JEditText) view).getString();
            }else if (view instanceof JCheckbox) {
                // A two-state checkbox yields the checked or the unchecked value, so it is left
                // out only when that value is empty.
                result = ((JCheckbox) view).isChecked()?field.getCheckedValue():field.getUnCheckedValue();
            }else if (view instanceof JTristateCheckbox) {
                int state = ((JTristateCheckbox) view).getState();
                // State -1 matches neither branch and leaves result empty, so the key is omitted.
                if (state==1) {
                    result = field.getCheckedValue();
                } else if (state==0) {
                    result =  field.getUnCheckedValue();
                }
            } else if (view instanceof JSpinner) {
                JSpinnerItem item = ((JSpinner) view).getSelectedItem();
                if (item != null) {
                    // Picklists save the visible text and value maps save the item content. A
                    // spinner with any other input type saves nothing.
                    switch (field.getInputType()) {
                        case 2 -> {
                            result=item.getText();
                            break;
                        }
                        case 7 -> {
                            result= (String) item.getContent();
                            break;
                        }


                    }
                }
            }

            if (!result.isEmpty()) {
                setValue(json, field, result);
            }
        }

        for (Pair<String,View> pair : inputViewsUndefined ) {
            String fieldName =pair.first;
            View view =  pair.second;
            // Only JEditText instances are placed in inputViewsUndefined, which is why this cast
            // holds.
            String result = ((JEditText) view).getString();
            if (!result.isEmpty()) {
                setValue(json, fieldName, result,undefinedDatatypes.get(pair));
            }
        }
        return json;
    }

    // data types: 1 text, 2 integer, 3 decimal, 7 boolean; unparsable values are stored as text
    private void setValue(JSONObject json, String fieldName, String result,int datatype ) {
        // Long.parseLong and Double.parseDouble throw on bad text, which sends it to the string
        // fallback. For example, "12" on type 2 is written as the number 12, but "12a" is written
        // as the text "12a".
        switch (datatype) {
            case 7 -> {
                try {
                    JSONHelper.setBoolean(json,fieldName, Boolean.parseBoolean(result));
                } catch (Exception e) {
                    JSONHelper.setString(json,fieldName, result);
                }
                break;
            }
            case 2 -> {
                try {
                    JSONHelper.setLong(json, fieldName, Long.parseLong(result));
                } catch (Exception e) {
                    JSONHelper.setString(json, fieldName, result);
                }

                break;
            }
            case 3 -> {
                try {
                    JSONHelper.setDouble(json, fieldName, Double.parseDouble(result));
                } catch (Exception e) {
                    JSONHelper.setString(json, fieldName, result);
                }

                break;
            }
            case 1 -> {
                try {
                    JSONHelper.setString(json, fieldName, result);
                } catch (Exception e) {
                    JSONHelper.setString(json,fieldName, result);
                }
                break;

            }
            default -> {
                break;
            }
        }

    }


    /**
     * A value that fails to parse for its data type is stored as text under the same key, for
     * example "3.5" on an integer field, or any text other than "true" or "false" (ignoring case)
     * on a boolean field. A data type outside 1, 2, 3 and 7 writes nothing.
     */
    private void setValue(JSONObject json, JField field, String result ) {



        // One try spans the whole switch, so a parse failure in any case falls to the catch below,
        // which writes the text unchanged.
        try {
            switch (field.getDataType()) {
                case 7 -> {

                    // This check is needed because Boolean.parseBoolean never fails and would
                    // write false for any text other than "true".
                    if (result.equalsIgnoreCase("true") || result.equalsIgnoreCase("false")) {
                        JSONHelper.setBoolean(json, field.getFieldName(), Boolean.parseBoolean(result));
                    } else {
                        JSONHelper.setString(json, field.getFieldName(), result);
                    }
                    break;
                }
                case 2 -> {
                    JSONHelper.setLong(json, field.getFieldName(), Long.parseLong(result));
                    break;
                }
                case 3 -> {
                    JSONHelper.setDouble(json, field.getFieldName(), Double.parseDouble(result));
                    break;
                }
                case 1 -> {
                    JSONHelper.setString(json, field.getFieldName(), result);
                    break;

                }
                default -> {
                    break;
                }
            }


        }catch (Exception e) {
            JSONHelper.setString(json,field.getFieldName(), result);
        }



    }

    /**
     * Replaces the container content with read-only rows. First come the listed fields that have a
     * non-empty value, in list order and titled by field name. Then every remaining key follows in
     * the object's iteration order, even when its value is empty. Any exception, such as text that
     * is not a JSON object, returns false.
     */
    public boolean setString(List<JField> fields, String json) {
        try {
            llContainer.removeAllViews();
            List<String> list = new ArrayList<>();
            JSONObject object = new JSONObject(json);
            for (JField field : fields) {
                String name = field.getFieldName();
                list.add(name);
                if (object.has(name)) {
                    String value = object.getString(name);
                    if (!value.isEmpty()) {
                        final JTextView item = new JTextView(getContext());
                        item.setTitel(name);
                        item.setText(value);
                        addView(item);
                    }
                }
            }

            Iterator<String> iterator = object.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                if (!list.contains(key)) {
                    String value = object.getString(key);
                    final JTextView item = new JTextView(getContext());
                    item.setTitel(key);
                    item.setText(value);
                    addView(item);
                }


            }
        return true;
        } catch (Exception ignored) {

        }
        return false;


    }

    /**
     * Parses the text with Gson and renders it into this view, adding rows to whatever the
     * container already holds. A top-level object or array returns true. A bare primitive, a JSON
     * null or unparsable text returns false and adds nothing.
     */
    public boolean setString(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);

            if (element.isJsonObject()) {
                    setJSONObject(element.getAsJsonObject(),this);
                return true;
            }
            if (element.isJsonArray()) {
                setJSONArray(element.getAsJsonArray(),this);
                return true;
            }
            return false;
        }catch (Exception e) {

        }
        return false;

    }





    /**
     * Primitives become untitled rows. Nested arrays and objects become child JSONViews titled
     * with the parent title plus a 1-based counter that counts only those nested containers. For a
     * group titled "tags" holding [1, {}, []], the object is titled "tags [1]" and the inner array
     * "tags [2]". A JSON null element matches no branch and is skipped.
     */
    private void setJSONArray(JsonArray jsonArray, JSONView groupView) {

        int cnt=0;
        for (JsonElement element: jsonArray) {
            if (element.isJsonPrimitive()) {
                JTextView textView = new JTextView(getContext());
                textView.showTitle(false);
                    textView.setText(element.getAsString());

                    groupView.addView(textView);
            }else
            if (element.isJsonArray()) {
                JSONView arrayView = new JSONView(getContext());
                arrayView.setTitle(groupView.tvText.getText()+" ["+(++cnt)+"]");
                groupView.addView(arrayView);
                // Recursion goes as deep as the JSON nesting, with each level adding one more
                // JSONView.
                setJSONArray(element.getAsJsonArray(),arrayView);


            } else
                if (element.isJsonObject()) {

                JSONView objectView = new JSONView(getContext());
                objectView.setTitle(groupView.tvText.getText()+" ["+(++cnt)+"]");
                groupView.addView(objectView);
                    objectView.setJSONObject(element.getAsJsonObject(),objectView);
            }
        }

    }

    /**
     * Walks the entries in the object's order. Primitives and nulls become titled rows, with null
     * shown as the text "null". Arrays and objects become child JSONViews titled by the key and
     * filled recursively.
     */
    private void setJSONObject(JsonObject object, JSONView groupView) {


        for (Map.Entry<String,JsonElement> entry : object.entrySet()) {
            String key= entry.getKey();

            JsonElement elem = entry.getValue();

            if (elem.isJsonPrimitive()) {
                JTextView textView = new JTextView(getContext());
                textView.setTitel(key);
                textView.setText(elem.getAsString());
                groupView.addView(textView);

            } else if (elem.isJsonNull()) {
                JTextView textView = new JTextView(getContext());
                textView.setTitel(key);
                textView.setText("null");
                groupView.addView(textView);

            } else if (elem.isJsonArray()) {
                JSONView arrayView = new JSONView(getContext());
                arrayView.setTitle(key);
                groupView.addView(arrayView);
                setJSONArray(elem.getAsJsonArray(),arrayView);
            } else if (elem.isJsonObject()) {
                JSONView objectView = new JSONView(getContext());
                objectView.setTitle(key);
                groupView.addView(objectView);
                objectView.setJSONObject(elem.getAsJsonObject(),objectView);

            }
        }
    }


    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }


    /**
     * Inflates the header and container layout into this view, then looks up its parts, wires the
     * header toggle and applies any XML attributes.
     */
    private void init( AttributeSet attrs) {

        setOrientation(VERTICAL);

        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.j_view_groupview, this);

        clHeader = findViewById(R.id.cl_header);
        llContainer = findViewById(R.id.ll_container);

        space= (int) ResourceHelper.getPixFromDp(getResources().getDimensionPixelOffset(R.dimen.dimen4));

        tvText = findViewById(R.id.tv_text);

        cbActivate = findViewById(R.id.cb_activate);

        ivDropDown = findViewById(R.id.iv_dropdown);
        ivDropDown.setSelected(false);


        // Tapping the header toggles between the two states, using show to decide which way.
        clHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (show) {
                    collapseChildren();
                }else {
                    expandChildren();
                }
            }
        });

        amRight = findViewById(R.id.actionMenuRight);

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.JInput, 0,0);

            // attribute indices: 24 title text, 2 expanded, 5 checkable
            tvText.setText(ta.getText(24));
            show = ta.getBoolean(2,false);
            if (show) {
                ivDropDown.setSelected(true);
                llContainer.setVisibility(VISIBLE);
            }
            // A checkable group hides the title text and shows the checkbox in its place.
            boolean isCheckable = ta.getBoolean(5,false);
            if (isCheckable) {
                tvText.setVisibility(GONE);
                cbActivate.setVisibility(VISIBLE);
            }
            // recycle returns the TypedArray for reuse and must come after the last attribute
            // read.
            ta.recycle();
        }

    }



    public void setColor() {
        llContainer.setBackgroundColor(Color.RED);
    }

    /**
     * Public entry for the same toggle the header uses. Expanding always notifies the listener and
     * scrolls, even when the group is already expanded. Collapsing does nothing when it is already
     * collapsed.
     */
    public void expan(boolean expand) {
        if (expand) {
            expandChildren();
        }else {
            collapseChildren();
        }
    }

    private void expandChildren() {
        show = true;
        if (listener!=null) {
            listener.onChange(this,true);
        }

        ivDropDown.setSelected(true);
        llContainer.setVisibility(VISIBLE);
        // Scrolls the attached ScrollView to this view's top offset within its parent, bringing
        // the opened group into view.
        if (scrollView!=null)
            scrollView.scrollTo(0,getTop());

    }

    private void collapseChildren() {
        // This guard makes the listener hear about a collapse only when the state actually
        // changes.
        if (!show) {
            return;
        }

        show = false;
        if (listener!=null) {
            listener.onChange(this,false);
        }

        ivDropDown.setSelected(false);
        llContainer.setVisibility(GONE);

    }

    /**
     * Views with the header or container id are attached to this layout itself. Every other child
     * goes into llContainer, so views added to a JSONView land inside the collapsible area.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        int id = child.getId();
        if (id == R.id.cl_header || id == R.id.ll_container) {
            super.addView(child, index, params);
        }else {
            llContainer.addView(child, index, params);
        }

    }

    /**
     * Overwrites the layout params and all padding, leaving only the bottom gap, and registers the
     * view with its field. The registration order fixes the order in which getNewInputObject reads
     * values.
     */
    public void addView(JField field,View view) {
        view.setLayoutParams(layoutParams);
        view.setPadding(0,0,0,space);
        llContainer.addView(view);

        inputViews.add(new Pair(field,view));
    }
    /**
     * Places the view the same way as the field variant but does not register it; read-only rows
     * and extra JSON keys use this. Because the one-argument form is overridden, these calls come
     * straight here rather than through the three-argument overload.
     */
    @Override
    public void addView(View view) {
        view.setLayoutParams(layoutParams);
        view.setPadding(0,0,0,space);
        llContainer.addView(view);
    }

    public void setTitle(CharSequence title) {
        tvText.setText(title);
    }

    public void setTitle(int resource) {
        setTitle(getContext().getString(resource));
    }

    /**
     * Shows the right-hand menu and clears it before inflating, so repeated calls replace items
     * instead of adding to them. The fragment must be attached to an activity to supply its menu
     * inflater. Each item goes to the callback, which receives this view, or to the fragment's
     * onOptionsItemSelected when the callback is null.
     */
    public void inflateRightMenu(Fragment fragment, int menu, JViewMenuCallback callback) {
        amRight.setVisibility(VISIBLE);
        Menu menuAM = amRight.getMenu();
        menuAM.clear();
        fragment.getActivity().getMenuInflater().inflate(menu, menuAM);


        for (int i = 0; i < menuAM.size(); i++) {
            MenuItem item = menuAM.getItem(i);
            item.setOnMenuItemClickListener(menuItem -> {
                if (callback != null) {
                    callback.onClick(this, menuItem);
                    return true;
                } else {
                    return fragment.onOptionsItemSelected(menuItem);
                }
            });
        }
    }



    public void openFieldInputDialog() {
        FieldIconHelper.getInstance();

        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle(R.string.d_t_json_field);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View viewInflated = layoutInflater.inflate(R.layout.alertdialog_addjsonfield, null);
        dialogBuilder.setView(viewInflated);
    }

    /**
     * Asks for a new picklist value in a dialog. On valid input, the OK handler adds the value to
     * the spinner, selects it and appends it to the field's picklist.
     */
    public void addPicklistItem(JSpinner spinner, JField field) {

        JAlertDialogBuilder dialogBuilder = new JAlertDialogBuilder(getContext());
        dialogBuilder.setTitle(R.string.d_t_new_value);


        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View viewInflated = layoutInflater.inflate(R.layout.alertdialog_edittext, null);
        JEditText editText = viewInflated.findViewById(R.id.myEditText);
        editText.setInputType(field.getDataType());
        dialogBuilder.setView(viewInflated);

        dialogBuilder.setPositiveButton(R.string.b_ok, null);
        dialogBuilder.setNegativeButton(R.string.b_cancel, null);
        AlertDialog dialog = dialogBuilder.create();
        // Back presses and outside taps do not close the dialog, so OK and Cancel are the only
        // ways out. Cancel's null listener still dismisses the dialog by AlertDialog default.
        dialog.setCancelable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // custom click handler keeps the dialog open on invalid input
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String value = editText.getText().toString();
                        // Returning without dismissing keeps the dialog open for another try.
                        if (value.isEmpty()) {
                            JToast.showToast(R.string.t_enter_value,false);
                            return;
                        }
                        // Duplicates are checked against the adapter's full list with an exact,
                        // case-sensitive text match, so "oak" is accepted beside "Oak".
                        List<JSpinnerItem> listFull =  spinner.getAdapter().getFullList();
                        for (JSpinnerItem item : listFull) {
                            if (item.getText().equals(value)) {
                                JToast.showToast(R.string.t_value_exists_in_picklist,false);
                                return;
                            }
                        }

                        // Content stays null because picklist inputs are saved by item text.
                        JSpinnerItem item = new JSpinnerItem<>(value,null);
                        spinner.getAdapter().addItem(item);
                        spinner.setSelectedObject(item);


                        // The new value is also stored on the field as an object under the key
                        // "value", so it stays in the field's picklist beyond this spinner.
                        JSONObject json = new JSONObject();
                        JSONHelper.setString(json,"value",value);
                        field.getPicklist().put(json);



                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();


    }


    /**
     * Called after show changes but before the arrow and container visibility are updated, with
     * true on expand and false on collapse.
     */
    public interface JGroupViewExpandListener {
        public void onChange(JSONView view, boolean expanded);
    }
}
