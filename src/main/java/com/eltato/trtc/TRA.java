/*
 * Shows yearly passenger counts and ranks for railway stations, read from a bundled SQLite
 * database. onCreate copies the database files in if they are missing, adds an ad banner, and
 * fills two spinners: station_list from TRA_Station_List and date from the Y-prefixed columns of
 * TRA_People_Count. Any change to either spinner calls get_stationdata, which picks one of three
 * list layouts from the selected station row. A long-press stores the pressed station in
 * Choose_station; the context menu then either jumps station_list to that station or opens
 * GeocoderActivity with a station list for the chosen year. The update item downloads a marker
 * file and compares it with the last column name of TRA_People_Count; if they differ, it downloads
 * a new database into a .tmp file, renames it over the helper's file and rebuilds the spinners.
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

public class TRA extends Activity{
		 
		    private ListView list;
		    private Spinner station_list;
		    private Spinner date;
		    private TextView type_title;
		    private DBHelper dbhelper;
		    /**
		     * Station name taken from the long-pressed row, or "" after a single-station list is
		     * shown; onCreateContextMenu and onContextItemSelected read it.
		     */
		    String Choose_station;
		    /**
		     * Set once in onCreate from getPackageName.
		     */
		    public String packageName;
		    /**
		     * Holds the value returned by Installation.id(this), assigned in onCreate.
		     */
		    public String UUID=null;
		    private AdView adView;
		    /**
		     * The station_list entry saved just before a ranking jump, so onBackPressed can return
		     * to it; "" means no jump is pending.
		     */
		    String Choose_spinner="";

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main_list);
	        // Both copies run before dbhelper is created and before any query; a failed copy
	        // surfaces as an Error thrown out of onCreate.
	        copyDataBaseToPhone();
	        copyPingSqliteToPhone();
	        packageName=getPackageName();
	        this.UUID = Installation.id(this);
	        type_title=(TextView)findViewById(R.id.type_title);
	        
	        
	    	// The banner is built in code and appended to mainLayout, so it appears after the
	    	// layout's existing children.
	    	adView = new AdView(this);
	    	adView.setAdUnitId("YOUR_AD_UNIT_ID");
	    	adView.setAdSize(AdSize.BANNER);

	        LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
	    	layout.addView(adView);
	    	  AdRequest adRequest = new AdRequest.Builder().build();
	    	adView.loadAd(adRequest);
	        
	        station_list=(Spinner)findViewById(R.id.station_list);
	        date=(Spinner)findViewById(R.id.date);
	        list=(ListView) findViewById(R.id.list);
	        // Reads the station name from the pressed row using the view id that matches the tag
	        // get_stationdata set: "listline" rows use station_list and "listfull" rows use
	        // station_listfull. Under "nolist", Choose_station is left as it was.
	        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	        {

	            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
	            {
	                
	            	if (list.getTag().equals("listline"))
	            	{
	            		TextView textView1 = (TextView)view.findViewById(R.id.station_list);
	    			    Choose_station=textView1.getText().toString();
	            	}	
	            	
	            	if (list.getTag().equals("listfull"))
	            	{
	            		TextView textView1 = (TextView)view.findViewById(R.id.station_listfull);
	    			    Choose_station=textView1.getText().toString();
	            	}
	               
	                
	                return false;//false: the event is not consumed, so the context menu is still triggered.
	            }
	        });
	        // onCreateContextMenu runs after the long-press listener above has stored
	        // Choose_station.
	        this.registerForContextMenu(list);
	        // Version 1 with empty onCreate and onUpgrade, so the helper only opens the file of
	        // this name; every query assumes the TRA_Station_List and TRA_People_Count tables
	        // already exist in it.
	        dbhelper = new DBHelper(this, "tra_people_count1.sqlite", null, 1);
	        setSpinner();
	    }

	    /**
	     * Copies the station database only when checkTRADataBase reports it missing. An
	     * IOException is rethrown as an unchecked Error, so nothing in onCreate catches it.
	     */
	    private void copyDataBaseToPhone() {
	    	DataBaseCopy util = new DataBaseCopy(this);
	        final boolean dbExist = util.checkTRADataBase();
			if (dbExist)
			{
				Log.i("tag", "The database is exist.");
			}
			else 
			{
				try 
				{
					util.copyTRADataBase();
				}
				catch (IOException e) 
				{
					throw new Error("Error copying database");
				}
			}
	    }
	    
	    /**
	     * Same check-then-copy flow as copyDataBaseToPhone, for the ping database, using
	     * checkPingSqlite and copypingSqlite.
	     */
	    private void copyPingSqliteToPhone() {
	    	DataBaseCopy util = new DataBaseCopy(this);
	        final boolean dbExist = util.checkPingSqlite();
			if (dbExist)
			{
				Log.i("tag", "The database is exist.");
			}
			else 
			{
				try 
				{
					util.copypingSqlite();
				}
				catch (IOException e) 
				{
					throw new Error("Error copying database");
				}
			}
	    }
	    /**
	     * Resolves a string resource by its name at run time. getIdentifier returns 0 for an
	     * unknown name, and getString then throws Resources.NotFoundException. Used with
	     * "year_title" and "type_title".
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
	    	// The shared menu is trimmed so that, of the update items, only update_tra remains
	    	// here; tra_menu and show_type are removed as well.
	    	menu.removeItem(R.id.tra_menu);//移除
	    		 
	    	menu.removeItem(R.id.show_type);//移除
	    	
	    	menu.removeItem(R.id.update_trtc);//移除
	    	menu.removeItem(R.id.update_krtc);//移除
	    	menu.removeItem(R.id.update_thsr);//移除
	         
	        return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            // Each navigation item starts the other activity and calls finish, so pressing
	            // back there does not return to this screen.
	            case R.id.trtc_menu:
	            	Intent intent2 = new Intent(TRA.this, TRTC.class);
	            	startActivity(intent2);
	            	finish();
	                return true;
	                
	            case R.id.krtc_menu:
	            	Intent intent3 = new Intent(TRA.this, KRTC.class);
	            	startActivity(intent3);
	            	finish();
	                return true;
	                
	            case R.id.thsr_menu:
	            	Intent intent4 = new Intent(TRA.this, THSR.class);
	            	startActivity(intent4);
	            	finish();
	                return true;
	                
	            case R.id.update_tra:
	            	// UpdateFile is started only with a connected network. It runs the download
	            	// off the UI thread and may chain a DownloadFile.
	            	if (is_internetOK()==0)
		        	{
		        		Toast.makeText(TRA.this,"網路未連線，請開啟網路連線!",
		        			     	   Toast.LENGTH_SHORT).show();
		        	}
		        	else
		        	{		            	           	
		            	UpdateFile asyncDownload = new UpdateFile();
		        		asyncDownload.execute("https://downloads.example/tra_update1.txt");
		        	}
	                
	                
	                return true;
	                
	            case R.id.rating:
	            	Intent intent=new Intent(Intent.ACTION_VIEW);//ACTION_VIEW		
	        		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.eltato.trtc"));
	        		startActivity(intent);
	                return true;
	                
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }
	    
	    
	    
	    @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	        
	    	// Both titles wrap Choose_station. onContextItemSelected tells them apart only by the
	    	// last character ("名" for the ranking item), so that character must stay unique to the
	    	// first title.
	    	if (!(Choose_station.equals("")))
	    	{
	    		menu.add("【"+Choose_station+"火車站】歷年排名");
	    		menu.add("【"+Choose_station+"火車站】位置");
	    	}		    		
	    }
    	
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	    	

	    	String last=item.getTitle().toString();
	
	    	// The ranking item: the current station_list entry is saved in Choose_spinner, then a
	    	// linear search selects the entry equal to Choose_station. setSelection fires the
	    	// spinner listener, which redraws the list as that station's single-station view.
	    	if (last.substring(last.length()-1, last.length()).trim().equals("名"))
	    	{
	    		Choose_spinner=station_list.getSelectedItem().toString();	//記錄先前spinner值	    		
	    		
	    		// Entries compare against CustomSpinnerAdapter.getItem, the station name column.
	    		// When nothing matches, the selection stays the same but Choose_spinner is still
	    		// set.
	    		for (int i=0;i<=station_list.getCount()-1;i++)
		    	{
		    		if(station_list.getItemAtPosition(i).equals(Choose_station))   
		    		{  	
		    			station_list.setSelection(i);
		    			break;
		    		}
		    	}
	    		return true;
	    	}
	    	
	    	// Any other item is the location item, which needs the network.
	    	if (is_internetOK()==0)
        	{
        		Toast.makeText(TRA.this,"網路未連線，無法顯示Google Map!",
        			     	   Toast.LENGTH_SHORT).show();
        	}
	    	else
	    	{
	    	
	        Intent intent = new Intent(TRA.this, GeocoderActivity.class);
	        
	        // Year columns are named Y<year>, so the date spinner text is appended directly to "Y"
	        // to pick the count column for the selected year.
	        SQLiteDatabase db = dbhelper.getReadableDatabase();        
	        Cursor cc = db.rawQuery("select station_name,Y"+date.getSelectedItem().toString()
	        				        +" from TRA_People_Count",null);  //透過 Cursor 查詢 SQL 整個資料表
	        
			// The do/while handles the current row before calling moveToNext, so each row, the
			// first included, is visited exactly once.
			cc.moveToFirst();				
			
			// Built as plain text, not strict JSON: keys and values are unquoted, and a comma
			// comes before the closing bracket. One entry looks like
			// {station_name:<name>火車站,lat:<lat>,lon:<lon>,people:<count>},
			String json="[";
	        do														//對資料表做回圈
		    {			    	
	        	// Only stations with a count above zero for that year go into the list passed to
	        	// the map, and the chosen station, which the map opens on.
	        	if (cc.getInt(cc.getColumnIndex("Y"+ date.getSelectedItem()))>0 || cc.getString(cc.getColumnIndex("station_name")).equals(Choose_station))
	        	{
					// The name is passed as a bound argument. If a station appears under several
					// lines in TRA_Station_List, moveToFirst uses the first match's coordinates.
					Cursor cc1= db.rawQuery("select station_name,lat,lon from TRA_Station_List where station_name=?",
											 new String[]{cc.getString(cc.getColumnIndex("station_name"))});
					cc1.moveToFirst();		
					
					json=json+"{station_name:"+cc1.getString(cc1.getColumnIndex("station_name"))+"火車站"+",lat:"+cc1.getFloat(cc1.getColumnIndex("lat"))+",lon:"+cc1.getFloat(cc1.getColumnIndex("lon"))
							  +",people:"+cc.getFloat(cc.getColumnIndex("Y"+date.getSelectedItem().toString()))+"},";
					
					
		        	// Only the chosen station's row adds the year, name and coordinates as
		        	// separate extras. lat and lon go there as strings, though they appear as
		        	// floats in the list text.
		        	if (cc.getString(cc.getColumnIndex("station_name")).equals(Choose_station))
		        	{
		        	       intent.putExtra("date", date.getSelectedItem().toString());
						   intent.putExtra("station_name", Choose_station);	
						   intent.putExtra("lat", cc1.getString(cc1.getColumnIndex("lat")));
						   intent.putExtra("lon", cc1.getString(cc1.getColumnIndex("lon")));				
		        	}							
		        	cc1.close();
	        	}
		    }while (cc.moveToNext());
		    cc.close();
	        
	        json=json+"]"; 
	    	// The whole station list travels as one string extra named "list".
	    	intent.putExtra("list", json);
	    	startActivity(intent);
	    	}
	    	
	    	return true;
	    }

		 
	   
		  	
		  	/**
		  	 * Each ad lifecycle call is paired with the activity's: pause before super.onPause,
		  	 * resume after super.onResume, destroy before super.onDestroy.
		  	 */
		  	@Override
			 public void onPause() {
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
					
					// With no ranking jump pending, back calls super.onDestroy and then
					// System.exit, ending the process rather than finishing normally.
					if (Choose_spinner.equals(""))
					{
						super.onDestroy();
						System.exit( 0 );
					}
					// Undoes one ranking jump: selects the saved entry and clears Choose_spinner,
					// so the next back press exits. If the saved entry is no longer found,
					// Choose_spinner stays set.
					if (!(Choose_spinner.equals("")))
					{
						for (int i=0;i<=station_list.getCount()-1;i++)
				    	{
				    		if(station_list.getItemAtPosition(i).equals(Choose_spinner))   
				    		{  	
				    			station_list.setSelection(i);
				    			Choose_spinner="";
				    			break;
				    		}
				    	}
					}					
				}
			 
			    /**
			     * Called from onCreate and again after a database download, so both spinners are
			     * rebuilt from whatever file dbhelper currently opens.
			     */
			    private void setSpinner() {
		    	station_list.setAdapter(new CustomSpinnerAdapter(this));
		    	station_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		        {
		    		public void onItemSelected(AdapterView<?> parent, View v, int position, long index) 
		    		{
		    			get_stationdata();
					}

		    		public void onNothingSelected(AdapterView<?> arg0) 
		    		{
					}	       		
		        });

		 		ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(this, R.layout.myspinner);
		 		SQLiteDatabase db = dbhelper.getReadableDatabase();
		 		Cursor ti=db.rawQuery("PRAGMA table_info('TRA_People_Count')",null);
		 		if (ti.moveToFirst())
		 		{
		 			// Rows are walked from the last column to the first. Only names that start
		 			// with "Y" and do not end in "o" are kept, minus the "Y". For columns ...,
		 			// Y<A>, Y<A>_No, Y<B>, Y<B>_No, the spinner lists B then A, and the _No rank
		 			// columns are skipped.
		 			ti.moveToLast();	
		 			do
			 		{ 
			 			if (ti.getString(1).subSequence(0,1).equals("Y")&&
			 			!(ti.getString(1).substring(ti.getString(1).length()-1).equals("o")))
			 			{
			 				adapter1.add(ti.getString(1).substring(1));
			 			}
			 		} while (ti.moveToPrevious()); 
		 		}
		 		ti.close();
		 		
		 		adapter1.setDropDownViewResource(R.layout.press_spinner);		                      
		 		date.setAdapter(adapter1);
		 		date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		 		{
		 			public void onItemSelected(AdapterView<?> parent, View view, int position,long index) 
		 			{
		 				get_stationdata();	
		 			}
		 			
		 			public void onNothingSelected(AdapterView<?> adapterView)
		 			{

		 			}
		 		});
		 		
		    }
		    
		    /**
		     * Looks up the selected row by _id = position + 1, so spinner positions must match _id
		     * values counting up from 1; CustomSpinnerAdapter orders by _id to keep that true. It
		     * then chooses one of three displays: a ranking for a whole line (entry starting with
		     * "="), one station's yearly history, or the full-network ranking.
		     */
		    private void get_stationdata() 
			{
		    	List<HashMap<String, String>> bag = new ArrayList<HashMap<String, String>>();
		    	// The list's adapter is replaced below; the ranking adapter closes its cursor first.
		    	if (list.getAdapter() instanceof ColorAdapter) ((ColorAdapter) list.getAdapter()).c.close();
		    	SQLiteDatabase db = dbhelper.getReadableDatabase();
		    	Cursor c=db.rawQuery("select * from TRA_Station_List where _id="+(station_list.getSelectedItemPosition()+1),null);
		    	c.moveToFirst();
		    	// Re-enabled on every call; only the single-station branch disables it again.
		    	date.setEnabled(true);
		    	if (station_list.getSelectedItem().toString().subSequence(0,1).equals("="))
		    	{
		    		type_title.setText("");
		    		// Column 1 of the selected row is its line_type. Every station on that line
		    		// with station_no > 0 is collected in station order.
		    		Cursor c1=db.rawQuery("select * from TRA_Station_List where line_type="+c.getInt(1)+" and station_no>0 order by station_no",null);
		    		c1.moveToFirst();					
					
		    		// Builds one "station_name=?" placeholder per station. For two stations the
		    		// loop yields "( station_name=? or station_name=? or"; cutting the final two
		    		// characters and adding ")" gives "( station_name=? or station_name=? )".
		    		String sql="(";
		    		List<String> stationNames = new ArrayList<String>();
					do
					{		
					    sql=sql+" station_name=? or";
					    stationNames.add(c1.getString(3));
					}while (c1.moveToNext());	
					c1.close();
					sql=sql.substring(0,sql.length()-2)+")";
					// Rows are ordered by the year's rank column Y<year>_No, and the names are
					// bound to the placeholders in the same order they were added.
					Cursor cc=db.rawQuery("select * from TRA_People_Count where "+sql+" order by Y"+date.getSelectedItem().toString()+"_No",
							stationNames.toArray(new String[stationNames.size()]));	
					cc.moveToFirst();		
					
					do														//對資料表做回圈
				    {
			        	// The count is compared as text, so only a value that reads exactly "0"
			        	// drops the station from the list.
			        	if (!(cc.getString(cc.getColumnIndex("Y"+date.getSelectedItem().toString())).equals("0")))
			        	{
			        		HashMap<String, String> map = new HashMap<String, String>();//用HashMap存放資料  
			              
				            String rank = cc.getString(cc.getColumnIndex("Y"+date.getSelectedItem().toString()+"_No"));
				            map.put("rank", rank);  
				            
				            String station_list=cc.getString(cc.getColumnIndex("station_name"));
				            map.put("station_list", station_list);   
				            
				            String station_eng=cc.getString(cc.getColumnIndex("station_name_eng"));
				            map.put("station_name_eng", station_eng);   
				            
				            DecimalFormat myformatter = new DecimalFormat("#,###,###.#");
				            String people=cc.getString(cc.getColumnIndex("Y"+date.getSelectedItem().toString()));
				            
				            // Counts go through Float and the pattern "#,###,###.#". For example,
				            // "1234567" becomes "1,234,567", and "1234.56" becomes "1,234.6".
				            people=myformatter.format(Float.valueOf(people));
				            map.put("people", people);   
				            bag.add(map);  //將資料放入bag內
			        	}
				    }while (cc.moveToNext());
				    cc.close();
					

					String []from= new String []{"rank","station_list","station_name_eng","people"}; //建立資料庫欄位名稱陣列
					  
	 			
					// Each map key in from fills the view id at the same index in the int array.
					SimpleAdapter adapter = new SimpleAdapter(this,  //建立Adapter
					          bag,//資料來源
					          R.layout.querylist,//List元件配置檔
					          from,//資料庫欄位陣列
					          new int[]{R.id.rank,R.id.station_list,R.id.station_eng,R.id.people});//對應List元件陣列

					list.setAdapter(adapter);  //設定ListView的內容
					// This tag tells the long-press listener to read the station_list view.
					list.setTag("listline");		    		

		    	}
		    	else
		    	{
		    		
			        // Compared with the name getLineName gives for line_type 0. Any other name
			        // means a single station is selected.
			        if (!(c.getString(3).equals("台灣鐵路全線")))
			        {	
			        	// Every year is listed at once, so the year spinner is locked.
			        	date.setEnabled(false);
			        	type_title.setText(getStringResourceByName("year_title"));
			        	Cursor cc=db.rawQuery("select * from TRA_People_Count where station_name=?",new String[]{c.getString(3)});	
			 			cc.moveToFirst();	
			        	do														//對資料表做回圈
				        {
			        		// Assumes the columns from index 4 on come in pairs, Y<year> then
			        		// Y<year>_No, with a rank column last. For 8 columns (0 to 7), i = 6
			        		// reads count 6 and rank 7, then i = 4 reads count 4 and rank 5, and
			        		// the loop stops. Column 2 supplies the English name.
			        		for (int i=cc.getColumnCount()-2;i>=4;)
				        	{
				        		// Years whose rank is null are left out of the history.
				        		if (!(cc.getString(i+1)==null))
				        		{
				        		HashMap<String, String> map = new HashMap<String, String>();//用HashMap存放資料  
				              
					            String rank = cc.getString(i+1);
					            map.put("rank", rank);  
					            
					            String station_list=c.getString(3);
					            map.put("station_list", station_list);   
					            
					            String station_name_eng=cc.getString(2);
					            map.put("station_name_eng", station_name_eng);   
					            
					            DecimalFormat myformatter = new DecimalFormat("#,###,###.#");
					            String people=cc.getString(i);
					            
					            people=myformatter.format(Float.valueOf(people));
					            map.put("people", people);   
					            
					            
					            // The count column's name without its "Y" prefix becomes the year
					            // label for the row.
					            String linefull =cc.getColumnName(i).substring(1);					           
					            
					            map.put("linefull", linefull);
					            bag.add(map);  //將資料放入bag內
					           
				        		}

				        		i=i-2;
				        	}        		
				        }while (cc.moveToNext());
				        cc.close();
			        	String []from= new String []{"rank","station_list","station_name_eng","linefull","people"}; //建立資料庫欄位名稱陣列
						SimpleAdapter adapter = new SimpleAdapter(this,  //建立Adapter
						          bag,//資料來源
						          R.layout.fulllist,//List元件配置檔
						          from,//資料庫欄位陣列
						          new int[]{R.id.rankfull,R.id.station_listfull,R.id.rank_title,R.id.linefull,R.id.peoplefull});//對應List元件陣列
						list.setAdapter(adapter);  //設定ListView的內容
                        // Under "nolist", a long-press does not change Choose_station, and
                        // clearing it here leaves the context menu with no items.
                        list.setTag("nolist");	
                        Choose_station="";
			        }
			        else
			        {
			        	// ColorAdapter reads its own cursor for the selected year, and the
			        	// "listfull" tag makes long-presses read station_listfull.
			        	get_fullline();
			        	type_title.setText(getStringResourceByName("type_title"));
			        	list.setTag("listfull");
			        }
		    	}    
		    	// c is closed only here because the branches above read its columns.
		    	c.close();
			}
		    
		    private void get_fullline() 
		    {
		    	list.setAdapter(new ColorAdapter(TRA.this));
		    }
		    
		    /**
		     * Keeps one cursor over TRA_Station_List, ordered by _id, for its whole life. The row
		     * count is fixed when the adapter is built, which is why setSpinner makes a new
		     * adapter after a download.
		     */
		    private class CustomSpinnerAdapter extends BaseAdapter 
		    {

				Context context; //活動
				Cursor c;
				int spinner_count;
							
				public CustomSpinnerAdapter(Context context) 
				{
					this.context = context;	
					SQLiteDatabase db = dbhelper.getReadableDatabase();
			    	c=db.rawQuery("select * from TRA_Station_List order by _id",null);		    		
			    	spinner_count=c.getCount();
				}
									
				public int getCount() 
				{
					return spinner_count;
				}
					
				public Object getItem(int position) 
				{
					// Items are station names (column 3). The ranking jump and onBackPressed match
					// on these strings.
					c.moveToPosition(position);
					return c.getString(3);
				}
					
				public long getItemId(int position) 
				{					
					return position;
				}
					
				/**
				 * Inflates a new view for every call. It looks up the row's line_type with a
				 * second query by _id = position + 1 and colours the entry by line name. Each
				 * check is independent, and a line not listed keeps the layout's default colours.
				 */
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					TextView station_name = (TextView)View.inflate(context,R.layout.myspinner,null);					
					c.moveToPosition(position);
					station_name.setText(c.getString(3));					
					SQLiteDatabase db1 = dbhelper.getReadableDatabase();
					Cursor c1=db1.rawQuery("select * from TRA_Station_List where _id="+(position+1),null);
					c1.moveToFirst();
					
					String line = getLineName(c1.getInt(1));
					c1.close();
					if (line.equals("台灣鐵路全線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.darkblue));
						station_name.setTextColor(getResources().getColor(R.color.white));
					}
					if (line.equals("縱貫線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.blue));
						station_name.setTextColor(getResources().getColor(R.color.white));
					}
					if (line.equals("內灣線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.yellowgreen));
					}	
					if(line.equals("六家線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.yellowgreen));
					}		
					if (line.equals("臺中(山)線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.orange));			
					}		
					if (line.equals("集集線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.lawngreen));
					}
					if (line.equals("沙崙線"))
					{
						station_name.setTextColor(getResources().getColor(R.color.white));
						station_name.setBackgroundColor(getResources().getColor(R.color.orchid));
					}
					if (line.equals("屏東線"))
					{
						station_name.setTextColor(getResources().getColor(R.color.white));
						station_name.setBackgroundColor(getResources().getColor(R.color.green));
					}
					if (line.equals("南迴線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.lightgrey));
					}
					if (line.equals("臺東線"))
					{
						station_name.setTextColor(getResources().getColor(R.color.white));
						station_name.setBackgroundColor(getResources().getColor(R.color.darkslateblue));
					}	
					if (line.equals("北迴線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.darkgoldenrod));
					}
					if (line.equals("宜蘭線"))
					{
						station_name.setTextColor(getResources().getColor(R.color.white));
						station_name.setBackgroundColor(getResources().getColor(R.color.red));
					}
					if (line.equals("平溪線"))
					{
						station_name.setBackgroundColor(getResources().getColor(R.color.moccasin));
					}
					return station_name;
				}
		    		
		    	/**
		    	 * The open drop-down uses the same coloured views as the closed spinner.
		    	 */
		    	public View getDropDownView(int position, View convertView, ViewGroup parent)
		    	{
		    				return getView(position,convertView,parent);
		    	}		    	
		    }
		    
		    /**
		     * Holds a cursor over every station whose count for the selected year is not 0,
		     * ordered by that year's rank. get_stationdata closes it before replacing the adapter.
		     * getItem returns only the position, so the long-press reads station names from the
		     * row views instead.
		     */
		    private class ColorAdapter extends BaseAdapter 
			{
				private LayoutInflater layoutInflater; 
				private int list_count;
						
				Cursor c;

				public ColorAdapter(Context context) 
				{
					layoutInflater = (LayoutInflater) context.getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);
					
					SQLiteDatabase db = dbhelper.getReadableDatabase();
			    	c=db.rawQuery("select * from TRA_People_Count where Y"
			                         +date.getSelectedItem().toString()+"<>0 order by Y"+date.getSelectedItem().toString()+"_No",null);		    		
			    	list_count=c.getCount();
				}
								
				public Object getItem(int position) 
				{
					return position;
				}

				public long getItemId(int position) 
				{
					return position;
				}
				
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View view=layoutInflater.inflate(R.layout.fulllist,null);
					
			    	TextView rank=(TextView)view.findViewById(R.id.rankfull);
			    	TextView station_listfull=(TextView)view.findViewById(R.id.station_listfull);
			    	TextView station_name_eng=(TextView)view.findViewById(R.id.rank_title);
			    	TextView linefull=(TextView)view.findViewById(R.id.linefull);
			    	TextView linefull1=(TextView)view.findViewById(R.id.linefull1);
			    	TextView peoplefull=(TextView)view.findViewById(R.id.peoplefull);
			    	
			    	// Moves the shared cursor to the requested row before reading any column,
			    	// because rows can be drawn in any order.
			    	c.moveToPosition(position);
			    	
			    	String rank1 = c.getString(c.getColumnIndex("Y"+date.getSelectedItem().toString()+"_No"));
					rank.setText(rank1);
						            
					String station_list=c.getString(c.getColumnIndex("station_name"));
					station_listfull.setText(station_list);
					
					String eng=c.getString(c.getColumnIndex("station_name_eng"));
					station_name_eng.setText(eng);
			      
					DecimalFormat myformatter = new DecimalFormat("#,###,###.#");
					String people=c.getString(c.getColumnIndex("Y"+date.getSelectedItem().toString()));
				            
					people=myformatter.format(Float.valueOf(people));
					peoplefull.setText(people);
					
					String line;
					SQLiteDatabase db1 = dbhelper.getReadableDatabase();

					// Finds the station's line rows by name. One match shows a single line label.
					Cursor c1=db1.rawQuery("select * from TRA_Station_List where station_name=?",new String[]{c.getString(c.getColumnIndex("station_name"))});
					c1.moveToFirst();
					if (c1.getCount()==1)
					{
						line = getLineName(c1.getInt(1));
						linefull.setText(line);	
					}
					else
					{
						// With more than one match, the first two lines both appear at text size
						// 15 and linefull1 is made visible. Only the first line decides the colour
						// below.
						line = getLineName(c1.getInt(1));
						linefull.setText(line);
						linefull.setTextSize(15);
						
						c1.moveToNext();						
						String line1= getLineName(c1.getInt(1));
						linefull1.setText(line1);
						linefull1.setTextSize(15);
						linefull1.setVisibility(View.VISIBLE);
					}		
					c1.close();
					
					// Same colour table as the spinner's, except there is no entry for the
					// line_type 0 name.
					if (line.equals("縱貫線"))
					{
						linefull.setTextColor(getResources().getColor(R.color.white));
						linefull.setBackgroundColor(getResources().getColor(R.color.blue));						
					}
					if (line.equals("內灣線"))
					{
						linefull.setBackgroundColor(getResources().getColor(R.color.yellowgreen));
					}	
					if(line.equals("六家線"))
					{
						linefull.setBackgroundColor(getResources().getColor(R.color.yellowgreen));
					}		
					if (line.equals("臺中(山)線"))
					{
						linefull.setBackgroundColor(getResources().getColor(R.color.orange));			
					}		
					if (line.equals("集集線"))
					{
						linefull.setBackgroundColor(getResources().getColor(R.color.lawngreen));
					}
					if (line.equals("沙崙線"))
					{
						linefull.setTextColor(getResources().getColor(R.color.white));
						linefull.setBackgroundColor(getResources().getColor(R.color.orchid));
					}
					if (line.equals("屏東線"))
					{
						linefull.setTextColor(getResources().getColor(R.color.white));
						linefull.setBackgroundColor(getResources().getColor(R.color.green));
					}
					if (line.equals("南迴線"))
					{
						linefull.setBackgroundColor(getResources().getColor(R.color.lightgrey));
					}
					if (line.equals("臺東線"))
					{
						linefull.setTextColor(getResources().getColor(R.color.white));
						linefull.setBackgroundColor(getResources().getColor(R.color.darkslateblue));
					}	
					if (line.equals("北迴線"))
					{
						linefull.setBackgroundColor(getResources().getColor(R.color.darkgoldenrod));
					}
					if (line.equals("宜蘭線"))
					{
						linefull.setTextColor(getResources().getColor(R.color.white));
						linefull.setBackgroundColor(getResources().getColor(R.color.red));
					}
					if (line.equals("平溪線"))
					{
						linefull.setBackgroundColor(getResources().getColor(R.color.moccasin));
					}
					return view;
				}
				
				public int getCount() 
				{				
					return list_count;
				}
			}	
		    
		    
		    /**
		     * Opens the named database file and creates and upgrades nothing, so the table layout
		     * comes entirely from the file on disk.
		     */
		    public class DBHelper extends SQLiteOpenHelper 
		    {
		   	 
		 		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version)
		 		{
		 			super(context, name, factory, version);
		 		}

		 		@Override
		 		public void onCreate(SQLiteDatabase db)
		 		{
		 		}

		 		@Override
		 		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		 		{	
		 		}
		    }
		    
		    /**
		     * Maps line_type 0 to 12 to line names. Any other value returns null.
		     */
		    public String getLineName(int line_type) //擷取線名
	 		{
	 			String Line_Name=null;
	 			switch (line_type)
	 			{
	 				case 0:
	 					Line_Name="台灣鐵路全線";
	 					break;	 				
	 				case 1:
	 					Line_Name="縱貫線";
	 					break;
	 				
	 				case 2:
	 					Line_Name="內灣線";
	 					break;
	 					
	 				case 3:
	 					Line_Name="六家線";
	 					break;
	 					
	 				case 4:
	 					Line_Name="臺中(山)線";
	 					break;
	 					
	 				case 5:
	 					Line_Name="集集線";
	 					break;
	 					
	 				case 6:
	 					Line_Name="沙崙線";
	 					break;
	 					
	 				case 7:
	 					Line_Name="屏東線";
	 					break;
	 					
	 				case 8:
	 					Line_Name="南迴線";
	 					break;
	 					
	 				case 9:
	 					Line_Name="臺東線";
	 					break;
	 					
	 				case 10:
	 					Line_Name="北迴線";
	 					break;
	 					
	 				case 11:
	 					Line_Name="宜蘭線";
	 					break;
	 					
	 				case 12:
	 					Line_Name="平溪線";
	 					break;
	 			}
	 			return Line_Name;
	 		}
		    /**
		     * Returns 1 only when there is an active network that reports connected, and 0
		     * otherwise, including when there is no active network. Callers test == 0.
		     */
		    public Integer is_internetOK()
		    {
		    	ConnectivityManager connManager = (ConnectivityManager) TRA.this.
		        							  getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
				
				if (networkInfo != null && networkInfo.isConnected())
				{  
					return 1;   
				}
				
				return 0;
		    }
			
			/**
			 * Downloads the update marker. doInBackground returns the saved path, or null on any
			 * exception, and onPostExecute uses that result to decide whether a database download
			 * is needed.
			 */
			private class UpdateFile extends AsyncTask <String, Integer, String>
			{
				ProgressDialog progressDialog;
				@Override

				protected  String doInBackground(String... sUrl)
				{
					try
					{ 
						URL url = new URL(sUrl[0]);
						URLConnection connection = url.openConnection();
						connection.connect(); 
						connection.getContentLength();
						// Saved under the same name that readFromFile later opens with
						// openFileInput.
						String FILE_PATH = getApplicationInfo().dataDir+"/files/"+"tra_update1.txt";
																					
						// mkdir creates only this last directory level.
						File dir = new File (getApplicationInfo().dataDir+"/files/");		
						if(!dir.exists())
							dir.mkdir();
						
						// download the file
						try (InputStream input = new BufferedInputStream(url.openStream());
								OutputStream output = new FileOutputStream(FILE_PATH))
						{
						
						byte data[] = new byte[1024];
						int count;
						while ((count = input.read(data)) != -1) 
						{
							output.write(data, 0, count);
						}
						// flushing output 
						output.flush();
						}
						// Reached only once the copy loop has finished and both streams are
						// closed.
						return FILE_PATH;
					} 
					catch (Exception e)
					{}
					
					return null;
				}

			    @Override
			    protected void onPreExecute()
			    {
			    	super.onPreExecute();
			    	// An indeterminate dialog that onPostExecute dismisses before checking the
			    	// result.
			    	progressDialog = ProgressDialog.show(TRA.this, "檢查中","請稍候...", true);
			    }

			    @Override
			    protected void onPostExecute(String result)
			    {
			    	progressDialog.dismiss();
			    	// A failed download leaves no fresh marker to compare with.
			    	if (result == null)
			    	{
			    		Toast.makeText(TRA.this,"資料更新失敗!",
			    			Toast.LENGTH_SHORT).show();
			    		return;
			    	}

			    	// The newest column name of TRA_People_Count stands for the data version on
			    	// the phone. If the marker text read back equals it, for example both
			    	// "Y<year>_No", the data is already current.
			    	SQLiteDatabase db = dbhelper.getReadableDatabase();
			 		Cursor ti=db.rawQuery("PRAGMA table_info('TRA_People_Count')",null);
			 		// table_info has one row per column, so the last row holds the last column's
			 		// name.
			 		ti.moveToLast();
			 		String Last_item=ti.getString(1);
			 		ti.close();

			    	if (Last_item.equals(readFromFile()))
			    	{
			    		Toast.makeText(TRA.this,"無新資料可更新!",
        			     	Toast.LENGTH_SHORT).show();
			    	}
			    	else
			    	{
			    		DownloadFile downloadFile = new DownloadFile();
			    		// The same file name is used for the download and for the DBHelper
			    		// database, which DownloadFile replaces once the download is complete.
			    		downloadFile.execute("tra_people_count1.sqlite");
			    	}
			    }			    
			}
			

			/**
			 * Downloads a database file of the given name. It writes to DATABASE_PATH + ".tmp" and
			 * returns DATABASE_PATH; the swap into place happens in onPostExecute.
			 */
			private class DownloadFile extends AsyncTask <String,Integer,String>
			{

			    ProgressDialog mProgressDialog;

			    @Override
			    protected  String doInBackground(String... sFile)
			    {
			        try
			        { 
			            URL url = new URL("https://downloads.example/"+sFile[0]);
			            URLConnection connection = url.openConnection();
			            connection.connect(); 
			            // Progress is bytes read times 100 divided by fileLength, the length the server
			            // reports or, when it reports none, this estimate.
			            long fileLength = connection.getContentLength() > 0 ? connection.getContentLength() : 3*32768;
			    		// Because the download goes to the .tmp file, an interrupted download
			    		// never touches the open database.
			    		String DATABASE_PATH = getApplicationInfo().dataDir+"/databases/"+sFile[0];
			    																			
			    		File dir = new File (getApplicationInfo().dataDir+"/databases/");		
			    		if(!dir.exists())
			    			dir.mkdir();
			    		
			    		// download the file
			    		try (InputStream input = new BufferedInputStream(url.openStream());
			    				OutputStream output = new FileOutputStream(DATABASE_PATH + ".tmp"))
			    		{
			    		
			    		byte data[] = new byte[1024];
			    		long total = 0;  
			            int count; 
			            // Progress is published after each chunk of up to 1024 bytes. With the
			            // fallback length of 3 × 32768 = 98304 bytes, 49152 bytes read gives 50.
			            while ((count = input.read(data)) != -1)
			            { 
			               total += count;
			               // publishing the progress.... 
			               publishProgress((int) (total * 100 / fileLength)); 
			               output.write(data, 0, count);
			            }
			            // flushing output 
			            output.flush();
			            }
			            return DATABASE_PATH;
			        }
			        catch(Exception e){
			        }

			        return null;

			    }

			  @Override
			  protected void onPreExecute(){
			      super.onPreExecute();
			      // A horizontal bar from 0 to 100, fed by onProgressUpdate on the UI thread.
			      mProgressDialog = new ProgressDialog(TRA.this);
			      mProgressDialog.setMessage("下載中...");
			      mProgressDialog.setIndeterminate(false);
			      mProgressDialog.setMax(100);
			      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			      mProgressDialog.show();

			  }

			  @Override
			  protected void onProgressUpdate(Integer... progress){  
				  super.onProgressUpdate(progress);
				  mProgressDialog.setProgress(progress[0]);

			  }

			  @Override
			  protected void onPostExecute(String result)
			  {
			      mProgressDialog.dismiss();
			      
			      if (result == null)
			      {
			      	Toast.makeText(TRA.this,"資料更新失敗!",
			      		Toast.LENGTH_SHORT).show();
			      	return;
			      }
			      // The helper's connection is closed before the new file replaces the one it reads.
			      dbhelper.close();
			      // The new file is put in place with a rename only after a complete download; no
			      // other step is taken if renameTo fails.
			      new File(result + ".tmp").renameTo(new File(result));
			      // Rebuilds both spinners; the closed helper reopens the renamed file on its next
			      // getReadableDatabase.
			      setSpinner();
			      Toast.makeText(TRA.this,"台灣鐵路資料已更新",
        			     	   Toast.LENGTH_SHORT).show();
			  }

			}
			
		    /**
		     * Returns the marker file's lines joined with no separators, so "A\nB" reads as "AB".
		     * A missing file or a read error is logged and gives "".
		     */
		    private String readFromFile() {
			
				String ret = "";
				
				try {
					InputStream inputStream = openFileInput("tra_update1.txt");
					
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
