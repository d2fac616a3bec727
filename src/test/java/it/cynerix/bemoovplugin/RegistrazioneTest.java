/*
 * Walks the save action screen by screen with a CordovaOspite and the stub server: number entry,
 * confirmation dialog, SMS code entry and the completion screen. Each screen is closed so its
 * result reaches the one below. The static helpers schermataNumero, registra and registrato are
 * shared with the payment and user-check tests, which need a registered number first. Other tests
 * cover an invalid or refused number, a failing server, a short or wrong code and resend,
 * cancellation, the loading screen, and the logo bytes.
 */
package it.cynerix.bemoovplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pluginservice.PluginService;

/** L'azione save dall'ospite Cordova, schermata per schermata, col server sostitutivo. */
@RunWith(RobolectricTestRunner.class)
public class RegistrazioneTest {
	/**
	 * The Cordova reply once save completes: the OK status and the result object with code 0.
	 */
	static final String COMPLETATA = "OK {\"result\":{\"desc\":\"Certificazione completata\",\"code\":\"0\"}}";
	private CordovaOspite ospite;

	@Before
	public void ospite() throws Exception {
		ospite = CordovaOspite.inizializzato();
	}

	/** save fino alla schermata del numero, che propone il numero predefinito. */
	static RichiestaNumeroActivity schermataNumero(CordovaOspite ospite, String azione, String argomenti) throws Exception {
		ospite.esegui(azione, argomenti);
		// Each action opens ActivityDispatcher first, and it starts the number screen, prefilled
		// with the number given.
		ospite.apri(ActivityDispatcher.class);
		return ospite.apri(RichiestaNumeroActivity.class);
	}

	/** Dal numero confermato fino alla schermata di verifica, col codice che il server ha inviato. */
	static void registra(CordovaOspite ospite, RichiestaNumeroActivity numero) throws Exception {
		// inviaNumero asks for confirmation in a dialog, and Yes ends that dialog with RESULT_OK.
		numero.inviaNumero(null);
		DialogActivity conferma = ospite.apri(DialogActivity.class);
		conferma.findViewById(R.id.siBemoovDialog).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(conferma).getResultCode());
		// The first close returns the confirmation to the number screen, which sends the pairing
		// request and finishes. The second close removes it, and the SMS code screen follows.
		ospite.chiudi();
		ospite.chiudi();
		RichiestaOTPActivity otp = ospite.apri(RichiestaOTPActivity.class);
		((EditText) otp.findViewById(R.id.inputOTP)).setText(PluginService.codice("+393331234567"));
		otp.prosegui(null);
		// A correct code finishes the SMS code screen, and closing it starts the completion
		// screen.
		ospite.chiudi();
		VerificaCompletataActivity verifica = ospite.apri(VerificaCompletataActivity.class);
		// The completion text shows the number with its prefix in brackets.
		assertTrue(((TextView) verifica.findViewById(R.id.confermaTesto)).getText().toString().contains("(+39)3331234567"));
		verifica.prosegui(null);
		ospite.chiudi();
	}

	/** Numero registrato dall'azione save, fino alla risposta. */
	static void registrato(CordovaOspite ospite) throws Exception {
		registra(ospite, schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]"));
		// The last close returns ActivityDispatcher's result to Cordova, which gets the completion
		// reply.
		ospite.chiudi();
	}

	@Test
	public void saveCompleto() throws Exception {
		RichiestaNumeroActivity numero = schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]");
		assertEquals("3331234567", ((EditText) numero.findViewById(R.id.inputTelefono)).getText().toString());
		registra(ospite, numero);
		ospite.chiudi();
		assertEquals(COMPLETATA, ospite.ultimaRisposta());
		assertEquals("OK true", ospite.esegui("isSet", "[]"));
		// Request 0 is the pairing request to the stub.
		assertTrue(PluginService.richieste().get(0)[0].endsWith("/plugin-service/api/pair-request.action"));
	}

	@Test
	public void numeroNonValidoEConfermaAnnullata() throws Exception {
		RichiestaNumeroActivity numero = schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]");
		EditText input = numero.findViewById(R.id.inputTelefono);
		// A five-digit number fails local checks without any request. Cancelling the later
		// confirmation leaves the number screen open and the log empty.
		input.setText("33312");
		numero.inviaNumero(null);
		ospite.apri(DialogActivity.class);
		assertEquals(numero.getString(R.string.numero_non_valido), ospite.testoDialogo());
		ospite.rispondi(true);
		input.setText("3331234567");
		numero.inviaNumero(null);
		DialogActivity conferma = ospite.apri(DialogActivity.class);
		assertTrue(ospite.testoDialogo().contains("(+39)3331234567"));
		conferma.findViewById(R.id.noBemoovDialog).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(conferma).getResultCode());
		ospite.chiudi();
		assertFalse(numero.isFinishing());
		assertTrue(PluginService.richieste().isEmpty());
	}

	@Test
	public void confermaRiapertaDopoIlRiavvioUnaVoltaSola() throws Exception {
		// The confirmation is left open and a new host is made, as after a restart. The next save
		// reopens that confirmation, with the number in +39 form. Once it is refused, a resume
		// starts nothing more, so it reopens only once.
		schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]").inviaNumero(null);
		ospite.apri(DialogActivity.class);
		ospite = CordovaOspite.inizializzato();
		schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]");
		ospite.apri(DialogActivity.class);
		assertTrue(ospite.testoDialogo().contains("+393331234567"));
		ospite.rispondi(false);
		ospite.riprendi();
		assertNull(ospite.avviata());
	}

	@Test
	public void numeroRifiutatoDalServer() throws Exception {
		// A number the stub refuses brings back the number screen with the same number, plus a
		// dialog with the server's message.
		RichiestaNumeroActivity numero = schermataNumero(ospite, "save", "[\"0212345678\",\"x\"]");
		numero.inviaNumero(null);
		ospite.apri(DialogActivity.class);
		ospite.rispondi(true);
		ospite.chiudi();
		RichiestaNumeroActivity diNuovo = ospite.apri(RichiestaNumeroActivity.class);
		assertEquals("0212345678", ((EditText) diNuovo.findViewById(R.id.inputTelefono)).getText().toString());
		ospite.apri(DialogActivity.class);
		assertEquals("Numero non abilitato al servizio", ospite.testoDialogo());
	}

	@Test
	public void richiestaFallita() throws Exception {
		RichiestaNumeroActivity numero = schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]");
		// With the stub failing, the confirmed request fails. A connection-problem dialog follows,
		// then the number screen opens again.
		PluginService.guasto(true);
		numero.inviaNumero(null);
		ospite.apri(DialogActivity.class);
		ospite.rispondi(true);
		ospite.apri(DialogActivity.class);
		assertEquals(numero.getString(R.string.problemi_di_connessione), ospite.testoDialogo());
		ospite.rispondi(true);
		ospite.chiudi();
		ospite.apri(RichiestaNumeroActivity.class);
	}

	@Test
	public void codiceErratoEReinvio() throws Exception {
		RichiestaNumeroActivity numero = schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]");
		numero.inviaNumero(null);
		ospite.apri(DialogActivity.class);
		ospite.rispondi(true);
		ospite.chiudi();
		RichiestaOTPActivity otp = ospite.apri(RichiestaOTPActivity.class);
		String primo = PluginService.codice("+393331234567");
		((EditText) otp.findViewById(R.id.inputOTP)).setText("12");
		otp.prosegui(null);
		ospite.apri(DialogActivity.class);
		assertEquals(otp.getString(R.string.testo_popup_otp_vuoto), ospite.testoDialogo());
		ospite.rispondi(true);
		((EditText) otp.findViewById(R.id.inputOTP)).setText("00000".equals(primo) ? "11111" : "00000");
		otp.prosegui(null);
		ospite.apri(DialogActivity.class);
		assertEquals("Codice errato", ospite.testoDialogo());
		ospite.rispondi(true);
		assertFalse(otp.isFinishing());
		// Resend logs a third request whose pair method is REQUEST, and a toast confirms it.
		otp.reInvia(otp.findViewById(R.id.rinvia));
		CordovaOspite.attendi();
		assertEquals(otp.getString(R.string.inviato_nuovo), ShadowToast.getTextOfLatestToast());
		assertEquals(3, PluginService.richieste().size());
		assertEquals("REQUEST", new org.json.JSONObject(PluginService.richieste().get(2)[1]).getJSONObject("pair").getString("method"));
	}

	@Test
	public void annullataSullaSchermataDelNumero() throws Exception {
		RichiestaNumeroActivity numero = schermataNumero(ospite, "save", "[\"3331234567\",\"x\"]");
		numero.indietro(null);
		ospite.chiudi();
		ospite.chiudi();
		assertEquals("OK {\"result\":{\"desc\":\"Certificazione non completata\",\"code\":\"1\"}}",
				ospite.ultimaRisposta());
	}

	@Test
	public void schermataDiAttesaChiusaAncheSeLaRispostaArrivaPrima() {
		// The caller is a plain BaseActivity; after the loading screen opens it stays
		// BemoovPlugin.getActivity.
		BaseActivity chiamante = Robolectric.buildActivity(BaseActivity.class).setup().get();
		LoadingActivity attesa = Robolectric.buildActivity(LoadingActivity.class, LoadingActivity.apriLoading(chiamante)).setup().get();
		// The text beside the progress bar, the second child of its parent, is the loading string.
		assertEquals(chiamante.getString(R.string.loading_text), ((TextView) ((android.view.ViewGroup) attesa.findViewById(R.id.progressBar).getParent()).getChildAt(1)).getText().toString());
		LoadingActivity.chiudiLoading(chiamante);
		assertTrue(attesa.isFinishing());
		// Closing before the screen exists makes the LoadingActivity built later from this intent
		// finish in onCreate.
		Intent seconda = LoadingActivity.apriLoading(chiamante);
		LoadingActivity.chiudiLoading(chiamante);
		assertTrue(Robolectric.buildActivity(LoadingActivity.class, seconda).setup().get().isFinishing());
		assertEquals(chiamante, BemoovPlugin.getActivity());
	}

	@Test
	public void logoInPng() {
		byte[] png = BemoovPlugin.getLogoBytes(R.drawable.logo);
		// The first four bytes are the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
	}
}
