/*
 * Holds the app-wide constants: backend, archive and tracking addresses and tokens, asset font
 * paths, menu URI keys, content-type tags, tool URIs, group and object type tags, and a logger
 * gated by a debug flag. FragmentDocument compares the URI and content-type strings with equals()
 * against document fields, so their exact spelling decides which loading path runs.
 */
package com.vallezo.tcsmedics.data;

import android.util.Log;

public class Consts {
    /**
     * Compile-time constant read by both log overloads; while it is false nothing is ever written
     * to logcat.
     */
    public static final boolean DEBUG_MODE = false;

    // GLOBAL DATAS
    public static final String DEFAULT_TYPE_MED = "Dr."; // Used for doctor or pharma
    public static final String JOB_ID_PATIENT = "7";
    public static final String JOB_ID_OTHER = "8";
    public static final String DEFAULT_STATUT_ID = "2";

    public static final String BIBLIO_TITLE = "Ma Bibliothèque";

    /**
     * Unlike the final constants around them, these five are mutable statics, so any code can
     * reassign them at runtime.
     */
    public static String BASE_URL = "https://www.app.example/api6/";
    public static String ZIP_URL = "https://ios.app.example/datas/resources/api/compressed/archive-v3.zip";
    public static String TOKEN_WS = "YOUR_WS_TOKEN";
    public static String TOKEN_TRACKING = "YOUR_TRACKING_TOKEN";
    public static String TRACKING_URL = "https://trackpanel.tracker.example/api/bulk";

    public static final String FONT_PATH = "fonts/arial.ttf";
    public static final String FONT_PATH_BOLD = "fonts/arial_bold.ttf";

    // NAV MENU URIS
    public static final String URI_GROUPS = "groups";
    public static final String URI_PAGES = "pages";
    public static final String URI_RADIO = "radiotherapie";
    public static final String URI_SOINS = "symptomes";
    public static final String URI_TOOLS = "tools";
    public static final String URI_INFOS_PATIENT = "infocancer";
    public static final String URI_CANCER = "cancer";

    // OTHERS MENU URI
    public static final String URI_MEDS = "medicaments";
    public static final String URI_BIBLIO = "mylibrary";

    // CONTENT TYPES
    public static final String DOC_CONTENT_TYPE_HTML = "html";
    public static final String DOC_CONTENT_TYPE_PDF = "pdf";

    //TOOLS UIR
    public static final String TOOL_URI_GLASGOW             = "natif_score-glasgow";
    public static final String TOOL_URI_CLAIRANCE           = "natif_calcul-clairance-creatinine";
    public static final String TOOL_URI_TAB                 = "natif_tableau-equianalgesie-morphinique";


    public static final String  GROUPE_TYPE_GROUPES = "group";
    public static final String  GROUPE_TYPE_PAGE = "page";
    public static final String  OBJECT_TYPE_DOC = "doc";
    public static final String  OBJECT_TYPE_FOLDER = "folder";



    public static int REQUEST_CODE_FINISH = 1000;

    /**
     * Convenience overload that always uses the tag "TESTS".
     */
    public static void log(String text){
        log("TESTS", text);
    }

    /**
     * Logs at error level so the line stands out in logcat, and only when DEBUG_MODE is true.
     */
    public static void log(String tag, String text){
        if (DEBUG_MODE){
            Log.e(tag, text);
        }
    }

    /**
     * Contains br and anchor markup, so it has to be shown through an HTML-capable view rather
     * than as plain text.
     */
    public static final String MEDICS_TEXT_PHOTO_SUB = "VOTRE COMPTE N'A PAS ENCORE ÉTÉ ACTIVÉ.<br/><br/>Pour finaliser l'activation de votre compte, nous devons vérifier votre statut de médecin ou étudiant en médecine. Pour celà :<br/>- vérifiez que les données fournies sont correctes<br/>- téléchargez la photo d'un document prouvant votre statut : carte professionnelle, en tête d'ordonnance, certificat de scolarité...<br/><br/>Votre compte sera activé dans les meilleurs délais par nos équipes.<br/>Pour toute question : <a href=\\\"mailto:support@app.example\\\">support@app.example</a>";
}
