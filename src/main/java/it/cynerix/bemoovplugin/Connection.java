/*
 * Builds the JSON bodies for the pairing, check-user and payment-mode calls (routing, delegate,
 * emulate and enterprise), then posts each one through a new RequestData AsyncTask. Each build
 * method wraps its fields under one top-level key, "pair" or "request". Shared helpers fill in the
 * common sections: identity fields re-read from Storage on each call, notify flags, platform data
 * and device parameters. The single instance and the TelephonyManager are static, and
 * setTelephonyManager must be called before any request that reaches getDeviceData. RequestData
 * sends the body with Basic credentials, reads the reply and reports to the Callback.
 */
package it.cynerix.bemoovplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import it.cynerix.bemoovplugin.constants.PARAMETERS;
import it.cynerix.bemoovplugin.exceptions.BemoovException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that builds the JSON request bodies for the plugin-service endpoints and sends each
 * one through its own RequestData task.
 */
final class Connection {
	
	public static final int REQUEST_TELEPHONY_MANAGER = 143;

	abstract static class CONN_CONST {
	}

	abstract static class JSON_ID {

		abstract static class DEVICE_DATA {
		}
	}

	static final class NOTIFY {

		/**
		 * Keys that buildNotifyData requires in the caller's data map and copies into notifyData
		 * in this order. Adding a key here makes it mandatory for routing, delegate, emulate and
		 * enterprise requests.
		 */
		static final List<String> notifyKeys = Arrays.asList("email", "passbook", "sms", "merchant");

	}
	
	/**
	 * Shared instance, created lazily by the first call to either getInstance overload.
	 */
	private static Connection instance=null;
	/**
	 * Static, and set only through setTelephonyManager. getDeviceData reads the device id and
	 * carrier name from it, so it must be non-null before any routing, delegate, emulate or
	 * enterprise body is built.
	 */
	private static TelephonyManager telephonyManager=null;

	/**
	 * Cached identity values. Each getter overwrites its field from Storage whenever
	 * Storage.getInstance() is non-null, so values loaded by getInstance(Bundle) survive only
	 * while Storage has no instance.
	 */
	private String idOwnerApp;
	private String idMerchant; // transaction code
	private String idUser; // alias
	/**
	 * When non-null, this is added as an "email" field to every request body built in this class.
	 * When null, the field is left out.
	 */
	private String email;
	
	private Connection() {

	}

	private String getIdOwnerApp() {
		if (Storage.getInstance() != null)
			idOwnerApp = Storage.getInstance().getMerchantCode();
		return idOwnerApp;
	}
	
	/**
	 * Gives "MOBILE - LTE", or just "WIFI" when the subtype is null or empty; null when there is no
	 * active network.
	 */
	private String getConnectionType(ConnectivityManager cm) {
		// No active network gives a null connection type, and buildParam then drops the value from
		// the ConnectionType entry.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null)
			return null;
		String subTypeName = activeNetwork.getSubtypeName();
		return activeNetwork.getTypeName() + (((subTypeName != null) && (subTypeName.length() > 0)) ? (" - " + subTypeName) : "");
	}

	/**
	 * Turns the nested "merchantParams" map into an array of {name, value} objects, one per key,
	 * in the map's iteration order. For example, {amount: 10} becomes
	 * [{"name":"amount","value":10}]. When otpParameters is non-null, each listed name must be a
	 * key, or BemoovException is thrown before anything is built. data must hold a Map under
	 * "merchantParams".
	 */
	private JSONArray buildMerchantParams(final Map data, final List<String> otpParameters) {
		final JSONArray params = new JSONArray();
		final Map merchantParams = (Map) data.get("merchantParams");
		final Set actualParamsNames = merchantParams.keySet();
		if (otpParameters != null) {
			for(String requiredParamName: otpParameters) {
				if (!actualParamsNames.contains(requiredParamName)) {
					throw new BemoovException("Manca il seguente parametro: " + requiredParamName);
				}
			}
		}
		// Keys are iterated as Strings, so merchantParams must be keyed by strings.
		for(String actualParamName: (Set<String>) actualParamsNames) {
			params.put(this.buildParam(actualParamName, merchantParams.get(actualParamName)));
		}
		return params;
	}

	/**
	 * Builds one {"name": key, "value": value} pair, used for merchant params and device data.
	 * With org.json, putting a null value removes the key, so a null value yields an object with
	 * only "name".
	 */
	private JSONObject buildParam(final String key, final Object value) {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("name", key);
			obj.put("value", value);
		} catch (JSONException e) {
		}
		return obj;
	}

	/**
	 * Same shape as buildPairRequest, with method CONFIRM and an extra "otp" field. On
	 * JSONException it logs and returns whatever had been accumulated, which may be an empty
	 * object.
	 */
	private JSONObject buildPairConfirmRequest(final String phoneNumber, final String oneShotPassword) {

		final JSONObject request = new JSONObject();
		final JSONObject pairData = new JSONObject();

		try {
			pairData.accumulate("method", "CONFIRM");
			pairData.accumulate("idOwnerApp", getIdOwnerApp());
			pairData.accumulate("msisdn", phoneNumber);
			if (email != null)
				pairData.accumulate("email", email);
			pairData.accumulate("deviceData", this.buildPairDeviceData());
			pairData.accumulate("otp", oneShotPassword);

			request.accumulate("pair", pairData);
		} catch (JSONException e) {
			Log.wtf("it.cynerix.bemoov", "Errore nella creazione della richiesta.");
		}
		return request;
	}

	/**
	 * Builds a ROUTING body: bemoovData from the secure code, merchantData with only idMerchant,
	 * merchantParams with no required names, notify flags, platform data and device data, all
	 * under "request". BemoovException is not a JSONException, so a missing merchantParams map or
	 * notify key propagates out of requestRouting before any task is created.
	 */
	private JSONObject buildRoutingRequest(final HashMap data, final String secureCode) {
		final JSONObject request = new JSONObject();
		final JSONObject routingData = new JSONObject();
		final JSONObject merData = new JSONObject();
		try {
			routingData.accumulate("mode", "ROUTING");
			if (email != null)
				routingData.accumulate("email", email);

			routingData.accumulate("bemoovData", this.buildSecureCodeData(secureCode));
			merData.accumulate("idMerchant", getIdMerchant());
			routingData.accumulate("merchantData", merData);
			routingData.accumulate("merchantParams", this.buildMerchantParams(data, null));
			routingData.accumulate("notifyData", this.buildNotifyData(data));
			routingData.accumulate("platformData", this.buildPlatformData());
			routingData.accumulate("deviceData", this.getDeviceData());
			request.accumulate("request", routingData);

		} catch (JSONException e) {
			Log.e("it.cynerix.bemoov", "Errore nella creazione della routing.", e);
		}
		return request;
	}

	/**
	 * Requires data's "merchant" value to print as "true" (Boolean true or the string "true"), or
	 * BemoovException is thrown. merchantParams must also contain idTransaction, amount and
	 * timestamp. secureProcess is copied as given, and when it equals "true" it selects the
	 * pre-checkout branch of buildBemoovData.
	 */
	private JSONObject buildDelegateRequest(final HashMap data, final String secureCode, final String oneTimePassword, final boolean notifyCode) {
		final JSONObject request = new JSONObject();
		final JSONObject delegateData = new JSONObject();
		final JSONObject merData = new JSONObject();
		final List<String> otpParameters = Arrays.asList("idTransaction", "amount", "timestamp");
		final String merchantNotifyBasket = data.get("merchant").toString();
		final String secureProcess = (String) data.get("secureProcess");
		if (!merchantNotifyBasket.equals(Boolean.TRUE.toString())) {
			throw new BemoovException("Il valore di notify merchant nella modalità delegate deve essere true.");
		}
		try {
			delegateData.accumulate("mode", "DELEGATE");
			if (email != null) {
				delegateData.accumulate("email", email);
			}
			// Uses put, so a null secureProcess leaves the field out instead of sending JSON null.
			delegateData.put("secureProcess", secureProcess);
			// Compares against the lowercase "true", so "TRUE" is not treated as pre-checkout.
			// Calling equals on the constant also tolerates a null secureProcess.
			delegateData.accumulate("bemoovData", this.buildBemoovData(notifyCode, Boolean.TRUE.toString().equals(secureProcess), secureCode, oneTimePassword));
			merData.accumulate("idMerchant", getIdMerchant());
			delegateData.accumulate("merchantData", merData);
			delegateData.accumulate("merchantParams", this.buildMerchantParams(data, otpParameters));
			delegateData.accumulate("notifyData", this.buildNotifyData(data));
			delegateData.accumulate("platformData", this.buildPlatformData());
			delegateData.accumulate("deviceData", this.getDeviceData());
			request.accumulate("request", delegateData);
		} catch (JSONException e) {
			Log.e("it.cynerix.bemoov", "Errore nella creazione della delegate.", e);
		}
		return request;
	}

	/**
	 * Every key in NOTIFY.notifyKeys must be present in data, or BemoovException is
	 * thrown.
	 */
	private JSONObject buildNotifyData(final Map data) throws JSONException {
		final JSONObject notifyData = new JSONObject();
		// A key that is present with a null value passes the containsKey check, but accumulate
		// then adds nothing for it.
		for(String notifyKey: NOTIFY.notifyKeys) {
			if (!data.containsKey(notifyKey)) {
				throw new BemoovException("Data non contiene " + notifyKey);
			}
			notifyData.accumulate(notifyKey, data.get(notifyKey));
		}
		return notifyData;
	}
		
	/**
	 * Checks for "smsSyntax" before building and sends its value as merchantData.data. Unlike
	 * routing and enterprise, this body carries no merchantParams, so data need not contain that
	 * map, but it still needs every notify key.
	 */
	private JSONObject buildEmulateRequest(final Map data, final String secureCode) {
		if (!data.containsKey("smsSyntax")) {
			Log.e("it.cynerix.bemoov", "Paramatri non corretti: manca il campo 'sms'");
			throw new BemoovException("Paramatri non corretti: manca il campo 'sms'");
		}
		final JSONObject request = new JSONObject();
		final JSONObject emulateData = new JSONObject();
		final JSONObject merData = new JSONObject();
		try {
			emulateData.accumulate("mode", "EMULATE");
			if (email != null) 
				emulateData.accumulate("email", email);
			emulateData.accumulate("bemoovData", this.buildSecureCodeData(secureCode));
			merData.accumulate("idMerchant", getIdMerchant());
			merData.accumulate("data", data.get("smsSyntax"));
			emulateData.accumulate("merchantData", merData);
			emulateData.accumulate("platformData", this.buildPlatformData());
			emulateData.accumulate("notifyData", this.buildNotifyData(data));
			emulateData.accumulate("deviceData", this.getDeviceData());
			request.accumulate("request", emulateData);

		} catch (JSONException e) {
			Log.e("it.cynerix.bemoov", "Errore nella creazione della emulate.", e);
		}

		return request;
	}

	/**
	 * Chooses secureCode and basketOtp. Pre-checkout with notify sends "" and "-1". Pre-checkout
	 * without notify sends the caller's secureCode and oneTimePassword. A call that is not
	 * pre-checkout sends secureCode and "-1". For example, delegateSecureCode passes notify true:
	 * with secureProcess "true" the body gets an empty secureCode and basketOtp "-1". With any
	 * other secureProcess it takes the last branch, where its null secureCode is dropped by
	 * accumulate.
	 */
	private JSONObject buildBemoovData(final boolean notify, final boolean isPreCheckout, final String secureCode, final String oneTimePassword) throws JSONException{
		final JSONObject bemoovData = new JSONObject();
		bemoovData.accumulate("idUser", getIdUser());
		bemoovData.accumulate("idOwnerApp", getIdOwnerApp());
		if (isPreCheckout) {
			if (notify) {
				bemoovData.accumulate("secureCode", "");
				bemoovData.accumulate("basketOtp", "-1");
			} else {
				bemoovData.accumulate("secureCode", secureCode);
				bemoovData.accumulate("basketOtp", oneTimePassword);
			} 
		} else {
			bemoovData.accumulate("secureCode", secureCode);
			bemoovData.accumulate("basketOtp", "-1");
		}
		return bemoovData;
	}

	/**
	 * The Storage transaction code is what is sent as idMerchant in merchantData and in
	 * check-user.
	 */
	private String getIdMerchant() {
		if (Storage.getInstance() != null)
			idMerchant = Storage.getInstance().getTransactionCode();
		return idMerchant;
	}

	/**
	 * Builds a pairing request with method REQUEST, the phone number as msisdn, and the short
	 * device list (language and plugin version). confirmPair sends the same fields with method
	 * CONFIRM plus the OTP.
	 */
	private JSONObject buildPairRequest(final String phone) {

		final JSONObject request = new JSONObject();
		final JSONObject pairData = new JSONObject();

		try {

			pairData.accumulate("method", "REQUEST");
			pairData.accumulate("idOwnerApp", getIdOwnerApp());
			pairData.accumulate("msisdn", phone);
			if (email != null)
				pairData.accumulate("email", email);
			pairData.accumulate("deviceData", this.buildPairDeviceData());

			request.accumulate("pair", pairData);

		} catch (JSONException e) {
			Log.wtf("it.cynerix.bemoov", "Errore nella creazione della richiesta.");
		}
		return request;
	}

	/**
	 * Like routing, except merchantData also carries data's PARAMETERS.TOTAL_AMOUNT entry. A
	 * missing total is not rejected; accumulate simply omits it.
	 */
	private JSONObject buildEnterpriseRequest(final Map data, final String secureCode) {
		final JSONObject request = new JSONObject();
		final JSONObject enterpriseData = new JSONObject();
		final JSONObject merData = new JSONObject();
		try {
			enterpriseData.accumulate("mode", "ENTERPRISE");
			if (email != null)
				enterpriseData.accumulate("email", email);

			enterpriseData.accumulate("bemoovData", this.buildSecureCodeData(secureCode));
			merData.accumulate("idMerchant", getIdMerchant());
			merData.accumulate("totalAmount", data.get(PARAMETERS.TOTAL_AMOUNT));
			enterpriseData.accumulate("merchantData", merData);
			enterpriseData.accumulate("merchantParams", this.buildMerchantParams(data, null));
			enterpriseData.accumulate("notifyData", this.buildNotifyData(data));
			enterpriseData.accumulate("platformData", this.buildPlatformData());
			enterpriseData.accumulate("deviceData", this.getDeviceData());
			request.accumulate("request", enterpriseData);

		} catch (JSONException e) {
			Log.e("it.cynerix.bemoov", "Errore nella creazione della enterprise.", e);
		}
		return request;
	}

	private String getIdUser() {
		if (Storage.getInstance() != null)
			idUser = Storage.getInstance().getAlias();
		return idUser;
	}

	/**
	 * bemoovData for routing, emulate and enterprise. Unlike buildBemoovData it has no basketOtp,
	 * and a null secureCode is omitted.
	 */
	private JSONObject buildSecureCodeData(final String secureCode) throws JSONException {
		final JSONObject bemoovData = new JSONObject();
		bemoovData.accumulate("idUser", getIdUser());
		bemoovData.accumulate("idOwnerApp", getIdOwnerApp());
		bemoovData.accumulate("secureCode", secureCode);
		return bemoovData;
	}

	/**
	 * Puts all three identity fields at the top level of "request" with method CHECK-USER. It uses
	 * the short device list, which needs no TelephonyManager.
	 */
	private JSONObject buildCheckUserRequest() {
		final JSONObject aux = new JSONObject();
		final JSONObject checkUserRequest = new JSONObject();
		try {

			checkUserRequest.accumulate("method", "CHECK-USER");
			checkUserRequest.accumulate("idOwnerApp", getIdOwnerApp());
			checkUserRequest.accumulate("idMerchant", getIdMerchant());
			checkUserRequest.accumulate("idUser", getIdUser());
			if (email != null)
				checkUserRequest.accumulate("email", email);
			checkUserRequest.accumulate("deviceData", this.buildPairDeviceData());

			aux.accumulate("request", checkUserRequest);

		} catch (JSONException e) {
			Log.e("it.cynerix.bemoov", "Errore nella creazione della checkuser.", e);
		}
		return aux;
	}

	/**
	 * Lowercase language code of the default locale, such as "en" for en_US.
	 */
	private String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * A null urlToCall falls back to the default check-user endpoint. The body is built on the
	 * calling thread before the task starts. No credentials are passed, so RequestData uses its
	 * own fallback pair.
	 */
	protected void requestCheckUser(final Callback callback, String urlToCall, final BaseActivity activity) {
		if (urlToCall == null) {
			urlToCall = "https://app.service.example/plugin-service/api/request-checkuser.action";
		}
		new RequestData(urlToCall, buildCheckUserRequest(), callback, activity, null, null).execute();
	}

	private JSONObject buildPlatformData() throws JSONException {

		final JSONObject platformData = new JSONObject();
		// Gives for example "ANDROID_9" on a device whose release string is "9".
		final String osVersion = "ANDROID_" + Build.VERSION.RELEASE;
		platformData.accumulate("osVersion", osVersion);
		platformData.accumulate("device", getDeviceModel());
		return platformData;
	}

	protected void setEmail(final String email) {
		this.email = email;
	}

	/**
	 * Two-entry device list used by the pair and check-user bodies. It needs no TelephonyManager,
	 * unlike getDeviceData.
	 */
	private JSONArray buildPairDeviceData() {
		final JSONArray devData = new JSONArray();
		devData.put(this.buildParam("Language", getLanguage()));
		devData.put(this.buildParam("PluginVersion", BemoovPlugin.PLUGIN_VERSION));
		return devData;
	}

	/**
	 * Seeds the identity fields from Storage only when the instance is first created.
	 * Storage.getInstance() must already be non-null at that point.
	 */
	public static Connection getInstance() {
		if (instance == null) {
			instance = new Connection();
			instance.idOwnerApp = Storage.getInstance().getMerchantCode();
			instance.idMerchant = Storage.getInstance().getTransactionCode();
			instance.idUser = Storage.getInstance().getAlias();
		}
		return instance;
	}

	/**
	 * Overwrites the identity fields on every call, even when the instance already exists. It
	 * reads the same keys that getBundle writes, so a Bundle from getBundle restores the same ids.
	 */
	public static Connection getInstance(Bundle inputParameters) {
		if (instance == null) {
			instance = new Connection();
		}
		instance.idOwnerApp = inputParameters.getString("IDOWNERAPP");
		instance.idMerchant = inputParameters.getString("CODMERCHANTRANSAZIONE");
		instance.idUser = inputParameters.getString("ALIASNUMERO");
		return instance;
	}

	/**
	 * Always posts to the fixed pair endpoint; no URL override is accepted.
	 */
	protected void requestPair(final String phoneNumber, final Callback callback, final BaseActivity activity) {
		String url = "https://app.service.example/plugin-service/api/pair-request.action";
		new RequestData(url, buildPairRequest(phoneNumber), callback, activity, null, null).execute();
	}

	protected void confirmPair(final String phoneNumber, final String oneTimePassword, 
			final Callback callback, final BaseActivity activity) {
		new RequestData("https://app.service.example/plugin-service/api/pair-confirm.action", buildPairConfirmRequest(phoneNumber, oneTimePassword), 
				callback, activity, null, null).execute();
	}

	/**
	 * A null urlToCall selects the default routing endpoint.
	 */
	protected void requestRouting(final HashMap data, final String secureCode, final Callback callback, 
			String urlToCall, String routingURL, final BaseActivity activity) {
		if (urlToCall == null) {
			urlToCall = "https://app.service.example/plugin-service/api/request-routing.action";
		}
		new RequestData(urlToCall, buildRoutingRequest(data, secureCode), 
				callback, activity, null, null).execute();
	}
	
	/**
	 * Passes notifyCode false, so when secureProcess is "true" the caller's secureCode and
	 * oneTimePassword go into bemoovData.
	 */
	protected void requestDelegate(final HashMap data, final String secureCode, final String oneTimePassword, 
			final Callback callback, String urlToCall, String delegateURL, final BaseActivity activity) {	
		if (urlToCall == null) {
			urlToCall = "https://app.service.example/plugin-service/api/request-delegate.action";
		}
		new RequestData(urlToCall, buildDelegateRequest(data, secureCode, oneTimePassword, false), 
				callback, activity, null, null).execute();
	}
	
	protected void requestEmulate(final Map data, final String secureCode, final Callback callback,
			String urlToCall, String emulateURL, final BaseActivity activity) {	
		if (urlToCall == null) {
			urlToCall = "https://app.service.example/plugin-service/api/request-emulate.action";
		}
		new RequestData(urlToCall, buildEmulateRequest(data, secureCode), 
				callback, activity, null, null).execute();
	}

	/**
	 * The only request that forwards caller credentials to RequestData. A null username or
	 * password is replaced by the task's fallback value for that half alone.
	 */
	protected void requestEnterprise(final Map data, final String secureCode, 
			final Callback callback, String urlToCall,
			String enterpriseURL, final BaseActivity activity, final String enterpriseUsername, final String enterprisePassword) {
		if (urlToCall == null) {
			urlToCall = "https://app.service.example/plugin-service/api/request-enterprise.action";
		}
		new RequestData(urlToCall, buildEnterpriseRequest(data, secureCode), callback, activity, enterpriseUsername, enterprisePassword).execute();
	}

	/**
	 * Keys match getInstance(Bundle). Values come through the getters, so they reflect Storage
	 * whenever Storage exists.
	 */
	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putString("IDOWNERAPP", getIdOwnerApp());
		b.putString("CODMERCHANTRANSAZIONE", getIdMerchant());
		b.putString("ALIASNUMERO", getIdUser());
		return b;
	}
	
	/**
	 * Builds seven name/value entries. This needs a TelephonyManager set through
	 * setTelephonyManager and a non-null BemoovPlugin.getActivity(). UDID and IMEI both carry
	 * getDeviceId(). ConnectionType has no value when there is no active network.
	 */
	public JSONArray getDeviceData() {
		
		final JSONArray deviceData = new JSONArray();
		TelephonyManager tm = getTelephonyManager();
		ConnectivityManager cm = (ConnectivityManager) BemoovPlugin.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		deviceData.put(this.buildParam("UDID", tm.getDeviceId()));
		deviceData.put(this.buildParam("IMEI", tm.getDeviceId()));
		deviceData.put(this.buildParam("ConnectionType", getConnectionType(cm)));
		deviceData.put(this.buildParam("Carrier", tm.getNetworkOperatorName()));
		deviceData.put(this.buildParam("Name", this.getDeviceModel()));
		deviceData.put(this.buildParam("Language", this.getLanguage()));
		deviceData.put(this.buildParam("PluginVersion", BemoovPlugin.PLUGIN_VERSION));
		return deviceData;
	}
	
	/**
	 * Replaces spaces before truncating. For example, "Model A 100 Plus" becomes
	 * "Model_A_100_Plus" and then "Model_A_10".
	 */
	public String getDeviceModel() {
		String model = Build.MODEL;
		model = model.replaceAll(" ", "_");
		// keep at most the first 10 characters
		int modelLength = (model.length() <= 10) ? model.length() : 10;
		model = model.substring(0, modelLength);
		return model;
	}
	
	public TelephonyManager getTelephonyManager() {
		return telephonyManager;
	}

	/**
	 * Stored in a static field, so one call serves every later getDeviceData call.
	 */
	public void setTelephonyManager(TelephonyManager tm) {
		telephonyManager = tm;
	}

	/**
	 * Sends a delegate request with notify true and no secure code or OTP; buildBemoovData decides
	 * which fields result. The merchant=true check and the required merchantParams names still
	 * apply.
	 */
	public void delegateSecureCode(HashMap map, Callback callback, String urlToCall, BaseActivity activity) {
		if (urlToCall == null) {
			urlToCall = "https://app.service.example/plugin-service/api/request-delegate.action";
		}
		new RequestData(urlToCall, buildDelegateRequest(map, null, null, true), 
				callback, activity, null, null).execute();
	}

	/**
	 * One-shot AsyncTask per request. doInBackground posts the body, then AsyncTask calls
	 * onPostExecute on success, or onCancelled after performRequest has cancelled the task.
	 */
	static class RequestData extends AsyncTask<String, Void, Callback.Result> {

		/**
		 * Null when the constructor's string was malformed. prepareConnection then throws, and
		 * performRequest takes its failure path.
		 */
		private final URL url;
		private final JSONObject request;
		private final Callback callback;
		private final BaseActivity activity;

		/**
		 * Assigned by prepareConnection; performRequest disconnects it in its finally block.
		 */
		HttpURLConnection connection;

		private final String username;
		private final String password;

		/**
		 * Parses the URL here. A malformed string is logged and leaves url null instead of
		 * throwing.
		 */
		RequestData(final String urlString, final JSONObject request, final Callback callback, final BaseActivity activity, final String username, final String password) {
			URL url = null;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException ex) {
				Log.wtf("Url malformed", ex);
			}
			this.url = url;
			this.request = request;
			this.callback = callback;
			this.activity = activity;

			this.username = (username != null) ? username : "<USERNAME>";
			this.password = (password != null) ? password : "<PASSWORD>";
		}

		/**
		 * Opens the LoadingActivity intent from apriLoading; hideLoading closes it through
		 * chiudiLoading on both completion paths.
		 */
		private void showLoading() {
			activity.startActivity(LoadingActivity.apriLoading(activity));
		}

		private void hideLoading() {
			LoadingActivity.chiudiLoading(activity);
		}

		@Override
		protected void onPostExecute(final Callback.Result result) {
			super.onPostExecute(result);
			hideLoading();
			if (result != null) {
				Log.d("it.cynerix.bemoov", result.toString());
			}
			callback.success(result);
		}

		@Override
		protected Callback.Result doInBackground(String... args) {
			return performRequest(args);
		}

		/**
		 * Writes the JSON body in the platform default charset and reads the whole reply. Lines
		 * are joined with no separator. Any exception cancels the task and returns an empty
		 * Result, including a null url or an HTTP error status that makes getInputStream throw.
		 * onCancelled then shows the connection error instead of success being called.
		 */
		protected Callback.Result performRequest(String... args) {
			showLoading();
			Callback.Result result;
			// Serves as the log message when a failure happens before the reply is read. It is
			// reset to empty once reading begins, so a later failure logs the partial reply.
			String response = "{Verifica lo stato della connessione e le impostazioni di utilizzo " +
					"della rete dati cellulare";
			// URL con parametri in POST
			try {
				HttpURLConnection conn = prepareConnection();
				try {
					conn.setUseCaches(false);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
					String content = getRequest().toString();
					out.write(content.getBytes());
					// Closing the stream completes the request body before the reply is requested.
					out.close();
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					response = "";
					String line;
					while ((line = reader.readLine()) != null) {
						response += line;
					}
				} finally {
					// Runs whether or not reading succeeded, so the connection is released on both
					// paths.
					conn.disconnect();
				}
				result = new Callback.Result(response);
			} catch (Exception e) {
				Log.e("it.cynerix.bemoov", response, e);
				// Marks the task cancelled, so AsyncTask delivers the result to onCancelled rather
				// than onPostExecute.
				cancel(true);
				result = new Callback.Result();
			}
			return result;
		}
	
		protected JSONObject getRequest() {
			return request;
		}

		/**
		 * Encodes "username:password" as UTF-8 for the Basic Authorization header, opens the
		 * connection and sets the JSON headers. Content-length counts the body's default-charset
		 * bytes, which is the same encoding performRequest writes.
		 */
		protected HttpURLConnection prepareConnection() throws IOException {
			final String userCredentials = this.username + ":" + this.password;
			byte[] buffer = userCredentials.getBytes(Charset.forName("UTF-8"));
			// NO_WRAP keeps the header on one line, in the standard alphabet that Basic auth uses.
			final String basicAuth = "Basic " + Base64.encodeToString(buffer, Base64.NO_WRAP);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty ("Authorization", basicAuth);
			connection.setRequestProperty("Content-length", getRequest().toString().getBytes().length + "");
			return connection;
		}

		@Override
		protected void onCancelled(Callback.Result result) {
			super.onCancelled();
			hideLoading();
			if (result != null) {
				Log.d("it.cynerix.bemoov", result.toString());
			}
			callback.showError(activity, activity.getResources().getString(R.string.problemi_di_connessione));
		}

	}
}
