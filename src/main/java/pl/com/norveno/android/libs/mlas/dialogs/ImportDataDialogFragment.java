/*
 * Lets the user browse storage for a directory that holds .shp files, or for a .zip package, and
 * then imports that data into the database in create or update mode. openDir and setPickedZipFile
 * keep the path label, the file listing, the hint labels and the import buttons in step with the
 * current pick. Starting an import shows a progress dialog. A picked zip is first extracted into a
 * temp directory by a ZipFileExtractTask; its feedback finds the directory of an extracted
 * shapefile and hands it to AMLDatabaseImportTask. The import feedback forwards progress and the
 * result to an optional parent listener, deletes the extracted data and dismisses this dialog on
 * success.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportFeedback;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportMode;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportTask;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ZipFileExtractTask;
import pl.com.norveno.android.libs.commons.util.ZipFileExtractTask.ExtractResult;
import pl.com.norveno.android.libs.mlas.R;

public class ImportDataDialogFragment extends SherlockDialogFragment {
  public static final String TAG = ImportDataDialogFragment.class
        .getSimpleName();
  private static final boolean DEBUG = false;

  /**
   * Browsing starts here; the value is read once, when the class loads.
   */
  private static final String RootPath = Environment.getExternalStorageDirectory()
      .getPath();

  /**
   * isRootDirectory compares against this with File.equals, so only a current directory whose path
   * is exactly "/" disables the up button.
   */
  private static final File RootDir = new File("/");

  private static final String TempDirName = "temp";
  
  private static final String ShpFileExtension = ".shp";
  private static final String ZipFileExtension = ".zip";

  /**
   * Colours that getView gives to .shp rows (this one) and .zip rows (the next one).
   */
  private static final int ShpFileTextColor = Color.parseColor("#3B963B");
  private static final int ZipFileTextColor = Color.parseColor("#3C3CB0");

  /**
   * Optional listener that receives forwarded progress and finish events; while it is null nothing
   * is forwarded.
   */
  private AMLDatabaseImportFeedback parentImportFeedback = null;

  private AMLDatabaseImportFeedback importFeedback = new DataImportFeedback();

  private TextView myPath;

  private TextView shapefilesFound;

  private TextView dataFilesFound;

  private Button createDbButton;

  private Button updateDbButton;

  private Button dirUpButton;

  private ListView directoryFileList;

  /**
   * Directory currently listed. It is imported when no zip is picked, and its parent is the target
   * of the up button.
   */
  private File pickedDir;
  
  /**
   * Null when no zip is picked. When set, it takes precedence over pickedDir in
   * startImportDataTask, and opening any directory clears it.
   */
  private File pickedZipFile;
  
  private FileDirDataAdapter fileDirDataAdapter;
  
  private ProgressInfoDialogFragment importInfoDialog = null;

  /**
   * Kept in a field because on the zip path startDataImport runs later, from the extract feedback,
   * and still needs the chosen mode.
   */
  private AMLDatabaseImportMode importMode = null;
  
  /**
   * Non-null from startDataImport until onImportFinish; while it is set, startImportDataTask
   * refuses to start again.
   */
  private AMLDatabaseImportTask importTask = null;
  
  /**
   * If set before the dialog is created, this file's directory is opened and the file is picked as
   * the zip, without checking its extension.
   */
  private String projectUri;
  
  private ZipExtractFeedback zipExtractFeedback = new ZipExtractFeedback();

  /**
   * Its output directory is what clearZipExtractedData deletes; it is null when nothing is
   * extracted.
   */
  private ZipFileExtractTask zipExtractTask = null; 
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.import_data, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.pick_source_of_data_import);

    // widgets
    myPath = (TextView) view.findViewById(R.id.import_data_currentPath);
    shapefilesFound = (TextView) view.findViewById(R.id.import_data_shapefilesFound);
    dataFilesFound = (TextView) view.findViewById(R.id.import_data_zipFileWasPicked);
    directoryFileList = (ListView) view.findViewById(R.id.import_data_directoryFileList);
    directoryFileList.setOnItemClickListener(onListItemClick);
    
    createDbButton = (Button) view.findViewById(R.id.import_data_createDbButton);
    createDbButton.setOnClickListener(onButtonClickListener);

    updateDbButton = (Button) view.findViewById(R.id.import_data_updateDbButton);
    updateDbButton.setOnClickListener(onButtonClickListener);

    dirUpButton = (Button) view.findViewById(R.id.import_data_dirUpButton);
    dirUpButton.setOnClickListener(onButtonClickListener);

    Button showHelp = (Button) view.findViewById(R.id.import_data_showHelp);
    showHelp.setOnClickListener(onButtonClickListener);

    // model(adapter)
    fileDirDataAdapter = new FileDirDataAdapter(
        getActivity());

    // open root directory
    openDir(new File(RootPath));
    directoryFileList.setAdapter(fileDirDataAdapter);

    builder.setView(view);

    // buttons
    builder.setNeutralButton(R.string.close, null);
    AlertDialog dialog = builder.create();
    
    dialog.setCanceledOnTouchOutside(true);

    // Runs after the root listing, so the project's directory replaces it.
    if (projectUri != null) {
      selectProject(projectUri);
    }

    return dialog;
  }
  
  /**
   * @param projectUri the projectUri to set
   */
  public void setProjectUri(String projectUri) {
    this.projectUri = projectUri;
  }

  /**
   * openDir clears any zip pick, so the file is picked only after its directory is open. A path
   * with no parent gives null here, and setDirectory then throws IllegalArgumentException.
   */
  private void selectProject(String projectUri) {
    File pickedFile = new File(projectUri);
    openDir(pickedFile.getParentFile());
    setPickedZipFile(pickedFile);
  }

  /**
   * Remembers a dismiss request that arrived after onSaveInstanceState, so that onResume can
   * repeat it.
   */
  private boolean wasDismissed = false;
  
  /**
   * While instance state is saved (for example, when an import finishes with the activity in the
   * background), the real dismiss is skipped and replayed from onResume.
   */
  public void dismiss() {
    wasDismissed = true;
    if (!wasSavedInstanceState) {
      super.dismiss();
    }
  }
  
  private boolean wasSavedInstanceState = false;

  public void onResume() {
    super.onResume();
    wasSavedInstanceState = false;
    if (wasDismissed) {
      dismiss();
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    wasSavedInstanceState = true;
    super.onSaveInstanceState(outState);
  }

  public void setParentImportFeedback(AMLDatabaseImportFeedback parentImportFeedback) {
    this.parentImportFeedback = parentImportFeedback;
  }
  
  /**
   * The destructive EMPTY_MODE import starts only after the user confirms; "no" does nothing.
   */
  private void confirmCreatingDB() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.ic_action_warning);
    builder.setTitle(getText(R.string.data_import_confirm_delete_db_title));
    builder
        .setMessage(getText(R.string.data_import_confirm_delete_db_description));
    builder.setPositiveButton(android.R.string.yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            startImportDataTask(AMLDatabaseImportMode.EMPTY_MODE);
          }
        });
    builder.setNegativeButton(android.R.string.no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Action for 'NO' Button
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * A directory opens only if it is readable, and a file is picked only if it ends in .zip;
   * clicking a .shp row does nothing, because shapefiles are imported through their directory.
   */
  OnItemClickListener onListItemClick = new OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      File pickedFileOrDir = fileDirDataAdapter.getFile(position);
      if (pickedFileOrDir.isDirectory() && pickedFileOrDir.canRead()) {
        openDir(pickedFileOrDir);
      } else if (pickedFileOrDir.isFile() && hasFileZipExtension(pickedFileOrDir)) {
        setPickedZipFile(pickedFileOrDir);
      }
    }
  };

  OnClickListener onButtonClickListener = new OnClickListener() {
    public void onClick(View button) {
      if (button.getId() == R.id.import_data_createDbButton) {
        confirmCreatingDB();
      } else if (button.getId() == R.id.import_data_updateDbButton) {
        startImportDataTask(AMLDatabaseImportMode.UPDATE_MODE);
      } else if (button.getId() == R.id.import_data_dirUpButton) {
        // Up stops at the filesystem root, where getParentFile returns null.
        if (pickedDir.getParentFile() != null) {
          openDir(pickedDir.getParentFile());
        }
      } else if (button.getId() == R.id.import_data_showHelp) {
        showHelpDialog();
      }

    }
  };

  /**
   * The order matters: the zip pick is cleared and the adapter relisted before the shapefile hint
   * and the buttons are computed from the new listing. The adapter throws if directory is null or
   * is not a directory.
   */
  private void openDir(File directory) {
    pickedDir = directory;
    setPickedZipFile(null);
    myPath.setText(directory.getAbsolutePath());
    fileDirDataAdapter.setDirectory(directory);
    shapefilesFound.setVisibility(fileDirDataAdapter.containsShpFiles() ? View.VISIBLE : View.GONE);  
    dirUpButton.setEnabled(!fileDirDataAdapter.isRootDirectory());
    enableImportButtons();
  }
  
  /**
   * Compares references, so the label, the rows and the buttons are refreshed only when the pick
   * actually changes.
   */
  private void setPickedZipFile(File pickedFileOrDir) {
    if (pickedZipFile != pickedFileOrDir) {
      pickedZipFile = pickedFileOrDir;
      String text = getString(R.string.import_data_zip_file_was_picked);
      if (pickedZipFile != null) {
        // For example, "pkg;2.zip" is shown as "pkg", while "data.zip" is shown unchanged.
        text += " " + simplifyMlasPackageName(pickedZipFile.getName());
      }
      dataFilesFound.setText(text);
      dataFilesFound.setVisibility(pickedZipFile != null ? View.VISIBLE : View.GONE);
      // Redraws the visible rows.
      directoryFileList.invalidateViews();
      enableImportButtons();
    }
  }
  
  /**
   * Returns the part of the file name before the first ';', or the whole name
   * when it contains no ';'.
   */
  public static String simplifyMlasPackageName(final String fileName) {
    return fileName.contains(";")
        ? fileName.split(";")[0]
        : fileName;
  }
  
  private void enableImportButtons() {
    // Import is possible when the listing contains at least one .shp file or a zip is picked.
    boolean enable = fileDirDataAdapter.containsShpFiles() || pickedZipFile != null;
    createDbButton.setEnabled(enable);
    updateDbButton.setEnabled(enable);
  }
  
  /**
   * Deletes the whole extraction output directory and drops the task, so the next extraction
   * starts fresh; does nothing when no extraction was made.
   */
  private void clearZipExtractedData() {
    if (zipExtractTask != null) {
      String unzippedDir = zipExtractTask.getOutputDirPath();
      FileHelper.deleteDirectoryWithContent(new File(unzippedDir));
      zipExtractTask = null;
    }
  }
  
  private boolean hasFileZipExtension(File file) {
    return StringUtils.endsWith(file.getName(), ZipFileExtension, true);
  }
  
  private boolean hasShapefileExtension(File file) {
    return StringUtils.endsWith(file.getName(), ShpFileExtension, true);
  }
  
  /**
   * Keeps two lists in the same sorted order: fileDirList holds the File objects and the adapter
   * holds the display strings, so a row position maps to its file through getFile.
   */
  private class FileDirDataAdapter extends ArrayAdapter<String> {
    private File currentDir;
    private boolean containsShpFilesFlag = false;
    /**
     * Default row text colour, captured from the first row rendered. It is restored on later rows
     * so that a recycled view from a .zip or .shp row does not keep that row's colour.
     */
    private Integer initTextColor = null;
    private ArrayList<File> fileDirList = new ArrayList<File>();
    
    public FileDirDataAdapter(Context context) {
      super(context, R.layout.file_row, new ArrayList<String>());
    }
    
    public boolean containsShpFiles() {
      return containsShpFilesFlag;
    }
    
    public File getFile(int position) {
      return fileDirList.get(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      TextView rowText = (TextView) view.findViewById(R.id.rowtext);
      File fileOrDir = fileDirList.get(position);
      if (initTextColor == null) {
        initTextColor = rowText.getCurrentTextColor(); 
      } else {
        rowText.setTextColor(initTextColor);
      }
      if (fileOrDir.isFile()) {
        if (hasFileZipExtension(fileOrDir)) {
          rowText.setTextColor(ZipFileTextColor);
        } else if (hasShapefileExtension(fileOrDir)) {
          rowText.setTextColor(ShpFileTextColor);
        }
      }
      return view;
    }
    
    public void setDirectory(File currentDir) {
      if (currentDir == null) throw new IllegalArgumentException("Current dir cannot be a null reference.");
      if (!currentDir.isDirectory()) throw new IllegalArgumentException("Current dir must be a directory");
      // Compares references: passing the same File object does not relist, while a new File for
      // the same path does.
      if (this.currentDir != currentDir) {
        this.currentDir = currentDir;
        fillAdapterWithDirsAndFiles();
      }
    }
    
    public boolean isRootDirectory() {
      return RootDir.equals(currentDir);
    }
    
    private void fillAdapterWithDirsAndFiles() {
      fileDirList.clear();
      containsShpFilesFlag = false;
      // listFiles returns null if the directory cannot be listed; the adapter is then emptied.
      File[] itemsArray = currentDir.listFiles();
      if (itemsArray != null) {
        for (File file : itemsArray) {
          // Only directories, .shp files and .zip files are listed; any one .shp file sets the
          // flag.
          if (file.isDirectory()) {
            fileDirList.add(file);
          } else if (hasShapefileExtension(file)) {
            fileDirList.add(file);
            containsShpFilesFlag = true;
          } else if (hasFileZipExtension(file)) {
            fileDirList.add(file);
          }
        }
        // sort fileDirList: directories first, then by name ignoring case
        Collections.sort(fileDirList, new Comparator<File>() {
          public int compare(File lhs, File rhs) {
            return lhs.isDirectory() 
            ? (rhs.isFile() ? -1 : lhs.getName().compareToIgnoreCase(rhs.getName()))
            : (rhs.isDirectory() ? 1 : lhs.getName().compareToIgnoreCase(rhs.getName()));
          }
        });

        clear();
        // fill adapter
        for (File fd : fileDirList) {
          // A trailing "/" marks directories, and also entries that no longer exist.
          if (fd.isDirectory() || !fd.exists()) {
            this.add(fd.getName() + "/");
          } else {
            this.add(fd.getName());
          }
        }
      } else {
        clear();
      }

      notifyDataSetChanged();
    }

  };
  
  private class DataImportFeedback implements AMLDatabaseImportFeedback {
    public void onImportProgress(String progressInfo) {
      if (importInfoDialog != null) {
        importInfoDialog.setProgressInfo(progressInfo);
      }
      if (parentImportFeedback != null) {
        parentImportFeedback.onImportProgress(progressInfo);
      }
    }

    public void onImportFinish(AMLDatabaseImportResult result) {
      // Cleared first so that a new import can start; startImportDataTask ignores a start while a
      // task is set.
      importTask = null;
      if (importInfoDialog != null) {
        importInfoDialog.dismiss();
        importInfoDialog = null;
      }
      
      clearZipExtractedData();
      
      if (parentImportFeedback != null) {
        parentImportFeedback.onImportFinish(result);
      }
      int resultResId = AMLDatabaseImportResult.getInfoResourceId(result);
      if (result == AMLDatabaseImportResult.SUCCESS) {
        Toast.makeText(getActivity(), resultResId, Toast.LENGTH_SHORT).show();
        // On success this dialog closes; on failure it stays open under a warning dialog.
        dismiss();
      } else {
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.data_import_title)
        .setMessage(resultResId)
        .setIcon(R.drawable.ic_action_warning)
        .setNeutralButton(R.string.close, null)
        .create()
        .show();
      }
    }
  };
  
  private class ZipExtractFeedback implements ZipFileExtractTask.ExtractFeedback {
    public void onExtractProgress(int progressPercent) {
      if (importInfoDialog != null) {
        String zipExtractProgressFormat = getString(R.string.data_import_zip_extract_progress_format);
        // The format string receives the percent as its only argument.
        importInfoDialog.setProgressInfo(String.format(zipExtractProgressFormat, progressPercent));
      }
    }
    
    public void onExtractFinish(ZipFileExtractTask extractTask, ExtractResult result) {
      if (result != ExtractResult.SUCCESS && result != ExtractResult.CANCELLED) {
        Log.w(TAG, "Zip Extract finished with: " + extractTask.getErrorDetails());
      }
      // The zip pick is cleared whatever the result, so a new zip has to be picked again.
      setPickedZipFile(null);
      if (result == ExtractResult.SUCCESS) {
        Collection<String> extractedDirsAndFiles = extractTask.getExtractedDirsAndFiles();
        File importFromDir = null;
        // The first extracted shapefile, in the order the task reports, decides which directory is
        // imported; shapefiles in other directories are ignored.
        for (String dirOrFile : extractedDirsAndFiles) {
          File df = new File(dirOrFile);
          if (df.isFile() && hasShapefileExtension(df)) {
            importFromDir = df.getParentFile();
            break;
          }
        }
        if (importFromDir != null) {
          startDataImport(importFromDir);
          // Returns early so that the progress dialog and the extracted files stay in place;
          // onImportFinish later dismisses the dialog and deletes the files.
          return;
        } else {
          String message = getString(R.string.data_import_zip_file_contains_no_geometry);
          new AlertDialog.Builder(getActivity())
          .setTitle(R.string.data_import_title)
          .setMessage(message)
          .setIcon(R.drawable.ic_action_warning)
          .setNeutralButton(R.string.close, null)
          .create()
          .show();
        }
      }
      
      // Reached when no shapefile was found, when extraction failed or when it was cancelled.
      if (importInfoDialog != null) {
        importInfoDialog.dismiss();
        importInfoDialog = null;
      }
      
      clearZipExtractedData();
      
      // Cancellation ends silently; any other non-success result gets an error dialog that names
      // the zip path.
      if ((result != ExtractResult.SUCCESS) && (result != ExtractResult.CANCELLED)) {
        String message = getString(R.string.data_import_zip_extract_error_format);
        message = String.format(message, extractTask.getInputFilePath());
        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.data_import_title)
        .setMessage(message)
        .setIcon(R.drawable.ic_action_warning)
        .setNeutralButton(R.string.close, null)
        .create()
        .show();
      }
    }
  }
  
  private void showHelpDialog() {
    ImportDataHelpDialog helpDialog = new ImportDataHelpDialog();
    helpDialog.showDialog(getFragmentManager(), false, null);
  }
  
  private void startImportDataTask(AMLDatabaseImportMode importMode) {
    // Only one import at a time; a start while an earlier one is still set is ignored.
    if (importTask != null) {
      Log.w(TAG, "Data import was not finished.");
      return;
    }
    if (pickedZipFile == null && pickedDir == null) {
      // Throws, so callers must open a directory or pick a zip first; openDir during dialog
      // creation always sets pickedDir.
      throw new IllegalStateException("There is no directory or zip file picked for data import.");
    }
    this.importMode = importMode;
    // The progress dialog cannot be cancelled, and it is added with commitAllowingStateLoss so
    // that the add does not throw if state was already saved.
    importInfoDialog = new ProgressInfoDialogFragment();
    importInfoDialog.setCancelable(false);
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.add(importInfoDialog, importInfoDialog.getClass().getSimpleName());
    ft.commitAllowingStateLoss();

    if (pickedZipFile != null) {
      startZipExtraction(pickedZipFile);
    } else {
      startDataImport(pickedDir);
    }
  }

  /**
   * Extracts into <storage>/temp/<zip name without .zip>; for example, "pkg.zip" goes into
   * temp/pkg. An existing directory there is reused, not emptied.
   */
  private void startZipExtraction(File zipFile) {
    if (zipExtractTask != null) {
      Log.w(TAG, "Zip extract task was not cleared");
    }

    File tempDir = Environment.getExternalStorageDirectory();
    if (tempDir == null) {
      tempDir = Environment.getDataDirectory();
    }
    File tempRootDir = new File(tempDir, TempDirName);
    String dirName = zipFile.getName();
    if (StringUtils.endsWith(dirName, ZipFileExtension, true)) {
      dirName = dirName.substring(0, dirName.length() - ZipFileExtension.length());
    }
    File extractDir = new File(tempRootDir, dirName);
    if (!extractDir.exists()) {
      extractDir.mkdirs();
    }
    
    zipExtractTask = new ZipFileExtractTask(zipFile.getAbsolutePath(), extractDir.getAbsolutePath());
    zipExtractTask.execute(zipExtractFeedback);
  }

  private void startDataImport(File importFromDir) {
    int ver = 0;
    try {
      // The app's version code is passed to the import task; it stays 0 if the package lookup
      // fails.
      ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
    } catch (NameNotFoundException e) {
      Log.e(TAG, e.toString());
      e.printStackTrace();
    }
    
    AMLDatabaseImportTask dataImportTask = 
        new AMLDatabaseImportTask(getActivity(), importFeedback, importMode, ver);
    // Set before importData runs, so the one-import-at-a-time guard is already active.
    importTask = dataImportTask;
    dataImportTask.importData(importFromDir.getAbsolutePath());
  }
  
}
