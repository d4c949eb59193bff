/*
 * Keeps an app's license state on the device and registers the license with a remote service over
 * HTTP or HTTPS. A single instance, created by registerInstance and fetched by getInstance, holds
 * two things: encrypted preferences whose name and key come from the app code, app version and
 * Android ID, and a safe file with a persisted machine key. registerLicense sends the license key,
 * machine key and device details as JSON. It then stores the returned license key, expiration date
 * and RSA-encrypted unlocking key. The registration status is derived from that stored state: the
 * unlocking key must decrypt with the bundled public key to a salted SHA-256 of the license key
 * plus the machine key, the license must not be expired, and the device clock must not have gone
 * back. The status is cached until refreshAppRegistrationStatus, setAppLicenseKey or a
 * registration recomputes it.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.SecurePreferences;
import pl.com.norveno.android.libs.applicenseclient.interfaces.AppLicenseRegisterResult;
import pl.com.norveno.android.libs.applicenseclient.validators.LicenseKeyFormat;
import pl.com.norveno.android.libs.applicenseclient.validators.MLasV1LicenseKeyFormat;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionFactory;
import pl.com.norveno.android.libs.commons.net.JSONHttpConnectionHelper;

import pl.com.norveno.android.libs.security.generators.AndroidIdKeyGenerator;
import pl.com.norveno.android.libs.security.generators.ComplexDeviceKeyGenerator;
import pl.com.norveno.android.libs.security.generators.MessageDigestHashCalculator;
import pl.com.norveno.android.libs.security.generators.SaltGenerator;
import pl.com.norveno.android.libs.security.generators.SimpleSaltGenerator;
import pl.com.norveno.android.libs.security.generators.WifiMacAddressKeyGenerator;
import pl.com.norveno.android.libs.security.utils.ByteArrays;
import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * Holds the license state for one app code and version; every public method works on the single
 * instance built by registerInstance.
 */
public class AppLicenseRegistrationModule {
	
	/** Tag used for log messages */
	private static final String TAG = AppLicenseRegistrationModule.class.getSimpleName();
	
	/** Flag indicating whether to trace debug messages or not */
	private static final boolean DEBUG = false;
	
	/**
	 * Kept for the lifetime of the static instance; used for string resources, preferences,
	 * package info and device key generation.
	 */
	private final Context appContext;
	/**
	 * Encrypted store for every PropertyKeys entry; its file name and key are derived in
	 * prepareSharedPreferences.
	 */
	private SecurePreferences sharedPreferences;
	
	/**
	 * Parses stored yyyy-MM-dd expiration dates to midnight at the start of that day in the
	 * default time zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	/**
	 * Filled with the app code and then the app version, so each version of an app reads and
	 * writes a separate preferences file.
	 */
	private static final String SHARED_PREFERENCES_NAME_FORMAT = "SHARED_PREFERENCES-%s-%s";
	
	/**
	 * Null until registerInstance runs; getInstance returns it as is.
	 */
	private static AppLicenseRegistrationModule instance = null;
	/**
	 * Cached result of evaluateAppRegistrationStatus; UNKNOWN makes getRegistrationStatus evaluate
	 * again on its next call.
	 */
	private AppRegistrationStatus appRegistrationStatus;
	private final LicenseKeyFormat licenseKeyFormat;
	/**
	 * Persists the machine key so that it is computed from device identifiers only once.
	 */
	private AppLicenseSafeFileHelper safeFileHelper;
	
	
	/**
	 * Names of the entries kept in the encrypted preferences.
	 */
	private static class PropertyKeys {
		private static final String APP_LICENSE_KEY = "APP_LICENSE_KEY";
		private static final String APP_LICENSE_UNLOCKING_KEY = "APP_LICENSE_UNLOCKING_KEY";
		private static final String APP_REGISTRATION_VERSION_ID = "APP_REGISTRATION_VERSION_ID";
		private static final String APP_LICENSE_EXPIRATION_DATE = "APP_LICENSE_EXPIRATION_DATE";
		private static final String APP_REGISTRATION_LAST_TEST_TIME = "APP_REGISTRATION_LAST_TEST_TIME";
		private static final String EULA_ACCEPTED_VERSION_CODE = "EULA_VERSION_CODE";
	}
	
	
	/**
	 * Private so that registerInstance controls creation. The status starts as UNKNOWN so the
	 * first getRegistrationStatus call evaluates it; if the safe file or the migration fails, the
	 * status is set to APP_WAS_NOT_REGISTERED, which getRegistrationStatus returns until something
	 * re-evaluates it.
	 */
	private AppLicenseRegistrationModule(Context context) {
		appContext = context;
		// Must run before encryptIfNecessary, which copies entries into these preferences.
		sharedPreferences = prepareSharedPreferences();
		licenseKeyFormat = createLicenseKeyFormat();
		appRegistrationStatus = AppRegistrationStatus.UNKNOWN;
		try {
			safeFileHelper = new AppLicenseSafeFileHelper(appContext);
			encryptIfNecessary();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			appRegistrationStatus = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
		} catch (IOException e) {
			e.printStackTrace();
			appRegistrationStatus = AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
		}
	}

	
	/**
	 * Moves the entries of a plain SharedPreferences file with the same name into the encrypted
	 * preferences, but only when that plain file holds a license key together with an unlocking
	 * key that matches it; otherwise the file is left untouched.
	 */
	private void encryptIfNecessary() throws GeneralSecurityException, IOException {
		String spName = String.format(SHARED_PREFERENCES_NAME_FORMAT, getAppCode(), getAppVersion());
		SharedPreferences oldSp = appContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
		
		String key = oldSp.getString(AppLicenseRegistrationModule.PropertyKeys.APP_LICENSE_UNLOCKING_KEY,null);
		String appLicenseKey = oldSp.getString(AppLicenseRegistrationModule.PropertyKeys.APP_LICENSE_KEY, null);
		
		if (StringUtils.isNullOrEmpty(key) || StringUtils.isNullOrEmpty(appLicenseKey) || !matchUnlockingKey(key, appLicenseKey)) {
			return;
		}
		
		// Stores the current machine key in the safe file before the copy; getMachineKey computes
		// and saves one if none is stored yet.
		safeFileHelper.updateDeviceId(getMachineKey());
		
		// Every value is copied in its toString form and removed from the plain file one entry at
		// a time, each with its own commit.
		Map<String, ?> allEntries = oldSp.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
		    sharedPreferences.putString(entry.getKey(), entry.getValue().toString());
		    oldSp.edit().remove(entry.getKey()).commit();
		}
		// Migrated registrations get a fixed expiration date, written after the copy so it
		// replaces any copied value.
		saveLicenseExpirationDate("2099-01-01");
	}

	private LicenseKeyFormat createLicenseKeyFormat() {
		return new MLasV1LicenseKeyFormat();
	}
	
	/**
	 * Returns the machine key from the safe file, or computes and stores it when the file holds
	 * none or an empty array, so later calls return the same bytes even if the device identifiers
	 * change.
	 */
	private byte[] getMachineKey() throws IOException {
		byte[] lastMachineKey = safeFileHelper.getDeviceId();
		if(lastMachineKey==null || lastMachineKey.length<=0) {
			lastMachineKey = calculateMachineKey();
			safeFileHelper.updateDeviceId(lastMachineKey);
		}
		return lastMachineKey;
	}

	/**
	 * Combines the Android ID and the Wi-Fi MAC address through ComplexDeviceKeyGenerator and
	 * hashes the result with SHA-256. A null combined key raises
	 * AppLicenseRegistrationSafeException with the resource id of its message, which
	 * registerLicense maps to UNKNOWN_ERROR.
	 */
	private byte[] calculateMachineKey() {
		ComplexDeviceKeyGenerator complexKeyGen = new ComplexDeviceKeyGenerator();
		complexKeyGen.addGenerator(new AndroidIdKeyGenerator(), true);
		complexKeyGen.addGenerator(new WifiMacAddressKeyGenerator(true), true);
		
		byte[] complexKey = complexKeyGen.generateDeviceKey(appContext);
		if (complexKey == null) {
			String message = appContext.getString(R.string.applicenseclient_exception_problem_with_machine_key_generation);
			throw new AppLicenseRegistrationSafeException(message, R.string.applicenseclient_exception_problem_with_machine_key_generation);
		}

		byte[] machineKey = new MessageDigestHashCalculator("SHA-256").calculateHash(complexKey);
		return machineKey;
	}

	/**
	 * Runs the checks in a fixed order, and the first one that fails decides the result. In
	 * EULA-only mode only EULA acceptance counts, and a not-accepted EULA yields UNKNOWN, so
	 * getRegistrationStatus evaluates again on each call until it is accepted.
	 */
	private AppRegistrationStatus evaluateAppRegistrationStatus() {
		// Any resource value other than true, ignoring case, leaves EULA-only mode off.
		if(Boolean.valueOf(appContext.getString(R.string.applicenseclient_eula_only))){
			return wasCurrentEulaAccepted() ? AppRegistrationStatus.APP_WAS_REGISTERED : AppRegistrationStatus.UNKNOWN;
		}
		if (StringUtils.isNullOrEmpty(getAppLicenseKey())) {
			return AppRegistrationStatus.NO_LICENSE_KEY;
		}
		// An unparsable stored date also comes back as null here.
		Date licenseExpireDate = getAppLicenseExpirationDate();
		if (licenseExpireDate==null) {
			return AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
		}

		// perform the test as quickly as possible
		Date testTime = new Date();
		// The clock check runs before the last test time is updated, so once a later time is
		// stored, every evaluation returns DEVICE_TIME_WAS_SET_BACK until the clock passes it
		// again; a stored time equal to now also counts.
		Date lastTestTime = getAppRegistrationLastTestTime();
		if (lastTestTime!=null && lastTestTime.compareTo(testTime) >= 0) {
			return AppRegistrationStatus.DEVICE_TIME_WAS_SET_BACK;
		}
		// Recorded before the expiry and key checks, so every evaluation that gets this far
		// advances the stored time, whatever status it returns.
		setLongProperty(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, testTime.getTime());
		
		// Because the stored date parses to the start of its day, the license already counts as
		// expired for the whole of that day.
		if (testTime.compareTo(licenseExpireDate) >= 0) {
			return AppRegistrationStatus.APP_LICENSE_WAS_EXPIRED;
		}

		String appLicenseUnlockingKey = getAppLicenseUnlockingKey();
		if (StringUtils.isNullOrEmpty(appLicenseUnlockingKey)) {
			return AppRegistrationStatus.APP_WAS_NOT_REGISTERED;
		}
		// An IOException from reading or saving the machine key counts as an invalid unlocking
		// key.
		try {
			if (matchUnlockingKey(appLicenseUnlockingKey, getAppLicenseKey())) {
				return AppRegistrationStatus.APP_WAS_REGISTERED;
			} else {
				return AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID;
			}

		} catch (IOException e) {
			return AppRegistrationStatus.UNLOCKING_KEY_IS_NOT_VALID;
		}
	}

	private void setLongProperty(String propertyKey, long propertyValue) {
		sharedPreferences.putLong(propertyKey, propertyValue);
	}
	
	/**
	 * @return the app code
	 */
	public String getAppCode() {
		return appContext.getString(R.string.applicenseclient_app_code);
	}

	/**
	 * @return the appLicenseKey
	 */
	public String getAppLicenseKey() {
		return sharedPreferences.getString(PropertyKeys.APP_LICENSE_KEY, "");
	}

	/**
	 * @return the appLicenseExpirationDate
	 */
	public Date getAppLicenseExpirationDate() {
		String dateStr = sharedPreferences.getString(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, "");
		if(!StringUtils.isNullOrEmpty(dateStr)){
			try {
				return DATE_FORMAT.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * @return the time of the last registration test
	 */
	public Date getAppRegistrationLastTestTime() {
		// Zero means no test recorded; registerLicense and setAppLicenseKey write 0 to restart the
		// clock check.
		long dateMillis = sharedPreferences.getLong(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, 0);
		return (dateMillis!=0 ? new Date(dateMillis) : null);
	}
	
	/**
	 * @return the appLicenseUnlockingKey
	 */
	private String getAppLicenseUnlockingKey() {
		return sharedPreferences.getString(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, null);
	}
	
	/**
	 * Evaluates lazily: the checks run only while the cached value is UNKNOWN, otherwise the
	 * cached status is returned.
	 */
	public synchronized AppRegistrationStatus getRegistrationStatus() {
		if (appRegistrationStatus == AppRegistrationStatus.UNKNOWN) {
			appRegistrationStatus = evaluateAppRegistrationStatus();
		}
		return appRegistrationStatus;
	}

	/**
	 * @return the app version
	 */
	public String getAppVersion() {
		return appContext.getString(R.string.applicenseclient_app_version);
	}

	/**
	 * Decodes the hex string resource as the X.509-encoded bytes of an RSA public key; the key is
	 * rebuilt on every call.
	 */
	private PublicKey prepareClientPublicKey() throws GeneralSecurityException {
		PublicKey clientPublicKey;

		KeyFactory factory = KeyFactory.getInstance("RSA");
		clientPublicKey = factory.generatePublic(new X509EncodedKeySpec(HexStringByteConverter.toBytes(appContext.
				getString(R.string.applicenseclient_client_public_key))));
		return clientPublicKey;
	}

	public static AppLicenseRegistrationModule getInstance() {
		return instance;
	}
	
	/**
	 * Hex-decodes the server's unlocking key and decrypts it with the bundled RSA public key using
	 * PKCS#1 padding, then compares the result with the locally computed model. Any
	 * GeneralSecurityException, such as bad padding, is logged and gives false; an IOException
	 * from the machine key propagates.
	 */
	private boolean matchUnlockingKey(String unlockingKeyEncoded, String appLicenseKey) throws IOException {
		boolean matches = false;
		try {
			PublicKey pubKey = prepareClientPublicKey();
			
			//TODO: check if couldn't be moved to app init or outside the method
			final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.DECRYPT_MODE, pubKey);
			
			byte[] decryptedKey = rsaCipher.doFinal(HexStringByteConverter.toBytes(unlockingKeyEncoded));
			
			if (validateUnlockingKey(decryptedKey, appLicenseKey)) {
				matches = true;
			}
		} catch (GeneralSecurityException ex) {
			Log.e(TAG, "GeneralSecurityException: "+ex.toString());
			ex.printStackTrace();
		}
		return matches;
	}
	
	/**
	 * Names the encrypted file after the app code and version and keys it with prepareSecureKey;
	 * the last argument is true because DEBUG is false.
	 */
	private SecurePreferences prepareSharedPreferences() {
		String spName = String.format(SHARED_PREFERENCES_NAME_FORMAT, getAppCode(), getAppVersion());
		byte[] key = prepareSecureKey();
		return new SecurePreferences(appContext, spName, key, !DEBUG);
	}
	
	/**
	 * Hashes the Android ID with SHA-256 and the same app code and version salt as the unlocking
	 * key model, so the preferences key changes if the Android ID, app code or app version
	 * changes.
	 */
	private byte[] prepareSecureKey() {
		SaltGenerator saltGen = prepareUnlockingKeyModelSaltGenerator();
		byte[] aId = new AndroidIdKeyGenerator().generateDeviceKey(appContext);
		byte[] unlockingKeyModel = new MessageDigestHashCalculator("SHA-256", saltGen).calculateHash(aId);
		return unlockingKeyModel;
	}
	
	/**
	 * Must be called once, before getInstance; a second call throws IllegalStateException.
	 */
	public static synchronized void registerInstance(Context appContext) {
		if (instance == null) {
			instance = new AppLicenseRegistrationModule(appContext);
		} else {
			throw new IllegalStateException("App License Module cannot be registered twice");
		}
	}

	/**
	 * Unlike getRegistrationStatus, re-runs the checks even when a status is cached, which outside
	 * EULA-only mode can also store a new last test time.
	 */
	public AppRegistrationStatus refreshAppRegistrationStatus() {
		appRegistrationStatus = evaluateAppRegistrationStatus();
		return appRegistrationStatus;
	}
	
	/**
	 * Registers the stored license key with the service and returns the outcome. An HTTPS setup
	 * failure gives SSL_CONNECTION_CANNOT_BE_ESTABLISHED, I/O errors give
	 * SERVICE_CONNECTION_ERROR, and JSON errors and machine key failures give UNKNOWN_ERROR;
	 * otherwise the result comes from the response.
	 */
	public AppRegisterLicenseOutput registerLicense() {
		/* Using URLConnection as it support both http and https connections */
		//TODO: move to init if connection is alway using the same url
		String urlStr = appContext.getString(R.string.applicenseclient_service_url);
		JSONHttpConnectionFactory connFactory = new JSONHttpConnectionFactory();

		AppRegisterLicenseOutput out = null;
		try {
			if (sharedPreferences == null) {
				sharedPreferences = prepareSharedPreferences();
			}
			// The earlier unlocking key, expiry and last test time are overwritten first, so after
			// this call only an unlocking key written from a matching response can make the stored
			// state count as registered.
			setStringProperty(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, null);
			setLongProperty(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, 0);
			setStringProperty(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, null);

			HttpURLConnection connection = connFactory.prepareServiceConnection(urlStr);
			try {
				// Only HTTPS connections get the TLSv1 socket factory; plain HTTP URLs skip this
				// step.
				if (connection instanceof HttpsURLConnection) {
					try {
						setupHttpsServiceConnection((HttpsURLConnection) connection);
					} catch (GeneralSecurityException ex) {
						Log.e(TAG, "GeneralSecurityException: " + ex.getMessage());
						ex.printStackTrace();
						out = new AppRegisterLicenseOutput(AppRegisterLicenseResult.SSL_CONNECTION_CANNOT_BE_ESTABLISHED,
								ex);
					}
				}
				// out is still null only when no HTTPS setup error was recorded.
				if (out == null) {
					JSONObject jsonRequest = prepareAppLicenseRegisterRequest();
					JSONHttpConnectionHelper.sendJSONRequest(connection, jsonRequest);
					JSONObject jsonResponse = JSONHttpConnectionHelper.receiveJSONResponse(connection);

					out = new AppRegisterLicenseOutput(handleAppLicenseRegisterResponse(jsonResponse));
				}
				
			} finally {
				// Runs on every path once the connection exists, including when sending or
				// receiving throws.
				connection.disconnect();
			}

		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.toString());
			e.printStackTrace();
			out = new AppRegisterLicenseOutput(AppRegisterLicenseResult.SERVICE_CONNECTION_ERROR, e);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException: " + e.toString());
			e.printStackTrace();
			out = new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR, e);
		} catch (AppLicenseRegistrationSafeException e) {
			out = new AppRegisterLicenseOutput(AppRegisterLicenseResult.UNKNOWN_ERROR, e);
		}
		return out;
	}

	private void setupHttpsServiceConnection(HttpsURLConnection connection) throws KeyManagementException,
			NoSuchAlgorithmException {
		
		SSLContext ssl = SSLContext.getInstance("TLSv1");
		// uses the platform's default certificate and host name verification
		ssl.init(null, null, null);
		connection.setSSLSocketFactory(ssl.getSocketFactory());
	}

	/**
	 * The registrationResult name is looked up in AppLicenseRegisterResult and then, by the same
	 * name, in AppRegisterLicenseResult, so both enums need that constant; valueOf throws
	 * IllegalArgumentException for any other name.
	 */
	private AppRegisterLicenseResult handleAppLicenseRegisterResponse(
			JSONObject jsonResponse) throws JSONException, IOException {
		AppRegisterLicenseResult result;
		
		String registrationResultStr = jsonResponse.getString("registrationResult");

		AppLicenseRegisterResult registrationResult = AppLicenseRegisterResult.valueOf(registrationResultStr);
		if (registrationResult == AppLicenseRegisterResult.SUCCESS) {
			// A SUCCESS reply must carry unlockingKey, or getString throws JSONException. The
			// license key and expiry are saved before matching, so they stay stored even when the
			// key does not match.
			String unlockingKeyEncoded = jsonResponse.getString("unlockingKey");
			if (jsonResponse.has("licenseKey")) {
				saveLicenseKey(jsonResponse.optString("licenseKey"));
			}
			if (jsonResponse.has("licenseExpirationDate")) {
				saveLicenseExpirationDate(jsonResponse.optString("licenseExpirationDate"));
			}
			
			// Matching uses the stored license key, which may be the one just saved from this
			// reply.
			if (matchUnlockingKey(unlockingKeyEncoded, getAppLicenseKey())) {
				String packageName = appContext.getPackageName();
				int versionCode;
				try {
					versionCode = appContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "NameNotFoundException: " + e.toString());
					e.printStackTrace();
					// Returns before the unlocking key is stored, so the registration does not
					// take effect.
					return AppRegisterLicenseResult.UNKNOWN_ERROR;
				}

				setStringProperty(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, unlockingKeyEncoded);
				setIntProperty(PropertyKeys.APP_REGISTRATION_VERSION_ID, versionCode);
				// Evaluated after the unlocking key is stored, so the cached status reflects this
				// registration and the last test time is refreshed.
				appRegistrationStatus = evaluateAppRegistrationStatus();
				result = AppRegisterLicenseResult.SUCCESS;
			} else {
				Log.e(TAG, "unlockingkey does not match");
				appRegistrationStatus = evaluateAppRegistrationStatus();
				result = AppRegisterLicenseResult.UNLOCKING_KEY_DOES_NOT_MATCH;
			}
		} else {
			if (jsonResponse.has("licenseKey")) {
				saveLicenseKey(jsonResponse.optString("licenseKey"));
			}
			if (jsonResponse.has("licenseExpirationDate")) {
				saveLicenseExpirationDate(jsonResponse.optString("licenseExpirationDate"));
			}
			appRegistrationStatus = evaluateAppRegistrationStatus();
			// Failure codes reach the caller by name.
			result = AppRegisterLicenseResult.valueOf(registrationResult.toString());
		}
		
		return result;
	}

	/**
	 * Null or empty dates are ignored, so the stored value stays as it was.
	 */
	private void saveLicenseExpirationDate(String expirationDate) {
		if (!StringUtils.isNullOrEmpty(expirationDate)) {
			setStringProperty(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, expirationDate);
		}
	}

	/**
	 * Stores a server-supplied key only when none is stored, so a key entered through
	 * setAppLicenseKey is never replaced here; the value is normalized by licenseKeyFormat.
	 */
	private void saveLicenseKey(String licenseKey) {
		if (StringUtils.isNullOrEmpty(getAppLicenseKey()) && !StringUtils.isNullOrEmpty(licenseKey)) {
			setStringProperty(PropertyKeys.APP_LICENSE_KEY, licenseKeyFormat.formatLicenseKey(licenseKey));
		}
	}

	/**
	 * The machine key is sent as hex and deviceDateTime as epoch milliseconds;
	 * appPackageVersionName is empty when the package info cannot be read.
	 */
	private JSONObject prepareAppLicenseRegisterRequest() throws JSONException, IOException {
		byte[] lastMachineKey = safeFileHelper.getDeviceId();
		if(lastMachineKey == null || lastMachineKey.length <= 0) {
			lastMachineKey = getMachineKey();
			safeFileHelper.updateDeviceId(lastMachineKey);
		} 
		
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("appCode", getAppCode());
		jsonRequest.put("appVersion", getAppVersion());
		jsonRequest.put("licenseKey", getAppLicenseKey());
		jsonRequest.put("machineKey", HexStringByteConverter.fromBytes(lastMachineKey));
		jsonRequest.put("appPackageVersionName", getPackageVersionName());
		jsonRequest.put("deviceDateTime", System.currentTimeMillis());
		jsonRequest.put("androidVersion", Build.VERSION.RELEASE);
		
		//deviceName
		StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append(Build.BRAND);
		nameBuilder.append(" : ");
		nameBuilder.append(Build.PRODUCT);
		
		// fall back to the product name alone when the name is too long
		if(nameBuilder.length()>60){
			nameBuilder = new StringBuilder();
			nameBuilder.append(Build.PRODUCT);
		}
		
		jsonRequest.put("deviceName", nameBuilder.toString());
		
		return jsonRequest;
	}

	/**
	 * Returns an empty string if the package cannot be found.
	 */
	private String getPackageVersionName() {
		String versionName = "";
		
		try {
			PackageInfo packInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	private void setIntProperty(String key, int value) {
		sharedPreferences.putInt(key, value);
	}

	/**
	 * Rejects a non-empty key that licenseKeyFormat does not accept and returns false without
	 * changes. Otherwise the key is stored formatted, the unlocking key, expiry and last test time
	 * are reset, and the status is re-evaluated so the cached value reflects the change at once.
	 */
	public boolean setAppLicenseKey(String licenseKey) {
		if(!(StringUtils.isNullOrEmpty(licenseKey)) && !licenseKeyFormat.validateLicenseKey(licenseKey)) {
			return false;
		}
		setStringProperty(PropertyKeys.APP_LICENSE_KEY, licenseKeyFormat.formatLicenseKey(licenseKey));
		setStringProperty(PropertyKeys.APP_LICENSE_UNLOCKING_KEY, null);
		setLongProperty(PropertyKeys.APP_REGISTRATION_LAST_TEST_TIME, 0);
		setStringProperty(PropertyKeys.APP_LICENSE_EXPIRATION_DATE, null);
		
		appRegistrationStatus = evaluateAppRegistrationStatus();
		return true;
	}

	private void setStringProperty(String key, String value) {
		sharedPreferences.putString(key, value);
	}
	
	/**
	 * Checks the length first, then compares byte by byte and stops at the first difference; a
	 * length mismatch is logged and gives false.
	 */
	private boolean validateUnlockingKey(byte[] unlockingKeyToValidate, String appLicenseKey) throws IOException {
		byte[] unlockingKeyModel = calculateUnlockingKeyModel(appLicenseKey);
		
		boolean matches = false;
		if (unlockingKeyModel.length == unlockingKeyToValidate.length) {
			for (int i = 0; i < unlockingKeyModel.length; i++) {
				if (unlockingKeyModel[i] != unlockingKeyToValidate[i]) {
					Log.e(TAG, "Unlocking key data does not match!");
					return false;
				}
			}
			matches = true;
		} else {
			Log.e(TAG, "Invalid length of unlocking key: " + unlockingKeyToValidate.length);
		}
		
		return matches;
	}

	/**
	 * Removes dashes from the license key, hex-decodes the rest, appends the machine key and
	 * hashes the whole with SHA-256 salted by app code and version. For example, a key AB-CD
	 * contributes the two bytes 0xAB and 0xCD before the machine key bytes.
	 */
	private byte[] calculateUnlockingKeyModel(String appLicenseKey) throws IOException {
		SaltGenerator saltGen = prepareUnlockingKeyModelSaltGenerator();
		byte[] unlockingKeyInput = ByteArrays.append(
				HexStringByteConverter.toBytes(appLicenseKey.replace("-", "")),
				getMachineKey());
		byte[] unlockingKeyModel = new MessageDigestHashCalculator("SHA-256", saltGen).calculateHash(unlockingKeyInput);
		return unlockingKeyModel;
	}
	
	/**
	 * Returns the salt generator (with built-in salt key) used to calculate the model of the unlocking key
	 */
	private SaltGenerator prepareUnlockingKeyModelSaltGenerator() {
		// The salt is the SHA-256 of the app code and version joined by a semicolon, so a
		// different app or version yields different models and preferences keys.
		byte[] saltInput = StringByteConverter.toBytes(String.format("%s;%s", getAppCode(), getAppVersion()));
		SimpleSaltGenerator saltGen = new SimpleSaltGenerator(
				new MessageDigestHashCalculator("SHA-256").calculateHash(saltInput));
		return saltGen;
	}

	/**
	 * @return the eulaVersionCode
	 */
	private String getCurrentEulaVersionCode() {
		return appContext.getString(R.string.applicenseclient_eula_version_code);
	}
	
	/**
	 * @return whether the current EULA version was accepted
	 */
	public boolean wasCurrentEulaAccepted() {
		// Acceptance means the stored code equals the current EULA version code resource, so
		// changing that resource makes an earlier acceptance no longer count.
		String acceptedVersionCode = sharedPreferences.getString(PropertyKeys.EULA_ACCEPTED_VERSION_CODE, null);
		return StringUtils.equals(getCurrentEulaVersionCode(), acceptedVersionCode);
	}

	/**
	 * @param accepted whether the current EULA version was accepted
	 */
	public void setWasEulaAccepted(boolean accepted) {
		// Writes only when acceptance changes and leaves the cached status alone: in EULA-only
		// mode an acceptance shows on the next getRegistrationStatus call while the cached value
		// is UNKNOWN, but a withdrawal needs refreshAppRegistrationStatus.
		if(wasCurrentEulaAccepted()!=accepted){
			if(accepted){
				setStringProperty(PropertyKeys.EULA_ACCEPTED_VERSION_CODE, getCurrentEulaVersionCode());
			} else {
				setStringProperty(PropertyKeys.EULA_ACCEPTED_VERSION_CODE, null);
			}
		}
	}
}
