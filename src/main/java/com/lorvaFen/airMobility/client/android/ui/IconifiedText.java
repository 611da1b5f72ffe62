/*
 * An item holding a text, an icon, a selectable flag and an order rank. Sorting uses the rank
 * first and the text second.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.graphics.drawable.Drawable;

public class IconifiedText implements Comparable<IconifiedText> {

    private String mText = "";
    private Drawable mIcon;
    private boolean m_isSelectable = true;
    private int m_iOrderRank;

    public IconifiedText(String text, Drawable bullet, int iOrderRank) {
        mIcon = bullet;
        mText = text;
        m_iOrderRank = iOrderRank;
    }

    public boolean isSelectable() {
        return m_isSelectable;
    }

    public int getOrderRank() {
        return m_iOrderRank;
    }

    public void setSelectable(boolean selectable) {
        m_isSelectable = selectable;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public int compareTo(IconifiedText other) {
        // The lower rank sorts first, and equal ranks fall back to String.compareTo, which is
        // case-sensitive. So rank 1 "b" comes before rank 2 "a", and within rank 1 "B" comes
        // before "a".
        return this.getOrderRank() < other.getOrderRank() ? -1 : this.getOrderRank() > other.getOrderRank() ? 1 : this.getText().compareTo(other.getText());
    }
}
