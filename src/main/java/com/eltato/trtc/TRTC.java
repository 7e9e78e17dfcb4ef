/*
 * Shows per-station passenger counts and ranks from a local SQLite database, letting the user
 * browse them by line, as a ranking of all stations, or as one station's yearly history, and open
 * a map or switch views from a long-press menu. At startup the database files are copied into
 * place, then the station and year spinners are filled. A change to either spinner, or a place
 * category picked from the options menu, calls get_stationdata, which rebuilds the list and sets
 * its tag. The long-click listener reads that tag to fill Choose_station and viewpointList, which
 * onCreateContextMenu and onContextItemSelected then use. The update action first downloads a
 * small marker text and compares it with the newest People_Count column name; only if they differ
 * does it download and swap in a new database file, then refill the spinners.
 */
package com.eltato.trtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

/**
 * Much of the view state lives in fields that several callbacks share, so callback order matters:
 * the long-click listener must fill those fields before the context menu is built.
 */
public class TRTC extends Activity {
	private Spinner station_list;
	private Spinner date;
	private ListView list;
	private TextView type_title;
	/**
	 * Opened over the copied trtc_people_count1.sqlite file; it is closed and then reopened when
	 * DownloadFile replaces that file.
	 */
	private DBHelper dbhelper;
	public String packageName;
	public String UUID = null;
	/**
	 * Current display mode: "line" for plain counts, "year_title" for one station's history, or a
	 * category key such as "hotel" that names both a People_Count column and a string resource.
	 */
	private String show_Type;
	/**
	 * Places parsed from the long-pressed row's category text, one context-menu entry each; it is
	 * recreated on every long-click.
	 */
	private ArrayList<String> viewpointList;
	/**
	 * Station name of the last long-pressed row; an empty value makes onCreateContextMenu add
	 * nothing.
	 */
	String Choose_station;
	/**
	 * Spinner label saved before jumping to a station's history, so onBackPressed can return to
	 * it; empty means back exits.
	 */
	String Choose_spinner = "";
	// admob
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list);
		// Both copies run before the DBHelper is made below, so the database file it opens already
		// exists.
		copyDataBaseToPhone();
		copyPingSqliteToPhone();
		packageName = getPackageName();
		UUID = Installation.id(this);
		// Starts in plain count mode; the options menu switches to a category.
		show_Type = "line";
		type_title = (TextView) findViewById(R.id.type_title);
		// Create the adView
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		// Lookup your LinearLayout assuming it's been given
		// the attribute android:id="@+id/mainLayout"
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		// Add the adView to it
		layout.addView(adView);
		// create a basic AdRequest
		AdRequest adRequest = new AdRequest.Builder().build();
		// Start loading the ad
		adView.loadAd(adRequest);

		station_list = (Spinner) findViewById(R.id.station_list);
		date = (Spinner) findViewById(R.id.date);
		list = (ListView) findViewById(R.id.list);
		// Runs before the context menu is built and captures the pressed row's data into
		// Choose_station and viewpointList, reading the views that the list tag says the current
		// row layout has.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v,
					int position, long id) {
				// listline rows come from querylist in plain mode or typelist in category mode,
				// and the two layouts hold the station name in different views.
				if (list.getTag().equals("listline")) {
					if (show_Type.equals("line")) {
						TextView temp = (TextView) v
								.findViewById(R.id.station_list);
						Choose_station = temp.getText().toString();
						viewpointList = new ArrayList<String>();
					} else {

						TextView temp1 = (TextView) v
								.findViewById(R.id.station_listfull);
						Choose_station = temp1.getText().toString();
						TextView temp2 = (TextView) v
								.findViewById(R.id.linefull);
						viewpointList = new ArrayList<String>();
						// 清空重新加入
						if (temp2.getText() != null) {
							// The category column holds several places joined by " , ", so "A , B"
							// becomes the two entries A and B.
							String[] places = temp2.getText().toString()
									.split(" , ");
							for (String place : places) {
								viewpointList.add(place);
							}
						}
					}
				} else if (list.getTag().equals("listfull")) {
					// Full-ranking rows: places are collected only in category mode, because in
					// plain mode linefull shows line names, not places.
					TextView temp1 = (TextView) v
							.findViewById(R.id.station_listfull);
					Choose_station = temp1.getText().toString();
					TextView temp2 = (TextView) v.findViewById(R.id.linefull);
					viewpointList = new ArrayList<String>();
					// 清空重新加入
					if (temp2.getText() != null) {
						if (!show_Type.equals("line")) {
							String[] places = temp2.getText().toString()
									.split(" , ");
							for (String place : places) {
								viewpointList.add(place);
							}
						}
					}
				}
				else {
					// Single-station history rows (tag nolist): only the station name is taken, so
					// no place entries are offered.
					TextView temp1 = (TextView) v
							.findViewById(R.id.station_listfull);
					Choose_station = temp1.getText().toString();
					viewpointList = new ArrayList<String>();
				}
				// Returning false lets the press go on to the context menu registered below.
				return false;
			}
		});
		registerForContextMenu(list); // 註冊長按執行 onCreateContextMenu方法
		// Version 1 with an empty onCreate and onUpgrade means the helper only opens the file
		// copied above.
		dbhelper = new DBHelper(this, "trtc_people_count1.sqlite", null, 1);
		// Setting the spinner adapters leads to onItemSelected, which draws the first list.
		setSpinner();
	}

	/**
	 * Copies the bundled database only when checkDataBase reports it missing, so later runs keep
	 * any downloaded update; a copy failure throws Error and ends the app.
	 */
	private void copyDataBaseToPhone() {
		DataBaseCopy copy = new DataBaseCopy(this);
		boolean dbExist = copy.checkDataBase();
		if (dbExist) {
			Log.i("tag", "The database is exist.");
		} else {
			try {
				copy.copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Same check-then-copy step for the second bundled SQLite file.
	 */
	private void copyPingSqliteToPhone() {
		DataBaseCopy copy = new DataBaseCopy(this);
		boolean dbExist = copy.checkPingSqlite();
		if (dbExist) {
			Log.i("tag", "The database is exist.");
		} else {
			try {
				copy.copypingSqlite();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	// 多種語系顯示
	private String getStringResourceByName(String aString) {
		// Looks up the string resource whose name equals the argument, so show_Type values such as
		// "hotel" double as resource names; an unknown name gives id 0, and getString then throws.
		String packageName = getPackageName();
		int resId = getResources()
				.getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Removes this screen's own entry and the update actions of other screens, leaving only
		// this screen's update.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		menu.removeItem(R.id.trtc_menu);
		menu.removeItem(R.id.update_krtc);
		menu.removeItem(R.id.update_thsr);
		menu.removeItem(R.id.update_tra);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Switching to another system starts that activity and finishes this one.
		case R.id.krtc_menu:
			Intent intent1 = new Intent();
			intent1.setClass(TRTC.this, KRTC.class);
			startActivity(intent1);
			finish();
			break;
		case R.id.tra_menu:
			Intent intent = new Intent();
			intent.setClass(TRTC.this, TRA.class);
			startActivity(intent);
			finish();
			break;
		case R.id.thsr_menu:
			Intent intent2 = new Intent();
			intent2.setClass(TRTC.this, THSR.class);
			startActivity(intent2);
			finish();
			break;
		case R.id.cinema: // 電影院
			// Each category choice sets show_Type and rebuilds the list; the title text comes from
			// the same key used as a string resource name.
			show_Type = "cinema";
			get_stationdata();
			type_title.setText(getStringResourceByName(show_Type));
			break;
		case R.id.hotel: // 旅館
			show_Type = "hotel";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.night_market: // 夜市商圈
			show_Type = "night_market";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.department_store: // 購物商圈
			show_Type = "department_store";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.university: // 大專院校
			show_Type = "university";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.hospital: // 醫院
			show_Type = "hospital";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.viewpoint: // 景點
			show_Type = "viewpoint";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.update_trtc:
			// 先看是否有網路環境
			if (is_internetOK() == 0) {
				Toast.makeText(TRTC.this, "網路未連線，請開啟網路連線!", Toast.LENGTH_SHORT)
						.show();
			}
			// 有網路連線
			else {
				// 9 stays as the fallback if the package lookup fails; it is below the minimum of
				// 10, so that case leads to the update prompt.
				int currentVersionCode=9;
				try {
					PackageManager pm = getPackageManager();
					PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
				    currentVersionCode= packageInfo.versionCode; 
				}
				catch( PackageManager.NameNotFoundException e){
				    e.printStackTrace(); //handle exception
				}
				int minVersionCode = 10;
				// Only builds at or above version code 10 may fetch data: a version code of 12
				// downloads the marker, while 9 shows the store dialog.
				if (currentVersionCode >= minVersionCode) {
			  	  UpdateFile updateFile = new UpdateFile();
				  updateFile.execute("https://files.example/trtc/trtc_update1.txt");					
				}
				else{
					new AlertDialog.Builder(TRTC.this)
						.setTitle("程式更新")
						.setMessage("您尚未更新程式版本，無法進行資料更新。要前往Google Play進行更新嗎？")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.eltato.trtc"));
								startActivity(intent);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(TRTC.this, "您尚未更新程式版本，無法進行資料更新!!", Toast.LENGTH_SHORT).show();
							}
						})
						.show();
				}
			}
			break;
		case R.id.rating:
			// Opens the app's store page.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("https://play.google.com/store/apps/details?id=com.eltato.trtc"));
			TRTC.this.startActivity(goToMarket);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Builds entries from what the long-click listener captured: a history entry ending in 名,
		// a station location entry ending in 置, and one entry per place ending in 位.
		// onContextItemSelected tells them apart by that last character.
		if (!Choose_station.equals("")) {
			// 加入歷年排名選項
			if (!show_Type.equals("year_title")){
				menu.add("【" + Choose_station+ "捷運站】"+"歷年排名");
			}
			// 加入檢視定位資訊選項
			menu.add("【" + Choose_station + "捷運站】" + "位置"); // 錄入所長按的選項的項目名稱
			if (viewpointList.size() > 0) {
				String[] mStringArray = new String[viewpointList.size()];
				String[] myviewpoint = viewpointList.toArray(mStringArray);
				// 從0(含)~list大小-1(含)
				for (int i = 0; i <= viewpointList.size() - 1; i++) {
					// Empty strings left by the split get no entry.
					if (!myviewpoint[i].equals("")) {
						menu.add("【" + myviewpoint[i] + "】" + "定位");
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String last = item.getTitle().toString();
		// Only the final character of the title picks the action, so the entry texts built in
		// onCreateContextMenu must keep these endings.
		last = last.substring(last.length() - 1, last.length()).trim();
		if (last.equals("名")) {
			// Saves the current spinner label for onBackPressed, then selects the spinner row
			// equal to the pressed station; that selection triggers get_stationdata, which shows
			// the station's history.
			Choose_spinner = station_list.getSelectedItem().toString();
			for (int i = 0; i <= station_list.getCount() - 1; i++) {
				if (station_list.getItemAtPosition(i).equals(Choose_station)) {
					station_list.setSelection(i);
					return true;
				}
			}
			return true;
		} else if (last.equals("位")) {
			// 先看是否有網路環境
			if (is_internetOK() == 0) {
				Toast.makeText(TRTC.this, "網路未連線，無法顯示Google Map!",
						Toast.LENGTH_SHORT).show();
			}
			// 有網路連線
			else {
				Intent intent = new Intent(TRTC.this, GeocoderActivity.class);
				// Strips the leading bracket and the three trailing characters 】定位: for "【ABC】定位"
				// (length 7), substring(1, 4) gives ABC.
				intent.putExtra("viewpoint",
						item.getTitle().toString()
								.substring(1, item.getTitle().toString().length() - 3)
								.trim());
				intent.putExtra("station_name", ""); // MRT站名
				startActivity(intent);
			}
		} else {
			// 先看是否有網路環境
			if (is_internetOK() == 0) {
				Toast.makeText(TRTC.this, "網路未連線，無法顯示Google Map!",
						Toast.LENGTH_SHORT).show();
			}
			// 有網路連線
			else {
				Intent intent = new Intent(TRTC.this, GeocoderActivity.class);
				// Gathers each station with a nonzero count for the chosen year, plus its
				// coordinates, into one bracketed text such as
				// [{station_name:A捷運站,lat:1.0,lon:2.0,people:100},], with a comma left before the
				// closing bracket.
				String stationlist = "[";
				SQLiteDatabase db = dbhelper.getReadableDatabase();
				// 查詢各站資料
				Cursor cc = db.rawQuery("select station_name,Y"
						+ date.getSelectedItem().toString() + " from People_Count",
						null);
				cc.moveToFirst();
				// Assumes People_Count has at least one row. Stations with a count of 0 in the
				// chosen year are left out of both the list and the map, except the chosen station,
				// which the map opens on.
				do {
					// The year spinner holds labels with the Y stripped, so Y is added back to
					// name the count column.
					int people = cc.getInt(cc.getColumnIndex("Y" + date.getSelectedItem()));
					if (people > 0 || cc.getString(cc.getColumnIndex("station_name")).equals(Choose_station)) {
						// Coordinates come from Station_List; moveToFirst assumes a matching row
						// exists, and a station with two rows uses the first.
						Cursor cc1 = db.rawQuery(
								"select station_name,lat,lon from Station_List where station_name=?",
								new String[] { cc.getString(cc.getColumnIndex("station_name")) });
						cc1.moveToFirst();
						// 存放Stations資料
						stationlist +=  "{station_name:" + cc1.getString(cc1.getColumnIndex("station_name"))+"捷運站"
								+ ",lat:" + cc1.getFloat( cc1.getColumnIndex("lat"))
								+ ",lon:" + cc1.getFloat(cc1.getColumnIndex("lon"))
								+ ",people:" + cc.getInt(cc.getColumnIndex("Y" + date.getSelectedItem().toString()))
								+ "},";
						// 抓取使用者選擇站點
						if (cc.getString(cc.getColumnIndex("station_name")).equals(Choose_station)) {
							// The chosen station's year and coordinates are passed as separate
							// extras, besides its entry in the list.
							intent.putExtra("date", date.getSelectedItem().toString());
							intent.putExtra("station_name", Choose_station);
							intent.putExtra("lat", cc1.getString(cc1.getColumnIndex("lat")));
							intent.putExtra("lon", cc1.getString(cc1.getColumnIndex("lon")));
						}
						cc1.close();
					}
				} while (cc.moveToNext());
				cc.close();
				stationlist += "]";
				intent.putExtra("list", stationlist);
				startActivity(intent);
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		// The ad view follows the activity's pause, resume and destroy calls.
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
		// Destroy the AdView.
		adView.destroy();
		super.onDestroy();
	}

	public void onBackPressed() {
		// With no saved spinner label, back ends the process outright; otherwise it returns the
		// station spinner to the label saved before a history jump and clears that label, so a
		// second back exits.
		if (Choose_spinner.equals("")) {
			super.onDestroy();
			System.exit(0);
		}
		if (!Choose_spinner.equals("")) {
			for (int i = 0; i <= station_list.getCount() - 1; i++) {
				if (station_list.getItemAtPosition(i).equals(Choose_spinner)) {
					station_list.setSelection(i);
					Choose_spinner = "";
					return;
				}
			}
			return;
		}
	}

	/**
	 * Called at startup and again after a database download; it rebuilds both spinners from the
	 * current file, so new year columns appear.
	 */
	private void setSpinner() {
		// Any station change redraws the list.
		station_list.setAdapter(new CustomSpinnerAdapter(TRTC.this)); // 站名
		station_list
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long index) {
						get_stationdata();
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		// 日期
		ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(TRTC.this, R.layout.myspinner);

		Cursor ti = dbhelper.getReadableDatabase().rawQuery(
				"PRAGMA table_info('People_Count')", null);
		// moveToFirst only confirms there are rows before jumping to the last.
		if (ti.moveToFirst()) {
			ti.moveToLast();
			do {
				if (ti.getString(1).subSequence(0, 1).equals("Y")
						&& !ti.getString(1)
								.substring(ti.getString(1).length() - 1)
								.equals("o")) {
					adapter1.add(ti.getString(1).substring(1));
				}
			} while (ti.moveToPrevious());
		}
		ti.close();
		adapter1.setDropDownViewResource(R.layout.press_spinner); // 下拉選單的格式
		date.setAdapter(adapter1);
		// A year change redraws the list with the new column.
		date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long index) {
				get_stationdata();
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	// 自訂Spinner
	private class CustomSpinnerAdapter extends BaseAdapter {
		Context context;
		/**
		 * Rows come from Station_List in _id order, with column 3 the shown name and column 1 the
		 * line_type code; the cursor stays open for the adapter's life.
		 */
		Cursor c;
		int spinner_count;

		public CustomSpinnerAdapter(Context context) {
			this.context = context;
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			c = db.rawQuery("select * from Station_List order by _id", null);
			spinner_count = c.getCount();
		}

		// 下拉式選單個數
		public int getCount() {
			return spinner_count;
		}

		/**
		 * Returns the station name, which the getItemAtPosition comparisons in this activity rely
		 * on.
		 */
		public Object getItem(int position) {
			c.moveToPosition(position);
			return c.getString(3);
		}

		public long getItemId(int position) {
			return position;
		}

		//每一站資料
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView station_name = (TextView) View.inflate(context,
					R.layout.myspinner, null);
			// 站名
			c.moveToPosition(position);
			station_name.setText(c.getString(3));
			// 各站顏色設定
			Cursor c1 = dbhelper.getReadableDatabase().rawQuery("select * from Station_List where _id="+String.valueOf(position + 1),null);
			c1.moveToFirst();
			String line_name = getLineName(c1.getInt(1));
			c1.close();
			// Each line name picks a background; the last one keeps the default text colour.
			if (line_name.equals("台北捷運全線")) {
				station_name.setBackgroundColor(getResources().getColor(R.color.darkblue));
				station_name.setTextColor(getResources().getColor(R.color.white));
			}
			if (line_name.equals("淡水信義線")) {
				station_name.setBackgroundColor(getResources().getColor(R.color.red));
				station_name.setTextColor(getResources().getColor(R.color.white));
			}
			if (line_name.equals("板南線")) {
				station_name.setBackgroundColor(getResources().getColor(R.color.blue));
				station_name.setTextColor(getResources().getColor(R.color.white));
			}
			if (line_name.equals("文湖線")) {
				station_name.setBackgroundColor(getResources().getColor(R.color.darkgoldenrod));
				station_name.setTextColor(getResources().getColor(R.color.white));
			}
			if (line_name.equals("松山新店線")) {
				station_name.setBackgroundColor(getResources().getColor(R.color.green));
				station_name.setTextColor(getResources().getColor(R.color.white));
			}
			if (line_name.equals("中和新蘆線")) {
				station_name.setBackgroundColor(getResources().getColor(R.color.orange));
			}
			return station_name;
		}

		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// The dropdown shows the same coloured views.
			return getView(position, convertView, parent);
		}
	}

	/**
	 * Rebuilds the list for the selected station and year in one of three modes chosen from the
	 * station spinner item, and tags the list so the long-click listener knows the row layout.
	 */
	private void get_stationdata() {
		List<HashMap<String, String>> bag = new ArrayList<HashMap<String, String>>(); // 建立ArrayList物件bag
		// The list's adapter is replaced below; a ranking adapter closes its cursor first.
		if (list.getAdapter() instanceof ColorAdapter) ((ColorAdapter) list.getAdapter()).c.close();
		if (list.getAdapter() instanceof ShowTypeAdapter) ((ShowTypeAdapter) list.getAdapter()).c.close();
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// The spinner position + 1 is taken as the _id of the selected Station_List row; its
		// column 1 is the line_type and column 3 the name.
		Cursor c = db.rawQuery("select * from Station_List where _id="+String.valueOf(this.station_list.getSelectedItemPosition() + 1),null);
		c.moveToFirst();
		// The year spinner is enabled here and disabled only in the history branch, which ignores
		// the year.
		date.setEnabled(true);
		// 顯示完整路線的資料
		if (this.station_list.getSelectedItem().toString().subSequence(0, 1).equals("=")) {
			if (show_Type.equals("year_title")) {
				show_Type = "line";
			}
			// 同一條顯示線路號碼排序
			Cursor c1 = db.rawQuery("select * from Station_List where line_type="+ c.getInt(1) + " and station_no>0 order by station_no",null);
			c1.moveToFirst();
			do {
				String whereClause = " station_name=?";// 查詢條件
				Cursor cc = db.rawQuery("select * from People_Count where "
						+ whereClause, new String[] { c1.getString(3) });
				cc.moveToFirst();
				do {
					String people_count = cc.getString(cc.getColumnIndex("Y"
							+ date.getSelectedItem().toString()));
					// Stations with a count of "0" for the chosen year are left out.
					if (!people_count.equals("0")) {
						HashMap<String, String> map = new HashMap<String, String>(); // 建立new
																						// HashMap()物件map，使用map.put()方法把資料加入
						String rank = cc.getString(cc.getColumnIndex("Y"
								+ date.getSelectedItem().toString() + "_No"));

						map.put("rank", rank);
						String station_list = cc.getString(cc.getColumnIndex("station_name"));

						map.put("station_list", station_list);
						String station_eng = cc.getString(cc.getColumnIndex("station_name_eng"));
						map.put("station_name_eng", station_eng);
						// In category mode, the column named by show_Type supplies the places
						// text.
						if (!show_Type.equals("line")) {
							String line = cc.getString(cc
									.getColumnIndex(show_Type));
							map.put("show_type", line);
						}
						// Counts are grouped with commas, so 1234567 becomes 1,234,567.
						String people = new DecimalFormat("#,###,###")
								.format(Integer.valueOf(cc.getString(cc.getColumnIndex("Y"
										+ date.getSelectedItem().toString()))));
						map.put("people", people);
						bag.add(map); // 將map加入bag中
					}
				} while (cc.moveToNext());
				cc.close();
			} while (c1.moveToNext());
			c1.close();

			// Plain mode uses querylist and clears the title; category mode uses typelist and
			// colours the places text by the line in the spinner label.
			if (show_Type.equals("line")) {
				String[] from = { "rank", "station_list", "station_name_eng","people" };
				SimpleAdapter adapter = new SimpleAdapter(this, bag,
						R.layout.querylist, from, new int[] { R.id.rank,
								R.id.station_list, R.id.station_eng,
								R.id.people });
				list.setAdapter(adapter);
				list.setTag("listline");
				type_title.setText("");
			} else {
				String[] from = { "rank", "station_list", "station_name_eng",
						"show_type", "people" };
				@SuppressWarnings({ "rawtypes", "unchecked" })
				SimpleAdapter adapter = new SimpleAdapter(this, bag,
						R.layout.typelist, from, new int[] { R.id.rankfull,
								R.id.station_listfull, R.id.rank_title,
								R.id.linefull, R.id.peoplefull }) {
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = super.getView(position, convertView,
								parent);
						TextView tt = (TextView) view
								.findViewById(R.id.linefull);

						// Characters 2 and 3 of the spinner label choose the colour; a label
						// matching none of these keeps the default.
						if (station_list.getSelectedItem().toString()
								.subSequence(2, 4).equals("淡水")) {
							tt.setTextColor(getResources().getColor(R.color.red));
						}
						if (station_list.getSelectedItem().toString()
								.subSequence(2, 4).equals("板南")) {
							tt.setTextColor(getResources().getColor(R.color.blue));
						}
						if (station_list.getSelectedItem().toString()
								.subSequence(2, 4).equals("文湖")) {
							tt.setTextColor(getResources().getColor(R.color.darkgoldenrod));
						}
						if (station_list.getSelectedItem().toString()
								.subSequence(2, 4).equals("松山")) {
							tt.setTextColor(getResources().getColor(R.color.green));
						}
						if (station_list.getSelectedItem().toString()
								.subSequence(2, 4).equals("中和")) {
							tt.setTextColor(getResources().getColor(R.color.orange));
						}
						return view;
					}
				};
				list.setAdapter(adapter);
				// Both layouts share the listline tag; the long-click listener tells them apart by
				// show_Type.
				list.setTag("listline");
			}
		}
		// 顯示年度排行榜
		else if (c.getString(3).equals("台北捷運全線")) {
			// The all-lines row ranks every station for the year, through adapters that keep their
			// cursor open until get_stationdata runs again.
			get_fullline();
			list.setTag("listfull");
		}

		// 顯示歷年排名(單站)
		else {
			// A single station's history spans every year, so the year spinner is turned off.
			date.setEnabled(false);
			show_Type = "year_title";
			type_title.setText(getStringResourceByName(show_Type));
			String whereClause = " station_name=?";// 查詢條件
			Cursor cc = db.rawQuery(
					"select * from People_Count where " + whereClause,
					new String[] { c.getString(3) });
			cc.moveToFirst();
			do {
				// From column 10 on, People_Count is read as count/rank pairs, each rank just
				// after its count. i starts at the last pair's count and steps back two, so newer
				// columns come first: with 14 columns, i takes 12 and then 10. A pair with a null
				// rank is skipped.
				int i = cc.getColumnCount() - 2;
				while (i >= 10) {

					if (cc.getString(i + 1) != null) {
						HashMap<String, String> map = new HashMap<String, String>(); // 建立new
																						// HashMap()物件map，使用map.put()方法把資料加入
						String rank = cc.getString(i + 1);
						map.put("rank", rank);
						String station_list = c.getString(3);
						map.put("station_list", station_list);
						String station_name_eng = cc.getString(2);
						map.put("station_name_eng", station_name_eng);
						// The count column's name minus the Y gives the year label.
						String linefull = cc.getColumnName(i).substring(1);
						map.put("linefull", linefull);
						String people = new DecimalFormat("#,###,###")
								.format(Integer.valueOf(cc.getString(i)));
						map.put("people", people);
						bag.add(map); // 將map加入bag中
					}
					i = i - 2;
				}
			} while (cc.moveToNext());
			String[] from = { "rank", "station_list", "station_name_eng",
					"linefull", "people" };
			SimpleAdapter adapter = new SimpleAdapter(this, bag,
					R.layout.fulllist, from, new int[] { R.id.rankfull,
							R.id.station_listfull, R.id.rank_title,
							R.id.linefull, R.id.peoplefull });
			list.setAdapter(adapter);
			// nolist marks the history layout for the long-click listener.
			list.setTag("nolist");
			Choose_station = "";
			cc.close();
		}
		c.close();
	}

	/**
	 * Full ranking in plain mode: each station with a nonzero count for the year, ordered by its
	 * rank column, with one or two line badges per row.
	 */
	private class ColorAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		/**
		 * Left open while the adapter is shown; get_stationdata closes it before swapping
		 * adapters.
		 */
		Cursor c;
		private int list_count;

		public ColorAdapter(Context context) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The query text is built from the year label, so the columns Y<label> and Y<label>_No
			// must exist.
			c = dbhelper.getReadableDatabase().rawQuery(
					"select * from People_Count where Y"
							+ date.getSelectedItem().toString()
							+ "<>0 order by Y"
							+ date.getSelectedItem().toString() + "_No", null);
			list_count = c.getCount();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			View v = layoutInflater.inflate(R.layout.fulllist, null);
			TextView tv1 = (TextView) v.findViewById(R.id.rankfull);
			TextView tv2 = (TextView) v.findViewById(R.id.station_listfull);
			TextView tv3 = (TextView) v.findViewById(R.id.rank_title);
			TextView tv4 = (TextView) v.findViewById(R.id.linefull);
			TextView tv5 = (TextView) v.findViewById(R.id.linefull1);
			TextView tv6 = (TextView) v.findViewById(R.id.peoplefull);
			c.moveToPosition(position);
			String rank = c.getString(c.getColumnIndex("Y"
					+ date.getSelectedItem().toString() + "_No"));
			tv1.setText(rank);
			String station_list = c.getString(c.getColumnIndex("station_name"));
			tv2.setText(station_list);
			String eng = c.getString(c.getColumnIndex("station_name_eng"));
			tv3.setText(eng);
			String people = new DecimalFormat("#,###,###")
					.format(Integer.valueOf(c.getString(c.getColumnIndex("Y"
							+ date.getSelectedItem().toString()))));
			tv6.setText(people);

			Cursor c1 = dbhelper.getReadableDatabase().rawQuery(
					"select * from Station_List where station_name=?",
					new String[] { c.getString(c.getColumnIndex("station_name")) });
			c1.moveToFirst();
			String line = "";
			String line1 = "";
			// A station with one Station_List row gets one line; otherwise the first two rows give
			// two smaller badges, and the second view is made visible.
			if (c1.getCount()==1){
				line = getLineName(c1.getInt(1));
				tv4.setText(line);
			}
			else{
				line = getLineName(c1.getInt(1));
				tv4.setText(line);
				tv4.setTextSize(15);
				c1.moveToNext();
				line1 = getLineName(c1.getInt(1));
				tv5.setText(line1);
				tv5.setTextSize(15);
				tv5.setVisibility(View.VISIBLE);				
			}
			c1.close();

			// Badge colours follow the line name; an unmatched name keeps the layout's look.
			if (line.equals("淡水信義線")) {
				tv4.setTextColor(getResources().getColor(R.color.white));
				tv4.setBackgroundColor(getResources().getColor(R.color.red));
			}
			if (line.equals("板南線")) {
				tv4.setTextColor(getResources().getColor(R.color.white));
				tv4.setBackgroundColor(getResources().getColor(R.color.blue));
			}
			if (line.equals("文湖線")) {
				tv4.setTextColor(getResources().getColor(R.color.white));
				tv4.setBackgroundColor(getResources().getColor(
						R.color.darkgoldenrod));
			}
			if (line.equals("松山新店線")) {
				tv4.setTextColor(getResources().getColor(R.color.white));
				tv4.setBackgroundColor(getResources().getColor(R.color.green));
			}
			if (line.equals("中和新蘆線")) {
				tv4.setBackgroundColor(getResources().getColor(R.color.orange));
			}
			if (line1.equals("淡水信義線")) {
				tv5.setTextColor(getResources().getColor(R.color.white));
				tv5.setBackgroundColor(getResources().getColor(R.color.red));
			}
			if (line1.equals("板南線")) {
				tv5.setTextColor(getResources().getColor(R.color.white));
				tv5.setBackgroundColor(getResources().getColor(R.color.blue));
			}
			if (line1.equals("文湖線")) {
				tv5.setTextColor(getResources().getColor(R.color.white));
				tv5.setBackgroundColor(getResources().getColor(R.color.darkgoldenrod));
			}
			if (line1.equals("松山新店線")) {
				tv5.setTextColor(getResources().getColor(R.color.white));
				tv5.setBackgroundColor(getResources().getColor(R.color.green));
			}
			if (line1.equals("中和新蘆線")) {
				tv5.setBackgroundColor(getResources().getColor(R.color.orange));
			}
			return v;
		}

		public int getCount() {
			return list_count;
		}
	}

	/**
	 * Full ranking in category mode: same rows and order as ColorAdapter, but the fourth view
	 * shows the station's places from the show_Type column, coloured by the station's first line.
	 */
	private class ShowTypeAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		Cursor c;
		private int list_count;

		public ShowTypeAdapter(Context context) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			c = dbhelper.getReadableDatabase().rawQuery(
					"select * from People_Count where Y"
							+ date.getSelectedItem().toString()
							+ "<>0 order by Y"
							+ date.getSelectedItem().toString() + "_No", null);
			list_count = c.getCount();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = layoutInflater.inflate(R.layout.typelist, null);
			TextView tv1 = (TextView) v.findViewById(R.id.rankfull);
			TextView tv2 = (TextView) v.findViewById(R.id.station_listfull);
			TextView tv3 = (TextView) v.findViewById(R.id.rank_title);
			TextView tv4 = (TextView) v.findViewById(R.id.linefull);
			TextView tv5 = (TextView) v.findViewById(R.id.peoplefull);
			c.moveToPosition(position);
			String rank = c.getString(c.getColumnIndex("Y"
					+ date.getSelectedItem().toString() + "_No"));
			tv1.setText(rank);
			String station_list = c.getString(c.getColumnIndex("station_name"));
			tv2.setText(station_list);
			String eng = c.getString(c.getColumnIndex("station_name_eng"));
			tv3.setText(eng);
			String people = new DecimalFormat("#,###,###")
					.format(Integer.valueOf(c.getString(c.getColumnIndex("Y"
							+ date.getSelectedItem().toString()))));
			tv5.setText(people);
			String line = c.getString(c.getColumnIndex(show_Type));
			tv4.setText(line);

			Cursor c1 = dbhelper.getReadableDatabase().rawQuery(
					"select * from Station_List where station_name=?",
					new String[] { c.getString(c.getColumnIndex("station_name")) });
			c1.moveToFirst();
			String line1 = getLineName(c1.getInt(1));
			c1.close();
			// A station with no value in the category column keeps the default colour.
			if (line != null) {
				if (line1.equals("淡水信義線")) {
					tv4.setTextColor(getResources().getColor(R.color.red));
				}
				if (line1.equals("板南線")) {
					tv4.setTextColor(getResources().getColor(R.color.blue));
				}
				if (line1.equals("文湖線")) {
					tv4.setTextColor(getResources().getColor(R.color.darkgoldenrod));
				}
				if (line1.equals("松山新店線")) {
					tv4.setTextColor(getResources().getColor(R.color.green));
				}
				if (line1.equals("中和新蘆線")) {
					tv4.setTextColor(getResources().getColor(R.color.orange));
				}
			}
			return v;
		}

		public int getCount() {
			return list_count;
		}
	}

	// 取得捷運完整路線資訊
	private void get_fullline() {
		// Leaving history mode falls back to plain counts, and the adapter then matches the mode.
		if (show_Type.equals("year_title")) {
			show_Type = "line";
		}
		if (show_Type.equals("line")) {
			list.setAdapter(new ColorAdapter(TRTC.this));
		} else {
			list.setAdapter(new ShowTypeAdapter(TRTC.this));
		}		
	}

	/**
	 * Maps the Station_List line_type code to its line name; codes outside 0 to 5 give null.
	 */
	public String getLineName(int line_type) {
		String Line_Name = null;
		switch (line_type) {
		case 0:
			Line_Name = "台北捷運全線";
			break;
		case 1:
			Line_Name = "文湖線";
			break;
		case 2:
			Line_Name = "淡水信義線";
			break;
		case 3:
			Line_Name = "松山新店線";
			break;
		case 4:
			Line_Name = "中和新蘆線";
			break;
		case 5:
			Line_Name = "板南線";
			break;
		}
		return Line_Name;
	}

	// 檢查是否有網路
	public Integer is_internetOK() {
		// Returns 1 only when an active network reports itself connected, else 0; callers test for
		// 0.
		int connected = 0;
		ConnectivityManager connectivity = (ConnectivityManager) TRTC.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			if (info.isConnected()) {
				connected = 1;
			}
		}
		return connected;
	}

	/**
	 * First update step: fetches a short marker text into the app's files folder, then
	 * onPostExecute decides whether a database download is needed.
	 */
	private class UpdateFile extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				connection.getContentLength();
				// The files folder under dataDir, where openFileInput in readFromFile looks for
				// trtc_update1.txt.
				String DIR_NAME = "/files/";
				String FILE_PATH = getApplicationInfo().dataDir + DIR_NAME
						+ "trtc_update1.txt";
				File file = new File(getApplicationInfo().dataDir + DIR_NAME);

				if (!file.exists()) /* check if the directory exists or not. */
					file.mkdir(); /* if not then create it */

				// 開啟原始的檔案
				try (InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(FILE_PATH)) {
					byte data[] = new byte[1024];
					int count;
					// Copies in 1 KB chunks until read returns -1.
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
					output.flush();
				}
				// Any exception skips this return and yields null, which onPostExecute reports as
				// a failed update.
				return FILE_PATH;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate dialog stays up while the marker downloads.
			progressDialog = ProgressDialog.show(TRTC.this, "檢查中",
					"請稍候...", true);
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A failed download leaves no fresh marker to compare with.
			if (result == null) {
				Toast.makeText(TRTC.this, "資料更新失敗!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The last table_info row names the newest People_Count column.
			Cursor ti = dbhelper.getReadableDatabase().rawQuery(
					"PRAGMA table_info('People_Count')", null);
			ti.moveToLast();
			String Last_item = ti.getString(1);
			ti.close();
			String update_txt = readFromFile();
			// The newest People_Count column name is compared with the text of the downloaded
			// file. Equal means no new data.
			if (Last_item.equals(update_txt)) {
				Toast.makeText(TRTC.this, "無新資料可更新!", Toast.LENGTH_SHORT).show();
			} else {
				DownloadFile downloadFile = new DownloadFile();
				downloadFile.execute("trtc_people_count1.sqlite");
			}
		}
	}

	// 檢查是否有新資料要更新
	private String readFromFile() {
		// Returns the marker file's lines joined with no separators, or an empty text if the file
		// is missing or unreadable; an empty text differs from any non-empty column name and so
		// leads to a download.
		String ret = "";
		try {
			InputStream inputStream = openFileInput("trtc_update1.txt");
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("TAG", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("TAG", "Can not read file: " + e.toString());
		}
		return ret;
	}

	/**
	 * Second update step: downloads the named database file to a .tmp file beside the live one,
	 * reports percent progress, then swaps it in.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(String... sFile) {
			try {
				URL url = new URL(
						"https://files.example/trtc/"
								+ sFile[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// 檔案大小，用來計算下載進度；伺服器未提供時用預估值
				long fileLength = connection.getContentLength() > 0 ? connection.getContentLength() : 98304L;
				String DIR_NAME = "/databases/";
				String DATABASE_PATH = getApplicationInfo().dataDir + DIR_NAME
						+ sFile[0];
				File file = new File(getApplicationInfo().dataDir + DIR_NAME);

				if (!file.exists()) /* check if the directory exists or not. */
					file.mkdir(); /* if not then create it */

				// 開啟原始的檔案. It is written beside the database, which onPostExecute replaces
				// only with a complete download.
				try (InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(DATABASE_PATH + ".tmp")) {
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
					output.flush();
				}
				// The live path is returned, and onPostExecute adds .tmp to find the new file.
				return DATABASE_PATH;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A horizontal bar from 0 to 100, fed by onProgressUpdate.
			mProgressDialog = new ProgressDialog(TRTC.this);
			mProgressDialog.setMessage("下載中...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			if (result == null) {
				Toast.makeText(TRTC.this, "資料更新失敗!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The helper's connection is closed before the new file replaces the one it reads.
			dbhelper.close();
			new File(result + ".tmp").renameTo(new File(result));
			// setSpinner reopens the file through the helper and refills both spinners, so any new
			// year columns are listed.
			setSpinner();
			Toast.makeText(TRTC.this, "台北捷運資料已更新", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the copied database file by name; onCreate and onUpgrade are empty because the file
	 * arrives already built, so nothing here creates or alters tables.
	 */
	public class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public void onCreate(SQLiteDatabase db) {
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
	}
}
