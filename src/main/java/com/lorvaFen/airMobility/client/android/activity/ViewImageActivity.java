package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The class to display an image.
 *
 */
public class ViewImageActivity extends Activity
{
    /**
     * Set in onCreate from the URI and reused by the delete confirmation, both to remove the store
     * entry and to rebuild the returned URI.
     */
    private int m_iPhotoId;
    private String m_sFileName;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set as the default first, so leaving by Return, Back or an error reports cancellation
        // unless a delete overrides it.
        setResult(Activity.RESULT_CANCELED);
        
        //Get the URI
        String sUri = getIntent().getDataString();
        int iPos = sUri.lastIndexOf('/');
        String sPhoto = sUri.substring(iPos + 1);
        // The split limit of 2 keeps later underscores in the file name, e.g. "12_photo_a.jpg"
        // gives id "12" and file "photo_a.jpg".
        String saPhoto[] = sPhoto.split("_", 2);
        m_iPhotoId = Integer.parseInt(saPhoto[0]);
        m_sFileName = saPhoto[1];

        FileInputStream fis = null;
        try
        {
            //Get the image data
            View view = getLayoutInflater().inflate(R.layout.am_image_view, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            fis = openFileInput(m_sFileName);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension while decoding, e.g. 2000x1500 becomes
            // 1000x750, a quarter of the pixels.
            opts.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, opts);
    
            //Display the image to the user in the activity
            imageView.setImageBitmap(bitmap);
            // The content view is set only after the bitmap is decoded, so a failed load shows
            // just the alert.
            setContentView(view);
        }
        catch (Throwable t)
        {
            // Catches Throwable so that errors such as running out of memory while decoding also
            // reach the alert.
            new AlertDialog.Builder(this)
            .setTitle("Error")
            .setMessage(ErrorUtils.getErrorDisplay(t))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Finishes once the error is read, so the result stays RESULT_CANCELED.
                    finish();
                }
            })
            .show();
        }
        finally
        {
            // Runs on both the success and the error path so the file stream is closed either way.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    //Do nothing
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // These item ids, 1 and 2, are the values onOptionsItemSelected tests.
        menu.add(1, 1, 1, "Delete Photo");
        menu.add(1, 2, 2, "Return");
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == 1)
        {
            new AlertDialog.Builder(this)
            .setTitle("Delete Photo")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage("Are you sure you want to permanently delete this photo?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                /* (non-Javadoc)
                 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
                 */
                public void onClick(DialogInterface dialog, int which)
                {
                    PhotoStore store = new PhotoStore(ViewImageActivity.this);
                    store.removePhoto(m_iPhotoId);
                    
                    // Rebuilds the same "<id>_<fileName>" segment that onCreate parsed, so the
                    // caller can tell which photo went.
                    Uri uri = Uri.parse("image://deleted/" + m_iPhotoId + "_" + m_sFileName);
                    // Result code 1 signals a deleted image
                    setResult(FormActivity.IMAGE_DELETED_RESULT_CODE, new Intent().setData(uri));
                    finish();
                }
            })
            .setNegativeButton("No", null)
            .show();  
        }
        else if (item.getItemId() == 2)
        {
            finish();
        }
        // Returns true for every item, including ids other than 1 and 2.
        return true;
    }
}
