/*
 * Waits for the user to sign up. onCreate takes the URL to check and a sign-up URL from the
 * intent. Each onRestart, such as returning from the browser opened by iscriviti, asks Connection
 * to check the user. CheckUserCallback turns the answer into one of three things: a popup started
 * for result, a new sign-up URL, or a retry five seconds later through the shared handler field.
 * onActivityResult then closes with RESULT_OK after the confirmation popup (993), or resets the
 * plugin and cancels after the error popup (992).
 */
package it.cynerix.bemoovplugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 
 * Controlla se l'utente è iscritto a BeMoov.
 * 
 */
public class CheckUserActivity extends BaseActivity {
	protected static final String URL_EXTRA = CheckUserActivity.class.getName()+".url";
	Handler handler;

	/**
	 * Checks urlToCheck. CheckUserCallback handles the answer and retries on failure.
	 */
	final void checkUser() {
		CheckUserCallback c = new CheckUserCallback(this);
		Connection.getInstance().requestCheckUser(c, urlToCheck, this);
	}

	private String url = "";
	private String urlToCheck = null;

	protected String getUrl() {
		return url;
	}

	protected void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The URL comes from the intent. It is replaced by the server's answer when that is neither
	 * success nor error; with no URL there is nothing to open.
	 */
	public void iscriviti(View v) {
		if (getUrl() != null)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl())));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code is ignored, so the activity stays open.
		if (requestCode == 993) {
			// successo
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == 992) {
			// reset
			BemoovPlugin.reset();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_user);
		TextView testo = (TextView) findViewById(R.id.messaggio_check_user);
		testo.setText(Html.fromHtml(getString(R.string.testo_iscrizione)));
		urlToCheck = getIntent().getStringExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK);
		setUrl(getIntent().getStringExtra(URL_EXTRA));
		addPopup("popup_interrogativo", -1, R.string.testo_popup_numero, R.string.bottone_popup);
		addPopup("CONFERMA_CHECKUSER", R.string.check_user_ok_titolo, R.string.check_user_ok, R.string.bottone_popup);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The check runs here rather than in onCreate, so the first check happens only after the
		// user leaves and comes back.
		checkUser();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops a pending RetryCheck so no retry runs while stopped; the next onRestart starts a
		// fresh check instead.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	static class CheckUserCallback extends Callback<Callback.Result> {
		final CheckUserActivity activity;

		CheckUserCallback(final CheckUserActivity outer) {
			activity = outer;

		}

		void handleResult(Callback.Result r) {
			// Code 0 confirms, and any code other than 0, 1 or 1000 resets. Otherwise getUrl
			// replaces the sign-up URL: for code 1 it is the server's url, and for code 1000 it is
			// null, so iscriviti then opens nothing.
			if (r.isSuccess())
				//successo
				activity.startActivityForResult(activity.getPopup("CONFERMA_CHECKUSER"), 993);
			else if (r.isError())
				//reset
				activity.startActivityForResult(activity.getDynamicPopup(R.string.popup_reset_titolo, r.getMessage(), R.string.bottone_popup), 992);
			else
				activity.setUrl(r.getUrl());
		}

		void handleConnectionError(Callback.Result r, Throwable error, String msg) {
			Toast.makeText(activity, "Errore di connessione. Nuovo tentativo tra 5 secondi.", Toast.LENGTH_LONG).show();
			// Each failure replaces the handler, so onStop clears only the latest one; a retry
			// that fails again schedules the next.
			activity.handler = new Handler();
			activity.handler.postDelayed(new RetryCheck(this), 5 * 1000);
		}

		@Override
		void failure(Callback.Result s, Throwable error, String msg) {
			// Callback.showError also calls failure, so an error shown through it also schedules a
			// retry.
			handleConnectionError(s, error, msg);
		}

		@Override
		void success(Callback.Result s) {
			handleResult(s);
		}

		static class RetryCheck implements Runnable {
			final CheckUserCallback owner;

			RetryCheck(final CheckUserCallback callback) {
				owner = callback;

			}


			@Override
			public void run() {
				owner.activity.checkUser();
			}
		}
	}
}
