/*
 * Lists the stored speed records, lets the user publish one to Facebook or delete it, and
 * refreshes their place names. The list adapter holds only one empty string per record, while
 * getView fetches the record at each row index from EngineSql and draws it. A tap runs popup,
 * which builds the message and starts PostOnFacebook; that task calls postToWall off the UI
 * thread, and onPostExecute records whether the post was published. The options menu can run
 * RefreshCityName, clear all records or open the map. myProgressBar is shared by the publish and
 * refresh flows: each shows it before starting its task, and the task's onPostExecute dismisses
 * it.
 */
package com.evverex.she.speedMania;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.evverex.she.SQL.EngineSql;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Records extends BaseActivity {
	/**
	 * Read once in onCreate; it sets how many placeholder rows are created and bounds the loop in
	 * RefreshCityName.
	 */
	private int recordCount; 
	private CustomArrayAdapter arrayAdapter;
	/**
	 * Menu item ids offset from Menu.FIRST; MAPS is also used as the request code when the map
	 * activity is started.
	 */
	private static final int REFRESHCITYNAME = Menu.FIRST+0;
	private static final int TRASHRECORDS = Menu.FIRST+1;
	private static final int MAPS = Menu.FIRST+2;
	private LinearLayout global;
	private ListView listView;
	private ProgressDialog myProgressBar;
	/**
	 * PostOnFacebook sets this client's access token from preferences, but the post itself is sent
	 * by postToWall through HttpDownloader.
	 */
	Facebook facebook = new Facebook(StaticVariable.appId); 
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // requestWindowFeature must run before setContentView below, or Android rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        global= new LinearLayout(this);
		global.setOrientation(LinearLayout.VERTICAL);
		global.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		
		listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		global.addView(listView);
		
		setContentView(global);
		
		recordCount = EngineSql.getRecordsCount();
		
		// one empty placeholder row per stored record; rows are rendered from the database
		Vector<String> vector = new Vector<String>();
		// getView below builds every row itself and never calls super, so the resource id 1 is not
		// used to inflate rows.
		arrayAdapter = new CustomArrayAdapter(this, 1, vector);
		for( int i = 0; i<recordCount ; i++)
			arrayAdapter.insert("", i);
		
		listView.setAdapter(arrayAdapter);
        listView.setSelector(R.drawable.setting_button);
        
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Takes the row id from onItemClick as the record index, shows the non-cancelable
            // progress dialog and passes seven strings to PostOnFacebook in a fixed order:
            // message, profile flag, stringKey, speed, speedLimit, warning, raw time.
            void popup( final long position, final boolean profile ) {
				
				JSONObject record = EngineSql.getRecordWithIdFromAll((int)position);
				
				// convertSpeedToUserUnit multiplies by 3.6 for km/h, so the stored speed is
				// treated as metres per second; a missing speed makes parseDouble throw.
				String speed = Records.this.convertSpeedToUserUnit( Double.parseDouble(record.optString("speed")) );
				String city = record.optString("label");
				String stringKey = record.optString("stringKey");
				String addressBook = record.optString("addressBook");
				String time = record.optString("nowTime");	
				String warning = record.optString("warning");	
				String speedLimit = record.optString("speedLimit");
				// time2 keeps the stored timestamp with every space replaced by 'T' for the post's
				// date field, while time is reformatted below for the readable message.
				String time2 = ""+time;
				time2 = time2.replace(" ","T");
				// The same stored string is parsed twice, once for the locale date format and once
				// for the time format, joined by two spaces.
				time = ""+DateFormat.getDateFormat(Records.this).format(Library.parseDate(time))+"  "+ DateFormat.getTimeFormat(Records.this).format(Library.parseDate(time));
				
				Records.this.myProgressBar = ProgressDialog.show(Records.this, Records.this.getString(R.string.app_name), Records.this.getString(R.string.Publishing), true, false);
						
				String msg ="";
				// Template markers: #1 speed, #3 avatar label, #4 formatted time, and #2 filled
				// below from either the address or the city label.
				msg = Records.this.getString(R.string.RecordSpeedAtNearCityAt).replace("#1", speed );
				msg = msg.replace("#3", StaticVariable.avatar.optString("label"));
				msg = msg.replace("#4",  time);
				// With the privacy preference on, the fuller address replaces #2 and the literal
				// "city " is removed from the message; with it off, only the city label is used.
				if(ConfigurationPreferences.getMe().getGenericBooleanPreferences("privacy")){
					msg = msg.replace("#2", addressBook);
					msg=msg.replace("city ","");
				}
				else
					msg = msg.replace("#2", city);
				
				// For this exact label the whole template result is discarded and replaced with a
				// fixed English message.
				if(city.equals("Gran Sasso"))
					msg ="Neutrinos has a new speed record: "+speed+ " near "+city;
				
				// AsyncTask parameters are all strings, so the boolean profile choice travels as
				// "1" or "0" and is turned back into a boolean in doInBackground.
				new PostOnFacebook().execute(msg, ""+(profile?"1":"0"), stringKey, speed, speedLimit, warning, time2);
				
			}
			
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {       		 
        		// An empty stored token means no Facebook connection, so an alert is shown instead
        		// of the share dialog.
        		if(ConfigurationPreferences.getMe().getFacebookAuthToken().length()==0)
					Library.securedAlert(Records.this, Records.this.getString(R.string.ThisFeatureRequireFacebookConnection));
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Records.this);
					builder.setTitle(Records.this.getString(R.string.app_name));
					builder.setMessage(Records.this.getString(R.string.ShareOnFacebook));
					// The positive button posts with profile false and the negative one with
					// profile true; postToWall adds a target id only in the false case.
					builder.setPositiveButton(Records.this.getString(R.string.WallSpeedMania), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int br) {
							popup(id, false);
						}
					});
					builder.setNegativeButton(Records.this.getString(R.string.MyProfile), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int br) {
							popup(id, true);
						}
					});
					builder.show();
				}
        	}
        }
        );
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        	// Returning true consumes the long press, so the item click listener does not also
        	// fire for it.
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(Records.this);
                
                builder.setTitle(Records.this.getString(R.string.app_name));
				builder.setMessage(Records.this.getString(R.string.DoYouWantDropThisSpeedRecord));
				builder.setPositiveButton(Records.this.getString(R.string.DropSpeedRecord), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						JSONObject record = EngineSql.getRecordWithIdFromAll((int)id);
						String stringKey = null;
						// If reading the key throws, stringKey stays null: the database delete is
						// skipped but the placeholder row is still removed below.
						try { stringKey = record.getString("stringKey"); } catch (Exception e){ }
						if( stringKey!= null )
							EngineSql.removeRecord( stringKey );
						// Removing a placeholder shrinks the row count; rows then redraw by index
						// from the database on the notify that follows.
						Records.this.arrayAdapter.remove( (int)id );
						Records.this.arrayAdapter.notifyDataSetChanged();
						
					}
				});
				builder.setNegativeButton("No", null);
				builder.show();
				
        		return true;
        	}
			
        	
        }
        );
    }
    /**
     * Builds a stream.publish request whose attachment carries an "extra" object and three images
     * (avatar, warning sign, speed-limit sign) and sends it as an HTTP GET. Returns 0 when the
     * response has no "error", 1 when it does, and 2 when any exception occurs, since ret starts
     * at 2; runs on the PostOnFacebook background thread.
     */
    int postToWall( String msg, boolean profile, String time, String stringKey, String speed, String speedLimit, String warning ) {
    	int ret = 2;
		try {
			JSONObject attachment = new JSONObject();
			JSONObject extra = new JSONObject();
			extra.put("date", time);
			extra.put("stringKey", stringKey);
			extra.put("car", StaticVariable.avatar.getString("label"));
			extra.put("speed", speed);
			extra.put("actor_label", StaticVariable._name);
			// "m" is "0" when the ads banner flag is set and "1" otherwise.
			if(StaticVariable.adsBanner)
				extra.put("m", "0");
			else 
				extra.put("m", "1");
			attachment.put("extra", extra);
			JSONArray media = new JSONArray(); 
			JSONObject dict = new JSONObject();
			
			// URLEncoder writes spaces as '+', which are turned into %20 for use inside a path: a
			// label "Red Car" becomes "Red%20Car".
			String labelEncoded = URLEncoder.encode(StaticVariable.avatar.getString("label")).replace("+", "%20");
			String url = "http://app.example/2f1f/app/com.evverex.she.speed/model/"+ Build.MODEL +"/id/"+Library.uniqueIdentifierForInstall()+"/resource/brands/75x75/"+labelEncoded+".png";
			dict.put("src", url);
			dict.put("type", "image");
			dict.put("href", StaticVariable.avatar.getString("detailLabel"));
			
			media.put(dict);
			// An "alert_off" warning becomes an empty name, so the warning image path is built
			// from an empty string.
			if(warning.equals("alert_off"))
				warning ="";
			labelEncoded = URLEncoder.encode( ""+warning).replace("+", "%20");
			dict = new JSONObject();
			dict.put("src", "http://app.example/2f1f/signals/75x75/"+labelEncoded+".png");			
			dict.put("type", "image");
			dict.put("href", "http://app.example/?ref=nf");
			media.put(dict);
			
			labelEncoded = URLEncoder.encode(speedLimit).replace("+", "%20");
			dict = new JSONObject();
			dict.put("src", "http://app.example/2f1f/signals/75x75/"+labelEncoded+".png");			
			dict.put("type", "image");
			dict.put("href", "http://app.example/?ref=nf");
			media.put(dict);
			attachment.put("media", media);
			
			// Token, message and attachment JSON are each URL-encoded as query parameters; the two
			// branches differ only by the target_id parameter.
			if(profile) {
				url = "https://api.facebook.com/method/stream.publish?access_token="+ URLEncoder.encode( ConfigurationPreferences.getMe().getFacebookAuthToken() )+"&message="+URLEncoder.encode(msg)+"&attachment="+URLEncoder.encode(attachment.toString());
				String response = HttpDownloader.get(url) ;
				// Success is judged only by whether the response text contains "error" anywhere.
				if(response.contains("error"))
					ret = 1;
				else 
					ret = 0;
			} else {
				url = "https://api.facebook.com/method/stream.publish?access_token="+ URLEncoder.encode( ConfigurationPreferences.getMe().getFacebookAuthToken() )+"&message="+URLEncoder.encode(msg)+"&attachment="+URLEncoder.encode(attachment.toString())+"&target_id=YOUR_FACEBOOK_PAGE_ID";
				String response = HttpDownloader.get(url) ;
				if(response.contains("error"))
					ret = 1;
				else 
					ret = 0;
			}
		} catch (Exception e) {
		}
		
		return ret;
		
	}
    /**
     * Posts one record in the background; stringKey is kept in a field so onPostExecute can store
     * the published flag for that record.
     */
    class PostOnFacebook extends AsyncTask<String, Object, Integer> {
    	private String stringKey;
    	@Override
		protected Integer doInBackground(String... params) {
    		Records.this.facebook.setAccessToken(ConfigurationPreferences.getMe().getFacebookAuthToken());
    		Integer result;
    		stringKey = params[2];
    		// Without a token the result is 3, which matches none of the branches in
    		// onPostExecute, so only the dialog is dismissed and the list is refreshed.
    		if(ConfigurationPreferences.getMe().getFacebookAuthToken().length()==0)
				result = 3;
    		else
    			result = postToWall( params[0], params[1].equals("1"), params[6], params[2], params[3], params[4], params[5] );
    		return result;
    	}
    	@Override
    	protected void onPostExecute(Integer result) {

    		Records.this.myProgressBar.dismiss();
    		arrayAdapter.notifyDataSetChanged();
    		
    		if(result==0) {
				Toast.makeText(Records.this, Records.this.getString(R.string.RecordPublished), Toast.LENGTH_SHORT).show();
				EngineSql.setPublished( stringKey, "1" );
			}
			// Results 1 and 2 show the same network toast and both mark the record unpublished.
			if(result==1){
				Toast.makeText(Records.this, Records.this.getString(R.string.networkunreachable), Toast.LENGTH_SHORT).show();
				EngineSql.setPublished( stringKey, "0" );
			}
			if(result==2){
				Toast.makeText(Records.this, Records.this.getString(R.string.networkunreachable), Toast.LENGTH_SHORT).show();
				EngineSql.setPublished( stringKey, "0" );
			}		
    	}
    }
	/**
	 * Casting truncates toward zero: s = 10 gives (int)36.0 = "36 km/h", or (int)22.36936 = "22
	 * mph".
	 */
	String convertSpeedToUserUnit(double s){
    	String speed;
    	if(!StaticVariable.enabledMiles)
			speed= ""+(int)(s*3.6) + " km/h";
		else
			speed= ""+(int)(s*2.236936) + " mph";
    	
    	// A small negative speed such as -0.3 gives (int)-1.08 = -1, and "-1 km/h" is shown as "0
    	// km/h".
    	if( speed.contains("-1"))
    		speed = speed.replace("-1", "0");
    	return speed;
    }
    /**
     * The vector holds only empty placeholders that give the list its row count; every row's
     * content is read from EngineSql by position in getView.
     */
    private class CustomArrayAdapter extends ArrayAdapter<String> {
    	Vector<String> string;
		public CustomArrayAdapter(Context context, int textViewResourceId, Vector<String> vector) {
			super(context, textViewResourceId, vector);
			string = vector;
		}
		@Override
		public void insert(String item, int index) {
			string.insertElementAt(item, index);
		}
		/**
		 * An index-based overload: Vector.remove(int) removes the element at that position.
		 */
		public void remove( int position ) {
			string.remove(position);
		}
		public void removeAll(){
			string.removeAllElements();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		
    		LinearLayout linlay;
			linlay = new LinearLayout(Records.this);
			linlay.setOrientation(LinearLayout.HORIZONTAL);
			linlay.setGravity(Gravity.CENTER_VERTICAL);
			linlay.setPadding(5, 5, 5, 5);
			
			JSONObject record = EngineSql.getRecordWithIdFromAll(position);
			
			ImageView imgView = new ImageView(Records.this);
			imgView.setImageResource(R.drawable.f_logo);
			imgView.setLayoutParams(new LinearLayout.LayoutParams(64, 64));
			imgView.setPadding(0, 0, 30, 0);
			linlay.addView(imgView);
			// The icon stays in place but is hidden unless "published" is exactly "1"; a missing
			// key throws and also hides it.
			try {
				if( !record.getString("published").equals("1"))
					imgView.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				imgView.setVisibility(View.INVISIBLE);
			}
			LinearLayout linlayR = new LinearLayout(Records.this);
			linlayR.setOrientation(LinearLayout.HORIZONTAL);
			linlayR.setGravity(Gravity.CENTER_VERTICAL);
			
			
			Display mDisplay = getWindowManager().getDefaultDisplay();
			// Screen width minus the 64-pixel icon and two 10-pixel margins; on a 480-pixel screen
			// this is 396, giving 158 for the city and 237 for the speed after integer division.
			int widthRemainPerView = mDisplay.getWidth()-64-10-10;
			
			String loc;
			// Uses the same privacy choice as popup: the city label when privacy is off, the
			// fuller address when it is on.
			if(!ConfigurationPreferences.getMe().getGenericBooleanPreferences("privacy"))
				loc = record.optString("label");
			else
				loc = record.optString("addressBook");
			
			TextView textViewCity = new TextView(Records.this);
			textViewCity.setLayoutParams(new LinearLayout.LayoutParams(widthRemainPerView*40/100, ViewGroup.LayoutParams.WRAP_CONTENT));
			textViewCity.setText(loc);
			textViewCity.setGravity(Gravity.CENTER_HORIZONTAL);
			textViewCity.setPadding(0,0,10,0);
			textViewCity.setTextColor(Color.WHITE);
			textViewCity.setTextSize(15);
			linlayR.addView( textViewCity );
			
			TextView textViewSpeed = new TextView(Records.this);
			textViewSpeed.setLayoutParams(new LinearLayout.LayoutParams(widthRemainPerView*60/100, ViewGroup.LayoutParams.WRAP_CONTENT));
			textViewSpeed.setText(convertSpeedToUserUnit( Double.parseDouble(record.optString("speed")) ));
			textViewSpeed.setGravity(Gravity.CENTER_HORIZONTAL);
			textViewSpeed.setPadding(10,0,0,0);
			textViewSpeed.setTextColor(Color.WHITE);
			textViewSpeed.setTextSize(20);
			textViewSpeed.setTypeface(Typeface.DEFAULT_BOLD);
			linlayR.addView( textViewSpeed );
			
			linlay.addView(linlayR);
			
			return linlay;
    		
    	}
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt each time it opens and holds the refresh, trash and map entries.
    	menu.clear();
        menu.add(0, REFRESHCITYNAME, 125, this.getString(R.string.RefreshCityName));
		menu.add(0, TRASHRECORDS, 125, this.getString(R.string.TrashRecords));
		menu.add(0, MAPS, 125, this.getString(R.string.ViewMap));
		return true;
    }
    /**
     * Reverse-geocodes each record's coordinates, builds a new address and label, and writes them
     * to the record and to the geocities table only when the address differs from the stored one.
     * Each record's exceptions are caught inside the loop, so one failure moves on to the next
     * record.
     */
    class RefreshCityName extends AsyncTask<String, Object, Integer> {
    	@Override
		protected Integer doInBackground(String... params) {
    		for( int i=0; i < recordCount ; i++) {
    			if(isCancelled())
    				return 0;
    			
    			JSONObject record = EngineSql.getRecordWithIdFromAll(i);
    			try {
    				String latitude = record.getString("latitude");
    				String longitude = record.getString("longitude"); 
    				String stringKey = record.getString("stringKey");
    				String addressBookInDb = record.getString("addressBook");
    				// Records with this key are skipped and keep their stored place names.
    				if(stringKey.equals("GranSasso"))
						continue;
        			Geocoder gcd = new Geocoder(Records.this, Locale.getDefault());
					List<Address> addresses = gcd.getFromLocation(Double.parseDouble(latitude) ,Double.parseDouble(longitude) , 1);
					// No geocoder result, or one without a locality, counts as a failure for this record.
					if( addresses.size()<=0 || addresses.get(0).getLocality()==null )
						throw new Exception();
					String addressBook = "";
					String locality = addresses.get(0).getLocality();
					String postalCode = addresses.get(0).getPostalCode();
					String sublocality = addresses.get(0).getSubLocality();
					String thoroughfare = addresses.get(0).getThoroughfare();
					addressBook = Records.this.generateAddressBook(locality, sublocality, thoroughfare);
					// A postal code is appended when present: locality "Springfield" with "12345"
					// gives "Springfield, 12345"; with none, the label is just the locality.
					String label = locality;
					if(postalCode!=null)
						label += ", "+postalCode;
					
					// Rechecked after the geocoder call so a refresh cancelled during that call
					// writes nothing for the current record.
					if(isCancelled())
	    				return 0;
					
					if( !addressBookInDb.equals(addressBook) ) { 	
						EngineSql.updateLocationOfRecord( stringKey, locality, label, addressBook );
						
						// coordinates truncated to three decimals
						String keyAccuracy = latitude.substring(0,latitude.indexOf(".")+4)+","+longitude.substring(0,longitude.indexOf(".")+4);
						
						EngineSql.insertGeocities(latitude, longitude, keyAccuracy, locality, label, addressBook);
					}
				} catch (Exception e) {
					e.getMessage();
				}
    			
    		}
    		return 0;
    	}
    	
    	@Override
		protected void onPostExecute(Integer result) {

			// When the task is cancelled, onCancelled runs instead of this method, and the dialog
			// has already closed through its own cancel.
			myProgressBar.dismiss();
			arrayAdapter.notifyDataSetChanged();
			
		}
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case REFRESHCITYNAME:
        	// This dialog is cancelable; the listener below cancels the task with interruption,
        	// and doInBackground checks isCancelled before and after each lookup.
        	this.myProgressBar = ProgressDialog.show(Records.this, Records.this.getString(R.string.app_name), Records.this.getString(R.string.Refreshing), true, true);
			// The parameters are ignored by doInBackground.
			final AsyncTask <String, Object, Integer>task = new RefreshCityName().execute(null,null);
			myProgressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						task.cancel(true);
					}
			});
        	break;
        case TRASHRECORDS: 
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getString(R.string.app_name));
			builder.setMessage(Records.this.getString(R.string.DoYouWantTrashRecords));
			builder.setPositiveButton(Records.this.getString(R.string.TrashRecords), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The database is emptied first, then all placeholders are removed so the
						// list shows no rows.
						EngineSql.truncateRecords();
						Toast.makeText(Records.this, Records.this.getString(R.string.RecordsTrashed), Toast.LENGTH_SHORT).show();
						arrayAdapter.removeAll();
						arrayAdapter.notifyDataSetChanged();
					}
				});
			builder.setNegativeButton("No", null);
			builder.show();
			break;
			
        case MAPS:
			Intent intent = new Intent( this, MyMapActivity.class);
			startActivityForResult(intent, MAPS);
			break;
        }
        return true;
    }
    /**
     * Joins the non-empty parts with ", ": locality "Springfield", a null sublocality and "Main
     * St" give "Springfield, Main St"; an empty locality leaves the result starting with ", ".
     */
    String generateAddressBook( String locality, String sublocality, String thoroughfare ) {
    	String addressBook = "";
    	if(locality!=null && locality.length()>0)
    		addressBook +=locality;
    	if( sublocality!=null && sublocality.length()>0 )
    		addressBook +=", "+sublocality;
    	if( thoroughfare!=null && thoroughfare.length()>0 )
    		addressBook +=", "+thoroughfare;
    	return addressBook;
    }	
}
