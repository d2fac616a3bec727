package it.cynerix.bemoovplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Xml;
import android.widget.TextView;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.xmlpull.v1.XmlPullParser;

import pluginservice.PluginService;

/**
 * Ospite Cordova per i test e l'avvio: le classi di cordova-android 9.1.0 attorno a un'Activity,
 * con il plug-in registrato dal plugin.xml, e la pila delle schermate come la tiene Android.
 */
public class CordovaOspite {

	/** L'Activity dell'app Cordova: passa i risultati al CordovaInterfaceImpl, come CordovaActivity. */
	public static class Schermo extends Activity {
		CordovaInterfaceImpl cordova;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
			cordova.onActivityResult(requestCode, resultCode, intent);
		}
	}

	final Schermo schermo;
	final List<String> risposte = new ArrayList<>();
	private final PluginManager pluginManager;
	private final String feature;
	private final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
	private final Deque<Integer> codici = new ArrayDeque<>();
	private int callbackId;

	CordovaOspite() throws Exception {
		azzera();
		ActivityController<Schermo> controller = Robolectric.buildActivity(Schermo.class).setup();
		schermo = controller.get();
		schermo.cordova = new CordovaInterfaceImpl(schermo);
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		config.parse(xml);
		feature = config.getPluginEntries().get(0).service;
		CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
			@Override
			public void sendPluginResult(PluginResult risultato, String id) {
				risposte.add(PluginResult.StatusMessages[risultato.getStatus()] + " "
						+ (risultato.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? risultato.getStrMessage() : risultato.getMessage()));
			}
		};
		pluginManager = new PluginManager(webView, schermo.cordova, config.getPluginEntries());
		schermo.cordova.onCordovaInit(pluginManager);
		pila.push(controller);
	}

	/** Server sostitutivo azzerato, ospite nuovo, plug-in inizializzato con init. */
	static CordovaOspite inizializzato() throws Exception {
		PluginService.avvia();
		CordovaOspite ospite = new CordovaOspite();
		ospite.esegui("init", "[\"APP1\",\"dev@example.it\"]");
		return ospite;
	}

	/** Lo stato statico del plug-in vive tra un test e l'altro: ogni ospite riparte da zero. */
	static void azzera() throws Exception {
		for (String[] campo : new String[][] { { "Storage", "instance" }, { "Connection", "instance" },
				{ "BemoovPlugin", "currentActivity" }, { "BemoovPlugin", "requestBundle" } }) {
			Field f = Class.forName("it.cynerix.bemoovplugin." + campo[0]).getDeclaredField(campo[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		Field dialoghi = DialogActivity.class.getDeclaredField("activeDialogIds");
		dialoghi.setAccessible(true);
		((java.util.Set<?>) dialoghi.get(null)).clear();
	}

	/** Invia un'azione come fa il bridge JavaScript; restituisce la risposta, o null se non c'è. */
	String esegui(String azione, String argomenti) {
		int prima = risposte.size();
		pluginManager.exec(feature, azione, "Bemoov" + (++callbackId), argomenti);
		return risposte.size() > prima ? ultimaRisposta() : null;
	}

	/** L'ultima risposta che il plug-in ha inviato. */
	String ultimaRisposta() {
		return risposte.get(risposte.size() - 1);
	}

	/** Attende le richieste in corso e le loro risposte sul thread principale. */
	static void attendi() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long limite = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (pool.getCompletedTaskCount() < pool.getTaskCount() && System.currentTimeMillis() < limite);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** La richiesta dei permessi, che i test giocano con onRequestPermissionsResult. */
	private static final String PERMESSI = "android.content.pm.action.REQUEST_PERMISSIONS";

	/** La prossima schermata avviata (attesa e richiesta dei permessi escluse), o null. */
	IntentForResult avviata() {
		IntentForResult avviata;
		do {
			avviata = shadowOf(schermo).getNextStartedActivityForResult();
		} while (avviata != null && (PERMESSI.equals(avviata.intent.getAction()) || avviata.intent.getComponent() != null
				&& LoadingActivity.class.getName().equals(avviata.intent.getComponent().getClassName())));
		return avviata;
	}

	/** Apre la prossima schermata avviata, che deve essere della classe data. */
	<T extends Activity> T apri(Class<T> classe) throws Exception {
		attendi();
		IntentForResult avviata = avviata();
		if (avviata == null || !classe.getName().equals(avviata.intent.getComponent().getClassName()))
			throw new AssertionError("attesa " + classe.getSimpleName() + ", avviata "
					+ (avviata == null ? "nessuna" : avviata.intent.getComponent().getShortClassName()));
		return classe.cast(apri(avviata));
	}

	Activity apri(IntentForResult avviata) throws Exception {
		Class<? extends Activity> classe = Class.forName(avviata.intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(classe, avviata.intent).setup();
		pila.push(controller);
		codici.push(avviata.requestCode);
		attendi();
		return controller.get();
	}

	/** Apre ogni schermata avviata e chiude quelle finite, finché resta da fare; le stampa. */
	void avanza() throws Exception {
		while (true) {
			attendi();
			IntentForResult avviata = avviata();
			if (avviata != null) {
				System.out.println("  schermata: " + avviata.intent.getComponent().getShortClassName());
				apri(avviata);
			} else if (pila.size() > 1 && pila.peek().get().isFinishing()) {
				chiudi();
			} else {
				return;
			}
		}
	}

	/** La schermata in cima, se ha chiamato finish(), torna a quella sotto col suo risultato. */
	void chiudi() throws Exception {
		attendi();
		Activity figlia = pila.peek().get();
		if (!figlia.isFinishing())
			throw new AssertionError(figlia.getClass().getSimpleName() + " è ancora aperta");
		ActivityController<? extends Activity> controller = pila.pop();
		int codice = codici.pop();
		if (codice >= 0)
			shadowOf(pila.peek().get()).callOnActivityResult(codice, shadowOf(figlia).getResultCode(),
					shadowOf(figlia).getResultIntent());
		controller.pause().stop().destroy();
		attendi();
	}

	/** La schermata in cima torna in primo piano, come dopo un'altra app. */
	void riprendi() throws Exception {
		pila.peek().pause().stop().restart().start().resume();
		attendi();
	}

	/** Il testo del dialogo in cima. */
	String testoDialogo() {
		return ((TextView) pila.peek().get().findViewById(R.id.bemoovDialogText)).getText().toString();
	}

	/** Conferma (true) o annulla (false) il dialogo in cima, poi lo chiude. */
	void rispondi(boolean conferma) throws Exception {
		pila.peek().get().findViewById(conferma ? R.id.siBemoovDialog : R.id.noBemoovDialog).performClick();
		chiudi();
	}
}
