/*
 * Shows a launcher grid of four transit systems and opens the matching activity on tap. onCreate
 * also saves the Parse installation in the background. IconAdapter supplies icons and labels from
 * two parallel arrays and reports each icon's drawable id as the item id. The click listener
 * switches on that id to pick TRTC, KRTC, TRA or THSR.
 */
package com.eltato.trtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseInstallation;

public class MainActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ParseInstallation.getCurrentInstallation().saveInBackground();
		GridView mygrid = (GridView)findViewById(R.id.mygrid);
		IconAdapter adapter = new IconAdapter();
		mygrid.setAdapter(adapter);
		
		mygrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// the item id is the icon's drawable resource
				int i_id = (int)id;
				// Keys on the drawable id rather than the position, so reordering the arrays keeps
				// each icon opening its own screen. An id matching no case does nothing.
				switch(i_id){
				case R.drawable.trtc_150:
					Intent intent1 = new Intent(MainActivity.this,TRTC.class);
					startActivity(intent1);
					break;
				case R.drawable.krtc_150:
					Intent intent2 = new Intent(MainActivity.this,KRTC.class);
					startActivity(intent2);
					break;
				case R.drawable.tra_150:
					Intent intent3 = new Intent(MainActivity.this,TRA.class);
					startActivity(intent3);
					break;
				case R.drawable.thsr_150:
					Intent intent5 = new Intent(MainActivity.this,THSR.class);
					startActivity(intent5);
					break;
				}
			};
		});
	}
	
	class IconAdapter extends BaseAdapter {
		/**
		 * icons and strs are parallel: index i pairs an icon with its label. Both must keep the
		 * same length, since getCount uses icons.
		 */
		int[] icons = { R.drawable.trtc_150,R.drawable.krtc_150,R.drawable.thsr_150, R.drawable.tra_150 }; 
		/**
		 * These lookups run when the adapter is built in onCreate, where the activity's resources
		 * are available.
		 */
		String[] strs = { getResources().getString(R.string.trtc_menu),getResources().getString(R.string.krtc_menu),getResources().getString(R.string.thsr_menu),getResources().getString(R.string.tra_menu)};
		
		public int getCount() {
			return icons.length;
		}

		public Object getItem(int position) {
			return strs[position];
		}

		public long getItemId(int position) {
			return icons[position];
		}

		public View getView(int position, View convertView, ViewGroup viewGroup) {
			if (convertView == null) { 
				convertView = getLayoutInflater().inflate(R.layout.icon,null);
			}
			// a recycled view still shows another position's entry, so both are set every time
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon_image);
			TextView tv = (TextView) convertView.findViewById(R.id.icon_text);
			iv.setImageResource(icons[position]);
			tv.setText(strs[position]);
			return convertView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Clearing right after inflating leaves the options menu with no items.
		menu.clear();
		return true;
	}

}
