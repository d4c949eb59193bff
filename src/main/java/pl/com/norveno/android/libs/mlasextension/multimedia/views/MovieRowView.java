/*
 * Shows a row of video files as thumbnail items and, unless the row is read-only, an add button
 * that offers recording a new video or picking an existing one. loadItems rebuilds the row from a
 * file list, and puts the add button back first once addCreateNewItem has enabled it. Recording
 * and picking both first check that some activity can handle the intent; if none can, a command
 * shows a dialog naming the missing capability. If one can, an output file URI is reserved, its
 * path is reported through notifyOnNewItemListener, and the external activity is started for a
 * result under this class's request codes. Every launch casts the view's context to Activity, so
 * the row must be created with an Activity context.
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

public class MovieRowView extends BaseMultimediaRow {

    /**
     * Request code passed to startActivityForResult for camera recording, so the hosting Activity
     * can tell this result apart from picking (250) and from the photo row's codes 100 and 150.
     */
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 250;

    /** Lista z akcjami, które mogą wykonać urzytkownik dla video */
    private static final ActionItem[] actionItems = { new ActionItem(R.drawable.measurement_record_video,
            R.string.gps_measurment_save_layer_multimedia_tab_record_video), new ActionItem(
            R.drawable.add_new_multimedia, R.string.gps_measurment_save_layer_multimedia_tab_add_video) };
    /**
     * Stays false until addCreateNewItem runs; loadItems clears every child view, so this flag is
     * how it knows to put the add button back.
     */
    private boolean recreateRecordMovieButton = false;

    public MovieRowView(Context context) {
        super(context);
    }

    private void createRecordMovieButton() {
        // In read-only mode no add button is created at all, so neither its click nor its
        // long-click handler exists.
        if (!readOnly) {
            View addMovieItem = createRecordMovieItem();

            addMovieItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both uuid and attrName, set through addCreateNewItem, must be non-empty;
                    // otherwise the tap is ignored without feedback.
                    if (!StringUtils.isNullOrEmpty(uuid) && !StringUtils.isNullOrEmpty(attrName)) {
                        showDialogOnItem(actionItems);
                    }
                }
            });
            addMovieItem.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(getContext(), R.string.gps_measurment_save_layer_multimedia_tab_add_video,
                            Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press, so it only shows the hint toast and
                    // no normal click follows.
                    return true;
                }
            });
            // When called from loadItems this runs before any thumbnail is added, so the button is
            // the row's first child.
            this.imagesRowLayout.addView(addMovieItem);
        }
    }

    /**
     * Metoda wyświetla listę dla item'ów wideo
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
                // Dispatch compares the chosen item's title resource rather than its index, so the
                // array order can change freely; a title matching neither branch does nothing.
                if (actionItems[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_record_video) {
                    recordVideo();
                } else if (actionItems[item].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_video) {
                    addVideo();
                }
            }
        });
        AlertDialog alert = dialog.create();
        // Touching outside dismisses the dialog with no action; the title feature is requested
        // before show() so only the action list appears.
        alert.setCanceledOnTouchOutside(true);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    /**
     * Metoda wywoływana po kliknięciu w item - przejście do Picker video
     */
    private void addVideo() {
        Intent videoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones this implicit intent can reach; an empty list means picking is impossible.
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(videoPickerIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 0) {
            new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[] { NoActivityForIntentDialog.ExternalIntents.PICK_MOVIE })
                    .executeCommand();
        } else {
            // A null URI means no output file could be prepared; the user sees the error toast and
            // nothing is launched.
            Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            if (fileUri == null) {
                Toast.makeText((Activity) getContext(),
                        R.string.gps_measurment_save_layer_multimedia_tab_take_error,
                        Toast.LENGTH_LONG).show();
            } else {
                // The listener is given the reserved path and attribute name before the picker
                // starts under code 250.
                notifyOnNewItemListener(MEDIA_TYPE_VIDEO, fileUri.getPath(), attrName);
                ((Activity) getContext()).startActivityForResult(videoPickerIntent,
                        PICK_VIDEO_ACTIVITY_REQUEST_CODE);

            }
        }
    }

    /**
     * Metoda wywoływana po kliknięciu w item - przejście do pełnego odtworzenia video
     */
    @Override
    protected void openFullItem(File fullItem) {
        // A file missing on disk is reported by name through showNoFileError, without querying for
        // any player.
        if (fullItem.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(fullItem), "video/*");

            List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                ((Activity) getContext()).startActivity(intent);
            } else {
                new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
                        new NoActivityForIntentDialog.ExternalIntents[] { NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE })
                        .executeCommand();
            }
        } else {
            showNoFileError(fullItem.getName());
        }
    }

    @Override
    public void loadItems(ArrayList<File> images) {
        // The field takes the caller's list reference itself, not a copy.
        items = images;
        // Clearing first keeps repeated calls from stacking duplicate thumbnails.
        this.imagesRowLayout.removeAllViews();
        if (recreateRecordMovieButton) {
            createRecordMovieButton();
        }

        for (final File image : images) {
            ImageItem imageItem = new ImageItem(getContext());
            imageItem.setImage(image, BaseMultimediaRow.MEDIA_TYPE_VIDEO);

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
                            // The remove dialog opens only when the thumbnail reports a non-empty
                            // path; otherwise false is returned and the press is not consumed. The
                            // dialog gets the File captured by this loop iteration, not the path
                            // just read.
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

    @Override
    public void addCreateNewItem(String uuid, String attrName) {
        super.addCreateNewItem(uuid, attrName);
        // The flag is set before the button is built, so later loadItems calls recreate it after
        // clearing the row.
        this.recreateRecordMovieButton = true;
        createRecordMovieButton();
    }

    /**
     * Metoda wywoływana do stworzenia nowa komórek z przyciskiem dodawania video
     * 
     * @return nowa komórka
     */
    private View createRecordMovieItem() {
        ImageItem imageItem = new ImageItem(getContext());
        // The add button reuses ImageItem with a static drawable instead of a file, so it looks
        // like the thumbnails beside it.
        imageItem.setImage(getResources().getDrawable(R.drawable.add_new_multimedia));
        return imageItem;
    }

    /**
     * Metoda wywoływana po kliknięciu w item - przejście do Camera video
     */
    private void recordVideo() {
        Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(recordVideoIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
            if (fileUri == null) {
                Toast.makeText((Activity) getContext(),
                        R.string.gps_measurment_save_layer_multimedia_tab_take_error,
                        Toast.LENGTH_LONG).show();
            } else {
                // EXTRA_OUTPUT asks the camera app to write the video to the reserved file, and
                // the same path then goes to the listener before recording starts under code 200.
                recordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                notifyOnNewItemListener(MEDIA_TYPE_VIDEO, fileUri.getPath(), attrName);
                ((Activity) getContext()).startActivityForResult(recordVideoIntent,
                        CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
            }
        } else {
            new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(),
                    new NoActivityForIntentDialog.ExternalIntents[] { NoActivityForIntentDialog.ExternalIntents.RECORD_MOVIE })
                    .executeCommand();
        }
    }

}
