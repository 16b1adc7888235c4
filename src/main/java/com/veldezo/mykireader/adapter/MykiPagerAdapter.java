/*
 * Supplies one MykiCardFragment per card in the list to a view pager, using each card's database
 * id as the item id and as the key of a fragment cache. getItem reuses the cached fragment for
 * that id, or builds one whose arguments carry the index, the id and a false NFC flag. After
 * notifyDataSetChanged, the pager asks getItemPosition about each fragment. That method refreshes
 * fragments still in the list and drops the rest from the cache so the pager destroys them.
 */
package com.veldezo.mykireader.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.veldezo.mykireader.fragment.MykiCardFragment;
import com.veldezo.mykireader.gen.MykiCard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MykiPagerAdapter extends FragmentPagerAdapter {
    private List<MykiCard> mykiCards;

    public MykiPagerAdapter(FragmentManager fm, List<MykiCard> mykiCards) {
        super(fm);
        this.mykiCards = mykiCards;
    }

    /**
     * Replaces the list without telling the pager, so notifyDataSetChanged must follow for
     * getItemPosition to run against the new list.
     */
    public void setMykiCards(List<MykiCard> mykiCards) {
        this.mykiCards = mykiCards;
    }

    private final HashMap<Long, MykiCardFragment> mItems = new HashMap<>();

    @Override
    public int getCount() {
        return mykiCards.size();
    }

    @Override
    public Fragment getItem(int index) {
        Fragment f;

        // Cards are matched by id, not index, so a card that moves to another position keeps its
        // fragment.
        long id = getItemId(index);

        if(mItems.get(id) != null) {
            f = mItems.get(id);

        } else {
            MykiCardFragment mykiCardFragment = new  MykiCardFragment();
            Bundle args = new Bundle();
            args.putInt(MykiCardFragment.INDEX, index);
            args.putBoolean(MykiCardFragment.IS_NFC, false);
            args.putLong(MykiCardFragment.MYKI_ID, mykiCards.get(index).getId());
            mykiCardFragment.setArguments(args);

            mItems.put(id, mykiCardFragment);

            f = mykiCardFragment;
        }

        return f;
    }

    @Override
    public long getItemId(int position) {
        return mykiCards.get(position).getId();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        mItems.remove(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        MykiCardFragment f = (MykiCardFragment) object;

        for(int i = 0 ; i < getCount(); i++) {
            // Calling getItem here builds and caches fragments for positions the pager may not
            // have shown yet.
            MykiCardFragment item = (MykiCardFragment) getItem(i);

            if(item.equals(f)) {
                f.update();
                return i;
            }
        }
        for( Map.Entry<Long, MykiCardFragment> entry : mItems.entrySet()) {
            if(entry.getValue().equals(f)) {
                mItems.remove(entry.getKey());
                break;
            }
        }
        return POSITION_NONE;
    }
}
