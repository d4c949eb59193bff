/*
 * Collects the GSV records of one multi-sentence group and reports whether the group is complete
 * and recent.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;

public class GsvList {

	/**
	 * The number of sentences the group is expected to contain; isValid compares the last number
	 * passed to addGsv against it.
	 */
	public final int numberOfSentences;
	private int numberOfLastSentence;
	private List<GSV> gsvList;
	private long listTime;

	public int getNumberOfLastSentence() {
		return numberOfLastSentence;
	}

	public long getListTime() {
		return listTime;
	}

	public GsvList(int numberOfSentences) {
		super();
		this.numberOfSentences = numberOfSentences;
		this.numberOfLastSentence = 0;
		// Starts empty, with last sentence 0, so the list is invalid until the final sentence has
		// been added.
		this.gsvList = new ArrayList<GSV>();
	}

	public void addGsv(GSV gsv, int numberOfLastSentence, long listTime) {
		gsvList.add(gsv);
		this.numberOfLastSentence = numberOfLastSentence;
		this.listTime = listTime;
	}

	public GSV[] getGsvArray() {
		return gsvList.toArray(new GSV[gsvList.size()]);
	}

	public List<GSV> getGsvList() {
		// Returns the live list, so changes made by a caller, and clear() in isValid, affect the
		// same object.
		return gsvList;
	}

	/**
	 * A timeout empties the list as a side effect. For example, with numberOfSentences 3 and the
	 * last add numbered 3, the list is valid only while now minus listTime is at most nmeaTimeout.
	 */
	public boolean isValid(long nmeaTimeout) {
		if (gsvList == null)
			return false;
		else if (System.currentTimeMillis() - listTime > nmeaTimeout) {
			gsvList.clear();
			return false;
		} else if (gsvList != null && numberOfSentences == numberOfLastSentence)
			return true;
		return false;
	}
}
