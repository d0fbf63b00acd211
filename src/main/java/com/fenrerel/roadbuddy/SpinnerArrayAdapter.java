/*
 * Styles a string spinner with the app's regular font, a fixed pixel text size and colors, using
 * ArrayAdapter's default text views. The closed spinner and the drop-down rows use different text
 * colors, and item 0 is hidden from the drop-down.
 */
package com.fenrerel.roadbuddy;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {

	Context context;
	
	
	public SpinnerArrayAdapter(Context context, int textViewResourceId, List<String> items) {
		
		super(context, textViewResourceId, items);
		
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		// The textViewResourceId layout must be a bare TextView, because the superclass view is
		// cast to one.
		TextView tv = (TextView)super.getView(position, convertView, parent);
		
		tv.setTypeface(AppSupport.getInstance().appRegularFont);
		tv.setTextColor(context.getResources().getColor(R.color.AppTextColorDarker));
		// The size is given as COMPLEX_UNIT_PX because the dimension is already converted to
		// pixels, so it is not scaled a second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.AppInputTextSize));
		
    	return tv;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		
		TextView tv;
		// The first item acts as a placeholder and is hidden in the drop-down
		if (position == 0){
			// A new GONE view takes no space in the list, while getView still draws item 0 in the
			// closed spinner.
			tv = new TextView(getContext());
			tv.setVisibility(View.GONE);
		}
		else{
			// Passing null instead of convertView always inflates a fresh row, so a GONE
			// placeholder view is never reused for a visible item.
			tv = (TextView)super.getDropDownView(position, null, parent);
		}
		
		tv.setTypeface(AppSupport.getInstance().appRegularFont); 
		tv.setTextColor(context.getResources().getColor(R.color.AppTextColorDarkest));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.AppInputTextSize));
		
		return tv;
	}
}
