/*
 * Shows station ridership rankings for a two-line metro network from a local SQLite file. The user
 * picks a line, the whole network or a single station's yearly history through two spinners.
 * onCreate puts the database files in place, then setSpinner fills the station spinner and the
 * year spinner from the table's columns. Every selection change, and every category chosen from
 * the options menu, ends in get_stationdata, which replaces the list's adapter and tag. The fields
 * show_Type, Choose_station, viewpointList and Choose_spinner carry state from the long-click
 * listener to the context menu it opens and on to the back button. An update check downloads a
 * small text file and compares it with the last column name of K_People_Count; only a mismatch
 * downloads a replacement database.
 */
package com.eltato.trtc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class KRTC extends Activity {
	public String packageName;
	public String UUID = null;
	private AdView adView;
	private Spinner station_list, date;
	/**
	 * Selects what the list shows: "line" for plain rankings, a category column name such as
	 * "hotel" whose text appears beside each station, or "year_title" while one station's history
	 * is listed. Its values double as string resource names for the title.
	 */
	private String show_Type;
	private TextView type_title;
	private ListView list;
	private DBHelper dbhelper;
	/**
	 * Station name recorded by the long-click listener for the context menu; get_stationdata
	 * clears it to "" after building a single-station history.
	 */
	String Choose_station;
	/**
	 * Spinner text saved before the context menu jumps to a station's history, so back can return
	 * to it; while it is empty, back leaves the app.
	 */
	String Choose_spinner = "";
	/**
	 * Place names split from the long-pressed row's category text; each becomes a map entry in the
	 * context menu.
	 */
	private ArrayList<String> viewpointList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_list);
		// The database files are put in place before DBHelper is created below, so the helper
		// opens the copied file instead of creating an empty database.
		copyKDataBaseToPhone();
		copyPingSqliteToPhone();
		packageName = getPackageName();
		UUID = Installation.id(this);
		show_Type = "line";
		type_title = (TextView) findViewById(R.id.type_title);
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		station_list = (Spinner) findViewById(R.id.station_list);
		date = (Spinner) findViewById(R.id.date);
		list = (ListView) findViewById(R.id.list);
		// Runs before the context menu opens and records which station and which places that menu
		// should offer. The list tag set by get_stationdata tells which row layout is showing.
		list.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// listline rows use the querylist layout when show_Type is line and typelist
				// otherwise, so the station name sits in a different view in each.
				if (list.getTag().equals("listline")) {
					if (show_Type.equals("line")) {
						TextView textView = (TextView) view
								.findViewById(R.id.station_list);
						Choose_station = textView.getText().toString();
						viewpointList = new ArrayList<String>();
					} else {
						TextView textView1 = (TextView) view
								.findViewById(R.id.station_listfull);
						Choose_station = textView1.getText().toString();
						TextView textView2 = (TextView) view
								.findViewById(R.id.linefull);
						viewpointList = new ArrayList<String>();
						if (textView2.getText() != null) {
							// The category text holds several places separated by " , "; "A , B"
							// yields the two entries A and B.
							String[] places = textView2.getText().toString()
									.split(" , ");
							for (String place : places) {
								viewpointList.add(place);
							}
						}
					}
				} else {
					// Whole-network rows carry station_listfull in both adapters. Places are split
					// only when a category is shown, because in ColorAdapter rows the linefull
					// view holds a line name.
					if (list.getTag().equals("listfull")) {
						TextView textView1 = (TextView) view
								.findViewById(R.id.station_listfull);
						Choose_station = textView1.getText().toString();
						TextView textView2 = (TextView) view
								.findViewById(R.id.linefull);
						viewpointList = new ArrayList<String>();
						if (textView2.getText() != null) {
							if (!show_Type.equals("line")) {
								String[] places = textView2.getText()
										.toString().split(" , ");
								for (String place : places) {
									viewpointList.add(place);
								}
							}
						}

					} else {
						// The remaining tag is nolist, the single-station history, which offers no
						// places.
						TextView textView1 = (TextView) view
								.findViewById(R.id.station_listfull);
						Choose_station = textView1.getText().toString();
						viewpointList = new ArrayList<String>();
					}
				}
				// Returning false leaves the long press unconsumed, so the registered context menu
				// opens with the state just set.
				return false;
			}
		});
		// 註冊ListView的context menu
		registerForContextMenu(list);
		dbhelper = new DBHelper(this, "krtc_people_count1.sqlite", null, 1);
		setSpinner();
	}

	/**
	 * Copies the main database only when DataBaseCopy reports it absent. A failed copy becomes an
	 * Error that nothing here catches, so startup stops.
	 */
	private void copyKDataBaseToPhone() {
		DataBaseCopy db_for_copy = new DataBaseCopy(this);
		boolean is_kdb_exist = db_for_copy.checkKDataBase();
		if (is_kdb_exist) {
			Log.i("tag", "The database is exist.");
		} else {
			try {
				db_for_copy.copyKDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}

		}
	}

	/**
	 * Same check-then-copy step for the second bundled file, with the same Error on failure.
	 */
	private void copyPingSqliteToPhone() {
		DataBaseCopy db_for_copy = new DataBaseCopy(this);
		boolean is_pingdb_exist = db_for_copy.checkPingSqlite();
		if (is_pingdb_exist) {
			Log.i("tag", "The database is exist.");
		} else {
			try {
				db_for_copy.copypingSqlite();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Resolves a string resource from its name, so a show_Type value such as "hotel" picks its own
	 * title. A name with no matching resource gives id 0, and getString then throws.
	 */
	private String getStringResourceByName(String aString) {
		String packageName = getPackageName();
		int resId = getResources().getIdentifier(aString, "string", packageName);
		return getString(resId);
	}

	/**
	 * Inflates the shared menu and removes this screen's own entry and the other systems' update
	 * entries, leaving update_krtc.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MenuInflater，用來將menu xml 檔初始化
		MenuInflater menu_inflater = getMenuInflater();
		menu_inflater.inflate(R.menu.activity_main, menu);
		// 移除按鈕
		menu.removeItem(R.id.krtc_menu);
		menu.removeItem(R.id.update_trtc);
		menu.removeItem(R.id.update_thsr);
		menu.removeItem(R.id.update_tra);
		return true;
	}

	/**
	 * Navigation items start another activity and finish this one. Category items set show_Type
	 * and its title, then redraw the list through get_stationdata. update_krtc starts the check
	 * only when is_internetOK reports a connection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret_val = true;
		switch (item.getItemId()) {
		case R.id.trtc_menu:
			Intent i = new Intent(this, TRTC.class);
			startActivity(i);
			finish();
			break;
		case R.id.thsr_menu:
			i = new Intent(this, THSR.class);
			startActivity(i);
			finish();
			break;
		case R.id.tra_menu:
			i = new Intent(this, TRA.class);
			startActivity(i);
			finish();
			break;
		case R.id.cinema:
			show_Type = "cinema";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.hotel:
			show_Type = "hotel";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.night_market:
			show_Type = "night_market";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.department_store:
			show_Type = "department_store";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.university:
			show_Type = "university";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.hospital:
			show_Type = "hospital";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.viewpoint:
			show_Type = "viewpoint";
			type_title.setText(getStringResourceByName(show_Type));
			get_stationdata();
			break;
		case R.id.update_krtc:
			if (is_internetOK() == 0) {
				Toast.makeText(this, "網路未連線，請開啟網路連線!", Toast.LENGTH_SHORT)
						.show();
				break;
			} else {
				// UpdateFile fetches the version text; its onPostExecute decides whether
				// DownloadFile runs.
				UpdateFile uf = new UpdateFile();
				uf.execute("https://files.example/krtc/krtc_update1.txt");
				break;
			}
		case R.id.rating:
			Uri uri = Uri
					.parse("https://play.google.com/store/apps/details?id=com.eltato.trtc");
			Intent rateus = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(rateus);
			break;
		default:
			ret_val = super.onOptionsItemSelected(item);
			break;
		}
		return ret_val;
	}

	/**
	 * Items are built from the state the long-click listener left. Their titles end in different
	 * characters, which onContextItemSelected uses to tell them apart: the ranking item ends in 名,
	 * the station location item in 置, and each place item in 位.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if (!Choose_station.equals("")) {
			// The ranking entry is left out while a history is already shown.
			if (!show_Type.equals("year_title")) {
				menu.add("【" + Choose_station + "捷運站】歷年排名");
			}
			menu.add("【" + Choose_station + "捷運站】位置");
			if (viewpointList.size() > 0) {
				String[] mStringArray = new String[viewpointList.size()];
				String[] viewpointArray = viewpointList.toArray(mStringArray);
				for (int i = 0; i <= viewpointList.size() - 1; i++) {
					// Empty strings from the split, such as from blank category text, produce no
					// item.
					if (!viewpointArray[i].equals("")) {
						menu.add("【" + viewpointArray[i] + "】定位");
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on the last character of the clicked title, as built in onCreateContextMenu.
		String Check_Item = item.getTitle().toString();
		Check_Item = Check_Item
				.substring(Check_Item.length() - 1, Check_Item.length())
				.trim();
		if (Check_Item.equals("名")) {
			// Ranking item: the current spinner text is saved for onBackPressed, then the chosen
			// station is selected. setSelection fires the station spinner's listener, which calls
			// get_stationdata and shows that station's history.
			Choose_spinner = station_list.getSelectedItem().toString();
			for (int i = 0; i <= (station_list.getCount() - 1); i++) {
				if (station_list.getItemAtPosition(i).equals(Choose_station)) {
					station_list.setSelection(i);
					break;
				}
			}
		} else if (Check_Item.equals("位")) {
			// Place item: the name is cut from between the brackets. For "【A】定位" (length 5),
			// substring(1, 2) gives "A". station_name is sent empty.
			if (is_internetOK() == 0) {
				Toast.makeText(this, "網路未連線，無法顯示Google Map!",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent i = new Intent(this, GeocoderActivity.class);
				i.putExtra(
						"viewpoint",
						item.getTitle().toString()
								.substring(1, item.getTitle().toString().length() - 3)
								.trim());
				i.putExtra("station_name", "");
				startActivity(i);
			}
		} else {
			// Station location item: the map receives every station with riders in the selected
			// year, each with coordinates from K_Station_List, plus the chosen station's own date
			// and position.
			if (is_internetOK() == 0) {
				Toast.makeText(this, "網路未連線，無法顯示Google Map!",
						Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, GeocoderActivity.class);
				SQLiteDatabase sqlitedb_list = dbhelper.getReadableDatabase();
				Cursor cc = sqlitedb_list.rawQuery("select station_name,Y"
						+ date.getSelectedItem().toString()
						+ " from K_People_Count", null);
				// The do-while reads the current row before testing, so K_People_Count must hold
				// at least one row.
				cc.moveToFirst();
				String people_array = "[";
				String station_loaction_data;
				// Stations with a zero count for the selected year are left out, except the chosen
				// station, which the map opens on. The result looks
				// like "[{station_name:X捷運站,lat:..,lon:..,people:N},]", and every entry, the last
				// one included, ends with a comma.
				do {
					if (cc.getInt(cc.getColumnIndex("Y"
							+ date.getSelectedItem())) > 0 || cc.getString(cc
							.getColumnIndex("station_name")).equals(Choose_station)) {
						Cursor cc1 = sqlitedb_list
								.rawQuery(
										"select station_name,lat,lon from K_Station_List where station_name='"
												+ cc.getString(cc
														.getColumnIndex("station_name"))
												+ "'", null);
						cc1.moveToFirst();
						station_loaction_data = "{station_name:"
								+ cc1.getString(cc1
										.getColumnIndex("station_name"))
								+ "捷運站"
								+ ",lat:"
								+ cc1.getFloat(cc1.getColumnIndex("lat"))
								+ ",lon:"
								+ cc1.getFloat(cc1.getColumnIndex("lon"))
								+ ",people:"
								+ cc.getInt(cc.getColumnIndex("Y"
										+ date.getSelectedItem().toString()))
								+ "},";
						people_array = people_array + station_loaction_data;
						if (cc.getString(cc.getColumnIndex("station_name"))
								.equals(Choose_station)) {
							// Only the chosen station's row supplies the date, station_name, lat
							// and lon extras; lat and lon are read as text here, while the list
							// uses floats.
							intent.putExtra("date", date.getSelectedItem()
									.toString());
							intent.putExtra("station_name", Choose_station);
							intent.putExtra("lat",
									cc1.getString(cc1.getColumnIndex("lat")));
							intent.putExtra("lon",
									cc1.getString(cc1.getColumnIndex("lon")));
						}
						cc1.close();
					}
				} while (cc.moveToNext());
				cc.close();
				people_array = people_array + "]";
				intent.putExtra("list", people_array);
				startActivity(intent);
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		// The banner ad is paused, resumed and destroyed together with the activity.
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
		// With no saved spinner text, back ends the process outright. Otherwise it restores the
		// station selected before a ranking jump and clears the saved text, so a second back
		// exits.
		if (Choose_spinner.equals("")) {
			super.onDestroy();
			System.exit(0);
		}
		if (!Choose_spinner.equals("")) {
			for (int i = 0; i <= (station_list.getCount() - 1); i++) {
				if (station_list.getItemAtPosition(i).equals(Choose_spinner)) {
					station_list.setSelection(i);
					Choose_spinner = "";
					break;
				}
			}
		}
	}

	/**
	 * Installs the station spinner and builds the year spinner. DownloadFile runs it again after a
	 * new database arrives, so both spinners are rebuilt from the new file.
	 */
	private void setSpinner() {
		station_list.setAdapter(new CustomSpinnerAdapter(this));
		// Each station selection rebuilds the list.
		station_list.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long index) {
				get_stationdata();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Spinner下拉選單(依照選擇的日期列出)
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, R.layout.myspinner);
		SQLiteDatabase sqlitedb_list = dbhelper.getReadableDatabase();
		String table_info = "PRAGMA table_info('K_People_Count')";
		Cursor ti = sqlitedb_list.rawQuery(table_info, null);
		if (ti.moveToFirst()) {
			// Walks from the last column back to the first. It keeps count columns, named Y plus a
			// label, and skips rank columns ending in _No (last character o): "Yabc" adds "abc"
			// and "Yabc_No" is skipped. The rightmost column therefore becomes the first year
			// entry.
			ti.moveToLast();
			do {
				if (ti.getString(1).subSequence(0, 1).equals("Y")) {
					if (!ti.getString(1)
							.substring(ti.getString(1).length() - 1).equals("o")) {
						adapter.add(ti.getString(1).substring(1));
					}
				}
			} while (ti.moveToPrevious());
		}
		ti.close();
		adapter.setDropDownViewResource(R.layout.press_spinner);
		date.setAdapter(adapter);
		date.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long index) {
				get_stationdata();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * Rebuilds the list for the current station entry, year and show_Type, and sets the tag the
	 * long-click listener reads. Entries starting with = list that line's stations. The
	 * whole-network entry goes to get_fullline, and any other entry lists that station's history.
	 */
	private void get_stationdata() { // get station data
		List<HashMap<String, String>> mapdata = new ArrayList<HashMap<String, String>>();
		// The list's adapter is replaced below; a ranking adapter closes its cursor first.
		if (list.getAdapter() instanceof ColorAdapter) ((ColorAdapter) list.getAdapter()).c.close();
		if (list.getAdapter() instanceof ShowTypeAdapter) ((ShowTypeAdapter) list.getAdapter()).c.close();
		SQLiteDatabase sqlitedb_list = dbhelper.getReadableDatabase();
		// Station spinner rows come from K_Station_List ordered by _id, so position p is read back
		// as _id p+1; this matches only while ids run from 1 without gaps. Column 1 holds the line
		// type and column 3 the name.
		Cursor c = sqlitedb_list.rawQuery("select * from K_Station_List where "
				+ "_id=" + (station_list.getSelectedItemPosition() + 1), null);
		c.moveToFirst(); // 表格指向第一筆

		// date spinner
		date.setEnabled(true);

		// 列出列車路線全體站別
		if (station_list.getSelectedItem().toString().subSequence(0, 1)
				.equals("=")) {
			// Leaving a history view returns to plain rankings; a category already chosen stays in
			// force.
			if (show_Type.equals("year_title")) {
				show_Type = "line";
			}

			// Column 1 of the header row is its line_type. Stations of that line with station_no
			// above 0 are read in station_no order.
			Cursor c1 = sqlitedb_list.rawQuery(
					"select * from K_Station_List where line_type="
							+ c.getInt(1)
							+ " and station_no>0 order by station_no", null);
			c1.moveToFirst(); // 表格指向第一筆
			do {
				String line_sql = " station_name='" + c1.getString(3) + "'";
				Cursor cc = sqlitedb_list.rawQuery(
						"select * from K_People_Count where " + line_sql, null);
				cc.moveToFirst(); // 表格指向第一筆
				do {
					// Stations whose count for the selected year reads "0" are skipped.
					if (!cc.getString(cc.getColumnIndex("Y"
							+ date.getSelectedItem().toString()))
							.equals("0")) {
						HashMap<String, String> map = new HashMap<String, String>();
						String rank = cc.getString(cc.getColumnIndex("Y"
								+ date.getSelectedItem().toString() + "_No"));
						map.put("rank", rank);
						String station_list = cc.getString(cc
								.getColumnIndex("station_name"));
						map.put("station_list", station_list);
						String station_eng = cc.getString(cc
								.getColumnIndex("station_name_eng"));
						map.put("station_name_eng", station_eng);
						// In a category view, the column named by show_Type supplies the extra
						// text.
						if (!show_Type.equals("line")) {
							String line = cc.getString(cc
									.getColumnIndex(show_Type));
							map.put("show_type", line);
						}
						// The count is grouped by thousands: 1234567 becomes "1,234,567".
						String people = new DecimalFormat("#,###,###")
								.format(Integer.valueOf(cc.getString(cc
										.getColumnIndex("Y"
												+ date.getSelectedItem()
														.toString()))));
						map.put("people", people);
						mapdata.add(map);
					}
				} while (cc.moveToNext());
				cc.close();
			} while (c1.moveToNext());
			c1.close();
			// Plain rankings use the querylist layout. A category uses typelist, with its linefull
			// text coloured from the spinner entry's third character.
			if (show_Type.equals("line")) {
				String[] from = { "rank", "station_list", "station_name_eng",
						"people" }; // 資料欄位
				SimpleAdapter adapter = new SimpleAdapter(this, mapdata,
						R.layout.querylist, from, new int[] { R.id.rank,
								R.id.station_list, R.id.station_eng,
								R.id.people });
				list.setAdapter(adapter);
				list.setTag("listline");
				type_title.setText("");
			} else {
				String[] from = { "rank", "station_list", "station_name_eng",
						"show_type", "people" }; // 資料欄位
				SimpleAdapter adapter = new SimpleAdapter(this, mapdata,
						R.layout.typelist, from, new int[] { R.id.rankfull,
								R.id.station_listfull, R.id.rank_title,
								R.id.linefull, R.id.peoplefull }) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						TextView tv = (TextView) v.findViewById(R.id.linefull);
						if (station_list.getSelectedItem().toString()
								.subSequence(2, 3).equals("紅")) {
							tv.setTextColor(getResources().getColor(R.color.red));
						}
						if (station_list.getSelectedItem().toString()
								.subSequence(2, 3).equals("橘")) {
							tv.setTextColor(getResources().getColor(
									R.color.orange));
						}
						return v;
					}
				};
				list.setAdapter(adapter);
				list.setTag("listline");
			}
		} else {
			// The whole-network entry is matched by its stored name; every other non-header entry
			// is a single station.
			if (!c.getString(3).equals("高雄捷運全線")) {
				// A history already shows every year, so the year spinner is disabled.
				date.setEnabled(false);
				show_Type = "year_title";
				type_title.setText(getStringResourceByName(show_Type));
				Cursor cc = sqlitedb_list.rawQuery(
						"select * from K_People_Count where station_name='"
								+ c.getString(3) + "'", null);
				cc.moveToFirst(); // 表格指向第一筆
				do {
					// From column 10 onward, columns come in pairs: count at i and rank at i+1.
					// The loop starts at the last pair and steps back by two, so with 14 columns
					// it reads (12,13) and then (10,11). Pairs with a null rank are skipped.
					for (int i = cc.getColumnCount() - 2; i >= 10; i = i - 2) {
						if (cc.getString(i + 1) != null) {
							HashMap<String, String> map = new HashMap<String, String>();
							String rank = cc.getString(i + 1);
							map.put("rank", rank);
							String station_list = c.getString(3);
							map.put("station_list", station_list);
							String station_name_eng = cc.getString(2);
							map.put("station_name_eng", station_name_eng);
							// The count column's name without its leading Y labels the row.
							String linefull = cc.getColumnName(i).substring(1);
							map.put("linefull", linefull);
							String people = new DecimalFormat("#,###,###")
									.format(Integer
											.valueOf(cc.getString(i)));
							map.put("people", people);
							mapdata.add(map);
						}
					}
				} while (cc.moveToNext());
				String[] from = { "rank", "station_list", "station_name_eng",
						"linefull", "people" }; // 資料欄位
				SimpleAdapter adapter = new SimpleAdapter(this, mapdata,
						R.layout.fulllist, from, new int[] { R.id.rankfull,
								R.id.station_listfull, R.id.rank_title,
								R.id.linefull, R.id.peoplefull });
				list.setAdapter(adapter);
				list.setTag("nolist");
				// Cleared here; the long-click listener sets it again when a row of this list is
				// pressed.
				Choose_station = "";
				cc.close();
			} else {
				get_fullline();
				list.setTag("listfull");
			}
		}
		c.close();
	}

	// get full krtc station list
	private void get_fullline() {
		if (show_Type.equals("year_title")) {
			show_Type = "line";
		}
		if (show_Type.equals("line")) {
			list.setAdapter(new ColorAdapter(this));
		} else {
			list.setAdapter(new ShowTypeAdapter(this));
		}
	}

	/**
	 * Maps K_Station_List line_type 0, 1 and 2 to the whole-network, red-line and orange-line
	 * names; any other value returns null.
	 */
	public String getLineName(int line_type) {
		String Line_Name = null;
		switch (line_type) {
		case 0:
			Line_Name = "高雄捷運全線";
			break;
		case 1:
			Line_Name = "紅線";
			break;
		case 2:
			Line_Name = "橘線";
			break;
		}
		return Line_Name;
	}

	// return mainlist customspinner
	private class CustomSpinnerAdapter extends BaseAdapter {

		Context context;
		/**
		 * Cursor over all K_Station_List rows, kept open for the adapter's life and repositioned
		 * on each getItem and getView.
		 */
		Cursor c;
		/**
		 * Taken once at construction, so the spinner's size only changes when a new adapter is
		 * set.
		 */
		int spinner_count;

		public CustomSpinnerAdapter(Context context) {
			this.context = context;
			SQLiteDatabase sqlitedb_spinner = dbhelper.getReadableDatabase();
			c = sqlitedb_spinner.rawQuery(
					"select * from K_Station_List order by _id", null);
			spinner_count = c.getCount();
		}

		@Override
		public int getCount() {
			return spinner_count;
		}

		@Override
		public Object getItem(int position) {
			c.moveToPosition(position);
			return c.getString(3);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on each call; convertView is not reused.
			TextView station_name = (TextView) View.inflate(context,
					R.layout.myspinner, null);
			c.moveToPosition(position);
			station_name.setText(c.getString(3));
			SQLiteDatabase sqlitedb = dbhelper.getReadableDatabase();
			// A second query on the same _id reads the line type that picks the entry's colours:
			// green for the whole network, red, or orange.
			Cursor c1 = sqlitedb.rawQuery("select * from K_Station_List"
					+ " where _id=" + (position + 1), null);
			c1.moveToFirst(); // 表格指向第一筆
			String line = getLineName(c1.getInt(1));
			c1.close();
			if (line.equals("高雄捷運全線")) {
				station_name.setBackgroundColor(getResources().getColor(
						R.color.green));
				station_name.setTextColor(getResources().getColor(R.color.white));
			}
			if (line.equals("紅線")) {
				station_name.setBackgroundColor(getResources().getColor(
						R.color.red));
				station_name.setTextColor(getResources().getColor(R.color.white));
			}
			if (line.equals("橘線")) {
				station_name.setBackgroundColor(getResources().getColor(
						R.color.orange));
			}
			return station_name;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}
	}

	/**
	 * Whole-network ranking for a category: one row per station with a non-zero count in the
	 * selected year, ordered by rank, showing the show_Type column's text coloured by the
	 * station's line.
	 */
	private class ShowTypeAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private int list_count;
		Cursor c;

		public ShowTypeAdapter(Context context) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SQLiteDatabase sqlitedb_list = dbhelper.getReadableDatabase();
			// The year is read from the spinner once; a later year change builds a new adapter
			// through get_stationdata.
			c = sqlitedb_list.rawQuery("select * from K_People_Count where Y"
					+ date.getSelectedItem().toString() + "<>0 order by Y"
					+ date.getSelectedItem().toString() + "_No", null);
			list_count = c.getCount();
		}

		@Override
		public int getCount() {
			return list_count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = layoutInflater.inflate(R.layout.typelist, null);
			TextView rankfull = (TextView) v.findViewById(R.id.rankfull);
			TextView station_listfull = (TextView) v
					.findViewById(R.id.station_listfull);
			TextView station_name_eng = (TextView) v
					.findViewById(R.id.rank_title);
			TextView linefull = (TextView) v.findViewById(R.id.linefull);
			TextView peoplefull = (TextView) v.findViewById(R.id.peoplefull);
			c.moveToPosition(position);
			String rank = c.getString(c.getColumnIndex("Y"
					+ date.getSelectedItem().toString() + "_No"));
			rankfull.setText(rank);
			String station_list = c.getString(c
					.getColumnIndex("station_name"));
			station_listfull.setText(station_list);
			String eng = c.getString(c.getColumnIndex("station_name_eng"));
			station_name_eng.setText(eng);
			String people = new DecimalFormat("#,###,###").format(Integer
					.valueOf(c.getString(c.getColumnIndex("Y"
							+ date.getSelectedItem().toString()))));
			peoplefull.setText(people);
			// Category text comes from the column named show_Type. When it is null, the default
			// colour stays.
			String line = c.getString(c.getColumnIndex(show_Type));
			linefull.setText(line);
			SQLiteDatabase sqlitedb = dbhelper.getReadableDatabase();
			// Only the first K_Station_List row for the name is read, so a station on two lines is
			// coloured by the first one.
			Cursor c1 = sqlitedb.rawQuery(
					"select * from K_Station_List where station_name='"
							+ c.getString(c.getColumnIndex("station_name"))
							+ "'", null);
			c1.moveToFirst(); // 表格指向第一筆
			String line1 = getLineName(c1.getInt(1));
			c1.close();
			if (line != null) {
				if (line1.equals("紅線")) {
					linefull.setTextColor(getResources().getColor(R.color.red));
				}
				if (line1.equals("橘線")) {
					linefull.setTextColor(getResources().getColor(
							R.color.orange));
				}
			}
			return v;
		}

	}

	/**
	 * Plain whole-network ranking in fulllist rows, with a coloured badge for each line the
	 * station belongs to.
	 */
	private class ColorAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private int list_count;
		Cursor c;

		public ColorAdapter(Context context) {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SQLiteDatabase sqlitedb_list = dbhelper.getReadableDatabase();
			c = sqlitedb_list.rawQuery("select * from K_People_Count where Y"
					+ date.getSelectedItem().toString() + "<>0 order by Y"
					+ date.getSelectedItem().toString() + "_No", null);
			list_count = c.getCount();
		}

		@Override
		public int getCount() {
			return list_count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = layoutInflater.inflate(R.layout.fulllist, null);
			TextView rankfull = (TextView) v.findViewById(R.id.rankfull);
			TextView station_listfull = (TextView) v
					.findViewById(R.id.station_listfull);
			TextView station_name_eng = (TextView) v
					.findViewById(R.id.rank_title);
			TextView linefull = (TextView) v.findViewById(R.id.linefull);
			TextView linefull1 = (TextView) v.findViewById(R.id.linefull1);
			TextView peoplefull = (TextView) v.findViewById(R.id.peoplefull);
			c.moveToPosition(position);
			String rank = c.getString(c.getColumnIndex("Y"
					+ date.getSelectedItem().toString() + "_No"));
			rankfull.setText(rank);
			String station_list = c.getString(c
					.getColumnIndex("station_name"));
			station_listfull.setText(station_list);
			String eng = c.getString(c.getColumnIndex("station_name_eng"));
			station_name_eng.setText(eng);
			String people = new DecimalFormat("#,###,###").format(Integer
					.valueOf(c.getString(c.getColumnIndex("Y"
							+ date.getSelectedItem().toString()))));
			peoplefull.setText(people);
			SQLiteDatabase sqlitedb = dbhelper.getReadableDatabase();
			Cursor c1 = sqlitedb.rawQuery(
					"select * from K_Station_List where station_name='"
							+ c.getString(c.getColumnIndex("station_name"))
							+ "'", null);
			c1.moveToFirst(); // 表格指向第一筆
			String line;
			String line1 = "";
			// A name with more than one K_Station_List row is a station on two lines. Both names
			// are shown at a smaller size and the second view is made visible; only the first two
			// rows are read.
			if (c1.getCount() == 1) {
				line = getLineName(c1.getInt(1));
				linefull.setText(line);
			} else {
				line = getLineName(c1.getInt(1));
				linefull.setText(line);
				linefull.setTextSize(15);
				c1.moveToNext();
				line1 = getLineName(c1.getInt(1));
				linefull1.setText(line1);
				linefull1.setTextSize(15);
				linefull1.setVisibility(View.VISIBLE);
			}
			c1.close();
			if (line.equals("紅線")) {
				linefull.setTextColor(getResources().getColor(R.color.white));
				linefull.setBackgroundColor(getResources().getColor(
						R.color.red));
			}
			if (line.equals("橘線")) {
				linefull.setBackgroundColor(getResources().getColor(
						R.color.orange));
			}
			// line1 stays empty for single-line stations, so these checks leave linefull1 hidden
			// and uncoloured.
			if (line1.equals("紅線")) {
				linefull1.setTextColor(getResources().getColor(R.color.white));
				linefull1.setBackgroundColor(getResources().getColor(
						R.color.red));
			}
			if (line1.equals("橘線")) {
				linefull1.setBackgroundColor(getResources().getColor(
						R.color.orange));
			}
			return v;
		}

	}

	/**
	 * The create and upgrade hooks do nothing; the tables come from the copied or downloaded file.
	 */
	public class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name,
				CursorFactory cursorfactory, int version) {
			super(context, name, cursorfactory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

	// 下載資料庫
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		/**
		 * Created in onPreExecute on the UI thread and advanced from onProgressUpdate.
		 */
		ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(String... sFile) {
			try {
				// The argument is appended to a fixed base address and reused as the local file
				// name.
				URL url = new URL("https://files.example/krtc/" + sFile[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// Progress is measured against the length the server reports, or against this
				// estimate when it reports none: 49152 bytes read of 98304 reports 50.
				long fileLength = connection.getContentLength() > 0 ? connection.getContentLength() : 98304L;
				String DATABASE_PATH = getApplicationInfo().dataDir
						+ "/databases/" + sFile[0];
				File dbdir = new File(getApplicationInfo().dataDir
						+ "/databases/");
				if (!dbdir.exists())// 判斷是否存在資料庫資料夾
				{
					dbdir.mkdir(); // 不存在，建立資料夾
				}
				// Written beside the database, which onPostExecute replaces only with a complete
				// download.
				try (InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(DATABASE_PATH + ".tmp")) {
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						// total is a long, so total * 100 does not overflow int before the
						// division.
						publishProgress((int) (total * 100 / fileLength));
						output.write(data, 0, count);
					}
					output.flush();
				}
				return DATABASE_PATH;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(KRTC.this);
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
				Toast.makeText(KRTC.this, "資料更新失敗!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The helper's connection is closed before the new file replaces the one it reads.
			dbhelper.close();
			new File(result + ".tmp").renameTo(new File(result));
			// The helper reopens the database on its next getReadableDatabase call, so rebuilding
			// the spinners reads the replaced file.
			setSpinner();
			Toast.makeText(KRTC.this, "高雄捷運資料已更新", Toast.LENGTH_SHORT).show();
		}
	}

	// 列車系統內部日期檢查
	private class UpdateFile extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				connection.getContentLength();
				String FILE_PATH = getApplicationInfo().dataDir
						+ "/files/krtc_update1.txt";
				File file = new File(getApplicationInfo().dataDir + "/files/");
				if (!file.exists())// 判斷是否存在資料夾
				{
					file.mkdir(); // 不存在，建立資料夾
				}
				// download the file
				try (InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(FILE_PATH)) {
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
					output.flush();
				}
				return FILE_PATH;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate dialog, since the check reports no progress.
			progressDialog = ProgressDialog.show(KRTC.this, "檢查中", "請稍候...",
					true);

		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// A failed download leaves no fresh text to compare with.
			if (result == null) {
				Toast.makeText(KRTC.this, "資料更新失敗!", Toast.LENGTH_SHORT).show();
				return;
			}
			SQLiteDatabase sqlitedb_list = dbhelper.getReadableDatabase();
			String table_info = "PRAGMA table_info('K_People_Count')";
			Cursor ti = sqlitedb_list.rawQuery(table_info, null);
			// The last row of table_info is the rightmost column of K_People_Count. Equality with
			// the downloaded text counts as up to date; any difference, including an empty read,
			// starts the database download.
			ti.moveToLast();
			String Last_item = ti.getString(1);
			ti.close();

			if (Last_item.equals(readFromFile())) {
				Toast.makeText(KRTC.this, "無新資料可更新!", Toast.LENGTH_SHORT).show();
			} else {
				DownloadFile df = new DownloadFile();
				// The same name is the download's file name and the name DBHelper opens.
				df.execute("krtc_people_count1.sqlite");
			}
		}
	}

	// 網路連線
	public Integer is_internetOK() {
		// Returns 1 when an active network reports connected, and 0 otherwise, including when
		// there is no active network.
		int statusCode;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			statusCode = 1;
		} else {
			statusCode = 0;
		}
		return statusCode;
	}

	// read file
	private String readFromFile() {

		// Lines are joined without separators, so a trailing newline in the file does not affect
		// the comparison in UpdateFile. A missing or unreadable file yields the empty string.
		String ret = "";

		try {
			InputStream inputStream = openFileInput("krtc_update1.txt");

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
}
