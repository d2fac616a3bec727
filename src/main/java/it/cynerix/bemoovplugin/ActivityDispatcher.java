/*
 * Routes each plugin request to the right screen and chains those screens until a final result
 * goes back to the caller. onCreate reads the request code from the launching intent and then does
 * one of four things: finishes at once, starts a server user check, enters the registration flow,
 * or shows the reset popup. The registration flow's position is kept as a step in Storage, so
 * dispatchNextStep can resume at the number, OTP or verification screen. Each sub-activity returns
 * into onActivityResult, whose request code picks the next screen or ends the dispatcher. The
 * fields survive recreation through onSaveInstanceState.
 */
package it.cynerix.bemoovplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.cynerix.bemoovplugin.exceptions.BemoovException;

import java.io.Serializable;

/**
 * Activity che smista le richieste del plugin. Ogni metodo di BemoovPlugin imposta un "requestBundle", che viene
 * letto da questa activity, la quale avvia la sotto-activity corretta a seconda della richiesta. Al termine di ogni
 * sotto-activity (onActivityResult) decide se proseguire con il passo successivo o chiudere il plugin con il
 * risultato.
 */

public class ActivityDispatcher extends BaseActivity {
	/**
	 * Keys under which onSaveInstanceState stores the owner id and the request bundle, read back
	 * in onCreate after recreation.
	 */
	public static final String IDOWNERAPP = "IDOWNERAPP";
	public static final String PLUGIN_BUNDLE = "PLUGIN_BUNDLE";
	private String idOwnerApp;
	/**
	 * Last phone number read from Storage, shown again when the user must re-enter a wrong number.
	 */
	private String numeroNonConfermato;
	/**
	 * Extras of the intent last built by BemoovPlugin; onActivityResult reads the request code
	 * from here, defaulting to -1, rather than from getIntent().
	 */
	private Bundle pluginBundle;
	/**
	 * Raw result string, set only by request 100 in onCreate or restored from saved state; it
	 * fills a missing result after RichiestaCV2Activity.
	 */
	private String result;

	/**
	 * Refreshes the cached number from Storage only when a Storage instance exists; otherwise it
	 * returns the last cached value, which may be null.
	 */
	private String getNumeroNonConfermato() {
		if (Storage.getInstance() != null)
			numeroNonConfermato = Storage.getOrCreate(this).getFullNumber("");
		return numeroNonConfermato;
	}

	/**
	 * Asks the server to check the user at URL_TO_CHECK and, on success, goes on to the call
	 * screen with the given mode and the launching intent's extras.
	 */
	private void checkUrlAndCall(final int mode, final Intent intent) {
		Callback<Callback.Result> callback = new Callback<Callback.Result>() {
			void handleResult(Callback.Result result) {
				if (result.isSuccess()) {
					startCallActivity(mode, intent.getExtras());
				} else if (result.isError()) {
					// A server error shows a popup; its return under RESETTA_SUBACTIVITY_POPUP
					// resets the plugin and cancels.
					startActivityForResult(
							getDynamicPopup(R.string.popup_reset_titolo,result.getMessage(), R.string.bottone_popup),
							BemoovPlugin.RESETTA_SUBACTIVITY_POPUP);
				} else {
					// Neither success nor error means the server supplied a URL the user must
					// visit, so CheckUserActivity is launched with it.
					String urlToCheck = intent
							.getStringExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK);
					startCheckUser(urlToCheck, result.getUrl());
				}
			}

			void handleFailure(Result result, Throwable error, String message) {
				// A transport failure ends the dispatcher as cancelled, with no data intent.
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			void failure(Result result, Throwable error, String message) {
				handleFailure(result, error, message);
			}

			@Override
			void success(Result result) {
				handleResult(result);
			}
		};
		// The answer arrives later through the callback; onCreate returns meanwhile and the
		// activity stays open waiting for it.
		Connection.getInstance().requestCheckUser(callback,
				intent.getStringExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK),
				this);

	}

	/**
	 * Copies the call parameters from the given bundle into a new intent for RichiestaCV2Activity,
	 * whose result comes back as CALL_SUBACTIVITY_RESULT; b is either the launching intent's
	 * extras or pluginBundle.
	 */
	private void startCallActivity(int mode, Bundle b) {
		Intent intent = new Intent(this, RichiestaCV2Activity.class);
		intent.putExtra(BemoovPlugin.EXTRA_INTENT_NAMES.EXECUTE_MODE, mode);
		intent.putExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CALL,
				b.getString(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CALL));
		intent.putExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK,
				b.getString("urlToCheck"));
		intent.putExtra(BemoovPlugin.EXTRA_INTENT_NAMES.USERNAME_ENTERPRISE,
				b.getString(BemoovPlugin.EXTRA_INTENT_NAMES.USERNAME_ENTERPRISE));
		intent.putExtra(BemoovPlugin.EXTRA_INTENT_NAMES.PASSWORD_ENTERPRISE,
				b.getString(BemoovPlugin.EXTRA_INTENT_NAMES.PASSWORD_ENTERPRISE));
		intent.putExtra(BemoovPlugin.EXTRA_INTENT_NAMES.DATA,
				b.getSerializable(BemoovPlugin.EXTRA_INTENT_NAMES.DATA));
		startActivityForResult(intent, BemoovPlugin.CALL_SUBACTIVITY_RESULT);
	}

	/**
	 * Same server check as checkUrlAndCall, but success ends the dispatcher with RESULT_OK instead
	 * of starting a call.
	 */
	private void checkUrl(final Intent intent) {

		Callback<Callback.Result> callback = new Callback<Callback.Result>() {
			void handleResult(Result result) {
				if (result.isSuccess()) {
					setResult(RESULT_OK);
					finish();
				} else if (result.isError()) {
					startActivityForResult(
							getDynamicPopup(R.string.popup_reset_titolo,
									result.getMessage(), R.string.bottone_popup),
							BemoovPlugin.RESETTA_SUBACTIVITY_POPUP);
				} else {
					String urlToCheck = intent
							.getStringExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK);
					startCheckUser(urlToCheck, result.getUrl());
				}
			}

			void handleFailure(Result result, Throwable error, String message) {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			void failure(Result result, Throwable error, String message) {
				handleFailure(result, error, message);
			}

			@Override
			void success(Result result) {
				handleResult(result);
			}
		};
		Connection.getInstance().requestCheckUser(callback,
				intent.getStringExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK),
				this);

	}

	/**
	 * Request code 4 routes CheckUserActivity's answer to the matching case in onActivityResult.
	 */
	private void startCheckUser(String urlToCheck, String url) {
		Intent intent = new Intent(this, CheckUserActivity.class);
		intent.putExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK, urlToCheck);
		intent.putExtra(CheckUserActivity.URL_EXTRA, url);
		startActivityForResult(intent, 4);
	}

	/**
	 * Launches the screen for the step saved in Storage. numeroSbagliato chooses whether the
	 * number screen shows the unconfirmed number or the caller's default number. A non-null
	 * messaggio replaces any message carried by the launching intent.
	 */
	private void dispatchNextStep(boolean numeroSbagliato, String messaggio) {

		int currentStep = Storage.getOrCreate(this).getStep();
		switch (currentStep) {
		case Storage.STEP_DEFAULT:
		case Storage.STEP_NUM_INPUTTED:
			Intent mainIntent = getIntent();
			Intent rnaIntent = new Intent(this, RichiestaNumeroActivity.class);
			if (numeroSbagliato)
				rnaIntent.putExtra("numeroSbagliato",
						getNumeroNonConfermato());
			else
				rnaIntent
						.putExtra(
								"numerodefault",
								getIntent()
										.getStringExtra(
												BemoovPlugin.EXTRA_INTENT_NAMES.DEFAULT_NUMBER));

			// An empty messaggio still counts: the OTP failure path passes "", which replaces any
			// message from the launching intent with empty text.
			if (messaggio != null || mainIntent.hasExtra("messaggioNumeroSbagliato")) 
				rnaIntent.putExtra("messaggioNumeroSbagliato",
				messaggio==null?mainIntent
						.getStringExtra("messaggioNumeroSbagliato"):messaggio);
			
			startActivityForResult(rnaIntent,
					BemoovPlugin.RICHIESTA_NUMERO_SUBACTIVITY_RESULT);
			break;
		case Storage.STEP_NUM_SENT:
			Intent otpIntent = new Intent(this, RichiestaOTPActivity.class);
			startActivityForResult(otpIntent,
					BemoovPlugin.OTP_SUBACTIVITY_RESULT);
			break;
		// Step 3 is saved just before verification is shown, and request code 100 makes
		// onActivityResult pass the verification result straight back; any other step value starts
		// nothing.
		case 3:
			Intent verificaIntent = new Intent(this,
					VerificaCompletataActivity.class);
			startActivityForResult(verificaIntent, 100);
			break;
		}
	}

	private void finishWithResult(int result, Intent intent) {
		setResult(result, intent);
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int request = pluginBundle.getInt(
				BemoovPlugin.EXTRA_INTENT_NAMES.REQUEST, -1);
		Log.d(BemoovPlugin.APP_FULL_NAME, "REQUEST: " + requestCode
				+ " RESULT: " + resultCode);
		switch (requestCode) {
		case BemoovPlugin.RICHIESTA_NUMERO_SUBACTIVITY_RESULT:
			switch (resultCode) {
			case 102: // Numero errato: si richiede di nuovo il numero
				// Rewinding to the first step makes the next dispatch start over at the number
				// screen; the message is read from data, so data must not be null here.
				Storage.getOrCreate(this).saveStep(Storage.STEP_DEFAULT);
				dispatchNextStep(true,
						data.getStringExtra(
								"messaggioNumeroSbagliato"));
				break;
			case RESULT_CANCELED:
				// Cancelling the number screen also rewinds the step, so the next save starts from
				// scratch.
				Storage.getOrCreate(this).saveStep(Storage.STEP_DEFAULT);
				finishWithResult(RESULT_CANCELED, data);
				break;
			// The OTP screen is started directly rather than through dispatchNextStep; the case
			// then falls into default, which does nothing more.
			case RESULT_OK:
				startActivityForResult(
						new Intent(this, RichiestaOTPActivity.class),
						BemoovPlugin.OTP_SUBACTIVITY_RESULT);
			default:
				break;
			}
			break;
		case BemoovPlugin.VERIFICA_COMPLETATA_ACTIVITY_RESULT:
			switch (resultCode) {
			case RESULT_OK:
				// Only save-and-check goes on to the URL check after verification. The URL is read
				// from the dispatcher's own intent.
				if (request == BemoovPlugin.EXTRA_INTENT_REQUESTS.SAVE_AND_CHECK_REQUEST) {
					checkUrl(getIntent());
				} else {
					finishWithResult(resultCode, data);
				}
				break;
			default:
				finishWithResult(resultCode, data);
				break;
			}
			break;
		case BemoovPlugin.OTP_SUBACTIVITY_RESULT:
			switch (resultCode) {
			default:
				// Any OTP outcome other than RESULT_OK rewinds to the number screen, flagged as a
				// wrong number with an empty message.
				Storage.getOrCreate(this).saveStep(Storage.STEP_DEFAULT);
				dispatchNextStep(true,"");
				break;
			case RESULT_OK:
				Intent i = new Intent(this, VerificaCompletataActivity.class);
				// Step 3 is saved before launching so a later dispatch resumes at the verification
				// page.
				Storage.getOrCreate(this).saveStep(3);
				startActivityForResult(i, BemoovPlugin.VERIFICA_COMPLETATA_ACTIVITY_RESULT);
				break;
			}
			break;
		case BemoovPlugin.CALL_SUBACTIVITY_RESULT: // Ritorno da RichiestaCV2Activity
			// If RichiestaCV2Activity returned no result, one is built from the result field with
			// Callback.Result.toMap, so the caller finds a RESULT extra.
			if (data.getSerializableExtra(BemoovPlugin.RESULT) == null) {
				data.putExtra(BemoovPlugin.RESULT,
						(Serializable) Callback.Result.toMap(result));
			}
			finishWithResult(resultCode, data);
			break;
		case 4:
			// Back from CheckUserActivity, a successful check continues to the call only for an
			// execute-call request, using the mode saved in pluginBundle, or CALL_VIA_BEMOOV if it
			// is absent.
			if (resultCode == RESULT_OK) {
				if (request == BemoovPlugin.EXTRA_INTENT_REQUESTS.EXECUTE_CALL_REQUEST) {
					startCallActivity(
							pluginBundle
									.getInt(BemoovPlugin.EXTRA_INTENT_NAMES.EXECUTE_MODE,
											BemoovPlugin.METHODS.CALL_VIA_BEMOOV),
							pluginBundle);
				} else {
					finishWithResult(resultCode, data);
				}
			} else {
				finishWithResult(RESULT_CANCELED, data);
			}
			break;
		case BemoovPlugin.RESETTA_SUBACTIVITY_POPUP:

			// Any return from the reset popup clears the stored plugin data, whatever the popup
			// returned, and ends as cancelled.
			BemoovPlugin.reset();
			finishWithResult(RESULT_CANCELED, data);
			break;
		case 100:
			finishWithResult(resultCode, data);
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fields come from saved state and the plugin is re-initialised with
		// the restored owner id. On a first start they come from Storage and from the bundle
		// BemoovPlugin saved when it built the launching intent.
		if (savedInstanceState != null) {
			idOwnerApp = savedInstanceState.getString(IDOWNERAPP);
			pluginBundle = savedInstanceState.getBundle(PLUGIN_BUNDLE);
			numeroNonConfermato = savedInstanceState
					.getString("NUMERO_NONC");
			result = savedInstanceState.getString(BemoovPlugin.RESULT);
			BemoovPlugin.init(this, idOwnerApp);
		} else {
			idOwnerApp = Storage.getOrCreate(this).getMerchantCode();
			pluginBundle = BemoovPlugin.getRequestBundle();
			numeroNonConfermato = Storage.getOrCreate(this).getFullNumber("");
		}

		Intent intent = getIntent();
		// A missing request extra defaults to 0, which reaches the default branch.
		int request = intent.getIntExtra(BemoovPlugin.EXTRA_INTENT_NAMES.REQUEST, 0);
		Log.d(BemoovPlugin.APP_FULL_NAME, "RICEVUTA RICHIESTA: " + request);

		switch (request) {
		case BemoovPlugin.EXTRA_INTENT_REQUESTS.SAVE_REQUEST:
			// Already registered, so there is nothing to do and the launching intent is returned
			// as the result.
			if (BemoovPlugin.isSet()) {
				finishWithResult(RESULT_OK, intent);
			} else {
				dispatchNextStep(false, null);
			}
			break;
		case BemoovPlugin.EXTRA_INTENT_REQUESTS.SAVE_AND_CHECK_REQUEST:
			if (BemoovPlugin.isSet()) {
				checkUrl(intent);
			} else {
				dispatchNextStep(false, null);
			}
			break;
		case BemoovPlugin.EXTRA_INTENT_REQUESTS.CHECK_USER_BY_ID_REQUEST:
			// BemoovPlugin.checkUser builds this request only after isSet() returns true, so
			// registration is not tested again here.
			checkUrl(intent);
			break;
		case BemoovPlugin.EXTRA_INTENT_REQUESTS.EXECUTE_CALL_REQUEST:
			if (BemoovPlugin.isSet()) {
				int modalita = intent.getIntExtra(
						BemoovPlugin.EXTRA_INTENT_NAMES.EXECUTE_MODE,
						BemoovPlugin.METHODS.CALL_VIA_BEMOOV);

				// Unless DIRECT_CALL is true, the user is checked on the server before the call
				// screen opens.
				if (!intent.getBooleanExtra(
						BemoovPlugin.EXTRA_INTENT_NAMES.DIRECT_CALL, false))
					checkUrlAndCall(modalita, intent);
				else
					startCallActivity(modalita, intent.getExtras());
			} else {
				// Errore
				Log.e(BemoovPlugin.APP_FULL_NAME, "Effettuata richiesta di execute call prima di aver fatto save.");
				setResult(RESULT_CANCELED);
				finish();
			}

			break;
		case BemoovPlugin.EXTRA_INTENT_REQUESTS.RESET_REQUEST:
			Intent popup = getDynamicPopup(R.string.errore_titolo, "hello",
					R.string.bottone_popup);
			// Dismissing this popup performs the reset.
			startActivityForResult(popup, BemoovPlugin.RESETTA_SUBACTIVITY_POPUP);
			break;
		case 100:
			// Request 100 carries a result string that is converted with Callback.Result.toMap and
			// returned at once with RESULT_OK.
			result = getIntent().getStringExtra("result");
			intent.putExtra("result",
					(Serializable) Callback.Result.toMap(result));
			finishWithResult(RESULT_OK, intent);
			break;
		default:
			// Errore
			setResult(RESULT_CANCELED);
			finish();
			// The activity is already finishing when the exception is thrown for the unknown
			// request code.
			throw new BemoovException(
					"Bemoov: codice richiesta non riconosciuto. Consultare il manuale.");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString(IDOWNERAPP, idOwnerApp);
		savedInstanceState.putBundle(PLUGIN_BUNDLE, pluginBundle);
		// Goes through the getter so that the saved number is refreshed from Storage when
		// possible.
		savedInstanceState.putString("NUMERO_NONC",
				getNumeroNonConfermato());
		savedInstanceState.putString(BemoovPlugin.RESULT, result);
	}
}
