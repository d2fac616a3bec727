package it.cynerix.bemoovplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import it.cynerix.bemoovplugin.constants.MODE;
import it.cynerix.bemoovplugin.exceptions.BemoovException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Interfaccia principale del plugin.
 */

public final class BemoovPlugin {
	public static final String APP_FULL_NAME = "it.cynerix.bemoov";
	public static final String PLUGIN_VERSION = "1.3";
	public static final String ULTIMO_STEP = "INTERNAL_STEP";
	public static final String COD_MERCHTRANSAZIONETURA = "COD_MERCHTRANSAZIONETURA";
	public static final String COD_MERCHANT = "COD_MERCHANT";
	public static final String RESULT = "result";

	private static Activity currentActivity;
	private static Bundle requestBundle;
	/**
	 * Request codes for the dispatcher's sub-activities.
	 */
	public static final int VERIFICA_COMPLETATA_ACTIVITY_RESULT = 2;
	public static final int CALL_SUBACTIVITY_RESULT = 3;
	public static final int RICHIESTA_NUMERO_SUBACTIVITY_RESULT = 0;
	public static final int OTP_SUBACTIVITY_RESULT = 1;
	public static final int RESETTA_SUBACTIVITY_POPUP = 11;
	public static final String ALIAS_NUMERO = "ALIAS_NUM";
	public static final String NUMERO_NON_CONFERMATO = "NUMERO_NON_CONFERMATO";
	public static final String CPH_KEY = "CPH_KEY_2";
	/**
	 * Each of these must be found either in the call data or in its "merchantParams" map.
	 */
	private static final String[] requiredFields = { "summary", "amount",
			"logo", "requireSecureCode", "expiringTime" };

	/**
	 * Nome dei campi usati nel HashMap richieste.
	 */
	public static final class EXTRA_INTENT_NAMES {
		/**
		 * Per quale cosa viene usato questo intent (vedi
		 * EXTRA_INTENT_REQUESTS).
		 */
		public static final String REQUEST = "it.cynerix.bemoovplugin.bemoov_request";
		/**
		 * Serializable HashMap con i parametri della chiamata
		 */
		public static final String DATA = "it.cynerix.bemoovplugin.bemoov_data_map";
		/**
		 * Indica se eseguire l'azione direttamente senza il controllo
		 * dell'utente
		 */
		public static final String DIRECT_CALL = "it.cynerix.bemoovplugin.bemoov_direct_call";
		/**
		 * Indica l'url da chiamare.
		 */
		public static final String URL_TO_CALL = "it.cynerix.bemoovplugin.bemoov_url_to_call";
		/**
		 * Indica il mode di esecuzione (vedi BemoovPlugin.METHODS)
		 */
		public static final String EXECUTE_MODE = "it.cynerix.bemoovplugin.bemoov_mode";
		/**
		 * Indica l'URL per il controllo utente.
		 */
		public static final String URL_TO_CHECK = "it.cynerix.bemoovplugin.bemoov_url_to_check";
		/**
		 * Numero di telefono predefinito per Bemoov
		 */
		public static final String DEFAULT_NUMBER = "it.cynerix.bemoovplugin.default_number";
		/**
		 * Stringa con username da usare quando si chiama il servizio tramite l'enterprise.
		 */
		public static final String USERNAME_ENTERPRISE = "it.cynerix.bemoovplugin.username_enterprise";
		/**
		 * Stringa con password da usare quando si chiama il servizio tramite l'enterprise.
		 */
		public static final String PASSWORD_ENTERPRISE = "it.cynerix.bemoovplugin.password_enterprise";

		protected EXTRA_INTENT_NAMES() {
		}
	}
	
	public static final class EXTRA_INTENT_REQUESTS {
		public static final int EXECUTE_CALL_REQUEST = 3043;
		public static final int SAVE_AND_CHECK_REQUEST = 3042;
		public static final int SAVE_REQUEST = 3040;
		public static final int CHECK_USER_BY_ID_REQUEST = 3041;
		public static final int RESET_REQUEST = 3044;
	}

	public static final class METHODS {
		public static final int CALL_VIA_BEMOOV = 1;

		public static final int DIRECT_CALL = 2;
	}


	private BemoovPlugin() {
	}

	protected static Activity getActivity() {
		return currentActivity;
	}

	/**
	 * Returns the first required field missing from both maps, or null when all are present. A
	 * null data map yields a placeholder naming all fields.
	 */
	private static String findMissingParam(HashMap o, Map merchantParams) {
		if (o != null) {
			for (String s : requiredFields) {
				if (!o.containsKey(s) && (merchantParams == null || !merchantParams.containsKey(s)))
					return s;
			}
			return null;
		}

		return "---tutti i valori---";
	}

	protected static void setActivity(Activity activity) {
		BemoovPlugin.currentActivity = activity;
	}

	private static void setRequestBundle(Bundle bundle) {
		BemoovPlugin.requestBundle = bundle;
	}

	protected static void setImageBytes(ImageView imageView, byte[] logoBytes) {
		imageView.setImageBitmap(BitmapFactory.decodeByteArray(logoBytes, 0,
				logoBytes.length));
	}

	/**
	 * Attenzione: per rendere effettivo il reset va lanciato con
	 * startActivityForResult. <b>Il valore di ritorno non è significativo</b>
	 * @return Intent da utilizzare
	 */
	public static Intent askReset() {
		Intent intent = new Intent(currentActivity, ActivityDispatcher.class);
		intent.putExtra(EXTRA_INTENT_NAMES.REQUEST, EXTRA_INTENT_REQUESTS.RESET_REQUEST);
		// The extras are stored statically because ActivityDispatcher.onCreate reads them back
		// from here.
		setRequestBundle(intent.getExtras());
		return intent;
	}

	protected static Bundle getRequestBundle() {
		return requestBundle;
	}

	private static void checkInitialized() {
		if (!Storage.getInstance().hasActivity()) {
			Log.e(APP_FULL_NAME, "Il plugin non è stato inizializzato correttamente, lanciare la init.");
			throw new BemoovException(
					"Il plugin non è stato inizializzato correttamente, lanciare la init.");
		}
	}

	/**
	 * Attiva il controllo dell'utente.
	 * Attenzione: per far avviare il controllo dell'utente deve essere lanciato
	 * con startActivityForResult.
	 * @param urlToCheck
	 *            URL dove controllare l'utente.
	 * @param codMerchantTransazione
	 *            Vedere BemoovPlugin.executeDirectCall.
	 * @return Intent da usare nella startActivityforResult
	 * @throws BemoovException se l'utente non è registrato
	 * @see BemoovPlugin#executeDirectCall
	 */
	public static Intent checkUser(String urlToCheck,
			String codMerchantTransazione) {
		checkInitialized();
		// Throws before storing anything when no user is registered.
		if (!isSet()) {
			throw new BemoovException("Utente non registrato");
		} else {
			Intent intent = new Intent(currentActivity, ActivityDispatcher.class);
			Storage.getInstance().setTransactionCode(codMerchantTransazione);
			intent.putExtra(EXTRA_INTENT_NAMES.REQUEST,
					EXTRA_INTENT_REQUESTS.CHECK_USER_BY_ID_REQUEST);
			intent.putExtra(EXTRA_INTENT_NAMES.URL_TO_CHECK, urlToCheck);
			setRequestBundle(intent.getExtras());
			return intent;
		}
	}

	/**
	 * 
	 * @param mode
	 *            Modalità di esecuzione (vedi BemoovPlugin.METHODS).
	 * @param codMerchantTransazione
	 *            Il codice univoco della transazione prodotto dal web merchant.
	 * @param urlToCall
	 *            L'url della chiamata
	 * @param data
	 *            Parametri della chiamata; summary, amount, logo,
	 *            requireSecureCode ed expiringTime devono essere presenti qui o
	 *            in merchantParams.
	 * @return Intent da utilizzare
	 * @throws IllegalArgumentException se mancano parametri o la modalità non è riconosciuta
	 */
	public static Intent executeCompleteCall(int mode,
			String codMerchantTransazione, String urlToCall, HashMap data) {
		checkInitialized();
		Intent intent = new Intent(currentActivity, ActivityDispatcher.class);
		intent.putExtra(EXTRA_INTENT_NAMES.REQUEST,
				EXTRA_INTENT_REQUESTS.EXECUTE_CALL_REQUEST);
		intent.putExtra(EXTRA_INTENT_NAMES.EXECUTE_MODE, mode);
		intent.putExtra(EXTRA_INTENT_NAMES.URL_TO_CALL, urlToCall);
		intent.putExtra(EXTRA_INTENT_NAMES.URL_TO_CHECK, (String) data.get("urlToCheck"));
		intent.putExtra(EXTRA_INTENT_NAMES.DIRECT_CALL,(Boolean)data.get(EXTRA_INTENT_NAMES.DIRECT_CALL));
		// The transaction code is stored before validation, so it stays stored even if an
		// exception follows.
		Storage.getInstance().setTransactionCode(
				codMerchantTransazione);

		String param = findMissingParam(data,
				(Map) (data.get("merchantParams")));
		if (param != null) {
			throw new IllegalArgumentException("Manca il valore " + param
					+ " nel parametro data");
		} else {
			// Only the string "true" counts. For example, secureProcess "true" with
			// requireSecureCode "false" is rejected.
			if (("true".equals(data.get("secureProcess")))
					&& (!"true".equals(data.get("requireSecureCode")))) {
				throw new IllegalArgumentException(
						"Parametri non valorizzati correttamente: secureProcess=’true’ richiede requireSecureCode=’true’");
			} else {
				intent.putExtra(EXTRA_INTENT_NAMES.DATA, data);
				// Modes 1, 3 and 4 need nothing more. Mode 2 adds the enterprise credentials only
				// when a password is present, and any other mode throws.
				switch (mode) {
				case MODE.EMULATE:
				case MODE.ROUTING:
				case MODE.DELEGATE:
					break;
				case MODE.ENTERPRISE:
					if (data.containsKey("passwordEnterprise")) {
						intent.putExtra(
								EXTRA_INTENT_NAMES.PASSWORD_ENTERPRISE,
								(String) data.get("passwordEnterprise"));
						intent.putExtra(
								EXTRA_INTENT_NAMES.USERNAME_ENTERPRISE,
								(String)data.get("usernameEnterprise"));
					}

					break;
				default:
					throw new IllegalArgumentException("Modalità non riconosciuta");
				}
				// Set last, so only an intent that passed every check becomes the pending request.
				setRequestBundle(intent.getExtras());
				return intent;
			}
		}
	}

	/**
	 * 
	 * @param codMerchantTransazione
	 *            @see BemoovPlugin#executeCompleteCall
	 * @param urlToCall
	 *            @see BemoovPlugin#executeCompleteCall
	 * @param data
	 *            @see BemoovPlugin#executeCompleteCall
	 * @return Intent da usare in una startActivityForResult
	 */
	public static Intent executeDirectCall(String codMerchantTransazione,
			String urlToCall, HashMap data) {
		// This changes the caller's map, even when the initialization check then throws.
		data.put(EXTRA_INTENT_NAMES.DIRECT_CALL, true);
		checkInitialized();
		return executeCompleteCall(METHODS.DIRECT_CALL, codMerchantTransazione,
				urlToCall, data);
	}

	/**
	 * 
	 * @return Restituisce come array di byte PNG l'immagine della risorsa indicata.
	 */
	public static byte[] getLogoBytes(int logoDaUsare) {
		checkInitialized();
		Bitmap bmp = BitmapFactory.decodeResource(currentActivity
				.getResources(), logoDaUsare);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Inizializza il plugin. Se l'owner è cambiato, il plugin viene resettato.
	 * @param activity activity
	 * @param idOwnerApp Merchant Code
	 * @throws IllegalArgumentException Se uno dei campi e' null
	 */
	public static void init(Activity activity, String idOwnerApp) {
		// Storage is obtained before the null check.
		Storage storage = Storage.getOrCreate(activity);
		if ((activity == null) || (idOwnerApp == null)) {
			throw new IllegalArgumentException("Parametri non validi.");
		} else {
			// Stored data is wiped only when a different merchant code was already saved.
			if ((storage.hasActivity()) && (storage.getMerchantCode() != null)
					&& (!storage.getMerchantCode().equals(idOwnerApp))) {
				reset();
			}
			PRNGFixes.apply();
			// Set after reset(), which clears currentActivity.
			BemoovPlugin.currentActivity = activity;
			storage.setMerchantCode(idOwnerApp);
		}
	}

	/**
	 * Controlla se è stato setto un numero di telefono da Bemoov.
	 * @return true se è stato effettuato il save().
	 */
	public static boolean isSet() {
		checkInitialized();
		// A stored alias is what marks the save as completed.
		return Storage.getInstance().getAlias() != null;
	}

	/**
	 * Resetta il plugin. <b>ATTENZIONE: Poi deve essere rifatta la init.</b>
	 * @return 0
	 */
	public static int reset() {
		String[] storedKeys = new String[] { ALIAS_NUMERO,
				COD_MERCHTRANSAZIONETURA, COD_MERCHANT, ULTIMO_STEP,
				NUMERO_NON_CONFERMATO, CPH_KEY };
		Storage.getInstance().deleteProps(storedKeys);
		// Intents built after this have no context until init runs again.
		currentActivity = null;
		return 0;
	}

	/**
	 * Apre l'activity per inserire i dati per Bemoov.
	 * <b>Attenzione: per far avviare il salvataggio dell'utente deve essere lanciato
	 * con startActivityForResult.</b>
	 * @param defaultNumber
	 *            Numero di telefono proposto (null equivale a stringa vuota).
	 * @return SubActivity Intent da usare con startActivityForResult. La logica di risposta è
	 * la seguente:<ul><li>RESULT_OK: Verifica completata o valori già salvati.
	 * <li>RESULT_CANCELED: Quando l'utente annulla la procedura di salvataggio/inserimento 
	 * dei dati.</ul>
	 * @throws BemoovException Se il plugin non è stato inizializzato.
	 */
	public static Intent save(String defaultNumber) {
		checkInitialized();
		// Null becomes an empty string so the number page always receives a string.
		String numero = defaultNumber == null ? "" : defaultNumber;
		Intent intent = new Intent(currentActivity, ActivityDispatcher.class);
		intent.putExtra(EXTRA_INTENT_NAMES.REQUEST, EXTRA_INTENT_REQUESTS.SAVE_REQUEST);
		intent.putExtra(EXTRA_INTENT_NAMES.DEFAULT_NUMBER, numero);
		setRequestBundle(intent.getExtras());
		return intent;
	}
	
	/**
	 * Come save, ma al termine controlla l'utente su urlToCheck.
	 * @param urlToCheck URL dove controllare l'utente
	 * @param codMerchantTransazione codice della transazione
	 * @param defaultNumber numero di telefono proposto
	 * @return Intent da usare con startActivityForResult
	 */
	public static Intent saveAndCheck(String urlToCheck,
			String codMerchantTransazione, String defaultNumber) {
		checkInitialized();
		String numero = defaultNumber == null ? "" : defaultNumber;
		Intent intent = new Intent(currentActivity, ActivityDispatcher.class);
		intent.putExtra(EXTRA_INTENT_NAMES.REQUEST, EXTRA_INTENT_REQUESTS.SAVE_AND_CHECK_REQUEST);
		intent.putExtra(EXTRA_INTENT_NAMES.URL_TO_CHECK, urlToCheck);
		intent.putExtra(EXTRA_INTENT_NAMES.DEFAULT_NUMBER, numero);
		Storage.getInstance().setTransactionCode(
				codMerchantTransazione);
		setRequestBundle(intent.getExtras());
		return intent;
	}

	public static void setDebugMail(String debugMail) {
		Connection.getInstance().setEmail(debugMail);
	}

}
