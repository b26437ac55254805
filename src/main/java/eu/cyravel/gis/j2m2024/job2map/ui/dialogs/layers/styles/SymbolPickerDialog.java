/*
 * Lets the user pick a symbol image from the app's assets and hands its asset path back to the
 * caller through the fragment manager. Once the workspace loads, the subfolders of "j2m_symbols"
 * fill a category spinner, and picking a category lists that folder's files in a five-column grid.
 * getSymbolList stores the folder prefix in lastSymbolPath, and the grid adapter adds each file
 * name to that prefix, both to load the thumbnail and to build the result. So an adapter must be
 * created right after the list call for the same category. A tap posts the path as "PATH" in
 * result "SYMBOL" and dismisses the dialog.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SymbolPickerDialog extends JDialogFragment{

    public static String name ="SymbolPickerDialog";

    private JSpinner sp_category;
    private List<JSpinnerItem<String>>categoryList;
    private RecyclerView recyclerView;
    /**
     * getSymbolList overwrites this before any adapter reads it; once set it ends with a slash, so
     * file names can be appended directly.
     */
    private String lastSymbolPath="j2m_symbols/symbols";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_symbolpicker, container, false);
    }

    @Override
    protected void clearViews() {
        sp_category=null;
        recyclerView=null;
    }

    @Override
    protected void initViews(View view) {
        sp_category=view.findViewById(R.id.sp_category);

        recyclerView=view.findViewById(R.id.recyclerView);
        // Five symbols per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),5));
        recyclerView.hasFixedSize();
        initToolbar(R.string.d_t_select_symbol);
    }

    @Override
    protected void onWorkspaceLoaded() {
        showLoading(false);

        //category list
        String[] symbolsCategories=new String[0];
        try {
            symbolsCategories= JApplication.instance.getAssets().list("j2m_symbols");
        } catch (IOException e) {
            e.printStackTrace();
        }

        categoryList=new ArrayList<>();

        for (String category:symbolsCategories){
            // Display text is the folder name with its first letter capitalised, e.g. "arrows"
            // becomes "Arrows", while the content keeps the raw folder name needed for the asset
            // path.
            categoryList.add(new JSpinnerItem<>(StringUtils.capitalize(category),category));
        }

        //spinner
        JSpinnerAdapter<String> categoryAdapter=new JSpinnerAdapter<>(getContext(), R.string.sp_select_symbol, categoryList,false,false);
        sp_category.setAdapter(categoryAdapter);

        sp_category.setOnItemSelectListener(new JOnItemSelectListener<String>() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem<String> selectedItem) {
                // The argument is evaluated before the adapter is built, so lastSymbolPath already
                // points at the newly selected folder when the adapter binds rows.
                MySymbolAdapter symbolAdapter=new MySymbolAdapter(getSymbolList((String) sp_category.getSelectedItem().getContent()));
                recyclerView.setAdapter(symbolAdapter);
            }
        });

        sp_category.setSelectedObject(categoryList.get(0));

        //symbol list
        MySymbolAdapter symbolAdapter=new MySymbolAdapter(getSymbolList((String) sp_category.getSelectedItem().getContent()));
        recyclerView.setAdapter(symbolAdapter);
    }

    /**
     * Returns the file names directly inside j2m_symbols/<category>, or an empty list if listing
     * throws. It also sets lastSymbolPath; e.g. category "arrows" gives "j2m_symbols/arrows/", so
     * file "a.png" resolves to "j2m_symbols/arrows/a.png".
     */
    private List<String> getSymbolList(String category){

        List<String>symbols=new ArrayList<>();

        try {

            //keep the folder path to build the result path
            lastSymbolPath="j2m_symbols/"+category+"/";
            symbols= Arrays.asList(JApplication.instance.getAssets().list("j2m_symbols/" +category));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return symbols;
    }

    /**
     * Reads the shared lastSymbolPath at bind time and at click time, so every path it builds uses
     * the folder of the most recent getSymbolList call.
     */
    private class MySymbolAdapter extends RecyclerView.Adapter<MySymbolViewHolder>{
        List<String>symbols;

        private MySymbolAdapter(List<String> symbols) {
            this.symbols=symbols;
        }

        @NonNull
        @Override
        public MySymbolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MySymbolViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_symbol,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull MySymbolViewHolder holder, int position) {
            holder.imageView.setImageDrawable(JIconHelper.getDrawableFromAssets(lastSymbolPath+symbols.get(position)));

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Fragment result to bring the path back
                    Bundle bundle=new Bundle();
                    // Same full asset path that was used to load the thumbnail, so the caller can
                    // load the same image.
                    bundle.putString("PATH",lastSymbolPath+symbols.get(position));
                    fragmentManager.setFragmentResult("SYMBOL",bundle);
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return symbols.size();
        }
    }

    /**
     * The card is the click target and the image shows the symbol.
     */
    private class MySymbolViewHolder extends RecyclerView.ViewHolder{

        CardView cardView;
        ImageView imageView;

        public MySymbolViewHolder(View itemView){
            super(itemView);
            cardView=itemView.findViewById(R.id.cardView);
            imageView=itemView.findViewById(R.id.imageView);
        }

    }

}
