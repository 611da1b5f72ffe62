/*
 * Runs one server command and shows its XML result. onCreate builds the request URL from the
 * configured server URL, the command from the intent and every submission parameter of the
 * application. It then starts a QueryRunnable through a QueryHandler, with this activity as the
 * listener. The reply arrives in handleQueryResponse, which either renders the XML into the layout
 * or shows an error dialog.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.background.QueryHandler;
import com.lorvaFen.airMobility.client.android.background.QueryListener;
import com.lorvaFen.airMobility.client.android.background.QueryRunnable;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Vector;

public class CustomQueryActivity extends Activity implements QueryListener {

  private LinearLayout m_xmlLayout;
  private TextView m_titleView;

  public AndroidAirMobilityApplication getAmApplication() {
    return ((CustomApplication) getApplication()).getAmApplication();
  }

  /**
   * Clears earlier content first, so a new response replaces the old one instead of being added
   * below it.
   */
  public void handleQueryResponse(boolean success, String sResult) {
    m_xmlLayout.removeAllViews();
    if (success) {
      AndroidAirMobilityApplication.addXmlDisplay(m_xmlLayout, this, sResult, 15f);
    } else {
      displayError("Error Querying Data", sResult);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.custom_query_display, null);

    m_titleView = (TextView) layout.findViewById(R.id.cutsom_query_title);
    String sTitle = getIntent().getStringExtra("title");
    m_titleView.setText(sTitle);

    m_xmlLayout = (LinearLayout) layout.findViewById(R.id.xml_layout);
    // Empties the container before the query, so only the response content is ever shown in it.
    m_xmlLayout.removeAllViews();

    String sUrl = getAmApplication().getConfigValues().getValue("serverUrl");
    String sCommand = getIntent().getStringExtra("command");

    sUrl = StringUtils.addURLParameter(sUrl, "command", sCommand);

    // Each element is a String array holding a name at index 0 and a value at index 1, added to
    // the URL in list order after the command.
    Vector parameterList = getAmApplication().getSubmissionParameters();
    for(int iParam = 0; iParam < parameterList.size(); iParam++) {
      String[] saParam = (String[]) parameterList.elementAt(iParam);
      sUrl = StringUtils.addURLParameter(sUrl, saParam[0], saParam[1]);
    }

    // Logs the complete request URL, including every submission parameter.
    Log.d("CustomQueryActivity", sUrl);

    // The activity is passed as the listener, and the title from the intent is passed along with
    // it.
    QueryHandler handler =
      new QueryHandler(this, sTitle, this);

    QueryRunnable runnable =
      new QueryRunnable(getAmApplication(), sUrl, handler);

    handler.begin(runnable);

    setContentView(layout);

  }

  private void displayError(String sTitle, String sErrorMessage) {

    new AlertDialog.Builder(this)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle(sTitle)
      .setMessage(sErrorMessage)
      .setPositiveButton("Ok", null)
      .show();

  }

}
