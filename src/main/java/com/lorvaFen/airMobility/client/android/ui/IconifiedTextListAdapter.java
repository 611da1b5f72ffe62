package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over IconifiedText items, one IconifiedTextView per row. The list passed to
 * setListItems is kept, not copied.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

    private Context m_context;
    private List<IconifiedText> m_items = new ArrayList<IconifiedText>();

    public IconifiedTextListAdapter(Context context) {
        m_context = context;
    }

    /**
     * The list is kept as given. Later changes to it show only after notifyDataSetChanged, which
     * this method does not call.
     */
    public void setListItems(List<IconifiedText> items) {
        m_items = items;
    }

    @Override
    public int getCount() {
        return m_items.size();
    }

    @Override
    public Object getItem(int iPosition) {
        return m_items.get(iPosition);
    }

    @Override
    public long getItemId(int iPosition) {
        // Ids are row positions, so they follow the list and shift when items are inserted or
        // removed.
        return iPosition;
    }

    @Override
    public boolean isEnabled(int iPosition) {
        // A row whose item is not selectable is still drawn, but the list will not let it be
        // clicked or selected.
        return m_items.get(iPosition).isSelectable();
    }

    /**
     * A recycled row gets the text and icon of its new item.
     */
    @Override
    public View getView(int iPosition, View convertView, ViewGroup parent) {
        IconifiedText item = m_items.get(iPosition);
        IconifiedTextView rowView;
        if (convertView == null) {
            rowView = new IconifiedTextView(m_context, item);
        } else {
            // The cast holds because every row this adapter makes is an IconifiedTextView and
            // there is one view type.
            rowView = (IconifiedTextView) convertView;
            rowView.setText(item.getText());
            rowView.setIcon(item.getIcon());
        }

        return rowView;
    }
}
