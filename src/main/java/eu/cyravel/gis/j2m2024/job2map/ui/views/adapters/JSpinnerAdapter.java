/*
 * Backs a RecyclerView of JSpinnerItem rows for a spinner, drawing each row's text and optional
 * icon through a JSpinnerConfig and narrowing the rows with a text filter. Two lists are kept:
 * list is the caller's list and is what the rows show, while listFull is the adapter's own copy
 * that the filter reads from. Every add, move or remove touches both lists, then reruns the last
 * filter or refreshes. The filter exists only after bindSpinner, and a bound JSpinner receives the
 * clicked row's position. Static factories build adapters whose configs set the row text, icon and
 * matching for each kind of content.
 */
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JFunctionSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.FieldIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconizer;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.LayerIconHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unchecked casts come from the factories, which return raw JSpinnerAdapter and JSpinnerConfig
 * types, and from the raw List cast in publishResults.
 */
@SuppressWarnings("unchecked")
public class JSpinnerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    protected Context context;
    private final String title;
    /**
     * The caller's own list, not a copy: filtering clears and refills it in place, so the caller
     * sees it change.
     */
    protected List<JSpinnerItem<T>> list;
    /**
     * Source that every filter pass reads from, so rows hidden by the filter can come back when
     * the query changes.
     */
    protected List<JSpinnerItem<T>> listFull;
    /**
     * Starts as the empty string; performFiltering updates it, and the add, move, remove and
     * reload methods replay it so a new item obeys the current search.
     */
    private CharSequence lastFilter = "";
    private Filter filter;
    private final boolean searchable;
    /**
     * Stays null when the adapter is bound through the JFunctionSpinner overload, so row clicks
     * then do nothing.
     */
    private JSpinner spinner;
    /**
     * Fixed per adapter: true asks spinnerConfig for each row's drawable, false hides the icon
     * view.
     */
    protected boolean hasIcon;
    protected JSpinnerConfig<T> spinnerConfig;

    /**
     * The title is resolved through the application instance rather than the given context; the
     * config may be null, and onBindViewHolder then shows plain text.
     */
    public JSpinnerAdapter(Context context, int titleId, List<JSpinnerItem<T>> list, JSpinnerConfig<T> spinnerConfig, boolean showIcon, boolean searchable) {
        this.context = context;
        this.list = list;
        this.title = JApplication.instance.getString(titleId);
        this.hasIcon = showIcon;
        this.searchable = searchable;
        // Snapshot taken once here; later direct edits to the caller's list reach it only through
        // reloadList.
        this.listFull = new ArrayList<>(list);
        this.spinnerConfig = spinnerConfig;
    }

    /**
     * Same as the other constructor but uses the plain-text config, which matches on lowercase
     * text and gives no icon.
     */
    public JSpinnerAdapter(Context context, int titleId, List<JSpinnerItem<T>> list, boolean showIcon, boolean searchable) {
        this.context = context;
        this.list = list;
        this.title = JApplication.instance.getString(titleId);
        this.hasIcon = showIcon;
        this.searchable = searchable;
        this.listFull = new ArrayList<>(list);
        this.spinnerConfig = getSimpleListConfig();
    }

    /**
     * Call after changing the caller's list directly. The full list becomes a copy of whatever
     * list holds now, so rows hidden by the current filter are not in it afterwards. A searchable
     * adapter needs bindSpinner first, since that is where the filter is made.
     */
    public void reloadList(){
        this.listFull = new ArrayList<>(list);
        if(this.searchable){
            // Filtering writes its result back into list, so the rows are refreshed when the
            // filter publishes.
            this.filter.filter(lastFilter);
        }
        else{
            this.notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_spinner, parent, false);
        return new JSpinnerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position indexes the filtered list, not listFull.
        JSpinnerItem<T> item = this.getItem(position);
        JSpinnerViewHolder viewHolder = (JSpinnerViewHolder)holder;

        if(this.spinnerConfig != null){
            viewHolder.tv_text.setText(this.spinnerConfig.getText(item));
        }
        else{
            //just show text
            viewHolder.tv_text.setText(item.getText());
        }

        // With hasIcon true, spinnerConfig must be non-null or this line throws; a null drawable
        // just leaves the image view empty.
        if(this.hasIcon){
            Drawable icon = this.spinnerConfig.getDrawable(item);
            viewHolder.iv_icon.setImageDrawable(icon);
        }

        else{
            viewHolder.iv_icon.setVisibility(View.GONE);
        }

        // The position is captured when the row is bound and is passed as is to the spinner.
        viewHolder.itemView.setOnClickListener((v) -> {
            // Also false while spinner is null, so unbound adapters ignore clicks.
            if(this.spinner instanceof JSpinner){
                this.spinner.setSelectedPosition(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts only rows that pass the current filter.
        return list.size();
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    /**
     * Only bindSpinner builds the filter. Until then getFilter returns null.
     */
    private void createFilter(JSpinnerConfig<T> config){
        this.filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Android runs this part off the main thread, and it builds a new list instead of
                // touching the one being shown.
                List<JSpinnerItem<T>> filteredList = new ArrayList<>();
                // Stored before matching so later list edits can replay the same query.
                lastFilter = charSequence;

                for(JSpinnerItem<T> item : listFull){
                    // The query is lowercased once here; each config then lowercases the item
                    // side, so matching ignores case, e.g. "Roa" becomes "roa" and matches a row
                    // "Roads".
                    if(config.validate(item, charSequence.toString().toLowerCase())) filteredList.add(item);
                }

                //update results
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, and rewrites the caller's list in place so getItem and
                // getItemCount see the new rows at the same time as the notify.
                list.clear();
                list.addAll((List) results.values);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Throws for a position outside the currently filtered list.
     */
    public JSpinnerItem<T> getItem(int position){
        return this.list.get(position);
    }

    public void bindSpinner(JFunctionSpinner fspinner) {
        // A function spinner is no JSpinner, so row clicks select nothing; the filter is built as
        // for one.
        this.createFilter(this.spinnerConfig);
    }

    public void bindSpinner(JSpinner spinner) {
        this.spinner = spinner;
        // Must precede any searchable call to reloadList, moveItemToFirst or removeItem, which
        // call the filter without a null check.
        this.createFilter(this.spinnerConfig);
    }

    public JSpinnerConfig<T> getSpinnerConfig() {
        return this.spinnerConfig;
    }

    public T getContent(int position) {
        // Reads from the filtered list, so position counts shown rows only.
        return getItem(position).getContent();
    }

    public void addItem(JSpinnerItem<T> item){
        // Inserted at the top of both lists; the replayed filter then rebuilds list from listFull,
        // dropping the item again if it does not match.
        this.list.add(0, item);
        this.listFull.add(0, item);
        // Before bindSpinner neither branch runs, so nothing is redrawn until the filter exists.
        if(getFilter() != null){
            if(this.searchable) getFilter().filter(this.lastFilter);
            else this.notifyDataSetChanged();
        }
    }

    /**
     * Same as addItem but appends at the bottom of both lists.
     */
    public void addItemAtEnd(JSpinnerItem<T> item){
        this.list.add(item);
        this.listFull.add(item);
        if(getFilter() != null){
            if(this.searchable) getFilter().filter(this.lastFilter);
            else this.notifyDataSetChanged();
        }
    }

    public void moveItemToFirst(JSpinnerItem<T> item){
        // The item must be in the shown list; otherwise index is -1 and remove throws.
        int index = this.list.indexOf(item);

        this.list.indexOf(item);
        this.list.remove(index);
        this.list.add(0, item);

        // the filtered list may order items differently from the full list
        this.listFull.remove(item);
        // Moving it in listFull too keeps it first after the filter rebuilds list from listFull.
        this.listFull.add(0, item);

        // A searchable adapter needs bindSpinner first, since getFilter is null before it.
        if(this.searchable) getFilter().filter(this.lastFilter);
        else this.notifyDataSetChanged();
    }

    public void removeItem(JSpinnerItem<T> item){
        // Removal uses the item's equals, so the same item object is expected in both lists.
        this.list.remove(item);
        this.listFull.remove(item);
        if(this.searchable) getFilter().filter(this.lastFilter);
        else this.notifyDataSetChanged();
    }

    /**
     * Exact, case-sensitive match on the plain text, and only among rows that pass the current
     * filter.
     */
    public JSpinnerItem<T> getItemByName(String itemName){
        for(JSpinnerItem<T> item : this.list){
            if(item.getText().equals(itemName)) return item;
        }
        return null;
    }

    /**
     * Default config used by the constructor without a config: row and selected text are the item
     * text, no icon, and a case-insensitive substring match.
     */
    private static JSpinnerConfig getSimpleListConfig(){
        JSpinnerConfig config = new JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem item) {
                return item.getText();
            }

            @Override
            public boolean validate(JSpinnerItem item, String pattern) {
                // The pattern arrives lowercased from the filter, so only the item text needs
                // lowering; an empty pattern matches everything.
                return item.getText().toLowerCase().contains(pattern);
            }

            @Override
            public Drawable getDrawable(JSpinnerItem item) {
                return null;
            }
        };

        return config;
    }

    public Context getContext() {
        return context;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * Keeps only items that pass validate with an empty pattern, which for the substring configs
     * drops just items with canShowItem false, e.g. a hidden layer. It edits only list, so
     * listFull still holds them and a later filter run can bring them back unless that config
     * rejects them.
     */
    public void prepareFirstList() {
        // Both branches run the same pass; the searchable flag does not change the result.
        if(this.searchable && this.spinnerConfig != null){
            //return filtered results
            List<JSpinnerItem<T>> filteredList = new ArrayList<>();
            for(JSpinnerItem<T> item : this.list){
                if(this.spinnerConfig.validate(item, "")) filteredList.add(item);
            }
            this.list.clear();
            this.list.addAll(filteredList);
        }

        else if (this.spinnerConfig != null){
            List<JSpinnerItem<T>> filteredList = new ArrayList<>();
            for(JSpinnerItem<T> item : this.list){
                if(this.spinnerConfig.validate(item, "")) filteredList.add(item);
            }
            this.list.clear();
            this.list.addAll(filteredList);
        }
    }

    //region factory
    public static JSpinnerAdapter getProjectAdapter(Context context, List<JSpinnerItem<JProject>> list){
        // Project rows are searchable by text, carry no icon, and show the same styled text in the
        // row and as the selected text.
        JSpinnerConfig config = new JSpinnerConfig<JProject>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<JProject> item) {
                return getSpannedText(item);
            }

            @Override
            public CharSequence getText(JSpinnerItem<JProject> item) {
                return getSpannedText(item);
            }

            @Override
            public boolean validate(JSpinnerItem item, String query) {
                return item.getText().toLowerCase().contains(query);
            }

            private CharSequence getSpannedText(JSpinnerItem<JProject> item){
                // An item with no project is shown as its text only, bold in the accent colour.
                if(item.getContent() == null){
                    return new JSpanBuilder()
                            .appendWithSpace(item.getText(), JSpanBuilder.getColorSpan(R.color.colorAccent), JSpanBuilder.getBoldSpan())
                            .build();
                }

                // Needs at least two parts: the first is bold in the accent colour followed by a
                // space, the second is in the primary colour.
                String[] name = item.getContent().getSplittedName();
                JSpanBuilder jsb = new JSpanBuilder();

                jsb.appendWithSpace(name[0], JSpanBuilder.getColorSpan(R.color.colorAccent), JSpanBuilder.getBoldSpan());
                jsb.append(name[1], JSpanBuilder.getColorSpan(R.color.colorPrimary));

                return jsb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<JProject> item) {
                return null;
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_project, list, config, false, true);
    }

    public static JSpinnerAdapter<JRelation> getChildRelationAdapter(Context context, List<JSpinnerItem<JRelation>> list){
        ResourceHelper rs = ResourceHelper.getInstance();
        LayerIconHelper iconizer = LayerIconHelper.getInstance();

        // Relation rows are not searchable, and the icon comes from the child layer's type.
        JSpinnerConfig config = new JSpinnerConfig<JRelation>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<JRelation> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<JRelation> item) {
                JSpanBuilder jsb = new JSpanBuilder();
                JRelation relation = item.getContent();

                // Three lines: relation name in the primary colour, then the child layer's legend
                // name in brackets, then the parent field alias "on" the child field alias, the
                // last two in the small size.
                jsb.appendWithLineBreak(relation.getName(), new ForegroundColorSpan(rs.colorPrimary));
                jsb.appendWithLineBreak("(" + relation.getChildLayer().getLegendName() + ")", new AbsoluteSizeSpan(rs.dimenSmall));
                jsb.append(relation.getParentField().getFieldAlias() + " on " + relation.getChildField().getFieldAlias(), new AbsoluteSizeSpan(rs.dimenSmall));

                return jsb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<JRelation> item) {
                return iconizer.getDarawable(String.valueOf(item.getContent().getChildLayer().getLayerType()));
            }

            @Override
            public boolean validate(JSpinnerItem<JRelation> item, String query) {
                // Every relation passes, so prepareFirstList keeps them all.
                return true;
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_relation, list, config, true, false);
    }

    public static JSpinnerAdapter<JMapLayer> getMapLayerAdapter(Context context, List<JSpinnerItem<JMapLayer>> list, boolean isSearchable){
        ResourceHelper rs = ResourceHelper.getInstance();
        LayerIconHelper iconizer = LayerIconHelper.getInstance();

        // Layer rows match on the shown alias or the layer name, and the icon comes from the layer
        // type.
        JSpinnerConfig config = new JSpinnerConfig<JMapLayer>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<JMapLayer> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<JMapLayer> item) {
                JSpanBuilder jsb = new JSpanBuilder();
                String alias = item.getText();
                String name = item.getContent().getLayerName();

                // A layer whose type is "EMPTY" is shown as bare text with no styling.
                if("EMPTY".equals(item.getContent().getLayerType())){
                    return item.getText();
                }

                else if (name.equals(alias)){
                    // When the alias equals the layer name one coloured line is enough; otherwise
                    // the layer name goes under the alias in the small size.
                    jsb.append(alias, new ForegroundColorSpan(rs.colorPrimary));
                }

                else{
                    jsb.appendWithLineBreak(alias, new ForegroundColorSpan(rs.colorPrimary));
                    jsb.append(name, new AbsoluteSizeSpan(rs.dimenSmall));
                }

                return jsb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<JMapLayer> item) {
                return iconizer.getDarawable(String.valueOf(item.getContent().getLayerType()));
            }

            @Override
            public boolean validate(JSpinnerItem<JMapLayer> item, String query) {
                // Hidden layers fail for any query, including the empty one used by
                // prepareFirstList.
                if(!item.canShowItem()) return false;
                if(item.getText().toLowerCase().contains(query)) return true;
                return item.getContent().getLayerName().toLowerCase().contains(query);
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_layer, list, config, true, isSearchable);
    }

    public static JSpinnerAdapter<JField> getFieldListAdapter(Context context, List<JSpinnerItem<JField>> list, boolean isSearchable){
        ResourceHelper rs = ResourceHelper.getInstance();
        FieldIconHelper iconizer = FieldIconHelper.getInstance();

        // Field rows show the alias then the field name in grey small text in brackets, e.g.
        // "Street (str_name)", and match on either.
        JSpinnerConfig config = new JSpinnerConfig<JField>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<JField> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<JField> item) {
                JSpanBuilder jsb = new JSpanBuilder();
                jsb.appendWithSpace(item.getText());
                jsb.append("(" + item.getContent().getFieldName() + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return jsb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<JField> item) {
                // The icon is picked by the field's data type turned into a string.
                return iconizer.getDarawable(String.valueOf(item.getContent().getDataType()));
            }

            @Override
            public boolean validate(JSpinnerItem<JField> item, String query) {
                if(!item.canShowItem()) return false;
                if(item.getText().toLowerCase().contains(query)) return true;
                return item.getContent().getFieldName().toLowerCase().contains(query);
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_field, list, config, true, isSearchable);
    }

    public static JSpinnerAdapter<JLayerTreeElement> getLayerGroupAdapter(Context context, List<JSpinnerItem<JLayerTreeElement>> list){
        ResourceHelper.getInstance();
        // Uses the constructor with the plain-text config: no icon and no search.
        return new JSpinnerAdapter(context, R.string.sp_select_layer_group, list, false, false);
    }

    public static JSpinnerAdapter<String> getAuthenticationAdapter(Context context, List<JSpinnerItem<String>> list){
        ResourceHelper rs = ResourceHelper.getInstance();
        // Authentication rows are not searchable and carry no icon.
        JSpinnerConfig config = new JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item){
                // For this single content value the row shows only its text; any other content is
                // shown on a second line in grey small text.
                if(item.getContent().equals("j2mcfg1")) return item.getText();

                JSpanBuilder jsb = new JSpanBuilder();
                jsb.appendWithLineBreak(item.getText());
                jsb.append(item.getContent(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return jsb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String query) {
                return true;
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_authentication, list, config, false, false);
    }

    /**
     * The icon is looked up by the item's text in the given iconizer, and hidden items never
     * match.
     */
    public static JSpinnerAdapter getCategoryAdapter(Context context, List<JSpinnerItem<String>> list, JIconizer iconizer, int titleId, boolean searchable){
        JSpinnerConfig config = new JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return iconizer.getDarawable(item.getText());
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String query) {
                if(!item.canShowItem()) return false;
                return item.getText().toLowerCase().contains(query);
            }
        };
        return new JSpinnerAdapter(context, titleId, list, config, true, searchable);
    }

    public static JSpinnerAdapter getCategoryAdapter(Context context, List<JSpinnerItem<String>> list, JIconizer iconizer, int titleId){
        // Defaults to a searchable list.
        return getCategoryAdapter(context, list, iconizer, titleId,true);
    }

    public static JSpinnerAdapter getLevelAdapter(Context context, List<JSpinnerItem<Integer>> list, String langPrefix){
        // Level rows show the text with langPrefix in front, while the selected text is left
        // without it; all items pass and there is no search.
        JSpinnerConfig config = new JSpinnerConfig<Integer>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<Integer> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<Integer> item) {
                return langPrefix + item.getText();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<Integer> item) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem<Integer> item, String query) {
                return true;
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_level, list, config, false, false);
    }

    public static JSpinnerAdapter getUserAdapter(Context context, List<JSpinnerItem<String>> list){
        ResourceHelper rs = ResourceHelper.getInstance();

        // User rows are searchable by display name or by content, and carry no icon.
        JSpinnerConfig config = new JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) {
                String name = item.getText();
                String label = item.getContent();

                // Content is shown in brackets on a second line only when it differs from the
                // name, e.g. "Ann" and "ann01" give "Ann\n(ann01)".
                if(!name.equals(label)) label = name + "\n(" + label + ")";

                SpannableString spanName = new SpannableString(label);
                // Both spans start right after the name, so for "Ann\n(ann01)" they cover indices
                // 3 to 11; when name and content are equal, label is just the name and the spans
                // start and end at its length.
                spanName.setSpan(new ForegroundColorSpan(rs.colorPrimary), name.length(), label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanName.setSpan(new AbsoluteSizeSpan(rs.dimenSmall), name.length(), label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                return spanName;
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String query) {
                if(item.getText().toLowerCase().contains(query)) return true;
                return item.getContent().toLowerCase().contains(query);
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return null;
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_user, list, config, false, true);
    }

    /**
     * Looks in listFull, so it finds items hidden by the filter; each item's content must be
     * non-null, and the first equal content wins.
     */
    public JSpinnerItem<T> findItemByContent(T content) {
        for(JSpinnerItem<T> item : this.listFull){
            if(item.getContent().equals(content)) return item;
        }
        return null;
    }

    public List<JSpinnerItem<T>> getFullList() {
        // Returns the live list, so changes made to it alter what later filter runs can show.
        return this.listFull;
    }

    public static JSpinnerAdapter<JQuery> getLayerFilterAdapter(Context context, List<JSpinnerItem<JQuery>> list) {
        ResourceHelper rs = ResourceHelper.getInstance();
        // Filter rows show the query name with the query string below it in grey small text, in
        // the row and as the selected text; all pass and there is no search.
        JSpinnerConfig config = new JSpinnerConfig<JQuery>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<JQuery> item) {
                JQuery content = item.getContent();
                JSpanBuilder jsb = new JSpanBuilder();
                jsb.appendWithLineBreak(content.getName());
                jsb.append(content.getQueryString(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return jsb.build();
            }

            @Override
            public CharSequence getText(JSpinnerItem<JQuery> item) {
                JQuery content = item.getContent();
                JSpanBuilder jsb = new JSpanBuilder();
                jsb.appendWithLineBreak(content.getName());
                jsb.append(content.getQueryString(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return jsb.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<JQuery> item) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem<JQuery> item, String query) {
                return true;
            }
        };
        // The icon flag is on, but getDrawable returns null, so the icon view stays visible with
        // no image.
        return new JSpinnerAdapter(context, R.string.sp_select_filter, list, config, true, false);
    }

    public static JSpinnerAdapter<String> getPicklistAdapter(Context context, List<JSpinnerItem<String>> list) {
        ResourceHelper.getInstance();

        // Picklist rows match on the text only; like the filter adapter, the icon view is shown
        // with a null drawable.
        JSpinnerConfig config = new JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String query){
                return item.getText().toLowerCase().contains(query);
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return null;
            }
        };

        return new JSpinnerAdapter(context, R.string.sp_select_value, list, config, true, true);
    }

        public static JSpinnerAdapter<String> getValueMapAdapter(Context context, List<JSpinnerItem<String>> list){
        ResourceHelper rs = ResourceHelper.getInstance();

        // Value-map rows show the text with the content below it in grey small text, and match on
        // either.
        JSpinnerConfig config = new JSpinnerConfig<String>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> item) {
                return item.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<String> item) {
                JSpanBuilder jsb = new JSpanBuilder();
                jsb.appendWithLineBreak(item.getText());
                jsb.append(item.getContent(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return jsb.build();
            }

            @Override
            public boolean validate(JSpinnerItem<String> item, String query){
                if(item.getText().toLowerCase().contains(query)) return true;
                return item.getContent().toLowerCase().contains(query);
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> item) {
                return null;
            }
        };
        return new JSpinnerAdapter(context, R.string.sp_select_value, list, config, true, true);
    }
    //endregion

    private class JSpinnerViewHolder extends RecyclerView.ViewHolder {
        TextView tv_text;
        ImageView iv_icon;
        View itemView;

        public JSpinnerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.tv_text = itemView.findViewById(R.id.tv_text);
            this.iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }

    /**
     * Supplies the text, icon and match test for each item; validate receives a lowercase query
     * from the filter, or the empty string from prepareFirstList.
     */
    public interface JSpinnerConfig<T> {
        CharSequence getSelectedText(JSpinnerItem<T> item);

        CharSequence getText(JSpinnerItem<T> item);

        boolean validate(JSpinnerItem<T> item, String pattern);

        Drawable getDrawable(JSpinnerItem<T> item);
    }

}
