/*
 * Shows a full-screen confirm/cancel dialog whose title, message and button labels come from
 * intent extras, mostly string resource ids rendered as HTML. A static set of dialog ids stops a
 * second dialog with an id already on screen: it finishes at once with RESULT_CANCELED. Hiding
 * either button widens the other. A click on either button sets the result and finishes, and
 * onDestroy releases the id.
 */
package it.cynerix.bemoovplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * Dialog driven by intent extras. Confirm sets RESULT_OK and cancel or a duplicate sets
 * RESULT_CANCELED.
 */
public class DialogActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Static, so it spans every DialogActivity in the process. HashSet accepts null, so two
	 * dialogs without an idDialog extra also block each other.
	 */
	private static Set<String> activeDialogIds = new HashSet<>();
	/** True only for the dialog that holds its id in activeDialogIds; a rejected duplicate does not. */
	private boolean holdsDialogId;
	
	private String getDialogId() {
		Intent i = getIntent();
		return i.getStringExtra("idDialog");
	}

	/**
	 * The title shows only when titolo_mostra is not false and idTitolo is present. Otherwise GONE
	 * removes it from the layout.
	 */
	private DialogActivity setupTitle() {
		Intent i = getIntent();
		TextView viewTitolo = (TextView) findViewById(R.id.bemoovDialogTitle);
		if ((i.getBooleanExtra("titolo_mostra", true)) && (i.hasExtra("idTitolo"))) {
			viewTitolo.setText(Html.fromHtml(this.getString(i.getIntExtra("idTitolo", 0))));
		} else {
			viewTitolo.setVisibility(View.GONE);
		}
		return this;
	}

	/**
	 * A resource id in messaggio takes precedence over the literal HTML in messaggio_non_id.
	 */
	private DialogActivity setupMessage() {
		Intent i = getIntent();
		TextView viewMessaggio = (TextView) findViewById(R.id.bemoovDialogText);
		if (i.hasExtra("messaggio")) {
			viewMessaggio.setText(Html.fromHtml(this.getString(i.getIntExtra("messaggio", 0))));
		} else if (i.hasExtra("messaggio_non_id")) {
			viewMessaggio.setText(Html.fromHtml(i.getStringExtra("messaggio_non_id")));
		} else {
			throw new IllegalArgumentException("Testo non passato");
		}
		return this;
	}

	private DialogActivity setupCancelButton() {
		Intent i = getIntent();
		LinearLayout noLayout = (LinearLayout) findViewById(R.id.noBemoovDialog);
		if ((i.getBooleanExtra("annulla_mostra", true)) && (i.hasExtra("annulla_testo"))) {
			Spanned labelAnnulla = Html.fromHtml(this.getString(i.getIntExtra("annulla_testo", 0)));
			TextView viewNo = (TextView) findViewById(R.id.dialog_annulla);
			viewNo.setText(labelAnnulla);
			noLayout.setOnClickListener(this);
		} else {
			noLayout.setVisibility(View.GONE);
			LinearLayout bemoovLayout = (LinearLayout) findViewById(R.id.siBemoovDialog);
			// Zero width with weight 1 lets the confirm button fill the row once cancel is gone.
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1.0F);
			bemoovLayout.setLayoutParams(params);
		}
		return this;
	}

	private DialogActivity setupConfirmButton() {
		Intent i = getIntent();
		LinearLayout layoutBtnSi = (LinearLayout) findViewById(R.id.siBemoovDialog);
		if ((i.getBooleanExtra("conferma_mostra", true)) && (i.hasExtra("conferma_testo"))) {
			Spanned labelConferma = Html.fromHtml(this.getString(i.getIntExtra("conferma_testo", 0)));
			TextView viewSi = (TextView) findViewById(R.id.dialog_conferma);
			viewSi.setText(labelConferma);
			layoutBtnSi.setOnClickListener(this);
		} else {
			layoutBtnSi.setVisibility(View.GONE);
			LinearLayout layoutBtnNo = (LinearLayout) findViewById(R.id.noBemoovDialog);
			TableLayout.LayoutParams params = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1.0F);
			layoutBtnNo.setLayoutParams(params);
		}
		return this;
	}

	@Override
	public void onClick(final View v) {
		// Only the two button layouts register this listener, and only when their labels are
		// shown.
		if (v.getId() == R.id.siBemoovDialog) {
			setResult(RESULT_OK);
		} else if (v.getId() == R.id.noBemoovDialog) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String idDialog = getDialogId();
		// a dialog with the same id is already shown
		if ((activeDialogIds != null) && (activeDialogIds.contains(idDialog))) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			activeDialogIds.add(idDialog);
			holdsDialogId = true;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 	
					WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			setContentView(R.layout.bemoovdialog);
			// Must run after setContentView so that findViewById finds the dialog views.
			// setupMessage runs first, so a missing text throws before any button is wired.
			this.setupMessage().setupCancelButton().setupConfirmButton().setupTitle();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the dialog that added the id removes it, so a rejected duplicate cannot free the id
		// held by the visible dialog.
		if (holdsDialogId)
			activeDialogIds.remove(getDialogId());
	}

}
