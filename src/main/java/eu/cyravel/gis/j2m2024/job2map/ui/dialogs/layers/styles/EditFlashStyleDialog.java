/*
 * Lets the user edit one of four project-wide styles (edit, flash, measure or print) held in the
 * ProjectSettingsModel shared with the parent fragment. The layer type from the arguments picks
 * which style onWorkspaceLoaded shows and which one onCustomBackPressed writes to. Both methods
 * use the same four-way choice, so any type other than EDIT, FLASH or MEASURE falls to the print
 * style. New values are set on the style object the model returns. Only the layer type is sent
 * back, under the result key EDITFLASH, before the dialog closes.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.models.settings.ProjectSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JColorView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

public class EditFlashStyleDialog extends JDialogFragment
{
    private JEditText et_size;
    private JEditText et_width;
    private JColorView myColorView;
    private JSpinner sp_duration;

    private String layerType;
    private ProjectSettingsModel model;
    private Bundle bundle;

    /**
     * Puts the layer type under the LAYERTYPE argument key, which onWorkspaceLoaded reads back.
     */
    public static EditFlashStyleDialog getDialog(String layerType)
    {
        Bundle b=new Bundle();
        b.putString("LAYERTYPE",layerType);
        EditFlashStyleDialog d=new EditFlashStyleDialog();
        d.setArguments(b);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_editflashstyle,container,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cancel)
        {
            dismiss();
            return true;
        }
        return(false);
    }


    @Override
    protected void initViews(View view) {
        et_size=view.findViewById(R.id.et_size);
        et_width=view.findViewById(R.id.et_width);
        myColorView=view.findViewById(R.id.colv_color);
        sp_duration=view.findViewById(R.id.sp_duration);
        // Adds the cancel action handled in onOptionsItemSelected; showHideActionMenu(true) at the
        // end of onWorkspaceLoaded shows the menu once the fields are filled.
        initActionMenu(R.menu.menu_single_cancel_white,false);
    }


    @Override
    protected void onWorkspaceLoaded() {
        // The layer type is read from the arguments once, and they are kept so that a recreated
        // dialog can read it again.
        if(layerType==null)
        {
        layerType=getArguments().getString("LAYERTYPE");
        }

        String title="";
        JStyle style=null;
        if(layerType.equals("EDIT"))
        {
            title=getString(R.string.d_st_edit_style);
            style=model.getEditStyle();
        }
        else if(layerType.equals("FLASH"))
        {
            title=getString(R.string.d_t_flash_style);
            style=model.getFlashStyle();
        }
        else if(layerType.equals("MEASURE"))
        {
            title=getString(R.string.d_t_meassure_style);
            style=model.getMeassureStyle();
        }
        else
        {
            title=getString(R.string.d_t_print_style);
            style=model.getPrintStyle();
        }
        // The toolbar gets the fixed edit-style string and the title chosen for this layer type.
        initToolbar(getString(R.string.d_t_edit_style),title);

        if(layerType.equals("MEASURE"))
        {
            // Measure styles only hide the size field. It is still filled below, so the check in
            // onCustomBackPressed finds the style's own size and writes it back unchanged.
            et_size.setVisibility(View.GONE);
        }
        // Decimal input lets values such as 2.5 be typed. Text like a lone point still fails
        // Float.valueOf and is caught on save.
        et_size.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et_width.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et_size.setText(String.valueOf(style.getSize()));
        et_width.setText(String.valueOf(style.getWidth()));
        myColorView.setColor(style.getColor());

        if(layerType.equals("FLASH"))
        {
            sp_duration.setVisibility(View.VISIBLE);
            // Only the flash style has a duration, so the spinner is shown and filled just in this
            // case.
            sp_duration.setAdapter(new JSpinnerAdapter<Integer>(getActivity(),R.string.sp_select_duration,model.getDurationList(),false,false));
            int duration=model.getDuration();
            // Selects the first list item whose Integer content, unboxed, equals the stored
            // duration. If nothing matches, no item is selected here.
            TAG:
            for(JSpinnerItem<Integer> item:model.getDurationList())
            {
                if(duration==item.getContent())
                {
                    sp_duration.setSelectedObject(item);
                    break TAG;
                }
            }
        }

        // Built here for the result that onCustomBackPressed sends, which relies on this method
        // having run first.
        bundle=new Bundle();
        bundle.putString("LAYERTYPE",layerType);

        showLoading(false);
        showHideActionMenu(true);
    }

    @Override
    protected void onCustomBackPressed() {
        // Returns without saving while the loading flag is set.
        if(loading){return;}

        String sSize=et_size.getString();
        if(sSize.isEmpty())
        {
            JToast.showToast(R.string.t_enter_size,false);
            return;
        }

        String sWidth=et_width.getString();
        if(sWidth.isEmpty())
        {
            JToast.showToast(R.string.t_enter_width,false);
            return;
        }

        float size,width;
        // Each parse failure shows the toast for its field and returns, so the dialog stays open
        // and the style is left untouched.
        try{size=Float.valueOf(sSize);}
        catch(NumberFormatException e){JToast.showToast(R.string.t_enter_size,false);return;}
        try{width=Float.valueOf(sWidth);}
        catch(NumberFormatException e){JToast.showToast(R.string.t_enter_width,false);return;}

        // Same choice as in onWorkspaceLoaded, so the values land on the style that was shown.
        JStyle style=null;
        if(layerType.equals("EDIT")){style=model.getEditStyle();}
        else if(layerType.equals("FLASH")){style=model.getFlashStyle();}
        else if(layerType.equals("MEASURE")){style=model.getMeassureStyle();}
        else{style=model.getPrintStyle();}

        int newcolor=myColorView.getColor();
        style.setColor(newcolor);
        style.setSize(size);
        style.setWidth(width);

        // A flash style stores the chosen duration and uses its line color, fully as is, for the
        // fill.
        if(layerType.equals("FLASH")) {
            model.setDuration((Integer) sp_duration.getSelectedItem().getContent());
            style.setFillColor(newcolor);
        }
        else
        {
            // Other styles get the line color with alpha 55 of 255 as fill. For example, opaque
            // red 0xFFFF0000 becomes 0x37FF0000.
            int fillcolor= ColorUtils.setAlphaComponent(newcolor,55);
            style.setFillColor(fillcolor);
        }

        fragmentManager.setFragmentResult("EDITFLASH",bundle);
        dismiss();
    }

    @Override
    protected void createModel()
    {
        // Scoped to the parent fragment, so this dialog and its parent get the same
        // ProjectSettingsModel instance from the provider.
        Fragment parent=getParentFragment();
        model=new ViewModelProvider(parent).get(ProjectSettingsModel.class);
    }

    @Override
    protected void clearViews() {

    }

}
