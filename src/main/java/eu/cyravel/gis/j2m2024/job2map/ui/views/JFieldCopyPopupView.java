/*
 * Builds popup menus that copy a map feature's field value to the system clipboard and, for
 * attribute tables, set or extend a field filter on that value. Each public builder attaches one
 * shared click listener to items inflated from a menu resource. The listener reads the copy
 * options from the JMapSettings singleton to put the layer and field names in front of the value,
 * and the toggle items write those options back. Module layers take a reduced path that only
 * copies the plain value. Every copy goes through clipData, which fills the clipboard and shows
 * the copied text in a toast.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.J2MDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

/**
 * Holds only static builders and no instance state; the copy options live in JMapSettings, not
 * here.
 */
public class JFieldCopyPopupView {

    /**
     * Builds the popup for a feature field but does not show it. fieldValuePlain is the raw value
     * and fieldValue its displayed form; the content item is offered only when the two differ.
     */
    public static PopupMenu getPopupMenu(Context context, View dummy, final ClipboardManager clipboard, final JMapLayer jMapLayer, final JField jField, final String fieldValuePlain, String fieldValue) {

        // Module layers get only the plain-value copy, without prefix toggles or the content and
        // expression items.
        if(jMapLayer.isModuleLayer()) {
            return getPopupMenu(context, dummy, clipboard, fieldValuePlain);
        }

        // Refuses every expansion and collapse. Together with SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
        // and an action view, a click makes the framework try to expand the item, which this
        // refuses. As a result the popup stays open after a toggle, so the user can tick several
        // options in one go.
        MenuItem.OnActionExpandListener menuProviderItem = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return false;
            }
        };

        JMapSettings settings = JMapSettings.getInstance();

        // Copy items build the text and end with true so the popup closes; toggle items flip their
        // check and return false. The settings are read at click time, not when the menu is built,
        // so a toggle changed in the same popup already affects the next copy.
        MenuItem.OnMenuItemClickListener clickListener = item -> {

            int itemId = item.getItemId();
            if (itemId == R.id.action_content) {
                StringBuilder sb = new StringBuilder();
                // Prefix example: with layer and field names on and alias off, layer "roads",
                // field "width" and value "5" give "roads width 5". With alias on, the legend name
                // and field alias take their places. Each prefix part keeps its trailing space.
                if(settings.copyLayerName()) {
                    sb.append((settings.copyAlias() ? jMapLayer.getLegendName() : jMapLayer.getLayerName()) + " ");
                }
                if(settings.copyFieldName()) {
                    sb.append((settings.copyAlias() ? jField.getFieldAlias() : jField.getFieldName()) + " ");
                }
                sb.append(fieldValue);
                clipData(clipboard, sb.toString());

            } else if (itemId == R.id.action_expression) {
                // Copies the field's query text instead of its value; this item is made visible
                // only for data type 8 below.
                clipData(clipboard, jField.getVfQuery());
            } else if (itemId == R.id.action_value) {
                StringBuilder sb = new StringBuilder();
                if(settings.copyLayerName()) {
                    sb.append((settings.copyAlias() ? jMapLayer.getLegendName() : jMapLayer.getLayerName()) + " ");
                }
                if(settings.copyFieldName()) {
                    sb.append((settings.copyAlias() ? jField.getFieldAlias() : jField.getFieldName()) + " ");
                }
                sb.append(fieldValuePlain);
                clipData(clipboard, sb.toString());
                return true;
            }else if(itemId == R.id.action_use_layer) {
                // Flips the check mark first and then stores the new state in the shared settings,
                // so later popups start from it.
                item.setChecked(!item.isChecked());
                settings.copyLayerName(item.isChecked());
                return false;
            }else if(itemId == R.id.action_use_field) {
                item.setChecked(!item.isChecked());
                settings.copyFieldName(item.isChecked());
                return false;
            }else if(itemId == R.id.action_use_alias) {
                item.setChecked(!item.isChecked());
                settings.copyAlias(item.isChecked());
                return false;
            }else {
                return false;
            }
            // Reached only by the content and expression branches, which fall out of the if-chain
            // without returning.
            return true;
        };

        // Creating the instance of PopupMenu
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, R.style.JPopUpStyleCopy), dummy);
        // Added before inflating, so it becomes item 0: the accented bold header that is disabled
        // below.
        popupMenu.getMenu().add(new JSpanBuilder().append(context.getString(R.string.m_copy_attribute),
                new ForegroundColorSpan(context.getColor(R.color.colorAccent)),
                new StyleSpan(Typeface.BOLD)).build());

        // Inflated items follow the header in the menu.
        popupMenu.inflate(R.menu.menu_fieldcopy_popup);

        Menu menu = popupMenu.getMenu();
        new View(context);

        // Disabled so the header cannot be clicked; it gets the same collapsible action view
        // wiring as the toggles.
        MenuItem item = menu.getItem(0);
        item.setEnabled(false);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        MenuItem title = menu.findItem(R.id.action_use_layer);
        // setOnMenuItemClickListener returns the item itself, so item and title are the same
        // entry. The check mark is seeded from the current settings.
        item = title.setOnMenuItemClickListener(clickListener);
        item.setChecked(settings.copyLayerName());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        title = menu.findItem(R.id.action_use_field);
        item = title.setOnMenuItemClickListener(clickListener);
        item.setChecked(settings.copyFieldName());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        title = menu.findItem(R.id.action_use_alias);
        item = title.setOnMenuItemClickListener(clickListener);
        item.setChecked(settings.copyAlias());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        // The value item is meant to close the popup on click, so it gets only the listener and no
        // action view wiring.
        title = menu.findItem(R.id.action_value);
        title.setOnMenuItemClickListener(clickListener);

        // Made visible only when the display value differs from the raw value; otherwise both
        // copies would produce the same text.
        if(!fieldValuePlain.equals(fieldValue)) {
            title = menu.findItem(R.id.action_content);
            title.setOnMenuItemClickListener(clickListener).setVisible(true);
        }

        if (jField.getDataType() == 8) {
            title = menu.findItem(R.id.action_expression);
            title.setOnMenuItemClickListener(clickListener).setVisible(true);
        }

        return popupMenu;
    }

    /**
     * Table variant: besides the copy items, it offers filtering the table on this field's value.
     * The layer comes from the table config, and filterCallback is notified after each filter
     * change.
     */
    public static PopupMenu getPopupMenu(Context context, View dummy, final ClipboardManager clipboard, final JTableConfig jTableConfig, final ElementTableDialog.TableFieldFilterCallback filterCallback, final JField jField, final String fieldValuePlain, String fieldValue) {

        MenuItem.OnActionExpandListener menuProviderItem = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return false;
            }
        };

        JMapSettings settings = JMapSettings.getInstance();
        final JMapLayer jMapLayer = jTableConfig.getjMapLayer();

        // Same listener as in the layer variant, closing over the layer taken from the table
        // config.
        MenuItem.OnMenuItemClickListener clickListener = item -> {

            int itemId = item.getItemId();
            if (itemId == R.id.action_content) {
                StringBuilder sb = new StringBuilder();
                if(settings.copyLayerName()) {
                    sb.append((settings.copyAlias() ? jMapLayer.getLegendName() : jMapLayer.getLayerName()) + " ");
                }
                if(settings.copyFieldName()) {
                    sb.append((settings.copyAlias() ? jField.getFieldAlias() : jField.getFieldName()) + " ");
                }
                sb.append(fieldValue);
                clipData(clipboard, sb.toString());

            } else if (itemId == R.id.action_expression) {
                clipData(clipboard, jField.getVfQuery());
            } else if (itemId == R.id.action_value) {
                StringBuilder sb = new StringBuilder();
                if(settings.copyLayerName()) {
                    sb.append((settings.copyAlias() ? jMapLayer.getLegendName() : jMapLayer.getLayerName()) + " ");
                }
                if(settings.copyFieldName()) {
                    sb.append((settings.copyAlias() ? jField.getFieldAlias() : jField.getFieldName()) + " ");
                }
                sb.append(fieldValuePlain);
                clipData(clipboard, sb.toString());
                return true;
            } else if(itemId == R.id.action_use_layer) {
                item.setChecked(!item.isChecked());
                settings.copyLayerName(item.isChecked());
                return false;
            }else if(itemId == R.id.action_use_field) {
                item.setChecked(!item.isChecked());
                settings.copyFieldName(item.isChecked());
                return false;
            }else if(itemId == R.id.action_use_alias) {
                item.setChecked(!item.isChecked());
                settings.copyAlias(item.isChecked());
                return false;
            }else {
                return false;
            }
            return true;
        };

        // Creating the instance of PopupMenu
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, R.style.JPopUpStyleCopy), dummy);

        // Filter section header, which becomes item 0 and is disabled below.
        popupMenu.getMenu().add(new JSpanBuilder().append(context.getString(R.string.m_filter_on) + " " + jField.getFieldAlias(),
                new ForegroundColorSpan(context.getColor(R.color.colorAccent)),
                new StyleSpan(Typeface.BOLD)).build());

        popupMenu.getMenu().add(R.string.m_set_filter)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Replaces any existing filter with an equality on this field, built from
                        // the quoted field name, " = ", and the raw value quoted according to the
                        // field's data type. The raw value is used, not the displayed one.
                        jTableConfig.setFieldFilter(UserDbHelper.doubleQuote(jField.getFieldName()) + " = " + J2MDatasource.singleQuoteValue(fieldValuePlain, jField.getDataType()));
                        filterCallback.onFilterChanged();
                        return true;
                    }
                });

        // Appending is offered only when a filter already exists, and its presence shifts the copy
        // header one index down.
        if(jTableConfig.hasFieldFilter()) {
            popupMenu.getMenu().add(R.string.m_append_field_filter)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            JToast.showToast("APPEND FILTER", true);
                            // Builds the same equality as the set item but passes it to
                            // appendFieldFilter, so the existing filter is kept.
                            jTableConfig.appendFieldFilter(UserDbHelper.doubleQuote(jField.getFieldName()) + " = " + J2MDatasource.singleQuoteValue(fieldValuePlain, jField.getDataType()));
                            filterCallback.onFilterChanged();
                            return true;
                        }
                    });
        }

        popupMenu.getMenu().add(new JSpanBuilder().append(context.getString(R.string.m_copy_attribute),
                new ForegroundColorSpan(context.getColor(R.color.colorAccent)),
                new StyleSpan(Typeface.BOLD)).build());

        // Inflated after all added entries, so the resource's items come after the copy header.
        popupMenu.inflate(R.menu.menu_fieldcopy_popup);

        Menu menu = popupMenu.getMenu();

        // Item 0 is the filter header here. The copy header's index follows from the add order:
        // with a filter, 0 is the filter header, 1 set, 2 append and 3 the copy header; without
        // one, the copy header is 2.
        MenuItem item = menu.getItem(0);
        item.setEnabled(false);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        // header of the copy section sits after the filter entries
        item = menu.getItem(jTableConfig.hasFieldFilter() ? 3 : 2);
        item.setEnabled(false);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        MenuItem title = menu.findItem(R.id.action_use_layer);
        item = title.setOnMenuItemClickListener(clickListener);
        item.setChecked(settings.copyLayerName());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        title = menu.findItem(R.id.action_use_field);
        item = title.setOnMenuItemClickListener(clickListener);
        item.setChecked(settings.copyFieldName());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        title = menu.findItem(R.id.action_use_alias);
        item = title.setOnMenuItemClickListener(clickListener);
        item.setChecked(settings.copyAlias());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(dummy);
        item.setOnActionExpandListener(menuProviderItem);

        title = menu.findItem(R.id.action_value);
        title.setOnMenuItemClickListener(clickListener);

        if(!fieldValuePlain.equals(fieldValue)) {
            title = menu.findItem(R.id.action_content);
            title.setOnMenuItemClickListener(clickListener).setVisible(true);
        }

        if (jField.getDataType() == 8) {
            title = menu.findItem(R.id.action_expression);
            title.setOnMenuItemClickListener(clickListener).setVisible(true);
        }

        return popupMenu;
    }

    /**
     * Reduced menu for module layers: a different menu resource with no prefixes or toggles, whose
     * value item copies fieldValuePlain as it is.
     */
    private static PopupMenu getPopupMenu(Context context, View dummy, final ClipboardManager clipboard, final String fieldValuePlain) {

        // Creating the instance of PopupMenu
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, R.style.JPopUpStyleCopy), dummy);
        popupMenu.getMenu().add(new JSpanBuilder().append(context.getString(R.string.m_copy_attribute),
                new ForegroundColorSpan(context.getColor(R.color.colorAccent)),
                new StyleSpan(Typeface.BOLD)).build());

        popupMenu.inflate(R.menu.menu_fieldcopy_module_popup);

        MenuItem value = popupMenu.getMenu().findItem(R.id.action_value);
        value.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                clipData(clipboard, fieldValuePlain);
                return true;
            }
        });

        return popupMenu;
    }

    /**
     * Puts the text on the clipboard as plain text labelled "j2mCopy", replacing the current
     * primary clip, then echoes the copied text in a toast.
     */
    private static void clipData(ClipboardManager clipboard, String attribute) {
        ClipData clip = ClipData.newPlainText("j2mCopy", attribute);
        clipboard.setPrimaryClip(clip);
        JToast.showToast(attribute, false);
    }
}
