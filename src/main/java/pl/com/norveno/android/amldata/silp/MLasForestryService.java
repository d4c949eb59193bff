/*
 * Calls two SOAP 1.1 operations through ksoap2 and turns their replies into Java values. One
 * operation returns the forestries available for a login and database. The other starts a job from
 * credentials, dates and selections, and returns one string from its reply. Both build the
 * endpoint the same way: they append a fixed service path to the given address's path and put in
 * the given port. Around each call, the process-wide default HTTPS socket factory is replaced by
 * one from a new TLS context, then restored in a finally block. A fault reply or any exception
 * yields null instead of a thrown error.
 */
package pl.com.norveno.android.amldata.silp;

import android.text.TextUtils;
import android.util.Log;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MLasForestryService {

	private final static String NAMESPACE = "http://soap.vendor.example/";

	/**
	 * Ten minutes in milliseconds, passed to each HttpTransportSE as its timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 60 * 1000;//ten mins.
	
	private static final String TAG = MLasForestryService.class.getSimpleName();
	
	/**
	 * Read when the instance is created, so revertSslChanges restores the defaults in force at
	 * construction time, not at call time.
	 */
	private final SSLSocketFactory defaultSSLSocketFactory = HttpsURLConnection
			.getDefaultSSLSocketFactory();
	private final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection
			.getDefaultHostnameVerifier();
	
	/**
	 * Returns one item per property of the reply. Each property is read as a comma-separated
	 * string whose first two pieces become the item. Returns null on a SOAP fault or on any
	 * exception, including a malformed address.
	 */
	public SilpForestryItem[] getForestryArray(String address,int port, String userName, String password, String dbName) {
		
		final String METHOD_NAME = "getForestryCpp";
		final String SERVICE_PATH = "mLAS_Forestry/MLasForestry";
		
		final String SOAP_ACTION = NAMESPACE+"getForestryCpp";
		
		SilpForestryItem[] list = null;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		
		request.addProperty("arg0", userName);
		request.addProperty("arg1", password);
		request.addProperty("arg2", dbName);
		
		// Set before the try so that the finally block restores the defaults even when URL parsing
		// fails.
		overrideSslCheck();
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		
		envelope.implicitTypes = true;
		
		envelope.setOutputSoapObject(request);
		
		try {
			URL addressUrl = new URL(address);
			
			// Makes sure the path ends in a slash before the service path is added: "" becomes
			// "/", "/api" becomes "/api/", and "/api/" stays as it is.
			String path = addressUrl.getPath();
			if (path.lastIndexOf ("/") == -1 || path.lastIndexOf ("/") != path.length() - 1){
				path +="/";
			}
			path += SERVICE_PATH;
			
			URL fullUrl = new URL(addressUrl.getProtocol(), addressUrl.getHost(), port, path);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(fullUrl.toString(), CONNECTION_TIMEOUT);
			
			try {
				
				androidHttpTransport.call(SOAP_ACTION, envelope);
				
				// A fault reply is treated as a failure; the finally block still runs before null
				// is returned.
				if(envelope.bodyIn instanceof SoapFault ){
					return null;
				}
				SoapObject result = (SoapObject) envelope.bodyIn;
				list = new SilpForestryItem[result.getPropertyCount()];
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
				for (int i = 0; i < result.getPropertyCount(); i++) {
					// "12,North" gives the pair ("12","North"), and anything after a second comma
					// is ignored. A property without a comma makes the second next() throw, which
					// the catch below turns into null for the whole list.
					splitter.setString(result.getPropertyAsString(i));
					list[i] = new SilpForestryItem(splitter.next(), splitter.next());
				}
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}finally {
			revertSslChanges();
		}

		return list;
	}

	/**
	 * Returns the first property of the reply as a string, or null on a fault or any exception. A
	 * null array argument throws out of the method, because the loops run before the try.
	 */
	public String getProjectLink(final String address, final int port, String userName, String password, String dbName, String dateFrom, String dateTo, String[] enabledLayersName, String[] selectedDateMap, String[] forestryId ){

			final String METHOD_NAME = "startServiceCpp";
			final String SERVICE_PATH = "mLAS_Start/MLasStart";
			final String SOAP_ACTION = NAMESPACE+"startServiceCpp";
		
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			
			request.addProperty("arg0", userName);
			request.addProperty("arg1", password);
			request.addProperty("arg2", dbName);
			request.addProperty("arg3", dateFrom);
			request.addProperty("arg4", dateTo);
			// Each element is added under the same name, so an array goes out as repeated
			// elements; an empty array adds none.
			for (String name : enabledLayersName) {
				request.addProperty("arg5", name);
			}
			for (String name : selectedDateMap) {
				request.addProperty("arg6", name);
			}
			for (String name : forestryId) {
				request.addProperty("arg7", name);
			}

			request.addProperty("arg8", Integer.valueOf(1));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			
			envelope.implicitTypes = true;
			envelope.setOutputSoapObject(request);

			// Placed after the envelope is built but before the try, so its finally block always
			// undoes it.
			overrideSslCheck();
			
			String projectLink = null;
			try {
				URL addressUrl = new URL(address);
				
				String path = addressUrl.getPath();
				if (path.lastIndexOf ("/") == -1 || path.lastIndexOf ("/") != path.length() - 1){
					path +="/";
				}
				path += SERVICE_PATH;
				
				URL fullUrl = new URL(addressUrl.getProtocol(), addressUrl.getHost(), port, path);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(fullUrl.toString(), CONNECTION_TIMEOUT);
				
				try {
					androidHttpTransport.call(SOAP_ACTION, envelope);
					
					if(envelope.bodyIn instanceof SoapFault ){
						return null;
					}
					SoapObject result = (SoapObject) envelope.bodyIn;
					// Only the first property is read. A reply with no properties throws here and
					// the method returns null.
					projectLink = result.getPropertyAsString(0);
				}catch(Exception e){
					e.printStackTrace();
					return null;
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}finally {
				revertSslChanges();
			}

		return projectLink;
	}
	
	/**
	 * Null key managers, trust managers and random source make the JSSE defaults apply. The new
	 * context's factory becomes the HttpsURLConnection default. If the context cannot be built,
	 * the error is only logged and the current default stays.
	 */
	private void overrideSslCheck(){
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		} catch (NoSuchAlgorithmException e1) {
			Log.e(TAG, "SSLContext - NoSuchAlgorithmException: "+e1.getMessage());
			e1.printStackTrace();
		} catch (KeyManagementException e) {
			Log.e(TAG, "SSL initialization - KeyManagementException: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Puts back both defaults captured in the fields.
	 */
	private void revertSslChanges(){
		HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
	}
	
	
	
}
