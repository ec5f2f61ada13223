/*
 * Shows the tools screen: a list of the user's tools plus a search box. Search results, or the
 * full tool list, appear in a FragmentListSearchedTools placed in a container. onCreate reads the
 * all-tools flag, resets DataManager's current tools, installs the fragment and wires the search
 * watcher. Unless in all-tools mode, onResume rebuilds the normal list from
 * DataManager.getListTools. Picking a tool goes through the static listItemClicked, which opens
 * three native calculators directly and hands other documents to ProjectUtils. The database opens
 * in onStart and closes in onDestroy.
 */
package com.vallezo.tcsmedics.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vallezo.tcsmedics.R;
import com.vallezo.tcsmedics.adapter.ListAcceuilAdapter;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.fragments.FragmentListSearchedTools;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.vallezo.tcsmedics.utils.ProgressManager;
import com.vallezo.tcsmedics.utils.ProjectUtils;
import com.vallezo.tcsmedics.widget.FontTextView;

import java.util.ArrayList;

import org.droidparts.widget.ClearableEditText;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ActivityTools extends FragmentActivity
{
    /**
     * Intent extra keys: the boolean switches on all-tools mode, and the document key carries the
     * chosen Document to the calculator screens.
     */
    public static final String ARGUMENT_MUST_DISPLAY_ALL_TOOLS = "argument_must_display_all_tools";
    public static final String ARGUMENT_DOCUMENT = "argument_document";
    private Context mContext;
    private FontTextView mTextViewClickArea;
    private ClearableEditText mEditTextSearch;
    private FrameLayout mLayoutSearchContainer;
    private StickyListHeadersListView mStickyList;
    private ListAcceuilAdapter mListAdapter;
    private FragmentListSearchedTools mFragment;
    private ImageView mImageViewGoCats;

    private boolean mOffLine;
    /**
     * False unless the launching intent sets ARGUMENT_MUST_DISPLAY_ALL_TOOLS to true; it decides
     * whether onResume rebuilds the list.
     */
    private boolean mMustDisplayAllTools;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The soft keyboard stays hidden when the screen opens, even though it has a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_tools);
        mContext = this;

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            mMustDisplayAllTools = extras.getBoolean(ARGUMENT_MUST_DISPLAY_ALL_TOOLS);
        }

        mLayoutSearchContainer = (FrameLayout) findViewById(R.id.layoutToolsContainer);
        mStickyList = (StickyListHeadersListView) findViewById(R.id.stickyListAcceuil);

        mTextViewClickArea = (FontTextView) findViewById(R.id.textViewAcceuilClickArea);

        mImageViewGoCats = (ImageView) findViewById(R.id.imageViewAccueilGoCats);
        // The categories button opens a second ActivityTools in all-tools mode. It is started for
        // result, so a RESULT_OK from it also closes this one.
        mImageViewGoCats.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(mContext, ActivityTools.class);
                i.putExtra(ARGUMENT_MUST_DISPLAY_ALL_TOOLS, true);
                startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        mStickyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // mListAdapter is replaced on each normal-mode onResume, and the click reads
                // whichever adapter is current.
                listItemClicked(mContext, mListAdapter.getItem(position));
            }
        });
        mEditTextSearch = (ClearableEditText) findViewById(R.id.editTextAcceuilSearch);
        mEditTextSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Three or more characters start a search. Typing "dos" hides the hint and the
                // list, shows the fragment container and passes "dos" on. With fewer characters
                // the fragment gets null and the visible views stay as they are. mFragment is
                // assigned further down, before any typing can reach this watcher.
                if (s.length() > 2)
                {
                    mTextViewClickArea.setVisibility(View.GONE);
                    mLayoutSearchContainer.setVisibility(View.VISIBLE);
                    mStickyList.setVisibility(View.GONE);
                    mFragment.onTextChanged(s.toString());
                }
                else
                {
                    mFragment.onTextChanged(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });
        // DataManager's current tools are reset to an empty list before the fragment is created.
        DataManager.getInstance(mContext).setCurrentTools(new ArrayList<Document>());
        mFragment = new FragmentListSearchedTools();
        FragmentManager fragmentManager = getFragmentManager();
        // commitAllowingStateLoss commits without throwing if the state was already saved, at the
        // cost that this transaction may not be restored later.
        fragmentManager.beginTransaction().replace(R.id.layoutToolsContainer, mFragment).commitAllowingStateLoss();

        // All-tools mode skips the search step: the fragment container is shown at once and the
        // fragment is told to list every tool. onResume then leaves these views alone.
        if (mMustDisplayAllTools)
        {
            mTextViewClickArea.setVisibility(View.GONE);
            mLayoutSearchContainer.setVisibility(View.VISIBLE);
            mStickyList.setVisibility(View.GONE);
            mFragment.setMustDisplayAllTools(true);
        }

        EasyTracker.getInstance().setContext(mContext);
        EasyTracker.getTracker().sendView("Android_tools_view");
    }

    /**
     * Static and driven by the given context. The context must be an Activity whenever one of the
     * three native URIs matches, because it is cast to start the calculator for result.
     */
    public static void listItemClicked(Context context, Document doc)
    {
        // The document is recorded through addLastViewTool and tagged with the "tools" navigation
        // key before routing, so every branch, ProjectUtils included, receives it tagged.
        DataManager.getInstance(context).addLastViewTool(doc);
        Intent i = null;
        doc.setNavMenuUri("tools");
        if (doc.getUri().equals("natif_score-glasgow"))
        {
            i = new Intent(context, ActivityGlasgow.class);
            i.putExtra(ActivityTools.ARGUMENT_DOCUMENT, doc);
        }
        else if (doc.getUri().equals("natif_calcul-clairance-creatinine"))
        {
            i = new Intent(context, ActivityClairance.class);
            i.putExtra(ActivityTools.ARGUMENT_DOCUMENT, doc);
        }
        else if (doc.getUri().equals("natif_tableau-equianalgesie-morphinique"))
        {
            i = new Intent(context, ActivityEquia.class);
            i.putExtra(ActivityTools.ARGUMENT_DOCUMENT, doc);
        }
        else
        {
            ProjectUtils.listItemClicked(context, doc);
        }
        // Only the three native calculators set i. They are started with
        // Consts.REQUEST_CODE_FINISH, so their RESULT_OK also closes the calling screen.
        if (i != null)
        {
            ((Activity) context).startActivityForResult(i, Consts.REQUEST_CODE_FINISH);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!mMustDisplayAllTools)
        {
            mLayoutSearchContainer.setVisibility(View.GONE);
            // Clearing the field also runs the watcher, which passes null to the fragment. Since
            // the text is now empty, the length test below always holds, so the hint shows exactly
            // when getListTools returns no documents: 0 documents shows the hint, 4 documents show
            // the list.
            mEditTextSearch.setText("");
            ArrayList<Document> docs = DataManager.getInstance(mContext).getListTools();
            if (docs.size() == 0 && mEditTextSearch.getText().length() < 3)
            {
                mTextViewClickArea.setVisibility(View.VISIBLE);
                mStickyList.setVisibility(View.GONE);
            }
            else
            {
                mTextViewClickArea.setVisibility(View.GONE);
                mStickyList.setVisibility(View.VISIBLE);
            }

            // A new adapter is built from the latest list on every resume in normal mode.
            mListAdapter = new ListAcceuilAdapter(mContext, docs, false);
            mStickyList.setAdapter(mListAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates R.menu.accueil into the action bar before the default handling.
        getMenuInflater().inflate(R.menu.accueil, menu);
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
        if (resultCode == RESULT_OK && requestCode == Consts.REQUEST_CODE_FINISH)
        {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The shared DatabaseAdapter is opened on every start but closed only in onDestroy.
        DatabaseAdapter.getInstance(mContext).open();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        DatabaseAdapter.getInstance(mContext).close();
        ProgressManager.getInstance(mContext).onDestroy();
    }
}
