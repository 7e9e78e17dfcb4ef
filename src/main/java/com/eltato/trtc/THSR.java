/*
 * Shows passenger counts and rankings for high-speed rail stations, read from a SQLite database
 * that is copied to the device when it is absent. A station spinner is filled from
 * THSR_Station_List, and a date spinner is filled from the Y-prefixed column names of
 * THSR_People_Count. A change in either spinner calls get_stationdata, which fills the ListView in
 * one of three layouts and tags it. A long press stores the row's station name, and the context
 * menu then either moves the spinner to that station or sends the located stations to
 * GeocoderActivity. The update item downloads a marker file, compares it with the table's last
 * column name, and on a mismatch replaces the database and rebuilds the spinners.
 */
package com.eltato.trtc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class THSR extends Activity {
	
	/**
	 * Station name read from the long-pressed row; the context menu offers items only when this is
	 * non-empty, and get_stationdata clears it for the single-station view.
	 */
	String Choose_station;
	/**
	 * Station spinner label saved just before a ranking jump so that Back can return to it; an
	 * empty value means there is nothing to restore.
	 */
	String Choose_spinner = "";
	private TextView type_title;
	private Spinner date;
	private Spinner station_list;
	private ListView list;
	private AdView adView;
    /**
     * Opens the same file name that DownloadFile later replaces, so every query in the activity
     * reads whichever copy is current.
     */
    private DBHelper dbhelper;
    public String packageName;
    public String UUID = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The database copies must run before DBHelper is built and before setSpinner, because
		// both spinner adapters query the database as soon as they are created.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list);
		
		copyTHSRDataBaseToPhone();//複製高鐵資料庫
		copyPingSqliteToPhone();
		packageName = this.getPackageName();
		this.UUID = Installation.id(this);
		
		
		this.type_title = (TextView)findViewById(R.id.type_title);
		this.type_title.setText(getResources().getString(R.string.transfer_title));

		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
	
		layout.addView(adView);   
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
					
		station_list = (Spinner)findViewById(R.id.station_list);
		date = (Spinner)findViewById(R.id.date);
		
		list = (ListView)findViewById(R.id.list);
		
		 // The listener returns false so that the long press still reaches the registered context
		 // menu. The tag set by get_stationdata decides which row view id holds the station name.
		 // With the tag "nolist", neither branch matches and Choose_station keeps the value
		 // get_stationdata gave it.
		 list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (list.getTag().equals("listline")){
						TextView textView1 = (TextView) view.findViewById(R.id.station_list);
						Choose_station = textView1.getText().toString();
					}
					if (list.getTag().equals("listfull")){
						TextView textView1 = (TextView) view.findViewById(R.id.station_listfull);
						Choose_station = textView1.getText().toString();
					}
					return false;
				}
	        });
		    
		    registerForContextMenu(list);
		    


		    
		    // Must be created before setSpinner, whose adapters call getReadableDatabase on it
		    // immediately.
		    dbhelper = new DBHelper(this, "thsr_people_count1.sqlite", null, 1);

			setSpinner();
		    
		    
	}

	/**
	 * Copies the bundled database only when DataBaseCopy reports it missing. An IOException is
	 * rethrown as an Error, so startup cannot continue without the file.
	 */
	private void copyTHSRDataBaseToPhone(){
		
		DataBaseCopy util = new DataBaseCopy(this);
		
		boolean dbExist = util.checkTHSRDataBase();
 
		if(dbExist){
		 Log.i("tag", "The database is exist.");
		}else{
			
			try {  
				util.copyTHSRDataBase();
			} catch (IOException e) {
			throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * Same check-then-copy step as copyTHSRDataBaseToPhone, applied to the second database that
	 * DataBaseCopy manages.
	 */
	private void copyPingSqliteToPhone(){
		
		DataBaseCopy util = new DataBaseCopy(this);
		
		boolean dbExist = util.checkPingSqlite();
 
		if(dbExist){
		 Log.i("tag", "The database is exist.");
		}else{
			
			try {  
				util.copypingSqlite();
			} catch (IOException e) {
			throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * Resolves a string resource from its name at runtime. If the name is unknown, getIdentifier
	 * yields 0 and getString then throws Resources.NotFoundException.
	 */
	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
	    int resId = getResources().getIdentifier(aString, "string", packageName);
	  return  getString(resId);
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.activity_main, menu);
	        // Removes the entry for this screen and the update entries for the other lines from
	        // the inflated menu, so update_thsr is the only update item left.
	        menu.removeItem(R.id.thsr_menu);
	        menu.removeItem(R.id.show_type);
	        menu.removeItem(R.id.update_trtc);
	        menu.removeItem(R.id.update_krtc);
	        menu.removeItem(R.id.update_tra);
	        return true;
	    }

	
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            // Each line switch starts the target activity and finishes this one, so Back from
	            // the new screen does not return here.
	            case R.id.trtc_menu:
	            	
	                Intent Intent_TRTC = new Intent(THSR.this, TRTC.class);
	                startActivity(Intent_TRTC);
	                finish();
	                return true;
	            case R.id.krtc_menu:
	            	
	            	Intent Intent_KRTC = new Intent(THSR.this, KRTC.class);
	                startActivity(Intent_KRTC);
	                finish();
	            	return true;
	            case R.id.tra_menu:
	            	
	            	Intent Intent_TRA = new Intent(THSR.this, TRA.class);
	                startActivity(Intent_TRA);
	                finish();
	            	return true;
	            case R.id.update_thsr:
            		// Connectivity is checked first. UpdateFile then fetches the marker on a
            		// background thread, and its onPostExecute decides whether the database
            		// download is needed.
            		if (is_internetOK() == 0) {
            			Toast.makeText(this,"網路未連線，請開啟網路連線!", Toast.LENGTH_SHORT).show();
            			return true;
            		}else{
            			UpdateFile thsr_file = new UpdateFile();
            			thsr_file.execute("https://files.example/thsr_update1.txt");
            			return true;
            		}
	            case R.id.rating:
            		Intent rating = new Intent(Intent.ACTION_VIEW);
            		rating.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.eltato.trtc"));
                    startActivity(rating);
            	return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }

	    /**
	     * Both titles embed the chosen station. The first ends in "名" and the second does not, and
	     * onContextItemSelected relies on that last character to tell them apart.
	     */
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	    	
	    	if (!Choose_station.equals("")){
	    		
	    		menu.add("【" + Choose_station + "高鐵站】歷年排名");
	    		menu.add("【" + Choose_station + "高鐵站】位置");
	    	}
	    
	     }
	     
	    
	    public boolean onContextItemSelected(MenuItem item)
	    {

	    	int i;
	    	String last = item.getTitle().toString();
	    	// The ranking item saves the current spinner label and then selects the station whose
	    	// name equals Choose_station. Selecting it fires the spinner listener, which calls
	    	// get_stationdata and shows that station's per-date history. If no name matches, the
	    	// label is still saved but the spinner stays where it was.
	    	if (last.substring(last.length()-1, last.length()).trim().equals("名")){	    		
	    		Choose_spinner = station_list.getSelectedItem().toString();
	    		for (i=0; i<=station_list.getCount()-1;i++) {
	    			if (station_list.getItemAtPosition(i).equals(Choose_station)){
	    				station_list.setSelection(i);
	    				return true;
	    			}
	    		}
	    		return true;
	    		
	    	}else{
	    		// The location item needs a network connection; without one, only a toast is
	    		// shown.
	    		if (is_internetOK()==0){
	    			Toast.makeText(this,"網路未連線，無法顯示Google Map!", Toast.LENGTH_SHORT).show();
	    		}else{
	    			Intent geocoderIntent = new Intent(THSR.this, GeocoderActivity.class);
	    			
	    			// The count column is named from the selected date: a spinner value of 2015
	    			// reads column Y2015. The same name is used for the filter and for the people
	    			// value.
	    			Cursor cc = dbhelper.getReadableDatabase().rawQuery("select station_name,Y" + this.date.getSelectedItem().toString() + " from THSR_People_Count" , null);

	    	        cc.moveToFirst();
	    	        String json = "[";
	    	        do {
	    	        	if (cc.getInt(cc.getColumnIndex("Y" + this.date.getSelectedItem())) > 0 || cc.getString(cc.getColumnIndex("station_name")).equals(Choose_station)){
	    	        		// For each included station, a second query on THSR_Station_List looks
	    	        		// up the coordinates by name. Only the first matching row is used.
	    	        		Cursor cc1 = dbhelper.getReadableDatabase().rawQuery("select station_name,lat,lon from THSR_Station_List where station_name='" + cc.getString(cc .getColumnIndex("station_name")) + "'", null);
	    	        		cc1.moveToFirst();
	    	        		// Each entry has the form
	    	        		// {station_name:<name>高鐵站,lat:<f>,lon:<f>,people:<n>}. Keys and values
	    	        		// are unquoted and every entry ends with a comma, so the receiver must
	    	        		// parse this exact shape. Only stations with a count above 0 for the
	    	        		// selected date, and the chosen station, are included.
	    	        		json = json + "{station_name:" + cc1.getString(cc1.getColumnIndex("station_name"))+"高鐵站,lat:" + cc1.getFloat(cc1.getColumnIndex("lat")) + ",lon:" + cc1.getFloat(cc1.getColumnIndex("lon")) + ",people:" + cc.getInt(cc.getColumnIndex("Y" + this.date.getSelectedItem().toString())) + "},";
	    	        		// The chosen station's own row also supplies the single-location
	    	        		// extras; lat and lon are passed as strings here, but as floats in the
	    	        		// list.
	    	        		if (cc.getString(cc.getColumnIndex("station_name")).equals(Choose_station)){
	    	        			geocoderIntent.putExtra("date", this.date.getSelectedItem().toString());
	    	        			geocoderIntent.putExtra("station_name", Choose_station);
	    	        			geocoderIntent.putExtra("lat", cc1.getString(cc1.getColumnIndex("lat")));
	    	        			geocoderIntent.putExtra("lon", cc1.getString(cc1.getColumnIndex("lon")));
	    	        		}
	    	        		cc1.close();
	    	        	}
	                } while (cc.moveToNext());
	    	        cc.close();
	    	        
	    	        json = json + "]";
	    	        geocoderIntent.putExtra("list", json);
	    			startActivity(geocoderIntent);
	    		}
	    		
	    		return true;
	    	}
	    }
	    
	    @Override
	    public void onPause() {
	        // Forwards the activity's lifecycle to the AdView, so ad loading pauses while the
	        // screen is hidden and the view is released on destroy.
	        adView.pause();
	        super.onPause();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        adView.resume();
	    }

	    @Override
	    public void onDestroy() {
	        adView.destroy();
	        super.onDestroy();
	    }
	    
	    @Override
		public void onBackPressed() {
	    	
	    	
	    	// With no saved spinner label, Back ends the whole process through System.exit instead
	    	// of finishing only this activity.
	    	if (Choose_spinner.equals("")){
	    		super.onDestroy();
				 System.exit(0);
	    	}

	    	// Restores the label saved by the ranking jump and clears it, so a second Back exits.
	    	// If the label is no longer in the spinner, nothing changes and the label stays saved.
	    	if (!Choose_spinner.equals("")){
	    		
	    		for (int i=0; i<=station_list.getCount()-1;i++) {
	    			if (station_list.getItemAtPosition(i).equals(Choose_spinner)){
	    				station_list.setSelection(i);
	    				Choose_spinner = "";
	    				return;
	    			}
	    		}
	    		
	    	}

		}
	 	    
	    /**
	     * Runs from onCreate and again after a database replacement, so both adapters are rebuilt
	     * from whichever file is current. Both spinners share get_stationdata as their selection
	     * handler.
	     */
	    private void setSpinner(){
	    	station_list.setAdapter(new CustomSpinnerAdapter(this));
	    	
	    	
	    	station_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            public void onItemSelected(AdapterView<?> parent, View v, 
		                    int position, long index) 
		            {
		            	get_stationdata();  
		            }
		            
		            public void onNothingSelected(AdapterView<?> arg0) {}
	        });
	    	
	    	ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(this, R.layout.myspinner);
	    	
	        Cursor ti = dbhelper.getReadableDatabase().rawQuery("PRAGMA table_info('THSR_People_Count')", null);
            
            if (ti.moveToFirst()) {
            	ti.moveToLast();  
	            do {
	            	// Keeps names that start with "Y" and do not end in "o". For example, Y2015
	            	// becomes 2015, while its rank column Y2015_No is skipped.
	            	if (ti.getString(1).subSequence(0, 1).equals("Y") && !ti.getString(1).substring(ti.getString(1).length() - 1).equals("o")){
	            		adapter1.add(ti.getString(1).substring(1));
	            	}
	               
	              } while (ti.moveToPrevious());
            }	 
            ti.close();
            adapter1.setDropDownViewResource(R.layout.press_spinner);
	        date.setAdapter(adapter1);
	    	
	        date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long index) {
					get_stationdata();
				}

				public void onNothingSelected(AdapterView<?> adapterView) {
				}
	        
	        });
			    
	    }
	    
	    /**
	     * Looks up the selected station row by _id = position + 1. This relies on
	     * CustomSpinnerAdapter listing the rows ordered by _id starting at 1. Column 1 holds
	     * line_type and column 3 holds station_name.
	     */
	    private void get_stationdata(){
	    	String sql="";
	    	Cursor cc;
	    
	    	List<HashMap<String,String>> bag=new ArrayList<HashMap<String, String>>();
	    	// The list's adapter is replaced below; the ranking adapter closes its cursor first.
	    	if (list.getAdapter() instanceof ColorAdapter) ((ColorAdapter) list.getAdapter()).c.close();
	    	Cursor c = dbhelper.getReadableDatabase().rawQuery("select * from THSR_Station_List where _id=" + (this.station_list.getSelectedItemPosition()+1), null);
	    	c.moveToFirst();
	    	this.date.setEnabled(true);
	    	// A label starting with "=" is a line heading. The view then ranks, for the selected
	    	// date, every station of that line_type whose station_no is above 0.
	    	if (this.station_list.getSelectedItem().toString().subSequence(0, 1).equals("=")){
	    		this.type_title.setText(getStringResourceByName("transfer_title"));
	    		Cursor c1 = dbhelper.getReadableDatabase().rawQuery("select * from THSR_Station_List where line_type=" + c.getInt(1) + " and station_no>0 order by station_no" , null);
    	        c1.moveToFirst();
    	        
    	        // Builds an OR list and drops the trailing "or". For stations A and B, "(
    	        // station_name='A' or station_name='B' or" becomes "( station_name='A' or
    	        // station_name='B' )".
    	        sql = "(";
    	        do {
    	        	sql = sql + " station_name='" + c1.getString(3) + "' or";
                } while (c1.moveToNext());
    	        c1.close();
    	        
    	        sql = sql.substring(0, sql.length()-2) + ")";
    	        
	    		// Rows are ordered by the rank column of the selected date, for example Y2015_No.
	    		cc = dbhelper.getReadableDatabase().rawQuery("select * from THSR_People_Count where " + sql + " order by Y" + this.date.getSelectedItem().toString() + "_No", null);
	        	cc.moveToFirst();
	        	
                do {
                    // Stations whose count text is exactly "0" are left out of the list.
                    if (!cc.getString(cc.getColumnIndex("Y" + this.date.getSelectedItem().toString())).equals("0")) {
                    	
                    	HashMap<String,String> map=new HashMap<String, String>();
                    	String rank = cc.getString(cc.getColumnIndex("Y" + this.date.getSelectedItem().toString() + "_No"));
        				map.put("rank",rank);
        				String station_list = cc.getString(cc.getColumnIndex("station_name"));
        				map.put("station_list", station_list);
        				String station_eng = cc.getString(cc.getColumnIndex("station_name_eng"));
        				map.put("station_name_eng", station_eng);
        				// The count text is parsed as an Integer and grouped with commas, so
        				// 1234567 shows as 1,234,567. Text that is not numeric would throw here.
        				String people = new DecimalFormat("#,###,###").format(Integer.valueOf(cc.getString(cc.getColumnIndex("Y" + this.date.getSelectedItem().toString()))));
        				map.put("people", people);
        				bag.add(map);
        				
                    }
                  } while (cc.moveToNext());
                cc.close();

                String[] from={"rank","station_list","station_name_eng","people"};
				SimpleAdapter adapter=new SimpleAdapter(this,bag,R.layout.querylist,from,new int[]{R.id.rank,R.id.station_list,R.id.station_eng,R.id.people});
				list.setAdapter(adapter);
				// This tag tells the long-click listener to read the name from R.id.station_list.
				list.setTag("listline");
    	    	
	    	}else if (c.getString(3).equals("台灣高鐵全線")){
	    		this.type_title.setText(getStringResourceByName("transfer_title"));
	    		get_fullline();
		        list.setTag("listfull");
	    	}else{
	    		// A single station's history covers every date, so the date spinner is disabled
	    		// while it is shown.
	    		this.date.setEnabled(false);
	    		this.type_title.setText(getStringResourceByName("year_title"));
	    		
	    		cc = dbhelper.getReadableDatabase().rawQuery("select * from THSR_People_Count where station_name='" + c.getString(3) + "'", null);
	        	cc.moveToFirst();
	            int i;
                do {
                    // Reads columns as (count, rank) pairs from index 5 upward, with each rank
                    // directly after its count. The walk goes downward in steps of 2: with 11
                    // columns it reads pairs (9,10), (7,8) and (5,6). Pairs with a null rank are
                    // skipped.
                    for (i=cc.getColumnCount()-2; i >=5; i=i-2){
                    	if (cc.getString(i+1) != null){
                    		HashMap<String,String> map=new HashMap<String, String>();
                    		String rank = cc.getString(i+1);
            				map.put("rank",rank);
            				String station_list = c.getString(3);
            				map.put("station_list", station_list);
            				String station_name_eng = cc.getString(2);
            				map.put("station_name_eng", station_name_eng);
            				String people = new DecimalFormat("#,###,###").format(Integer.valueOf(cc.getString(i)));
            				map.put("people", people);
            				// The date label is the count column's name without its leading "Y".
            				String linefull = cc.getColumnName(i).substring(1);
            				map.put("linefull", linefull);
            				bag.add(map);
            				
                    	}
                    }
                } while (cc.moveToNext());
                cc.close();
                
                String[] from={"rank","station_list","station_name_eng","linefull","people"};
	            SimpleAdapter adapter=new SimpleAdapter(this,bag,R.layout.fulllist,from,new int[]{R.id.rankfull,R.id.station_listfull,R.id.rank_title,R.id.linefull,R.id.peoplefull});
	            list.setAdapter(adapter);
	            // With this tag, a long press sets no name. Clearing Choose_station below also
	            // leaves the context menu empty.
	            list.setTag("nolist");
	            
	           this.Choose_station="";
	    	}
	    	c.close();
	    	
	    }
	    
	    /**
	     * ColorAdapter keeps its cursor open while it backs the list; get_stationdata closes it
	     * before installing the next adapter.
	     */
	    private void get_fullline(){
	    	list.setAdapter(new ColorAdapter(this));
	    }


	    /**
	     * Spinner adapter over every station row, ordered by _id. The cursor stays open, and the
	     * count is fixed at construction, so the adapter is recreated after the database changes.
	     */
	    private class CustomSpinnerAdapter extends BaseAdapter {
    		
    		Context context;
    	    int spinner_count;
    	    Cursor c;
    	    
    	    public CustomSpinnerAdapter(Context context) {
    	        this.context = context;
    	        c = dbhelper.getReadableDatabase().rawQuery("select * from THSR_Station_List order by _id", null);

    	        this.spinner_count = c.getCount();
    	    }

    	    public int getCount() {
    	        return spinner_count;
    	    }

    	    /**
    	     * Returns the station name in column 3. The search loops in onContextItemSelected and
    	     * onBackPressed compare these names with stored strings.
    	     */
    	    public Object getItem(int position) {
    	    	c.moveToPosition(position);

    	        return c.getString(3);
    	        
    	    }

    	    public long getItemId(int position) {
    	        return position;
    	    }

    	    @SuppressWarnings("deprecation")
    		public View getView(int position, View convertView, ViewGroup parent) {
    	        // Inflates a fresh view on every call instead of reusing convertView.
    	        TextView station_name = (TextView) View.inflate(context, R.layout.myspinner, null);
    	        c.moveToPosition(position);
    	        station_name.setText(c.getString(3));
    	        // Rows whose line_type is 0 (the full line) get an orange background; other
    	        // line types have no name.
    	        Cursor c1 = dbhelper.getReadableDatabase().rawQuery("select * from THSR_Station_List where _id=" + (position+1), null);
    	        c1.moveToFirst();
    	        
    	        // The literal is placed first because getLineName returns null for any other
    	        // line_type.
    	        if ("台灣高鐵全線".equals(getLineName(c1.getInt(1)))){
    	        	station_name.setBackgroundColor(getResources().getColor(R.color.orange));
	    		}
    	        c1.close();
    	        
    	        return station_name;
    	    }

    	    /**
    	     * The drop-down list uses the same view, so its rows get the same background.
    	     */
    	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	        return getView(position, convertView, parent);
    	    }
    		
    	}
	    
	    private class DownloadFile extends AsyncTask<String, Integer, String> {


			@Override
	           protected String doInBackground(String... sFile) {
	           int count;
	           // The download goes beside the file that DBHelper opens; onPostExecute replaces that
	           // file only with a complete download.
	           String DATABASE_PATH = getApplicationInfo().dataDir +"/databases/" + sFile[0];
	           
	           try {
	           URL url = new URL("https://files.example/" + sFile[0]);
	           URLConnection connection = url.openConnection();
	           connection.connect();
	           // The fallback length of 98304 is used when the server reports none. For example,
	           // 49152 bytes read gives 50 percent.
	           long lenghtOfFile = connection.getContentLength() > 0 ? connection.getContentLength() : 98304;
	           File dir = new File(getApplicationInfo().dataDir +"/databases/");
	           // Creates the databases directory on first use so that the FileOutputStream can
	           // open the temporary file.
	           if (!dir.exists())
	        	   dir.mkdir();
	           // download the file
	           try (InputStream input = new BufferedInputStream(url.openStream());
	           		OutputStream output = new FileOutputStream(DATABASE_PATH + ".tmp")) {
	         
	           byte data[] = new byte[1024];
	           long total = 0;
	         
	           while ((count = input.read(data)) != -1) {
	           	 // Progress is a percentage of the length the server reports, or of a fixed
	           	 // expected length when it reports none.
	           	 total += count;
	                // publishing the progress....
	                   publishProgress((int)((total*100)/lenghtOfFile));
	                   output.write(data, 0, count);
	           }
	         
	           // flushing output
	           output.flush();
	           }
	           // Returns the final path rather than the .tmp path, so onPostExecute can derive
	           // both names. Any exception makes the task return null instead.
	           return DATABASE_PATH;
	         
	           } catch (Exception e) {}
	           return null;

	}

			/**
			 * Created in onPreExecute on the UI thread, advanced by onProgressUpdate, and
			 * dismissed in onPostExecute.
			 */
			ProgressDialog mProgressDialog;
			@Override
	       protected void onPreExecute() {
	            super.onPreExecute();
	            mProgressDialog = new ProgressDialog(THSR.this);
	            mProgressDialog.setMessage("下載中...");
	            mProgressDialog.setIndeterminate(false);
	            mProgressDialog.setMax(100);
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            mProgressDialog.show();
			}


	       protected void onProgressUpdate(Integer... progress) {
	           super.onProgressUpdate(progress);
	           // setting progress percentage
	           mProgressDialog.setProgress(progress[0]);
	        }


			@Override
	         protected void onPostExecute(String result) {
	            mProgressDialog.dismiss();
	            if (result == null) {
	            	Toast.makeText(THSR.this,"資料更新失敗!", Toast.LENGTH_SHORT).show();
	            	return;
	            }
	            // The helper's connection is closed before the new file replaces the one it reads.
	            dbhelper.close();
	            new File(result + ".tmp").renameTo(new File(result));
			    // Rebuilds both spinners, so the station list and the date columns are read again
			    // from the new file.
			    setSpinner();
			    Toast.makeText(THSR.this,"台灣高鐵資料已更新", Toast.LENGTH_SHORT).show();
	          }
	   }
	    
	    /**
	     * Ranking for the whole line. The cursor holds every station with a non-zero count for the
	     * selected date, ordered by that date's rank column, and is closed by get_stationdata when
	     * the list is replaced.
	     */
	    private class ColorAdapter extends BaseAdapter {
	        private LayoutInflater layoutInflater;	        
	        Cursor c;
	        private int list_count;
	        
	        public ColorAdapter(Context context) {
	            layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
	            c = dbhelper.getReadableDatabase().rawQuery("select * from THSR_People_Count where Y" + date.getSelectedItem().toString() + "<>0 order by Y" + date.getSelectedItem().toString() + "_No" , null);

				this.list_count = c.getCount();

	        }
	 
	        /**
	         * Returns the position itself; rows are read from the cursor in getView, not through
	         * getItem.
	         */
	        public Object getItem(int position) {
	            return position;
	        }
	 
	        public long getItemId(int position) {
	            return position;
	        }
	 
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // Each row is inflated fresh and filled from the cursor moved to that position.
	            View view = layoutInflater.inflate(R.layout.typelist, null);
	 
	            TextView rankfull = (TextView)view.findViewById(R.id.rankfull);
	            TextView station_listfull = (TextView)view.findViewById(R.id.station_listfull);
	            TextView station_name_eng = (TextView)view.findViewById(R.id.rank_title);
	            TextView linefull = (TextView)view.findViewById(R.id.linefull);
	 
	            TextView peoplefull = (TextView)view.findViewById(R.id.peoplefull);
	            
	 
	            c.moveToPosition(position);
	            
	            String rank = c.getString(c.getColumnIndex("Y" + date.getSelectedItem().toString() + "_No"));
	            rankfull.setText(rank);
	            String station_list = c.getString(c.getColumnIndex("station_name"));
	            station_listfull.setText(station_list);
	            String eng = c.getString(c.getColumnIndex("station_name_eng"));
	            station_name_eng.setText(eng);
	            String people = new DecimalFormat("#,###,###").format(Integer.valueOf(c.getString(c.getColumnIndex("Y" + date.getSelectedItem().toString()))));
	            peoplefull.setText(people);
	            
	            // Looks up the station's line_type by name. The transfer text and line name are
	            // set only when exactly one station row matches, so zero or duplicate matches
	            // leave linefull empty.
	            Cursor c1 = dbhelper.getReadableDatabase().rawQuery("select * from THSR_Station_List where station_name='" + c.getString(c.getColumnIndex("station_name")) + "'", null);
	            c1.moveToFirst();
	            String line = "";
	            if (c1.getCount() == 1){
	            	line = getLineName(c1.getInt(1));
	            	linefull.setText(c.getString(c.getColumnIndex("transfer")));
	            }
	            c1.close();

	            // Rows whose matched line_type is 0 get red transfer text.
	            if ("台灣高鐵全線".equals(line)){
	            	linefull.setTextColor(getResources().getColor(R.color.red));
	            }
	            
	            return view;
	        }

	        public int getCount() {
				return list_count;
	        }
	    }
	    	

    	/**
    	 * The empty onCreate and onUpgrade at version 1 mean that the schema and data come only
    	 * from the copied or downloaded file.
    	 */
    	public class DBHelper extends SQLiteOpenHelper {
            public DBHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            public void onCreate(SQLiteDatabase db) {
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

            }
        }
    	
    	/**
    	 * Maps line_type 0 to the whole-line name; every other value returns null.
    	 */
    	public String getLineName(int line_type){
       		String Line_Name=null;
       		switch (line_type){
       			case 0:
       				Line_Name="台灣高鐵全線";
       				break;
       		}
       		
       		return Line_Name;
    	}
    	
    	/**
    	 * Returns 1 only when an active network exists and is connected, and 0 otherwise,
    	 * including when there is no active network.
    	 */
    	public Integer is_internetOK() {
   		 
    	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
    	    if (networkInfo != null && networkInfo.isConnected()){
    	       return 1;
    	    } else {
    	       return 0;
    	    }
   		 
    	}

    	private class UpdateFile extends AsyncTask<String, Integer, String> {
    	    @Override
    	      protected String doInBackground(String... sUrl) {
    	        
    	          int count;
    	          // This is the app's files directory, which is where openFileInput in
    	          // readFromFile looks for the same name.
    	          String FILE_PATH = getApplicationInfo().dataDir +"/files/thsr_update1.txt";    	          
    	          try {
    	          URL url = new URL(sUrl[0]);
    	          
    	          URLConnection connection = url.openConnection();
    	          connection.connect();
    	          connection.getContentLength();
    	          File dir = new File(getApplicationInfo().dataDir +"/files/");
    	          if (!dir.exists())
    	        	  dir.mkdir();
    	          // download the file
    	          try (InputStream input = new BufferedInputStream(url.openStream());
    	          		OutputStream output = new FileOutputStream(FILE_PATH)) {
    	         
    	          byte data[] = new byte[1024];    	         
    	          while ((count = input.read(data)) != -1) {			
    	                output.write(data, 0, count);
    	          }
    	        
    	          // flushing output
    	          output.flush();
    	          }
    	          return FILE_PATH;
    	          } catch (Exception e) {}
    	          return null;

    	}

    		 
    		ProgressDialog progressDialog;
    	       @Override
    	       protected void onPreExecute() {
    	            super.onPreExecute();
    	            progressDialog = ProgressDialog.show(THSR.this, "檢查中",
    	                    "請稍候...", true);
    				
    			    
    			}

    	          @Override
    	           protected void onPostExecute(String result) {
    	        	  
    	        	    progressDialog.dismiss();
    	        	    // A failed download leaves no fresh marker to compare with.
    	        	    if (result == null) {
    	        	    	Toast.makeText(THSR.this,"資料更新失敗!", Toast.LENGTH_SHORT).show();
    	        	    	return;
    	        	    }
    	        	    // The table's last column name serves as the local version mark and is
    	        	    // compared with the downloaded marker text. Equal values mean there is
    	        	    // nothing new to fetch.
    	        	    Cursor ti = dbhelper.getReadableDatabase().rawQuery("PRAGMA table_info('THSR_People_Count')", null);
    	        	    ti.moveToLast();
    	        	    String Last_item = ti.getString(1);
    	        	    ti.close();

    	        	    if (Last_item.equals(readFromFile())){
    	        	    	Toast.makeText(THSR.this,"無新資料可更新!", Toast.LENGTH_SHORT).show();
    	        	    }else{
    	        	    	DownloadFile thsr_file = new DownloadFile();
    	        	    	// The same name is used to build the download location and the local
    	        	    	// database path, so the file DBHelper opens is the one replaced.
    	        	    	thsr_file.execute("thsr_people_count1.sqlite");
    	        	    }
    	          }
    	   }
    	    
    	    /**
    	     * Joins all lines of the marker without separators. A missing or unreadable file is
    	     * logged and yields "", which never equals a column name, so the comparison in
    	     * UpdateFile then starts a download.
    	     */
    	    private String readFromFile() {
    	  		String ret="";
    	  		try {
    	  			InputStream inputStream = openFileInput("thsr_update1.txt");
    	  			if ( inputStream != null ) {
        	  			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        	  			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        	  			String receiveString = "";
        	  			StringBuilder stringBuilder = new StringBuilder();
    	  			
    	  				while ( (receiveString = bufferedReader.readLine()) != null ) {
    	  					stringBuilder.append(receiveString);
    	  				}
    	  				inputStream.close();
    	  				ret = stringBuilder.toString(); 
    	  			}
    	  			       			
    	  			}
    	 
    	  		catch (FileNotFoundException e) {
    	  			Log.e("TAG", "File not found: " + e.toString());
    	  	    } catch (IOException e) {
    	  	        Log.e("TAG", "Can not read file: " + e.toString());
    	  	    }

    	  		return ret;
    	  	  }
}
