/*
 * Connects JavaScript calls from a Cordova web view to the BemoovPlugin library. execute picks a
 * branch by action name, reads positional values from the JSONArray and, for the interactive
 * actions, asks BemoovPlugin for an Intent and launches it with a request code. onActivityResult
 * later matches that request code and turns the result code or the "result" extra into a JSON
 * string, which it sends to the callback held in callbackGenerale. Only one callback is stored, so
 * any later execute call replaces the one that a pending activity will report to. The get_data_*
 * helpers turn the JSON text in argument 2 and the owner id in argument 3 into the map the library
 * expects, and each of them calls BemoovPlugin.init with that id.
 */
package it.cynerix.bemoov.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import it.cynerix.bemoovplugin.BemoovPlugin;
import it.cynerix.bemoovplugin.constants.MODE;
import it.cynerix.bemoovplugin.exceptions.BemoovException;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps state between launching an activity in execute and getting its result in onActivityResult,
 * so the same plugin instance must receive both.
 */
public class BemoovPluginCordova extends CordovaPlugin
{
   /**
    * Request codes passed to cordova.startActivityForResult and compared in onActivityResult. They
    * must stay distinct from one another, because onActivityResult picks its branch only by
    * equality with them.
    */
   private static final int MIO_CODICE_SAVE = 42; // Un intero qualunque
    private static final int MIO_CODICE_SAVE_AND_CHECK = 43; // Un altro intero qualunque
    private static final int MIO_CODICE_CHECK = 44;
    /**
     * Codes 101 to 104 pair with the four executeCompleteCall modes. MIO_CODICE_ENTERPRISE is also
     * reused by executeDirectCall.
     */
    private static final int MIO_CODICE_EMULATE = 101;
    private static final int MIO_CODICE_ENTERPRISE = 102;
    private static final int MIO_CODICE_ROUTING = 103;
    private static final int MIO_CODICE_DELEGATE = 104;
    /**
     * Set at the very start of every execute call. onActivityResult writes to it without a null
     * check, so it must hold a callback by the time any launched activity returns.
     */
    private CallbackContext callbackGenerale;
    /**
     * Written by saveAndCheck and checkUser just before the intent is built. It is static, so the
     * last value is shared by every instance of the plugin.
     */
    private static String URL_TO_CHECK = null;
    /**
     * Public static holders of the last default number and transaction id received. They are
     * overwritten by save, saveAndCheck and checkUser, and any class can read them.
     */
    public static String numeroDiDefault;
    public static String idTransazione;

    /**
     * Adds nothing to the Cordova base setup. No plugin state is prepared here, because execute
     * sets the fields it needs on each call.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Shows a long toast on the Cordova activity. It is used in the catch blocks of execute as the
     * only user-visible sign that launching an activity failed.
     */
    private void mostraMessaggio(String messaggio) {
        Toast toast = Toast.makeText(cordova.getActivity(), messaggio,
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Metodo di callback invocato al termine delle activity avviate dal plugin
     * (certificazione, verifica utente e pagamenti)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Starts as null so that a missing intent or a missing "result" extra both lead to the
        // payment-cancelled response in the payment branches.
        Map<String, String> risultato = null;

        // The three certification and check branches report both outcomes through success(). The
        // outcome is told apart only by the code "0" or "1" inside the payload, so the JavaScript
        // side must read the code rather than rely on the error callback. Any result code other
        // than RESULT_OK, including RESULT_CANCELED, maps to "1".
        if (requestCode == MIO_CODICE_SAVE) {
            if (Activity.RESULT_OK == resultCode) {
                callbackGenerale
                        .success("{\"result\":{\"desc\":\"Certificazione completata\",\"code\":\"0\"}}");
                // Caso in cui la certificazione è avvenuta con successo
            } else {
                callbackGenerale
                        .success("{\"result\":{\"desc\":\"Certificazione non completata\",\"code\":\"1\"}}");
                // Caso in cui la certificazione è stata annullata/rifiutata/fallita
            }
        } else if (requestCode == MIO_CODICE_SAVE_AND_CHECK) {
            // Same pattern as the save branch, for activities launched by the saveAndCheck action.
            if (Activity.RESULT_OK == resultCode) {
                callbackGenerale
                        .success("{\"result\":{\"desc\":\"Certificazione save and check completata\",\"code\":\"0\"}}");
                // Caso in cui la certificazione+checkUser è avvenuta con successo
            } else {
                callbackGenerale
                        .success("{\"result\":{\"desc\":\"Certificazione save and check non completata\",\"code\":\"1\"}}");
                // Caso in cui la certificazione è stata annullata/rifiutata/fallita
            }
        } else if (requestCode == MIO_CODICE_CHECK) {
            // Branch for the checkUser activity. RESULT_OK means the user is enrolled; any other
            // code means not enrolled.
            if (Activity.RESULT_OK == resultCode) {
                callbackGenerale
                        .success("{\"result\":{\"desc\":\"Utente iscritto\",\"code\":\"0\"}}");
                // Caso in cui l'utente risulta iscritto
            } else {
                callbackGenerale
                        .success("{\"result\":{\"desc\":\"Utente non iscritto\",\"code\":\"1\"}}");
                // Caso in cui l'utente non risulta iscritto
            }
        } else if (requestCode == MIO_CODICE_EMULATE) {

            // The intent can be null when the activity finishes without setting data. The cast
            // expects the library to place a Map of strings under the "result" key.
            if (null != intent) {
                risultato = (Map<String, String>) intent.getSerializableExtra("result");

            }

            if (null != risultato) {

                // The returned map is wrapped under "response". For example, a map holding code
                // "0" and desc "OK" produces {"response":{"code":"0","desc":"OK"}}; key order
                // inside the object follows JSONObject, not insertion order.
                callbackGenerale
                        .success("{\"response\":" +
                                new JSONObject(risultato).toString() + "}"
                        );

                // Caso in cui l'emulated si è concluso correttamente
            } else {
                // The fallback uses the same "response" envelope with code "1". The JavaScript
                // side can therefore treat missing data exactly like a cancelled payment.
                callbackGenerale
                        .success("{\"response\":{\"code\":\"1\",\"desc\":\"Pagamento annullato\"}}");
                // Caso in cui l'emulated non ha restituito alcun risultato
            }
        } else if (requestCode == MIO_CODICE_ENTERPRISE) {

            // Same handling as the emulate branch. This branch also receives results of
            // executeDirectCall, because that action launches with MIO_CODICE_ENTERPRISE.
            if (null != intent) {
                risultato = (Map<String, String>) intent.getSerializableExtra("result");
            }

            if (null != risultato) {

                // The JSON shape is the same as in the emulate branch, so callers cannot tell an
                // enterprise result from a direct-call result by its format.
                callbackGenerale
                        .success("{\"response\":" +
                                new JSONObject(risultato).toString() + "}"
                        );

                // Caso in cui l'enterprise si è concluso correttamente
            } else {
                callbackGenerale
                        .success("{\"response\":{\"code\":\"1\",\"desc\":\"Pagamento annullato\"}}");
                // Caso in cui l'enterprise non ha restituito alcun risultato
            }
        } else if (requestCode == MIO_CODICE_ROUTING) {

            // Routing results use the same extraction and fallback as the other payment branches.
            if (null != intent) {
                risultato = (Map<String, String>) intent.getSerializableExtra("result");
            }

            if (null != risultato) {

                callbackGenerale
                        .success("{\"response\":" +
                                new JSONObject(risultato).toString() + "}"
                        );

                // Caso in cui il routing si è concluso correttamente
            } else {
                callbackGenerale
                        .success("{\"response\":{\"code\":\"1\",\"desc\":\"Pagamento annullato\"}}");
                // Caso in cui il routing non ha restituito alcun risultato
            }
        } else if (requestCode == MIO_CODICE_DELEGATE) {

            // Delegate results use the same extraction and fallback as the other payment branches.
            if (null != intent) {
                risultato = (Map<String, String>) intent.getSerializableExtra("result");
            }

            if (null != risultato) {

                callbackGenerale
                        .success("{\"response\":" +
                                new JSONObject(risultato).toString() + "}"
                        );

                // Caso in cui il delegate si è concluso correttamente
            } else {
                callbackGenerale
                        .success("{\"response\":{\"code\":\"1\",\"desc\":\"Pagamento annullato\"}}");
                // Caso in cui il delegate non ha restituito alcun risultato
            }
        }

    }

    /**
     * Expects args[2] to be a JSON object in text form and args[3] to be the owner app id. Each
     * getString throws JSONException when a key is missing, and that exception leaves execute,
     * which declares it. Several keys are renamed on the way: totalAmount becomes "amount", sms
     * becomes "smsSyntax", and notifySms becomes "sms".
     */
    private HashMap<String, Object> get_data_emulate(JSONArray args) throws JSONException {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // Parses its own copy of the parameter text, separate from the JSONObject that execute
        // builds from the same argument.
        JSONObject params = new JSONObject(args.getString(2));
        String urlToCheck = params.getString("urlToCheckUser");
        data.put("urlToCheck", urlToCheck);

        String idOwnerApp = args.getString(3);
        data.put("idOwnerApp", idOwnerApp);

        String idMerchant = params.getString("idMerchant");
        data.put("idMerchant", idMerchant);

        String summary = params.getString("summary");
        data.put("summary", summary);

        String totalAmount = params.getString("totalAmount");
        data.put("amount", totalAmount);

        String smsSyntax = params.getString("sms");
        data.put("smsSyntax", smsSyntax);

        // Android's getString turns a JSON number into its text, so both "300" and 300 become the
        // Integer 300. Text that is not numeric, such as "5m", throws NumberFormatException rather
        // than JSONException.
        Integer expiringTime = Integer.parseInt(params.getString("expiringTime"));
        data.put("expiringTime", expiringTime);

        String requireSecureCode = params.getString("requireSecureCode");
        data.put("requireSecureCode", requireSecureCode);

        String notifySMS = params.getString("notifySms");
        data.put("sms", notifySMS);

        String notifyPassBook = params.getString("notifyPassbook");
        data.put("passbook", notifyPassBook);

        String notifyEmail = params.getString("notifyEmail");
        data.put("email", notifyEmail);

        String notifyMerchant = params.getString("notifyMerchant");
        data.put("merchant", notifyMerchant);

        // Runs only after every field above has been read, so a missing key stops the call before
        // the library is initialised with this owner id.
        BemoovPlugin.init(cordova.getActivity(), idOwnerApp);

        // The pathLogo value is decoded as Base64 text into raw bytes. Android's decoder throws
        // IllegalArgumentException on malformed input, and that exception is not declared by this
        // method.
        byte[] logo = Base64.decode(params.getString("pathLogo"), Base64.DEFAULT);
        data.put("logo", logo);

        return data;
    }

    /**
     * Same fields as get_data_emulate except smsSyntax; used by mode 2.
     */
    private HashMap<String, Object> get_data_enterprise(JSONArray args) throws JSONException {
        // Unlike the emulate helper, there is no "smsSyntax" entry here, so the "sms" value in the
        // JSON is never read. The caller later adds "merchantParams" to the returned map.
        HashMap<String, Object> data = new HashMap<String, Object>();
        JSONObject params = new JSONObject(args.getString(2));
        String urlToCheck = params.getString("urlToCheckUser");
        data.put("urlToCheck", urlToCheck);

        String idOwnerApp = args.getString(3);
        data.put("idOwnerApp", idOwnerApp);

        String idMerchant = params.getString("idMerchant");
        data.put("idMerchant", idMerchant);

        String summary = params.getString("summary");
        data.put("summary", summary);

        String totalAmount = params.getString("totalAmount");
        data.put("amount", totalAmount);

        Integer expiringTime = Integer.parseInt(params.getString("expiringTime"));
        data.put("expiringTime", expiringTime);

        String requireSecureCode = params.getString("requireSecureCode");
        data.put("requireSecureCode", requireSecureCode);

        String notifySMS = params.getString("notifySms");
        data.put("sms", notifySMS);

        String notifyPassBook = params.getString("notifyPassbook");
        data.put("passbook", notifyPassBook);

        String notifyEmail = params.getString("notifyEmail");
        data.put("email", notifyEmail);

        String notifyMerchant = params.getString("notifyMerchant");
        data.put("merchant", notifyMerchant);

        BemoovPlugin.init(cordova.getActivity(), idOwnerApp);

        // Decoding happens after init, as in the emulate helper, so init still runs when only the
        // logo is malformed.
        byte[] logo = Base64.decode(params.getString("pathLogo"), Base64.DEFAULT);
        data.put("logo", logo);

        return data;
    }

    /**
     * Same fields as get_data_enterprise; used by mode 3.
     */
    private HashMap<String, Object> get_data_routing(JSONArray args) throws JSONException {
        // The body matches get_data_enterprise line for line. A change to a shared field has to be
        // repeated in each helper to keep the modes consistent.
        HashMap<String, Object> data = new HashMap<String, Object>();
        JSONObject params = new JSONObject(args.getString(2));
        String urlToCheck = params.getString("urlToCheckUser");
        data.put("urlToCheck", urlToCheck);

        String idOwnerApp = args.getString(3);
        data.put("idOwnerApp", idOwnerApp);

        String idMerchant = params.getString("idMerchant");
        data.put("idMerchant", idMerchant);

        String summary = params.getString("summary");
        data.put("summary", summary);

        String totalAmount = params.getString("totalAmount");
        data.put("amount", totalAmount);

        Integer expiringTime = Integer.parseInt(params.getString("expiringTime"));
        data.put("expiringTime", expiringTime);

        String requireSecureCode = params.getString("requireSecureCode");
        data.put("requireSecureCode", requireSecureCode);

        String notifySMS = params.getString("notifySms");
        data.put("sms", notifySMS);

        String notifyPassBook = params.getString("notifyPassbook");
        data.put("passbook", notifyPassBook);

        String notifyEmail = params.getString("notifyEmail");
        data.put("email", notifyEmail);

        String notifyMerchant = params.getString("notifyMerchant");
        data.put("merchant", notifyMerchant);

        BemoovPlugin.init(cordova.getActivity(), idOwnerApp);

        byte[] logo = Base64.decode(params.getString("pathLogo"), Base64.DEFAULT);
        data.put("logo", logo);

        return data;
    }

    /**
     * Same fields as get_data_enterprise plus secureProcess; used by mode 4.
     */
    private HashMap<String, Object> get_data_delegate(JSONArray args) throws JSONException {
        // Builds the same map as get_data_enterprise, with one extra required key.
        HashMap<String, Object> data = new HashMap<String, Object>();
        JSONObject params = new JSONObject(args.getString(2));
        String urlToCheck = params.getString("urlToCheckUser");
        data.put("urlToCheck", urlToCheck);

        String idOwnerApp = args.getString(3);
        data.put("idOwnerApp", idOwnerApp);

        String idMerchant = params.getString("idMerchant");
        data.put("idMerchant", idMerchant);

        String summary = params.getString("summary");
        data.put("summary", summary);

        String totalAmount = params.getString("totalAmount");
        data.put("amount", totalAmount);

        Integer expiringTime = Integer.parseInt(params.getString("expiringTime"));
        data.put("expiringTime", expiringTime);

        String requireSecureCode = params.getString("requireSecureCode");
        data.put("requireSecureCode", requireSecureCode);

        String notifySMS = params.getString("notifySms");
        data.put("sms", notifySMS);

        String notifyPassBook = params.getString("notifyPassbook");
        data.put("passbook", notifyPassBook);

        String notifyEmail = params.getString("notifyEmail");
        data.put("email", notifyEmail);

        String notifyMerchant = params.getString("notifyMerchant");
        data.put("merchant", notifyMerchant);

        // secureProcess is required in the JSON for delegate mode only. Its absence throws
        // JSONException before init runs.
        String secureProcess = params.getString("secureProcess");
        data.put("secureProcess", secureProcess);

        BemoovPlugin.init(cordova.getActivity(), idOwnerApp);

        byte[] logo = Base64.decode(params.getString("pathLogo"), Base64.DEFAULT);
        data.put("logo", logo);

        return data;
    }

    /**
     * Same fields as get_data_enterprise; used by executeDirectCall.
     */
    private HashMap<String, Object> get_data_direct(JSONArray args) throws JSONException {
        // Reads the same keys as the enterprise helper. The JSON for a direct call must therefore
        // carry all of them, including urlToCheckUser and pathLogo.
        HashMap<String, Object> data = new HashMap<String, Object>();
        JSONObject params = new JSONObject(args.getString(2));
        String urlToCheck = params.getString("urlToCheckUser");
        data.put("urlToCheck", urlToCheck);

        String idOwnerApp = args.getString(3);
        data.put("idOwnerApp", idOwnerApp);

        String idMerchant = params.getString("idMerchant");
        data.put("idMerchant", idMerchant);

        String summary = params.getString("summary");
        data.put("summary", summary);

        String totalAmount = params.getString("totalAmount");
        data.put("amount", totalAmount);

        Integer expiringTime = Integer.parseInt(params.getString("expiringTime"));
        data.put("expiringTime", expiringTime);

        String requireSecureCode = params.getString("requireSecureCode");
        data.put("requireSecureCode", requireSecureCode);

        String notifySMS = params.getString("notifySms");
        data.put("sms", notifySMS);

        String notifyPassBook = params.getString("notifyPassbook");
        data.put("passbook", notifyPassBook);

        String notifyEmail = params.getString("notifyEmail");
        data.put("email", notifyEmail);

        String notifyMerchant = params.getString("notifyMerchant");
        data.put("merchant", notifyMerchant);

        BemoovPlugin.init(cordova.getActivity(), idOwnerApp);

        byte[] logo = Base64.decode(params.getString("pathLogo"), Base64.DEFAULT);
        data.put("logo", logo);

        return data;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before any branch runs, so even actions that answer at once, such as isSet,
        // replace the callback that a pending activity result would use.
        callbackGenerale = callbackContext;

        // args[0] is the owner app id and args[1] the debug mail address. The callback is answered
        // at once with no payload.
        if ("init".equals(action)) {
            String ownerAppId = args.getString(0);
            String debugMail = args.getString(1);
            BemoovPlugin.init(cordova.getActivity(), ownerAppId);
            BemoovPlugin.setDebugMail(debugMail);
            callbackContext.success();
            return true;
        } else if ("isSet".equals(action)) {
            // The value is sent as the text "true" or "false", not as a JSON boolean.
            Boolean isset = BemoovPlugin.isSet();
            callbackContext.success(isset.toString());
            return true;
        } else if ("reset".equals(action)) {
            // Whatever reset returns is turned into text with String.valueOf before it is sent
            // back.
            String token = String.valueOf(BemoovPlugin.reset());
            callbackContext.success(token);
            return true;
        } else if ("saveAndCheck".equals(action)) {
            // The arguments arrive in the order URL, default number, transaction id. The library
            // call takes URL, transaction id, number, so both orders matter when either one
            // changes.
            URL_TO_CHECK = args.getString(0);
            numeroDiDefault = args.getString(1);
            idTransazione = args.getString(2);
            try {

                Intent saveAndCheckIntent = BemoovPlugin.saveAndCheck(
                        URL_TO_CHECK, idTransazione, numeroDiDefault);

                // Returning true here leaves the callback pending; it is answered later in the
                // MIO_CODICE_SAVE_AND_CHECK branch of onActivityResult.
                cordova.startActivityForResult(this,
                        saveAndCheckIntent, MIO_CODICE_SAVE_AND_CHECK);
                return true;
            } catch (BemoovException e1) {
                // After logging and showing a toast, control falls through to the final return
                // false, and this callback is not answered with a result.
                Log.wtf(getClass().getCanonicalName(),
                        "Errore imprevisto metodo saveAndCheck", e1);
                mostraMessaggio("Errore imprevisto saveAndCheck.");
            }
        } else if ("save".equals(action)) {
            // The value is discarded, but the read still throws JSONException when index 1 is
            // missing, so callers must pass at least two arguments.
            args.getString(1);
            numeroDiDefault = args.getString(0);
            try {
                Intent saveIntent = BemoovPlugin.save(numeroDiDefault);

                cordova.startActivityForResult(this,
                        saveIntent, MIO_CODICE_SAVE);
                return true;
            } catch (BemoovException e) {
                Log.wtf(getClass().getCanonicalName(),
                        "Errore imprevisto metodo save", e);
                mostraMessaggio("Errore imprevisto save.");
            }
        } else if ("checkUser".equals(action)) {
            // checkUser takes the URL at index 0 and the transaction id at index 1, which differs
            // from the layout used by saveAndCheck.
            URL_TO_CHECK = args.getString(0);
            idTransazione = args.getString(1);
            try {

                Intent checkIntent = BemoovPlugin.checkUser(
                        URL_TO_CHECK, idTransazione);

                cordova.startActivityForResult(this,
                        checkIntent, MIO_CODICE_CHECK);
                return true;
            } catch (BemoovException e1) {
                Log.wtf(getClass().getCanonicalName(),
                        "Errore imprevisto metodo checkUser", e1);
                mostraMessaggio("Errore imprevisto checkUser.");
            }
        } else if ("executeCompleteCall".equals(action)) {
            HashMap<String, Object> data;
            // Compared with the MODE constants below. Any other value reaches default and ends in
            // return false without launching anything.
            int mode = args.getInt(0);
            String urlToCall = args.getString(1);

            // Created once per call. Only the enterprise, routing and delegate cases fill it;
            // emulate never reads merchantParams.
            HashMap<String, String> merchantParamsMap = new HashMap<String, String>();
            JSONObject params = new JSONObject(args.getString(2));
            String idMerchant = params.getString("idMerchant");
            // Like the read in save, this only requires index 3 to exist. The value itself is read
            // again inside each get_data_* helper.
            args.getString(3);
            switch (mode) {
                // Emulate mode needs no merchantParams array in the JSON, but it needs the "sms"
                // key, which the other modes ignore.
                case MODE.EMULATE:
                    data = get_data_emulate(args);
                    try {
                        Intent intent = BemoovPlugin.executeCompleteCall(mode,
                                idMerchant,
                                urlToCall,
                                data);
                        cordova.startActivityForResult(this,
                                intent, MIO_CODICE_EMULATE);
                        return true;
                    } catch (BemoovException e2) {
                        Log.wtf(getClass().getCanonicalName(),
                                "Errore imprevisto metodo ExecuteCompleteCall", e2);
                        mostraMessaggio("Errore imprevisto ExecuteCompleteCall.");
                    }
                    break;

                case MODE.ENTERPRISE:
                    data = get_data_enterprise(args);
                    idMerchant = params.getString("idMerchant");
                    // merchantParams is required in this mode. Each entry must be an object with
                    // name and value, and a repeated name keeps the last value:
                    // [{"name":"a","value":"1"},{"name":"a","value":"2"}] gives a=2.
                    JSONArray merchantParamsArray = params.getJSONArray("merchantParams");

                    for (int i = 0; i < merchantParamsArray.length(); i++) {
                        JSONObject param = merchantParamsArray.getJSONObject(i);
                        String key = param.getString("name");
                        String value = param.getString("value");
                        merchantParamsMap.put(key, value);
                    }

                    // The helper never sets this key, so the put adds an entry and does not
                    // replace one.
                    data.put("merchantParams", merchantParamsMap);

                    try {
                        Intent intent = BemoovPlugin.executeCompleteCall(mode,
                                idMerchant,
                                urlToCall,
                                data);
                        // The request code chosen here decides which onActivityResult branch
                        // formats the reply.
                        cordova.startActivityForResult(this,
                                intent, MIO_CODICE_ENTERPRISE);
                        return true;
                    } catch (BemoovException e2) {
                        Log.wtf(getClass().getCanonicalName(),
                                "Errore imprevisto metodo ExecuteCompleteCall", e2);
                        mostraMessaggio("Errore imprevisto ExecuteCompleteCall.");
                    }
                    // Reached only after a BemoovException. The break leads to return false.
                    break;

                case MODE.ROUTING:
                    data = get_data_routing(args);
                    idMerchant = params.getString("idMerchant");
                    // Reuses the variable declared in the enterprise case; the switch cases share
                    // one scope. The map is still new, since only one case runs per call.
                    merchantParamsArray = params.getJSONArray("merchantParams");

                    for (int i = 0; i < merchantParamsArray.length(); i++) {
                        JSONObject param = merchantParamsArray.getJSONObject(i);
                        String key = param.getString("name");
                        String value = param.getString("value");
                        merchantParamsMap.put(key, value);
                    }

                    data.put("merchantParams", merchantParamsMap);

                    try {
                        Intent intent = BemoovPlugin.executeCompleteCall(mode,
                                idMerchant,
                                urlToCall,
                                data);
                        cordova.startActivityForResult(this,
                                intent, MIO_CODICE_ROUTING);
                        return true;
                    } catch (BemoovException e2) {
                        Log.wtf(getClass().getCanonicalName(),
                                "Errore imprevisto metodo ExecuteCompleteCall", e2);
                        mostraMessaggio("Errore imprevisto ExecuteCompleteCall.");
                    }
                    break;

                case MODE.DELEGATE:
                    // The delegate helper adds secureProcess to the common fields before
                    // merchantParams is merged in.
                    data = get_data_delegate(args);
                    idMerchant = params.getString("idMerchant");
                    merchantParamsArray = params.getJSONArray("merchantParams");

                    for (int i = 0; i < merchantParamsArray.length(); i++) {
                        JSONObject param = merchantParamsArray.getJSONObject(i);
                        String key = param.getString("name");
                        String value = param.getString("value");
                        merchantParamsMap.put(key, value);
                    }

                    data.put("merchantParams", merchantParamsMap);

                    try {
                        Intent intent = BemoovPlugin.executeCompleteCall(mode,
                                idMerchant,
                                urlToCall,
                                data);
                        cordova.startActivityForResult(this,
                                intent, MIO_CODICE_DELEGATE);
                        return true;
                    } catch (BemoovException e2) {
                        Log.wtf(getClass().getCanonicalName(),
                                "Errore imprevisto metodo ExecuteCompleteCall", e2);
                        mostraMessaggio("Errore imprevisto ExecuteCompleteCall.");
                    }
                    break;

                // An unrecognised mode parses params and idMerchant but launches nothing.
                default:
                    break;
            }
        } else if ("executeDirectCall".equals(action)) {
            // Index 0 is not read by this action, although the helpers still expect args[2] and
            // args[3] in the same positions as executeCompleteCall.
            String urlToCall = args.getString(1);
            JSONObject params = new JSONObject(args.getString(2));
            String idMerchant = params.getString("idMerchant");
            args.getString(3);
            HashMap<String, Object> data = get_data_direct(args);
            // As in the complete-call modes, a missing merchantParams array throws JSONException,
            // and duplicate names keep the last value.
            JSONArray merchantParamsArray = params.getJSONArray("merchantParams");
            HashMap<String, String> merchantParamsMap = new HashMap<String, String>();

            for (int i = 0; i < merchantParamsArray.length(); i++) {
                JSONObject param = merchantParamsArray.getJSONObject(i);
                String key = param.getString("name");
                String value = param.getString("value");
                merchantParamsMap.put(key, value);
            }

            data.put("merchantParams", merchantParamsMap);

            try {
                // The direct call passes no mode. The library receives only the merchant id, the
                // URL and the assembled map.
                Intent intent = BemoovPlugin.executeDirectCall(
                        idMerchant,
                        urlToCall,
                        data);
                // Launches with the enterprise request code, so the reply goes through the
                // enterprise branch of onActivityResult and uses its JSON format.
                cordova.startActivityForResult(this,
                        intent, MIO_CODICE_ENTERPRISE);
                return true;
            } catch (BemoovException e2) {
                Log.wtf(getClass().getCanonicalName(),
                        "Errore imprevisto metodo ExecuteDirectCall", e2);
                mostraMessaggio("Errore imprevisto ExecuteDirectCall.");
            }
        }
        // Reached for an unknown action, an unknown mode, or a BemoovException while launching.
        // Returning false tells Cordova that the action was not handled.
        return false;
    }
}
