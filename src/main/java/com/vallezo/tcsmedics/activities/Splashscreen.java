/*
 * Chooses the app's first real screen after a splash of at least two seconds, and at the same time
 * tries to log in again with the stored credentials. Two flags meet in goToNextStep: the delayed
 * runnable sets handlerFinished, and the login outcome sets downloadFinished. Whichever finishes
 * second triggers navigation. A failed login (after its alert) and a missing network both navigate
 * at once, without waiting for the delay. goToNextStep routes to the login, medical home or signup
 * screen from the stored DataManager state, and the continuer flag stops navigation once the
 * activity has been destroyed.
 */
package com.vallezo.tcsmedics.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.Utils;

public class Splashscreen extends Activity {
    /** Duration of wait **/
    private final int SPLASH_DISPLAY_LENGHT = 2000;
    private Context mContext;
    /**
     * Set only by the delayed runnable; it tells the login callback whether the splash time has
     * already passed.
     */
    private boolean handlerFinished;
    /**
     * True once the start-up check is done: no stored mail, no stored password, or a successful
     * login.
     */
    private boolean downloadFinished;
    /**
     * Set false in onDestroy so a late callback does not start a new screen from a destroyed
     * activity.
     */
    private boolean continuer = true;
    private boolean mMustGoLogin = false;
    /**
     * Set only when credentials are stored but there is no network; it makes goToNextStep open the
     * medical home in offline mode.
     */
    private boolean mOffLine = false;
    private boolean mMustGoInscription = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        mContext = this;

        /* After the splash delay, go to the next screen
         * if the login step is already finished.*/
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                handlerFinished = true;
                if(downloadFinished){
                    goToNextStep();
                }
            }
        }, SPLASH_DISPLAY_LENGHT);
        // mail and password are compared with equals(""), so a null from DataManager would throw a
        // NullPointerException here.
        String mail = DataManager.getInstance(mContext).getUserMail();
        String password  = DataManager.getInstance(mContext).getUserPassword();
        // No stored mail: nothing to check, so the delayed runnable alone triggers navigation
        // after 2000 ms, and goToNextStep sends the user to login because the mail is empty.
        if(mail.equals("")){
            downloadFinished = true;
        }else {
            // A mail with no password also ends at the login screen once the delay has passed.
            if(password.equals("")){
                downloadFinished = true;
                mMustGoLogin = true;
            }else{
                if(Utils.isNetworkAvailable(mContext)){
                    TCSMedicalClient.getInstance().login(mContext, mail, DataManager.getInstance(mContext).getUserPassword(), new TCSMedicalClient.OnFinishClientListener() {
                        @Override
                        public void onFinishClient(boolean success, String errMsg) {
                            // On success, navigate now only if the delay has already passed;
                            // otherwise the delayed runnable will do it when it fires.
                            if(success){
                                downloadFinished = true;
                                if(handlerFinished){
                                    goToNextStep();
                                }
                            }else {
                                // On failure the alert waits for the user. Pressing Ok forces the
                                // login screen whether or not the delay has passed.
                                QuickAlert alert = new QuickAlert(mContext);
                                alert.createMessage("Erreur", errMsg, new QuickAlertButton("Ok", new QuickAlertButton.OnQuickAlertButtonSelected() {
                                    @Override
                                    public void buttonSelected() {
                                        mMustGoLogin = true;
                                        goToNextStep();
                                    }
                                }));
                            }
                        }
                    });
                }else{
                    // Offline: skip the delay and open the medical home flagged as offline,
                    // provided the stored state is validated.
                    mOffLine = true;
                    goToNextStep();
                }
            }
        }

        // Started on every launch, whichever branch ran above, and right after any login request
        // has been sent.
        TCSMedicalClient.getInstance().updateDatabaseWithDate(mContext);
    }

    protected void goToNextStep() {
        if(continuer){
            // A first launch forces the login screen even when the stored credentials just logged
            // in successfully.
            if(DataManager.getInstance(mContext).getIsFirstLaunch()){
                mMustGoLogin = true;
            }
            Intent i;
            if(DataManager.getInstance(mContext).getUserMail().equals("") || mMustGoLogin){
                i = new Intent(mContext, ActivityHomeLogin.class);
            }else{
                // A logged-in but unvalidated account goes to signup. The two extras tell
                // ActivitySignup where the user came from.
                if(DataManager.getInstance(mContext).isValidatedStatus()){
                    i = new Intent(mContext, ActivityHomeMedical.class);
                    if(mOffLine){
                        i.putExtra(ActivityHomeMedical.ARGUMENT_IS_OFFLINE, true);
                    }
                }else{
                    i = new Intent(mContext, ActivitySignup.class);
                    i.putExtra(ActivitySignup.ARGUMENT_SOURCE, true);
                    i.putExtra(ActivitySignup.ARGUMENT_FROM_SPLASH, true);
                }
            }
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
        }
        // Runs even when continuer is false, so the splash always closes once a step is reached.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        continuer = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        continuer = false;
    }
}
