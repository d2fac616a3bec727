package it.cynerix.bemoovplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pluginservice.PluginService;

/**
 * L'avvio: il plug-in caricato da Cordova (cordova-android 9.1.0 sotto Robolectric), col server
 * sostitutivo di stubs/. Esegue le azioni di -Dazioni, ognuna col suo array JSON di argomenti
 * (separate da ";"), e stampa le risposte del plug-in e le schermate che apre.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

	@Test
	public void avvia() throws Exception {
		PluginService.avvia();
		CordovaOspite ospite = new CordovaOspite();
		for (String comando : System.getProperty("azioni", "").split(";\\s*(?=\\w+\\s*\\[)")) {
			int parentesi = comando.indexOf('[');
			if (parentesi < 0)
				continue;
			String azione = comando.substring(0, parentesi).trim();
			System.out.println("> " + azione + " " + comando.substring(parentesi));
			int prima = ospite.risposte.size();
			ospite.esegui(azione, comando.substring(parentesi));
			ospite.avanza();
			for (String risposta : ospite.risposte.subList(prima, ospite.risposte.size()))
				System.out.println("< " + risposta);
		}
	}
}
