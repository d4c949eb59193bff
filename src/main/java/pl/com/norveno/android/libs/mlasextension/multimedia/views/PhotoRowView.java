/*
 * Shows a row of image files as thumbnails plus, unless read-only, an add button whose dialog
 * offers taking a photo with the camera or picking one from the gallery. addCreateNewItem turns on
 * and builds the button; loadItems clears the row and rebuilds it with the button first, then one
 * thumbnail per file. Tapping a thumbnail opens a viewer and long-pressing it offers removal. Each
 * external launch is preceded by a check that some activity resolves the intent, falling back to a
 * dialog naming the missing capability. The casts of getContext() to Activity require the row to
 * live in an Activity context.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;

public class PhotoRowView extends BaseMultimediaRow {

    /**
     * Request codes 100 (camera) and 150 (gallery) let the hosting Activity route results; they
     * differ from the video row's 200 and 250.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;

    /** Lista z akcjami, które mogą wykonać urzytkownik dla zdjątek */
    private static final ActionItem[] actionItemsPhoto = { new ActionItem(R.drawable.measurement_take_photo,
            R.string.gps_measurment_save_layer_multimedia_tab_take_picture), new ActionItem(
            R.drawable.add_new_multimedia, R.string.gps_measurment_save_layer_multimedia_tab_add_picture) };

    /**
     * Remembers that addCreateNewItem has run, since loadItems removes all views including the add
     * button.
     */
    private boolean recreateAddPhotoButton = false;

    public PhotoRowView(Context context) {
        super(context);
    }

    /**
     * Metoda wywoływana do stworzenia nowa komórek z przyciskiem dodawania zdjątka
     */
    private void createTakePhotoButton() {
        if (!readOnly) {
            View addPhotoItem = createAddPhotoItem();
            addPhotoItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens on tap until addCreateNewItem has supplied a non-empty uuid
                    // and attrName.
                    if (!StringUtils.isNullOrEmpty(uuid) && !StringUtils.isNullOrEmpty(attrName)) {
                        showDialogOnItem(actionItemsPhoto);
                    }
                }
            });
            addPhotoItem.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A long press only explains the button with a short toast; returning true
                    // stops it from also counting as a tap.
                    Toast.makeText(getContext(), R.string.gps_measurment_save_layer_multimedia_tab_add_picture,
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            this.imagesRowLayout.addView(addPhotoItem);
        }
    }

    /**
     * Metoda wyświetla listę dla item'ów zdjątek
     * 
     * @param actionItems
     *            - lista akcji, które wykonuje użytkownik dla item'a
     */
    private void showDialogOnItem(final ActionItem[] actionItems) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        ListAdapter adapter = new ActionItemAdapter(getContext(), actionItems);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Matching on the title resource means a reordered action array still routes
                // correctly; unknown titles are ignored.
                if (actionItems[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_take_picture) {
                    takePhoto();
                } else if (actionItems[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_picture) {
                    addPhoto();
                }
            }
        });
        AlertDialog alert = dialog.create();
        // Tapping outside dismisses the dialog with no action; the title feature is requested
        // before show() so the list appears without a header.
        alert.setCanceledOnTouchOutside(true);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    /**
     * Metoda wywoływana po kliknięciu w item - przejście do Picker zdjątek
     */
    private void addPhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(photoPickerIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // With no gallery activity in the default category there is nothing to launch, so the
        // missing-picker dialog is shown instead.
        if (list.size() == 0) {
            new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[] { NoActivityForIntentDialog.ExternalIntents.PICK_PHOTO })
                    .executeCommand();
        } else {
            Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if (fileUri == null) {
                Toast.makeText((Activity) getContext(),
                        R.string.gps_measurment_save_layer_multimedia_tab_take_error,
                        Toast.LENGTH_LONG).show();
            } else {
                // The listener receives the reserved image path and attribute name before the
                // gallery opens under code 150.
                notifyOnNewItemListener(MEDIA_TYPE_IMAGE, fileUri.getPath(), attrName);
                ((Activity) getContext()).startActivityForResult(photoPickerIntent,
                        PICK_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    /**
     * Metoda wywoływana po kliknięciu w item - przejście do Camera zdjątek
     */
    private void takePhoto() {
        Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(takeImageIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Same resolution check as addPhoto, but the fallback dialog names TAKE_PHOTO.
        if (list.size() == 0) {
            new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[] { NoActivityForIntentDialog.ExternalIntents.TAKE_PHOTO })
                    .executeCommand();
        } else {
            Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if (fileUri == null) {
                Toast.makeText((Activity) getContext(),
                        R.string.gps_measurment_save_layer_multimedia_tab_take_error,
                        Toast.LENGTH_LONG).show();
            } else {
                // The camera app is then asked through EXTRA_OUTPUT to save into the same reserved
                // file whose path the listener was just given.
                notifyOnNewItemListener(MEDIA_TYPE_IMAGE, fileUri.getPath(), attrName);
                takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                ((Activity) getContext()).startActivityForResult(takeImageIntent,
                        CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }

    }

    private View createAddPhotoItem() {
        ImageItem imageItem = new ImageItem(getContext());
        // The add button is built from a static drawable rather than a file, so it matches the
        // thumbnails' look.
        imageItem.setImage(getResources().getDrawable(R.drawable.add_new_multimedia));
        return imageItem;
    }

    @Override
    public void addCreateNewItem(String uuid, String attrName) {
        super.addCreateNewItem(uuid, attrName);
        // Setting the flag first means any later loadItems call rebuilds the button after clearing
        // the row.
        this.recreateAddPhotoButton = true;
        createTakePhotoButton();
    }

    /**
     * Metoda wywoływana po kliknięciu w item - przejście do pełnego odtworzenia zdjątka
     */
    @Override
    public void openFullItem(File fullItem) {
        // A missing file is reported by name without querying for a viewer.
        if (fullItem.exists()) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(fullItem), "image/*");

            List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                ((Activity) getContext()).startActivity(intent);
            } else {
                new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
                        new NoActivityForIntentDialog.ExternalIntents[] { NoActivityForIntentDialog.ExternalIntents.OPEN_PHOTO })
                        .executeCommand();
            }
        } else {
            showNoFileError(fullItem.getName());
        }
    }

    @Override
    public void loadItems(ArrayList<File> images) {
        items = images;
        this.imagesRowLayout.removeAllViews();
        // The add button is re-created before the loop so it comes first in the row, ahead of the
        // thumbnails.
        if (recreateAddPhotoButton) {
            createTakePhotoButton();
        }

        for (final File image : images) {
            ImageItem imageItem = new ImageItem(getContext());
            imageItem.setImage(image, BaseMultimediaRow.MEDIA_TYPE_IMAGE);
            imageItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openFullItem(image);
                }
            });
            if (!readOnly) {
                imageItem.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        boolean isHandled = false;
                        if (v instanceof ImageItem) {
                            ImageItem item = (ImageItem) v;
                            String imagePath = item.getImagePath();
                            // Removal is offered only for thumbnails with a non-empty path;
                            // otherwise false is returned and the press stays unconsumed. The File
                            // from this iteration, not the path just read, goes to the dialog.
                            if (!StringUtils.isNullOrEmpty(imagePath)) {
                                showDialogOnItem(image, actionItemRemove);
                                isHandled = true;
                            }
                        }
                        return isHandled;
                    }
                });
            }
            this.imagesRowLayout.addView(imageItem);
        }
    }
}
