/*
 * Reads the one-time code for the number being paired and sends it with Connection.confirmPair.
 * When the reply carries credentials, it saves the alias and key through Storage.saveSettings and
 * finishes with RESULT_OK. The phone number and a Connection bundle come from Storage and
 * Connection on first creation, and from the saved instance state after a restart. Every request
 * goes through Connection.getInstance(connectionBundle).
 */
package it.cynerix.bemoovplugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class RichiestaOTPActivity extends BaseActivity
{
  /**
   * Connection state kept across restarts so that later requests are built from it.
   */
  private Bundle connectionBundle;
  /**
   * Full number including the "+39" prefix, as returned by Storage.getFullNumber(null).
   */
  private String phoneNumber;
  
  public void inviaOTP()
  {
    EditText tEditOTP = (EditText)findViewById(R.id.inputOTP);
    
    String stringOTP = tEditOTP.getText().toString();
    // A code shorter than 3 characters, such as "12", only shows the CampiVuoti popup; "123" or
    // longer is sent.
    if ((stringOTP == null) || (stringOTP.length() < 3))
    {
      startActivity(getPopup("CampiVuoti"));
    }
    else
    {
      Log.d("it.cynerix.bemoov", "Sto inviando l'otp con il numero " + this.phoneNumber);
      
      Connection.getInstance(this.connectionBundle).confirmPair(this.phoneNumber, stringOTP, new Callback<Callback.Result>()
      {
        // A failed request is logged and ends the activity with RESULT_CANCELED, without showing a
        // popup.
        public void failure(Callback.Result result, Throwable error, String errorMessage) {
          Log.e("it.cynerix.bemoov", result == null ? "" : result.toString(), error);
          Log.e("it.cynerix.bemoov", errorMessage);
          
          RichiestaOTPActivity.this.setResult(RESULT_CANCELED);
          
          RichiestaOTPActivity.this.finish();
        }
        
        public void success(Callback.Result result) {
          HashMap authResultHashMap = result.toHashMap();
          
          // Without credentials, the server message is shown in a popup and the activity stays
          // open so the code can be entered again.
          if (result.hasCredentials()) {
            Storage.getOrCreate(RichiestaOTPActivity.this).saveSettings(authResultHashMap);
            RichiestaOTPActivity.this.setResult(RESULT_OK);
            RichiestaOTPActivity.this.finish();
          } else {
            RichiestaOTPActivity.this.startActivity(RichiestaOTPActivity.this.getDynamicPopup(R.string.errore_titolo, result.getMessage(), R.string.bottone_popup));
          }
        }
      }, this);
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 88 with RESULT_OK is passed up to the caller; other codes and results are
    // ignored.
    switch (requestCode)
    {
    case 88:
      if (resultCode == RESULT_OK)
      {
        setResult(resultCode);
        finish();
      }
      
      break;
    }
  }
  
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    // Restored state takes precedence over Storage and Connection, keeping the number and bundle
    // used before the restart.
    if (savedInstanceState != null) {
      this.phoneNumber = savedInstanceState.getString("NUMERO_NON_CONFERMATO");
      this.connectionBundle = savedInstanceState.getBundle("CONNECTION_BUNDLE");
    } else {
      this.phoneNumber = Storage.getOrCreate(this).getFullNumber(null);
      this.connectionBundle = Connection.getInstance().getBundle();
    } 
    setContentView(R.layout.richiestaotp);
    ((TextView)findViewById(R.id.messaggioOtp)).setText(Html.fromHtml(getString(R.string.inserire_otp)));
    

    addPopup("popup_interrogativo", R.string.titolo_testo_popup_numero, R.string.testo_popup_numero, R.string.bottone_popup);
    addPopup("CampiVuoti", R.string.attenzione, R.string.testo_popup_otp_vuoto, R.string.bottone_popup);
  }
  
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("NUMERO_NON_CONFERMATO", this.phoneNumber);
    outState.putBundle("CONNECTION_BUNDLE", this.connectionBundle);
  }
  
  public void prosegui(View v)
  {
    inviaOTP();
  }
  
  public void reInvia(final View v) {
    // Resends the pairing request for the same number. A failure has already shown showError's
    // connection popup, so nothing more is done here.
    Connection.getInstance(this.connectionBundle).requestPair(this.phoneNumber, new Callback<Callback.Result>()
    {
      void success(Callback.Result result) {
        Toast.makeText(v.getContext(), 
          R.string.inviato_nuovo, 
          Toast.LENGTH_SHORT).show();
      }
      
      void failure(Callback.Result result, Throwable error, String errorMessage) {}
    }, this);
  }
}
