/*
 * An ArrayAdapter that builds rows in the usual way and also keeps, by position, the last row view
 * that getView returned for it. Other code can then reach an already-shown row through
 * getPopulatedView without calling getView again.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmMenuArrayAdapter<T> extends ArrayAdapter<T> {

  /**
   * Maps a list position to the row view last returned for it; getView fills it and
   * getPopulatedView reads it.
   */
  private Map<Integer,View> m_viewMap;

  public AmMenuArrayAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    m_viewMap = new HashMap<Integer,View>();
  }

  public AmMenuArrayAdapter(Context context, int resource, int textViewResourceId) {
    super(context, resource, textViewResourceId);
    m_viewMap = new HashMap<Integer,View>();
  }

  public AmMenuArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
    super(context, resource, textViewResourceId, objects);
    m_viewMap = new HashMap<Integer,View>();
  }

  public AmMenuArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
    super(context, resource, textViewResourceId, objects);
    m_viewMap = new HashMap<Integer,View>();
  }

  public AmMenuArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
    super(context, textViewResourceId, objects);
    m_viewMap = new HashMap<Integer,View>();
  }

  public AmMenuArrayAdapter(Context context, int textViewResourceId, T[] objects) {
    super(context, textViewResourceId, objects);
    m_viewMap = new HashMap<Integer,View>();
  }


  @Override
  public View getView(int iPosition, View convertView, ViewGroup parent) {

    View view = super.getView(iPosition, convertView, parent);

    // Recorded after the superclass has filled the row, so the stored view already shows the
    // item's text.
    m_viewMap.put(new Integer(iPosition), view);

    return view;

  }

  public View getPopulatedView(int iPosition) {

    // Gives null for a position that getView has not yet been called for, such as a row never
    // shown.
    return m_viewMap.get(new Integer(iPosition));

  }

}
