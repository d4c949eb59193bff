package pl.com.norveno.android.libs.mlasextension.maptools.measurementtool;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Keeps an in-progress measurement in a plain text file made of sections; each tag line is
 * followed by its value lines until the next tag.
 */
public class LayerMeasurementToolFileBackup {
	private static final String TAG = LayerMeasurementToolFileBackup.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final String GUID_FIELD = "[guid]";
	private static final String LAYER_FIELD = "[layer]";
	private static final String ATTRIBUTES_FIELD = "[attributes]";
	private static final String GEOMETRY_FIELD = "[geometry]";
	/**
	 * Any line starting with one of these tags ends the section being replaced, so section values
	 * must not begin with a tag.
	 */
	private static final String[] TAG_FIELDS = new String[] {GUID_FIELD, ATTRIBUTES_FIELD, GEOMETRY_FIELD, LAYER_FIELD};
	private static final String NEW_LINE = "\n";
	
	public class BackupFileContent {
		public final ArrayList<LayerAttributeValue> attributes;
		public final String uuid;
		public final String layer;
		public final Geometry geometry;
		
		public boolean isValid() {
			return !StringUtils.isNullOrEmpty(uuid)
					&& !StringUtils.isNullOrEmpty(layer);
		}
		
		public BackupFileContent(ArrayList<LayerAttributeValue> attributes, String uuid, String layer, Geometry geom) {
			this.attributes = attributes;
			this.uuid = uuid;
			this.layer = layer;
			this.geometry = geom;
		}
	}

	/** File with backup data. */
	private File file;

	/** Task writing geometry. */
	private FileWriterTask writerTask;
	
	/**
	 * Initialize a file backup store for LayerMeasurementTool.
	 * @param file
	 */
	public LayerMeasurementToolFileBackup(File file) {
		this.file = file;
	}
	
	/**
	 * Initializes backup file by writing GUID and layer name
	 */
	public void initFile(String uuid, String layermeasure) {
		try {
			FileWriter fileWriter = new FileWriter(file, false);

			String message;

			message = String.format("%s%s%s%s%s%s%s",
					GUID_FIELD, NEW_LINE,
					uuid, NEW_LINE,
					LAYER_FIELD, NEW_LINE,
					layermeasure);
			
			fileWriter.write(message);
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replace existing attributes in file with {@code attributes}
	 * @param attributes
	 */
	public synchronized void updateAttributes(AttributeTableItem attributes) {
		try {
			// A missing file is only logged; opening the reader right after then throws
			// FileNotFoundException.
			if(!file.isFile()) {
				System.out.println("Parameter is not an existing file");
			}

			//Construct the new file that will later be renamed to the original filename.
			File tempFile = new File(file.getAbsolutePath() + ".tmp");

			BufferedReader br = new BufferedReader(new FileReader(file));
			PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
			String line = null;
			boolean hasAttributes = false;
			
			// Read from the original file and write to the new
			// unless content matches data to be removed.
			while ((line = br.readLine()) != null) {
				if (hasAttributes) {
					if (isTag(line)) {
						hasAttributes = false;
					}
				}
				
				if (!line.trim().startsWith(ATTRIBUTES_FIELD) && !hasAttributes) {
					pw.println(line.trim());
					pw.flush();
				} else {
					hasAttributes = true;
				}
				
			}
			
			pw.println(ATTRIBUTES_FIELD);
			// Columns and values are paired by index, so both lists must be the same length,
			// written as key=value lines.
			for (int i = 0; i < attributes.getColumns().size(); i++) {
				pw.print(attributes.getColumns().get(i));
				pw.print("=");
				pw.print(attributes.getValues().get(i));
				pw.println();
			}
			
			pw.close();
			br.close();

			// Delete the original file
			if (!file.delete()) {
				System.out.println("Could not delete file");
			}

			// Rename the new file to the filename the original file had.
			if (!tempFile.renameTo(file)) {
				System.out.println("Could not rename file");
			}
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Update geometry data in backup file.
	 * If the writing task is already in progress, nothing is done.
	 * @param geometry
	 */
	public void updateGeometry(Geometry geometry) {
		// A new write starts only when none exists or the previous one has finished; geometry sent
		// while a write is running is dropped, not queued.
		if (this.writerTask == null
				|| (this.writerTask != null
						&& this.writerTask.getStatus() == AsyncTask.Status.FINISHED)) {
			this.writerTask = new FileWriterTask();
			this.writerTask.execute(geometry);
		}
	}
	
	/**
	 * Clears backup data by deleting the file, meaning normally measurement is over or was discarded.
	 */
	public synchronized void clearFile() {
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Completely deletes file.
	 */
	public synchronized void deleteFile() {
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Same rewrite scheme as updateAttributes but for the geometry section, stored as one WKT
	 * line.
	 */
	private class FileWriterTask extends AsyncTask<Geometry, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Geometry... geom) {
			synchronized (LayerMeasurementToolFileBackup.this) {
				try {
					if(!file.isFile()) {
						System.out.println("Parameter is not an existing file");
						return false;
					}
	
					//Construct the new file that will later be renamed to the original filename.
					File tempFile = new File(file.getAbsolutePath() + ".tmp");
	
					BufferedReader br = new BufferedReader(new FileReader(file));
					PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
					String line = null;
					boolean hasGeometry = false;
					
					// Read from the original file and write to the new
					// unless content matches data to be removed.
					while ((line = br.readLine()) != null) {
						if (hasGeometry) {
							if (isTag(line)) {
								hasGeometry = false;
							}
						}
						
						if (!line.trim().startsWith(GEOMETRY_FIELD) && !hasGeometry) {
							pw.println(line.trim());
							pw.flush();
						} else {
							hasGeometry = true;
						}
						
					}
					
					WKTWriter wktWriter = new WKTWriter();
					pw.println(GEOMETRY_FIELD);
					pw.println(wktWriter.write(geom[0]));
					
					pw.close();
					br.close();
	
					// Delete the original file
					if (!file.delete()) {
						System.out.println("Could not delete file");
						return false;
					}
	
					// Rename the new file to the filename the original file had.
					if (!tempFile.renameTo(file)) {
						System.out.println("Could not rename file");
					}
				}
				catch (FileNotFoundException ex) {
					ex.printStackTrace();
					return false;
				}
				catch (IOException ex) {
					ex.printStackTrace();
					return false;
				}
				return true;
			}
		}
	}
	
	/**
	 * Leading whitespace is ignored when matching tags.
	 */
	private boolean isTag(String line) {
		boolean result = false;
		
		for (String s : TAG_FIELDS) {
			if(line.trim().startsWith(s)) {
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Loads a backup file content and returns data packed in a BackupFileContent object.
	 * @return The backup data. {@code null} if file does not exist or could not be read.
	 */
	public BackupFileContent loadFromFile() {
		BackupFileContent result = null;
		
		if (file.exists()) {
			BufferedReader reader = null;
			
			try {
				reader = new BufferedReader(new FileReader(file));
				String line = null;
				
				String uuid = null;
				String layer = null;
				Geometry geom = null;
				ArrayList<LayerAttributeValue> attributes = new ArrayList<LayerAttributeValue>();
				boolean isAttributeRead = false;
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('=');
				
				// Each tag reads its value from the following line; a tag on the last line makes
				// readLine return null and trim throws.
				while ((line = reader.readLine()) != null) {
					
					if (line.trim().equals(GUID_FIELD)) {
						isAttributeRead = false;
						//read next line
						uuid = reader.readLine().trim();
					} else if(line.trim().equals(LAYER_FIELD)) {
						isAttributeRead = false;
						//read next line
						layer = reader.readLine().trim();
					} else if (line.trim().equals(GEOMETRY_FIELD)) {
						isAttributeRead = false;
						try {
							WKTReader wktReader = new WKTReader();
							
							//read next line
							String wktInput = reader.readLine();
							geom = wktReader.read(wktInput);
							// Restored geometry is always assigned the PL1992 SRID, whatever the
							// original used.
							geom.setSRID(SpatialReferenceSystem.PL1992.srid);
						} catch (ParseException e) {
							geom = null;
							e.printStackTrace();
						}
					} else if (line.trim().equals(ATTRIBUTES_FIELD) || isAttributeRead){

						isAttributeRead = true;
						splitter.setString(line.trim());

						if (!line.trim().equals(ATTRIBUTES_FIELD) && splitter.hasNext()) {
							String key = splitter.next();
							String val = "";
							
							if (splitter.hasNext()) {
								val = splitter.next();
							}
							attributes.add(new LayerAttributeValue(key, val));
						}
					}
				}
				
				// The result may have null uuid or layer; callers should check isValid.
				result = new BackupFileContent(attributes, uuid, layer, geom);

			}
			catch (FileNotFoundException ex) {
				ex.printStackTrace();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					if(reader != null) {
						reader.close();
					}
				}
				catch (FileNotFoundException ex) {
					result = null;
					ex.printStackTrace();
				}
				catch (IOException ex) {
					result = null;
					ex.printStackTrace();
				}
			}
			
		}
		
		return result;
	}

}
