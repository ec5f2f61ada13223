/*
 * Defines the app identifier, the medics flag and the side-menu entries.
 */
package com.vallezo.tcsmedics.data;

import com.vallezo.tcsmedics.R;

public class Environnement {
    public static final String APP_ID = "YOUR_APP_ID";

    public static final boolean IS_MEDICS = false;

    // MENU ITEMS TO SHOW
    public static String[] MENU_LIST_TITLES = {"Accueil","Ma Bibliothèque", "Personnaliser le menu", "Télécharger la base", "Mes informations", "Consulter les CGU", "Déconnexion", "Tutoriel"};
    public static int[] MENU_LIST_ICONES = {R.drawable.menu_icon_home,R.drawable.menu_icon_bibli, R.drawable.menu_icon_edit, R.drawable.menu_icon_download, R.drawable.menu_icon_account, R.drawable.menu_icon_cgu, R.drawable.menu_icon_deconnexion, R.drawable.menu_icon_tuto};
}
