package it.cynerix.bemoovplugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * 
 * Controlla se l'utente è iscritto a BeMoov.
 * 
 */
public class CheckUserActivity extends BaseActivity {
	/**
	 * Intent extra key for the signup URL that iscriviti opens.
	 */
	protected static final String URL_EXTRA = CheckUserActivity.class.getName()+".url";
	final BaseActivity activity = this;
	Handler handler;

	/**
	 * Checks urlToCheck. CheckUserActivity$1 handles the answer and retries on failure.
	 */
	final void checkUser() {
		CheckUserActivity$1 c = new CheckUserActivity$1(this);
		Connection.getInstance().requestCheckUser(c, urlToCheck,activity);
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
		// 993 follows the confirmation popup and 992 the reset popup. Other request codes are
		// ignored.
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
		urlToCheck = getIntent().getStringExtra("it.cynerix.bemoovplugin.bemoov_url_to_check");
		setUrl(getIntent().getStringExtra(URL_EXTRA));
		addPopup("popup_interrogativo", -1, R.string.testo_popup_numero, R.string.bottone_popup);
		addPopup("CONFERMA_CHECKUSER", R.string.check_user_ok_titolo, R.string.check_user_ok, R.string.bottone_popup);
	}

	/**
	 * Checks again whenever the activity returns from being stopped, such as after the signup
	 * page.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		checkUser();
	}

	/**
	 * Drops a pending retry, so no check runs while the activity is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}
}
