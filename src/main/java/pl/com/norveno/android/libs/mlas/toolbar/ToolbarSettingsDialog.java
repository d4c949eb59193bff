/*
 * Builds and shows a list dialog of three toolbar settings for a ToolbarView: freeze, label
 * display and single-column preference. showDialog rebuilds dialogItems from the view's current
 * state and turns them into row strings. The click handler maps a tapped row back to its item id
 * and toggles that setting on the view. A row's position is its index into dialogItems, so the
 * strings and the handler must use lists built by the same prepareDialogItems call.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;

final class ToolbarSettingsDialog {
    
    /**
     * One dialog row: a fixed id read by the click handler, a title resource and an optional value
     * resource shown after the title.
     */
    private static class DialogItem {
        /**
         * Ids, not list positions, decide the action, so reordering rows in prepareDialogItems
         * does not change what a tap does.
         */
        public final static int FREEZE_ID = 0;
        public final static int DISPLAY_LABELS_ID = 1;
        public final static int FORCE_SINGLE_COLUMN_ID = 2;
        
        public final int id;
        public final int titleResId;
        /**
         * Null means the row shows only its title, as for the freeze row.
         */
        public final Integer valueResId;
        public DialogItem(int id, int titleResId, Integer valueResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.valueResId = valueResId;
        }
    }
    
    private final ToolbarView toolbarView;
    private final ArrayList<DialogItem> dialogItems;
    
    /**
     * The dialog last shown, or null before the first show and after dismiss.
     */
    private AlertDialog dialog = null;
    
    public ToolbarSettingsDialog(ToolbarView toolbarView) {
        this.toolbarView = toolbarView;
        this.dialogItems = new ArrayList<DialogItem>();
    }
    
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
    
    /**
     * An open dialog is dismissed before a new one is built, so at most one is shown; items are
     * rebuilt on each call so labels reflect the current toolbar state.
     */
    public void showDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        
        prepareDialogItems();
        
        // An AlertDialog built with setItems closes after an item click, so a toggled state
        // appears only the next time showDialog runs; the neutral close button has no listener and
        // just dismisses.
        dialog = new AlertDialog.Builder(toolbarView.getContext())
        .setNeutralButton(R.string.close, null)
        .setItems(createStringItems(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {
                boolean bValue;
                // which is the tapped row's position, valid because createStringItems built the
                // rows from dialogItems in the same order.
                final int itemId = dialogItems.get(which).id;
                
                switch (itemId) {
                case DialogItem.FREEZE_ID:
                    toolbarView.toggleIsFrozen();
                    break;
                case DialogItem.DISPLAY_LABELS_ID:
                    toolbarView.setShowTitles(!toolbarView.getShowTitles());
                    break;
                case DialogItem.FORCE_SINGLE_COLUMN_ID:
                    bValue = !toolbarView.getPreferSingleColumn();
                    toolbarView.setPreferSingleColumn(bValue);
                    break;
                default:
                    throw new IllegalStateException("Unsupported item id: " + itemId);
                }
            }})
        .setCancelable(true)
        .create();
        // Back or a tap outside closes the dialog without changing any setting.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
     }
    
    /**
     * Row text is the title string, followed by " : " and the value string when valueResId is set;
     * with showTitles true the labels row reads the toolbar_display_labels text, the separator,
     * then the yes text.
     */
    private String[] createStringItems() {
        String[] items = new String[dialogItems.size()];
        for (int loop = 0; loop < items.length; loop++) {
            final DialogItem dlgItem = dialogItems.get(loop);
            String text = getString(dlgItem.titleResId);
            if (dlgItem.valueResId != null) {
                text += " : ";
                text += getString(dlgItem.valueResId);
            }
            items[loop] = text;
        }
        
        return items;
    }

    private String getString(int resId) {
        return toolbarView.getResources().getString(resId);
    }

    /**
     * The order here sets row order: freeze, labels, single column. The freeze row offers the
     * opposite of the current state, so a frozen toolbar shows the freeze-off title; the other two
     * rows show their current value as yes or no.
     */
    private void prepareDialogItems() {
        dialogItems.clear();
        
        if (toolbarView.isFrozen()) {
            dialogItems.add(
                    new DialogItem(
                            DialogItem.FREEZE_ID,
                            R.string.toolbar_freeze_off,
                            null));
        } else {
            dialogItems.add(
                    new DialogItem(
                            DialogItem.FREEZE_ID,
                            R.string.toolbar_freeze_on,
                            null));
        }
        
        dialogItems.add(
                new DialogItem(
                        DialogItem.DISPLAY_LABELS_ID,
                        R.string.toolbar_display_labels,
                        (toolbarView.getShowTitles() ? R.string.yes : R.string.no)));
        
        dialogItems.add(
                new DialogItem(
                        DialogItem.FORCE_SINGLE_COLUMN_ID,
                        R.string.toolbar_force_single_column,
                        (toolbarView.getPreferSingleColumn() ? R.string.yes : R.string.no)));
    }
}
