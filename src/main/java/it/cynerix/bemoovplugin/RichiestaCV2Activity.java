/*
 * Collects a card security code and an SMS one-time code for a payment, asks the user to confirm,
 * and sends them through the Connection call chosen by the execute mode. onCreate reads the
 * purchase data map from the launching intent. It restores or loads the reset number, encryption
 * key and connection bundle, and asks for an OTP to be sent when the data marks a secure process.
 * prosegui validates timing and input and opens the confirmation popup. Its result reaches
 * onActivityResult, which calls ottieniCV2 to encrypt the code and run runCallFromBundle. Outcomes
 * are put on this activity's own intent under "result" and handed back through setResult. Every
 * Connection call needs READ_PHONE_STATE, and a call blocked for it is stored and replayed once
 * the permission is granted.
 */
package it.cynerix.bemoovplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.cynerix.bemoovplugin.constants.MODE;
import it.cynerix.bemoovplugin.exceptions.BemoovException;

import java.io.Serializable;
import java.security.Key;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class RichiestaCV2Activity extends BaseActivity implements View.OnClickListener {
    public static final String NUMERO_PER_RESET = "NUMERO_PER_RESET";
    /**
     * Static, so it is shared by all instances and survives recreation; the expiry window is
     * measured from the first creation without saved state.
     */
    private static Calendar startCalendar;
    /**
     * Outcome of the latest payment or OTP call, read back when the outcome popup returns (request
     * 103 or 10000) to choose RESULT_OK or RESULT_CANCELED.
     */
    Callback.Result lastResult;
    private String numeroReset;
    /**
     * Its UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32 bytes long or
     * encryptWithKey fails.
     */
    private String cv2Key = null;
    private Bundle connectionBundle = null;
    /**
     * Session length in minutes, taken from the data map; 0 turns the expiry check off.
     */
    private int expiringTime = 0;
    /**
     * Bundle of the last payment call, kept so the call can be replayed after the permission grant
     * or the rationale popup (request 105).
     */
    private Bundle executeCallData = null;
    /**
     * Starts true, so prosegui only waits when startSecureCode has set it false and the OTP send
     * has not yet succeeded.
     */
    private boolean otpSent = true;
    private boolean requireSecureCode = false;
    private boolean otpRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated activity: state is taken from the bundle written by onSaveInstanceState
        // instead of reloading it from Storage and Connection.
        if (savedInstanceState != null) {
            this.numeroReset = savedInstanceState.getString(NUMERO_PER_RESET);
            this.cv2Key = savedInstanceState.getString("CV2KEY");
            this.connectionBundle = savedInstanceState.getBundle("CONNECTION_BUNDLE");
            this.executeCallData = savedInstanceState.getBundle("EXECUTECALL_DATA");
            try {
                String lastResultJSON = savedInstanceState.getString("LAST_RESULT");
                if (lastResultJSON != null) {
                    // The result was saved as its toString text and is parsed back here as JSON.
                    this.lastResult = new Callback.Result(lastResultJSON);
                }
            } catch (JSONException e) {
                // an unreadable saved result is ignored
            }
        } else {
            // The number is built by Storage with "(+39)" as the argument, and is shown in the
            // reset confirmation text.
            this.numeroReset = Storage.getOrCreate(this).getFullNumber("(+39)");
            this.cv2Key = Storage.getOrCreate(this).getCriptoKey();
            this.connectionBundle = Connection.getInstance().getBundle();
        }
        // The data map must hold an Integer under "expiringTime"; unboxing a missing value below
        // throws NullPointerException.
        HashMap<String, Serializable> bemoovDataMap = (HashMap) getIntent().getSerializableExtra(BemoovPlugin.EXTRA_INTENT_NAMES.DATA);
        if (savedInstanceState == null || startCalendar == null) {
            startCalendar = Calendar.getInstance();
        }
        this.expiringTime = ((Integer) bemoovDataMap.get("expiringTime")).intValue();
        setContentView(R.layout.richiestacv2);
        findViewById(R.id.menu_cv2).setOnClickListener(this);
        findViewById(R.id.info_codice_sms).setOnClickListener(this);
        ((TextView) findViewById(R.id.s_codice_di_sicurezza)).setText(Html.fromHtml(getString(R.string.codice_di_sicurezza)));
        ((TextView) findViewById(R.id.s_codice_di_verifica)).setText(Html.fromHtml("<strong>" + getString(R.string.info_cv2_titolo) + "</strong>"));
        BemoovPlugin.setImageBytes((ImageView) findViewById(R.id.logo_esterno), (byte[]) bemoovDataMap.get("logo"));
        ((TextView) findViewById(R.id.prezzo_totale)).setText((String) bemoovDataMap.get("amount"));
        ((TextView) findViewById(R.id.testoAcquisto)).setText((String) bemoovDataMap.get("summary"));
        // Only the String "true" enables the step; a missing value or any other object hides the
        // OTP area.
        if (!"true".equals(bemoovDataMap.get("secureProcess"))) {
            ((LinearLayout) findViewById(R.id.otp_cv2)).setVisibility(View.INVISIBLE);
        } else {
            // Starts the OTP send right away, or asks for the phone permission first.
            startSecureCode(bemoovDataMap);
            this.otpRequired = true;
        }
        if (!"true".equals(bemoovDataMap.get("requireSecureCode"))) {
            ((LinearLayout) findViewById(R.id.banda_cv2)).setVisibility(View.INVISIBLE);
        } else {
            this.requireSecureCode = true;
        }
        // Popups are registered under string keys here and fetched later by getPopup and
        // getConferma with the same keys.
        addPopup("infoSMS", R.string.info_cv2_titolo, R.string.info_cv2, R.string.bottone_popup);
        addConferma("confermaPagamento", R.string.conferma_acquisto, R.string.conferma_acquisto_mess, R.string.conferma, R.string.annulla);
        addConferma("confermaReset", R.string.popup_reset_titolo, getString(R.string.popup_reset, this.numeroReset), R.string.reset, R.string.annulla);
        addPopup("erroreCampi", R.string.cv2_mancante, R.string.cv2_mancante_mess, R.string.bottone_popup);
        addPopup("erroreSMS", R.string.errore_codice_sms_titolo, R.string.errore_codice_sms, R.string.bottone_popup);
        addPopup("erroreTempo", R.string.sessione_scaduta_titolo, R.string.sessione_scaduta_messaggio, R.string.bottone_popup);
    }

    /**
     * Puts the encrypted code and the raw OTP onto the launching intent, then runs the call on
     * that intent's extras. Those extras also carry the data map, URLs, credentials and mode that
     * runCallFromBundle reads.
     */
    public void ottieniCV2() {
        String cv2 = ((EditText) findViewById(R.id.inputCV2)).getText().toString();
        Intent intent = getIntent();
        intent.putExtra("SECURE_CODE", encryptWithKey(cv2));
        intent.putExtra("BASKET_OTP", ((EditText) findViewById(R.id.inputOTP)).getText().toString());
        runCallFromBundle(intent.getExtras(), true);
    }

    /**
     * Encrypts with the provider's default AES transformation and returns Base64 without line
     * wrapping. Any failure, such as a null or wrongly sized key, is logged and rethrown as
     * BemoovException.
     */
    private String encryptWithKey(String clearText) {
        try {
            Key key = new SecretKeySpec(this.cv2Key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(clearText.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e("it.cynerix.bemoov", "Errore nella cifratura", ex);
            throw new BemoovException("Errore nella cifratura");
        }
    }

    /**
     * Checks the permission for this app process itself, not for a separate calling app.
     */
    private boolean hasPhonePermission() {
        return getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands the system TelephonyManager to the Connection instance tied to connectionBundle;
     * Connection calls are only made after this has been set.
     */
    private void initTelephonyManager() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Connection.getInstance(this.connectionBundle).setTelephonyManager(telephonyManager);
    }

    /**
     * Resumes whatever asked for the permission. With no stored call it retries the OTP send;
     * otherwise it replays the payment call without the rationale step. A denial only shows an
     * error popup, with no request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Connection.REQUEST_TELEPHONY_MANAGER == requestCode) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initTelephonyManager();
                if (this.executeCallData == null) {
                    startSecureCode((HashMap) getIntent().getSerializableExtra(BemoovPlugin.EXTRA_INTENT_NAMES.DATA));
                } else {
                    runCallFromBundle(this.executeCallData, false);
                }
            } else {
                Intent intent = getDynamicPopup(R.string.errore_titolo, getString(R.string.negazione_tm), R.string.bottone_popup);
                startActivity(intent);
            }
        }
    }

    /**
     * Storing the bundle first lets the permission flow replay this exact call. On success it
     * shows the outcome message and records lastResult. It uses request 103 when the result says
     * to return to the merchant, otherwise 104, which leaves the user on this screen. On failure
     * it only records the result, which may be null, and shows nothing.
     */
    private void runCallFromBundle(final Bundle bundle, boolean showRationale) {
        this.executeCallData = bundle;
        Callback<Callback.Result> callback = new Callback<Callback.Result>() {
            @Override
            void success(Callback.Result data) {
                handleSuccess(data);
            }

            void handleSuccess(Callback.Result data) {
                HashMap<String, Object> resultMap = data.toHashMap();
                bundle.putSerializable("result", data.toHashMap());
                RichiestaCV2Activity.this.getIntent().putExtra("result", resultMap);
                // Example: isReturnToMerchant() true gives 103, so closing the popup finishes with
                // OK only if lastResult.isOk(); false gives 104 and nothing happens.
                int returnRequest = data.isReturnToMerchant() ? 103 : 104;
                Intent i = RichiestaCV2Activity.this.getDynamicPopup(R.string.esito_pagamento, data.getMessage(), R.string.bottone_popup);
                RichiestaCV2Activity.this.startActivityForResult(i, returnRequest);
                RichiestaCV2Activity.this.lastResult = data;
            }

            @Override
            void failure(Callback.Result data, Throwable cause, String errorString) {
                handleFailure(data, cause, errorString);
            }

            void handleFailure(Callback.Result data, Throwable cause, String errorString) {
                bundle.putSerializable("result", data != null ? data.toHashMap() : null);
                RichiestaCV2Activity.this.getIntent().putExtra("result", data != null ? data.toHashMap() : null);
                RichiestaCV2Activity.this.lastResult = data;
            }
        };
        HashMap<String, Serializable> connectionDataMap = (HashMap) bundle.getSerializable(BemoovPlugin.EXTRA_INTENT_NAMES.DATA);
        // Codes that are not required are sent as empty strings rather than read from the bundle.
        String secureCode = this.requireSecureCode ? bundle.getString("SECURE_CODE") : "";
        String basketOtp = this.otpRequired ? bundle.getString("BASKET_OTP") : "";
        String urlToCall = bundle.getString(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CALL);
        String urlToCheck = bundle.getString(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CHECK);
        String username = bundle.getString(BemoovPlugin.EXTRA_INTENT_NAMES.USERNAME_ENTERPRISE);
        String password = bundle.getString(BemoovPlugin.EXTRA_INTENT_NAMES.PASSWORD_ENTERPRISE);
        // A bundle without a mode reads as 0.
        int mode = bundle.getInt(BemoovPlugin.EXTRA_INTENT_NAMES.EXECUTE_MODE, 0);
        if (hasPhonePermission()) {
            if (Connection.getInstance(this.connectionBundle).getTelephonyManager() == null) {
                initTelephonyManager();
            }
            // Enterprise calls take the username and password from the bundle; every other mode
            // goes through executeCallByMode.
            if (mode != MODE.ENTERPRISE) {
                executeCallByMode(mode, connectionDataMap, secureCode, callback, urlToCall, urlToCheck, basketOtp);
                return;
            } else {
                callConnection(connectionDataMap, secureCode, callback, urlToCall, urlToCheck, basketOtp, username, password);
                return;
            }
        }
        // Without the permission it asks directly, unless the system suggests a rationale and the
        // caller allows one. In that case it shows an explanation popup first; request 105 then
        // replays with showRationale false, so the second pass always asks directly.
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
        if (!shouldShowRationale || !showRationale) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, Connection.REQUEST_TELEPHONY_MANAGER);
        } else {
            Intent i = getDynamicPopup(-1, getString(R.string.accesso_tm), R.string.bottone_popup);
            startActivityForResult(i, 105);
        }
    }

    /**
     * Acts only when the map's "secureProcess" is the String "true", and blocks prosegui until the
     * delegated OTP send reports success. A not-ok result or a failure puts the result on the
     * intent, cancels and closes the activity. Without permission it requests it, and the grant
     * handler calls back here while executeCallData is still null.
     */
    private void startSecureCode(HashMap<String, Serializable> connectionDataMap) {
        if (hasPhonePermission()) {
            if (Connection.getInstance(this.connectionBundle).getTelephonyManager() == null) {
                initTelephonyManager();
            }
            if ("true".equals(connectionDataMap.get("secureProcess"))) {
                setOtpSent(false);
                Callback<Callback.Result> delegateCallback = new Callback<Callback.Result>() {
                    @Override
                    void success(Callback.Result data) {
                        handleSuccess(data);
                    }

                    void handleSuccess(Callback.Result data) {
                        if (data.isOk()) {
                            RichiestaCV2Activity.this.setOtpSent(true);
                            return;
                        }
                        Log.w("it.cynerix.bemoov", data.toString());
                        RichiestaCV2Activity.this.getIntent().putExtra("result", data.toHashMap());
                        RichiestaCV2Activity.this.setResult(RESULT_CANCELED, RichiestaCV2Activity.this.getIntent());
                        RichiestaCV2Activity.this.finish();
                    }

                    @Override
                    void failure(Callback.Result data, Throwable cause, String errorString) {
                        handleFailure(data, cause, errorString);
                    }

                    void handleFailure(Callback.Result data, Throwable cause, String errorString) {
                        Log.w("it.cynerix.bemoov", cause);
                        RichiestaCV2Activity.this.getIntent().putExtra("result", data != null ? data.toHashMap() : null);
                        RichiestaCV2Activity.this.setResult(RESULT_CANCELED, RichiestaCV2Activity.this.getIntent());
                        RichiestaCV2Activity.this.finish();
                    }
                };
                // Sends to the URL_TO_CALL extra of the launching intent, not to a URL from the
                // data map.
                Connection.getInstance().delegateSecureCode(connectionDataMap, delegateCallback, getIntent().getStringExtra(BemoovPlugin.EXTRA_INTENT_NAMES.URL_TO_CALL), this);
            }
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, Connection.REQUEST_TELEPHONY_MANAGER);
    }

    private void callConnection(final HashMap<String, Serializable> connectionDataMap, String secureCode, final Callback callback, String urlToCall, String urlToCheck, String basketOtp, String username, String password) {
        Connection.getInstance(this.connectionBundle).requestEnterprise(connectionDataMap, secureCode, callback, urlToCall, urlToCheck, this, username, password);
    }

    /**
     * An unknown mode returns without calling Connection, so the callback is never invoked and no
     * outcome popup appears.
     */
    private void executeCallByMode(int mode, HashMap<String, Serializable> connectionDataMap, String secureCode, Callback callback, String urlToCall, String urlToCheck, String basketOtp) {
        Connection conn = Connection.getInstance(this.connectionBundle);
        switch (mode) {
            case MODE.EMULATE:
                conn.requestEmulate(connectionDataMap, secureCode, callback, urlToCall, urlToCheck, this);
                return;
            case MODE.ENTERPRISE:
                callConnection(connectionDataMap, secureCode, callback, urlToCall, urlToCheck, basketOtp, null, null);
                return;
            case MODE.ROUTING:
                conn.requestRouting(connectionDataMap, secureCode, callback, urlToCall, urlToCheck, this);
                return;
            case MODE.DELEGATE:
                conn.requestDelegate(connectionDataMap, secureCode, basketOtp, callback, urlToCall, urlToCheck, this);
                return;
            default:
                return;
        }
    }

    /**
     * Whole elapsed minutes are compared, truncated. Example: with 5 minutes, 4 minutes 59 seconds
     * after start gives 4 < 5, still valid; at exactly 5 minutes the session has expired.
     */
    private boolean isWithinExpiry(long expiringTime) {
        if (expiringTime == 0) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        long millisWithSomeMinutes = now.getTime().getTime() - startCalendar.getTime().getTime();
        long currentMinutes = TimeUnit.MILLISECONDS.toMinutes(millisWithSomeMinutes);
        return currentMinutes < expiringTime;
    }

    /**
     * lastResult is stored as its text form, and a null result is stored as a null string.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(NUMERO_PER_RESET, this.numeroReset);
        outState.putString("CV2KEY", this.cv2Key);
        outState.putBundle("CONNECTION_BUNDLE", this.connectionBundle);
        outState.putString("LAST_RESULT", this.lastResult != null ? this.lastResult.toString() : null);
        outState.putBundle("EXECUTECALL_DATA", this.executeCallData);
    }

    /**
     * Cancels with the launching intent, so any "result" already put on it reaches the caller.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    /**
     * Checks run in this order: OTP delivered, session not expired, code at least 3 characters
     * when required, OTP at least 4 characters when required. Only then does it open the payment
     * confirmation with request 99. An expired session uses request 101, whose return closes the
     * activity.
     */
    public void prosegui(View view) {
        if (!this.otpSent) {
            showToast("Attendere l'invio del codice OTP");
        } else if (!isWithinExpiry(this.expiringTime)) {
            startActivityForResult(getPopup("erroreTempo"), 101);
        } else {
            String inputCV2 = ((EditText) findViewById(R.id.inputCV2)).getText().toString();
            if (this.requireSecureCode && inputCV2.length() < 3) {
                startActivity(getPopup("erroreCampi"));
            } else {
                String inputOTP = ((EditText) findViewById(R.id.inputOTP)).getText().toString();
                if (this.otpRequired && inputOTP.length() < 4) {
                    startActivity(getPopup("erroreSMS"));
                } else {
                    startActivityForResult(getConferma("confermaPagamento"), 99);
                }
            }
        }
    }

    /**
     * The menu asks to confirm a number reset (request 102); the info control only shows a popup.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_cv2) {
            startActivityForResult(getConferma("confermaReset"), 102);
        } else if (v.getId() == R.id.info_codice_sms) {
            startActivity(getPopup("infoSMS"));
        }
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void setOtpSent(boolean otpSent) {
        this.otpSent = otpSent;
    }

    /**
     * Dispatches on the request code of the popup that closed. A confirmed payment (99) runs the
     * call. Codes 100, 101 and any code not listed cancel and close. A confirmed reset (102)
     * clears the plugin and closes. Code 103 returns the stored outcome, 104 keeps the user here,
     * 105 replays the stored call, and 10000 returns using lastResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 99:
                if (resultCode == RESULT_OK) {
                    ottieniCV2();
                    return;
                }
                return;
            case 100:
            case 101:
            default:
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return;
            case 102:
                if (resultCode == RESULT_OK) {
                    BemoovPlugin.reset();
                    Toast.makeText(this, "Numero resettato", Toast.LENGTH_LONG).show();
                    // The task runs on the Timer's own thread about 1 ms later, and it cancels its
                    // timer after finishing the activity so the timer thread ends.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            RichiestaCV2Activity.this.setResult(RESULT_CANCELED, RichiestaCV2Activity.this.getIntent());
                            RichiestaCV2Activity.this.finish();
                            timer.cancel();
                        }
                    }, 1L);
                    return;
                }
                return;
            case 103:
                getIntent().putExtra("result", this.lastResult.toHashMap());
                setResult(this.lastResult.isOk() ? RESULT_OK : RESULT_CANCELED, getIntent());
                finish();
                return;
            case 104:
                return;
            case 105:
                runCallFromBundle(this.executeCallData, false);
                return;
            case 10000:
                setResult(this.lastResult.isOk() ? RESULT_OK : RESULT_CANCELED, getIntent());
                finish();
                return;
        }
    }
}
