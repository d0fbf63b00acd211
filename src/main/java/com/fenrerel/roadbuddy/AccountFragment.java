/*
 * Shows and edits the user's account profile, filling text fields and three spinners from the
 * shared AppSupport accountMap when the view is created. Spinner choices are copied into fields by
 * onItemSelected, and the date-of-birth field opens a date picker. dataSaved reads those fields
 * and views, so it needs onCreateView to have run first. It writes the values back into
 * accountMap, serializes the map to a file in the app's files directory and sends changed values
 * to WebServicesManager as a PATCH. The "MetricMeasurements" preference only changes which rows
 * the height and weight spinners offer; stored values stay in meters and kilograms.
 */
package com.fenrerel.roadbuddy;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class AccountFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    private static final String LOGTAG = AccountFragment.class.getSimpleName();

    /**
     * Read from preferences in onCreateView and used only to pick the spinner rows and the
     * rounding of the stored weight.
     */
    private Boolean                 usesMetricSystem;

    /**
     * Null until loaded from the map or picked in the dialog; dataSaved stores and posts it only
     * when non-null.
     */
    private Date                    dob;
    private EditText                emailET,
                                    nameET,
                                    surnameET,
                                    dobET;

    private Spinner                 genderS;
    /**
     * 0 means no choice, and 1 and 2 equal the spinner positions of the female and male rows;
     * dataSaved posts 1 as "female" and any other non-zero value as "male".
     */
    private int                     selectedGender;

    private Spinner                 heightS;
    /**
     * Holds the labels, with a blank row at position 0; heightMValuesArray has no blank, so the
     * label at spinner position p pairs with value p-1.
     */
    private ArrayList<String>       heightsArray;
    private ArrayList<Float>        heightMValuesArray;
    /**
     * In meters; 0 means unset, and dataSaved then leaves the map and the request without a
     * height.
     */
    private float                   selectedHeightM;

    private Spinner                 weightS;
    private ArrayList<String>       weightsArray;
    private ArrayList<Float>        weightKGValuesArray;
    /**
     * In kilograms; 0 means unset, as for selectedHeightM.
     */
    private float                   selectedWeightKG;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.account_fragment, container, false);

        // Consume touch events so they don't pass through this view.
        //
        fragmentView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });

        // When the key has never been written, the default true shows metric rows.
        SharedPreferences minorPrefs = getActivity().getSharedPreferences("MinorPrefs", Context.MODE_PRIVATE);
        usesMetricSystem = minorPrefs.getBoolean("MetricMeasurements", true);

        // READ ACCOUNT MAP
        // ================
        //
        LinkedHashMap accountMap = AppSupport.getInstance().accountMap;

        // HEADING1TV.
        // ===========
        //
        TextView heading1TV = (TextView) fragmentView.findViewById(R.id.heading1TV);
        heading1TV.setTypeface(AppSupport.getInstance().appBoldFont);

        // HEADING2TV.
        // ===========
        //
        TextView heading2TV = (TextView) fragmentView.findViewById(R.id.heading2TV);
        heading2TV.setTypeface(AppSupport.getInstance().appBoldFont);

        // EMAILET.
        // ========
        //
        emailET = (EditText) fragmentView.findViewById(R.id.emailET);
        emailET.setTypeface(AppSupport.getInstance().appRegularFont);
        // When a key is absent the field keeps whatever text the layout gives it.
        if (accountMap.get("Email") != null)
        {
            emailET.setText((String)accountMap.get("Email"));
        }

        // NAMEET.
        // =======
        //
        nameET = (EditText) fragmentView.findViewById(R.id.nameET);
        nameET.setTypeface(AppSupport.getInstance().appRegularFont);
        if (accountMap.get("Name") != null)
        {
            nameET.setText((String)accountMap.get("Name"));
        }

        // SURNAMEET.
        // ==========
        //
        surnameET = (EditText) fragmentView.findViewById(R.id.surnameET);
        surnameET.setTypeface(AppSupport.getInstance().appRegularFont);
        if (accountMap.get("Surname") != null)
        {
            surnameET.setText((String)accountMap.get("Surname"));
        }

        // DOBTV.
        // ======
        //
        TextView dobTV = (TextView) fragmentView.findViewById(R.id.dobTV);
        dobTV.setTypeface(AppSupport.getInstance().appRegularFont);

        // DOBET.
        // ======
        //
        dobET = (EditText) fragmentView.findViewById(R.id.dobET);
        if (accountMap.get("DOB") != null)
        {
            // Keeping the loaded date in dob lets the picker open on it and lets dataSaved store
            // it again unchanged.
            dob = (Date) accountMap.get("DOB");

            // For display only, in the default locale, e.g. a date of 5 March 1990 shows as "05
            // Mar 1990".
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            dobET.setText(dateFormatter.format(dob));
        }
        dobET.setTypeface(AppSupport.getInstance().appRegularFont);
        dobET.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar calendar = Calendar.getInstance();

                // The picker opens on the stored date, or on today when none exists yet.
                if (dob == null)
                {
                    calendar.setTime(new Date());
                }
                else
                {
                    calendar.setTime(dob);
                }

                int year  = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day   = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday)
                    {
                        // The picker's month is zero-based, which is what GregorianCalendar
                        // expects; the time is midnight in the default time zone.
                        GregorianCalendar gregCalendar = new GregorianCalendar(selectedyear, selectedmonth, selectedday);
                        dob = gregCalendar.getTime();

                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                        dobET.setText(dateFormatter.format(dob));
                    }
                }, year, month, day);

                Date now = new Date();
                // Capping the picker at the current time keeps future birth dates from being
                // chosen.
                mDatePicker.getDatePicker().setMaxDate(now.getTime());

                mDatePicker.show();
            }
        });

        // GENDERTV.
        // =========
        //
        TextView genderTV = (TextView) fragmentView.findViewById(R.id.genderTV);
        genderTV.setTypeface(AppSupport.getInstance().appRegularFont);

        // GENDERS.
        // ========
        //
        genderS = (Spinner) fragmentView.findViewById(R.id.genderS);

        // Spinner Drop down elements.
        //
        List<String> list = new ArrayList<String>();
        // The blank row at position 0 stands for no gender, so positions 1 and 2 can be stored
        // directly as selectedGender.
        list.add("");
        list.add(getString(R.string.female));
        list.add(getString(R.string.male));

        SpinnerArrayAdapter dataAdapter = new SpinnerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderS.setAdapter(dataAdapter);
        genderS.setOnItemSelectedListener(this);
        if (accountMap.get("Gender") != null)
        {
            selectedGender = (Integer) accountMap.get("Gender");
        }
        // selectedGender stays 0 when the map has no "Gender", which selects the blank row.
        genderS.setSelection(selectedGender);

        // HEIGHTTV.
        // =========
        //
        TextView heightTV = (TextView) fragmentView.findViewById(R.id.heightTV);
        heightTV.setTypeface(AppSupport.getInstance().appRegularFont);

        // HEIGHTS.
        // ========
        //
        heightS = (Spinner) fragmentView.findViewById(R.id.heightS);

        heightMValuesArray = new ArrayList<Float>();
        heightsArray = new ArrayList<String>();

        heightsArray.add("");
        // Stays 0, the blank row, when no generated row matches the stored height; it is reused
        // below for the weight spinner.
        int selectedIndex = 0;

        if (accountMap.get("HeightM") != null)
        {
            // Rounding to two decimals lets the exact comparison with the metric rows match a
            // height saved from one of them.
            selectedHeightM = AppSupport.getInstance().round((Float)accountMap.get("HeightM"), 2);
        }

        if (usesMetricSystem)
        {
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);

            // 120 rows from 1.10 m to 2.29 m; a stored 1.75 matches at i=175, giving selectedIndex
            // 175-110+1 = 66 because of the blank row.
            for (int i=110; i<230; i++)
            {
                float heightM = AppSupport.getInstance().round(i / 100.0f, 2);

                // Exact float equality works because both sides pass through the same round call;
                // a stored height between centimeter rows leaves the blank row selected.
                if (selectedHeightM == heightM)
                {
                    selectedIndex = i-110+1;
                }

                heightMValuesArray.add(heightM);

                String height = nf.format(heightM) + " " + getString(R.string.m_meters);
                heightsArray.add(height);
            }
        }
        else
        {
            // Counts rows across both loops: 48 rows from 4' 0" to 7' 11", so 5' 10" is index
            // 12+10 = 22 and selectedIndex 23.
            int index = 0;
            for (int feet=4; feet<8; feet++)
            {
                for (int inches=0; inches<12; inches++)
                {
                    float heightM = AppSupport.getInstance().round(AppSupport.getInstance().metersForFeetAndInches(feet, inches), 2);

                    // Imperial rows are 0.0254 m apart, so they are matched within half an inch:
                    // a height saved from a row selects that row again.
                    if (Math.abs(selectedHeightM-heightM) < 0.0127)
                    {
                        selectedIndex = index+1;
                    }

                    heightMValuesArray.add(heightM);

                    // Builds a label such as 5' 10" from the loop counters.
                    String height = String.valueOf(feet) + "' " +  String.valueOf(inches) + "\"" ;
                    heightsArray.add(height);

                    index++;
                }
            }
        }

        SpinnerArrayAdapter dataAdapter1 = new SpinnerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, heightsArray);
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        heightS.setAdapter(dataAdapter1);
        heightS.setOnItemSelectedListener(this);
        heightS.setSelection(selectedIndex);

        // WEIGHTTV.
        // =========
        //
        TextView weightTV = (TextView)fragmentView.findViewById(R.id.weightTV);
        weightTV.setTypeface(AppSupport.getInstance().appRegularFont);

        // WEIGHTS.
        // ========
        //
        weightS = (Spinner) fragmentView.findViewById(R.id.weightS);

        weightKGValuesArray = new ArrayList<Float>();
        weightsArray = new ArrayList<String>();

        weightsArray.add("");
        selectedIndex = 0;

        if (usesMetricSystem)
        {
            if (accountMap.get("WeightKG") != null)
            {
                // Rounded to whole kilograms so the equality test against the integer rows below
                // can match.
                selectedWeightKG = AppSupport.getInstance().round((Float)accountMap.get("WeightKG"), 0);
            }

            // 120 rows from 30 kg to 149 kg; a stored 72 matches at i=72, giving selectedIndex
            // 72-30+1 = 43.
            for (int i=30; i<150; i++)
            {
                weightKGValuesArray.add((float)i);

                String weight = String.valueOf(i) + " " + getString(R.string.kg_kilogram);
                weightsArray.add(weight);

                if (i == selectedWeightKG)
                {
                    selectedIndex = i-30+1;
                }
            }
        }
        else
        {
            if (accountMap.get("WeightKG") != null)
            {
                // One decimal, the same precision as the kilogram values of the pound rows below.
                selectedWeightKG = AppSupport.getInstance().round((Float)accountMap.get("WeightKG"), 1);
            }

            // Covers 70 lb to 239 lb. Each row stores its weight in kilograms with 1 decimal, and
            // the row is matched within half a pound, so a weight saved from a row selects it again.
            for (int i=70; i<240; i++)
            {
                float weightKG = AppSupport.getInstance().round(AppSupport.getInstance().kilogramsForPounds(i), 1);
                // Only the first row within tolerance is taken, so a stored weight near two
                // neighboring rows selects the lower one; a weight saved from the 150 lb row gives
                // selectedIndex 150-70+1 = 81.
                if (selectedIndex == 0)
                {
                    if (Math.abs(weightKG - selectedWeightKG) < 0.23)
                    {
                        selectedIndex = i-70+1;
                    }
                }

                weightKGValuesArray.add(weightKG);

                String weight = String.valueOf(i) + " " + getString(R.string.lbs_pounds);
                weightsArray.add(weight);

            }
        }

        SpinnerArrayAdapter dataAdapter2 = new SpinnerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, weightsArray);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weightS.setAdapter(dataAdapter2);
        weightS.setOnItemSelectedListener(this);
        // As with the other spinners, position 0 is the blank row when nothing matched.
        weightS.setSelection(selectedIndex);

        // FOOTERB.
        // ========
        //
        fragmentView.findViewById(R.id.footerB).setOnClickListener(this);

        // The footer button is wired above to this fragment's onClick.
        return fragmentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set title
        //
        getActivity().getActionBar().setTitle(getString(R.string.account));
    }

    /**
     * Returns false only when a non-empty email fails validation, and that check runs before
     * anything is written. Otherwise it returns true whether or not the file write succeeds. Map
     * keys are capitalized and request keys are lowercase. A field left unset keeps its earlier
     * map value and is left out of the request.
     */
    public boolean dataSaved()
    {
        LinkedHashMap accountMap = AppSupport.getInstance().accountMap;
        LinkedHashMap postDataMap = new LinkedHashMap();

        // An empty email is neither stored nor posted, so any email already in the map stays.
        if ((emailET.getText() != null) && (emailET.getText().toString().length() >0))
        {
            if (AppSupport.getInstance().isValidEmail(emailET.getText().toString()))
            {
                accountMap.put("Email", emailET.getText().toString());
                postDataMap.put("email", emailET.getText().toString());
            }
            else
            {
                // Broadcasts the message under "Message" on the "ShowDialog" action so the
                // activity can show it; the map is untouched at this point.
                Intent intent = new Intent("ShowDialog");
                intent.putExtra("Message", getActivity().getString(R.string.invalid_email));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                return false;
            }
        }

        // Name and surname are always stored and posted, including empty strings.
        if (nameET.getText().toString() != null)
        {
            accountMap.put("Name", nameET.getText().toString());
            postDataMap.put("name", nameET.getText().toString());
        }

        if (surnameET.getText().toString() != null)
        {
            accountMap.put("Surname", surnameET.getText().toString());
            postDataMap.put("surname", surnameET.getText().toString());
        }

        if (dob != null)
        {
            accountMap.put("DOB", dob);
            // The map keeps the Date object while the request gets the string form produced by
            // AppSupport.
            postDataMap.put("dob", AppSupport.getInstance().dateStringForWebServiceFromDate(dob));
        }

        if (selectedGender != 0)
        {
            accountMap.put("Gender", selectedGender);
            postDataMap.put("gender", ((selectedGender == 1) ? "female" : "male"));
        }

        if (selectedHeightM != 0.0)
        {
            accountMap.put("HeightM", selectedHeightM);
            // A height of 1.75 is posted as "1.75".
            postDataMap.put("height_m", String.valueOf(selectedHeightM));
        }

        if (selectedWeightKG != 0.0)
        {
            accountMap.put("WeightKG", selectedWeightKG);
            postDataMap.put("weight_kg", String.valueOf(selectedWeightKG));
        }

        // SAVE ACCOUNT MAP TO LOCAL FILE
        // ==============================
        //
        try
        {
            // Rewrites the whole accountMap, including keys this fragment never sets; the String,
            // Date, Integer and Float values used here are all Serializable.
            File file = new File(getActivity().getFilesDir(), "AccountMap");
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(AppSupport.getInstance().accountMap);
            oos.flush();
            oos.close();
        }
        catch (IOException ie)
        {
            // A write failure is only printed; the request is still sent and the method still
            // returns true.
            ie.printStackTrace();
        }

        // SEND POST DATA TO WEB SERVICE MANAGER
        // =====================================
        //
        WebServicesManager.getInstance().userRequest("PATCH", postDataMap);

        // true means the map was updated and the request handed off; it says nothing about the
        // file write or the server's reply.
        return true;

    }

    @Override
    public void onClick(View view)
    {
        // Only the footer button registers this listener; any other id falls through.
        switch (view.getId())
        {
            case R.id.footerB:
                // Set title
                //
                getActivity().getActionBar().setTitle(getString(R.string.app_name));

                // Show Web View
                //
                Intent intent = new Intent("ShowWebView");
                // The activity that handles "ShowWebView" receives the address to load under the
                // "URLString" extra.
                intent.putExtra("URLString", "http://companion.example");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // One listener serves all three spinners, so the parent's id picks which field to update.
        if (parent.getId() == R.id.genderS)
        {
            // Position 0, the blank row, leaves selectedGender unchanged, so an earlier choice
            // cannot be cleared from here.
            if (pos == 1)
            {
                selectedGender = 1;
            }
            else if (pos == 2)
            {
                selectedGender = 2;
            }
        }
        else if (parent.getId() == R.id.heightS)
        {
            if (pos != 0)
            {
                // Values have no blank row, hence pos-1; on metric rows position 66 reads index
                // 65, which is 1.75.
                selectedHeightM= heightMValuesArray.get(pos-1);
            }
        }
        else if (parent.getId() == R.id.weightS)
        {
            if (pos != 0)
            {
                // Same offset as the height spinner; on metric rows position 43 reads index 42,
                // which is 72 kg.
                selectedWeightKG = weightKGValuesArray.get(pos-1);
            }
        }
    }

    /**
     * Nothing is reset, so the last selected values are kept.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
