/*
 * Keeps the plugin's settings (alias, key, merchant and transaction codes, pending phone number,
 * registration step) as name/value rows in a local SQLite table, accessed through the nested
 * BemoovData class. getOrCreate makes the single instance on its first call and binds it to the
 * given Activity each time. BemoovData is created lazily from that Activity on first property
 * access. All accessors read and write version "1" rows, and each read or write opens the database
 * and closes the helper before returning.
 */
package it.cynerix.bemoovplugin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Map;

final class Storage {
  private static final String TAG = "it.cynerix.bemoov";
  /** Nome dei parametri nel database locale */
  protected static abstract class PROPERTIES {
    protected static final String ALIAS_NUM = "ALIAS_NUM";
    protected static final String COD_MERCHANT = "COD_MERCHANT";
    protected static final String CPH_KEY_2 = "CPH_KEY_2";
    protected static final String COD_MERCHTRANSAZIONETURA = "COD_MERCHTRANSAZIONETURA";
    protected static final String INTERNAL_STEP = "INTERNAL_STEP";
    protected static final String NUMERO_NON_CONFERMATO = "NUMERO_NON_CONFERMATO";
  }

  /** Codici restituiti dal server */
  protected static abstract class RESPONSE_CONST {
    /**
     * Keys that saveSettings reads from the server result map.
     */
    protected static final String ALIAS = "alias";
    protected static final String CRIPTO_KEY = "criptoKey";
  }

  /* Costanti per il salvataggio degli step */
  protected static final int STEP_DEFAULT = 0;
  /**
   * Steps are saved as decimal strings, for example STEP_NUM_SENT as "2", and parsed back by
   * getStep.
   */
  protected static final int STEP_NUM_INPUTTED = 1;
  protected static final int STEP_NUM_SENT = 2;
    
  /**
   * Null until the first getOrCreate; getInstance never creates it.
   */
  private static Storage instance;


  /** Restituisce il riferimento all'istanza corrente.
   * Se non è ancora stata creata, viene restituito null.
   */
  protected static Storage getInstance() {
    return instance;
  }


  /** Ottiene il riferimento all'istanza corrente, creandolo se non esiste già.
   * @return Riferimento alla classe Storage corrente
   */
  protected static Storage getOrCreate(Activity activity) {
    if (instance == null) {
      instance = new Storage();
    }
    // The activity is replaced on every call, so the most recently bound activity is the one held;
    // this file never clears it.
    instance.activity = activity;

    return instance;
  }

  /**
   * Built once from whichever activity is bound at the first property access; later rebinding does
   * not change its context.
   */
  private BemoovData data;
  private Activity activity;

  private Storage() {
  }

  private BemoovData getData() {
    if (data == null) {
      data = new BemoovData(activity);
    }
    return data;
  }
  

  protected void saveStep(int theStep) {
    setInternalStep("" + theStep);
  }

  protected void setAlias(String theAlias) {
    getData().writeProp(Storage.PROPERTIES.ALIAS_NUM, theAlias);
  }

  /**
   * Only keys present in the map are written, and a missing key keeps the stored value. A value
   * that is not a String throws ClassCastException, and a present key with a null value makes
   * writeProp throw.
   */
  protected void saveSettings(Map<String, Object> resultHashMap) {
    // save alias if exists
    if (resultHashMap.containsKey(Storage.RESPONSE_CONST.ALIAS)) {
      setAlias((String)resultHashMap.get(Storage.RESPONSE_CONST.ALIAS));
    } 

    // save criptokey if exists
    if (resultHashMap.containsKey(Storage.RESPONSE_CONST.CRIPTO_KEY)) {
      setCriptoKey((String)resultHashMap.get(Storage.RESPONSE_CONST.CRIPTO_KEY));
    }
  }
  
  protected void deleteProps(String nomiProps[]) {
    getData().deleteProps(nomiProps);
  }

  protected void setTransactionCode(String transactionCode) {
    getData().writeProp(Storage.PROPERTIES.COD_MERCHTRANSAZIONETURA, transactionCode);
  }

  protected boolean hasActivity() {
    return activity != null;
  }

  protected String getAlias() {
    return getData().getProp(Storage.PROPERTIES.ALIAS_NUM);
  }

  protected void setMerchantCode(String merchantCode) {
    getData().writeProp(Storage.PROPERTIES.COD_MERCHANT, merchantCode);
  }

  protected String getTransactionCode() {
    return getData().getProp(Storage.PROPERTIES.COD_MERCHTRANSAZIONETURA);
  }

  protected void setCriptoKey(String key) {
    getData().writeProp(Storage.PROPERTIES.CPH_KEY_2, key);
  }

  protected String getMerchantCode() {
    return getData().getProp(Storage.PROPERTIES.COD_MERCHANT);
  }
    
  protected void setInternalStep(String theStep) {
    getData().writeProp(Storage.PROPERTIES.INTERNAL_STEP, theStep);
  }

  protected String getCriptoKey() {
    return getData().getProp(Storage.PROPERTIES.CPH_KEY_2);
  }

  protected void setPendingNumber(String pendingNumber) {
    getData().writeProp(Storage.PROPERTIES.NUMERO_NON_CONFERMATO, pendingNumber);
  }

  protected String getInternalStep() {
    assert getData() != null;
    return getData().getProp(Storage.PROPERTIES.INTERNAL_STEP);
  }

  /**
   * A null code defaults to "+39": pending "3331234567" gives "+393331234567", while "(+39)" gives
   * "(+39)3331234567". With no pending number stored, the result ends in the text "null".
   */
  protected String getFullNumber(String countryCode) {
    if (countryCode == null) {
      countryCode = "+39";
    }

    return countryCode + getPendingNumber();
  }

  protected String getPendingNumber() {
    return getData().getProp(Storage.PROPERTIES.NUMERO_NON_CONFERMATO);
  }


  protected int getStep() {
    String theStep = getInternalStep();
    // A missing step counts as STEP_DEFAULT. A non-numeric value throws NumberFormatException.
    return theStep == null ? STEP_DEFAULT : Integer.parseInt(theStep);
  }

  static class BemoovData {
    /**
     * The database field is reassigned by every operation and is not kept open between calls.
     */
    private final StorageOpenHelper openHelper;
    private SQLiteDatabase database;


    protected static abstract class PropertyTable implements BaseColumns {
      public static final String TABLE_NAME = "BEMOOV_PROPERTIES";
      public static final String COL_NOME_PROP = "NOME";
      public static final String COL_VALORE_PROP = "VALORE";
      public static final String COL_VERSIONE = "VERSIONE";
      public static final String COL_DATAMOD = "DATAMOD";
            
    }


    public BemoovData(Context context) {
      openHelper = new StorageOpenHelper(context);
    }

    /**
     * Cancella da DB locale le proprietà indicate nell'array nomiProp
     * @param nomiProp nomi delle proprietà da cancellare
     */
    public void deleteProps(String nomiProp[]) {
      this.database = openHelper.getWritableDatabase();
      try {
        StringBuilder dynWhereClause = new StringBuilder();
        // Counting down from the array length appends "or" after every term except the last.
        for (int i=nomiProp.length;i>0;){
          dynWhereClause.append(" ");
          dynWhereClause.append(PropertyTable.COL_NOME_PROP).append("= ?");
          i=i-1;
          if (i != 0)
            dynWhereClause.append(" or");
        }                             
        String dClause = dynWhereClause.toString();
        this.database.delete(    
          PropertyTable.TABLE_NAME,
          dClause,                
          nomiProp);
      } finally {
        this.database.close();
      }
    }
        

    public String getProp(String nomeProp) {
      return getProp(nomeProp, "1");
    }


    /**
     * Returns null when no row matches the name and version. Since the table has no uniqueness
     * constraint, more than one matching row throws RuntimeException. The cursor and helper are
     * closed in every case.
     */
    public String getProp(String nomeProp, String versioneProp) {
      Cursor cursor = null;
      String valoreProp = null;
      String columns[] = new String[] {PropertyTable.COL_VALORE_PROP};
      String whereArgs[] = new String[] {nomeProp, versioneProp};

      try {
        this.database = this.openHelper.getReadableDatabase();

        cursor = this.database.query(PropertyTable.TABLE_NAME, 
          columns,
          PropertyTable.COL_NOME_PROP + " = ? and " + 
          PropertyTable.COL_VERSIONE + " = ?",
          whereArgs,
          null,
          null,
          null);

        if (cursor.moveToFirst()) {
          if (cursor.getCount() > 1) {
            throw new RuntimeException("Errore interno in BemoovPlugin. " +
            "Errore nel recupero della variabile " + 
            nomeProp + ", Versione: " + versioneProp);
          } else {
            int index = cursor.getColumnIndexOrThrow(PropertyTable.COL_VALORE_PROP);
            valoreProp = cursor.getString(index);
          }
        }
      } finally {
        if (cursor != null)
          cursor.close();
        this.openHelper.close();
      }

      return valoreProp;
    }
    

    public void writeProp(String nomeProp, String valoreProp) {
      writeProp(nomeProp, valoreProp, "1");
    }


    /**
     * Updates the row when one exists for the name and version, otherwise inserts one; an insert
     * that returns a negative row id throws. DATAMOD is set to the current time in milliseconds.
     */
    public void writeProp(String nomeProp, String valoreProp, String versioneProp) {

      // Senza nome o valore la proprietà non può essere salvata in locale
      if (nomeProp == null || valoreProp == null) {
        Log.w(TAG, "Impossibile salvare in locale " + nomeProp);
        throw new RuntimeException("Impossibile salvare in locale la proprietà " + nomeProp);
      }

      try {
        // getProp closes the helper, so the writable database must be opened after this check.
        boolean propExists = (getProp(nomeProp, versioneProp) != null);
        this.database = this.openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PropertyTable.COL_NOME_PROP, nomeProp);
        values.put(PropertyTable.COL_VALORE_PROP, valoreProp);
        values.put(PropertyTable.COL_VERSIONE, versioneProp);
        values.put(PropertyTable.COL_DATAMOD, System.currentTimeMillis());
        long result;
      
        if (propExists) {
          String whereArgs[] = new String[] {nomeProp, versioneProp};
          result = this.database.update(PropertyTable.TABLE_NAME, values, 
          PropertyTable.COL_NOME_PROP + " = ? and " + PropertyTable.COL_VERSIONE + " = ?", 
          whereArgs);
        } else {
          result = this.database.insert(PropertyTable.TABLE_NAME, null, values);
          if (result < 0) {
            Log.w(TAG, "Impossibile salvare in locale " + nomeProp);
            throw new RuntimeException("Impossibile salvare in locale la proprietà " + nomeProp);
          }
        }      
      } finally {
        this.openHelper.close();
      }
    }

    
    /** Creazione del database se non esiste */
    private final class StorageOpenHelper extends SQLiteOpenHelper {

      /**
       * Database file name and schema version 1; onCreate runs when the database file is first
       * created.
       */
      public StorageOpenHelper(Context context) {
        super(context, "PLUGINBEMOOVDB.db", null, 1);
      }
        
      @Override
      public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so duplicate name/version rows are possible,
        // and getProp detects them. VERSIONE defaults to 1, matching the version the one-argument
        // accessors use.
        final String SQL_CREATE_TABLE = 
        "CREATE TABLE " + " IF NOT EXISTS " + PropertyTable.TABLE_NAME + 
        "(" + 
        PropertyTable.COL_NOME_PROP + " TEXT, " + 
        PropertyTable.COL_VALORE_PROP + " TEXT, " + 
        PropertyTable.COL_VERSIONE + " TEXT DEFAULT 1, " + 
        PropertyTable.COL_DATAMOD + " TEXT" + 
        ");";

        db.execSQL(SQL_CREATE_TABLE);
      }    


      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // NO OP
      }
    }
  }  
}
