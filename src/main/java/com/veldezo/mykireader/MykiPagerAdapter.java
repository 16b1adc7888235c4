package com.veldezo.mykireader;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.veldezo.mykireader.gen.MykiCard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One fragment per card. Fragments are cached in mItems by card id, so getItem returns the same
 * instance for a card across calls.
 */
public class MykiPagerAdapter extends FragmentPagerAdapter {

    private final HashMap<Long, MykiCardFragment> mItems;
    private  List<MykiCard> mykiCards;

    public MykiPagerAdapter(FragmentManager fm, List<MykiCard> mykiCards) {
        super(fm);
        mItems = new HashMap<>();
        this.mykiCards = mykiCards;
    }

    /**
     * Only swaps the list; notifyDataSetChanged must follow for the pager to see the change.
     */
    public void setMykiCards(List<MykiCard> mykiCards) {
        this.mykiCards = mykiCards;
    }

    @Override
    public int getCount() {
        return mykiCards.size();
    }

    @Override
    public Fragment getItem(int index) {
        // Keyed by card id rather than by index, so a reordered list still finds the existing
        // fragment. INDEX records only the position at creation.
        long id = getItemId(index);
        Fragment ret = null;

        if (mItems.get(id) != null) {
            ret = mItems.get(id);
        } else {
            MykiCardFragment mykiCardFragment = new MykiCardFragment();
            Bundle args = new Bundle();
            args.putInt(MykiCardFragment.INDEX, index);
            args.putBoolean(MykiCardFragment.IS_NFC, false);
            args.putLong(MykiCardFragment.MYKI_ID, mykiCards.get(index).getId());
            mykiCardFragment.setArguments(args);

            mItems.put(id, mykiCardFragment);

            ret = mykiCardFragment;
        }

        return ret;
    }



    /**
     * Card ids double as item ids, which FragmentPagerAdapter uses to tag its fragments, so they
     * must be unique within the list.
     */
    @Override
    public long getItemId(int position) {
        return mykiCards.get(position).getId();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);


        mItems.remove(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * A fragment still in the list is updated in place and its current index returned. Otherwise
     * it leaves the cache and -2 makes the pager destroy it. Calling getItem here creates
     * fragments for cards that are not cached yet.
     */
    @Override
    public int getItemPosition(Object object) {
        MykiCardFragment f = (MykiCardFragment) object;

        for (int i = 0; i < getCount(); i++) {
            MykiCardFragment item = (MykiCardFragment) getItem(i);
            if (item.equals(f)) {
                f.update();
                return i; //Returning i means the position shown is the same as position at creation
            }
        }

        //This item may not be in our list of shown items anymore. Remove the item.
        for (Map.Entry<Long, MykiCardFragment> mykiCardFragmentEntry : mItems.entrySet()) {
            if (mykiCardFragmentEntry.getValue().equals(f)) {
                mItems.remove(mykiCardFragmentEntry.getKey());
                // The break is required, because continuing after removing during entrySet
                // iteration throws ConcurrentModificationException.
                break;
            }
        }

        //Removes the layout entirely.
        return POSITION_NONE;
    }
}
