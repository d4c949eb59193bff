/*
 * Copies image and font files from one directory into an SQLite database that the constructor
 * opens or creates at a given path. loadResources walks the directory in name order. A file whose
 * name ends in png, jpg, jpeg or ttf either goes to the resource table, stored with its name and
 * extension, or goes to the images table, tagged with a geometry id taken from imgs. The shared
 * index field ties the walk to imgs: each visited entry, matched or not, moves it one step, so the
 * n-th entry in sorted order reads imgs[n-1]. All writes go through the one db handle set at
 * construction.
 */
package pl.com.norveno.android.sld;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Each instance keeps its own index, sw flag and database handle, so separate instances do not
 * share positions in imgs.
 */
public class ImageLoader {
  
  /**
   * Filler text stored unchanged as the description of every row that addImages inserts, so all
   * image rows carry the same description.
   */
  private static final String lorem = "Lorem ipsum dolor sit amet nibh. Etiam wisi nibh, ut massa. Integer gravida "
      + "vitae, egestas purus. Aenean commodo odio. Class aptent taciti sociosqu ad litora torquent "
      + "per inceptos hymenaeos. Fusce ullamcorper fringilla, vulputate risus vehicula enim diam eu dui "
      + "tellus, at tortor. Phasellus vitae ultrices posuere cubilia Curae, Phasellus sem. Suspendisse "
      + "at eros. Nullam dui imperdiet facilisis eget, aliquet quis, massa. Ut eget odio nonummy "
      + "condimentum interdum wisi eget metus imperdiet lectus nulla fermentum sapien vitae leo. Nullam "
      + "at nulla. Ut wisi eget leo non dui vitae turpis egestas. Mauris viverra sem tincidunt nec, "
      + "nisl. Vestibulum rutrum vel, quam. Pellentesque mattis id, libero. Proin rhoncus vel, urna. "
      + "Phasellus vestibulum. Nullam dapibus nisl. Nulla iaculis leo. Suspendisse turpis egestas. Aenean "
      + "nulla sit amet, elementum ultrices. Vestibulum dignissim nibh. Etiam accumsan pede purus, nec "
      + "tincidunt risus libero, facilisis vel, purus. Class aptent taciti sociosqu ad litora torquent "
      + "per inceptos hymenaeos. Curabitur urna ligula condimentum sed, pretium justo. Donec nec ligula "
      + "placerat vestibulum. Nunc elementum. Mauris eros porttitor a, sodales semper, enim quis augue. "
      + "Nulla cursus consequat, augue quis est. Sed sagittis eget, wisi. Phasellus vulputate tempus at, "
      + "suscipit id, lacinia neque. Class aptent taciti sociosqu ad litora torquent per inceptos hymenaeos. "
      + "Phasellus vestibulum nec, pharetra elementum. Nunc arcu vel massa. Nam vestibulum eget, ante. "
      + "Mauris tortor. Aliquam quis venenatis lorem semper lobortis. Vivamus nec augue. Sed sagittis vel, "
      + "massa. Proin odio. Nam quis neque ante, vitae tellus tincidunt lorem. Vestibulum turpis eget quam "
      + "volutpat urna. Nunc dolor rhoncus eu, purus. Aenean facilisis diam placerat ante. Integer ultrices "
      + "volutpat. Donec nonummy a, dui. Nullam augue quis orci vel turpis cursus vitae, rutrum lorem. "
      + "Maecenas nec tincidunt sed, luctus nisl. Nullam at lorem. In pede. Pellentesque laoreet metus "
      + "sed sem. Cras non placerat velit rutrum consectetuer adipiscing elit. Donec vitae massa ut nulla "
      + "eu orci. Suspendisse potenti. Aliquam malesuada congue. Maecenas tortor at eros. Aliquam erat "
      + "fermentum leo velit lectus eget velit nulla sem sit amet metus. Curabitur tincidunt quis, wisi. "
      + "Vivamus risus. Donec vitae erat lacinia arcu ac eros ut sapien. Aliquam feugiat velit. Nulla "
      + "dignissim non, sollicitudin eu, rhoncus nunc, rhoncus placerat pulvinar, libero. Praesent elit "
      + "tincidunt nulla. Morbi facilisis vel, purus. Class aptent taciti sociosqu ad litora torquent per "
      + "inceptos hymenaeos. Curabitur tempor. Phasellus vitae massa id aliquet pulvinar, libero. Proin "
      + "ultrices tortor lacus sagittis eleifend. Nulla facilisi. Mauris aliquet molestie. Vivamus "
      + "consectetuer at, metus. Maecenas nec velit cursus magna. Ut consequat auctor eu, ullamcorper "
      + "nec, sagittis ultricies. Donec ullamcorper lorem sodales in, suscipit a, sollicitudin mi "
      + "quam, ultrices posuere tristique lorem. Integer adipiscing. Mauris fringilla gravida. Duis "
      + "mauris mattis ipsum pharetra lobortis sem. Sed lacinia, urna et justo. Praesent odio orci, "
      + "viverra venenatis nulla a odio eget ipsum ut arcu. Maecenas nisl a augue mi, quis dolor. "
      + "Morbi ligula tristique senectus et ultrices sit amet augue at eros orci ac sapien. Curabitur tincidunt "
      + "lorem. Vivamus faucibus quis, vestibulum vehicula. Duis non sapien. Nam mattis, magna arcu, "
      + "eget dolor in dolor. Duis gravida, nisl in est ullamcorper augue, dictum sed, aliquam pharetra "
      + "porttitor vitae, faucibus at, posuere commodo, volutpat tempus enim dolor placerat velit "
      + "suscipit rutrum. In molestie elit, varius in, vulputate tellus non felis. Quisque sit amet "
      + "libero odio eget gravida pulvinar. Morbi vitae turpis. Nullam semper leo. Suspendisse egestas "
      + "volutpat. Phasellus vestibulum. Aenean ligula. Nam tempor elit sed augue nec turpis non dolor. "
      + "Donec eu fermentum eget, cursus at, imperdiet faucibus eu, auctor mattis. Aliquam erat "
      + "consectetuer elit. Nam nunc semper facilisis dignissim nibh. Donec eu wisi. Integer lorem "
      + "fermentum sed, vestibulum faucibus eros malesuada fames ac imperdiet neque. Sed diam ac nibh "
      + "quis velit nulla id quam. Vestibulum. Proin cursus molestie. Vivamus consectetuer adipiscing "
      + "justo euismod orci id leo vel odio. Nunc ipsum primis in turpis dolor, scelerisque urna "
      + "mauris, placerat porta ornare, orci sem dolor sit amet, consectetuer adipiscing ligula. "
      + "Nam ac erat. Aliquam ut felis vitae arcu a elit. Donec interdum rhoncus, dolor tellus felis "
      + "neque, quis erat blandit risus metus sed enim non placerat pharetra pede. Nulla sed condimentum "
      + "interdum consectetuer lacus. Ut sagittis vel, hendrerit sed, rutrum ut, lectus. Nam sed dui. "
      + "Mauris viverra semper semper dui, in est a urna. Nullam luctus, pellentesque dolor. Praesent "
      + "tortor vehicula ut, metus. Curabitur nec turpis faucibus venenatis suscipit. Suspendisse a "
      + "venenatis arcu. Praesent est porta tincidunt. Proin gravida sem. In eros cursus ante. Pellentesque "
      + "suscipit erat. In molestie sagittis. Vestibulum scelerisque. Duis vehicula est. Curabitur "
      + "imperdiet, neque magna quis mauris sit amet, ante. Donec eu nunc ac turpis nec odio. Donec "
      + "rutrum ut, dolor. Aenean gravida gravida sagittis. Curabitur eget sapien enim vel turpis. "
      + "Proin cursus, mi eget sem at lobortis velit. Donec orci. Vestibulum a nunc felis, volutpat laoreet. "
      + "Nam suscipit, dolor sit amet, libero. Maecenas pulvinar porta ligula. Nam eu libero. Vestibulum "
      + "tincidunt. Fusce in lacus tellus vulputate quam. Pellentesque fringilla ligula eget lectus. "
      + "Fusce facilisis felis, in dolor. Morbi commodo. Curabitur magna quis orci. In bibendum tellus, "
      + "quis ultricies quis, commodo magna, at arcu. In molestie aliquam. Etiam varius in, convallis "
      + "turpis. Vivamus nonummy sagittis. Vestibulum ante pulvinar semper nec, hendrerit nunc tempus "
      + "at, enim. Praesent tortor. Cum sociis natoque penatibus et magnis dis parturient montes, nascetur "
      + "ridiculus mus. Pellentesque facilisis. Maecenas in faucibus et, vehicula sed, dapibus sit amet "
      + "mi vitae metus facilisis congue. Mauris purus. Sed euismod quis, velit. Pellentesque quam eget "
      + "lectus. Nullam fermentum laoreet, purus at arcu. Donec non dolor. Duis mauris et leo. In hac "
      + "habitasse platea dictumst. Vestibulum scelerisque lorem velit wisi, ullamcorper id, pretium "
      + "vitae, dictum sed, imperdiet id, pretium porttitor. Aenean aliquet, purus vitae urna. Phasellus "
      + "a sapien. Suspendisse vel blandit lobortis. Vivamus ullamcorper sem leo ut malesuada fames ac diam. "
      + "Ut vel risus. Nullam aliquet. Donec gravida elit. Mauris rutrum, libero a augue a nunc volutpat "
      + "a, mauris. Pellentesque eget sem. In hac habitasse platea dictumst. Nulla facilisi. Vestibulum "
      + "vel blandit eros, id fringilla id, adipiscing ac, mattis id, felis. Duis non ligula erat "
      + "gravida turpis. Cras vitae massa nisl, blandit malesuada. Ut molestie tincidunt. Maecenas "
      + "vehicula, tortor lacus pede, molestie mollis ut, lobortis fringilla, nibh. Maecenas elit ornare "
      + "a, condimentum nulla. Curabitur eget odio tellus quis nibh. Fusce venenatis blandit tempus "
      + "ipsum. Praesent vitae libero. Duis vehicula wisi, aliquam eget, dapibus aliquam at, viverra "
      + "mattis. Pellentesque fringilla elementum quis, tellus. Curabitur arcu sed dui. Class aptent "
      + "taciti sociosqu ad litora torquent per conubia nostra, per inceptos hymenaeos. Sed sagittis "
      + "nibh quis justo. Vestibulum vestibulum, dolor urna a mauris. Mauris nec dui. Morbi hendrerit. "
      + "Donec in faucibus gravida vitae, dapibus ut, sagittis lectus vulputate at, mollis nunc justo, "
      + "condimentum enim interdum vitae, imperdiet consequat. Quisque pretium tincidunt. Aliquam commodo "
      + "sit amet, magna. Ut sagittis lacus rhoncus laoreet hendrerit risus. Morbi congue id, pretium "
      + "tincidunt. Praesent ante. Vivamus est ultricies urna turpis augue, vel quam et ultrices volutpat. "
      + "Nullam eleifend vitae, cursus aliquet. Donec suscipit enim. Pellentesque porta ligula nulla, "
      + "accumsan rutrum, est massa tellus, fringilla augue ut tellus ac enim non nonummy justo vulputate "
      + "aliquam ut, eros. Quisque vestibulum. Pellentesque nunc posuere cubilia Curae, Quisque vestibulum. "
      + "Cras enim sodales dui vel libero. Praesent ac arcu. Duis condimentum vitae, mollis lobortis. "
      + "Vivamus nibh placerat quis, placerat ante. In eros ac felis enim, sagittis tortor elit rhoncus "
      + "gravida. In bibendum varius felis fermentum a, aliquet mauris.Donec nec magna. Sed sollicitudin "
      + "orci. Nunc convallis posuere. Vestibulum elit consequat ipsum consectetuer at, nibh. Ut molestie, "
      + "nunc justo consequat auctor odio. Ut pharetra pede. Pellentesque ut wisi. Praesent elit "
      + "semper risus. Nam sed molestie lorem id mauris luctus euismod. Integer a venenatis consequat. "
      + "Quisque at fermentum ultrices fringilla lorem, iaculis at, metus. Phasellus lacinia ut, nonummy "
      + "sed, elementum vitae, pede. Sed ac lacus. Vivamus semper feugiat. Pellentesque nonummy consequat. "
      + "Cum sociis natoque penatibus et dui. Aenean vel diam. In fermentum. Aliquam ultricies ante. "
      + "Nam ullamcorper at, aliquet in, odio. Morbi tellus pede turpis gravida gravida pulvinar scelerisque. "
      + "Nam aliquet ipsum. Nam at ipsum dolor eget tempus at, auctor eu, tempus orci id leo nec augue. "
      + "Nam laoreet a, condimentum lorem eu tortor libero, pharetra elementum. Nam sit amet nunc vitae "
      + "massa. Duis sed leo lacus, congue ac, tincidunt wisi eu ipsum. Praesent vitae metus. "
      + "Curabitur lacinia neque. Sed venenatis. Donec pulvinar mollis. Nunc dictum a, imperdiet wisi, "
      + "aliquam odio. Suspendisse justo vel nonummy malesuada, arcu dolor, placerat ornare varius, "
      + "sem urna mi, nec elementum vitae, nibh. Ut sodales arcu, imperdiet wisi. Maecenas rhoncus. "
      + "Praesent blandit risus ut lacus. Vivamus fermentum risus. Nam lectus felis, volutpat a, tristique "
      + "senectus et accumsan tincidunt. Fusce ullamcorper at, rhoncus a, diam. Fusce fringilla turpis. "
      + "Proin sed enim urna, eu libero ac libero. Mauris viverra elit eu mollis tempus. Pellentesque "
      + "eu lorem velit nec dui. Pellentesque laoreet commodo, volutpat odio eu ante. Vivamus metus et "
      + "lacus euismod pulvinar at, molestie a, tristique senectus et magnis dis parturient montes, "
      + "nascetur ridiculus mus. Fusce purus laoreet sapien. Maecenas ac lacinia quis, odio. Quisque "
      + "nulla. Phasellus ipsum ac nunc iaculis leo. Suspendisse est eu ante. Pellentesque orci "
      + "luctus et enim. Praesent nunc. Donec scelerisque tellus consectetuer nisl. Sed venenatis. "
      + "Curabitur quam elit semper facilisis libero. Cras mauris mauris, rutrum ac, cursus nunc. "
      + "Suspendisse potenti. Vivamus tincidunt rutrum lorem. Maecenas in faucibus lectus non diam. "
      + "Morbi commodo. Suspendisse eu ligula in mattis id, ante. Vestibulum ante congue tellus, at "
      + "eros ipsum, molestie turpis egestas. Praesent ac pede. Vestibulum ut lobortis augue. Donec "
      + "consectetuer nec, eros. Sed dignissim erat ac lacus. Pellentesque mattis rhoncus placerat "
      + "quis, eleifend mauris consequat ipsum dolor sit amet, consectetuer lobortis diam. Nam eu "
      + "libero. Donec eu arcu quis consectetuer vestibulum iaculis. In ornare magna non ullamcorper "
      + "augue, id aliquet lorem. Sed sagittis sed, neque. Nunc accumsan at, aliquet at, congue "
      + "arcu sed libero. Duis neque at consectetuer dignissim, imperdiet velit justo neque, quis "
      + "massa molestie sed, euismod convallis eu, aliquam tortor. Nunc a mauris. Pellentesque eu "
      + "tortor. Donec a augue. Vivamus risus. Morbi eleifend pede massa, feugiat dolor. Nulla "
      + "consectetuer, augue a arcu. Cras magna felis vitae turpis cursus aliquet. In eros sed "
      + "ante. Vestibulum semper magna non purus. Sed diam vel turpis. Duis luctus, pellentesque "
      + "quis, ipsum. Vestibulum sollicitudin. Donec tempus, urna magna in erat velit sit amet, "
      + "massa. Nulla ante. Fusce consequat tortor, non diam. Nulla facilisi. Nulla ac nulla in "
      + "accumsan at, congue tellus, volutpat ultricies lobortis venenatis, pulvinar felis, vestibulum "
      + "lorem dapibus a, laoreet enim. Duis commodo ligula, in dictum vel, augue. Donec molestie nec, "
      + "congue ac, magna. Etiam ut metus tellus, imperdiet id, wisi. Sed porttitor, quam nunc, luctus "
      + "id, dolor. Sed pulvinar ligula, nonummy faucibus orci ac erat. Proin urna. Sed diam turpis "
      + "dolor, luctus quam tempus enim quis lectus blandit sed, tempus dignissim. Vivamus justo. "
      + "Aliquam tempus purus feugiat pulvinar. Pellentesque habitant morbi tristique purus. Proin "
      + "sed turpis. Vivamus sed dui. Morbi mattis. Integer neque magna sapien, sagittis porta, metus "
      + "tellus, condimentum dignissim. Etiam ut quam. Nullam imperdiet quis, libero. In hac habitasse "
      + "platea dictumst. Vestibulum.";
  

  /**
   * Geometry ids handed out by position to the sorted directory entries in addImages mode. Values
   * repeat, so neighbouring files share an id: indexes 2 to 4 (third to fifth entries) all get 3,
   * and indexes 5 to 10 (sixth to eleventh) all get 4. Its length of 20 also caps how many entries
   * one loadResources call visits.
   */
  private int[] imgs = {1,2,3,3,3,4,4,4,4,4,4,5,5,6,8,8,8,9,9,10};
  /**
   * Position in imgs for the current file. It is reset at the start of each loadResources call.
   */
  private  int index = 0;
  /**
   * Opened once in the constructor and used by both insert methods; no method of this class closes
   * it.
   */
  private SQLiteDatabase db;
  /**
   * Starts true and flips once each time addImages gets through its insert without an IOException.
   */
  private boolean sw = true;
  
  /**
   * Opens the SQLite file at dbPath, creating it if it does not exist, with no cursor factory. The
   * images and resource tables are not created here, so they must already exist in that file for
   * the inserts to store any rows.
   */
  public ImageLoader(String dbPath) {
    this.db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
  }
  
  /**
   * imagesResources picks the destination: true sends each matched file to the resource table by
   * name, and false sends it to the images table with the geometry id at the current index.
   * Because index restarts at 0 on every call, two calls over the same directory assign the same
   * ids to the same files.
   */
  public void loadResources(String resourcesDir, boolean imagesResources) {
    this.index = 0;
    // resourcesDir must name an existing directory. Otherwise listFiles returns null and the sort
    // throws NullPointerException.
    File imageFiles = new File(resourcesDir);
    
    // listFiles gives no guaranteed order, so the files are taken by name and each one gets the
    // same geometry id on every device.
    File[] files = imageFiles.listFiles();
    Arrays.sort(files);
    
    // Every entry, including subdirectories and names that match no suffix, reaches the index step
    // at the bottom, so skipped entries still use up a position in imgs. Example: with a.txt and
    // b.png sorted first and second, a.txt is ignored at index 0 and b.png gets imgs[1] = 2, not
    // imgs[0] = 1.
    for (File f : files) {
      // The suffix tests use endsWith on the whole name with no dot and are case-sensitive, so
      // photopng matches while A.PNG is skipped. No suffix here ends with another, so jpeg does
      // not also match jpg and at most one branch runs per entry.
      if (f.getName().endsWith("png")) {
        if (imagesResources) {
          this.addResource(f);
        } else {
          this.addImages(f);
        }
      }
  
      if (f.getName().endsWith("jpg")) {
        if (imagesResources) {
          this.addResource(f);
        } else {
          this.addImages(f);
        }
      }
  
      if (f.getName().endsWith("jpeg")) {
        if (imagesResources) {
          this.addResource(f);
        } else {
          this.addImages(f);
        }
      }
      
      // Font files take the same two routes as images; with imagesResources false, a ttf file is
      // stored as image bytes under a geometry id.
      if (f.getName().endsWith("ttf")) {
        if (imagesResources) {
          this.addResource(f);
        } else {
          this.addImages(f);
        }
      }
      
      // stop once the last geometry id in imgs has been reached
      if (this.index >= (this.imgs.length -1)) {
        // With 20 entries in imgs, the loop breaks right after the entry at index 19, so at most
        // 20 directory entries are visited per call and later names in sorted order are never
        // read.
        break;
      }
      
      // The increment comes after the break test, which keeps index at 19 or below, so imgs[index]
      // in addImages stays inside the array.
      this.index += 1;
      
    }
  }
  
  /**
   * Returns the text after the last dot, or an empty string when there is no dot or the only dot
   * is the first character. photo.png gives png, a.tar.gz gives gz, photo. gives an empty string,
   * and .png and README give an empty string as well.
   */
  private String getExt(String name) {
    String extension = "";
        
    int i = name.lastIndexOf('.');
    
    if (i > 0) {
      extension = name.substring(i+1);
    }
        
    return extension;
  }
   
  /**
   * Reads the whole file into memory, then inserts one images row holding a fixed layer value, the
   * geometry id at the current index, the file bytes and the filler description. If opening or
   * reading throws an IOException, no row is inserted, the stack trace is printed and
   * loadResources moves on to the next entry, whose index is still advanced.
   */
  private void addImages(File resource) {
    try {
      
      boolean flag = false;
      
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      
      InputStream is = new FileInputStream(resource);
      
      // Bytes are copied in chunks of up to 1024. read returns -1 only at end of stream and may
      // return fewer bytes than the buffer holds, which is why exactly len bytes are written each
      // time.
      byte[] buffer = new byte[1024];
      int len;
      
      while ((len = is.read(buffer)) != -1)
      {
          out.write(buffer, 0, len);
      }
      
      is.close();
           
      ContentValues cv = new ContentValues();
      cv.put("layer", "les_pol");
      // index is set and advanced only by loadResources; this method reads it at call time, so it
      // must run inside that loop to pick the id matching the file's sorted position.
      cv.put("geometry_guid", this.imgs[index]); 
      cv.put("image", out.toByteArray());
      cv.put("description", lorem);
      
      // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing, so a
      // rejected row never reaches the catch block below.
      this.db.insert("'images'", null, cv);
      
      // This toggles sw: false becomes true, and true becomes flag, which is false at this point,
      // so the value alternates with each image processed.
      this.sw = (!this.sw) ? true : flag;
      
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }
  
  /**
   * Uses the same read loop as addImages, but the row is keyed by the file name and its extension
   * instead of a geometry id, so index plays no part here and repeated calls over one directory
   * insert the same names again.
   */
  private void addResource(File resource) {
    try {
            
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      
      InputStream is = new FileInputStream(resource);
      
      byte[] buffer = new byte[1024];
      int len;
      
      while ((len = is.read(buffer)) != -1)
      {
          out.write(buffer, 0, len);
      }
      
      is.close();

      ContentValues cv = new ContentValues();
      cv.put("resource_name", resource.getName());
      // format comes from getExt, so a name matched by suffix without a dot, such as photopng, is
      // stored with an empty format.
      cv.put("format",this.getExt(resource.getName()));
      cv.put("resource_data", out.toByteArray());
      
          
      this.db.insert("'resource'", null, cv);
            
    } catch (IOException e) {
      e.printStackTrace();
    }
    
  }

}
