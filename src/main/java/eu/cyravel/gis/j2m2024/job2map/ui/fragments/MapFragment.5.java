package eu.cyravel.gis.j2m2024.job2map.ui.fragments;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.carto.datasources.TileDataSource;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.VectorElementEventListener;
import com.carto.ui.MapView;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JWmsTileDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos.VideoEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.JVideoFileProvider;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import java.util.List;


public class MapFragment extends JFragment implements OnJComponentListener {

    /**
     * The no-argument Handler posts to the looper of the thread that built the fragment, so
     * AutoRotator runs on that thread.
     */
    private final Handler          handler      = new Handler();


    private ExtendedFloatingActionButton bt_rotate;

    /**
     * True only between a long press on bt_rotate and its release.
     */
    private boolean imageRotating = false;

    /**
     * While imageRotating stays true, each run turns the marker by 1 and queues a fresh runner 10
     * ms later, so about 100 steps a second. The chain ends at the first run after the flag is
     * cleared.
     */
    private class AutoRotator implements Runnable {
        @Override
        public void run() {
            if (imageRotating) {
                mapModel.getEditElement().rotateMarker(1);
                handler.postDelayed(new AutoRotator(), 10);
            }
        }
    }


    // MapView is fundamental view for BaseMap SDK
    private MapView mapView;
    private Toolbar editToolbar;
    private ActionMenuView editActionMenu;
    private AlertDialog wmsLayerDialog;
    private AlertDialog selectLayerDialog;

    private ActivityResultLauncher imagePickResultLauncher;
    private ActivityResultLauncher openCameraLauncher;
    private ActivityResultLauncher imageResultLauncher;

    private ActivityResultLauncher videoResultLauncher;



    private MapModel mapModel;

    private class JVectorElementSelectListener extends VectorElementEventListener {
        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
            // Clicking an edit-layer element selects it. Returning true marks the click as
            // handled.
            mapModel.getEditLayer().setSelectedVectorElement(clickInfo.getVectorElement());
            return true;
        }
    }


    /**
     * Lets the user pick the WMS style of a layer; cancel restores the previous style.
     * @param jMapLayer layer whose style is changed
     * @param layerTreeDialog layer tree dialog shown again when closing, may be null
     */
    public void openWmsStyleDialog(JMapLayer jMapLayer, LayerTreeDialog layerTreeDialog) {
        ResourceHelper rs = ResourceHelper.getInstance();
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(jMapLayer.getLegendName());
        // Captured before any change so that Cancel can restore it.
        String currentStyle = jMapLayer.getWmsStyle();
        float currentOpacity = jMapLayer.getOpacity();
        LayoutInflater layoutInflater = getLayoutInflater();
        View contentView = layoutInflater.inflate(R.layout.alertdialog_wmsstyle, null);
        JSpinner sp_style = contentView.findViewById(R.id.sp_style);
        List<JSpinnerItem<String>> items = jMapLayer.getWmsStyleList();
        sp_style.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_style,
                items, new JSpinnerAdapter.JSpinnerConfig<String>() {
            @Override
            public CharSequence getText(JSpinnerItem<String> element) {
                JSpanBuilder builder = new JSpanBuilder();
                builder.appendWithLineBreak(element.getText());
                String text = element.getContent();
                builder.append(text, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
                return builder.build();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<String> element) {
                return element.getText();
            }

            @Override
            public boolean validate(JSpinnerItem<String> element, String filter) {
                return true;
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<String> element) {
                return null;
            }
        }, false, false));
        // The first style is the default when the layer's current style is not in the list. This
        // needs at least one style, because get(0) throws on an empty list.
        sp_style.setSelectedObject(items.get(0));

        for (JSpinnerItem<String> style : items) {
            String s = style.getContent();
            // Only the first matching style is selected. If currentStyle is null, nothing matches
            // and the first item stays selected.
            if (s.equals(currentStyle)) {
                sp_style.setSelectedObject(style);
                break;
            }
        }

        // Each selection takes effect on the map at once. The new style is stored, the WMS source
        // is told, and the cached tiles are marked changed so they are fetched again. The casts
        // require a RasterTileLayer backed by a JWmsTileDatasource.
        sp_style.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem element) {
                jMapLayer.setWmsStyle((String) sp_style.getSelectedItem().getContent());
                TileDataSource dataSource = ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource();
                ((JWmsTileDatasource) dataSource).onStyleChanged();
                ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            }
        });

        builder.setView(contentView);
        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (layerTreeDialog != null) layerTreeDialog.getDialog().show();
            }
        });
        // Cancel writes back the style read when the dialog opened. The same three steps as a
        // selection then redraw the tiles.
        builder.setNegativeButton(R.string.b_cancel, ((dialog, which) -> {
            jMapLayer.setWmsStyle(currentStyle);
            TileDataSource dataSource = ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource();
            ((JWmsTileDatasource) dataSource).onStyleChanged();
            ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(false);
            if (layerTreeDialog != null) layerTreeDialog.getDialog().show();
        }));
        AlertDialog d = builder.create();
        d.show();
    }






    public void openOpacityDialog(JMapLayer jMapLayer, LayerTreeDialog layerTreeDialog) {
        JAlertDialogBuilder builder =  new JAlertDialogBuilder(getActivity());
        builder.setTitle(jMapLayer.getLegendName());
        float currentOpacity = jMapLayer.getOpacity();
        LayoutInflater layoutInflater = getLayoutInflater();
        View contentView = layoutInflater.inflate(R.layout.alertdialog_opacity,null);
        RangeBar rb_opacity = contentView.findViewById(R.id.rb_opacity);
        // Opacity is kept as 0..1 and the pin as a percent, so 0.75 shows as 75. The cast
        // truncates, so 0.759 also gives 75.
        rb_opacity.setSeekPinByValue((int)((jMapLayer).getOpacity()*100));
        rb_opacity.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onTouchStarted(RangeBar rangeBar) {}
            @Override
            public void onTouchEnded(RangeBar rangeBar) {}
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // The pin index is read as a percent, so index 40 sets opacity 0.4.
                jMapLayer.setOpacity((float) rightPinIndex / 100);
                // The base layer's opacity goes to the layer at index 0 of the map view, not to
                // getMapLayer(). Every other layer uses its own map layer.
                if(jMapLayer.isBaseLayer()) mapView.getLayers().get(0).setOpacity(jMapLayer.getOpacity());
                else jMapLayer.getMapLayer().setOpacity(jMapLayer.getOpacity());
                refreshMap();
            }});

        builder.setView(contentView);
        builder.setPositiveButton(R.string.b_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(layerTreeDialog!=null)layerTreeDialog.getDialog().show();
            }
        });
        // Cancel restores the opacity read when the dialog opened, using the same base-layer split
        // as live changes.
        builder.setNegativeButton(R.string.b_cancel, ((dialog, which) -> {
            jMapLayer.setOpacity(currentOpacity);
            if (jMapLayer.isBaseLayer()) mapView.getLayers().get(0).setOpacity(jMapLayer.getOpacity());
            else jMapLayer.getMapLayer().setOpacity(jMapLayer.getOpacity());
            if(layerTreeDialog!=null)layerTreeDialog.getDialog().show();
            refreshMap();
        }));
        AlertDialog d = builder.create();
        d.show();
    }


    private void openAddressDialog(VectorElement vectorElement) {
        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setNegativeButton(R.string.b_close, null);
        builder.setNeutralButton(R.string.b_flash, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                flashFeature(vectorElement,null);
            }
        });
        View view = getLayoutInflater().inflate(R.layout.alertdialog_address,null,false);
        TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
        // Assumes the element's metadata holds an "adr" entry.
        tv_address.setText(vectorElement.getMetaData().get("adr").getString());
        builder.setView(view);
        builder.setTitle(R.string.d_t_address);
        AlertDialog d = builder.create();
        d.show();
    }


    /**
     * Built once and kept, so later calls only show the same dialog with the same adapter.
     */
    private synchronized void openLayerSelectDialog() {
        if(selectLayerDialog==null){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.d_t_select_layer);
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);
            builder.setView(contentView);
            builder.setNegativeButton(R.string.b_close, null);
            RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            LayerAdapter adapter = new LayerAdapter();
            recyclerView.setAdapter(adapter);
            selectLayerDialog = builder.create();
        }
        selectLayerDialog.show();
    }



    /**
     * Rebuilt on each call because dismissing it sets the field back to null. A call while it is
     * already open does nothing and does not show it again.
     */
    private synchronized void openWmsLayerDialog() {
        if(wmsLayerDialog==null){
            JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.d_t_query_wms_layer);
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_recyclerview, null);
            builder.setView(contentView);
            builder.setNegativeButton(R.string.b_close, null);
            RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            WmsLayerAdapter adapter = new WmsLayerAdapter();
            recyclerView.setAdapter(adapter);
            wmsLayerDialog = builder.create();
            wmsLayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the last clicked map position on dismiss means the next query
                    // starts from a new click.
                    mapModel.lastClickedMapPos.setValue(null);
                    wmsLayerDialog = null;
                }
            });
            wmsLayerDialog.show();
            // Cleared only after the new dialog is shown.
            loading =false;
        }
    }

    /**
     * Looks up the dialog by its class-name tag so only one instance exists. An existing image
     * dialog is shown again through its Dialog, while the other edit dialogs use
     * toggleVisibility(true).
     */
    public synchronized void openImageEditDialog(){
        ImageEditDialog fragment = (ImageEditDialog) fragmentManager.findFragmentByTag(ImageEditDialog.class.getName());
        if(fragment!=null) fragment.getDialog().show();
        else new ImageEditDialog().show(fragmentManager,ImageEditDialog.class.getName());
    }

    public synchronized void openVideoEditDialog(){
        VideoEditDialog fragment = (VideoEditDialog) fragmentManager.findFragmentByTag(VideoEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new VideoEditDialog().show(fragmentManager,VideoEditDialog.class.getName());
    }

    public synchronized void openPointEditDialog(){
        PointEditDialog fragment = (PointEditDialog) fragmentManager.findFragmentByTag(PointEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new PointEditDialog().show(fragmentManager,PointEditDialog.class.getName());
    }

    public synchronized void openTaskEditDialog(){
        TaskEditDialog fragment = (TaskEditDialog) fragmentManager.findFragmentByTag(TaskEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new TaskEditDialog().show(fragmentManager,TaskEditDialog.class.getName());
    }

    public synchronized void openJobEditDialog(){
        JobEditDialog fragment = (JobEditDialog) fragmentManager.findFragmentByTag(JobEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new JobEditDialog().show(fragmentManager,JobEditDialog.class.getName());
    }

    public synchronized void openElementEditDialog(){
        ElementEditDialog fragment = (ElementEditDialog) fragmentManager.findFragmentByTag(ElementEditDialog.class.getName());
        if(fragment!=null) fragment.toggleVisibility(true);
        else new ElementEditDialog().show(fragmentManager,ElementEditDialog.class.getName());
    }

    /**
     * Only fragments that are both IEdit and JDialogFragment are dismissed. Other fragments stay.
     */
    private void dismissEditDialogs(){
        for (Fragment fragment:fragmentManager.getFragments()) {
            if(fragment instanceof IEdit && fragment instanceof JDialogFragment) ((JDialogFragment)fragment).dismiss();
        }
    }

    /**
     * The picker is limited to the image/jpeg MIME type.
     */
    public synchronized void requestImportImage(){ imagePickResultLauncher.launch("image/jpeg");}

    /**
     * The target file is created and wrapped in a content URI before either launch path, so the
     * camera writes into it.
     */
    public synchronized void requestNewImage(){
        Uri photoURI = FileProvider.getUriForFile(getActivity(),JFileProvider.AUTHORITY,mapModel.createImageFile());
        CurrentUser currentUser = CurrentUser.getInstance();
        // A configured camera package is used only when it is both available and enabled.
        // Otherwise the plain image launcher gets the URI.
        if(currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()){
            Intent cameraIntent = new Intent();
            cameraIntent.setPackage(currentUser.getCamaraPackage());
            cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            openCameraLauncher.launch(cameraIntent);
        }else imageResultLauncher.launch(photoURI);
    }

    public synchronized void requestNewVideo(){
        Uri videoUri = FileProvider.getUriForFile(getActivity(),JVideoFileProvider.AUTHORITY,mapModel.createVideoFile());
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        CurrentUser currentUser = CurrentUser.getInstance();
        if(currentUser.isCamaraPackageAvailable() && currentUser.useCamaraPackage()) takeVideoIntent.setPackage(currentUser.getCamaraPackage());
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,videoUri);
        // Per MediaStore, quality 0 asks for low-quality video.
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // 50*1024*1024 = 52,428,800 bytes. The L suffix makes the extra a long.
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,50*1024*1024L);
        // setFlags replaces any earlier flags, while the image path uses addFlags.
        takeVideoIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        videoResultLauncher.launch(takeVideoIntent);
    }


    /**
     * Order matters. prepareEditMode runs first, the listeners are set, and the edit element is
     * created before hasGeometry is read below.
     */
    public synchronized void startImageCreationMode(JImage jImage){
        prepareEditMode();
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener());
        mapView.setMapEventListener(new JVectorElementDeselectListener());
        mapModel.createEditElement(jImage);
        editToolbar.setTitle(R.string.m_image);
        Menu menu = editActionMenu.getMenu();
        // Clears items left by a previous edit mode before inflating this one's menu.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_edit_marker_image, menu);
        MenuItem mi_add = (MenuItem) menu.findItem(R.id.action_add_geometry);
        MenuItem mi_delete = (MenuItem) menu.findItem(R.id.action_delete_geometry);
        MenuItem mi_done = (MenuItem) menu.findItem(R.id.action_done);
        // One listener serves all three items. Add is enabled only while there is no geometry, and
        // Delete and Done only while there is one.
        MenuItem.OnMenuItemClickListener listener = menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.action_add_geometry) {
                // The marker is placed at the map's current focus position.
                mapModel.getEditElement().addImageMarker(mapView.getFocusPos());
                toggleEditMenuEnabled(mi_add,false);
                toggleEditMenuEnabled(mi_delete,true);
                toggleEditMenuEnabled(mi_done,true);
                bt_rotate.setVisibility(View.VISIBLE);
                return true;
            } else if (itemId == R.id.action_delete_geometry) {
                mapModel.getEditElement().removeVectorElement();
                toggleEditMenuEnabled(mi_delete,false);
                toggleEditMenuEnabled(mi_add,true);
                toggleEditMenuEnabled(mi_done,false);
                bt_rotate.setVisibility(View.GONE);
                return true;
            } else if (itemId == R.id.action_done) {
                openImageEditDialog();
                return true;
            }
            return true;
        };
        mi_add.setOnMenuItemClickListener(listener);
        mi_delete.setOnMenuItemClickListener(listener);
        mi_done.setOnMenuItemClickListener(listener);
        // Returns false so the touch is not consumed and long-click and click still fire.
        // Releasing or cancelling the press clears imageRotating, which stops the AutoRotator
        // chain.
        bt_rotate.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) imageRotating = false;
            return false;
        });
        // A long press starts continuous rotation. It lasts until the touch listener sees
        // ACTION_UP or ACTION_CANCEL.
        bt_rotate.setOnLongClickListener(v -> {
            imageRotating = true;
            handler.post(new AutoRotator());
            return false;
        });
        // A single tap turns the marker by 5, against 1 per step while held.
        bt_rotate.setOnClickListener(v ->  mapModel.getEditElement().rotateMarker(5));
        // The initial menu and rotate-button state follow whether the edit element already has
        // geometry.
        boolean hasGeometry = mapModel.getEditElement().hasGeometry();
        showHideView(bt_rotate,hasGeometry);
        toggleEditMenuEnabled(mi_delete,hasGeometry);
        toggleEditMenuEnabled(mi_add,!hasGeometry);
        toggleEditMenuEnabled(mi_done,hasGeometry);
        editToolbar.setVisibility(View.VISIBLE);
        // An existing element goes straight to its edit dialog. A new element that already has
        // geometry is zoomed to instead.
        if(!mapModel.getEditElement().isNew()) openImageEditDialog();
        else if(hasGeometry)zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
    }

    /**
     * Same flow as image creation, without the rotate button.
     */
    public synchronized void startVideoCreationMode(JVideo jVideo){
        prepareEditMode();
        mapModel.getEditLayer().setVectorElementEventListener(new JVectorElementSelectListener());
        mapModel.getEditLayer().setVectorEditEventListener(new JVectorEditEventListener());
        mapView.setMapEventListener(new JVectorElementDeselectListener());
        mapModel.createEditElement(jVideo);
        editToolbar.setTitle(R.string.m_video);
        Menu menu = editActionMenu.getMenu();
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_edit_marker_image, menu);
        MenuItem mi_add = (MenuItem) menu.findItem(R.id.action_add_geometry);
        MenuItem mi_delete = (MenuItem) menu.findItem(R.id.action_delete_geometry);
        MenuItem mi_done = (MenuItem) menu.findItem(R.id.action_done);
        MenuItem.OnMenuItemClickListener listener = menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.action_add_geometry) {
                // Unlike the image mode, the marker is placed at
                // GeometryHelper.getEditCenterMapPos.
                mapModel.getEditElement().addImageMarker(GeometryHelper.getEditCenterMapPos(mapView,0));
                toggleEditMenuEnabled(mi_add,false);
                toggleEditMenuEnabled(mi_delete,true);
                toggleEditMenuEnabled(mi_done,true);
                return true;
            } else if (itemId == R.id.action_delete_geometry) {
                mapModel.getEditElement().removeVectorElement();
                toggleEditMenuEnabled(mi_delete,false);
                toggleEditMenuEnabled(mi_add,true);
                toggleEditMenuEnabled(mi_done,false);
                return true;
            } else if (itemId == R.id.action_done) {
                openVideoEditDialog();
                return true;
            }
            return true;
        };
        mi_add.setOnMenuItemClickListener(listener);
        mi_delete.setOnMenuItemClickListener(listener);
        mi_done.setOnMenuItemClickListener(listener);
        boolean hasGeometry = mapModel.getEditElement().hasGeometry();
        toggleEditMenuEnabled(mi_delete,hasGeometry);
        toggleEditMenuEnabled(mi_add,!hasGeometry);
        toggleEditMenuEnabled(mi_done,hasGeometry);
        editToolbar.setVisibility(View.VISIBLE);
        if(!mapModel.getEditElement().isNew()) openVideoEditDialog();
        else if(hasGeometry)zoomToGeometry(mapModel.getEditElement().getSelectedGeometry());
    }


}
