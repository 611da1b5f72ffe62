/*
 * Shows a list of photos as 150-pixel square thumbnails, each decoded from an app-private file
 * named by its entry. Each list entry is a string array whose element 0 holds a numeric id and
 * element 1 a file name. getItemId parses the first element, and getView opens the second through
 * the form's activity. Every time a row is shown, its image is decoded again at reduced size using
 * the shared options.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;

import java.io.FileInputStream;
import java.util.List;

public class AmImageListAdapter extends BaseAdapter {

    private List<String[]> m_list;
    private AndroidAirMobilityForm m_form;
    private BitmapFactory.Options m_opts = new BitmapFactory.Options();

    public AmImageListAdapter(AndroidAirMobilityForm form, List list) {
        m_form = form;
        m_list = list;

        // A sample size of 8 decodes every eighth pixel in each direction, so a 2400x1600 photo
        // becomes a 300x200 bitmap using one sixty-fourth of the memory.
        m_opts.inSampleSize = 8;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int iPosition) {
        return iPosition;
    }

    @Override
    public long getItemId(int iPosition) {
        // Throws NumberFormatException if element 0 is not an integer.
        return Integer.parseInt(m_list.get(iPosition)[0]);
    }

    @Override
    public View getView(int iPosition, View convertView, ViewGroup parent) {
        ImageView imageView = null;

        // A recycled convertView is given the image of its new position.
        if (convertView == null) {
            imageView = new ImageView(m_form.getContext());
            imageView.setLayoutParams(new AbsListView.LayoutParams(150, 150));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(4, 4, 4, 4);
        }
        else {
            imageView = (ImageView) convertView;
        }

        try {
            String[] saPhoto = m_list.get(iPosition);
            FileInputStream fis = m_form.getActivity().openFileInput(saPhoto[1]);
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, m_opts);
            fis.close();
            imageView.setImageBitmap(bitmap);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return imageView;
    }
}
