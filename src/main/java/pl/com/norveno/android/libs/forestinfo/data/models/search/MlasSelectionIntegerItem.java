/*
 * Stores one member of a saved selection: a row that links a selection, held through ORMLite as a
 * foreign MlasSelection, to the id of a referenced record kept as a string.
 */
package pl.com.norveno.android.libs.forestinfo.data.models.search;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MlasSelectionIntegerItem.TABLE_NAME)
public class MlasSelectionIntegerItem {

    public static final String TABLE_NAME = "mlas_selection_integer_item";
    public static final String SELECTION_ID = "selection_id";
    public static final String REFERENCED_ID = "referenced_id";


    /**
     * Both selectionId and selection map to the selection_id column, and neither may be null when
     * the row is saved.
     */
    @DatabaseField(columnName=SELECTION_ID, canBeNull = false)
    private Integer selectionId;
    @DatabaseField(canBeNull = false, columnName=REFERENCED_ID)
    private String referencedId;
    @DatabaseField(canBeNull = false, foreign = true, columnName=SELECTION_ID)
    private MlasSelection selection;


    public MlasSelectionIntegerItem() {
    }

    /**
     * Sets only the referenced id; the selection still has to be set before saving, because its
     * column cannot be null.
     */
    public MlasSelectionIntegerItem(String referencedId) {
        setReferencedId(referencedId);
    }

    public Integer getSelectionId() {
        return selectionId;
    }

    public void setSelectionId(Integer selectionId) {
        this.selectionId = selectionId;
    }

    public String getReferencedId() {
        return referencedId;
    }

    public void setReferencedId(String referencedId) {
        this.referencedId = referencedId;
    }


    public MlasSelection getSelection() {
        return selection;
    }

    public void setSelection(MlasSelection selection) {
        this.selection = selection;
    }
}
