/*
 * Two-letter talker prefixes the parser accepts, each with a readable description.
 */
package pl.com.norveno.android.libs.gps.nmea;

public enum TalkerIdentificator {
	GP ("GPS"),
	GL ("GLONASS"),
	GN ("GPS+GLONASS"),
	PL ("RANGEFINDER");
	
	public final String description;
	
	TalkerIdentificator(String description) {
        this.description = description;
    }
	
	/**
	 * Matches the constant name, not the description; unknown names throw, so NmeaParser checks
	 * talkerSupported first.
	 */
	public static TalkerIdentificator getTalkerIdByName(String name) {
		for(TalkerIdentificator ti : TalkerIdentificator.values()){
			if(ti.toString().equals(name)){
				return ti;
			}
		}
		throw new IllegalArgumentException("No such TalkerId");
	}
	
}
