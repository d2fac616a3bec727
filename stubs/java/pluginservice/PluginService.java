/*
 * Stand-in for the plugin-service server (phone pairing by one-time code, user check, billing),
 * which can't be had here. HTTPS on 127.0.0.1:443 with the certificate that the build makes
 * (target/stand-in.jks); the JVM reaches it under the code's own host name through stubs/hosts.
 * It answers whatever path it is asked with the JSON that the plug-in reads, under "result".
 * Requests without Basic credentials in standard Base64 get HTTP 401, as from a real server.
 * A billing stand-in: payments are refused unless a test's own call sets paga(true).
 */
package pluginservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PluginService {
	public static final String ISCRIZIONE = "https://app.service.example/plugin-service/iscrizione?idUser=";

	private static HttpsServer server;
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, String> codici = new HashMap<>(); // msisdn -> codice inviato
	private static final Map<String, String> numeri = new HashMap<>(); // alias -> msisdn
	private static final Set<String> iscritti = new HashSet<>();
	private static final List<String[]> richieste = new ArrayList<>();
	private static boolean paga;
	private static boolean guasto;

	private PluginService() {
	}

	/** Avvia il server una volta sola; azzera lo stato a ogni chiamata. */
	public static synchronized void avvia() throws Exception {
		codici.clear();
		numeri.clear();
		iscritti.clear();
		richieste.clear();
		paga = false;
		guasto = false;
		if (server != null)
			return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", PluginService::gestisci);
		server.start();
	}

	/** Da qui in poi i pagamenti vanno a buon fine (true) o sono rifiutati (false). */
	public static synchronized void paga(boolean pagamentiAccettati) {
		paga = pagamentiAccettati;
	}

	/** Da qui in poi il server risponde con un errore HTTP 500 (true), o torna a funzionare. */
	public static synchronized void guasto(boolean guastoAttivo) {
		guasto = guastoAttivo;
	}

	/** L'ultimo codice inviato a un numero, come lo leggerebbe l'utente nell'SMS. */
	public static synchronized String codice(String msisdn) {
		return codici.get(msisdn);
	}

	/** Le richieste ricevute: percorso e corpo. */
	public static synchronized List<String[]> richieste() {
		return new ArrayList<>(richieste);
	}

	private static void gestisci(HttpExchange scambio) throws IOException {
		String corpo = new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String percorso = scambio.getRequestURI().toString();
		String risposta;
		// La pagina d'iscrizione si apre dal browser; il resto lo chiama il plug-in, con le sue credenziali.
		boolean anonima = percorso.startsWith("/plugin-service/iscrizione?");
		if (guasto || !anonima && !autenticata(scambio.getRequestHeaders().getFirst("Authorization"))) {
			scambio.sendResponseHeaders(guasto ? 500 : 401, -1);
			scambio.close();
			return;
		}
		try {
			synchronized (PluginService.class) {
				richieste.add(new String[] { percorso, corpo });
				risposta = rispondi(percorso, corpo).toString();
			}
		} catch (JSONException e) {
			risposta = "{\"result\":{\"code\":\"99\",\"message\":\"Richiesta non valida\"}}";
		}
		byte[] uscita = risposta.getBytes(StandardCharsets.UTF_8);
		scambio.getResponseHeaders().add("Content-Type", "application/json");
		scambio.sendResponseHeaders(200, uscita.length);
		try (OutputStream out = scambio.getResponseBody()) {
			out.write(uscita);
		}
	}

	/** Basic: "utente:password" in Base64 standard, come la legge un server HTTP. */
	private static boolean autenticata(String intestazione) {
		try {
			return intestazione != null && intestazione.startsWith("Basic ")
					&& new String(Base64.getDecoder().decode(intestazione.substring(6)), StandardCharsets.UTF_8).contains(":");
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static JSONObject rispondi(String percorso, String corpo) throws JSONException {
		if (percorso.startsWith("/plugin-service/iscrizione?idUser=")) {
			iscritti.add(percorso.substring(percorso.indexOf('=') + 1));
			return esito(0, "Iscrizione completata");
		}
		JSONObject richiesta = new JSONObject(corpo);
		if (richiesta.has("pair")) {
			JSONObject pair = richiesta.getJSONObject("pair");
			String msisdn = pair.getString("msisdn");
			if ("REQUEST".equals(pair.getString("method")))
				return inviaCodice(msisdn);
			if (!pair.getString("otp").equals(codici.get(msisdn)))
				return esito(2, "Codice errato");
			codici.remove(msisdn);
			String alias = "AL" + (100000 + random.nextInt(900000));
			numeri.put(alias, msisdn);
			iscritti.add(alias);
			JSONObject esito = esito(0, "Numero certificato");
			esito.getJSONObject("result").put("alias", alias).put("criptoKey", casuale(16));
			return esito;
		}
		JSONObject dati = richiesta.getJSONObject("request");
		if ("CHECK-USER".equals(dati.optString("method"))) {
			String alias = dati.optString("idUser");
			if (dati.optString("idMerchant").isEmpty())
				return esito(2, "Transazione non valida");
			if (iscritti.contains(alias))
				return esito(0, "Utente iscritto");
			JSONObject esito = esito(1, "Utente non iscritto");
			esito.getJSONObject("result").put("url", ISCRIZIONE + alias);
			return esito;
		}
		JSONObject bemoov = dati.getJSONObject("bemoovData");
		String msisdn = numeri.get(bemoov.getString("idUser"));
		boolean processoSicuro = "true".equals(dati.optString("secureProcess"));
		if (processoSicuro && "-1".equals(bemoov.optString("basketOtp")))
			return msisdn == null ? esito(3, "Utente sconosciuto") : inviaCodice(msisdn);
		// Con un codice SMS errato l'utente resta sulla pagina e può riprovare.
		boolean codiceErrato = processoSicuro && (msisdn == null || !bemoov.optString("basketOtp").equals(codici.get(msisdn)));
		JSONObject esito;
		if (codiceErrato) {
			esito = esito(2, "Codice SMS errato: riprova");
		} else if (!paga) {
			esito = esito(1, "Pagamento non autorizzato");
		} else {
			String importo = importo(dati);
			esito = esito(0, importo == null ? "Pagamento eseguito" : "Pagamento di " + importo + " eseguito");
		}
		esito.getJSONObject("result").put("returnToMerchant", !codiceErrato);
		return esito;
	}

	/** L'importo chiesto: merchantData.totalAmount, o il parametro "amount" del merchant. */
	private static String importo(JSONObject dati) throws JSONException {
		JSONObject merchant = dati.optJSONObject("merchantData");
		if (merchant != null && merchant.has("totalAmount"))
			return merchant.getString("totalAmount");
		JSONArray parametri = dati.optJSONArray("merchantParams");
		for (int i = 0; parametri != null && i < parametri.length(); i++) {
			if ("amount".equals(parametri.getJSONObject(i).optString("name")))
				return parametri.getJSONObject(i).optString("value");
		}
		return null;
	}

	/** Invia un codice al numero come farebbe l'SMS; solo i cellulari italiani sono abilitati. */
	private static JSONObject inviaCodice(String msisdn) throws JSONException {
		if (!msisdn.matches("\\+393\\d{8,9}"))
			return esito(1, "Numero non abilitato al servizio");
		String codice = String.valueOf(10000 + random.nextInt(90000));
		codici.put(msisdn, codice);
		System.out.println("[plugin-service] SMS a " + msisdn + ": codice " + codice);
		return esito(0, "Codice inviato");
	}

	private static JSONObject esito(int codice, String messaggio) throws JSONException {
		return new JSONObject().put("result", new JSONObject().put("code", codice).put("desc", messaggio));
	}

	private static String casuale(int lunghezza) {
		String simboli = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder testo = new StringBuilder();
		for (int i = 0; i < lunghezza; i++)
			testo.append(simboli.charAt(random.nextInt(simboli.length())));
		return testo.toString();
	}
}
