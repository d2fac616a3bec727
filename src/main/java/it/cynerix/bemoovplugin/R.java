package it.cynerix.bemoovplugin;

public final class R {

    public static final class drawable {
        public static final int acquisto_paga_bemoov = 2130837504;
        public static final int acquisto_testata = 2130837505;
        public static final int background = 2130837507;
        public static final int bottone_chiudi = 2130837508;
        public static final int bottone_indietro = 2130837509;
        public static final int bottone_iscriviti = 2130837510;
        public static final int bottone_nuovo_otp = 2130837511;
        public static final int bottone_nuovo_otp_grigio = 2130837512;
        public static final int bottone_prosegui = 2130837513;
        public static final int bottone_prosegui_01 = 2130837514;
        public static final int box_codice_otp_cvv = 2130837515;
        public static final int box_otp = 2130837516;
        public static final int box_telefono = 2130837517;
        public static final int icona_esclamativo = 2130837558;
        public static final int icona_lucchetto = 2130837559;
        public static final int icona_opzioni = 2130837560;
        public static final int icona_v = 2130837561;
        public static final int interrogativo = 2130837562;
        public static final int interrogativo_scuro = 2130837563;
        public static final int logo = 2130837565;
        public static final int logo_bemoov_iscrizione = 2130837566;
        public static final int striscia_loghi = 2130837570;
        public static final int striscia_otp_cvv = 2130837571;
        public static final int top_bar = 2130837573;

        public drawable() {
        }
    }

    public static final class layout {
        public static final int bemoovdialog = 2130968579;
        public static final int check_user = 2130968582;
        public static final int conferma_registrazione = 2130968586;
        public static final int loading_view = 2130968593;
        public static final int richiestacv2 = 2130968595;
        public static final int richiestanumero = 2130968596;
        public static final int richiestaotp = 2130968597;

        public layout() {
        }
    }

    public static final class id {
        public static final int banda_cv2 = 2131492952;
        public static final int bemoovDialogText = 2131492887;
        public static final int bemoovDialogTitle = 2131492886;
        public static final int dialog_annulla = 2131492889;
        public static final int dialog_conferma = 2131492891;
        public static final int grid1 = 2131492909;
        public static final int imageView = 2131492910;
        public static final int info_codice_sms = 2131492957;
        public static final int inputCV2 = 2131492954;
        public static final int inputOTP = 2131492958;
        public static final int inputTelefono = 2131492961;
        public static final int logo_esterno = 2131492949;
        public static final int menu_cv2 = 2131492948;
        public static final int messaggio = 2131492959;
        public static final int messaggioOtp = 2131492963;
        public static final int messaggio_check_user = 2131492911;
        public static final int noBemoovDialog = 2131492888;
        public static final int otp_cv2 = 2131492955;
        public static final int prezzo_totale = 2131492951;
        public static final int s_codice_di_sicurezza = 2131492953;
        public static final int s_codice_di_verifica = 2131492956;
        public static final int siBemoovDialog = 2131492890;
        public static final int testoAcquisto = 2131492950;
        public static final int complimenti = 2131492925;
        public static final int confermaTesto = 2131492926;
        public static final int iscrivitiLink = 2131492912;
        public static final int progressBar = 2131492940;
        public static final int rinvia = 2131492964;
        public static final int textView = 2131492924;
        public static final int textView2 = 2131492960;
        public static final int textView3 = 2131492962;

        public id() {
        }
    }

    public static final class string {
        public static final int accesso_tm = 2131165382;
        public static final int annulla = 2131165383;
        public static final int annulla_pagamento = 2131165384;
        public static final int attenzione = 2131165385;
        public static final int bemoov = 2131165386;
        public static final int bottone_popup = 2131165387;
        public static final int check_user_ok = 2131165388;
        public static final int check_user_ok_titolo = 2131165389;
        public static final int codice_di_sicurezza = 2131165390;
        public static final int complimenti = 2131165391;
        public static final int conferma = 2131165392;
        public static final int conferma_acquisto = 2131165393;
        public static final int conferma_acquisto_mess = 2131165394;
        public static final int conferma_numero = 2131165395;
        public static final int conferma_numero_ac = 2131165396;
        public static final int conferma_numero_titolo = 2131165397;
        public static final int conferma_titolo = 2131165398;
        public static final int cv2_mancante = 2131165399;
        public static final int cv2_mancante_mess = 2131165400;
        public static final int cv2_titolo = 2131165401;
        public static final int errore_codice_sms = 2131165402;
        public static final int errore_codice_sms_titolo = 2131165403;
        public static final int errore_titolo = 2131165404;
        public static final int esito_pagamento = 2131165405;
        public static final int indietro = 2131165406;
        public static final int info_cv2 = 2131165407;
        public static final int info_cv2_titolo = 2131165408;
        public static final int inserire_otp = 2131165409;
        public static final int inserire_otp_titolo = 2131165410;
        public static final int inviato_nuovo = 2131165411;
        public static final int iscriviti = 2131165412;
        public static final int loading_text = 2131165413;
        public static final int negazione_tm = 2131165414;
        public static final int no = 2131165415;
        public static final int non_hai_ricevuto = 2131165416;
        public static final int numero_non_valido = 2131165417;
        public static final int paga_con_bemoov = 2131165418;
        public static final int popup_reset = 2131165419;
        public static final int popup_reset_avvenuto = 2131165420;
        public static final int popup_reset_titolo = 2131165421;
        public static final int prefisso = 2131165422;
        public static final int problemi_di_connessione = 2131165423;
        public static final int prosegui = 2131165424;
        public static final int prosegui_senza = 2131165425;
        public static final int reset = 2131165426;
        public static final int richiesta_numero = 2131165427;
        public static final int riepilogo_aquisto = 2131165428;
        public static final int sessione_scaduta_messaggio = 2131165429;
        public static final int sessione_scaduta_titolo = 2131165430;
        public static final int si = 2131165431;
        public static final int sottotitolo_ins_numero = 2131165432;
        public static final int testo_iscrizione = 2131165433;
        public static final int testo_popup_numero = 2131165434;
        public static final int testo_popup_otp_vuoto = 2131165435;
        public static final int titolo_conferma_numero = 2131165436;
        public static final int titolo_ins_numero = 2131165437;
        public static final int titolo_testo_popup_numero = 2131165438;
        public static final int total = 2131165439;

        public string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int BemoovPluginTheme = 2131230730;

        public style() {
        }
    }
}
