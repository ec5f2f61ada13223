/*
 * Lets the user pick organizations from a sticky-header list that is filled only after the
 * organization list has been fetched from the web service. onCreate hides the list and shows a
 * spinner. The client callback then brings the list back and either installs
 * ListPersonnalisationAdapter on success or shows the error message. The screen closes along with
 * any child started with Consts.REQUEST_CODE_FINISH that returns RESULT_OK. It pauses the shake
 * detector along with the activity and reports a view to analytics.
 */
package com.vallezo.tcsmedics.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListPersonnalisationAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.utils.ShakeDetector;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.elletor.utils.QuickAlert;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ActivityPersonnalisation extends Activity
{
    private Context mContext;
    private StickyListHeadersListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_personnalisation);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        mContext = this;

        mList = (StickyListHeadersListView) findViewById(R.id.stickyListOrganization);
        // The list stays hidden behind the progress bar until the request finishes, whatever the
        // outcome.
        mList.setVisibility(View.GONE);

        findViewById(R.id.progressBarOrganization).setVisibility(View.VISIBLE);
        // Both extra arguments are passed as null. The adapter is created only on success, so
        // after a failure the list becomes visible but has no adapter.
        TCSMedicalClient.getInstance().getOrganizationList(mContext, null, null, new TCSMedicalClient.OnFinishClientListener()
        {

            @Override
            public void onFinishClient(boolean isOk, String message)
            {
                mList.setVisibility(View.VISIBLE);
                findViewById(R.id.progressBarOrganization).setVisibility(View.GONE);
                if (!isOk)
                {
                    new QuickAlert(mContext).createNeutralMessage("", message);
                }
                else
                {
                    mList.setAdapter(new ListPersonnalisationAdapter(mContext));
                }
            }
        });

        // The tracker is given the context before the view is sent.
        EasyTracker.getInstance().setContext(mContext);
        EasyTracker.getTracker().sendView("Android_organization_edit_view");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            // Opens the menu for result, so a RESULT_OK from it, as after going home or logging
            // out there, closes this screen as well.
            case R.id.action_go_menu:
            {
                Intent i = new Intent(mContext, ActivityMenu.class);
                startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
            }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes RESULT_OK up and finishes when a child started with Consts.REQUEST_CODE_FINISH
        // succeeded, so the stack unwinds together.
        if (resultCode == RESULT_OK && requestCode == Consts.REQUEST_CODE_FINISH)
        {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ShakeDetector.getInstance(mContext).onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ShakeDetector.getInstance(mContext).onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Lets the shared ProgressManager act for this context once the activity is destroyed.
        ProgressManager.getInstance(mContext).onDestroy();
    }
}
