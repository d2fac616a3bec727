/*
 * Shows the registration-confirmed screen and, when the user continues, finishes with RESULT_OK,
 * returning its own launching intent.
 */
package it.cynerix.bemoovplugin;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class VerificaCompletataActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.conferma_registrazione);

    TextView confermaText = (TextView) findViewById(R.id.confermaTesto); 
    // "(+39)" replaces the default "+39" prefix, giving for example "(+39)3331234567".
    String confirmedPhoneNumber = Storage.getOrCreate(this).getFullNumber("(+39)");
    confermaText.setText(Html.fromHtml(getString(R.string.conferma_numero_ac, confirmedPhoneNumber)));
  }

  public void prosegui(View v) {
    setResult(RESULT_OK, getIntent());
    finish();
  }
}
