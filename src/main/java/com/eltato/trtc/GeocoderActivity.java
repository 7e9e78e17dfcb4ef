/*
 * Shows a Google map with three kinds of markers: station ridership circles or a geocoded place
 * taken from the launching Intent, read-only pins downloaded from a server, and editable pins kept
 * in a local SQLite table named ping. onCreate builds the database helper and dialog, then calls
 * initMap. Once the map exists, initMap runs setUpMap, starts the download and loads the local
 * pins. A long press adds a draggable pin, and its info window opens a shared dialog that saves,
 * deletes or uploads it. Rows are matched by exact latitude and longitude, held in center_lat and
 * center_lon.
 */
package com.eltato.trtc;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderActivity extends FragmentActivity {  
	/**
	 * Installation id read in onCreate and sent as the UUID query parameter of each upload.
	 */
	public String UUID = null;
    private GoogleMap map;
    private UiSettings uiSettings;   
    /**
     * One dialog serves every pin. Its content view and button listeners are set again on each
     * info-window click, so the listeners close over the marker clicked last.
     */
    private Dialog ping_dialog;  
    private EditText ping_title,ping_desc;      
    private TextView ping_date;    
    private DBHelper dbhelper;  
    private double center_lat, center_lon;  
    /**
     * Camera target in station mode; after the station loop it holds the last station's position.
     */
    private LatLng position;  
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.geocoder_activity);  
        UUID = Installation.id(this);
        ping_dialog = new Dialog(this);
        // Created before initMap because getPins and the map listeners query it.
        dbhelper = new DBHelper(this,"ping.sqlite",null,1);
        initMap();  
    }  
  
    /**
     * Runs from both onCreate and onResume. The null check keeps listeners, the download and the
     * saved pins from being set up twice. If getMap returns null, the next onResume tries again.
     */
    private void initMap() {  
        if (map == null) {  
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fmMap)).getMap();  
            if (map != null) {  
                // setUpMap runs first because locationNameToMarker clears the map, and pins added
                // after it survive that clear.
                setUpMap();
				String url = "http://trtc-pins.example/downloads.ashx?";
				// The request runs on a background thread, so its markers are added later in
				// onPostExecute, after getPins has already placed the local pins.
				new getUploadData().execute(url);
				getPins();
            }  
        }  
    }  
    
    /**
     * Fetches the server's pin list as one string and turns each entry into a non-draggable
     * cloud-flag marker; not being draggable keeps these pins out of the edit dialog.
     */
    class getUploadData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			HttpClient client = new DefaultHttpClient();
			HttpGet req = new HttpGet(url[0]);
			// Any protocol or I/O failure leaves this null, which onPostExecute treats as no pins.
			String result = null;
			try {
				HttpResponse resp = client.execute(req);
				result = EntityUtils.toString(resp.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(result != null){
					// Expects an array of objects with lat, lon, title and desc. A missing key or
					// malformed text throws JSONException and ends the loop, so entries before the
					// bad one stay on the map.
					JSONArray array = new JSONArray(result);
					for (int i = 0; i < array.length(); i++) {
						JSONObject jb = array.getJSONObject(i);
						LatLng pos = new LatLng(jb.getDouble("lat"), jb.getDouble("lon"));  
						map.addMarker(new MarkerOptions().position(pos).title(jb.getString("title")).snippet(jb.getString("desc")).icon(BitmapDescriptorFactory.fromResource(R.drawable.cloud_flag)));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
   
    /**
     * Adds one draggable pink marker per row of ping, using the row's lat, lon, title and desc.
     * Being draggable is what lets the info-window handler open the edit dialog for it.
     */
    public void getPins(){  
    	dbhelper = new DBHelper(this,"ping.sqlite",null,1);  
    	Cursor c=dbhelper.getReadableDatabase().rawQuery("select * from ping", null);              
        // The count check skips an empty table, because the do-while would otherwise read from a
        // cursor with no rows.
        if (c.getCount()!=0) {   	           	 
        	c.moveToFirst();  
        	do {  
                LatLng pos = new LatLng(c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lon")));  
                Log.d("pos",c.getDouble(c.getColumnIndex("lat"))+":"+c.getDouble(c.getColumnIndex("lon")));
                map.addMarker(new MarkerOptions().position(pos).draggable(true).title(c.getString(c.getColumnIndex("title"))).snippet(c.getString(c.getColumnIndex("desc"))).icon(BitmapDescriptorFactory.fromResource(R.drawable.pinkmarker)));
            } while (c.moveToNext());
        }          
        dbhelper.close();
        c.close();
    } 
    
    /**
     * Opens ping.sqlite at version 1 with empty create and upgrade hooks. The queries here expect
     * a ping table with lat, lon, title, type, name, desc, date and upload columns.
     */
    public class DBHelper extends SQLiteOpenHelper {  
        public DBHelper(Context con, String name,SQLiteDatabase.CursorFactory fac, int v){           
               super(con,name,fac,v);              
        }    
        @Override
        public void onCreate(SQLiteDatabase db) { 
        	
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {                   }   
    } 
  
    /**
     * Registers the map and marker listeners, then places the camera from the Intent extras:
     * station mode when station_name is non-empty, otherwise geocoding the viewpoint extra.
     */
    private void setUpMap() {  
        map.setMyLocationEnabled(true);  
        map.setInfoWindowAdapter(new MyInfoWindowAdapter());  
        MyMarkerListener myMarkerListener = new MyMarkerListener();  
        map.setOnMarkerClickListener(myMarkerListener);  
        // The info-window listener set here is replaced by the one registered further down, since
        // the map keeps one listener of each kind.
        map.setOnInfoWindowClickListener(myMarkerListener);    

        // A long press adds a draggable pink marker titled New; nothing is stored until the
        // dialog's OK button saves it.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener(){
			public void onMapLongClick(LatLng ln) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ln); 
				markerOptions.title("New");
				markerOptions.snippet("按我可編輯，長按圖示可拖曳移動");
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinkmarker));
				markerOptions.draggable(true);  
				map.addMarker(markerOptions); 
			}
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
        {
        	// Position at drag start, needed at drag end because by then the marker has moved.
        	LatLng pos = null;
			public void onMarkerDrag(Marker marker) {
				marker.showInfoWindow();
			}
			public void onMarkerDragStart(Marker marker) {
				pos = marker.getPosition();
			}
			public void onMarkerDragEnd(Marker marker) {
				LatLng final_pos = marker.getPosition();
				// Candidates are all rows sharing the marker's title. Titles need not be unique,
				// so distance picks among them.
				Cursor c1=dbhelper.getReadableDatabase().rawQuery("select * from ping where title=?", new String[]{String.valueOf(marker.getTitle())});		    
				// This first moveToNext lands on the first row, so the do-while starts there; on
				// an empty cursor the count check skips the loop.
				c1.moveToNext();
				if(c1.getCount()>0)
				{
					do{
						// the stored pin is the one lying near where the drag started
						double dist=Math.sqrt(Math.pow(c1.getDouble(c1.getColumnIndex("lat"))-pos.latitude,2)+Math.pow(c1.getDouble(c1.getColumnIndex("lon"))-pos.longitude,2));
						// Distance is in degrees, not metres. Example: stored 25.0330,121.5650 and
						// drag start 25.0400,121.5650 give 0.007, which passes the 0.01 limit.
						if(dist <= 0.01)
						{										
							Log.d("DragEnd",c1.getCount()+":"+pos.latitude+","+pos.longitude);
							// Only the first row within range is moved, keyed by its stored exact
							// coordinates; the break stops any further matches.
							dbhelper.getWritableDatabase().execSQL("UPDATE ping SET lat="+final_pos.latitude+",lon="+final_pos.longitude+" where lat="+c1.getDouble(c1.getColumnIndex("lat"))+" and lon="+c1.getDouble(c1.getColumnIndex("lon")));
							break;
						}
					} while(c1.moveToNext());
				}
				c1.close();
			}
        });
        
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
			public void onInfoWindowClick(final Marker marker) {
				// Only draggable markers open the editor. That excludes downloaded pins, station
				// markers, the geocoded marker and pins already uploaded.
				if(marker.isDraggable()){
					LatLng pos = marker.getPosition();          
					ping_dialog.setContentView(R.layout.ping_store);  
					ping_dialog.setTitle(R.string.ping_dialogtitle); 
					ping_date = (TextView)ping_dialog.findViewById(R.id.date); 
					ping_title = (EditText)ping_dialog.findViewById(R.id.title);
					ping_desc = (EditText)ping_dialog.findViewById(R.id.desc);
					// Rows are identified by exact coordinates. These fields are also read by the
					// delete button and by uploadPins when it starts, so they always refer to the
					// pin whose dialog opened last.
					center_lat = pos.latitude;  
					center_lon = pos.longitude;   
					// The date shown in the dialog, and used for insert and upload, is taken when
					// the dialog opens, as java.sql.Date's yyyy-mm-dd text.
					long msTime = System.currentTimeMillis(); 
					final Date CurDate = new Date(msTime);  
					ping_date.setText(CurDate.toString());  
					final String pre_title = marker.getTitle();
					final String pre_desc = marker.getSnippet();
					// A marker still titled New starts with empty fields, so the placeholder text
					// is not saved as content.
					if(pre_title.equals("New")){
						ping_title.setText("");  
						ping_desc.setText("");						
					}else{
						ping_title.setText(pre_title);  
						ping_desc.setText(pre_desc);						
					}					
					Button ping_ok = (Button)ping_dialog.findViewById(R.id.ping_ok);
					Button ping_cancel = (Button)ping_dialog.findViewById(R.id.ping_cancel);
					Button ping_delete = (Button)ping_dialog.findViewById(R.id.ping_delete);
					Button ping_upload = (Button)ping_dialog.findViewById(R.id.ping_upload);
					ping_ok.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							final String title = ping_title.getText().toString();
							final String desc = ping_desc.getText().toString();	
				            // An empty title shows a toast and leaves the dialog open with nothing
				            // stored.
				            if(!title.equals("")){
					            Cursor c1=dbhelper.getReadableDatabase().rawQuery("select * from ping where lat="+center_lat+" and lon="+center_lon, null);		    
					            c1.moveToNext();
					            if(c1.getCount()>0){
					            	int pre_is_upload = c1.getInt(c1.getColumnIndex("upload"));
					            	int is_upload = pre_is_upload;
					            	// an edited pin has to be uploaded again
					            	if(pre_is_upload == 1){
					            		if(!title.equals(pre_title) || !desc.equals(pre_desc)){
					            			is_upload = 0;
					            		}
					            	}
					            	dbhelper.getWritableDatabase().execSQL("UPDATE ping SET title=?,type='注意事項',desc=?,upload = "+is_upload+" where lat="+center_lat+" and lon="+center_lon, new Object[]{title, desc});
					            }else{
					            	// A pin with no row at these exact coordinates is inserted
					            	// with an empty name and the dialog's date; upload is not set
					            	// here.
					            	dbhelper.getWritableDatabase().execSQL("INSERT INTO ping(lat,lon,title,type,name,desc,date) VALUES("+center_lat+","+center_lon+",?,'注意事項','',?,?)", new Object[]{title, desc, CurDate.toString()});			            	
					            }      
					            c1.close();
								// The marker takes the new text, so a later dialog, or the title
								// lookup at drag end, sees it.
								marker.setTitle(title);
								marker.setSnippet(desc);
								ping_dialog.hide();
								marker.hideInfoWindow();
				            }
				            else Toast.makeText(GeocoderActivity.this, "請輸入標題!", Toast.LENGTH_SHORT).show();
						}					
					});
					ping_cancel.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							ping_dialog.dismiss();
							marker.hideInfoWindow();						    
						}					
					});
					ping_delete.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							// Removes every row at exactly these coordinates, then the marker; a
							// pin never saved only loses its marker.
							dbhelper.getWritableDatabase().execSQL("delete from ping where lat="+center_lat+" and lon="+center_lon);
							ping_dialog.dismiss();
							marker.remove();					    
						}					
					});
					ping_upload.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							final String title = ping_title.getText().toString();
							final String desc = ping_desc.getText().toString();										
				            // Title, type, desc and date are URL-encoded; the coordinates and UUID
				            // are appended as they are. Title and desc are the dialog's current
				            // text, which may differ from what is stored.
				            String pinUrl = "http://trtc-pins.example/upload.ashx?lat="+center_lat+
				            		                "&lon="+center_lon+
				            		                "&title="+URLEncoder.encode(title)+
				            		                "&type="+URLEncoder.encode("注意事項")+
				            		                "&desc="+URLEncoder.encode(desc)+
				            		                "&date="+URLEncoder.encode(CurDate.toString())+
				            		                "&UUID="+UUID;
				            // The task copies center_lat and center_lon when it is constructed
				            // here.
				            new uploadPins().execute(pinUrl);	
							ping_dialog.dismiss();
							// The marker becomes a non-draggable cloud flag at once, before the
							// server replies, so it can no longer be edited. If the upload fails,
							// the row remains and getPins shows it as an editable pin on the next
							// load.
							marker.setDraggable(false);
				            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.cloud_flag));
						}					
					});
					ping_dialog.show();  					
				}
			}        	
        });

        // getExtras and station_name must be present or this throws; a non-empty station_name
        // selects station mode.
        if(this.getIntent().getExtras().getString("station_name").length()>0){
	        // list is a JSON array of stations whose station_name, lat, lon and people are read
	        // with getString and parsed with Double.valueOf. The lat, lon and date extras are
	        // strings too.
	        String json = this.getIntent().getExtras().getString("list");
	        position = new LatLng(Double.valueOf(this.getIntent().getExtras().getString("lat")), Double.valueOf(this.getIntent().getExtras().getString("lon")));   
	        String Y_date = this.getIntent().getExtras().getString("date");
	        CameraPosition cameraPosition = new CameraPosition.Builder() .target(position).zoom(16).build();    
	        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
	        map.animateCamera(cameraUpdate);
	        try {
				JSONArray jarray = new JSONArray(json);
	            for(int i=0; i<jarray.length(); i++)
	            {
	                JSONObject obj = jarray.getJSONObject(i);
	                String station_name = obj.getString("station_name");
	                position = new LatLng(Double.valueOf(obj.getString("lat")), Double.valueOf(obj.getString("lon")));   
	                double people = Double.valueOf(obj.getString("people"));
	                // Each finite count falls in exactly one band: 100000 and up is magenta, hue
	                // 330; 50000 to under 100000 is red, hue 0; 10000 to under 50000 is blue, hue
	                // 240; below 10000 is green, hue 120. The radius in metres is the square root
	                // of the count, so 250000 gives 500 and 40000 gives 200.
	                if (people >= 100000){
	                    map.addCircle(new CircleOptions() .center(position).radius(Math.sqrt(people)).strokeWidth(1).strokeColor(0x99FF00FF).fillColor(0x40FF00FF));  
	                    // The snippet groups digits with commas, so 123456 becomes 123,456, and
	                    // the title appends the date extra in parentheses.
	                    map.addMarker(new MarkerOptions().position(position) .title(station_name+"("+Y_date+")").snippet(new DecimalFormat("#,###,###").format(people)+" 人次/日").icon(BitmapDescriptorFactory.defaultMarker(330)));  
	                }                                            
	                if (people >= 50000 && people < 100000){
	                    map.addCircle(new CircleOptions() .center(position).radius(Math.sqrt(people)).strokeWidth(1).strokeColor(0x99FF0000).fillColor(0x40FF0000));  
	                    map.addMarker(new MarkerOptions().position(position) .title(station_name+"("+Y_date+")").snippet(new DecimalFormat("#,###,###").format(people)+" 人次/日").icon(BitmapDescriptorFactory.defaultMarker(0)));  
	                }
	                if (people >= 10000 && people < 50000){
	                    map.addCircle(new CircleOptions() .center(position).radius(Math.sqrt(people)).strokeWidth(1).strokeColor(0x990000FF).fillColor(0x400000FF));  
	                    map.addMarker(new MarkerOptions().position(position) .title(station_name+"("+Y_date+")").snippet(new DecimalFormat("#,###,###").format(people)+" 人次/日").icon(BitmapDescriptorFactory.defaultMarker(240)));   
	                }
	                if (people < 10000){
	                    map.addCircle(new CircleOptions() .center(position).radius(Math.sqrt(people)).strokeWidth(1).strokeColor(0x99228B22).fillColor(0x50228B22));  
	                    map.addMarker(new MarkerOptions().position(position) .title(station_name+"("+Y_date+")").snippet(new DecimalFormat("#,###,###").format(people)+" 人次/日").icon(BitmapDescriptorFactory.defaultMarker(120)));   
	                } 
	            }
			} catch (JSONException e) {
				// A malformed list stops at the bad entry; stations drawn before it stay on the
				// map.
				e.printStackTrace();
			}                   
        }else{
        	String viewpoint = this.getIntent().getExtras().getString("viewpoint");
        	locationNameToMarker(viewpoint);                 
        }
        // With tilt and rotate off, the map stays flat and north-up.
        uiSettings = map.getUiSettings();  
        uiSettings.setTiltGesturesEnabled(false); 
        uiSettings.setRotateGesturesEnabled(false);    
    }  
     
    /**
     * Returning null from both methods makes the map draw its default info window with title and
     * snippet.
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {      
        MyInfoWindowAdapter() {  
            getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }
		public View getInfoContents(Marker marker) {
			return null;
		}
		public View getInfoWindow(Marker marker) {
			return null;
		}             
    }  
  
    private class MyMarkerListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {    
		/**
		 * Returning false keeps the map's default click behaviour of centering on the marker and
		 * opening its info window, which the edit dialog depends on.
		 */
		public boolean onMarkerClick(Marker marker) {
			return false;
		}    
		public void onInfoWindowClick(Marker marker) {
			
		}
    }  
  
    /**
     * Returns false, with a toast, while the map has not been obtained.
     */
    private boolean isMapReady() {  
        boolean isReady = true;  
  
        if (map == null) {  
            isReady = false;  
            Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();  
        }  
  
        return isReady;  
    }  
  
    private void locationNameToMarker(String locationName) {  
  
        // Removes every marker and shape already on the map before placing the geocoded one.
        map.clear();  
  
        Geocoder geocoder = new Geocoder(getBaseContext());  
        List<Address> addressList = null;  
  
        try {  
            // Asks for only the best match. An I/O failure leaves the list null and falls through
            // to the not-found toast.
            addressList = geocoder.getFromLocationName(locationName, 1);  
        } catch (IOException e) {  
            Log.e(getClass().getName(), e.toString());  
        }  
  
        if (addressList != null && !addressList.isEmpty()) {  
            Address address = addressList.get(0);  
            LatLng position = new LatLng(address.getLatitude(), address.getLongitude());  
            String snippet = address.getAddressLine(0);  
            // Marker titled with the searched name, with the first address line as its snippet;
            // the camera then zooms to 16 on it.
            map.addMarker(new MarkerOptions().position(position).title(locationName).snippet(snippet));  
            CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(16).build();  
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));  
        } else {  
            Toast.makeText(getBaseContext(), R.string.msg_locationNameNotFound, Toast.LENGTH_SHORT).show();  
        }  
    }  
  
    @Override  
    protected void onResume() {  
        super.onResume();  
        // Retries setup when earlier attempts got no map; once map is set, initMap does nothing.
        initMap();  
    }  
    
    /**
     * Sends one pin as a GET request. Only when the body is exactly the string 1 does it delete
     * the local row at the captured coordinates.
     */
    public class uploadPins extends AsyncTask<String, Void, String>{
		// the uploaded pin, kept because another pin's dialog may open before the server replies
		private final double lat = center_lat, lon = center_lon;
		@Override
		protected String doInBackground(String... ping_info) {
			HttpClient client = new DefaultHttpClient();
			HttpGet req = new HttpGet(ping_info[0]);
			String result = null;
			try {
				HttpResponse resp = client.execute(req);
				result = EntityUtils.toString(resp.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) { 
			// A null result from a failed request also takes the failure branch.
			if("1".equals(result)){
				dbhelper = new DBHelper(GeocoderActivity.this,"ping.sqlite",null,1);
				dbhelper.getWritableDatabase().execSQL("delete from ping where lat="+lat+" and lon="+lon);
				dbhelper.close();
				Toast.makeText(GeocoderActivity.this, "已上傳!", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(GeocoderActivity.this, "上傳失敗!", Toast.LENGTH_SHORT).show();				
			}				
		}
    }
}
