/*
 * Lets the user pick a time of day on a TimePicker and a seconds value from a scrolling column of
 * TextViews, then hands them back in a result Intent. onCreate reads hour, min, sec and the edit
 * flags from the launch extras and highlights the row whose id is "TextView" plus sec.
 * rowClickHandler moves that highlight and updates sec. myClickHandler writes values into the
 * shared Bundle b and finishes with a result code.
 */
package com.dorronor.wifitimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

public class SettimeActivity extends Activity {

	TextView tv;   
	String TextIdString;
	boolean edittest = false;
	boolean editmode = false;
	int sec;
	int lastsec;
	int hour;
	int min;
	ScrollView sv;
	
	
	Intent myIntent = new Intent();
	Bundle b = new Bundle();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.settime);
		
		b = getIntent().getExtras();
		if (b==null) {
			b = new Bundle();			// save, cancel and delete write into it
			// Returning here skips the highlight and scroll, so sec stays 0 and no row is marked
			// until one is clicked.
			return;
		}

		hour = b.getInt("hour", 6);
		min = b.getInt("min", 0);
		sec=b.getInt("sec", 3);
	    editmode=b.getBoolean("editmode",false);
	    edittest=b.getBoolean("edittest",false);
	    // Delete is shown only when editing an entry with edittest false.
	    if (editmode && !edittest) {
	    	this.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
	    }else{
	    	this.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
	    }
	    if (edittest) {
			((TextView) this.findViewById(R.id.TextView60)).setText("60");
			this.findViewById(R.id.TextView61).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.timePicker1).setVisibility(View.INVISIBLE);

	    }else{
			((TimePicker) this.findViewById(R.id.timePicker1)).setCurrentHour(hour);
			((TimePicker) this.findViewById(R.id.timePicker1)).setCurrentMinute(min);
	    }
     	TextIdString="TextView"+ String.valueOf(sec);
		// The row view is looked up by name at runtime, so sec must match an id in the layout; sec
		// 3 resolves to TextView3.
		tv = (TextView) this.findViewById(getResources().getIdentifier(TextIdString, "id", getPackageName()));
        tv.setBackgroundColor(0xFF0000FF);
        tv.setTextColor(0xFFFFFFFF);

        sv = (ScrollView) this.findViewById(R.id.scrollView1);
        // scroll so the selected seconds row is in view
        sv.post(new Runnable() {
                        @Override
                        public void run() 
						{
			                // Offsets 59 px per seconds step, minus 120; for example, sec 3 gives
			                // y 57.
			                SettimeActivity.this.findViewById(R.id.scrollView1).scrollTo(0, (sec * 59) -120);
                        }
				});
	}


    public void rowClickHandler (View view){  
	    
			lastsec=sec;
            tv = (TextView) SettimeActivity.this.findViewById(view.getId());
	        tv.setBackgroundColor(0xFF0000FF);
	        tv.setTextColor(0xFFFFFFFF);
	        // "Unlatch" maps to 0 and "Latch" to 60; any other label must parse as an int.
	        if (tv.getText().equals("Unlatch"))
	        	sec=0;
	        else if (tv.getText().equals("Latch"))
	        	sec=60;
	        else
	        	sec=Integer.parseInt((String) tv.getText());
	        // Clicking the already selected row keeps its highlight; otherwise the previous row is
	        // reset to black on white.
	        if (lastsec==sec) return;
	     	TextIdString="TextView"+ String.valueOf(lastsec);
			tv = (TextView) this.findViewById(getResources().getIdentifier(TextIdString, "id", getPackageName()));
	        tv.setBackgroundColor(0xFFFFFFFF);
	        tv.setTextColor(0xFF000000);
    }

    public void myClickHandler (View view){
        int viewId = view.getId();
		switch (viewId) {
		case R.id.save_button:		
		    hour    = ((TimePicker)this.findViewById(R.id.timePicker1)).getCurrentHour();
		    min     = ((TimePicker)this.findViewById(R.id.timePicker1)).getCurrentMinute();
		    b.putInt("hour", hour); 
			b.putInt("min", min);
			b.putInt("sec", sec);
			myIntent.putExtras(b);
			setResult(1, myIntent);
			finish();
			break;
			
		// Cancel returns fixed defaults and an extra "ampm" key with result code 0.
		case R.id.cancel_button:			   
			 b.putInt("hour", 6); 
			 b.putInt("min", 0); 
			 b.putInt("ampm", 0);
			 b.putInt("sec", 3);
			 myIntent.putExtras(b);
			 setResult(0, myIntent);
			 finish();
			break;
			
		case R.id.delete_button:
		    hour    = ((TimePicker)this.findViewById(R.id.timePicker1)).getCurrentHour();
		    min     = ((TimePicker)this.findViewById(R.id.timePicker1)).getCurrentMinute();
			 // Delete reports 0xFF for hour and min with result code 1; the picker values read
			 // above are not put into b.
			 b.putInt("hour", 0xFF); 
			 b.putInt("min", 0xFF); 
			 b.putInt("sec", 3);
			 myIntent.putExtras(b);
			 setResult(1, myIntent);
 			 finish();
				break;

		}


	 	}

}
