/*
 * Base activity for the plugin's screens. On creation it registers itself with BemoovPlugin as the
 * current activity. It builds intents for DialogActivity from popup descriptions. Named popups and
 * confirmations are kept in two maps created in onCreate, so the add and get methods work only
 * after super.onCreate has run, and a get for an unknown name returns null.
 */
package it.cynerix.bemoovplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

public class BaseActivity extends Activity {

	/**
	 * Popup with an extra cancel button label, passed to DialogActivity as "annulla_testo".
	 */
	class Conferma extends Popup {
		final int idBottoneAnnulla;

		Conferma(String id, int titolo, int testo, int bottoneConferma, int idBottoneAnnulla) {
            super(id, titolo, testo, bottoneConferma);
			this.idBottoneAnnulla = idBottoneAnnulla;
		}

		Conferma(String id, int titolo, String testo, int bottoneConferma, int idBottoneAnnulla) {
            super(id, titolo, testo, bottoneConferma);
			this.idBottoneAnnulla = idBottoneAnnulla;
		}

		int getIdBottoneAnnulla() {
			return this.idBottoneAnnulla;
		}

        @Override
		Intent buildIntent(Context context) {
			// The parent returns its cached intent, so the cancel label is put on that same object
			// on every call.
			Intent intent = super.buildIntent(context);
			intent.putExtra("annulla_testo", this.getIdBottoneAnnulla());
			return intent;
		}
	}

	/**
	 * Description of a dialog whose message is either a string resource id or literal text;
	 * literal text is used whenever it is not null.
	 */
	class Popup {
		/**
		 * First intent built, returned unchanged by later buildIntent calls even when a different
		 * context is passed.
		 */
		Intent cachedIntent;
		final String popupId;
		final int titleId;
		int messageId;
		final int confirmButtonId;
		String message;

        Popup(String id, int idTitolo, int idTesto,
				int idBottoneConferma) {
			popupId = id;
			titleId = idTitolo;
			messageId = idTesto;
			confirmButtonId = idBottoneConferma;
		}

		Popup(String id, int idTitolo, String messaggio, int idBottoneConferma) {
			popupId = id;
			titleId = idTitolo;
			message = messaggio;
			confirmButtonId = idBottoneConferma;
		}

		Intent buildIntent(Context context) {
			if (cachedIntent == null) {
				Intent intent = new Intent(context, DialogActivity.class);
				intent.putExtra("idDialog", this.getPopupId());
				// A negative title id hides the title instead of passing an id.
				if (this.getTitleId() < 0) {
					intent.putExtra("titolo_mostra", false);
				} else {
					intent.putExtra("idTitolo", this.getTitleId());
				}
				if (message == null) {
					intent.putExtra("messaggio", this.getMessageId());
				} else {
					intent.putExtra("messaggio_non_id", this.getMessage());
				}
				intent.putExtra("conferma_testo", this.getConfirmButtonId());
				cachedIntent = intent;
			}
			return cachedIntent;
		}

		String getPopupId() {
			return popupId;
		}

		int getTitleId() {
			return titleId;
		}

		int getMessageId() {
			return messageId;
		}

		int getConfirmButtonId() {
			return confirmButtonId;
		}

		String getMessage() {
			return message;
		}
	}

	/**
	 * Keyed by name; adding the same name twice replaces the earlier entry.
	 */
	private HashMap<String, Popup> popups;
	private HashMap<String, Conferma> conferme;

	public void addConferma(String name, int idTitolo, int idTesto, int idBottoneConferma, int idBottoneAnnulla) {
        Conferma conferma = new Conferma(name, idTitolo, idTesto,
				idBottoneConferma, idBottoneAnnulla);
        conferme.put(name, conferma);
	}

	public void addConferma(String name, int idTitolo, String testo, int idBottoneConferma, int idBottoneAnnulla) {
        Conferma conferma = new Conferma(name, idTitolo, testo,
				idBottoneConferma, idBottoneAnnulla);
        conferme.put(name, conferma);
	}

	public void addPopup(String name, int idTitolo, int idTesto, int idBottone) {
        Popup popup = new Popup(name, idTitolo, idTesto, idBottone);
        popups.put(name, popup);
	}

	public Intent getConferma(String name) {
		Intent intent;
		if (!conferme.containsKey(name)) {
			intent = null;
		} else {
            intent = conferme.get(name).buildIntent(this);
		}
		return intent;
	}

	public Intent getDynamicPopup(int idTitolo, String testo, int idBottone) {
        // Built anew on each call and never stored; the id is "DYN_" plus the title id, for
        // example "DYN_7" for a title id of 7.
        return new Popup("DYN_"+idTitolo, idTitolo, testo, idBottone).buildIntent(this);
	}

	public Intent getPopup(String name) {
		Intent intent;
		if (!popups.containsKey(name)) {
			intent = null;
		} else {
            intent = popups.get(name).buildIntent(this);
		}
		return intent;
	}

	/**
	 * Handler for a back control: it ends as cancelled and hands the launching intent back as
	 * data.
	 */
	public void indietro(View view) {
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        popups = new HashMap<>();
        conferme = new HashMap<>();
		// Each new plugin screen becomes BemoovPlugin's current activity, which is the context for
		// the intents the plugin builds later.
		BemoovPlugin.setActivity(this);
	}

	public void popup(View view) {
		// Needs a popup registered with addPopup as "popup_interrogativo" beforehand; otherwise
		// getPopup returns null.
		startActivity(this.getPopup("popup_interrogativo"));
	}
}
