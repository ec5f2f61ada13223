/*
 * Shows the app's menu as a list of fixed entries and, for validated users, a search box whose
 * results appear in tabbed pages. onCreate binds the tab strip to the pager adapter. It installs a
 * text watcher that swaps between the menu list and the tabbed results, and it maps each list
 * position to a screen or action. Screens started with Consts.REQUEST_CODE_FINISH that return
 * RESULT_OK make this screen return RESULT_OK and finish too, so a chain of such screens closes
 * together. The shake detector follows onResume and onPause, and the shared ProgressManager is
 * told in onDestroy.
 */
package com.vallezo.tcsmedics.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListMenuAdapter;
import com.vallezo.tcsmedics.adapter.ViewPagerMenuAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.data.Environnement;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.CustomViewPager;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.utils.ShakeDetector;
import com.vallezo.tcsmedics.webservices.TCSMedicalClient;
import com.elletor.utils.QuickAlert;
import com.elletor.utils.QuickAlertButton;
import com.elletor.utils.Utils;

import org.droidparts.widget.ClearableEditText;

public class ActivityMenu extends FragmentActivity
{
    private Context mContext;
    private ListView mList;

    private ViewPagerMenuAdapter mPagerAdapter;
    private PagerSlidingTabStrip mTabs;
    private CustomViewPager mPager;

    /**
     * mLayoutSearch is the tabbed results container (layoutMenuTabs), shown only while a search is
     * active; mEditTextSearch is the field that drives it.
     */
    private RelativeLayout mLayoutSearch;
    private ClearableEditText mEditTextSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        mContext = this;

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPager = (CustomViewPager) findViewById(R.id.pager);

        // The adapter builds its pages with the support fragment manager, and the pager gets it
        // before the tab strip is bound, since setViewPager expects an adapter already in place.
        mPagerAdapter = new ViewPagerMenuAdapter(mContext, getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mTabs.setViewPager(mPager);
        mTabs.setTabBackground(R.drawable.background_tabs);
        mTabs.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/arial.ttf"), Typeface.NORMAL);
        mTabs.setIndicatorColor(getResources().getColor(R.color.color_app));
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override public void onPageScrollStateChanged(int arg0)
            {
            }

            @Override
            public void onPageSelected(int page)
            {
            }
        });

        mLayoutSearch = (RelativeLayout) findViewById(R.id.layoutMenuTabs);
        mEditTextSearch = (ClearableEditText) findViewById(R.id.editTextMenuSearch);
        mEditTextSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Two or more characters count as a search. Typing "ab" hides the menu list, shows
                // the tabbed results and sends "ab" with the current page index to the adapter.
                // Deleting back to "a" or to empty returns the pager to page 0 and restores the
                // menu list. mList is read here only on later text changes, after onCreate has
                // assigned it below.
                if (s.length() > 1)
                {
                    mLayoutSearch.setVisibility(View.VISIBLE);
                    mList.setVisibility(View.GONE);
                    mPagerAdapter.notifyFragmentTextChanged(s.toString(), mPager.getCurrentItem());
                }
                else
                {
                    mPager.setCurrentItem(0);
                    mLayoutSearch.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Users without a validated status get neither the search bar (layoutSearchMenu) nor the
        // results container, so only the menu list remains.
        if (!DataManager.getInstance(mContext).isValidatedStatus())
        {
            mLayoutSearch.setVisibility(View.GONE);
            findViewById(R.id.layoutSearchMenu).setVisibility(View.GONE);
        }

        mList = (ListView) findViewById(R.id.listviewMenu);
        // Icons and titles come from two parallel Environnement arrays, and the switch below
        // treats the list position as an index into them, so their order and the cases must match.
        mList.setAdapter(new ListMenuAdapter(mContext, Environnement.MENU_LIST_ICONES, Environnement.MENU_LIST_TITLES, true));

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each case handles one menu row by position, and positions above 8 do nothing.
                switch (position)
                {
                    case 0:
                    {
                        // Going home finishes this screen with RESULT_OK, so a caller that started
                        // it with Consts.REQUEST_CODE_FINISH also finishes.
                        Intent intent = new Intent(mContext, ActivityHomeMedical.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        setResult(RESULT_OK);
                        finish();
                    }
                        break;
                    case 1:
                    {
                        Intent intentBibli = new Intent(mContext, ActivityListDocuments.class);
                        // The library screen receives the favourites from
                        // DataManager.getFavorites(null), a title and the "mylibrary" key. It is
                        // started for result, so its RESULT_OK closes this menu too.
                        intentBibli.putExtra("argument_documents", DataManager.getInstance(mContext).getFavorites(null));
                        intentBibli.putExtra("argument_title", "Ma Bibliothèque");
                        intentBibli.putExtra("argument_uri", "mylibrary");
                        startActivityForResult(intentBibli, Consts.REQUEST_CODE_FINISH);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                        break;
                    case 2:
                    {
                        Intent intentPerso = new Intent(mContext, ActivityPersonnalisation.class);
                        startActivityForResult(intentPerso, Consts.REQUEST_CODE_FINISH);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                        break;
                    case 3:
                        // The download row acts only when DataManager.canDownloadBase() allows it;
                        // otherwise the tap is ignored and the menu stays open.
                        if (DataManager.getInstance(mContext).canDownloadBase())
                        {
                            DataManager.getInstance(mContext).launchDataBaseDownload();

                            // Go back to the home screen once the download is started
                            Intent intent = new Intent(mContext, ActivityHomeMedical.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    case 4:
                        // A progress dialog covers the account request. The callback dismisses it
                        // in both outcomes, then either opens the signup screen with
                        // ARGUMENT_SOURCE set to true or shows the returned error message.
                        ProgressManager.getInstance(mContext).showDialog("Veuillez patienter", "Récupération des informations du compte en cours");
                        TCSMedicalClient.getInstance().getUserInfos(mContext, new TCSMedicalClient.OnFinishClientListener()
                        {
                            @Override
                            public void onFinishClient(boolean isOk, String message)
                            {
                                ProgressManager.getInstance(mContext).dismissDialog();
                                if (isOk)
                                {
                                    Intent i = new Intent(mContext, ActivitySignup.class);
                                    i.putExtra(ActivitySignup.ARGUMENT_SOURCE, true);
                                    startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                                }
                                else
                                {
                                    new QuickAlert(mContext).createNeutralMessage("Erreur", message);
                                }
                            }
                        });
                        break;
                    case 5:
                    {
                        Intent i = new Intent(mContext, ActivityInformationWebView.class);
                        i.putExtra("url", "http://health-portal.example/legal/cgu");
                        i.putExtra("title", "CGU");
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                        break;
                    case 6:
                    {
                        // Logout needs confirmation. Only the Ok button calls saveLogsInfos,
                        // reopens Splashscreen and finishes with RESULT_OK; Annuler just closes
                        // the alert.
                        QuickAlertButton buttonYes = new QuickAlertButton(QuickAlertButton.TypeButton.POSITIVE, "Ok", new QuickAlertButton.OnQuickAlertButtonSelected()
                        {
                            @Override
                            public void buttonSelected()
                            {
                                DataManager.getInstance(mContext).saveLogsInfos("", "");

                                Intent i = new Intent(mContext, Splashscreen.class);
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_in_left, R.anim.no_anim);
                                setResult(RESULT_OK);
                                finish();
                            }
                        });

                        new QuickAlert(mContext).createMessage("Attention", "Voulez-vous vraiment vous déconnecter ?", buttonYes, new QuickAlertButton("Annuler"));

                    }
                        break;
                    case 7:
                    {
                        Intent intentTuto = new Intent(mContext, ActivityTuto.class);
                        startActivityForResult(intentTuto, Consts.REQUEST_CODE_FINISH);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                        break;
                    case 8:
                        Utils.openWebURL("https://play.google.com/store/apps/details?id=com.example.app", mContext);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back runs the default finish and then plays the slide-out-to-the-right animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar Up arrow finishes like Back; super is still called and its result is
            // returned.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ((ListMenuAdapter) mList.getAdapter()).notifyDataSetChanged();
        // The ShakeDetector is active only between onResume and onPause.
        ShakeDetector.getInstance(mContext).onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A child launched with Consts.REQUEST_CODE_FINISH that returned RESULT_OK means the chain
        // should close, so this screen passes RESULT_OK up and finishes. Other request codes, or
        // cancelled results, leave it open.
        if (resultCode == RESULT_OK && requestCode == Consts.REQUEST_CODE_FINISH)
        {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
        }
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
        // The shared ProgressManager is told that this context is gone.
        ProgressManager.getInstance(mContext).onDestroy();
    }

    /**
     * Returns what is currently typed in the search field.
     */
    public String getSearchText()
    {
        return mEditTextSearch.getText().toString();
    }

    /**
     * Opens a document by delegating to ProjectUtils.listItemClicked with this activity as the
     * context.
     */
    public void listItemClicked(Document document)
    {
        ProjectUtils.listItemClicked(mContext, document);
    }
}
