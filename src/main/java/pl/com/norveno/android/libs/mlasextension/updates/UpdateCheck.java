/*
 * Runs as an IntentService that takes the installed ApkVersion from the intent extra keyed by
 * ApkVersion.TAG, downloads an XML document from that version's apkUrl and scans its apk entries
 * with a pull parser. The first entry whose app version and app code both equal the installed ones
 * decides the outcome: a higher version code yields that entry, and anything else yields no
 * update. The found version and an UpdateResult state are then sent back by local broadcast.
 */
package pl.com.norveno.android.libs.mlasextension.updates;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Usluga porównująca aktualną wersję aplikacji {@link ApkVersion} z wersjami opisanymi
 * w pliku XML pobranym z adresu {@link ApkVersion#apkUrl}.
 */
public class UpdateCheck extends IntentService {
	/**
	 * Action of the local broadcast sent at the end of every onHandleIntent call; receivers
	 * register for this action.
	 */
	public static final String BROADCAST_UPDATE_KEY = "broadcastUpdateKey";
	public static final String RESULT_STATE_KEY = "resultStateKey";
	private static final boolean DEBUG = false;
	private static final String TAG = UpdateCheck.class.getSimpleName();
	
	
	/**
	 * The name passed to super names the service's worker thread.
	 */
	public UpdateCheck() {
		super(UpdateCheck.class.getSimpleName());
	}

	/**
	 * Returns the first matching newer entry or null. The finally block closes the stream whether
	 * parsing returns or throws.
	 */
	public ApkVersion parse(final ApkVersion currentVersion, final InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves past the prolog and whitespace to the first start tag, which readData requires
			// to be the root.
			parser.nextTag();
			return readData(currentVersion, parser);
		} finally {
			in.close();
	    }
	}

	private ApkVersion readData(final ApkVersion currentVersion,
								final XmlPullParser parser)
								throws XmlPullParserException, IOException {
			// A different root element throws XmlPullParserException, which onHandleIntent reports
			// as CONNECTION_ERROR.
			parser.require(XmlPullParser.START_TAG, null, "mlasinzynier");
		    // Ends at the root's closing tag, because each nested element is consumed in full by
		    // getApkVersion or skip.
		    while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		        }
		        String name = parser.getName();
		        // Szukane jest zdarzenie otwierające apk.
		        if (name.equals("apk")){
		        	ApkVersion apkVersion = getApkVersion(parser);
		        	// Example: installed "x"/"y" with code 5 and an entry "x"/"y" with code 7
		        	// returns that entry; code 5 or 3 returns null at once, so later entries are
		        	// not examined; other names keep the scan going.
		        	UpdateResult comparisonResult = currentVersion.compareVersion(apkVersion);
		        	if(comparisonResult.equals(UpdateResult.UPDATE_AVAILABLE)) {
		        		return apkVersion; //Szukano wiec operacja zakonczona.
		        	} else if(comparisonResult.equals(UpdateResult.UPDATE_NOT_AVAILABLE)) {
		        		return null; //Szukano wiec operacja zakonczona.
		        	} else if(comparisonResult.equals(UpdateResult.VERSION_NOT_MATCH)) {
		        	}
		        } else {
		            skip(parser);
		        }
		    }

		    // Reached when no entry matched both names.
		    return null;  
	}

	/**
	 * Called with the parser on an apk start tag and returns on its end tag. Absent children leave
	 * versionCode at 0 and the strings null, and a repeated child keeps its last value.
	 */
	private ApkVersion getApkVersion(final XmlPullParser parser)
									 throws XmlPullParserException, IOException {
		int versionCode = 0;
		String appVersion = null;
		String appCode = null;
        String apkUrl = null;
        // Szukane jest zdarzenie zamykające.
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        //Mapowanie danych.
    		if (name.equals("version_code"))
    			versionCode = readInt(parser, "version_code");
    		else if (name.equals("app_version"))
    			appVersion = readString(parser, "app_version");
            else if (name.equals("app_code"))
            	appCode = readString(parser, "app_code");
            else if (name.equals("address"))
            	apkUrl = readString(parser, "address");
            else
            	skip(parser);
	    }
        //Zbudowanie elementu z odczytanmych danych.
        return new ApkVersion(versionCode, appVersion, appCode, apkUrl);
    }
	
	/**
	 * Integer.valueOf throws NumberFormatException when the text is empty or not numeric.
	 */
	private int readInt(final XmlPullParser parser, final String tag)
		throws IOException, XmlPullParserException {
		
		parser.require(XmlPullParser.START_TAG, null, tag);
        int version = Integer.valueOf(readText(parser));
        // Fails with XmlPullParserException unless readText stopped on this element's closing tag.
        parser.require(XmlPullParser.END_TAG, null, tag);
        return version;
	}
	 
	private String readString(final XmlPullParser parser, final String tag)
		throws IOException, XmlPullParserException {
		
		parser.require(XmlPullParser.START_TAG, null, tag);
        String url = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);
        return url;
	}

    /**
     * For an empty element, next() already returns END_TAG, so "" comes back with the parser on
     * the closing tag. After text, nextTag moves to that closing tag.
     */
    private String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
	 
    private void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Example: for <a><b/></a> the depth goes 1, 2, 1, 0, leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }


	@Override
	protected void onHandleIntent(final Intent intent) {
		ApkVersion currentVersion = intent.getParcelableExtra(ApkVersion.TAG);
		UpdateResult resultState = null;
		ApkVersion version = null;

		// Declared before the try block so the finally block can reach it. It stays null if
		// openStream throws.
		InputStream in = null;
		
		try {
			in = new URL(currentVersion.apkUrl).openStream();
			version = parse(currentVersion, in);
			
			if(version==null)
				resultState = UpdateResult.UPDATE_NOT_AVAILABLE;
			else
				resultState = UpdateResult.UPDATE_AVAILABLE;
		}
		catch (XmlPullParserException e) {
			// Parse and network failures are both reported as CONNECTION_ERROR, and version stays
			// null.
			resultState = UpdateResult.CONNECTION_ERROR;
			e.printStackTrace();
		}
		catch (IOException e) {
			resultState = UpdateResult.CONNECTION_ERROR;
			e.printStackTrace();
		}
		finally { 
			if(in != null) {
				try {
					in.close();
				}
				catch (IOException e) { 
					// A failure here overwrites any earlier state, even UPDATE_AVAILABLE, while
					// version keeps its value.
					resultState = UpdateResult.CONNECTION_ERROR;
					e.printStackTrace();
				}   
			}
		}
		
		
		Intent localIntent = new Intent(BROADCAST_UPDATE_KEY);
		// The broadcast goes out for every outcome, and this extra is null unless an update was
		// found.
		localIntent.putExtra(ApkVersion.TAG, version);
		localIntent.putExtra(RESULT_STATE_KEY, resultState);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
