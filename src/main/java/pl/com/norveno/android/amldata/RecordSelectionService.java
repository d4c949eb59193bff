package pl.com.norveno.android.amldata;

import java.util.Collection;

/**
 * Facade interface for storing record selections in the meta db.
 */

public interface RecordSelectionService {

    /**
     * Gets selection info by given id. If not found a null value is returned.
     * 
     * @param selectionId
     */
    RecordSelectionInfo getSelection(long selectionId);

    /**
     * Gets list of selections. Optional argument <code>limit</code> specifies maximum number of returned records.
     * 
     * @param limit
     *            maximum number of fetched records, 0 means default limit (infinity)
     */
    Collection<RecordSelectionInfo> getSelectionList(int limit);

    /**
     * Adds new selection to the meta db. Returns new <code>RecordSelectionInfo</code> instance with generated <code>selectionId</code>
     * 
     * @param selectionInfo
     * @param itemIds
     */
    RecordSelectionInfo addSelection(RecordSelectionInfo selectionInfo, Collection<Long> itemIds);

    /**
     * Removes record selection by given id. Does nothing if record with this id not found.
     * 
     * @param selectionId
     */
    void removeSelection(long selectionId);

}
