package it.cynerix.bemoovplugin;

import android.os.Handler;
import android.widget.Toast;

class CheckUserActivity$1 extends Callback {
         final CheckUserActivity activity;

         CheckUserActivity$1(final CheckUserActivity outer) {
            activity = outer;

        }

        /**
         * Code 0 opens the confirmation (993). Codes other than 0, 1 and 1000 open the reset popup
         * (992). Otherwise it stores the signup URL, which is null unless the code is 1.
         */
        void handleResult(Callback.Result r) {
            if (r.isSuccess())
                //successo
                activity.startActivityForResult(activity.getPopup("CONFERMA_CHECKUSER"), 993);
            else if (r.isError())
                //reset
                activity.startActivityForResult(activity.getDynamicPopup(R.string.popup_reset_titolo, r.getMessage(), R.string.bottone_popup), 992);
            else
                activity.setUrl(r.getUrl());
        }

        void handleConnectionError(Callback.Result r, Throwable error, String msg) {
            Toast.makeText(activity.activity, "Errore di connessione. Nuovo tentativo tra 5 secondi.", Toast.LENGTH_LONG).show();
            // Kept on the activity so onStop can cancel the 5-second retry.
            activity.handler = new Handler();
            activity.handler.postDelayed(new CheckUserActivity$1$1(this), 5 * 1000);
        }

        @Override
        void failure(Object s, Throwable error, String msg) {
            // Every failure schedules a retry, including a showError call with a null result.
            handleConnectionError((Callback.Result) s, error, msg);
        }

        @Override
        void success(Object s) {
            handleResult((Callback.Result) s);
        }

    }
