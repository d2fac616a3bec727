package it.cynerix.bemoovplugin;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * One-shot task that POSTs the JSON with Basic auth. Success reaches callback.success, failure
 * reaches callback.showError via onCancelled.
 */
class Connection$RequestData extends AsyncTask<String, Void, Callback.Result> {

	private final URL url;
	private final JSONObject request;
	private final Callback callback;
	private final BaseActivity activity;

	HttpURLConnection connection;

	private final String username;
	private final String password;

	/**
	 * A malformed URL is only logged. url stays null, openConnection then throws, and
	 * performRequest turns that into a cancel.
	 */
	Connection$RequestData(final String urlString, final JSONObject request, final Callback callback, final BaseActivity activity, final String username, final String password) {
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

		// Null credentials fall back to fixed defaults; only requestEnterprise passes its own.
		this.username = (username != null) ? username : "<USERNAME>";
		this.password = (password != null) ? password : "<PASSWORD>";
	}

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

	protected Callback.Result performRequest(String... args) {
		// Runs from doInBackground, so the loading activity is started off the main thread.
		showLoading();
		Callback.Result result;
		// Stays as the logged message only if the failure happens before any response is read.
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
				// Body and Content-length both come from getBytes() on the same string, so any
				// encoding change must be made in both places.
				out.write(content.getBytes());
				out.close();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				response = "";
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, which a JSON response tolerates.
					response += line;
				}
			} finally {
				conn.disconnect();
			}
			result = new Callback.Result(response);
		} catch (Exception e) {
			Log.e("it.cynerix.bemoov", response, e);
			// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the empty
			// Result never reaches callback.success.
			cancel(true);
			result = new Callback.Result();
		}
		return result;
	}
	
	protected JSONObject getRequest() {
		return request;
	}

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
		// The result is only logged; the user always sees the connection-problem message.
		callback.showError(activity, activity.getResources().getString(R.string.problemi_di_connessione));
	}

}
