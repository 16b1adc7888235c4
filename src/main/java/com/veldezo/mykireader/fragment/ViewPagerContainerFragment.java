/*
 * Shows the logged-in user's visible cards as pages in a ViewPager, with one action bar tab per
 * card, and keeps the selected page and tab in step in both directions. onCreateView only inflates
 * the layout and fetches the DAO singleton; refresh does the real work and needs the activity's
 * view tree to already contain R.id.pager. The adapter, pager and action bar are kept in fields,
 * so later refresh calls reuse them and only swap in the newly queried card list.
 */
package com.veldezo.mykireader.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.adapter.MykiPagerAdapter;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ViewPagerContainerFragment extends Fragment implements ActionBar.TabListener {

    private ViewPager mViewPager;
    private MykiPagerAdapter mMykiPageAdapter;
    private DaoSingleton mDao;
    /**
     * Read again on every refresh and used by the page listener, so it can be null when the
     * activity has no action bar.
     */
    ActionBar bar;


    public ViewPagerContainerFragment() {

    }


    private void setDaoSingleton() {
        if (mDao == null) {
            mDao = DaoSingleton.getSingletonInstance(getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        setDaoSingleton();
        View rootView = inflater.inflate(R.layout.fragment_view_pager_container, container, false);
        return rootView;
    }


    public void refresh() {
        setDaoSingleton();

        try {
            // If the fragment has no activity, this throws and refresh returns before any query or
            // view work.
            bar = getActivity().getActionBar();
        } catch (Exception e) {
            return;
        }

        // These are static greenDAO switches, so SQL and bound-value logging turns on for every
        // query builder in the process, not just this one.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;

        QueryBuilder<MykiCard> qb = mDao.getMykiCardDao().queryBuilder();
        // Hidden cards are left out and only cards owned by the logged-in user id are returned.
        qb.where(MykiCardDao.Properties.IsHidden.notEq(true),
                MykiCardDao.Properties.UserId.eq(SharedPreferencesHandler.getLoggedInUserId(getActivity())));
        // Sorting by IsFavourite descending puts favourite cards (true) ahead of the rest; page i
        // and tab i both follow this list order.
        qb.orderDesc(MykiCardDao.Properties.IsFavourite);

        List<MykiCard> mykis = qb.list();

        // The first call builds the adapter; later calls hand it the new list and notify it so the
        // pager redraws.
        if (mMykiPageAdapter == null) {
            // instantiate adapter
            mMykiPageAdapter = new MykiPagerAdapter(getFragmentManager(), mykis);
        }
        else {
            mMykiPageAdapter.setMykiCards(mykis);
            mMykiPageAdapter.notifyDataSetChanged();
        }

        // The pager is looked up and bound to the adapter once, on the first refresh.
        if (mViewPager == null) {
            mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
            mViewPager.setAdapter(mMykiPageAdapter);
        }

        int numberOfMykiCards = mykis.size();

        if (bar != null) {
            // Old tabs are removed before new ones are added, so repeated refreshes don't pile up
            // tabs; with zero cards the navigation mode is left as it was.
            bar.removeAllTabs();
            if (numberOfMykiCards > 1) {
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            } else if (numberOfMykiCards == 1) {
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }

        for(int i = 0; bar != null && i < numberOfMykiCards; i++) {
            bar.addTab(
                    bar.newTab()
                            .setText("Myki " + (i + 1))
                            .setTabListener(this));
        }

        // Selecting a page selects the tab at the same index, which calls onTabSelected and sets
        // the pager to that same index.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }


            @Override
            public void onPageSelected(int position) {
                if (bar != null) {
                    bar.setSelectedNavigationItem(position);
                }
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tabs are only added after refresh has bound mViewPager, so it is set by the time a tab
        // can be selected.
        mViewPager.setCurrentItem(tab.getPosition());
    }


    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }


    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }
}
