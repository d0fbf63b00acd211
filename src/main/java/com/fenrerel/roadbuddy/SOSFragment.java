/*
 * Shows an SOS screen that keeps a list of emergency contacts and alerts them by SMS or email,
 * adding the last accurate GPS fix and its street address when these are known. Each contact is a
 * map with "Name", "Telephones" and "Emails" keys, held in a list taken from AppSupport. The first
 * entry of each list is the one displayed, called and messaged, and the editing dialogs move the
 * chosen value to the front. A GPS listener started in onCreateView stores a fix and hands it to a
 * background geocoder, and the send paths read both results later. onDestroy stops location
 * updates and serializes the contact list to a private file.
 */
package com.fenrerel.roadbuddy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class SOSFragment extends Fragment implements OnClickListener {
	private final static String LOGTAG = SOSFragment.class.getSimpleName();
	Button sendSOSAllB;
	/**
	 * When true, the next sendSOSEmail anchors its recipient popup on sendSOSAllB instead of the
	 * view it is given, and clears this flag; onClick sets it after the send-all button sends SMS.
	 */
	public boolean sendSOSEmailAfterSMS;
	/**
	 * List of contact maps fetched from AppSupport in onCreateView, so adding, removing and
	 * reordering here act on that shared object.
	 */
	private ArrayList sosContacts;
	private SOSLA sosLA;
	/**
	 * Contact of the row last tapped; showInputDialog and showSelectionPopup edit this map, so a
	 * row tap must set it before either runs.
	 */
	private LinkedHashMap selectedSOSContactMap;
	private Button addContactB;
	private Button chooseMessageB;
	/**
	 * Null until a message is picked; while null, the SMS has no message line and the email
	 * subject falls back to the SOS string.
	 */
	private String selectedSOSMessage;
	private LocationListener locationListener;
	private LocationManager locationManager;
	/**
	 * True while a geocode task runs, so fixes arriving meanwhile are ignored and at most one
	 * lookup runs at a time.
	 */
	private boolean geocoding;
	/**
	 * Last accepted fix, with accuracy under 200 m; the address below comes from geocoding a fix,
	 * and a failed lookup leaves the previous address in place.
	 */
	private Location sosLocation;
	private Address sosLocationAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fetched before the adapter and the list listeners are created, since all of them index
		// into this list.
		sosContacts = AppSupport.getInstance().sosContacts;

		View view = inflater.inflate(R.layout.sos_fragment, container, false);
		// Returning true consumes every touch that reaches the root view, so touches do not pass
		// through to views behind the fragment.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		chooseMessageB = (Button) view.findViewById(R.id.chooseSOSMessageB);
		chooseMessageB.setTypeface(AppSupport.getInstance().appRegularFont);
		chooseMessageB.setOnClickListener(this);
		sendSOSAllB = (Button) view.findViewById(R.id.sendSOSB);
		sendSOSAllB.setTypeface(AppSupport.getInstance().appRegularFont);
		sendSOSAllB.setOnClickListener(this);
		Button sendEmailSOSB = (Button) view.findViewById(R.id.emailOnlyB);
		sendEmailSOSB.setTypeface(AppSupport.getInstance().appRegularFont);
		sendEmailSOSB.setOnClickListener(this);
		Button sendSMSSOSB = (Button) view.findViewById(R.id.smsOnlyB);
		sendSMSSOSB.setTypeface(AppSupport.getInstance().appRegularFont);
		sendSMSSOSB.setOnClickListener(this);

		ListView sosLV = (ListView) view.findViewById(R.id.sosLV);
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The add-contact button is used as the list header, which shifts every contact row down
		// by one list position.
		addContactB = (Button) li.inflate(R.layout.table_header, null, false);
		addContactB.setTypeface(AppSupport.getInstance().appBoldFont);
		// setBackground only exists from JELLY_BEAN (API 16), so older devices use the older
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			addContactB.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.top_rounded_red_button));
		} else {
			addContactB.setBackground(getResources().getDrawable(
					R.drawable.top_rounded_red_button));
		}
		addContactB.setText(getString(R.string.add_contact));
		sosLV.addHeaderView(addContactB);
		addContactB.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.showContactSelectionFragment();
			}
		});
		sosLA = new SOSLA(getActivity());
		sosLV.setAdapter(sosLA);
		sosLV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Position 0 is the header row, so the contact index is position - 1; the first
				// contact sits at position 1 and maps to index 0.
				selectedSOSContactMap = (LinkedHashMap) sosContacts.get(position - 1);
				final View viewTapped = view;
				final ArrayList telephones = (ArrayList) selectedSOSContactMap.get("Telephones");
				final String telephone;
				// Only the first number and first email are offered here; a null value selects the
				// "add" menu entries below.
				if (telephones.size() > 0) telephone = (String) telephones.get(0);
				else telephone = null;
				final ArrayList emails = (ArrayList) selectedSOSContactMap.get("Emails");
				String e;
				if (emails.size() > 0) e = (String) emails.get(0);
				else e = null;
				final String email = e;

				PopupMenu popup = new PopupMenu(getActivity(), view);
				popup.getMenuInflater();
				Menu menu = popup.getMenu();
				// Item ids 10 to 60 are matched in the click handler below. Call is added only
				// when a number exists and the device has a phone radio, and the change or add
				// entries depend on whether a value exists.
				if (telephone != null) {
					TelephonyManager tm = (TelephonyManager)
							getActivity().getSystemService(Context.TELEPHONY_SERVICE);
					if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
						menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.call));
					}
					menu.add(Menu.NONE, 20, Menu.NONE, getString(R.string.change_telephone));
				} else {
					menu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.add_telephone));
				}
				if (email != null) {
					menu.add(Menu.NONE, 40, Menu.NONE, getString(R.string.change_email));
				} else {
					menu.add(Menu.NONE, 50, Menu.NONE, getString(R.string.add_email));
				}
				menu.add(Menu.NONE, 60, Menu.NONE, getString(R.string.remove));
				popup.show();
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem menuItem) {
						final int itemID = menuItem.getItemId();
						if (itemID == 10) {
							// Non-digits are stripped before dialling, e.g. "(555) 010-2030"
							// becomes "5550102030"; ACTION_CALL places the call directly instead
							// of opening the dialer.
							String telephoneTrimmed = telephone.replaceAll("\\D", "");
							Intent callIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + telephoneTrimmed));
							startActivity(callIntent);
						} else if (itemID == 20) {
							// With more than one number a chooser of the existing numbers is
							// shown, otherwise a free-text dialog; both put the result at the
							// front of the list.
							if (telephones.size() > 1) showSelectionPopup("telephone", viewTapped);
							else showInputDialog("telephone");
						} else if (itemID == 30) showInputDialog("telephone");
						else if (itemID == 40) {
							if (emails.size() > 1) showSelectionPopup("email", viewTapped);
							else showInputDialog("email");
						} else if (itemID == 50) showInputDialog("email");
						else if (itemID == 60) {
							// Uses the position captured when the row was tapped, minus one for
							// the header; the adapter refresh then redraws the list without that
							// contact.
							sosContacts.remove(position - 1);
							sosLA.notifyDataSetChanged();
						}
						return true;
					}
				});
			}
		});

		//get location
		boolean hasGPS = getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION_GPS);
		// Location is tracked only on devices with GPS hardware; otherwise sosLocation stays null
		// and messages carry no location.
		if (hasGPS) {
			locationManager = (LocationManager)
					getActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean isLocationProviderEnabled = locationManager.isProviderEnabled(
					LocationManager.GPS_PROVIDER);
			// The user is prompted to turn GPS on, but the listener is registered regardless, so
			// fixes start arriving once the provider is enabled.
			if (!isLocationProviderEnabled) {
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.promptToEnableGPS();
			}
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					Log.d(LOGTAG, "LOCATION CHANGED");
					// Fixes with no accuracy value, or with a radius of 200 m or more, are
					// dropped; a fix that arrives while a lookup is in flight is dropped too, so
					// sosLocation is not replaced during a geocode.
					if (location.hasAccuracy() && location.getAccuracy() < 200
							&& !geocoding) {
						sosLocation = location;
						geocoding = true;
						geocode(location);
					}
				}
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				@Override
				public void onProviderEnabled(String provider) {
				}
				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			// Asks for updates at most every 5000 ms and only after moving 30 m; the listener
			// stays registered until onDestroy removes it.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000,
					30, locationListener);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored when the fragment comes back into
		// view.
		getActivity().getActionBar().setTitle(getString(R.string.sos));
	}

	@Override
	public void onDestroy() {
		//release the resources used by the locationManager if required
		if (locationManager != null) {
			// locationManager is set only on devices with GPS, so this null check covers devices
			// that never registered a listener.
			locationManager.removeUpdates(locationListener);
		}
		//save sos contacts to file.
		try {
			// Writes the whole list with Java serialization, replacing any earlier file; an
			// IOException is only printed and the list is not saved.
			File file = new File(getActivity().getFilesDir(), "SOSContacts");
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(AppSupport.getInstance().sosContacts);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// super.onDestroy is called last because the save above still needs getActivity() for the
		// files directory.
		super.onDestroy();
	}

	/**
	 * Builds a contact in the same map shape the rest of the fragment reads, storing a null name
	 * as empty text, then re-sorts the list with StringSortComparator on "Name" and refreshes the
	 * adapter. The telephone and email lists are stored as given, so later edits change those same
	 * list objects.
	 */
	public void contactSelected(String name, ArrayList<String> telephones, ArrayList<String> emails) {
		final LinkedHashMap m = new LinkedHashMap();
		if (name == null) name = "";
		m.put("Name", name);
		m.put("Telephones", telephones);
		m.put("Emails", emails);
		sosContacts.add(m);
		Collections.sort(sosContacts, new StringSortComparator("Name"));
		sosLA.notifyDataSetChanged();
	}

	/**
	 * Runs the reverse lookup on the thread pool executor so it neither blocks the UI thread nor
	 * queues behind other AsyncTasks on the serial executor; the task reads the captured location
	 * rather than its parameter array.
	 */
	void geocode(final Location location) {
		Log.d(LOGTAG, "starting geocode");
		Location[] tasklocations = new Location[]{location};
		new AsyncTask<Location, Void, Address>() {
			@Override
			protected Address doInBackground(Location... geoPoints) {
				Address foundAddress = null;
				try {
					// Asks for at most one address; an IOException, for example when the geocoding
					// service cannot be reached, leaves the result null.
					Geocoder geoCoder = new Geocoder(getActivity());
					List<Address> addressList = geoCoder.getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (addressList != null && addressList.size() > 0) {
						foundAddress = addressList.get(0);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return foundAddress;
			}

			@Override
			protected void onPostExecute(Address a) {
				Log.d(LOGTAG, "finishing geocode");
				// Runs on the UI thread; the flag is cleared on success and on failure, so the
				// next accurate fix can start a new lookup, while a null result keeps the previous
				// address.
				geocoding = false;
				if (a != null) {
					sosLocationAddress = a;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tasklocations);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			// Sends SMS first, then sets the flag so that the following email step anchors its
			// popup on the send-all button.
			case R.id.sendSOSB:
				sendSOSSMS(v);
				sendSOSEmailAfterSMS = true;
				break;
			case R.id.smsOnlyB:
				sendSOSSMS(v);
				break;
			case R.id.emailOnlyB:
				sendSOSEmail(v);
				break;
			case R.id.chooseSOSMessageB:
				final PopupMenu popup = new PopupMenu(getActivity(), v);
				popup.getMenuInflater();
				Menu menu = popup.getMenu();
				menu.add(Menu.NONE, 10, Menu.NONE, getString(R.string.sos_need_help));
				menu.add(Menu.NONE, 20, Menu.NONE, getString(R.string.sos_in_danger));
				menu.add(Menu.NONE, 30, Menu.NONE, getString(R.string.sos_lost));
				menu.add(Menu.NONE, 40, Menu.NONE, getString(R.string.sos_accident));
				menu.add(Menu.NONE, 50, Menu.NONE, getString(R.string.sos_call_me));
				menu.add(Menu.NONE, 60, Menu.NONE, getString(R.string.sos_custom));
				popup.show();
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Item 60 asks for free text in a dialog; every other item uses its own
						// menu title as the message.
						if (item.getItemId() == 60) {
							AlertDialog.Builder builder =
									new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.enter_sos_message));
							final EditText inputET = new EditText(getActivity());
							inputET.setTypeface(AppSupport.getInstance().appRegularFont);
							inputET.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
							inputET.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().
									getResources().getDimensionPixelSize(R.dimen.AppInputTextSize));
							inputET.setInputType(InputType.TYPE_CLASS_TEXT);
							builder.setView(inputET);
							// Set up the buttons
							builder.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// OK stores the text even when it is empty, while
											// Cancel leaves the previous message and the button
											// label unchanged.
											selectedSOSMessage = inputET.getText()
													.toString();
											chooseMessageB.setText(selectedSOSMessage);
										}
									});
							builder.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
							builder.show();
						} else {
							selectedSOSMessage = item.getTitle().toString();
							chooseMessageB.setText(selectedSOSMessage);
						}
						popup.dismiss();
						return true;
					}
				});
				break;
		}
	}

	/**
	 * Converts the recipients into the String[] that EXTRA_EMAIL expects, passes the body as
	 * styled text parsed from HTML, and lets the user pick a mail app through a chooser.
	 */
	void sendEmail(ArrayList<String> recipients, String subject, String messageBody) {
		String[] recipientsArray = new String[recipients.size()];
		recipientsArray = recipients.toArray(recipientsArray);
		Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);
		intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, recipientsArray);
		intentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intentEmail.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(messageBody));
		intentEmail.setType("message/html");
		startActivity(Intent.createChooser(intentEmail,
				getString(R.string.choose_email_provider)));
	}

	boolean sendSOSEmail(View view) {
		// after "send all" the popup is anchored to that button
		if (sendSOSEmailAfterSMS) {
			view = sendSOSAllB;
			sendSOSEmailAfterSMS = false;
		}
		// Both lists grow in step, one entry for each contact with at least one email, so
		// contactsWithEmails[i] names the owner of emailAddresses[i].
		final ArrayList emailAddresses = new ArrayList();
		final ArrayList contactsWithEmails = new ArrayList();
		int contactCount = sosContacts.size();
		boolean ok = true;
		String errorMessage = null;
		for (int contactIndex = 0; contactIndex < contactCount; contactIndex++) {
			LinkedHashMap sosContactMap = (LinkedHashMap) sosContacts.get(contactIndex);
			final ArrayList emails = (ArrayList) sosContactMap.get("Emails");
			if (emails.size() > 0) {
				final String email = (String) emails.get(0);
				emailAddresses.add(email);
				contactsWithEmails.add(sosContactMap.get("Name"));
			}
		}
		// An empty contact list is reported before a list whose contacts all lack an email; either
		// error is broadcast locally and nothing is sent.
		if (sosContacts.size() == 0) {
			errorMessage = getString(R.string.add_contact_email_first);
		} else if (emailAddresses.size() == 0) {
			errorMessage = getString(R.string.no_contact_with_email);
		}
		if (errorMessage != null) {
			ok = false;
			Intent broadcastIntent = new Intent("ShowDialog");
			broadcastIntent.putExtra("Message", errorMessage);
			LocalBroadcastManager.getInstance(getActivity()).
					sendBroadcast(broadcastIntent);
		} else {
			StringBuilder messageStringBuilder = new StringBuilder();
			String googleURLString = null;
			String locationDescription;
			if (sosLocation != null) {
				// Coordinates use five decimals and a dot in any locale, so 51.5007, -0.1246
				// becomes "51.50070,-0.12460".
				googleURLString = "http://maps.google.com/maps?q=";
				googleURLString = googleURLString + String.format(Locale.US, "%.5f", sosLocation.getLatitude())
						+ "," + String.format(Locale.US, "%.5f", sosLocation.getLongitude());
				locationDescription = getString(R.string.my_location)
						+ " " + String.format(Locale.US, "%.5f", sosLocation.getLatitude())
						+ ", " + String.format(Locale.US, "%.5f", sosLocation.getLongitude());
				// Address lines are joined with "<br />", then the admin area is added when
				// present, e.g. lines "L0", "L1" and area "A" give "L0<br />L1<br />A".
				String fullAddress = null;
				if (sosLocationAddress != null) {
					fullAddress = new String();
					int addressLinesMax =
							sosLocationAddress.getMaxAddressLineIndex();
					for (int addressLine = 0; addressLine <= addressLinesMax;
					     addressLine++) {
						fullAddress = fullAddress
								+ sosLocationAddress.getAddressLine(addressLine) +
								"<br />";
					}
					if (sosLocationAddress.getAdminArea() != null
							&& sosLocationAddress.getAdminArea().length() > 0) {
						fullAddress = fullAddress +
								sosLocationAddress.getAdminArea();
					}
					locationDescription = locationDescription
							+ "<br />" + fullAddress;
				}
				// The coordinates and the address together form one link to the maps query, placed
				// above the sign-off paragraph.
				messageStringBuilder.append("<p><a href=\"" + googleURLString + "\">" +
						locationDescription + "</a></p>");
			}
			String roadBuddyWebLink = "<a href=\"http://www.app-home.example\">"
					+ getString(R.string.visit_web_page) + ".</a>";
			messageStringBuilder.append("<p><b>" + getString(R.string.sent_from_roadbuddy) + "</b><br />" +
					roadBuddyWebLink + "</p>");
			String subject;
			// The chosen SOS message becomes the email subject; the body holds only the location
			// and the sign-off.
			if (selectedSOSMessage == null) subject = getString(R.string.sos);
			else subject = selectedSOSMessage;
			final String messageBody = messageStringBuilder.toString();

			// A single address goes straight to the chooser; with several, a popup asks who should
			// receive it.
			if (emailAddresses.size() == 1) {
				sendEmail(emailAddresses, subject, messageBody);
			} else {
				PopupMenu popup = new PopupMenu(getActivity(), view);
				popup.getMenuInflater();
				Menu menu = popup.getMenu();
				// Item 0 is "all contacts" and item i is contactsWithEmails[i-1], so picking i
				// sends to emailAddresses[i-1]; with two addresses, ids 0, 1 and 2 mean both,
				// first and second.
				final ArrayList menuItems = new ArrayList(contactsWithEmails);
				menuItems.add(0, getString(R.string.all_contacts));
				int menuItemCount = menuItems.size();
				for (int i = 0; i < menuItemCount; i++) {
					menu.add(Menu.NONE, i, Menu.NONE, (String) menuItems.get(i));
				}
				popup.show();
				final String subjectText = subject;
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem menuItem) {
						final int itemID = menuItem.getItemId();
						if (itemID == 0) {
							sendEmail(emailAddresses, subjectText, messageBody);
						} else {
							String email = (String) emailAddresses.get(itemID - 1);
							ArrayList addresses = new ArrayList();
							addresses.add(email);
							sendEmail(addresses, subjectText, messageBody);
						}
						return true;
					}
				});
			}
		}
		return ok;
	}

	/**
	 * Collects each contact's first number, checks that sending is possible, builds a plain-text
	 * body and sends it, asking first when several numbers exist. Returns false when an error
	 * dialog was broadcast instead.
	 */
	boolean sendSOSSMS(final View view) {
		final ArrayList telephoneNumbers = new ArrayList();
		final ArrayList contactsWithTelephones = new ArrayList();
		int contactCount = sosContacts.size();
		boolean ok = true;
		String errorMessage = null;
		for (int contactIndex = 0; contactIndex < contactCount; contactIndex++) {
			LinkedHashMap sosContactMap = (LinkedHashMap) sosContacts.get(contactIndex);
			final ArrayList telephones = (ArrayList) sosContactMap.get("Telephones");
			if (telephones.size() > 0) {
				String telephone = (String) telephones.get(0);
				// Keeps digits only, so "+1 (555) 010-2030" becomes "15550102030".
				telephone = telephone.replaceAll("\\D", "");
				telephoneNumbers.add(telephone);
				contactsWithTelephones.add(sosContactMap.get("Name"));
			}
		}
		// Checks run in order: no contacts, then no contact with a number, then a device without
		// telephony; only the first error found is shown.
		if (sosContacts.size() == 0) {
			errorMessage = getString(R.string.add_contact_telephone_first);
		} else if (telephoneNumbers.size() == 0) {
			errorMessage = getString(R.string.no_contact_with_telephone);
		} else if (!getActivity().getPackageManager().
				hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			errorMessage = getString(R.string.no_sms);
		}
		if (errorMessage != null) {
			ok = false;
			Intent broadcastIntent = new Intent("ShowDialog");
			broadcastIntent.putExtra("Message", errorMessage);
			LocalBroadcastManager.getInstance(getActivity()).
					sendBroadcast(broadcastIntent);
		} else {
			// With message "M", address lines "L0" and "L1" and area "A", the body is "M\n", then
			// the location label, a space, the maps URL and a space, then "L0, L1, A".
			String messageBody = "";
			if (selectedSOSMessage != null) {
				messageBody = selectedSOSMessage + "\n";
			}
			if (sosLocation != null) {
				String googleURLString = "http://maps.google.com/maps?q=";
				googleURLString = googleURLString + String.format(Locale.US, "%.5f", sosLocation.getLatitude())
						+ "," + String.format(Locale.US, "%.5f", sosLocation.getLongitude());
				messageBody = messageBody + getString(R.string.my_location) + " " + googleURLString
						+ " ";
			}
			// The address is appended on its own, outside the location check, but it is only ever
			// set after a fix has been stored.
			if (sosLocationAddress != null) {
				int addressLinesMax = sosLocationAddress.getMaxAddressLineIndex();
				for (int addressLine = 0; addressLine <= addressLinesMax; addressLine++) {
					messageBody = messageBody + sosLocationAddress.getAddressLine(addressLine) + ", ";
				}
				if (sosLocationAddress.getAdminArea() != null
						&& sosLocationAddress.getAdminArea().length() > 0)
					messageBody = messageBody + sosLocationAddress.getAdminArea();
			}

			final String message = messageBody;
			//send without asking here if only one contact
			if (telephoneNumbers.size() == 1) {
				ArrayList recipients = new ArrayList();
				recipients.add(telephoneNumbers.get(0));
				sendSMS(recipients, message);
			} else {
				PopupMenu popup = new PopupMenu(getActivity(), view);
				popup.getMenuInflater();
				Menu menu = popup.getMenu();
				// Same layout as the email popup: item 0 sends to everyone and item i sends to
				// telephoneNumbers[i-1].
				final ArrayList menuItems = new ArrayList(contactsWithTelephones);
				menuItems.add(0, getString(R.string.all_contacts));
				int menuItemCount = menuItems.size();
				for (int i = 0; i < menuItemCount; i++) {
					menu.add(Menu.NONE, i, Menu.NONE, (String) menuItems.get(i));
				}
				popup.show();
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem menuItem) {
						final int itemID = menuItem.getItemId();
						if (itemID == 0) {
							sendSMS(telephoneNumbers, message);
						} else {
							String telephoneNumber = (String) telephoneNumbers.get(itemID - 1);
							ArrayList recipients = new ArrayList();
							recipients.add(telephoneNumber);
							sendSMS(recipients, message);
						}
						return true;
					}
				});
			}
		}
		return ok;
	}

	/**
	 * Numbers arrive as digits only from sendSOSSMS. A message past one SMS goes in parts. Every
	 * message shares one "SMS_SENT" PendingIntent with request code 0, given for its first part
	 * only, and no delivery intent is set.
	 */
	void sendSMS(ArrayList telephoneNumbers, final String message) {
		ArrayList sentPIs = new ArrayList();
		PendingIntent sentPI = PendingIntent.getBroadcast(
				getActivity(), 0, new Intent("SMS_SENT"), 0);
		sentPIs.add(sentPI);
		SmsManager sms = SmsManager.getDefault();
		int numberCount = telephoneNumbers.size();
		for (int numberIndex = 0; numberIndex < numberCount; numberIndex++) {
			String telephoneNumber = (String) telephoneNumbers.get(numberIndex);
			// divideMessage splits the text into SMS-sized parts, and each number receives the
			// same parts in its own call.
			sms.sendMultipartTextMessage(telephoneNumber, null, sms.divideMessage(message), sentPIs, null);
		}
	}

	/**
	 * Shows a text dialog whose non-empty result is inserted at index 0 of selectedSOSContactMap's
	 * telephone or email list, so it becomes the displayed and used value. Any argument other than
	 * "telephone" is treated as email.
	 */
	void showInputDialog(String requestedInput) {
		final boolean telephoneInput = requestedInput.equals("telephone") ? true :
				false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (telephoneInput) {
			builder.setTitle(getString(R.string.add_telephone));
		} else {
			builder.setTitle(getString(R.string.add_email));
		}
		final EditText inputET = new EditText(getActivity());
		inputET.setTypeface(AppSupport.getInstance().appRegularFont);
		inputET.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
		inputET.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().
				getResources().getDimensionPixelSize(R.dimen.AppInputTextSize));
		if (telephoneInput) {
			// Numbers get a numeric keyboard, emails a text keyboard with the email-address
			// variation.
			inputET.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			inputET.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		builder.setView(inputET);
		// Set up the buttons
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String inputText = "";
						if (inputET.getText() != null) {
							inputText = inputET.getText().toString();
						}
						// Empty input is ignored; older values stay in the list after the new one
						// instead of being replaced.
						if (inputText.length() > 0) {
							if (telephoneInput) {
								ArrayList telephones =
										(ArrayList) selectedSOSContactMap.
												get("Telephones");
								telephones.add(0, inputText);
							} else {
								ArrayList emails =
										(ArrayList) selectedSOSContactMap.
												get("Emails");
								emails.add(0, inputText);
							}
							sosLA.notifyDataSetChanged();
						}
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Lists the contact's numbers or emails from a copy plus a final "add" entry; choosing an
	 * existing value moves it to the front, and choosing "add" opens the input dialog.
	 */
	void showSelectionPopup(String itemString, View view) {
		boolean telephoneInput = itemString.equals("telephone");
		ArrayList menuItems;
		if (telephoneInput) {
			menuItems = new ArrayList((ArrayList) selectedSOSContactMap.get("Telephones"));
			menuItems.add(getString(R.string.add_telephone));
		} else {
			menuItems = new ArrayList((ArrayList) selectedSOSContactMap.get("Emails"));
			menuItems.add(getString(R.string.add_email));
		}
		PopupMenu popup = new PopupMenu(getActivity(), view);
		final ArrayList finalMenuItems = menuItems;
		popup.getMenuInflater();
		Menu menu = popup.getMenu();
		int menuItemCount = menuItems.size();
		for (int i = 0; i < menuItemCount; i++) {
			// Each menu id equals the item's index in the copy, which matches its index in the
			// contact's list at the time the popup is built.
			menu.add(Menu.NONE, i, Menu.NONE, (String) menuItems.get(i));
		}
		popup.show();
		final boolean isTelephone = telephoneInput;
		popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				final int itemID = item.getItemId();
				// The last id is the appended "add" entry, e.g. with three numbers it is id 3.
				if (itemID == finalMenuItems.size() - 1) {
					showInputDialog(isTelephone ? "telephone" : "email");
				} else {
					String selectedItem = (String) finalMenuItems.get(itemID);
					if (isTelephone) {
						ArrayList telephones =
								(ArrayList) selectedSOSContactMap.
										get("Telephones");
						// Moves the choice to the front: ["A","B","C"] with id 2 removes "C" and
						// inserts it at 0, giving ["C","A","B"].
						telephones.remove(itemID);
						telephones.add(0, selectedItem);
					} else {
						ArrayList emails =
								(ArrayList) selectedSOSContactMap.
										get("Emails");
						emails.remove(itemID);
						emails.add(0, selectedItem);
					}
					sosLA.notifyDataSetChanged();
				}
				return true;
			}
		});
	}

	/**
	 * Adapter with one row per contact in sosContacts, showing the name, the first number and the
	 * first email.
	 */
	private class SOSLA extends BaseAdapter {
		private Context context;

		public SOSLA(Context context) {
			this.context = context;
		}

		public int getCount() {
			return sosContacts.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns null; the item click handler reads sosContacts directly rather than using the
		 * adapter.
		 */
		public Object getItem(int position) {
			return null;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Typefaces are set only when a row is first inflated; a recycled row keeps them, and
			// only its texts are rewritten below.
			if (rowView == null) {
				LayoutInflater inflater =
						(LayoutInflater) context.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.sos_table_row_view, null);
				TextView nameTV = (TextView) rowView.findViewById(R.id.nameTV);
				nameTV.setTypeface(AppSupport.getInstance().appRegularFont);
				TextView telephoneTV = (TextView) rowView.findViewById(R.id.telephoneTV);
				telephoneTV.setTypeface(AppSupport.getInstance().appRegularFont);
				TextView emailTV = (TextView) rowView.findViewById(R.id.emailTV);
				emailTV.setTypeface(AppSupport.getInstance().appRegularFont);
			}
			LinkedHashMap sosContactMap = (LinkedHashMap) sosContacts.get(position);
			String name = (String) sosContactMap.get("Name");
			ArrayList telephones = (ArrayList) sosContactMap.get("Telephones");
			String telephone;
			// A contact with no number or no email shows "-" in that column.
			if (telephones.size() > 0) telephone = (String) telephones.get(0);
			else telephone = "-";
			ArrayList emails = (ArrayList) sosContactMap.get("Emails");
			String email;
			if (emails.size() > 0) email = (String) emails.get(0);
			else email = "-";
			TextView nameTV = (TextView) rowView.findViewById(R.id.nameTV);
			nameTV.setText(name);
			TextView telephoneTV = (TextView) rowView.findViewById(R.id.telephoneTV);
			telephoneTV.setText(telephone);
			TextView emailTV = (TextView) rowView.findViewById(R.id.emailTV);
			emailTV.setText(email);
			return rowView;
		}
	}

}
