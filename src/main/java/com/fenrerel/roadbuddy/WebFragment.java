/*
 * Shows a web page in a WebView, with a non-cancellable progress dialog until a page finishes
 * loading. When the URL contains "terms" and "TermsAccepted" in "MinorPrefs" is false, it shows an
 * instructions dialog and turns actionBarItem1 into an "ACCEPT" button. A tap on that item arrives
 * as the local "ActionBarItem1Tapped" broadcast, which is registered in onCreate and unregistered
 * in onDetach, and triggers the activity's back handling. The URL goes into saved state because
 * newInstance only sets a field.
 */
package com.fenrerel.roadbuddy;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebFragment extends Fragment implements View.OnClickListener {

	private static final String LOGTAG = WebFragment.class.getSimpleName();
	private View inflatedView;
	private ProgressDialog progressDialog;
	private WebView webView;
	private String urlString;

	public static WebFragment newInstance(String urlString) 
	{
		WebFragment f = new WebFragment();
		f.urlString = urlString;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			urlString = savedInstanceState.getString("URLString");
		}

		// This registration is paired with the unregister in onDetach. Without that, a tap after
		// the fragment leaves would still reach this receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionBarItem1Tapped, 
				new IntentFilter("ActionBarItem1Tapped"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Save necessary values			
		outState.putString("URLString", urlString);
	}	

	@Override
	public void onStop()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onStop();
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		inflatedView = inflater.inflate(R.layout.web_view, container, false);
		// Don't remove the line below
		inflatedView.bringToFront();
		// Prevent viewing through
		inflatedView.setOnTouchListener(new View.OnTouchListener() 
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		webView = (WebView) inflatedView.findViewById(R.id.webViewWV);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				// Only the first page to finish while the dialog exists runs this block, because
				// the dialog is set to null here. onStop also nulls it, so a load that finishes
				// after stop skips the terms check.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;

					// Check whether the terms have already been accepted
					Boolean termsAccepted = getActivity().getSharedPreferences("MinorPrefs", 
							Context.MODE_PRIVATE).getBoolean("TermsAccepted", false);

					// This is a substring test, so any URL containing "terms" counts as the terms
					// page.
					if (termsAccepted == false && urlString.contains("terms"))
					{
						// Show dialog to let user know what to do
						Intent broadcastIntent = new Intent("ShowDialog");
						broadcastIntent.putExtra("Message", getActivity().getString(R.string.accept_terms));
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);

						MainActivity mainActivity = (MainActivity) getActivity();
						mainActivity.actionBarItem1.setTitle(getString(R.string.accept).toUpperCase());
						mainActivity.actionBarItem1.setVisible(true);
					}

				}
			}
		});

		// The dialog is up before loadUrl starts, so it covers the whole first load.
		showProgressDialog();
		webView.loadUrl(urlString);
		webView.getSettings().setJavaScriptEnabled(true); // enable javascript

		return inflatedView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (urlString.contains("terms"))
		{
			getActivity().getActionBar().setTitle(getString(R.string.terms_conditions));
		}
	}    

	@Override
	public void onDetach() {
		super.onDetach();

		MainActivity mainActivity = (MainActivity) getActivity();
		// The accept item is hidden whenever this fragment leaves, whether or not the terms check
		// showed it.
		mainActivity.actionBarItem1.setVisible(false);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionBarItem1Tapped);
	}

	@Override
	public void onClick(View v) 
	{

	}
	private BroadcastReceiver actionBarItem1Tapped = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			MainActivity mainActivity = (MainActivity) getActivity();
			// The accept tap only runs the activity's back handling. Nothing in this class stores
			// that the terms were accepted.
			mainActivity.onBackPressed();
		}
	};	

	private void showProgressDialog()
	{
		// An existing dialog is shown again instead of creating a second one. setCancelable(false)
		// keeps the user from dismissing it before the page finishes.
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Holo_Light_Panel);
			progressDialog.setMessage(getActivity().getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}
}
