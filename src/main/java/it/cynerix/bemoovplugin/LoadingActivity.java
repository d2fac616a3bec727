package it.cynerix.bemoovplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Schermata di attesa mostrata durante ogni richiesta al server. Estende Activity e non
 * BaseActivity, così BemoovPlugin.getActivity() resta la schermata che ha fatto la richiesta.
 */
public class LoadingActivity extends Activity {
	private static volatile LoadingActivity aperta;
	private static volatile boolean daChiudere;

	/**
	 * Intent della schermata di attesa, da avviare prima della richiesta.
	 */
	static Intent apriLoading(BaseActivity activity) {
		daChiudere = false;
		return new Intent(activity, LoadingActivity.class);
	}

	/**
	 * Chiude la schermata aperta; se non si è ancora aperta, si chiuderà appena creata.
	 */
	static void chiudiLoading(BaseActivity activity) {
		daChiudere = true;
		LoadingActivity loading = aperta;
		if (loading != null)
			loading.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_view);
		aperta = this;
		if (daChiudere)
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (aperta == this)
			aperta = null;
	}
}
