/*
 * Exercises checkUser, saveAndCheck and askReset through a CordovaOspite that has already run init
 * against the stub server. Each test registers a number or puts an alias in Storage, then sends
 * the action. It then opens the screens the plug-in starts, in order: ActivityDispatcher,
 * CheckUserActivity and DialogActivity. Each screen is closed so that its result flows back to the
 * Cordova screen. The assertions read the last Cordova reply, the requests that PluginService
 * logged, and the latest toast.
 */
package it.cynerix.bemoovplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import pluginservice.PluginService;

/** checkUser, saveAndCheck e askReset col server sostitutivo. */
@RunWith(RobolectricTestRunner.class)
public class ControlloUtenteTest {
	static final String URL_CHECK = "https://app.service.example/merchant/check-user";
	private CordovaOspite ospite;

	@Before
	public void ospite() throws Exception {
		ospite = CordovaOspite.inizializzato();
	}

	@Test
	public void checkUserIscritto() throws Exception {
		RegistrazioneTest.registrato(ospite);
		ospite.esegui("checkUser", "[\"" + URL_CHECK + "\",\"T1\"]");
		ospite.apri(ActivityDispatcher.class);
		ospite.chiudi();
		assertEquals("OK {\"result\":{\"desc\":\"Utente iscritto\",\"code\":\"0\"}}", ospite.ultimaRisposta());
		// The last logged request is the check: element 0 is its path and element 1 its body.
		String[] richiesta = PluginService.richieste().get(PluginService.richieste().size() - 1);
		assertEquals("/merchant/check-user", richiesta[0]);
		assertTrue(richiesta[1].contains("\"idMerchant\":\"T1\""));
	}

	@Test
	public void checkUserNonIscrittoSiIscrive() throws Exception {
		// With an alias stored but no registration made, the flow goes on to CheckUserActivity
		// instead of answering at once.
		Storage.getInstance().setAlias("ALESTERNO");
		ospite.esegui("checkUser", "[\"" + URL_CHECK + "\",\"T1\"]");
		ospite.apri(ActivityDispatcher.class);
		CheckUserActivity controllo = ospite.apri(CheckUserActivity.class);
		// iscriviti starts a view intent whose data is the stub's enrolment address followed by
		// the alias. The page is fetched before resuming, and the resumed check then reports
		// success.
		controllo.iscriviti(null);
		IntentForResult iscrizione = ospite.avviata();
		assertEquals(Intent.ACTION_VIEW, iscrizione.intent.getAction());
		assertEquals(PluginService.ISCRIZIONE + "ALESTERNO", iscrizione.intent.getDataString());
		try (InputStream pagina = new URL(iscrizione.intent.getDataString()).openStream()) {
			pagina.readAllBytes();
		}
		// Resuming the check screen, as after coming back from the browser, makes it check again.
		ospite.riprendi();
		ospite.apri(DialogActivity.class);
		assertEquals(controllo.getString(R.string.check_user_ok), ospite.testoDialogo());
		ospite.rispondi(true);
		// The first close removes CheckUserActivity and the second removes ActivityDispatcher,
		// which hands the reply to Cordova.
		ospite.chiudi();
		ospite.chiudi();
		assertEquals("OK {\"result\":{\"desc\":\"Utente iscritto\",\"code\":\"0\"}}", ospite.ultimaRisposta());
	}

	@Test
	public void iscrivitiSenzaUrl() {
		// Built without the intent of a real check, the screen has no address, so iscriviti starts
		// nothing.
		CheckUserActivity controllo = Robolectric.buildActivity(CheckUserActivity.class).setup().get();
		controllo.iscriviti(null);
		assertNull(shadowOf(controllo).getNextStartedActivity());
	}

	@Test
	public void checkUserRiprovaDopoErroreDiConnessione() throws Exception {
		Storage.getInstance().setAlias("ALESTERNO");
		ospite.esegui("checkUser", "[\"" + URL_CHECK + "\",\"T1\"]");
		ospite.apri(ActivityDispatcher.class);
		ospite.apri(CheckUserActivity.class);
		// From here the stub fails requests, so the check made on resume shows a toast and
		// schedules another try.
		PluginService.guasto(true);
		ospite.riprendi();
		assertEquals("Errore di connessione. Nuovo tentativo tra 5 secondi.", ShadowToast.getTextOfLatestToast());
		PluginService.guasto(false);
		int richieste = PluginService.richieste().size();
		// Advancing the main looper five seconds fires the retry. attendi then waits for its
		// background request, which adds exactly one entry to the log.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		CordovaOspite.attendi();
		assertEquals(richieste + 1, PluginService.richieste().size());
	}

	@Test
	public void checkUserPrimaDellaRegistrazione() {
		// Before any registration, checkUser is refused: both the status name and the message read
		// Invalid action, and a toast names the action.
		assertEquals("Invalid action Invalid action", ospite.esegui("checkUser", "[\"" + URL_CHECK + "\",\"T1\"]"));
		assertEquals("Errore imprevisto checkUser.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkUserConErroreAzzeraLaRegistrazione() throws Exception {
		RegistrazioneTest.registrato(ospite);
		// An empty merchant id makes the server report an invalid transaction. Confirming that
		// dialog answers not enrolled and also clears the registration, as the later isSet shows.
		ospite.esegui("checkUser", "[\"" + URL_CHECK + "\",\"\"]");
		ospite.apri(ActivityDispatcher.class);
		ospite.apri(DialogActivity.class);
		assertEquals("Transazione non valida", ospite.testoDialogo());
		ospite.rispondi(true);
		ospite.chiudi();
		assertEquals("OK {\"result\":{\"desc\":\"Utente non iscritto\",\"code\":\"1\"}}", ospite.ultimaRisposta());
		assertEquals("OK false", ospite.esegui("isSet", "[]"));
	}

	@Test
	public void saveAndCheck() throws Exception {
		String argomenti = "[\"" + URL_CHECK + "\",\"3331234567\",\"T1\"]";
		// saveAndCheck first walks the whole registration (pairing request and code check), and
		// the check follows as request 2. A second call with the number already saved goes
		// straight to the check, for four requests in all.
		RegistrazioneTest.registra(ospite, RegistrazioneTest.schermataNumero(ospite, "saveAndCheck", argomenti));
		ospite.chiudi();
		String completata = "OK {\"result\":{\"desc\":\"Certificazione save and check completata\",\"code\":\"0\"}}";
		assertEquals(completata, ospite.ultimaRisposta());
		assertEquals("/merchant/check-user", PluginService.richieste().get(2)[0]);
		ospite.esegui("saveAndCheck", argomenti);
		ospite.apri(ActivityDispatcher.class);
		ospite.chiudi();
		assertEquals(completata, ospite.ultimaRisposta());
		assertEquals(4, PluginService.richieste().size());
	}

	@Test
	public void askReset() throws Exception {
		RegistrazioneTest.registrato(ospite);
		// askReset returns an intent, which the Cordova screen starts with request code 7.
		// Confirming its dialog clears the registration.
		ospite.schermo.startActivityForResult(BemoovPlugin.askReset(), 7);
		ospite.apri(ActivityDispatcher.class);
		ospite.apri(DialogActivity.class);
		ospite.rispondi(true);
		assertEquals("OK false", ospite.esegui("isSet", "[]"));
	}
}
