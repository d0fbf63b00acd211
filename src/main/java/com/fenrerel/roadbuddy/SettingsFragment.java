/*
 * Builds a settings screen from a fixed seven-row list. The inner adapter draws the rows, and the
 * item-click listener set in onCreateView handles taps by position. The dim-screen and
 * measurements rows open dialogs that write booleans to the "MinorPrefs" preferences and then call
 * notifyDataSetChanged, so getView reads the same keys again and refreshes the row subtitles.
 * Other rows hand off to the hosting MainActivity, start email, SMS or share intents, or send a
 * local "ShowWebView" broadcast with a "URLString" extra, as the footer button does. The position
 * numbers in the click listener and in getView must stay in step, because both use only the
 * position to pick a row.
 */
package com.fenrerel.roadbuddy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * The fragment is its own click listener so that the footer button's tap goes through onClick,
 * which picks the button by id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final String LOGTAG = SettingsFragment.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }

    
    /**
     * Inflates the layout, sets up the footer button and the settings list, and returns the root
     * view. The view is not attached here because attachToRoot is false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }});


        Button footerB = (Button) view.findViewById(R.id.footerB);
        footerB.setTypeface(AppSupport.getInstance().appRegularFont);
        // The footer shows a localized prompt, a colon, a line break and the site address on the
        // second line.
        String footerString = getString(R.string.for_more_visit_site) + ":\nwww.vendor-site.example";
        footerB.setText(footerString);
        footerB.setOnClickListener(this);
        
        
        // The adapter is final so that the dialog button callbacks below can call
        // notifyDataSetChanged on the same instance the list uses.
        final SettingsLA settingsLA = new SettingsLA(getActivity());
        ListView settingsLV = (ListView) view.findViewById(R.id.settingsLV);
        settingsLV.setAdapter(settingsLA);
        // Each position here matches a title set in getView; for example, position 2 is the
        // measurements row and position 4 is tell-a-friend.
        settingsLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    // The cast requires the fragment to be hosted by MainActivity; any other host
                    // makes this line throw ClassCastException.
                    MainActivity mainActivity = (MainActivity) getActivity(); 
                    mainActivity.showAccountFragment();
                }
                else if (position == 1) {
                    // Both buttons write a boolean under "DimScreen" and then refresh the list.
                    // Closing the dialog any other way writes nothing.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Panel);
                    dialog.setMessage(getString(R.string.dim_screen_question));
                    dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The file name "MinorPrefs" and the key "DimScreen" must match what
                            // getView reads, or the subtitle will show the default.
                            SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = minorPrefs.edit();
                            editor.putBoolean("DimScreen", false);
                            // commit writes synchronously, so the new value is already stored when
                            // notifyDataSetChanged makes getView read it back.
                            editor.commit();
                            dialog.cancel();
                            settingsLA.notifyDataSetChanged();
                        }});
                    dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = minorPrefs.edit();
                            editor.putBoolean("DimScreen", true);
                            editor.commit();
                            dialog.cancel();
                            settingsLA.notifyDataSetChanged();
                        }});
                    // With cancelable set, back or a tap outside closes the dialog and leaves the
                    // stored preference as it was.
                    dialog.setCancelable(true);
                    dialog.create().show();
                }
                else if (position == 2) {
                    // Uses the same pattern with "MetricMeasurements": the metric button stores
                    // true and the US button stores false, which matches how getView maps true to
                    // the metric label.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Panel);
                    dialog.setMessage(getString(R.string.measurements_question));
                    dialog.setPositiveButton(getString(R.string.metric), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = minorPrefs.edit();
                            editor.putBoolean("MetricMeasurements", true);
                            editor.commit();
                            dialog.cancel();
                            settingsLA.notifyDataSetChanged();
                        }});
                    dialog.setNegativeButton(getString(R.string.us), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = minorPrefs.edit();
                            editor.putBoolean("MetricMeasurements", false);
                            editor.commit();
                            dialog.cancel();
                            settingsLA.notifyDataSetChanged();
                        }});
                    dialog.setCancelable(true);
                    dialog.create().show();
                }
                else if (position == 3){
                    // The message/rfc822 type limits the chooser to apps that handle email. The
                    // support address is set as the recipient through EXTRA_EMAIL.
                    Intent intentEmail = new Intent(Intent.ACTION_SEND);
                    intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@vendor-site.example" });
                    intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support));
                    intentEmail.setType("message/rfc822");
                    // createChooser shows the picker on every tap instead of reusing a default
                    // app.
                    startActivity(Intent.createChooser(intentEmail, getString(R.string.choose_email_provider)));

                }
                else if (position == 4){
            		// The popup is anchored to the tapped row. Item ids 10, 20, 30 and 40 are what
            		// onMenuItemClick checks to pick the share channel.
            		PopupMenu popup = new PopupMenu(getActivity(), view);
            		popup.getMenuInflater();
            		Menu menu = popup.getMenu();
            		menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.email));
            		menu.add(Menu.NONE, 20, Menu.NONE, "Facebook");
					PackageManager pm = getActivity().getPackageManager();
					// The SMS entry is added only when the device reports telephony, so id 30
					// cannot be chosen on devices without it.
					if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						menu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.sms));
					}
            		menu.add(Menu.NONE, 40, Menu.NONE, "Twitter");
            	    
            		popup.show();
            		
            	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            	    	
            	        @Override
            	        public boolean onMenuItemClick(MenuItem item) {
            	        	
            	    		int itemID = item.getItemId();
            	    		
            	    		// Every share message below includes both store links.
            	    		String iosAppStoreURLString = "http://bit.ly/1o5BZW4";
            	    		String googlePlayURLString = "http://play.google.com/store/apps/details?id=com.fenrerel.roadbuddy";

                			// The email body is HTML: a paragraph with the promo text, two line
                			// breaks, then a sentence with two anchor links. Html.fromHtml turns
                			// it into styled text, so the links stay clickable in EXTRA_TEXT.
                			if (itemID == 10) {
                				StringBuilder storesLinkString = new StringBuilder();
                				storesLinkString.append(getString(R.string.download_roadbuddy) + " ");
                				storesLinkString.append("<a href=\"" + googlePlayURLString + "\">Google Play</a>");
                				storesLinkString.append(" " + getString(R.string.or_on) + " ");
                				storesLinkString.append("<a href=\"" + iosAppStoreURLString + "\">iOS App Store</a>");
                				storesLinkString.append(".");

                				StringBuilder body = new StringBuilder();
                				body.append("<p>");
                				body.append(getString(R.string.road_buddy_promo));
                				body.append("<br /><br />");
                				body.append(storesLinkString);
                				body.append("</p>");
                				
            	                Intent intentEmail = new Intent(Intent.ACTION_SEND);
            	                intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check_out_roadbuddy));
            	                intentEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body.toString()));
            	                intentEmail.setType("message/html");
            	                startActivity(Intent.createChooser(intentEmail, getString(R.string.choose_email_provider)));

                			} else if (itemID == 20) {
                				
                				// Builds plain text in the form "check out … on Android: <store
                				// link> or on iOS: <store link>" and passes it to
                				// MainActivity.facebookPost with null as the second argument.
                				String shareText = getString(R.string.check_out_roadbuddy) + " " + getString(R.string.on) + " ";
                				String androidText = "Android: " + googlePlayURLString;
                				String separatorText = " " + getString(R.string.or_on) + " ";
                				String iosText =  "iOS: " + iosAppStoreURLString;
                				MainActivity mainActivity = (MainActivity)getActivity();
                				mainActivity.facebookPost(shareText + androidText + separatorText + iosText, null);
                				
                			} else if (itemID == 30) {

                				String shareText = getString(R.string.check_out_roadbuddy) + " " + getString(R.string.on) + " ";
                				String androidText = "Android: " + googlePlayURLString;
                				String separatorText = " " + getString(R.string.or_on) + " ";
                				String iosText =  "iOS: " + iosAppStoreURLString;
                				
                				// Opens a messaging app with the text filled in through the
                				// "sms_body" extra. The mms-sms directory type selects the
                				// platform's SMS/MMS handler.
                				Intent intent = new Intent(Intent.ACTION_VIEW);
                				intent.putExtra("sms_body", shareText + androidText + separatorText + iosText);
                				intent.setType("vnd.android-dir/mms-sms");
                				startActivity(intent);

                			} else if (itemID == 40) {
                				
                				// Builds the same text as the Facebook and SMS branches, using a
                				// StringBuilder.
                				StringBuilder body = new StringBuilder();
                				body.append(getString(R.string.check_out_roadbuddy) + " " + getString(R.string.on) + " ");
                				body.append("Android: " + googlePlayURLString);
                				body.append(" " + getString(R.string.or_on) + " ");
                				body.append("iOS: " + iosAppStoreURLString);

                                // Prefer an installed Twitter app if one handles tweet intents
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=tweet"));
                                // Finds the activities that can view a tweet URL. The loop keeps
                                // the last match whose lower-cased package name starts with
                                // "com.twitter", so if there are several such packages, the last
                                // one wins.
                                final PackageManager pm = getActivity().getPackageManager();
                                List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
                                String packageName = null;
                                for (final ResolveInfo info : matches) {
                                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                                        packageName = info.activityInfo.packageName;
                                    }
                                }

                                // The share itself is a plain-text ACTION_SEND. If a package was
                                // found, setPackage limits the chooser to that app; otherwise any
                                // app that accepts plain text is offered.
                                Intent tweetIntent = new Intent();
                                tweetIntent.setAction(Intent.ACTION_SEND);
                                tweetIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
                                tweetIntent.setType("text/plain");

                                if (packageName != null) {
                                    tweetIntent.setPackage(packageName);
                                }
                               
                                startActivity(Intent.createChooser(tweetIntent, getResources().getText(R.string.send_tweet_using) + ":"));
                			}
                    	    // Returning true marks the menu click as handled.
                    	    popup.dismiss();
                			
                			return true;
            	        }
            	    });
                }
                else if (position == 5){
                	// The title is changed here before the web view is shown by the broadcast's
                	// receiver. onResume sets the settings title again when this fragment resumes.
                	getActivity().getActionBar().setTitle(getString(R.string.privacy_policy));
                	
                    // A local broadcast stays inside this app and reaches only receivers
                    // registered for the "ShowWebView" action; the page address goes in the
                    // "URLString" extra.
                    Intent showWebViewIntent = new Intent("ShowWebView");
                    showWebViewIntent.putExtra("URLString", "http://vendor-site.example/privacy-policy");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(showWebViewIntent);
                }
            }});

        
        return view;
    }
    
    @Override
    public void onResume() {

        super.onResume();

        // Sets the settings title again, because the privacy row and the footer replace it before
        // leaving this screen.
        getActivity().getActionBar().setTitle(getString(R.string.settings));
    }

    @Override
    public void onClick(View v) {
        
        // Only footerB is registered with this listener, so any other id falls to the default case
        // and does nothing.
        switch (v.getId()) {
            case R.id.footerB:
            	
            	// Hands off the same way as the privacy row: it sets the title and then broadcasts
            	// ShowWebView with the site address.
            	getActivity().getActionBar().setTitle(getString(R.string.app_name));
            	
            	Intent intent = new Intent("ShowWebView");
            	intent.putExtra("URLString", "http://vendor-site.example");
            	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                break;
            default:
                break;
          }
    }

    /**
     * The adapter has no backing data. Each getView call works out the row's title and subtitle
     * from the position and the stored preferences.
     */
    private class SettingsLA extends BaseAdapter {

        private Context context;


        public SettingsLA(Context context) {
            this.context = context;
        }


        @Override
        public int getCount() {
        	
            // The count is fixed at seven to match title positions 0 to 6 in getView. Adding a row
            // means changing this number, the title chain and the click listener together.
            return 7;
        }
 
        @Override
        public long getItemId(int position) {

            return position;
        }
 
        @Override
        public Object getItem(int position) {

            // No item objects exist; rows are identified only by position, which getItemId also
            // returns.
            return null;
        }
 
        @Override
        public View getView(int position, View view, ViewGroup parent) {
 
            // The fonts are set only when a row is inflated. Recycled views keep their typeface,
            // so each call only updates text and visibility.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.settings_table_row_view, null);

                TextView titleTV = (TextView) view.findViewById(R.id.mainTV);
                titleTV.setTypeface(AppSupport.getInstance().appRegularFont);

                TextView subTitleTV = (TextView) view.findViewById(R.id.secondaryTV);
                subTitleTV.setTypeface(AppSupport.getInstance().appRegularFont);
            }
 
            String title = null;
            if (position == 0){
            	title = context.getString(R.string.profile);
            }
            else if (position == 1){
            	title = context.getString(R.string.dim_screen);
            }
            else if (position == 2){
            	title = context.getString(R.string.measurements);
            }
            else if (position == 3){
            	title = context.getString(R.string.contact_us);
            }
            else if (position == 4){
            	title = context.getString(R.string.tell_friend);
            }
            else if (position == 5){
            	title = context.getString(R.string.privacy_policy);
            }
            else if (position == 6){
            	title = context.getString(R.string.restore_in_app);
            }
            
            TextView titleTV = (TextView) view.findViewById(R.id.mainTV);
            titleTV.setText(title);
            
            TextView subTitleTV = (TextView) view.findViewById(R.id.secondaryTV);
            // Only rows 1 and 2 have a subtitle. INVISIBLE keeps its space, so all rows keep the
            // same layout height.
            if (position != 1 && position != 2){
            	subTitleTV.setVisibility(View.INVISIBLE);
            }
            else {
                SharedPreferences minorPrefs = context.getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
                // If a key has never been written, dim screen defaults to false, shown as No, and
                // measurements default to true, shown as Metric.
                Boolean dimScreen = minorPrefs.getBoolean("DimScreen", false);
                Boolean metricMeasurements = minorPrefs.getBoolean("MetricMeasurements", true);
                
                if (position == 1 && dimScreen == true){
                	subTitleTV.setText(context.getString(R.string.yes));
                }
                else if (position == 1 && dimScreen == false){
                	subTitleTV.setText(context.getString(R.string.no));
                }
                else if (position == 2 && metricMeasurements == true){
                	subTitleTV.setText(context.getString(R.string.metric));
                }
                else if (position == 2 && metricMeasurements == false){
                	subTitleTV.setText(context.getString(R.string.us));
                }
                // Visibility is set back to VISIBLE because a recycled view may come from a row
                // that was made INVISIBLE.
                subTitleTV.setVisibility(View.VISIBLE);
            }
            
            return view;
        }
    }
}
