/*
 * Binds each card to a three-line selectable row: title, card number, then status and type joined
 * by a comma. Row views are reused, with their child views cached in a ViewHolder stored as a
 * keyed tag, and each row's checked look is copied from the ListView. Item ids are card ids and
 * are declared stable, which the list needs before it can report checked ids.
 */
package com.veldezo.mykireader.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldezo.mykireader.R;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.widget.CheckableRelativeLayout;

import java.util.List;

public class MykiSelectArrayAdapter extends ArrayAdapter<MykiCard>{
    private LayoutInflater li;

    public MykiSelectArrayAdapter(Activity context, List<MykiCard> mykis) {
        super(context, R.layout.row_select_myki, mykis);
        li = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MykiCard myki = getItem(position);

        ViewHolder view;
        //No recycled view available, so inflate a new one.
        if (convertView == null) {
            convertView = li.inflate(R.layout.row_select_myki, null);
            view = new ViewHolder(convertView);
            // The tag is keyed by a resource id, as setTag(int, Object) requires.
            convertView.setTag(R.id.rsm_container, view);
        } else {
            view = (ViewHolder) convertView.getTag(R.id.rsm_container);
        }

        view.firstLine.setText(myki.getTitle());
        view.secondLine.setText(myki.getMykiId());
        view.thirdLine.setText(myki.getStatus() +
                ", " +
                myki.getType());

        // The parent is cast to ListView, so this adapter works only inside one; copying the
        // checked state on every bind stops a recycled row from keeping the previous row's check.
        ListView lv = (ListView) parent;
        view.layout.setChecked(lv.isItemChecked(position));

        return convertView;
    }

    static class ViewHolder {
        public TextView firstLine;
        public TextView secondLine;
        public TextView thirdLine;
        public CheckableRelativeLayout layout;

        public ViewHolder(View root) {
            firstLine = (TextView) root.findViewById(R.id.rsm_line1);
            secondLine = (TextView) root.findViewById(R.id.rsm_line2);
            thirdLine = (TextView) root.findViewById(R.id.rsm_line3);
            layout = (CheckableRelativeLayout) root.findViewById(R.id.rsm_container);
        }
    }


    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
