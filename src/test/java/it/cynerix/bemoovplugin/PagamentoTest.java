/*
 * Runs payments through executeCompleteCall in modes 1 to 4 and through executeDirectCall against
 * the stub server, always after a full registration. The helpers chain the usual path. The action
 * opens ActivityDispatcher and then RichiestaCV2Activity, the codes are typed, prosegui is
 * confirmed in a dialog, and the phone-state permission is granted. An outcome dialog is then read
 * and confirmed, and two closes return the reply to Cordova. Checks cover the screen contents, the
 * logged payment request (mode, merchant data, encrypted secure code, notifications) and the reply
 * code. They also cover the cancel, expiry, permission-denied and failure branches.
 */
package it.cynerix.bemoovplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pluginservice.PluginService;

/** executeCompleteCall nei modi 1 - 4 ed executeDirectCall, col server sostitutivo. */
@RunWith(RobolectricTestRunner.class)
public class PagamentoTest {
	/**
	 * richiestaPagamento expects the path of this URL on the last logged request.
	 */
	static final String URL_PAGA = "https://app.service.example/merchant/paga";
	/**
	 * The permission the payment screen asks for; concedi checks that it was the last one
	 * requested.
	 */
	static final String TELEFONO = "android.permission.READ_PHONE_STATE";
	private CordovaOspite ospite;

	@Before
	public void ospite() throws Exception {
		ospite = CordovaOspite.inizializzato();
	}

	/** Tutte le chiavi che i metodi get_data_* leggono. */
	private JSONObject parametri(String requireSecureCode, String secureProcess) throws Exception {
		// Each merchant parameter is a name and value object; enterprisePagato expects all three
		// of them to reach the request.
		JSONArray merchantParams = new JSONArray();
		for (String[] p : new String[][] { { "idTransaction", "TR7" }, { "amount", "12,50" }, { "timestamp", "1700000000" } })
			merchantParams.put(new JSONObject().put("name", p[0]).put("value", p[1]));
		// With requireSecureCode true and secureProcess false the CV2 band shows and the SMS code
		// band stays hidden; with both true in mode 4 the SMS code band shows. The logo travels as
		// Base64 of the PNG bytes with no line wraps.
		return new JSONObject().put("urlToCheckUser", ControlloUtenteTest.URL_CHECK).put("idMerchant", "M1")
				.put("summary", "Biglietto del parcheggio").put("totalAmount", "12,50").put("sms", "PARK 12,50")
				.put("expiringTime", "5").put("requireSecureCode", requireSecureCode).put("notifySms", "true")
				.put("notifyPassbook", "false").put("notifyEmail", "false").put("notifyMerchant", "true")
				.put("pathLogo", Base64.encodeToString(BemoovPlugin.getLogoBytes(R.drawable.logo), Base64.NO_WRAP))
				.put("merchantParams", merchantParams).put("secureProcess", secureProcess);
	}

	private String argomenti(int modo, JSONObject parametri) {
		// The action arguments are the mode, the URL, the parameters as a JSON string and the
		// merchant code given to init, for example [1,URL_PAGA,"{...}","APP1"].
		return new JSONArray().put(modo).put(URL_PAGA).put(parametri.toString()).put("APP1").toString();
	}

	private RichiestaCV2Activity pagina(int modo, JSONObject parametri) throws Exception {
		// executeCompleteCall always passes through ActivityDispatcher before the payment screen
		// opens.
		ospite.esegui("executeCompleteCall", argomenti(modo, parametri));
		ospite.apri(ActivityDispatcher.class);
		return ospite.apri(RichiestaCV2Activity.class);
	}

	/** Il permesso che la pagina ha chiesto, concesso dall'utente. */
	private void concedi(RichiestaCV2Activity pagina) throws Exception {
		// The permission is granted in the shadow application so that later permission checks see
		// it, then the callback is played by hand with 0, which is
		// PackageManager.PERMISSION_GRANTED.
		assertEquals(TELEFONO, shadowOf(pagina).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(pagina.getApplication()).grantPermissions(TELEFONO);
		pagina.onRequestPermissionsResult(Connection.REQUEST_TELEPHONY_MANAGER, new String[] { TELEFONO }, new int[] { 0 });
		// Lets the requests that follow the grant finish and their replies reach the main thread.
		CordovaOspite.attendi();
	}

	/** Codici inseriti e pagamento confermato, fino alla risposta del server. */
	private void inviaPagamento(RichiestaCV2Activity pagina, String cv2, String otp, boolean chiediPermesso) throws Exception {
		((EditText) pagina.findViewById(R.id.inputCV2)).setText(cv2);
		((EditText) pagina.findViewById(R.id.inputOTP)).setText(otp);
		// prosegui first asks for confirmation in a dialog; nothing is sent until it is confirmed.
		pagina.prosegui(null);
		ospite.apri(DialogActivity.class);
		ospite.rispondi(true);
		// Pass false when the permission has already been granted, as in mode 4, where the page
		// asks for it as soon as it opens.
		if (chiediPermesso)
			concedi(pagina);
	}

	/** Come inviaPagamento; restituisce il messaggio dell'esito, poi lo chiude. */
	private String conferma(RichiestaCV2Activity pagina, String cv2, String otp, boolean chiediPermesso) throws Exception {
		inviaPagamento(pagina, cv2, otp, chiediPermesso);
		ospite.apri(DialogActivity.class);
		// The outcome dialog is the second one, opened after the server has answered.
		String esito = ospite.testoDialogo();
		ospite.rispondi(true);
		return esito;
	}

	/** La pagina chiusa torna a Cordova: la risposta, come JSON. */
	private JSONObject risposta() throws Exception {
		// The first close removes the payment screen and the second removes ActivityDispatcher,
		// which answers Cordova.
		ospite.chiudi();
		ospite.chiudi();
		String risposta = ospite.ultimaRisposta();
		assertTrue(risposta, risposta.startsWith("OK "));
		// Drops the three characters of "OK " and reads the response object; a cancelled page
		// leaves it empty.
		return new JSONObject(risposta.substring(3)).getJSONObject("response");
	}

	private JSONObject richiestaPagamento() throws Exception {
		// Each log entry holds the path and the body, and the payment body wraps its fields in a
		// request object.
		String[] ultima = PluginService.richieste().get(PluginService.richieste().size() - 1);
		assertEquals("/merchant/paga", ultima[0]);
		return new JSONObject(ultima[1]).getJSONObject("request");
	}

	private String decifra(String cifrato) throws Exception {
		// Decrypts with the key string from Storage, taken as raw UTF-8 bytes, using the
		// provider's default mode and padding for the bare name AES. The input is Base64-decoded
		// first.
		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Storage.getInstance().getCriptoKey().getBytes("UTF-8"), "AES"));
		return new String(aes.doFinal(Base64.decode(cifrato, Base64.DEFAULT)), "UTF-8");
	}

	@Test
	public void emulateNonPagato() throws Exception {
		RegistrazioneTest.registrato(ospite);
		RichiestaCV2Activity pagina = pagina(1, parametri("true", "false"));
		assertEquals("Biglietto del parcheggio", ((TextView) pagina.findViewById(R.id.testoAcquisto)).getText().toString());
		assertEquals("12,50", ((TextView) pagina.findViewById(R.id.prezzo_totale)).getText().toString());
		assertEquals(View.VISIBLE, pagina.findViewById(R.id.banda_cv2).getVisibility());
		assertEquals(View.INVISIBLE, pagina.findViewById(R.id.otp_cv2).getVisibility());
		assertEquals("Pagamento non autorizzato", conferma(pagina, "123", "", true));
		JSONObject risposta = risposta();
		assertEquals("1", risposta.getString("code"));
		assertEquals("Pagamento non autorizzato", risposta.getString("desc"));
		// Request 2 is the user check sent before the page opens, right after the two registration
		// requests.
		assertTrue(PluginService.richieste().get(2)[0].endsWith("/merchant/check-user"));
		JSONObject richiesta = richiestaPagamento();
		// Mode 1 is sent as EMULATE, and the sms parameter becomes merchantData.data.
		assertEquals("EMULATE", richiesta.getString("mode"));
		assertEquals("PARK 12,50", richiesta.getJSONObject("merchantData").getString("data"));
		assertEquals("123", decifra(richiesta.getJSONObject("bemoovData").getString("secureCode")));
		assertEquals("true", richiesta.getJSONObject("notifyData").getString("sms"));
	}

	@Test
	public void enterprisePagato() throws Exception {
		RegistrazioneTest.registrato(ospite);
		// paga(true) makes the stub approve the payment; without it, as in emulateNonPagato, the
		// outcome is not authorised.
		PluginService.paga(true);
		assertEquals("Pagamento di 12,50 eseguito", conferma(pagina(2, parametri("false", "false")), "", "", true));
		assertEquals("0", risposta().getString("code"));
		JSONObject richiesta = richiestaPagamento();
		assertEquals("ENTERPRISE", richiesta.getString("mode"));
		assertEquals("12,50", richiesta.getJSONObject("merchantData").getString("totalAmount"));
		assertEquals(3, richiesta.getJSONArray("merchantParams").length());
	}

	@Test
	public void routingPagatoSenzaReteAttiva() throws Exception {
		RegistrazioneTest.registrato(ospite);
		PluginService.paga(true);
		// With no active network, mode 3 still completes and is sent as ROUTING.
		shadowOf(ospite.schermo.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("Pagamento di 12,50 eseguito", conferma(pagina(3, parametri("false", "false")), "", "", true));
		assertEquals("0", risposta().getString("code"));
		assertEquals("ROUTING", richiestaPagamento().getString("mode"));
	}

	@Test
	public void esitoDopoLaRotazione() throws Exception {
		RegistrazioneTest.registrato(ospite);
		PluginService.paga(true);
		RichiestaCV2Activity pagina = pagina(2, parametri("false", "false"));
		// After sending, the outcome dialog has been started but not opened.
		inviaPagamento(pagina, "", "", true);
		assertEquals(DialogActivity.class.getName(), ospite.avviata().intent.getComponent().getClassName());
		Bundle stato = new Bundle();
		pagina.onSaveInstanceState(stato);
		// The page's state is saved and a new instance is built from it, as on rotation. That new
		// instance, not the old one, receives the dialog's result.
		RichiestaCV2Activity ruotata = Robolectric.buildActivity(RichiestaCV2Activity.class, pagina.getIntent()).setup(stato).get();
		// The dialog's OK is delivered with request code 103. The rebuilt page still ends with
		// RESULT_OK and the success result.
		shadowOf(ruotata).callOnActivityResult(103, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(ruotata).getResultCode());
		// The result extra is a serializable map whose code is 0 on success.
		assertEquals("0", ((Map<?, ?>) shadowOf(ruotata).getResultIntent().getSerializableExtra("result")).get("code"));
	}

	@Test
	public void delegateConCodiceSms() throws Exception {
		RegistrazioneTest.registrato(ospite);
		PluginService.paga(true);
		RichiestaCV2Activity pagina = pagina(4, parametri("true", "true"));
		assertEquals(View.VISIBLE, pagina.findViewById(R.id.otp_cv2).getVisibility());
		concedi(pagina);
		// PluginService.codice gives the SMS code the stub sent to the number. The request that
		// sent it carries basketOtp -1.
		String codice = PluginService.codice("+393331234567");
		assertEquals("-1", richiestaPagamento().getJSONObject("bemoovData").getString("basketOtp"));
		// A wrong SMS code keeps the page open for another try.
		assertEquals("Codice SMS errato: riprova", conferma(pagina, "123", "0000", false));
		assertFalse(pagina.isFinishing());
		assertEquals("Pagamento di 12,50 eseguito", conferma(pagina, "123", codice, false));
		assertEquals("0", risposta().getString("code"));
		JSONObject richiesta = richiestaPagamento();
		assertEquals("DELEGATE", richiesta.getString("mode"));
		assertEquals(codice, richiesta.getJSONObject("bemoovData").getString("basketOtp"));
	}

	@Test
	public void invioDelCodiceSmsFallito() throws Exception {
		RegistrazioneTest.registrato(ospite);
		RichiestaCV2Activity pagina = pagina(4, parametri("true", "true"));
		// From here the stub fails, so the SMS code request made on granting fails. The
		// connection-problem dialog then ends the page as cancelled, with an empty response.
		PluginService.guasto(true);
		concedi(pagina);
		ospite.apri(DialogActivity.class);
		assertEquals(pagina.getString(R.string.problemi_di_connessione), ospite.testoDialogo());
		ospite.rispondi(true);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pagina).getResultCode());
		assertEquals(0, risposta().length());
	}

	@Test
	public void executeDirectCall() throws Exception {
		RegistrazioneTest.registrato(ospite);
		PluginService.paga(true);
		// executeDirectCall opens the payment page without a user check, so the log does not grow
		// until the payment is sent.
		int richieste = PluginService.richieste().size();
		ospite.esegui("executeDirectCall", argomenti(0, parametri("false", "false")));
		ospite.apri(ActivityDispatcher.class);
		RichiestaCV2Activity pagina = ospite.apri(RichiestaCV2Activity.class);
		assertEquals(richieste, PluginService.richieste().size());
		assertEquals("Pagamento di 12,50 eseguito", conferma(pagina, "", "", true));
		assertEquals("0", risposta().getString("code"));
		assertEquals("ENTERPRISE", richiestaPagamento().getString("mode"));
	}

	@Test
	public void indietroAnnulla() throws Exception {
		RegistrazioneTest.registrato(ospite);
		RichiestaCV2Activity pagina = pagina(1, parametri("false", "false"));
		// Back cancels the page, and Cordova gets an empty response object.
		pagina.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pagina).getResultCode());
		assertEquals(0, risposta().length());
	}

	@Test
	public void pagamentoAnnullatoSenzaRegistrazioneOSenzaConnessione() throws Exception {
		// Without a registration, ActivityDispatcher answers payment cancelled at once, with no
		// screen in between.
		ospite.esegui("executeCompleteCall", argomenti(1, parametri("false", "false")));
		ospite.apri(ActivityDispatcher.class);
		ospite.chiudi();
		String annullato = "OK {\"response\":{\"code\":\"1\",\"desc\":\"Pagamento annullato\"}}";
		assertEquals(annullato, ospite.ultimaRisposta());
		RegistrazioneTest.registrato(ospite);
		// Registered but with a failing stub, an error dialog comes first, followed by the same
		// cancellation.
		PluginService.guasto(true);
		ospite.esegui("executeCompleteCall", argomenti(1, parametri("false", "false")));
		ospite.apri(ActivityDispatcher.class);
		ospite.apri(DialogActivity.class);
		ospite.rispondi(true);
		ospite.chiudi();
		assertEquals(annullato, ospite.ultimaRisposta());
	}

	@Test
	public void resetDalMenu() throws Exception {
		RegistrazioneTest.registrato(ospite);
		RichiestaCV2Activity pagina = pagina(1, parametri("false", "false"));
		// The menu button offers to reset the registration, and its dialog shows the registered
		// number.
		pagina.findViewById(R.id.menu_cv2).performClick();
		ospite.apri(DialogActivity.class);
		assertTrue(ospite.testoDialogo().contains("(+39)3331234567"));
		ospite.rispondi(true);
		Thread.sleep(100);
		assertEquals(0, risposta().length());
		assertEquals("OK false", ospite.esegui("isSet", "[]"));
	}

	@Test
	public void popupInfoEdErroriDeiCampi() throws Exception {
		RegistrazioneTest.registrato(ospite);
		RichiestaCV2Activity pagina = pagina(4, parametri("true", "true"));
		concedi(pagina);
		pagina.findViewById(R.id.info_codice_sms).performClick();
		ospite.apri(DialogActivity.class);
		assertEquals(pagina.getString(R.string.info_cv2), ospite.testoDialogo());
		ospite.rispondi(true);
		// A two-digit CV2 is rejected locally. A valid CV2 with a three-digit SMS code then gets
		// the SMS code error, and neither attempt reaches the server.
		int richieste = PluginService.richieste().size();
		((EditText) pagina.findViewById(R.id.inputCV2)).setText("12");
		pagina.prosegui(null);
		ospite.apri(DialogActivity.class);
		assertEquals(pagina.getString(R.string.cv2_mancante_mess), ospite.testoDialogo());
		ospite.rispondi(true);
		((EditText) pagina.findViewById(R.id.inputCV2)).setText("123");
		((EditText) pagina.findViewById(R.id.inputOTP)).setText("123");
		pagina.prosegui(null);
		ospite.apri(DialogActivity.class);
		assertEquals(pagina.getString(R.string.errore_codice_sms), ospite.testoDialogo());
		ospite.rispondi(true);
		assertEquals(richieste, PluginService.richieste().size());
	}

	@Test
	public void sessioneScaduta() throws Exception {
		RegistrazioneTest.registrato(ospite);
		RichiestaCV2Activity pagina = pagina(1, parametri("false", "false"));
		// startCalendar is a static field holding when the page session began. Moving it back five
		// minutes, matching expiringTime 5, makes prosegui show the session-expired dialog.
		Field inizio = RichiestaCV2Activity.class.getDeclaredField("startCalendar");
		inizio.setAccessible(true);
		((Calendar) inizio.get(null)).add(Calendar.MINUTE, -5);
		pagina.prosegui(null);
		ospite.apri(DialogActivity.class);
		assertEquals(pagina.getString(R.string.sessione_scaduta_messaggio), ospite.testoDialogo());
		ospite.rispondi(true);
		assertEquals(0, risposta().length());
	}

	@Test
	public void permessoNegato() throws Exception {
		RegistrazioneTest.registrato(ospite);
		RichiestaCV2Activity pagina = pagina(1, parametri("false", "false"));
		pagina.prosegui(null);
		ospite.apri(DialogActivity.class);
		ospite.rispondi(true);
		int richieste = PluginService.richieste().size();
		// -1 is PackageManager.PERMISSION_DENIED. A refusal dialog shows, nothing is sent and no
		// other screen starts.
		pagina.onRequestPermissionsResult(Connection.REQUEST_TELEPHONY_MANAGER, new String[] { TELEFONO }, new int[] { -1 });
		ospite.apri(DialogActivity.class);
		assertEquals(pagina.getString(R.string.negazione_tm), ospite.testoDialogo());
		assertEquals(richieste, PluginService.richieste().size());
		assertNull(ospite.avviata());
	}
}
