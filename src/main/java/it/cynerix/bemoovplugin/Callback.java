package it.cynerix.bemoovplugin;

import java.io.Serializable;

/**
 * Classe che viene chiamata in seguito ad una richiesta alla API BeMoov
 * 
 */
abstract class Callback implements Serializable {
		 /**
		  * Shows the message in a popup, then reports failure with no result and no exception.
		  */
		 void showError(BaseActivity activity,String msg) {
			activity.startActivity(activity.getDynamicPopup(R.string.errore_titolo, msg, R.string.bottone_popup));
			failure(null, null, msg);
		}
	 abstract void success(Object success);
	 abstract void failure(Object success,Throwable error,String msg);
}
