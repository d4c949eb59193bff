/*
 * Holds one forest range's address and name, and orders records by name with a Polish collator.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import java.text.Collator;
import java.util.Locale;

class ForestRangeRecord implements Comparable<ForestRangeRecord> {
    private static Collator PL_COLLATOR = Collator.getInstance(new Locale("pl"));
    
    public final String adress;
    public final String name;
    
    public ForestRangeRecord(String adress, String name) {
        this.adress = adress;
        this.name = name;
    }

    @Override
    public int compareTo(ForestRangeRecord secondRecord) {
        // A null argument leaves 1, so this record sorts after it; a null name sorts before any
        // non-null name, and a non-null name against a null one also stays 1.
        int compResult = 1;
        if(secondRecord != null) {
            if(this.name == null) {
                compResult = secondRecord.name == null ? 0 : -1;
            } else if(secondRecord.name != null) {
                compResult = PL_COLLATOR.compare(this.name, secondRecord.name);
            }
        }
        return compResult;
    }
    
    
    
}
