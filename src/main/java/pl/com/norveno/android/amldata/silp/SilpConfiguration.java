/*
 * Holds the connection settings for the remote service and passes them between Android components
 * as a Parcelable. The database is given either as two numbers, from which getDbName builds a
 * name, or as a literal name in dbOther, which takes precedence when non-empty. Neither
 * constructor sets the password, so setPass must be called before it is needed. writeToParcel and
 * the Parcel constructor must keep the same order: four strings, then three ints.
 */
package pl.com.norveno.android.amldata.silp;

import android.os.Parcel;
import android.os.Parcelable;

public class SilpConfiguration implements Parcelable {

	private String address;
	private int port;
	private String login;
	private String pass;
	/**
	 * Together with dbNrInspectorate, used only when dbOther is null or empty.
	 */
	private int dbNrRdlp;
	private int dbNrInspectorate;
	private String dbOther;
	
	private static final String DB_PREFIX = "n";
	private static final String DB_SUFFIX = "prod";
	
	public void setAddress(String address) {
		this.address = address;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getPass() {
		return pass;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}
	public void setDbNrRdlp(int dbNrRdlp) {
		this.dbNrRdlp = dbNrRdlp;
	}
	public void setDbNrInspectorate(int dbNrInspectorate) {
		this.dbNrInspectorate = dbNrInspectorate;
	}
	public void setDbOther(String otherCode) {
		this.dbOther = otherCode;
	}

	public String getAddress() {
		return address;
	}
	public int getPort() {
		return port;
	}
	public String getLogin() {
		return login;
	}
	public int getDbNrRdlp() {
		return dbNrRdlp;
	}
	public int getDbNrInspectorate() {
		return dbNrInspectorate;
	}
	
	/**
	 * For example, dbNrRdlp 5 and dbNrInspectorate 12 give "n0512prod". Values of 100 or more
	 * widen their part past two digits. A database name set as dbOther is taken as it is.
	 */
	public String getDbName(){
		// An empty dbOther counts as unset and falls through to the numbered form.
		if (dbOther != null && dbOther.length() > 0) {
			return dbOther;
		}
		// A negative number is not padded as a plain number would be: -5 yields "-5".
		return DB_PREFIX
				+String.format("%02d", dbNrRdlp)
				+String.format("%02d", dbNrInspectorate)
				+DB_SUFFIX;
	}
	
	/**
	 * dbOther and pass stay null here.
	 */
	public SilpConfiguration(String address, int port, String login,
			int dbNrRdlp, int dbNrInspectorate) {
		super();
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbNrRdlp = dbNrRdlp;
		this.dbNrInspectorate = dbNrInspectorate;
	}
	
	public SilpConfiguration(String address, int port, String login, String dbOther){
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbOther = dbOther;
	}
	
	public SilpConfiguration(Parcel in){
		// The lengths must match those written by writeToParcel, because Parcel's array readers
		// require the incoming length to equal the array's length.
		String[] data = new String[4];
		int[] data2 = new int[3];
		
		in.readStringArray(data);
		in.readIntArray(data2);
		
		// The indexes mirror writeToParcel: address, login, dbOther, pass, then port, dbNrRdlp,
		// dbNrInspectorate.
		this.address = data[0];
		this.login = data[1];
		this.dbOther = data[2];
		this.pass = data[3];
		
		this.port = data2[0];
		this.dbNrRdlp = data2[1];
		this.dbNrInspectorate = data2[2];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeStringArray(new String[]{this.address, this.login, this.dbOther, this.pass});
		dest.writeIntArray(new int[]{this.port, this.dbNrRdlp, this.dbNrInspectorate});
	}
	/**
	 * The Parcelable contract requires a public static field named CREATOR, which Android uses to
	 * rebuild instances.
	 */
	public static final Parcelable.Creator<SilpConfiguration> CREATOR = new Parcelable.Creator<SilpConfiguration>() {
		public SilpConfiguration createFromParcel(Parcel in) {
			return new SilpConfiguration(in);
		}

		public SilpConfiguration[] newArray(int size) {
			return new SilpConfiguration[size];
		}
	};
}
