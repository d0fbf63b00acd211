/*
 * Lets the user pick a workout goal for a trip: general, a distance or a time. The three buttons
 * set trip.workoutGoal. The distance and time buttons also reveal a seven-row list, whose labels
 * come from GoalLA; tapping a row writes a preset into the trip, and the last row opens a numeric
 * input dialog instead. The distancesVisible flag is shared by the button handler, the adapter and
 * the row listener, so it decides both which labels are shown and what a tapped position means.
 * Once a value is stored, a local "GoalSelected" broadcast is sent and the fragment closes through
 * the host activity's back handling.
 */
package com.fenrerel.roadbuddy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerel.roadbuddy.DBClasses.TripTable;
import com.fenrerel.roadbuddy.Enums.TripType;
import com.fenrerel.roadbuddy.Enums.WorkoutGoal;

public class WorkoutGoalFragment extends Fragment implements View.OnClickListener {

    private static final String LOGTAG = WorkoutGoalFragment.class.getSimpleName();



    /**
     * The trip whose goal fields this fragment writes. It must be non-null before any listener
     * fires, because every handler dereferences it.
     */
    private TripTable trip;
    private TripType tripType;

    private ListView goalLV;
    private GoalLA goalLA;

    /**
     * False by default and after the time button, true after the distance button. The adapter and
     * the row listener both read it, so the two stay in step only while it is changed through
     * onClick.
     */
    private boolean distancesVisible;



    //region Initialisation

        public static WorkoutGoalFragment newInstance(TripTable trip) {
            WorkoutGoalFragment workoutGoalFragment = new WorkoutGoalFragment();
            workoutGoalFragment.trip = trip;
            workoutGoalFragment.tripType = trip.tripType;

            return workoutGoalFragment;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                // The trip comes back from saved state, because newInstance sets only the fields.
                trip = (TripTable) savedInstanceState.getSerializable("Trip");
                tripType = trip.tripType;
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The "Trip" key must match the one read back in onCreate.
            outState.putSerializable("Trip", trip);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.workout_goal_fragment, container, false);
            // Returning true consumes every touch on the root view, so taps on empty areas do not
            // reach views underneath this fragment.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) { return true; }
            });

            Button generalB = (Button)view.findViewById(R.id.generalB);
            generalB.setTypeface(AppSupport.getInstance().appRegularFont);
            generalB.setOnClickListener(this);
            Button distanceB = (Button)view.findViewById(R.id.distanceB);
            distanceB.setTypeface(AppSupport.getInstance().appRegularFont);
            distanceB.setOnClickListener(this);
            Button timeB = (Button)view.findViewById(R.id.timeB);
            timeB.setTypeface(AppSupport.getInstance().appRegularFont);
            timeB.setOnClickListener(this);


            goalLA = new GoalLA(getActivity());
            goalLV = (ListView) view.findViewById(R.id.goalLV);
            // The list stays hidden until the distance or time button picks which table it shows.
            goalLV.setVisibility(View.INVISIBLE);
            goalLV.setAdapter(goalLA);
            goalLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Distance rows 0 to 5 store metres: 1000, 2000, 5000, 10000, 20000 and 42200,
                    // matching the adapter's labels (row 5 is the 42.2 km marathon). Row 6 opens
                    // the custom dialog and returns early, so the broadcast is sent only after a
                    // valid entry there.
                    if (distancesVisible) {
                        if (position == 0) {
                            trip.selectedWorkoutDistanceM = 1000;
                        } else if (position == 1) {
                            trip.selectedWorkoutDistanceM = 2000;
                        } else if (position == 2) {
                            trip.selectedWorkoutDistanceM = 5000;
                        } else if (position == 3) {
                            trip.selectedWorkoutDistanceM = 10000;
                        } else if (position == 4) {
                            trip.selectedWorkoutDistanceM = 20000;
                        } else if (position == 5) {
                            trip.selectedWorkoutDistanceM = 42200;
                        } else if (position == 6) {
                            showInputDialog();
                            return;
                        }
                    }
                    else {
                        // Time rows store minutes. Row 5 stores 60 and is labelled as one hour,
                        // and row 6 again defers to the dialog.
                        if (position == 0) {
                            trip.selectedWorkoutTimeM = 5;
                        } else if (position == 1) {
                            trip.selectedWorkoutTimeM = 10;
                        } else if (position == 2) {
                            trip.selectedWorkoutTimeM = 15;
                        } else if (position == 3) {
                            trip.selectedWorkoutTimeM = 20;
                        } else if (position == 4) {
                            trip.selectedWorkoutTimeM = 30;
                        } else if (position == 5) {
                            trip.selectedWorkoutTimeM = 60;
                        } else if (position == 6) {
                            showInputDialog();
                            return;
                        }
                    }

                    // The intent carries only its action and no extras, so receivers must read the
                    // chosen values from the shared trip object.
                    Intent intent = new Intent("GoalSelected");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                    dismiss();
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The action bar title is set on every resume, so it is restored after returning from
            // another screen.
            getActivity().getActionBar().setTitle(getString(R.string.goal));
        }

    //endregion


    @Override
    public void onClick(View v) {
        // The general goal needs no value, so it closes at once and sends no "GoalSelected"
        // broadcast, unlike the other two goals.
        switch (v.getId()) {
            case R.id.generalB:
                trip.workoutGoal = WorkoutGoal.WorkoutGoalGeneral;
                goalLV.setVisibility(View.INVISIBLE);

                MainActivity mainActivity = (MainActivity)getActivity();
                mainActivity.onBackPressed();

                break;
            case R.id.distanceB:
                trip.workoutGoal = WorkoutGoal.WorkoutGoalDistance;
                distancesVisible = true;
                // The row count stays at 7 in both modes, so only this notification makes the
                // visible rows redraw with the new mode's labels.
                goalLA.notifyDataSetChanged();
                goalLV.setVisibility(View.VISIBLE);

                break;
            case R.id.timeB:
                trip.workoutGoal = WorkoutGoal.WorkoutGoalTime;
                distancesVisible = false;
                goalLA.notifyDataSetChanged();
                goalLV.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Closes the fragment by delegating to MainActivity's back handling. The cast requires the
     * host activity to be a MainActivity.
     */
    void dismiss () {
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.onBackPressed();
    }


    /**
     * Always reports seven rows; each label is rebuilt in getView from distancesVisible. getItem
     * returns null, so the click listener works from the position alone.
     */
    private class GoalLA extends BaseAdapter {
        private Context context;


        public GoalLA(Context context) {
            this.context = context;
        }


        @Override
        public int getCount() { return 7; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public Object getItem(int arg0) { return null; }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View newView = convertView;

            // A recycled row is reused as is; only its title text is replaced below.
            if (newView == null) {
                LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                newView = vi.inflate(R.layout.new_workout_table_row, null);
            }

            // The title stays null only for a position outside 0 to 6, which getCount never
            // produces.
            String title = null;

            if (distancesVisible) {
                if (position == 0) {
                    title = "1 " + context.getString(R.string.km_kilometers);
                }
                else if (position == 1) {
                    title = "2 " + context.getString(R.string.km_kilometers);
                }
                else if (position == 2) {
                    title = "5 " + context.getString(R.string.km_kilometers);
                }
                else if (position == 3) {
                    title = "10 " + context.getString(R.string.km_kilometers);
                }
                else if (position == 4) {
                    title = "20 " + context.getString(R.string.km_kilometers);
                }
                else if (position == 5) {
                    // Built from the marathon string plus the 42.2 km figure, matching the 42200
                    // metres stored for row 5.
                    title = context.getString(R.string.marathon) + "(42.2 " + context.getString(R.string.km_kilometers) + ")";
                }
                else if (position == 6) {
                    title = context.getString(R.string.custom);
                }
            }
            else {
                if (position == 0) {
                    title = "5 " + context.getString(R.string.mins);
                }
                else if (position == 1) {
                    title = "10 " + context.getString(R.string.mins);
                }
                else if (position == 2) {
                    title = "15 " + context.getString(R.string.mins);
                }
                else if (position == 3) {
                    title = "20 " + context.getString(R.string.mins);
                }
                else if (position == 4) {
                    title = "30 " + context.getString(R.string.mins);
                }
                else if (position == 5) {
                    title = "1 " + context.getString(R.string.hour);
                }
                else if (position == 6) {
                    title = context.getString(R.string.custom);
                }
            }


            TextView titleTV = (TextView)newView.findViewById(R.id.titleTV);
            titleTV.setText(title);


            return newView;
        }
    }


    void showInputDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog mode follows trip.workoutGoal, not distancesVisible. Both are set together in
        // onClick, so they agree.
        if (trip.workoutGoal == WorkoutGoal.WorkoutGoalDistance) {
            builder.setTitle(getString(R.string.enter_distance));
        }
        else {
            builder.setTitle(getString(R.string.enter_time));
        }

        final EditText inputET = new EditText(getActivity());
        inputET.setTypeface(AppSupport.getInstance().appRegularFont);
        inputET.setTextColor(getResources().getColor(R.color.AppTextColorDarker));
        inputET.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimensionPixelSize(R.dimen.AppInputTextSize));
        // The decimal flag allows fractional kilometres. In time mode, though, the text is parsed
        // as an integer, so an entry such as "12.5" fails to parse and nothing is stored.
        inputET.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        if (trip.workoutGoal == WorkoutGoal.WorkoutGoalDistance) {
            inputET.setHint(getString(R.string.kilometres));
        }
        else {
            inputET.setHint(getString(R.string.minutes));
        }
        builder.setView(inputET);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = "";
                if (inputET.getText() != null) {
                    text = inputET.getText().toString();
                }

                // Empty text does nothing. AlertDialog buttons close the dialog anyway, so the
                // fragment stays open with its list visible.
                if (text.length() > 0) {
                    boolean mayDismiss = false;
                    // mayDismiss turns true only once parsing succeeds. On a NumberFormatException
                    // the trip is left unchanged, no broadcast is sent and the fragment stays
                    // open.
                    if (trip.workoutGoal == WorkoutGoal.WorkoutGoalDistance) {
                        try {
                            float tempDistance = Float.valueOf(text);
                            mayDismiss = true;
                            // Kilometres are converted to metres and truncated by the cast: "2.5"
                            // gives 2500, and "0.0004" gives 0.4, which truncates to 0.
                            trip.selectedWorkoutDistanceM = (int) (tempDistance * 1000);
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            int tempTime = Integer.valueOf(text);
                            mayDismiss = true;
                            // Minutes are stored exactly as entered. No range check is made here,
                            // so 0 or a negative value is kept.
                            trip.selectedWorkoutTimeM = tempTime;
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (mayDismiss) {
                        Intent intent = new Intent("GoalSelected");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog; the trip and the list mode stay as they were.
                dialog.cancel();
            }
        });

        builder.show();
    }

}
