package it.cynerix.bemoovplugin;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che viene chiamata in seguito ad una richiesta alla API BeMoov
 * 
 */
abstract class Callback<T> implements Serializable {
		 /**
		  * Shows the message in a popup, then reports failure with no result and no exception.
		  */
		 void showError(BaseActivity activity,String msg) {
			activity.startActivity(activity.getDynamicPopup(R.string.errore_titolo, msg, R.string.bottone_popup));
			failure(null, null, msg);
		}
	 abstract void success(T success);
	 abstract void failure(T success,Throwable error,String msg);

	static class Result extends JSONObject implements Serializable {

		 Result() {
			try {
				// Here "result" is a string, not an object, so getContent finds nothing and every code
				// check answers false.
				accumulate("result", "Errore.");
			} catch (JSONException ex) {
			}
		}

		 Result(String result) throws JSONException {
			super(result);
		}

		/**
		 * Looks under "result", then "response". If neither holds an object, it returns an empty
		 * object, so callers' getInt throws and they answer false.
		 */
		private JSONObject getContent() {
			try {
				if (has("result")) {
					return getJSONObject("result");
				} else if (has("response")) {
					return getJSONObject("response");
				}
			} catch (JSONException ex) {
				Log.e("it.cynerix.bemoov", "Connection.Result.getContent", ex);
				return new JSONObject();
			}
			Log.e("it.cynerix.bemoov", "Connection.Result.getContent. Nessun contenuto trovato");
			return new JSONObject();
		}

		/**
		 * Unparsable input gives an empty map instead of an exception.
		 */
		public static Map toMap(String json) {
			Result result;
			try {
				result = new Result(json);
			} catch (JSONException ex) {
				return new HashMap();
			} catch (Exception ex) {
				return new HashMap();
			}
			return result.toHashMap();
		}
		/**
		 * Vero se il codice di risposta è 0
		 */
		 boolean isSuccess() {
			try {
				JSONObject content = getContent();
				return content.getInt("code")==0;
			} catch (JSONException ex) {
				return false;
			}		
		}

		/**
		 * Vero se il codice di risposta non è né 0, né 1, né 1000
		 */
		 boolean isError() {
			try {
				JSONObject content = getContent();
				int code = content.getInt("code");
				// Codes 1 and 1000 are neither success nor error. A missing code also gives false.
				return !(code==0 || code==1 || code==1000);
			} catch (JSONException ex) {
				return false;
			}		
		}

		/**
		 * restituisce l'url al quale collegarsi per iscriversi all'app
		 * (solo se il codice di risposta è 1, altrimenti null)
		 */
		 String getUrl() {

			try {
				JSONObject content = getContent();
				if(content.getInt("code")==1)
					return content.getString("url");
			} catch (JSONException ex) {
			}
			return null;
		}

		/**
		 * Restituisce il messaggio di errore che il server mi ha restituito.
		 * Potrebbe anche essere un messaggio generico di default
		 */
		 String getMessage() {
			try {
				JSONObject content = getContent();
				if(content.has("message"))
					return content.getString("message");
				else if(content.has("desc"))
					return content.getString("desc");
				else 
					return "Qualcosa è andato storto. Riprovare.";
			} catch (Exception ex) {
				// An empty string comes only from an exception while reading. A missing field gives
				// the default message.
				return "";
			}
		}

		/**
		 * Vero se il codice di risposta è 0
		 */
		 boolean isOk() {
			try {
				JSONObject content = getContent();
				return content.getInt("code")==0;

			} catch (JSONException ex) {
				return false;
			}
		}

		/**
		 * Controlla se la risposta è positiva e contiene alias e criptoKey
		 */
		 boolean hasCredentials() {
			try {
				JSONObject content = getContent();
				return (content.getInt("code")==0 && content.has("alias") && content.has("criptoKey"));
			} catch (JSONException ex) {
				return false;
			}
		}

		 /**
		  * Copies only the content object's top-level keys. On the first unreadable value it stops and
		  * keeps the entries copied so far.
		  */
		 HashMap toHashMap() {
			HashMap ret = new HashMap();
			try {
				JSONObject content = getContent();
				Iterator<String> keys = content.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					ret.put(k, content.getString(k));
				}
			} catch (JSONException ex) {
				Log.e("it.cynerix.bemoov", "Connection.Result.toMap", ex);
			}
			return ret;
		}
	
		 boolean isReturnToMerchant() {
			boolean ret = false;
			try {
				JSONObject content = getContent();
				// A missing key leaves the answer false.
				ret = (Boolean)content.get("returnToMerchant");
			} catch (JSONException ex) {
			}
			return ret;
		}
	
		/**
		 * Any exception while serialising gives an empty string.
		 */
		@Override
		public String toString() {
			String ret = "";
			try {
				ret = super.toString();
			} catch (Exception e) {
			}
			return ret;
		}
	}
}
