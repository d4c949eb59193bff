/*
 * Holds one record selection: the table and column it refers to, when it was made, a description
 * and its item count. The fields are boxed so any of them may be null. Per RecordSelectionService,
 * addSelection returns a new instance carrying the generated selectionId.
 */
package pl.com.norveno.android.amldata;

import java.util.Date;

/**
 * Represents info data about a single record selection in the meta db.
 */
public class RecordSelectionInfo {

    public final Long selectionId;

    public final String referencedTable;

    public final String referencedColumn;

    public final Date selectionTimestamp;

    public final String description;

    public final Integer itemsCount;

    public RecordSelectionInfo(Long selectionId, String referencedTable, String referencedColumn, Date selectionTimestamp, String description, Integer itemsCount) {
        super();
        this.selectionId = selectionId;
        this.referencedTable = referencedTable;
        this.referencedColumn = referencedColumn;
        this.selectionTimestamp = selectionTimestamp;
        this.description = description;
        this.itemsCount = itemsCount;
    }

}
