package eu.cyravel.gis.j2m2024.job2map.ui.views.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemCheckedListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconizer;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.LayerIconHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an adapter designed to display a list of items that can be
 * checked and
 * filtered, to use in a JCheckboxSpinner.
 *
 * @param <T> The generic type of the items in the list.
 */
public class JCheckedSpinnerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Both lists hold the same item instances, so a selection change made through one is visible
     * through the other.
     */
    protected List<JCheckedSpinnerItem<T>> list; // The list of items
    protected List<JCheckedSpinnerItem<T>> listFull; // The full list of items (before filtering)
    protected Context context; // The context in which the adapter is used
    private final String title; // The title of the list
    protected boolean hasIcon; // Indicates whether the items have an icon
    protected JCheckedSpinnerConfig<T> spinnerConfig; // The configuration of the spinner
    private Filter filter; // The filter applied to the list
    private JCheckboxSpinner spinner; // The spinner object
    private final boolean searchable; // Indicates whether the list can be searched
    /**
     * This starts empty, so reapplying the filter before any search uses an empty constraint.
     */
    private CharSequence lastFilter = ""; // The last applied filter
    private JOnItemCheckedListener<T> onItemCheckedListener; // The listener called when an item is checked or unchecked

    /**
     * @param context       Context in which the adapter is used
     * @param titleId       Resource id of the title of the list
     * @param list          The list of items to display
     * @param spinnerConfig The configuration of the spinner
     * @param searchable    Indicates whether the list can be searched
     * @param hasIcon       Indicates whether the items have an icon
     */
    public JCheckedSpinnerAdapter(Context context, int titleId, List<JCheckedSpinnerItem<T>> list, JCheckedSpinnerConfig<T> spinnerConfig, boolean hasIcon, boolean searchable) {
        this.context = context;
        // The caller's list is kept by reference and is cleared and refilled by filtering, so the
        // caller sees its own list shrink to the current matches. listFull is a separate copy that
        // keeps every item.
        this.list = list;
        this.title = JApplication.instance.getString(titleId);
        this.hasIcon = hasIcon;
        this.searchable = searchable;
        listFull = new ArrayList<>(list);

        this.spinnerConfig = spinnerConfig;
    }

    /**
     * Constructor of the JCheckedSpinnerAdapter class.
     * This constructor is used when the spinner configuration is not provided.
     *
     * @param context    Context in which the adapter is used
     * @param titleId    Resource id of the title of the list
     * @param list       The list of items to display
     * @param hasIcon    Indicates whether the items have an icon
     * @param searchable Indicates whether the list can be searched
     */
    public JCheckedSpinnerAdapter(Context context, int titleId, List<JCheckedSpinnerItem<T>> list, boolean hasIcon, boolean searchable) {
        this.context = context;
        this.list = list;
        this.title = JApplication.instance.getString(titleId);
        this.hasIcon = hasIcon;
        this.searchable = searchable;
        listFull = new ArrayList<>(list);

        // The default config reads only the item text, so it works for any T. It is typed String
        // and returned raw.
        this.spinnerConfig = getSimpleListConfig();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new JCheckedSpinnerViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_checked_spinner, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JCheckedSpinnerItem<T> item = getItem(position);
        JCheckedSpinnerViewHolder jHolder = (JCheckedSpinnerViewHolder) holder;

        // Configure the item view
        if (spinnerConfig != null) {
            jHolder.tv_text.setText(spinnerConfig.getText(item));
        } else {
            jHolder.tv_text.setText(item.getText());
        }

        // If the item has an icon, display it, otherwise hide the icon view
        if (hasIcon) {
            // With hasIcon true, spinnerConfig must not be null, because its drawable is read
            // without a check.
            jHolder.iv_icon.setImageDrawable(spinnerConfig.getDrawable(item));
        } else {
            // Visibility is never set back to VISIBLE here. Because hasIcon is fixed per adapter,
            // all rows share the same state.
            jHolder.iv_icon.setVisibility(View.GONE);
        }

        // Configure the checkbox of the item
        jHolder.cb_selected.setOnCheckedChangeListener(null);
        // The listener was cleared just above so that setting the state of a recycled checkbox
        // does not fire the listener of the item it showed before, which would flip that item's
        // selection.
        jHolder.cb_selected.setChecked(item.isSelected());
        // The listener captures this item and its position in the filtered list at bind time. The
        // position passed to the listener is an index into list, not into listFull.
        jHolder.cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                if (onItemCheckedListener != null) {
                    onItemCheckedListener.onItemChecked(spinner, position, item, isChecked);
                }
            }
        });
        // Configure whether the checkbox of the item is enabled
        jHolder.cb_selected.setEnabled(item.isEnabled());
    }

    /**
     * Sets the listener called when an item is checked or unchecked
     *
     * @param listener The listener called when an item is checked or unchecked
     */
    public void setOnItemCheckChangeListener(JOnItemCheckedListener<T> listener) {
        this.onItemCheckedListener = listener;
    }

    @Override
    public int getItemCount() {
        // This counts only the items that pass the current filter.
        return list.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is null until bindSpinner has run. addItem and removeItem on a searchable
        // adapter depend on it existing.
        return filter;
    }

    /**
     * Create a filter for the list based on the provided configuration.
     * The filter will filter the list of items based on the text of the items,
     * according to the filter validation logic provided in the configuration.
     *
     * @param spinnerConfig The configuration of the spinner, which contains the
     *                      filter validation logic.
     */
    private void createFilter(JCheckedSpinnerConfig<T> spinnerConfig) {
        filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<JCheckedSpinnerItem<T>> filteredList = new ArrayList<>();
                // This is stored so that addItem and removeItem can reapply the same search after
                // the full list changes.
                lastFilter = constraint;

                // Iterate over the list of items (to filter) and add the items to the filtered list
                // if they meet the filter validation logic specified in the spinnerConfig
                for (JCheckedSpinnerItem<T> item_i : listFull) {
                    // The constraint is passed on lowercased, so configs that lowercase the item
                    // text match any case: "Road" matches "ro" and "Ro". A null constraint would
                    // throw here.
                    if (spinnerConfig.validate(item_i, constraint.toString().toLowerCase())) {
                        filteredList.add(item_i);
                    }
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is refilled in place rather than replaced, so the caller's list object
                // and the one returned by getList stay the same instance and show the filtered
                // content.
                list.clear();
                list.addAll((List<JCheckedSpinnerItem<T>>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Toggles the selection state of all items in the list, 
     * or only the visible items if onlyCurrentList is true.
     * 
     * @param checked indicates the selection state
     * @param onlyCurrentList indicates whether only the visible items should be toggled
     */
    public void selectAll(boolean checked, boolean onlyCurrentList) {
        // Only the visible (filtered) items change here. Disabled items keep their state in both
        // branches.
        if (onlyCurrentList) {
            for (JCheckedSpinnerItem<T> item : list) {
                if (item.isEnabled()) {
                    item.setSelected(checked);
                }
            }
        } else {
            // This also covers items hidden by the current search.
            for (JCheckedSpinnerItem<T> item : listFull) {
                if (item.isEnabled()) {
                    item.setSelected(checked);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the item at the specified position in the list.
     * 
     * @param position The position of the item to return.
     * @return The item at the specified position.
     */
    public JCheckedSpinnerItem<T> getItem(int position) {
        // The position indexes the filtered list, so it can differ from the item's place in
        // listFull.
        return list.get(position);
    }

    /**
     * Binds the provided JCheckboxSpinner to this adapter and configures the
     * filter for it.
     * This method is responsible for linking the adapter with the spinner and
     * setting up the filtering functionality.
     *
     * @param spinner The JCheckboxSpinner to be bound to this adapter.
     */
    public void bindSpinner(JCheckboxSpinner spinner) {
        this.spinner = spinner;
        // The filter captures the config held at this moment. The spinner set above is what the
        // check listener receives, and it stays null until this call.
        createFilter(spinnerConfig);
    }

    /**
     * Returns the configuration of the adapter.
     *
     * @return The configuration of the spinner.
     */
    public JCheckedSpinnerConfig<T> getCheckedSpinnerConfig() {
        return spinnerConfig;
    }

    /**
     * Returns the content of the JCheckedSpinnerItem at the specified position in the list.
     * This method is useful when you only need the raw content of the item and not the entire item itself.
     *
     * @param position The position of the item in the list of which you want to retrieve the content.
     * @return The content of the JCheckedSpinnerItem at the specified position.
     */
    public T getContent(int position) {
        return getItem(position).getContent();
    }

    /**
     * Adds a new item to the list of items, and to the full list of items.
     * If the list is searchable, then the filter is reapplied.
     *
     * @param item The item to add to the list.
     */
    public void addItem(JCheckedSpinnerItem<T> item) {
        // New items go to the top of both lists. When searchable, the list is rebuilt from
        // listFull with lastFilter, so a new item that does not match the current search is not
        // shown.
        list.add(0, item);
        listFull.add(0, item);
        if(searchable) {
            getFilter().filter(lastFilter);
        } else {
            notifyDataSetChanged();
        }
    }

    public void removeItem(JCheckedSpinnerItem<T> item) {
        // Removal uses equals and drops only the first matching entry from each list.
        list.remove(item);
        listFull.remove(item);
        if(searchable) {
            getFilter().filter(lastFilter);
        } else {
            notifyDataSetChanged();
        }
    }

    public List<JCheckedSpinnerItem<T>> getList() {
        return list;
    }

    public List<JCheckedSpinnerItem<T>> getListFull() {
        return listFull;
    }

    private static JCheckedSpinnerConfig getSimpleListConfig() {
        return new JCheckedSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JCheckedSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<String> item, String constraint) {
                return item.getText().toLowerCase().contains(constraint);
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<String> item_i) {
                return null;
            }
        };
    }

    /**
     * Retrieves the context associated with this adapter.
     * The context is typically used for resource access,
     * such as retrieving resources like strings, drawables,
     * or colors.
     *
     * @return The Context object used by the adapter.
     */
    public Context getContext() {
        return context;
    }

    public CharSequence getTitle() {
        return title;
    }

    public boolean isSearchable() {
        return searchable;
    }

    // Prepare the first list by filtering the list based on
    // the configuration of the spinner, and setting the new list
    // to the list of items.
    // If the list is not searchable, or the spinner configuration
    // is null, this method does nothing.
    public void prepareFirstList() {
        // Validating with an empty constraint keeps every item whose validate accepts "", and
        // String.contains("") is always true. Only list is trimmed; listFull still holds every
        // item.
        if(searchable && spinnerConfig != null) {
            List<JCheckedSpinnerItem<T>> list_i = new ArrayList<>();
            for (JCheckedSpinnerItem<T> item : list) {
                if (spinnerConfig.validate(item, "")) {
                    list_i.add(item);
                }
            }
            list.clear();
            list.addAll(list_i);
        }
    }


    /**
     * This class represents the view of an item in the JCheckboxSpinner.
     * It inherits from RecyclerView.ViewHolder, and it is used to display
     * an item in the list of items.
     * <p>
     * The view is inflated from the layout R.layout.item_checked_spinner.
     * The view contains three components: a text view, an image view, and a
     * check box.
     * The text view displays the text of the item, the image view displays
     * the icon of the item (if there is one), and the check box is used to
     * select or deselect the item.
     */
    private class JCheckedSpinnerViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView tv_text;
        ImageView iv_icon;
        CheckBox cb_selected;

        /**
         * Constructor of JCheckedSpinnerViewHolder.
         * Initializes the view components of the item view by finding them from the
         * layout of the view.
         * The components are:
         * - itemView: the root view of the item view
         * - tv_text: the text view that displays the text of the item
         * - iv_icon: the image view that displays the icon of the item
         * - cb_selected: the check box that is used to select or deselect the item
         *
         * @param itemView the root view of the item view
         */
        public JCheckedSpinnerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            tv_text = itemView.findViewById(R.id.tv_text);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            cb_selected = itemView.findViewById(R.id.cb_selected);
        }
    }

    /**
     * The configuration for a JCheckboxSpinner.
     * <p>
     * T is the type of the data contained in the JCheckedSpinnerItem.
     * <p>
     * The configuration consists of four methods:
     * <p>
     * - getText: returns the text displayed in the item view.
     * - getSelectedText: returns the text displayed when the item is selected.
     * - getDrawable: returns the drawable displayed in the item view, if hasIcon is true.
     * - validate: returns true if the item matches the constraint, false otherwise.
     * <p>
     * The configuration is used to customize the look and behavior of the
     * JCheckboxSpinner.
     *
     * @param <T> the type of the data contained in the JCheckedSpinnerItem
     */
    public interface JCheckedSpinnerConfig<T> {
        CharSequence getText(JCheckedSpinnerItem<T> item);

        CharSequence getSelectedText(JCheckedSpinnerItem<T> item);

        boolean validate(JCheckedSpinnerItem<T> item, String constraint);

        Drawable getDrawable(JCheckedSpinnerItem<T> item_i);
    }

    /*====================== CONFIGS ===========================*/

    public static JCheckedSpinnerAdapter getPriorityAdapter(Context context, List<JCheckedSpinnerItem<String>> list, JIconizer iconizer, int titleId, boolean searchable) {
        ResourceHelper resources = ResourceHelper.getInstance();
        JCheckedSpinnerConfig<String> config = new JCheckedSpinnerConfig<String>() {
            @Override
            public CharSequence getText(JCheckedSpinnerItem<String> item_i) {
                JSpanBuilder jSpanBuilder = new JSpanBuilder();
                // The content is shown first, followed by the text in parentheses in small grey
                // type. The icon and the search both use the text, not the content.
                jSpanBuilder.appendWithSpace(item_i.getContent())
                        .append("(" + item_i.getText() + ")", new ForegroundColorSpan(resources.colorGray), new AbsoluteSizeSpan(resources.dimenSmall));
                return jSpanBuilder.build();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<String> item_i) {
                return item_i.getContent();
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<String> item_i) {
                return iconizer.getDarawable(item_i.getText());
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<String> item, String constraint) {
                // The search matches the text, not the content that is displayed first.
                return item.getText().toLowerCase().contains(constraint);
            }

        };

        return new JCheckedSpinnerAdapter(context, titleId, list, config, true, searchable);
    }

    public static JCheckedSpinnerAdapter getCategoryAdapter(final Context context, List<JCheckedSpinnerItem<String>> list, JIconizer iconizer, int titleId, boolean searchable) {
        JCheckedSpinnerConfig<String> config = new JCheckedSpinnerConfig<String>() {
            @Override
            public CharSequence getText(JCheckedSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<String> item_i) {
                return iconizer.getDarawable(item_i.getText());
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<String> item, String constraint) {
                return item.getText().toLowerCase().contains(constraint);
            }

        };

        return new JCheckedSpinnerAdapter(context, titleId, list, config, true, searchable);
    }

    /**
     * This overload makes the category list searchable by default.
     */
    public static JCheckedSpinnerAdapter getCategoryAdapter(Context context, List<JCheckedSpinnerItem<String>> list, JIconizer iconizer, int titleId) {
        return getCategoryAdapter(context, list, iconizer, titleId, true);
    }

    public static JCheckedSpinnerAdapter getLevelAdapter(final Context context, List<JCheckedSpinnerItem<String>> list, final String prefix) {
        JCheckedSpinnerConfig<String> config = new JCheckedSpinnerConfig<String>() {
            @Override
            public CharSequence getText(JCheckedSpinnerItem<String> item) {
                // The prefix appears only in the list rows. The selected text shows the bare item
                // text.
                return prefix + item.getText();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<String> item_i) {
                return item_i.getText();
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<String> item_i) {
                return null;
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<String> item_i, String constraint) {
                // No item ever matches, but the adapter is built with searchable false, so the
                // filter is never reapplied and prepareFirstList leaves the list untouched.
                return false;
            }

        };

        return new JCheckedSpinnerAdapter(context, R.string.sp_select_levels, list, config, false, false);
    }

    public static JCheckedSpinnerAdapter getUserAdapter(Context context, List<JCheckedSpinnerItem<String>> list) {
        ResourceHelper resources = ResourceHelper.getInstance();
        JCheckedSpinnerConfig<String> config = new JCheckedSpinnerConfig<String>() {

            @Override
            public boolean validate(JCheckedSpinnerItem<String> item, String constraint) {
                // Users match on either the name or the id. Only the item side is lowercased.
                if (item.getText().toLowerCase().contains(constraint)) {
                    return true;
                }

                return item.getContent().toLowerCase().contains(constraint);
            }

            @Override
            public CharSequence getText(JCheckedSpinnerItem<String> item) {
                String userName = item.getText();
                String userId = item.getContent();

                // When the name and id match, only the name is shown, and the spans below cover an
                // empty range. With name "ab" and id "x1" the text is "ab\n(x1)", length 7, and
                // the spans run from 2 to 7, colouring and shrinking "\n(x1)".
                if (!userName.equals(userId)) {
                    userId = userName + "\n(" + userId + ")";
                }

                SpannableString spannableString = new SpannableString(userId);
                spannableString.setSpan(new ForegroundColorSpan(resources.colorPrimary), userName.length(), userId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(resources.dimenSmall), userName.length(), userId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return spannableString;
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<String> item_i) {
                return null;
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<String> item_i) {
                return item_i.getText();
            }
        };

        return new JCheckedSpinnerAdapter(context, R.string.sp_select_users, list, config, false, true);
    }

    public static JCheckedSpinnerAdapter getSimpleAdapter(Context context, List<JCheckedSpinnerItem<String>> list, int titleId, boolean searchable) {
        JCheckedSpinnerConfig<String> config = new JCheckedSpinnerConfig<String>() {
            @Override
            public CharSequence getText(JCheckedSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<String> item_i) {
                return item_i.getText();
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<String> item, String constraint) {
                return item.getText().toLowerCase().contains(constraint);
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<String> item_i) {
                return null;
            }

        };

        return new JCheckedSpinnerAdapter(context, titleId, list, config, false, searchable);
    }

    public static JCheckedSpinnerAdapter<JField> getFieldListAdapter(Context context, List<JCheckedSpinnerItem<JField>> list, boolean searchable) {
        ResourceHelper resources = ResourceHelper.getInstance();
        FieldIconHelper iconHelper = FieldIconHelper.getInstance();
        JCheckedSpinnerConfig<JField> config = new JCheckedSpinnerConfig<JField>() {
            @Override
            public CharSequence getText(JCheckedSpinnerItem<JField> item) {
                JSpanBuilder jSpanBuilder = new JSpanBuilder();
                jSpanBuilder.appendWithSpace(item.getText());
                jSpanBuilder.append("(" + item.getContent().getFieldName() + ")", new ForegroundColorSpan(resources.colorGray), new AbsoluteSizeSpan(resources.dimenSmall));
                return jSpanBuilder.build();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<JField> item_i) {
                return item_i.getText();
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<JField> item_i, String constraint) {
                // It checks the visible text first, then the field name.
                if (item_i.getText().toLowerCase().contains(constraint)) return true;
                return item_i.getContent().getFieldName().toLowerCase().contains(constraint);
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<JField> item_i) {
                // The icon is looked up by the data type turned into a string.
                return iconHelper.getDarawable(String.valueOf(item_i.getContent().getDataType()));
            }

        };

        return new JCheckedSpinnerAdapter<JField>(context, R.string.sp_select_fields, list, config, true, searchable);
    }

    public static JCheckedSpinnerAdapter<JRelation> getRelationListAdapter(Context context, List<JCheckedSpinnerItem<JRelation>> list, boolean searchable) {
        ResourceHelper resources = ResourceHelper.getInstance();
        LayerIconHelper iconHelper = LayerIconHelper.getInstance();
        JCheckedSpinnerConfig<JRelation> config = new JCheckedSpinnerConfig<JRelation>() {
            @Override
            public CharSequence getText(JCheckedSpinnerItem<JRelation> item) {
                JSpanBuilder jSpanBuilder = new JSpanBuilder();
                JRelation relation = item.getContent();
                // This produces three lines: the relation name in the primary colour, the child
                // layer's legend name, and the parent and child field aliases.
                jSpanBuilder.appendWithLineBreak(relation.getName(), new ForegroundColorSpan(resources.colorPrimary));
                jSpanBuilder.appendWithLineBreak("(" + relation.getChildLayer().getLegendName() + ")", new AbsoluteSizeSpan(resources.dimenSmall));
                jSpanBuilder.append(relation.getParentField().getFieldAlias() + " on " + relation.getChildField().getFieldAlias(), new AbsoluteSizeSpan(resources.dimenSmall));
                return jSpanBuilder.build();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<JRelation> item_i) {
                return item_i.getText();
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<JRelation> item_i, String constraint) {
                // Every relation matches. This adapter is built with searchable false in any case.
                return true;
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<JRelation> item_i) {
                // The icon is chosen by the child layer's type turned into a string.
                return iconHelper.getDarawable(String.valueOf(item_i.getContent().getChildLayer().getLayerType()));
            }

        };

        return new JCheckedSpinnerAdapter<>(context, R.string.sp_select_relation, list, config, true, false);
    }

}
