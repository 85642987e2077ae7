/*
 * Drives a Wi-Fi connected timer from an Android screen. The user builds up to eight daily
 * programs plus a test duration, and the app sends, reads back, verifies and tests them over one
 * TCP socket. Clicks on the UI thread only edit the arrays arrayHour, arrayMin and arraySec, or
 * post numbered messages to NetThread, a looper thread that owns the socket and runs each blocking
 * exchange in turn. Results come back to the UI thread through runOnUiThread or mainHandler,
 * either as dialogs or as a redraw by sorttimes, which also packs the arrays into programData for
 * sending. A repeating runnable posts message 100 every two seconds so NetThread keeps trying to
 * connect, and the shared connected flag gates every other request.
 */
package com.dorronor.wifitimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * Lint's inflate-with-null-parent warning is suppressed for the whole activity because every
 * dialog layout is inflated with a null root and handed to an AlertDialog.Builder.
 */
@SuppressLint("InflateParams")
public class TimerActivity extends Activity {
	
	/**
	 * Started in onCreate; all socket work runs on this thread's looper so the UI thread never
	 * blocks on the network.
	 */
	NetThread netThread = new NetThread();
	/**
	 * The most recently shown dialog. Each request first shows a progress message here, and
	 * NetThread dismisses it when the reply arrives before showing the result.
	 */
	AlertDialog alert;
	RelativeLayout rl;
	TableLayout tl;
	TableRow tr;
	TextView tv;
	Button btn;
	Message msg;
	Calendar cal = Calendar.getInstance();
	String nameString,rowIdString,textIdString,myString,channelString;
	/**
	 * hour, min and sec hold the time last returned by SettimeActivity and seed the next Add,
	 * starting at 6:00 with 3 seconds; editProgram is the row being edited, 1 to 8.
	 */
	int x,hour=6,min,sec=3,tempProgram,editProgram,rCode,minuteofday,rtsec,minlow,minhigh,progtime;
	long bs=0;
	/**
	 * programData is the packed transfer image. Byte 0 is the test seconds, and each program slot
	 * s (0 to 7) uses byte 3s+1 for the low byte of its minute of day, 3s+2 for the high byte and
	 * 3s+3 for its seconds. Only the first 26 bytes go over the wire.
	 */
	int[] programData = new int[256],timerData = new int[256];
	/**
	 * connected is set by NetThread once the socket streams are open and cleared on any
	 * non-timeout I/O failure; every request path checks it first.
	 */
	boolean editmode=false,edittest=false,pcmatch=true,verifyok=true,connected=false;
	Bundle b = new Bundle();
	String ampm="am";
	/**
	 * Index 0 is the test run and indices 1 to 8 are program slots. 255 marks an empty slot, and
	 * an empty slot sorts last because 255*60+255 = 15555 is larger than any real minute of day
	 * (at most 1439).
	 */
	int[] arrayHour = {255,255,255,255,255,255,255,255,255};
	int[] arrayMin = {255,255,255,255,255,255,255,255,255};
	/**
	 * arraySec[0] is the test duration, 3 seconds by default; a slot's seconds value of 60 is
	 * shown as Latch.
	 */
	int[] arraySec = {3,255,255,255,255,255,255,255,255};
	/**
	 * passcode is sent with every request and is persisted in preferences. timerpasscode holds
	 * what the timer reported for message 170, and its array also serves as the lock the UI thread
	 * waits on.
	 */
	int[] passcode = {0,0,0,0};
	int[] timerpasscode = {0,0,0,0};
	int[] oldpasscode = {0,0,0,0};
	int[] pendingpasscode = {0,0,0,0};			// the new passcode until the timer confirms it
	/**
	 * ADJUST_TIME is the request code for SettimeActivity; ACCESS_DENIED is the reply byte that,
	 * received twice in a row, means the timer rejected the passcode.
	 */
	int ADJUST_TIME=173;
	int ACCESS_DENIED=173;
	/**
	 * Main-thread handler that drives the two-second connection poll in runnable.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Hides the edit column and fills the program image with 255, except for a 3 second test. It
	 * then restores the four passcode digits (0 when never stored), starts NetThread and schedules
	 * the first poll 100 ms later. runnable skips sending until the thread's handler exists, so
	 * the early poll is harmless.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tl = (TableLayout) findViewById(R.id.tableLayout);
		tl.setColumnCollapsed(2, true);
		for(x=1;x<256;x++) programData[x] = 255;
		programData[0] = 3;
		for(x=0;x<256;x++) timerData[x] = 255;		// init timerData array	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	// get preferences
		passcode[0] = prefs.getInt("pc0", 0);
		passcode[1] = prefs.getInt("pc1", 0);
		passcode[2] = prefs.getInt("pc2", 0);
		passcode[3] = prefs.getInt("pc3", 0);
		netThread.start();
	    handler.postDelayed(runnable, 100);
	} // onCreate()
	
	/**
	 * Back first closes the settings panel if it is open and otherwise finishes the activity;
	 * either way edit mode is left, so the buttons return to their normal labels.
	 */
	@Override
	public void onBackPressed() {
		rl = (RelativeLayout) findViewById(R.id.relativeLayout3);
		if (rl.getVisibility()==View.VISIBLE) rl.setVisibility(View.GONE);
		else finish();
		cleareditmode();
	} // onBackPressed()
	
	/**
	 * In edit mode, tapping a row opens SettimeActivity preloaded with that slot's time. The slot
	 * number stays in editProgram so onActivityResult writes the result back to the same slot.
	 * Outside edit mode, taps are ignored.
	 */
	public void trClickHandler(View v) {
		if (!editmode) return;
		if (v.getId() == R.id.tableRow1) editProgram = 1;
		if (v.getId() == R.id.tableRow2) editProgram = 2;
		if (v.getId() == R.id.tableRow3) editProgram = 3;
		if (v.getId() == R.id.tableRow4) editProgram = 4;
		if (v.getId() == R.id.tableRow5) editProgram = 5;
		if (v.getId() == R.id.tableRow6) editProgram = 6;
		if (v.getId() == R.id.tableRow7) editProgram = 7;
		if (v.getId() == R.id.tableRow8) editProgram = 8;
		Intent i = new Intent(this, SettimeActivity.class);
		if (editProgram==0) arrayHour[0]=255;
		b.putInt("hour", arrayHour[editProgram]);
		b.putInt("min", arrayMin[editProgram]);
		b.putInt("sec", arraySec[editProgram]);
		b.putBoolean("editmode", editmode);
		b.putBoolean("edittest", false);
		edittest=false;
		i.putExtras(b);
		rCode=ADJUST_TIME;
		startActivityForResult(i,rCode);				// *** go to Settime activity  *** 
	} // trClickHandler()
	
	/**
	 * One handler for all buttons. In edit mode, Send, Read and Test change meaning to Clear All,
	 * the settings panel and the test duration editor. Otherwise the network buttons post a
	 * message code to NetThread after checking connected, and show the not-connected dialog when
	 * it is false.
	 */
	public void myClickHandler(View v) {
		int z;
		switch (v.getId()) {
		case R.id.add_button:
			// New programs go into slot 8 and are then sorted into place. Empty slots always sort
			// to the end, so a filled slot 8 means all eight slots are in use.
			if (arrayHour[8] != 255) {
				alertDialog("8 PROGRAMS ALLOWED", "OK");
			} else {
				// Keeps the preset inside clock ranges before handing it to the editor;
				// out-of-range values fall back to 6:00 and 3 seconds.
				if (hour > 23) hour = 6;
				if (min > 59) min = 0;
				if (sec > 59) sec = 3;
				Intent i = new Intent(this, SettimeActivity.class);
				b.putInt("hour", hour);
				b.putInt("min", min);
				b.putInt("sec", sec);
				b.putBoolean("editmode", false);
				b.putBoolean("edittest", false);
				edittest=false;
				i.putExtras(b);
				rCode=ADJUST_TIME;
				startActivityForResult(i,rCode);		// *** go to Settime activity *** 
			}
			break;
		case R.id.setpasscode_button:
			if (!connected) {
				netStatus("");
				break;
			}
			// Message 170 asks NetThread to read the timer's stored passcode. Sending inside the
			// synchronized block means NetThread's notify cannot run until this thread is already
			// waiting, so the wake-up is not lost. The 2 second wait bounds the delay if no reply
			// comes.
			msg = Message.obtain(null, 170, 0, 0);
			synchronized (timerpasscode) {
				netThread.mHandler.sendMessage(msg);
				try {
					timerpasscode.wait(2000);		// until NetThread has read the timer's passcode
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A first byte of 255 skips the old-passcode prompt and goes straight to entering a
			// new one.
			if (timerpasscode[0]==255) {
				pcmatch = true;
				EnterNewPasscode();
				break;
			}
            // Otherwise the user must type the current passcode. The OK handler compares its four
            // digits with timerpasscode and passes the outcome to EnterNewPasscode through
            // pcmatch.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            LayoutInflater inflater2 = getLayoutInflater();
            View dialoglayout2 = inflater2.inflate(R.layout.oldpasscode_dialog, null);
            final EditText editText2;
            builder2.setView(dialoglayout2);
            editText2 = (EditText) dialoglayout2.findViewById(R.id.editTextOldPasscode);
            editText2.requestFocus();
            // The keyboard is forced up for the dialog's text field; each button handler sets the
            // window's soft input mode back to hidden.
            final InputMethodManager im2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	// keep keyboard onscreen
            im2.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
            builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff input
					myString = editText2.getText().toString();
					// Any length other than four counts as a mismatch, so EnterNewPasscode shows
					// its error variant.
					if (myString.length() != 4) {
						pcmatch = false;
						EnterNewPasscode();
						return;
					}
					pcmatch = true;
					oldpasscode[0] = Character.getNumericValue(myString.charAt(0));
					oldpasscode[1] = Character.getNumericValue(myString.charAt(1));
					oldpasscode[2] = Character.getNumericValue(myString.charAt(2));
					oldpasscode[3] = Character.getNumericValue(myString.charAt(3));
					if(oldpasscode[0] != timerpasscode[0]) pcmatch= false;
					if(oldpasscode[1] != timerpasscode[1]) pcmatch= false;
					if(oldpasscode[2] != timerpasscode[2]) pcmatch= false;
					if(oldpasscode[3] != timerpasscode[3]) pcmatch= false;
					EnterNewPasscode();
					}
				});
            builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff keyboard
					dialog.cancel();
					}
				});
			alert = builder2.create();		
            alert.show();		
    		// Button styling is applied after show() because getButton returns null before the
    		// dialog has been created.
    		Button nbutton2 = alert.getButton(AlertDialog.BUTTON_POSITIVE);	// set button colors, text size
    		if (nbutton2 != null) {
    			nbutton2.setTextSize(18);
    			nbutton2.setTextColor(Color.rgb(0,0,140));
    		}
    		nbutton2 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
    		if (nbutton2 != null) {
    			nbutton2.setTextSize(18);
    			nbutton2.setTextColor(Color.rgb(0,0,140));
    		}
			break;
		// Toggles edit mode. It recolours the eight rows, shows the third column, hides Add and
		// Battery, and relabels Send, Read and Test; cleareditmode undoes each of these steps.
		case R.id.edit_button:
			if (editmode) {
				cleareditmode();
				break;
			}
			editmode=true;
			for(z=1;z<9;z++) {
				textIdString = "textView"+String.valueOf(z);
				tv = (TextView) findViewById(getResources().getIdentifier(textIdString, "id", getPackageName()));
				tv.setTextColor(Color.rgb(0,255,0));
				tv = (TextView) findViewById(getResources().getIdentifier(textIdString+"a", "id", getPackageName()));
				tv.setTextColor(Color.rgb(0,255,0));
			}
			tl = (TableLayout) findViewById(R.id.tableLayout);
			tl.setColumnCollapsed(2, false);
			btn = (Button) findViewById(R.id.add_button);
			btn.setVisibility(View.INVISIBLE);
			btn = (Button) findViewById(R.id.battery_button);
			btn.setVisibility(View.INVISIBLE);
			btn = (Button) findViewById(R.id.edit_button);
			btn.setText("Done");
			btn.setTextColor(Color.rgb(255,0,0));
			btn = (Button) findViewById(R.id.send_button);
			ViewGroup.LayoutParams params = btn.getLayoutParams();
			// Converts 110 dp to pixels with rounding; at density 2.0 this gives (int)(220 + 0.5)
			// = 220 px, wide enough for the longer labels.
			int px = (int) (110 * getResources().getDisplayMetrics().density + 0.5f);
			params.width = px;		// programmatically set Send button width Clear All
			btn.setLayoutParams(params);
			btn.setText("Clear All");
			btn.setTextColor(Color.rgb(255,0,0));
			btn = (Button) findViewById(R.id.read_button);
			params = btn.getLayoutParams();
			params.width = px;		// programmatically set Read button width Settings
			btn.setLayoutParams(params);
			btn.setText("Settings");
			btn.setTextColor(Color.rgb(255,0,0));
			btn = (Button) findViewById(R.id.test_button);
			btn.setTextColor(Color.rgb(255,0,0));
			break;
		case R.id.battery_button:
			if (!connected){
				netStatus("");
				break;
			}
			// Message 12 reads the battery level.
			msg = Message.obtain(null, 12, 0, 0);
			netThread.mHandler.sendMessage(msg);
			break;
		// Sets the passcode this app sends with requests, without contacting the timer. The four
		// digits are stored in preferences only if exactly four characters were typed.
		case R.id.enterpasscode_button:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.enterpasscode_dialog, null);
            final EditText editText;
            builder.setView(dialoglayout);
            editText = (EditText) dialoglayout.findViewById(R.id.editTextEnterPasscode);
            editText.requestFocus();
            final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	// keep keyboard onscreen
            im.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff input
					myString = editText.getText().toString();
					if (myString.length() != 4) {
						alertDialog("PASSCODE WAS TOO SHORT","OK");
						return;
					}
					passcode[0] = Character.getNumericValue(myString.charAt(0));
					passcode[1] = Character.getNumericValue(myString.charAt(1));
					passcode[2] = Character.getNumericValue(myString.charAt(2));
					passcode[3] = Character.getNumericValue(myString.charAt(3));
					StorePasscode();
					}
				});
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff keyboard
					dialog.cancel();
					}
				});
			alert = builder.create();		
            alert.show();		
    		Button nbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    		if (nbutton != null) {
    			nbutton.setTextSize(18);
    			nbutton.setTextColor(Color.rgb(0,0,140));
    		}
    		nbutton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
    		if (nbutton != null) {
    			nbutton.setTextSize(18);
    			nbutton.setTextColor(Color.rgb(0,0,140));
    		}
			break;
		// The rename dialog keeps the current name if the field is left empty, stores the channel
		// text, then posts message 82 to send both to the timer.
		case R.id.renametimer_button:
            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            LayoutInflater inflater3 = getLayoutInflater();
            View dialoglayout3 = inflater3.inflate(R.layout.renametimer_dialog, null);
            final EditText editText3;
            builder3.setView(dialoglayout3);
            editText3 = (EditText) dialoglayout3.findViewById(R.id.editTextTimerName);
            editText3.requestFocus();
            final EditText editText4;
            editText4 = (EditText) dialoglayout3.findViewById(R.id.editTextWifiChannel);
            final InputMethodManager im3 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	// keep keyboard onscreen
            im3.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
            builder3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff input
					myString = editText3.getText().toString();
					if (myString.length() > 0) nameString = myString;
					channelString = editText4.getText().toString();
					msg = Message.obtain(null, 82, 0, 0);
					netThread.mHandler.sendMessage(msg);
					}
				});
            builder3.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int id) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff keyboard
					dialog.cancel();
					}
				});
			alert = builder3.create();		
            alert.show();		
    		Button nbutton3 = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    		if (nbutton3 != null) {
    			nbutton3.setTextSize(18);
    			nbutton3.setTextColor(Color.rgb(0,0,140));
    		}
    		nbutton3 = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
    		if (nbutton3 != null) {
    			nbutton3.setTextSize(18);
    			nbutton3.setTextColor(Color.rgb(0,0,140));
    		}
			break;
		// OK on the settings panel closes it and leaves edit mode.
		case R.id.ok_button:
			rl = (RelativeLayout) findViewById(R.id.relativeLayout3);
			rl.setVisibility(View.GONE);
			cleareditmode();
			break;
		// In edit mode, Read opens the settings panel; otherwise message 2 downloads the program
		// stored in the timer.
		case R.id.read_button:
			if (editmode) {
				rl = (RelativeLayout) findViewById(R.id.relativeLayout3);
				rl.setVisibility(View.VISIBLE);
				break;
			}
			if (!connected) {
				netStatus("");
				break;		
			}
			msg = Message.obtain(null, 2, 0, 0);
			netThread.mHandler.sendMessage(msg);
			break;
		// In edit mode, Send clears every slot and resets the test to 3 seconds; sorttimes then
		// hides all rows and rewrites programData as empty slots. Otherwise, message 1 uploads and
		// verifies programData.
		case R.id.send_button:
			if (editmode) {
				for(z=0;z<9;z++) {
					arrayHour[z]=255;
					arrayMin[z]=255;
					arraySec[z]=255;
				}
				arraySec[0]=3;
				sorttimes();
				tv = (TextView) findViewById(getResources().getIdentifier("test_button", "id", getPackageName()));
				tv.setText(String.format("Test      %d sec.",arraySec[0]));
				cleareditmode();
				break;
			}
			if (!connected) {
				netStatus("");
				break;
			}
			msg = Message.obtain(null, 1, 0, 0);
			netThread.mHandler.sendMessage(msg);
			break;
		// Message 24 asks the timer to skip its Wi-Fi sleep.
		case R.id.skipsleep_button:
			if (!connected){
				netStatus("");
				break;
			}
			msg = Message.obtain(null, 24, 0, 0);
			netThread.mHandler.sendMessage(msg);
			break;
		// In edit mode, Test opens the editor for the test duration only, with edittest set so
		// onActivityResult updates just arraySec[0]. Otherwise, message 10 starts a test run.
		case R.id.test_button:
			if (editmode) {
				Intent i = new Intent(this, SettimeActivity.class);
				b.putInt("sec", arraySec[0]);
				b.putBoolean("editmode", true);
				b.putBoolean("edittest", true);
				edittest=true;
				i.putExtras(b);
				rCode=ADJUST_TIME;
				startActivityForResult(i,rCode);		// *** go to Settime activity *** 
				break;
			}
			if (!connected) {
				netStatus("");
				break;
			}
			msg = Message.obtain(null, 10, 0, 0);
			netThread.mHandler.sendMessage(msg);
			break;
		default:
			break;
		}

	} // myClickHandler()
	
	/**
	 * Shows the connection state from the connected flag. The SSID is shown only when connected;
	 * callers reporting a failure pass an empty string.
	 */
	private void netStatus(String ssid) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      LayoutInflater inflater = getLayoutInflater();
	      View dialoglayout = inflater.inflate(R.layout.dialog, null);
	      builder.setView(dialoglayout);
	      TextView tv = (TextView) dialoglayout.findViewById(R.id.dialogtext);
	      if (connected) tv.setText("CONNECTED TO TIMER\n"+ssid);
	      else tv.setText("NO WIFI CONNECTION TO TIMER");
	      builder.setPositiveButton("OK", null);
	      alert = builder.create();	
	      alert.show();
	      Button nbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		  if (nbutton != null) {
				nbutton.setTextSize(18);
				nbutton.setTextColor(Color.rgb(0,0,140));
	      }
	} // netStatus()
	
	/**
	 * Shows a one-button message and keeps it in alert, so NetThread can dismiss a progress
	 * message such as SENDING PROGRAM before showing the result.
	 */
	private void alertDialog(String dbString,String okCancel) {
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      LayoutInflater inflater = getLayoutInflater();
	      View dialoglayout = inflater.inflate(R.layout.dialog, null);
	      builder.setView(dialoglayout);
	      TextView tv = (TextView) dialoglayout.findViewById(R.id.dialogtext);
	      tv.setText(dbString);
	      builder.setPositiveButton(okCancel, null);
	      alert = builder.create();	
	      alert.show();
	      Button nbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		  if (nbutton != null) {
				nbutton.setTextSize(18);
				nbutton.setTextColor(Color.rgb(0,0,140));
	      }
	} // alertDialog()
	
	/**
	 * Persists the four digits under pc0 to pc3, the keys onCreate reads back; apply writes
	 * asynchronously.
	 */
	private void StorePasscode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	// get preferences
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("pc0", passcode[0]);
    	editor.putInt("pc1", passcode[1]);
    	editor.putInt("pc2", passcode[2]);
    	editor.putInt("pc3", passcode[3]);
    	editor.apply();
	} // StorePasscode()
	
	/**
	 * With pcmatch true, prompts for a new four-digit passcode, keeps it in pendingpasscode and
	 * posts message 171, so the timer is changed before passcode is. With pcmatch false, it only
	 * shows the mismatch text, hides the input field and Cancel, and its OK does nothing further.
	 */
	private void EnterNewPasscode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.newpasscode_dialog, null);
        builder.setView(dialoglayout);
        final EditText editText;
        editText = (EditText) dialoglayout.findViewById(R.id.editTextNewPasscode);
        editText.requestFocus();
        final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	// keep keyboard onscreen
        im.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        if (!pcmatch) {
        	// In the mismatch case the keyboard is toggled back down, since there is no field to
        	// type into.
        	im.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
        	TextView tv = (TextView) dialoglayout.findViewById(R.id.dialogtext);
        	tv.setText("The passcode you entered does not match the passcode stored in the timer.\n\nPlease try again.\n");
        	tv = (TextView) dialoglayout.findViewById(R.id.dialogtext2);
        	tv.setVisibility(View.GONE);
        	editText.setVisibility(View.GONE);
        }
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
		    	 if (!pcmatch) return;
		    	 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff input
				 myString = editText.getText().toString();
				 if (myString.length() != 4) {
					 alertDialog("PASSCODE WAS TOO SHORT","OK");
					 return;
				 }
				 pendingpasscode[0] = Character.getNumericValue(myString.charAt(0));
				 pendingpasscode[1] = Character.getNumericValue(myString.charAt(1));
				 pendingpasscode[2] = Character.getNumericValue(myString.charAt(2));
				 pendingpasscode[3] = Character.getNumericValue(myString.charAt(3));
				 // passcode itself is left unchanged here; NetThread copies pendingpasscode into
				 // it only after the timer acknowledges.
				 msg = Message.obtain(null, 171, 0, 0);
				 netThread.mHandler.sendMessage(msg);
				}
			});
        if (pcmatch) {
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int id) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	// turnoff keyboard
				dialog.cancel();
				}
			});
        }
		alert = builder.create();		
        alert.show();		
		Button nbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		if (nbutton != null) {
			nbutton.setTextSize(18);
			nbutton.setTextColor(Color.rgb(0,0,140));
		}
		nbutton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (nbutton != null) {
			nbutton.setTextSize(18);
			nbutton.setTextColor(Color.rgb(0,0,140));
		}
	} // EnterNewPasscode()
	
	/**
	 * Restores normal mode: the Edit label, 80 dp Send and Read buttons (at density 2.0, (int)(160
	 * + 0.5) = 160 px), visible Add and Battery buttons, white row text and a collapsed third
	 * column.
	 */
	private void cleareditmode() {
		int z;
		editmode=false;
		btn = (Button) findViewById(R.id.edit_button);
		btn.setText("Edit");
		btn.setTextColor(Color.rgb(0,122,2));
		btn = (Button) findViewById(R.id.send_button);
		ViewGroup.LayoutParams params = btn.getLayoutParams();
		int px = (int) (80 * getResources().getDisplayMetrics().density + 0.5f);
		params.width = px;		// programmatically set Send button width
		btn.setLayoutParams(params);
		btn.setText("Send");
		btn.setTextColor(Color.rgb(0,1,176));
		btn = (Button) findViewById(R.id.read_button);
		params = btn.getLayoutParams();
		params.width = px;		// programmatically set Read button width
		btn.setLayoutParams(params);
		btn.setText("Read");
		btn.setTextColor(Color.rgb(0,1,176));
		btn = (Button) findViewById(R.id.test_button);
		btn.setTextColor(Color.rgb(0,0,255));
		btn = (Button) findViewById(R.id.add_button);
		btn.setVisibility(View.VISIBLE);
		btn = (Button) findViewById(R.id.battery_button);
		btn.setVisibility(View.VISIBLE);
		for(z=1;z<9;z++) {
			textIdString = "textView"+String.valueOf(z);
			tv = (TextView) findViewById(getResources().getIdentifier(textIdString, "id", getPackageName()));
			tv.setTextColor(Color.rgb(255,255,255));
			tv = (TextView) findViewById(getResources().getIdentifier(textIdString+"a","id", getPackageName()));
			tv.setTextColor(Color.rgb(255,255,255));
		}
		tl = (TableLayout) findViewById(R.id.tableLayout);
		tl.setColumnCollapsed(2, true);
	} // cleareditmode()
	
	/**
	 * Bubble-sorts slots 1 to 8 by minute of day, moving hour, minute and seconds together; slot 0
	 * is never touched because y starts at 2. It then redraws every row in 12-hour form, hiding
	 * empty ones, and repacks programData from the sorted arrays. It updates views, so NetThread
	 * reaches it through mainHandler.
	 */
	public void sorttimes() {
		int x,y,swap,showhour,showmin,showsec;
		// Nine passes with a shrinking upper bound; each pass carries the largest remaining time
		// to the end, where the empty 255 slots collect.
		for(x=0;x<9;x++)
			for(y=2;y<9-x;y++)
				if(arrayHour[y-1]*60+arrayMin[y-1] > arrayHour[y]*60+arrayMin[y]) {
					swap=arrayHour[y-1]; arrayHour[y-1]=arrayHour[y]; arrayHour[y]=swap;
					swap=arrayMin[y-1]; arrayMin[y-1]=arrayMin[y]; arrayMin[y]=swap;
					swap=arraySec[y-1]; arraySec[y-1]=arraySec[y]; arraySec[y]=swap;
				}
		for(x=1;x<9;x++) {
			ampm="am";
			showhour=arrayHour[x];
			// Converts to 12-hour time: 13:05 shows 1:05pm, 12:xx stays 12pm and hour 0 shows
			// 12am. An empty slot's 255 is left as is, since its row is hidden.
			if (showhour > 11) {
				ampm="pm";
				if (showhour > 12 && showhour != 255) showhour-=12;
			}
			if (showhour==0) showhour=12;
			showmin=arrayMin[x];
			showsec=arraySec[x];
			rowIdString = "tableRow"+String.valueOf(x);
			tr = (TableRow) findViewById(getResources().getIdentifier(rowIdString, "id", getPackageName()));
			textIdString = "textView"+String.valueOf(x);
			tv = (TextView) findViewById(getResources().getIdentifier(textIdString, "id", getPackageName()));
			// A seconds value of 60 means the output latches instead of running for a fixed time.
			if (showsec==60) tv.setText(String.format("Latch @ %d:%02d%s", showhour,showmin,ampm));
			else tv.setText(String.format("%d sec. @ %d:%02d%s", showsec,showhour,showmin,ampm));
			if (arrayHour[x]==255) tr.setVisibility(View.GONE);
			else tr.setVisibility(View.VISIBLE);
		}
		programData[0]=arraySec[0];
		for(x=0;x<8;x++) {
			if(arrayHour[x+1] != 255 && arrayMin[x+1] != 255 && arraySec[x+1] != 255) {
				// Splits the minute of day into two bytes: 18:30 gives 1110, stored as 1110 -
				// 4*256 = 86 and 4. A slot with any field at 255 is written as three 255 bytes.
				progtime = arrayHour[x+1]*60 + arrayMin[x+1];
				programData[3*x+1] = progtime - progtime/256*256;
				programData[3*x+2] = progtime/256;
				programData[3*x+3] = arraySec[x+1];
			} else {
				programData[3*x+1] = 255;
				programData[3*x+2] = 255;
				programData[3*x+3] = 255;
			}
		}
		tv = (TextView) findViewById(getResources().getIdentifier("test_button", "id", getPackageName()));
		tv.setText(String.format("Test      %d sec.",arraySec[0]));
	} // sorttimes()
	
	/**
	 * Only a RESULT_FIRST_USER result from SettimeActivity is applied. Edit mode writes to the
	 * tapped slot, while Add writes to slot 8, the slot add_button checked was empty, and
	 * sorttimes moves it into order. A test edit changes only arraySec[0], and hour and minute are
	 * read only for slots above 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		// *** return from Settime activity *** 
		if (requestCode == ADJUST_TIME && resultCode == RESULT_FIRST_USER) {
			if (editmode) tempProgram=editProgram;
			else tempProgram=8;
			// The returned extras replace b, so they become the bundle reused for the next editor
			// launch; a result without extras is ignored.
			b=data.getExtras();
			if(b==null) return;
			if(tempProgram>0) {
				hour=b.getInt("hour", 6);
				min=b.getInt("min", 0);
			}
			sec=b.getInt("sec", 3);
			if (edittest) {
				arraySec[0]=sec;
				sorttimes();
			} else {
				arrayHour[tempProgram]=hour;
				arrayMin[tempProgram]=min;
				arraySec[tempProgram]=sec;
				sorttimes();
			}
		}
	} // onActivityResult()
	
	  /**
	   * Stops the poll first so no new message 100 is queued, then quits NetThread's looper.
	   * Looper.loop then returns in run, and the socket is closed there.
	   */
	  @Override
	  protected void onDestroy() {
	    // called before exit
	    handler.removeCallbacks(runnable);	// stop the 2 s poll
	    netThread.interrupt();	// interrupt the thread
		netThread.mHandler.getLooper().quit();
	    super.onDestroy();
	  }

	/**
	 * Looper thread that owns the socket and its streams; each message code is one complete
	 * request and reply, handled one at a time in queue order. Requests share a frame: drain stale
	 * input, send 0, pause 250 ms, send the four passcode bytes and the command code, then read
	 * the reply under a short timeout.
	 */
	class NetThread extends Thread {
		WifiManager wm;
		WifiInfo wi;
		Socket wifisocket = null;					// initialize socket
		String ssid,str,battstr;
		int batt,bytenumber;
		/**
		 * Holds reply bytes; the program exchanges use indexes 0 to 25.
		 */
		int[] buffer = new int[100];		// io data buffer
		/**
		 * Volatile because the UI thread reads it; it stays null until run has prepared the
		 * looper.
		 */
		private volatile Handler mHandler;					// messages from UI
		InputStream wifiInStream = null;			// initialize inputstream
		OutputStream wifiOutStream = null;
		/**
		 * Posts work that touches views back to the UI thread.
		 */
		Handler mainHandler = new Handler(Looper.getMainLooper());
	    
		public void run() {
	       // Looper.prepare must come before the handler is created, because the handler binds to
	       // this thread's looper.
	       Looper.prepare();					// prepare to attach handler and a message queue to this thread
	       mHandler = new Handler() {			// attach handler and a message queue to this thread
	      	   
	    	   // Each branch below is one request. A SocketTimeoutException keeps the connection
	    	   // and shows a retry message. Any other IOException marks the connection lost,
	    	   // closes the socket and clears the streams so the next poll reconnects.
	    	   // SocketTimeoutException is caught first because it extends IOException.
	    	   public void handleMessage(Message msg) {
	              // received message from Main thread
	    		   
	    		   if (msg.what == 10) {
	    			   // Message 10 is a test run; without a connection it only reports the
	    			   // failure.
	    			   if (!connected) {
	    				   	runOnUiThread(new Runnable() {
	    				     public void run() {netStatus("");}
	    				});
	    				   return;
	    			   }
	    			   try {
						// A 10 ms timeout lets skip discard up to 512 stale bytes without blocking
						// when nothing is waiting. A timeout here is caught and ignored, and a
						// longer timeout is set again before any reply is read.
						wifisocket.setSoTimeout(10);
		    			bs=wifiInStream.skip(512);		// clear in stream
						wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
		    		   try {
	    			   wifiOutStream.write(0);			// request to timer
	    			   runOnUiThread(new Runnable() {
						   public void run() {alertDialog("SENDING TEST REQUEST","CANCEL");}
					   });
	    			   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
	    			   wifiOutStream.write(passcode[0]);
	    			   wifiOutStream.write(passcode[1]);
	    			   wifiOutStream.write(passcode[2]);
	    			   wifiOutStream.write(passcode[3]);
	    			   wifiOutStream.write(10);
	    			   wifisocket.setSoTimeout(1200);
	    			   // A single 173 may be an ordinary battery byte, so only a second 173
	    			   // arriving within about 300 ms counts as a refused passcode. buffer[1] is
	    			   // reset to 0 first so an earlier reply cannot be mistaken for it.
	    			   buffer[0] = wifiInStream.read();
	    			   buffer[1] = 0;
	    			   if (buffer[0]==ACCESS_DENIED) {
	    				   try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
	    				   if(wifiInStream.available() > 0) buffer[1] = wifiInStream.read();
	    			   }
	    			   if (buffer[1]==ACCESS_DENIED) {
	    		    	   alert.dismiss();
	    		    	   runOnUiThread(new Runnable() {
							   public void run() {alertDialog("INCORRECT PASSCODE","OK");}
						   });
	    			   } else {
	    				   // Clamps the raw byte to 127..227 and subtracts 127 to get a
	    				   // percentage: 177 gives 50%, 173 gives 46% and 100 gives 0%. Anything
	    				   // above 236 becomes 228, that is 101, which is shown as charging; a raw
	    				   // 4 is reported without a level.
	    				   batt = buffer[0];
		    			   if(batt<127) batt=127;
		    			   if(batt>227) { if(batt>236) batt=228; else batt=227; }
		    			   batt-=127;
	    				   if (buffer[0]==4) str = "TEST RUN IN PROGRESS";
	    				   else str = "TEST RUN IN PROGRESS\n\nBATTERY LEVEL "+String.valueOf(batt)+"%";			   
	    				   if(batt==101) str = "TEST RUN IN PROGRESS\n\nBATTERY CHARGING";
	    				   alert.dismiss();
	    				   runOnUiThread(new Runnable() {
						     public void run() {alertDialog(str,"OK");}
						});
	    			   }
		    		   } catch (SocketTimeoutException e) {
		    			   alert.dismiss();
		    			   runOnUiThread(new Runnable() {
						     public void run() {alertDialog("TIMEOUT ERROR\n\nPLEASE TRY AGAIN","OK");}
						});
		    		   } catch (IOException e) {
		    			   alert.dismiss();
		    			   connected = false;
		    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
		  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
		    			   runOnUiThread(new Runnable() {
								   public void run() {netStatus("");}
							});
		    		   }
	    		   }
	    		   
	    		   // Message 82 renames the timer. After the command it sends a length byte, the
	    		   // name characters, three fixed bytes, one or two channel characters (a fixed
	    		   // default byte when the field is empty) and a fixed terminating byte.
	    		   if (msg.what == 82) {
	    			   if (!connected) {
	    				   runOnUiThread(new Runnable() {
						   public void run() {netStatus("");}
					   });
	    				return;
	    			   }
	    			   try {
						wifisocket.setSoTimeout(10);
						bs=wifiInStream.skip(512);			// clear in stream
	    				wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
	    			   try {
    			   wifiOutStream.write(0);					// request to timer
    			   runOnUiThread(new Runnable() {
					   public void run() {alertDialog("SENDING RENAME REQUEST","CANCEL");}
				   });
    			   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
    			   wifiOutStream.write(passcode[0]);
    			   wifiOutStream.write(passcode[1]);
    			   wifiOutStream.write(passcode[2]);
    			   wifiOutStream.write(passcode[3]);
    			   wifiOutStream.write(82);
    			   try {Thread.sleep(250);} catch (InterruptedException e1) {e1.printStackTrace();}
     			   // The length counts everything after it: the name, three fixed bytes, one
     			   // channel byte and the terminator, plus one for a two-character channel. The
     			   // name Pool with channel 11 gives 4 + 5 + 1 = 10.
     			   x=nameString.length()+5;
				   if (channelString.length()==2) x++;
    			   wifiOutStream.write(x);
    			   for(x=0;x<nameString.length();x++) 
    				   wifiOutStream.write(nameString.charAt(x));
				   wifiOutStream.write(44);
				   wifiOutStream.write(67);
				   wifiOutStream.write(72);
				   if (channelString.length() > 0) wifiOutStream.write(channelString.charAt(0));
				   else wifiOutStream.write(49);
				   if (channelString.length()==2) wifiOutStream.write(channelString.charAt(1));
				   wifiOutStream.write(13);
    			   wifisocket.setSoTimeout(1200);
    			   buffer[0] = wifiInStream.read();
    			   buffer[1] = 0;
    			   if (buffer[0]==ACCESS_DENIED) {
    				   try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
    				   if(wifiInStream.available() > 0) buffer[1] = wifiInStream.read();
    			   }
    			   if (buffer[1]==ACCESS_DENIED) {
    		    	   alert.dismiss();
    		    	   runOnUiThread(new Runnable() {
						   public void run() {alertDialog("INCORRECT PASSCODE","OK");}
					   });
    			   } else if (buffer[0]==82) {
     		    	   alert.dismiss();
     		    	   runOnUiThread(new Runnable() {
						   public void run() {alertDialog("ATTEMPTING TO SET\nNEW TIMER NAME\n\nPLEASE GO TO WIFI\nSETTINGS AND RE-CONNECT","OK");}
					   });
    			   }
	    		   } catch (SocketTimeoutException e) {
	    			   alert.dismiss();
	    			   runOnUiThread(new Runnable() {
					     public void run() {alertDialog("TIMEOUT ERROR\n\nPLEASE TRY AGAIN","OK");}
					});
	    		   } catch (IOException e) {
	    			   alert.dismiss();
	    			   connected = false;
	    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
	  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
	    			   runOnUiThread(new Runnable() {
							   public void run() {netStatus("");}
						});
	    		   }
	    		   }
	    		   
	    		   // Message 170 reads the timer's passcode for myClickHandler, which is waiting
	    		   // on timerpasscode. No passcode is sent with this request, and the notify at
	    		   // the end runs whether the read succeeded, timed out or failed.
	    		   if (msg.what == 170 && connected) {
	    			   if (!connected) {
	    				   runOnUiThread(new Runnable() {
						   public void run() {netStatus("");}
					   });
	    				return;
	    			   }
	    			   try {
						wifisocket.setSoTimeout(10);
		    			bs=wifiInStream.skip(512);		// clear in stream
						wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
		    		   try {
	    			   wifiOutStream.write(0);
	    			   try {Thread.sleep(250);} catch (InterruptedException e1) {e1.printStackTrace();}
	    			   wifiOutStream.write(170);
	    			   wifisocket.setSoTimeout(1500);
	    			   // Preset to 250 so digits not received before a timeout stay at a value no
	    			   // typed digit can match, leaving pcmatch false.
	    			   timerpasscode[0] = 250;
	    			   timerpasscode[1] = 250;
	    			   timerpasscode[2] = 250;
	    			   timerpasscode[3] = 250;
	    			   timerpasscode[0] = wifiInStream.read();
	    			   timerpasscode[1] = wifiInStream.read();
	    			   timerpasscode[2] = wifiInStream.read();
	    			   timerpasscode[3] = wifiInStream.read();
	    			   // Four more reply bytes follow; they are read and discarded.
	    			   x = wifiInStream.read();
	    			   x = wifiInStream.read();
	    			   x = wifiInStream.read();
	    			   x = wifiInStream.read();
		    		   } catch (SocketTimeoutException e) {
	    			   e.printStackTrace();
		    		   } catch (IOException e) {
		    			   connected = false;
		    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
		  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
		    		   }
	    		   // Wakes the UI thread blocked in timerpasscode.wait; taking the lock here
	    		   // cannot succeed until that thread has started waiting.
	    		   synchronized (timerpasscode) {timerpasscode.notify();}
	    		   }

	    		   // Message 171 changes the passcode. It authenticates with the passcode just
	    		   // read from the timer rather than the stored one, then sends the new four
	    		   // digits twice.
	    		   if (msg.what == 171) {
	    			   if (!connected) {
	    				   runOnUiThread(new Runnable() {
						   public void run() {netStatus("");}
					   });
	    				return;
	    			   }
	    			   try {
						wifisocket.setSoTimeout(10);
		    			bs=wifiInStream.skip(512);		// clear in stream
						wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
	    			   // 1 when the new passcode is all zeros: 255s are sent instead
	    			   int newpasscode=0;
	    			   if(pendingpasscode[0]==0) newpasscode=1;
	    			   if(pendingpasscode[1]!=0) newpasscode=0;
	    			   if(pendingpasscode[2]!=0) newpasscode=0;
	    			   if(pendingpasscode[3]!=0) newpasscode=0;
		    		   try {
	    			   wifiOutStream.write(0);
	    			   try {Thread.sleep(250);} catch (InterruptedException e1) {e1.printStackTrace();}
	    			   wifiOutStream.write(timerpasscode[0]);
	    			   wifiOutStream.write(timerpasscode[1]);
	    			   wifiOutStream.write(timerpasscode[2]);
	    			   wifiOutStream.write(timerpasscode[3]);
	    			   wifiOutStream.write(171);
	    			   try {Thread.sleep(250);} catch (InterruptedException e1) {e1.printStackTrace();}
	    			   for(x=0;x<4;x++) {
	    				   if(newpasscode==0) wifiOutStream.write(pendingpasscode[x]);
	    				   else wifiOutStream.write(255);
	    			   }
	    			   for(x=0;x<4;x++) {
	    				   if(newpasscode==0) wifiOutStream.write(pendingpasscode[x]);
	    				   else wifiOutStream.write(255);
	    			   }
	    			   wifisocket.setSoTimeout(1500);
	    			   buffer[0] = wifiInStream.read();
	    			   // A 171 echo confirms the change. Only then does passcode take the pending
	    			   // digits and get stored, on the UI thread, so later requests use the new
	    			   // code.
	    			   if (buffer[0]==171) {
	    				   for(x=0;x<4;x++) passcode[x]=pendingpasscode[x];
		    			   runOnUiThread(new Runnable() {
								   public void run() {alertDialog("NEW PASSCODE SET\nIN TIMER","OK");}
							});
	    				   runOnUiThread(new Runnable() {
							   public void run() {StorePasscode();}
						});
	        			} else {
     			   	     	   alert.dismiss();
	    				   runOnUiThread(new Runnable() {
							   public void run() {alertDialog("ERROR SETTING NEW PASSCODE\n\nPLEASE TRY AGAIN","OK");}
						});
	    			   }
		    		   } catch (SocketTimeoutException e) {
	    			   alert.dismiss();
		    			   runOnUiThread(new Runnable() {
								   public void run() {alertDialog("TIMEOUT ERROR WHILE ATTEMPTING\nTO SET PASSCODE\n\nPLEASE TRY AGAIN","OK");}
							});
		    		   } catch (IOException e) {
		    			   connected = false;
		    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
		  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
		    		   }
	    		   }
	    		   
	    		   // Message 24 asks the timer to skip its Wi-Fi sleep; a reply of 1 confirms it.
	    		   if (msg.what == 24) {
	    			   if (!connected){
	    				   runOnUiThread(new Runnable() {
						     public void run() {netStatus("");}
						});
	    				   return;
	    			   }
	    			   try {
						wifisocket.setSoTimeout(10);
		    			bs=wifiInStream.skip(512);		// clear in stream
						wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
		    		   try {
	    			   wifiOutStream.write(0);			// request to timer
	    			   runOnUiThread(new Runnable() {
						   public void run() {alertDialog("SENDING REQUEST","CANCEL");}
					   });
	    			   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
	    			   wifiOutStream.write(passcode[0]);
	    			   wifiOutStream.write(passcode[1]);
	    			   wifiOutStream.write(passcode[2]);
	    			   wifiOutStream.write(passcode[3]);
	    			   wifiOutStream.write(24);		// skip sleep request
	    			   wifisocket.setSoTimeout(1200);
	    			   buffer[0] = wifiInStream.read();
	    			   buffer[1] = 0;
	    			   if (buffer[0]==ACCESS_DENIED) {
	    				   try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
	    				   if(wifiInStream.available() > 0) buffer[1] = wifiInStream.read();
	    			   }
	    			   if (buffer[1]==ACCESS_DENIED) {
	    		    	   alert.dismiss();
	    		    	   runOnUiThread(new Runnable() {
							   public void run() {alertDialog("INCORRECT PASSCODE","OK");}
						   });
	    			   } else if (buffer[0]==1){
	    		    	   alert.dismiss();
	    		    	   runOnUiThread(new Runnable() {
							   public void run() {alertDialog("TIMER WILL SKIP\nWIFI SLEEP TONIGHT","OK");}
						   });
	    			   }
		    		   } catch (SocketTimeoutException e) {
		    			   alert.dismiss();
		    			   runOnUiThread(new Runnable() {
								   public void run() {alertDialog("TIMEOUT ERROR\n\nPLEASE TRY AGAIN","OK");}
						   	});
		    		   } catch (IOException e) {
		    			   alert.dismiss();
		    			   connected = false;
		    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
		  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
		    			   runOnUiThread(new Runnable() {
								   public void run() {netStatus("");}
						});
		    		   }
	    		   }

	    		   // Message 1 uploads the program. It sends the 26-byte programData image after a
	    		   // length byte, then the phone's current minute of day and second so the timer
	    		   // can set its clock. It then checks the echo and reads the image back to verify
	    		   // it.
	    		   if (msg.what == 1) {
	    			   if (!connected) {
	    				   runOnUiThread(new Runnable() {
						   public void run() {netStatus("");}
					   });
	    				return;
	    			   }
	    			   try {
						wifisocket.setSoTimeout(10);
		    			bs=wifiInStream.skip(512);		// clear in stream
	    				wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
	        		   try {
	    			   wifiOutStream.write(0);					// send program
	    			   runOnUiThread(new Runnable() {
						   public void run() {alertDialog("SENDING PROGRAM","CANCEL");}
					   });
	    			   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
	    			   wifiOutStream.write(passcode[0]);
	    			   wifiOutStream.write(passcode[1]);
	    			   wifiOutStream.write(passcode[2]);
	    			   wifiOutStream.write(passcode[3]);
	    			   wifiOutStream.write(1);		// send program
	    			   try {Thread.sleep(250);} catch (InterruptedException e1) {e1.printStackTrace();}
	    			   wifiOutStream.write(26);
	    			   for(x=0;x<26;x++) {
	    				   wifiOutStream.write(programData[x]);
	    			   }
	    			   cal = Calendar.getInstance();			// get now
	    			   // At 14:05:37 the minute of day is 845, sent as 845 & 255 = 77 and 845 >>>
	    			   // 8 = 3, followed by 37.
	    			   minuteofday=cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE);
	    			   rtsec=cal.get(Calendar.SECOND);
	    			   minlow=minuteofday&255;
	    			   minhigh=(minuteofday >>> 8) & 255;
	    			   wifiOutStream.write(minlow);
	    			   wifiOutStream.write(minhigh);
	    			   wifiOutStream.write(rtsec);
	    			   wifisocket.setSoTimeout(3000);
	    			   // Here the denial check reads two bytes directly. Otherwise three more
	    			   // follow: bytes 0 to 2 echo the clock, byte 3 is the battery and byte 4 is
	    			   // one more reply byte.
	    			   buffer[0] = wifiInStream.read();
	    			   buffer[1] = wifiInStream.read();
	    			   if (buffer[0]==ACCESS_DENIED && buffer[1]==ACCESS_DENIED) {
	    		    	   alert.dismiss();
	    		    	   runOnUiThread(new Runnable() {
							   public void run() {alertDialog("INCORRECT PASSCODE","OK");}
						   });
	    			   } else {
      			   	     buffer[2] = wifiInStream.read();
      			   	     buffer[3] = wifiInStream.read();
      			   	     buffer[4] = wifiInStream.read();
	    		    	  boolean clockok=true;
	    			   	  // The timer must echo exactly the clock values just sent; any difference
	    			   	  // stops the upload before the verify step.
	    			   	  if (buffer[0]!=minlow) clockok=false;
	    			   	  if (buffer[1]!=minhigh) clockok=false;
	    			   	  if (buffer[2]!=rtsec) clockok=false;
	    			   	  batt = buffer[3];
	    			   	  if(batt<127) batt=127;
	    			   	  if(batt>227) { if(batt>236) batt=228; else batt=227; }
	    			   	  batt-=127;
	    			   	  // A raw battery byte of 4 sets batt to 255, which leaves the battery
	    			   	  // line out of the result.
	    			   	  if (buffer[3]==4) batt=255;
	    				  if (!clockok) {
		    		    	   alert.dismiss();
		    		    	   runOnUiThread(new Runnable() {
									   public void run() {alertDialog("CLOCK NOT SYNCED\n\nPLEASE RE-SEND PROGRAM","OK");}
								});
	    				  } else {
		    				   // Verify reuses the read-program command 2 with a length of 26.
		    				   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
		    				   wifiOutStream.write(0);		// send verify
			    			   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
		    				   wifiOutStream.write(passcode[0]);
		    				   wifiOutStream.write(passcode[1]);
		    				   wifiOutStream.write(passcode[2]);
		    				   wifiOutStream.write(passcode[3]);
		    				   wifiOutStream.write(2);		// send verify
		    				   wifiOutStream.write(26);
		    				   wifisocket.setSoTimeout(3000);
		    				   buffer[0]=wifiInStream.read();
		    				   buffer[1]=wifiInStream.read();
		    				   if (buffer[0]==ACCESS_DENIED && buffer[1]==ACCESS_DENIED) {
		    			    	   alert.dismiss();
		    			    	   runOnUiThread(new Runnable() {
										   public void run() {alertDialog("PROGRAM VERIFY ERROR\n\nPLEASE RE-SEND PROGRAM.","OK");}
									});
		    				   } else {
			    				   // Bytes 0 and 1 were already read for the denial check, so only
			    				   // 2 to 25 remain.
			    				   for(x=2;x<26;x++) buffer[x]=wifiInStream.read();
			    				   battstr="";
			    				   if (batt!=255) battstr = "\n\nBATTERY LEVEL "+String.valueOf(batt)+"%";
			    				   if(batt==101) battstr="\n\nBATTERY CHARGING";
			    				   verifyok=true;
			    				   // All 26 bytes must equal programData for success; the battery
			    				   // text is appended either way.
			    				   for(bytenumber=0;bytenumber<26;bytenumber++)
			    					   if(buffer[bytenumber] != programData[bytenumber]) verifyok=false;
			    				   if(verifyok) str="SUCCESS\n\nPROGRAM TRANSFERRED AND VERIFIED."+battstr;
			    				   else str="PROGRAM VERIFY ERROR\n\nPLEASE RE-SEND PROGRAM."+battstr;
		     		    	       alert.dismiss();
		     		    	       runOnUiThread(new Runnable() {
									   public void run() {alertDialog(str,"OK");}
								});
		    		   			}
	    			   		}
   		    			}
	    		   } catch (SocketTimeoutException e) {
	    			   alert.dismiss();
	    			   runOnUiThread(new Runnable() {
					     public void run() {alertDialog("TIMEOUT ERROR\n\nPLEASE TRY AGAIN","OK");}
					});
	    		   } catch (IOException e) {
	    			   alert.dismiss();
	    			   connected = false;
	    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
	  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
	    			   runOnUiThread(new Runnable() {
							   public void run() {netStatus("");}
					   });
	    		   }
	    		   }
	    		   
	    		   // Message 12 reads the battery level only, using the same two-step denial check
	    		   // and percentage mapping as the test run.
	    		   if (msg.what == 12 && connected) {
	    			   if (!connected) {
	    				   runOnUiThread(new Runnable() {
						   public void run() {netStatus("");}
					   });
	    				return;
	    			   }
	    			   try {
						wifisocket.setSoTimeout(10);
		    			bs=wifiInStream.skip(512);		// clear in stream
						wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
		    		   try {
	    			   wifiOutStream.write(0);			// request to timer
	    			   runOnUiThread(new Runnable() {
						   public void run() {alertDialog("READING BATTERY LEVEL","CANCEL");}
					   });
	    			   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
	    			   wifiOutStream.write(passcode[0]);
	    			   wifiOutStream.write(passcode[1]);
	    			   wifiOutStream.write(passcode[2]);
	    			   wifiOutStream.write(passcode[3]);
	    			   wifiOutStream.write(12);		// read battery
	    			   wifisocket.setSoTimeout(1200);
	    			   buffer[0] = wifiInStream.read();
	    			   buffer[1] = 0;
	    			   if (buffer[0]==ACCESS_DENIED) {
	    				   try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
	    				   if(wifiInStream.available() > 0) buffer[1] = wifiInStream.read();
	    			   }
	    			   if (buffer[1]==ACCESS_DENIED) {
	    		    	   alert.dismiss();
	    		    	   runOnUiThread(new Runnable() {
							   public void run() {alertDialog("INCORRECT PASSCODE","OK");}
						   });
	    			   } else {
	    				   batt = buffer[0];
		    			   if(batt<127) batt=127;
		    			   if(batt>227) { if(batt>236) batt=228; else batt=227; }
		    			   batt-=127;
	    				   if (buffer[0]==4) str = "BATTERY LEVEL NOT AVAILABLE";
	    				   else str = "BATTERY LEVEL "+String.valueOf(batt)+"%";			   
	    				   if(batt==101) str = "BATTERY CHARGING";
	    				   alert.dismiss();
	    				   runOnUiThread(new Runnable() {
						     public void run() {alertDialog(str,"OK");}
						});
	    			   }
		    		   } catch (SocketTimeoutException e) {
		    			   alert.dismiss();
		    			   runOnUiThread(new Runnable() {
								   public void run() {alertDialog("TIMEOUT ERROR\n\nBATTERY INFO WAS NOT RETRIEVED","OK");}
						   	});
		    		   } catch (IOException e) {
		    			   connected = false;
		    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
		  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
		    			   runOnUiThread(new Runnable() {
								   public void run() {netStatus("");}
						});
		    		   }
	    		   }
	    		   
	    		   // Message 2 downloads the program. It reads the 26-byte image into programData,
	    		   // unpacks it into the slot arrays, then redraws on the UI thread.
	    		   if (msg.what == 2) {
	    			   if (!connected) {
	    				   runOnUiThread(new Runnable() {
							   public void run() {netStatus("");}
						});
	    				return;
	    			   }
	    			   try {
						wifisocket.setSoTimeout(10);
		    			bs=wifiInStream.skip(512);		// clear in stream
	    				wifisocket.setSoTimeout(2000);
	    			   } catch (IOException e1) {e1.printStackTrace();}
		    		   try {
	    			   wifiOutStream.write(0);			// request to timer
	    			   runOnUiThread(new Runnable() {
						   public void run() {alertDialog("READING PROGRAM","CANCEL");}
					   });
	    			   try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
	    			   wifiOutStream.write(passcode[0]);
	    			   wifiOutStream.write(passcode[1]);
	    			   wifiOutStream.write(passcode[2]);
	    			   wifiOutStream.write(passcode[3]);
	    			   wifiOutStream.write(2);		// read program
	    			   wifiOutStream.write(26);
	    			   wifisocket.setSoTimeout(3000);
	    			   buffer[0] = wifiInStream.read();
	    			   buffer[1] = wifiInStream.read();
	    			   if (buffer[0]==ACCESS_DENIED && buffer[1]==ACCESS_DENIED) {
	    		    	   alert.dismiss();
	    		    	   runOnUiThread(new Runnable() {
							   public void run() {alertDialog("INCORRECT PASSCODE","OK");}
						   });
	    			   } else {
   	    		    	 // Bytes 0 and 1 were read for the denial check, so only 2 to 25 remain.
   	    		    	 for(x=2;x<26;x++) buffer[x]=wifiInStream.read();
   	    		    	 for(bytenumber=0;bytenumber<26;bytenumber++) programData[bytenumber]=buffer[bytenumber];
   	    		    	 // Only the low six bits of byte 0 are kept as the test seconds, so the
   	    		    	 // test is at most 63 seconds.
   	    		    	 programData[0]=buffer[0]&63;
   	    		    	 arraySec[0] = programData[0];
    		    		 for(bytenumber=0;bytenumber<8;bytenumber++) {
    		    			 // A slot counts as set only when both time bytes differ from 255. Low
    		    			 // 86 and high 4 give 86 + 1024 = 1110 minutes, which is hour 18 and
    		    			 // minute 30.
    		    			 if((programData[3*bytenumber+1]&0xff) !=255 && (programData[3*bytenumber+2]&0xff) !=255) {
    		    				 arrayHour[bytenumber+1] = ((programData[3*bytenumber+1]&0xff)+((programData[3*bytenumber+2]<<8)&0xffff))/60;
    		    				 arrayMin[bytenumber+1] = ((programData[3*bytenumber+1]&0xff)+((programData[3*bytenumber+2]<<8)&0xffff)) - arrayHour[bytenumber+1]*60;
    		    			 } else {
    		    				 arrayHour[bytenumber+1] = 255;		// empty in the timer
    		    				 arrayMin[bytenumber+1] = 255;
    		    			 }
    		    			 // Seconds are decoded separately, so a slot can hold a time with 255
    		    			 // seconds; sorttimes then packs it back as an empty slot.
    		    			 if((programData[3*bytenumber+3]&0xff) !=255) {
    		    				 arraySec[bytenumber+1] = (programData[3*bytenumber+3]&0xff);
    		    			 } else arraySec[bytenumber+1] = 255;
    		    		 }
    		    		 // sorttimes must run on the main thread because it updates the row views;
    		    		 // it also repacks programData from the decoded arrays.
    		    		 alert.dismiss();
    		    		 mainHandler.post(new Runnable() {
							public void run() {sorttimes();}
   		    			 });
	    			   }
		    		   } catch (SocketTimeoutException e) {
		    			   alert.dismiss();
		    			   runOnUiThread(new Runnable() {
								   public void run() {alertDialog("TIMEOUT ERROR\n\nTIMER PROGRAM WAS NOT RETRIEVED","OK");}
						   	});
		    		   } catch (IOException e) {
		    			   alert.dismiss();
		    			   connected = false;
		    			   if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e1) {e1.printStackTrace();}} 
		  	  	    	  wifisocket=null; wifiInStream=null; wifiOutStream=null;
		    			   runOnUiThread(new Runnable() {
								   public void run() {netStatus("");}
						});
		    		   }
	    		   }

	    		   // Message 100 is the connection poll from runnable. It does nothing while Wi-Fi
	    		   // is off or a connection already exists. Otherwise it creates the socket if
	    		   // needed, and that blocking connect happens on this thread rather than the UI
	    		   // thread.
	    		   if (msg.what == 100) {
	    			   wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	    			   if(!wm.isWifiEnabled()) return;
		    		   if(!connected) {
		    			   if(wifisocket==null) {
		    				   try {
   									// The host comes from the wifitimer.host system property, with
   									// a built-in default, on port 8899. A failed connect leaves
   									// wifisocket null, and the next poll tries again.
   									wifisocket = new Socket(System.getProperty("wifitimer.host", "192.168.3.170"), 8899);	// create new socket
  	    						} catch (UnknownHostException e1) { e1.printStackTrace();}
  	    						catch (IOException e1) {e1.printStackTrace();}
		    			   }
		    			if(wifisocket!=null) {
		    				wi = wm.getConnectionInfo();
		    				// The SSID without quotes becomes the default nameString used by
		    				// rename; an SSID containing unknown is treated as blank.
		    				ssid = wi.getSSID();
		    				if(ssid.contains("unknown")) ssid="";
		    				nameString = ssid.replace("\"", "");
			    		if(wifiInStream==null) {
			    			try {
			    				wifiInStream = wifisocket.getInputStream();
			    				wifiOutStream = wifisocket.getOutputStream();
			    				wifisocket.setSoTimeout(2000);
			    			} catch (IOException e) { e.printStackTrace();}
			    			// connected is set only when both streams were obtained, and the SSID
			    			// dialog is shown once for each new connection.
			    			if(wifiInStream!=null && wifiOutStream!=null) {
								connected = true;
				    			runOnUiThread(new Runnable() {
								     public void run() {netStatus(ssid);}
								});
			    			}
			    		}
		    			}
		    		}
	    		   }
	        }
	       };
	       // loop blocks until onDestroy quits the looper; the socket is closed after it returns.
	       Looper.loop();
	       if(wifisocket!=null) {try {wifisocket.close();} catch (IOException e) {e.printStackTrace();}} 
		}
	};
	
	
    /**
     * Polls every two seconds on the main thread. Each run posts message 100 and reschedules
     * itself until onDestroy removes it.
     */
    private Runnable runnable = new Runnable() {
    public void run() {
  	  msg = Message.obtain(null, 100, 0, 0);
	  if (netThread.mHandler != null) netThread.mHandler.sendMessage(msg);	// null until NetThread has started
  	  handler.postDelayed(this, 2000);
    }
   };


  
} // class TimerActivity extends Activity
