/*
 * Collects a phone number, checks it, confirms it through a DialogActivity started with request
 * code 101, then sends a pairing request via Connection. It finishes with RESULT_OK when the
 * server accepts the number. Otherwise it finishes with code 102 and an error text in the
 * "messaggioNumeroSbagliato" extra of its own intent. The step is kept both in currentStep and in
 * Storage, so a restart restores it and onResume can reopen a pending confirmation.
 */
package it.cynerix.bemoovplugin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;

public class RichiestaNumeroActivity extends BaseActivity {

  /**
   * Full number as built by Storage.getFullNumber(null), that is "+39" followed by the stored
   * pending number; it is what requestPair sends.
   */
  private String unconfirmedNumber;

  private int currentStep;

  /**
   * Only STEP_NUM_INPUTTED reopens the dialog. Android delivers onActivityResult before onResume,
   * so a dialog that has just answered has already moved the step on and is not shown again.
   */
  private void resumePendingStep() {
    switch (currentStep) {
    case Storage.STEP_NUM_INPUTTED:
      showConfirmDialog(unconfirmedNumber);
      break;
    }
  }

  protected void showConfirmDialog(String number) {
    Intent dialog = new Intent(RichiestaNumeroActivity.this, DialogActivity.class);
    dialog.putExtra("idTitolo", R.string.titolo_conferma_numero);
    dialog.putExtra("messaggio_non_id", getString(R.string.conferma_numero, number));
    dialog.putExtra("conferma_testo", R.string.conferma);
    dialog.putExtra("annulla_testo", R.string.annulla);
    // The step is recorded before the dialog starts, so a restart while the dialog is open brings
    // it back through resumePendingStep.
    Storage.getInstance().saveStep(Storage.STEP_NUM_INPUTTED);
    currentStep = Storage.STEP_NUM_INPUTTED;
    startActivityForResult(dialog, 101);
  }


  @Override
  public void indietro(View v) {
    super.indietro(v);
  }


  public void inviaNumero(View v) {
    String numTelefono = ((EditText) findViewById(R.id.inputTelefono)).getText().toString();
    Storage storage = Storage.getOrCreate(this);

    Matcher phoneMatcher = Patterns.PHONE.matcher(numTelefono);
    // The length counts every typed character, so "3331234567" (10 characters) passes while
    // "+393331234567" (13 characters) is rejected; the prefix is added by the code.
    if (phoneMatcher.matches() && numTelefono.length() >= 9 && numTelefono.length() <= 11) {
      // The number must be stored first, because getFullNumber at the end of this branch reads it
      // back from Storage: "3331234567" yields "+393331234567".
      storage.setPendingNumber(numTelefono);
      
      // Attiva la finestra di dialogo per la conferma del numero di telefono
      showConfirmDialog("(+39)" + numTelefono);
      unconfirmedNumber = storage.getFullNumber(null);

    } else {
      storage.saveStep(Storage.STEP_DEFAULT);
      startActivity(getPopup("popup_numero_non_valido"));
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    case 101:
      if (resultCode == RESULT_OK) {

        // invia richiesta al server
        final RichiestaNumeroActivity thisActivity = this;

        // A null result or a failure gives the connection-problem text, and an unsuccessful result
        // gives the server's message. In all three cases the step is reset and the activity
        // finishes with code 102; only a successful result finishes with RESULT_OK.
        Connection.getInstance().requestPair(unconfirmedNumber, new Callback<Callback.Result>() {
          @Override
          void success(Callback.Result authResult) {
            if (authResult == null) {
              // The message is put into this activity's own intent, which is then handed back to
              // the caller as result data.
              thisActivity.getIntent().putExtra("messaggioNumeroSbagliato", thisActivity.getString(R.string.problemi_di_connessione));
              thisActivity.setResult(102, thisActivity.getIntent());
              Storage.getOrCreate(thisActivity).saveStep(Storage.STEP_DEFAULT);
              thisActivity.finish();
            } else {
              if (authResult.isSuccess()) {
                thisActivity.setResult(RESULT_OK);
                thisActivity.finish();
              } else {
                thisActivity.getIntent().putExtra("messaggioNumeroSbagliato", authResult.getMessage());
                thisActivity.setResult(102, thisActivity.getIntent());
                Storage.getOrCreate(thisActivity).saveStep(Storage.STEP_DEFAULT);
                thisActivity.finish();
              }
            }
          }


          @Override
          void failure(Callback.Result result, Throwable error, String errorMessage) {
            thisActivity.getIntent().putExtra("messaggioNumeroSbagliato", thisActivity.getString(R.string.problemi_di_connessione));
            thisActivity.setResult(102, thisActivity.getIntent());
            Storage.getOrCreate(thisActivity).saveStep(Storage.STEP_DEFAULT);
            thisActivity.finish();
          }
        }, this);
        Storage.getOrCreate(this).saveStep(Storage.STEP_NUM_SENT);
        currentStep = Storage.STEP_NUM_SENT;

      } else if (resultCode == RESULT_CANCELED) {
        // Cancelling resets the step and sets RESULT_CANCELED but does not finish, so the user
        // stays on the input screen to edit the number.
        Storage.getOrCreate(this).saveStep(Storage.STEP_DEFAULT);
        currentStep = Storage.STEP_DEFAULT;
        setResult(RESULT_CANCELED);
      }
      break;
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved instance state takes precedence. On a fresh start the step and number come from
    // Storage, so progress from an earlier run is picked up.
    if (savedInstanceState != null) {
      currentStep = savedInstanceState.getInt("STEP_CORRENTE");
      unconfirmedNumber = savedInstanceState.getString("NUMERO_NON_CONFERMATO");
    } else {
      currentStep = Storage.getOrCreate(this).getStep();
      unconfirmedNumber = Storage.getInstance().getFullNumber(null);
    }

    setContentView(R.layout.richiestanumero);

    ((TextView) findViewById(R.id.messaggio)).setText(Html.fromHtml(getString(R.string.richiesta_numero)));

    Intent intent = this.getIntent();
    if (intent.hasExtra("numeroSbagliato")) {
      ((EditText) findViewById(R.id.inputTelefono)).setText(intent.getStringExtra("numeroSbagliato"));
    } else if (intent.hasExtra("numerodefault")) {
      ((EditText) findViewById(R.id.inputTelefono)).setText(intent.getStringExtra("numerodefault"));
    }

    //if there is already a previous message, show it in a popup
    if (intent.hasExtra("messaggioNumeroSbagliato") && intent.getStringExtra("messaggioNumeroSbagliato").length() > 0) {
      startActivity(getDynamicPopup(-1, intent.getStringExtra("messaggioNumeroSbagliato"), R.string.bottone_popup));
    }

    this.addPopup("popup_numero_non_valido", -1, R.string.numero_non_valido, R.string.bottone_popup);
    this.addPopup("popup_interrogativo", R.string.titolo_testo_popup_numero, R.string.testo_popup_numero, R.string.bottone_popup);
  }

  @Override
  protected void onResume() {
    super.onResume();

    /* Se Storage non era stato instanziato precedentemente con un'activity in sospeso, si utilizza
     * l'activity corrente. */
    if (Storage.getInstance() != null && !Storage.getInstance().hasActivity()) {
      Storage.getOrCreate(this);
    }

    resumePendingStep();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The step is also written to Storage, so it survives even when no instance bundle is
    // restored.
    outState.putInt("STEP_CORRENTE", currentStep);
    Storage.getOrCreate(this).saveStep(currentStep);
    outState.putString("NUMERO_NON_CONFERMATO", unconfirmedNumber);
  }
}
