/*
 * Plays the video at the intent's data URI, with play, pause/resume and stop buttons and a seek
 * slider. playVideo loads the URI only when m_needsLoading is set, starts the progress timer once
 * and starts playback. Stop ends playback and sets the flag again so the next play reloads the
 * video. While the video plays the timer moves the slider to match the position, the completion
 * listener fills the slider, and onProgressChanged turns a slider move back into a seek. onDestroy
 * stops the timer.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.ui.HorizontalSlider;
import com.lorvaFen.airMobility.client.android.utils.Timer;
import com.lorvaFen.airMobility.client.utils.StringUtils;

/**
 *  VideoActivity
 * 
 **/
public class VideoActivity extends Activity
	implements HorizontalSlider.OnProgressChangeListener
{
   private LinearLayout m_layout;
   private VideoView m_videoView;
   private HorizontalSlider m_slider;
   private ImageButton m_playButton;
   private ImageButton m_pauseButton;
   private ImageButton m_stopButton;
   /**
    * True until the URI is set, and set again after stop, which releases the loaded video.
    */
   private boolean m_needsLoading = true;

   /**
    * Timer - Updates progress every 50 ms
    */
   private Timer m_progressTimer =
      new Timer(Timer.MILLISECOND_UNIT, 50)
   {
      protected void doProcess()
      {
         // For position 30000 ms of 120000 ms and a slider max of 1000, the slider is set to 250;
         // nothing moves while paused or stopped.
         if (m_slider != null && m_videoView != null && m_videoView.isPlaying() )
         {
            double nPct = (double)m_videoView.getCurrentPosition() / (double)m_videoView.getDuration();
            m_slider.setProgress( (int)(m_slider.getMax() * nPct));
         }
      }
   };

   /**
    * onCreate
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Create video screen with slider and all buttons
      m_layout = (LinearLayout)getLayoutInflater().inflate(R.layout.video_view, null);
      m_videoView = (VideoView)m_layout.findViewById(R.id.surface_view);
      m_slider = (HorizontalSlider)m_layout.findViewById(R.id.slider);
      m_playButton = (ImageButton)m_layout.findViewById( R.id.play );
      m_pauseButton = (ImageButton)m_layout.findViewById( R.id.pause );
      m_stopButton = (ImageButton)m_layout.findViewById( R.id.stop );

      // Setup the slider
      m_slider.setProgress(0);
      m_slider.setOnProgressChangeListener( this );

      // Setup the completion handler
      m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         public void onCompletion(MediaPlayer mp) {
            if (m_slider != null) {
               // The timer skips updates once playback has ended, so the slider is set to its
               // maximum here.
               m_slider.setProgress(m_slider.getMax());
            }
         }
      });

      m_playButton.setOnClickListener( new View.OnClickListener()
      {
         public void onClick(View v) {
            playVideo();
         }
      });

      m_pauseButton.setOnClickListener( new View.OnClickListener()
      {
         public void onClick(View v) {
            if (m_videoView != null)
            {
               // The pause button toggles: a second press resumes through playVideo, which doesn't
               // reload the URI unless stop was pressed.
               if (m_videoView.isPlaying())
                  m_videoView.pause();
               else
                  playVideo();
            }
         }
      });

      m_stopButton.setOnClickListener( new View.OnClickListener() 
      {
         public void onClick(View v) {
            if (m_videoView != null)
            {
               m_videoView.stopPlayback();
               m_slider.setProgress(0);
               // stopPlayback unloads the video, so the next play must set the URI again.
               m_needsLoading = true;
            }
         }
      });

      // Setup the video screen
      setContentView(m_layout);

      // Try to play the video immediately
      runOnUiThread( new Runnable() {
         public void run() {
            // Called on the UI thread, so playback starts as soon as the screen is built, without
            // a button press.
            playVideo();
         }
      });
   }

   /**
    * onProgressChanged
    */
   @Override
   public void onProgressChanged( View view, int iProgress )
   {
      // Slider moves seek only while playing; the slider calls this only when the finger lifts,
      // not on the timer's setProgress calls.
      if (m_slider != null && m_videoView != null && m_videoView.isPlaying() )
      {
         // Progress 500 of a max of 1000 on a 120000 ms video seeks to 60000 ms.
         double nPct = (double)iProgress / (double)m_slider.getMax();
         int iTarget = (int)(m_videoView.getDuration() * nPct);
         m_videoView.seekTo( iTarget );
      }
   }

   /**
    * playVideo
    */
   private void playVideo()
   {
      try
      {
         if (m_needsLoading)
            m_videoView.setVideoURI(this.getIntent().getData());
         // The timer is started only on the first play that reaches this line and then keeps
         // running until onDestroy.
         if (!m_progressTimer.isAlive())
            m_progressTimer.start();
         // Cleared only after loading, so a later play just resumes from the current position.
         m_needsLoading = false;
         m_videoView.start();
         m_videoView.requestFocus();
      }
      catch( Exception e )
      {
         // Any failure while loading or starting is shown to the user, and the activity stays
         // open.
         new AlertDialog.Builder(this)
            .setTitle("Error")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(StringUtils.getErrorDisplay(e))
            .setNegativeButton("OK", null).show();
      }
   }

   /**
    * onDestroy
    */
   @Override
   protected void onDestroy()
   {
      // Stops the timer so it doesn't keep touching the views after the activity is gone.
      if (m_progressTimer != null)
         m_progressTimer.terminate();
      super.onDestroy();
   }
}
