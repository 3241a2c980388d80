package com.solmetix.android.driveAndSpeak;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the installed applications that can be launched. The one picked is stored in the "BTCAR"
 * preferences: its package under start_app, which BtService launches when a headset connects, and
 * its label under start_app_name, which the settings screen shows.
 */
public class AndroidListApplicationsActivity extends ListActivity {

	private PackageManager packageManager = null;
	private List<ResolveInfo> applist = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applist);

		packageManager = getPackageManager();
		// Only launcher activities, so getLaunchIntentForPackage can start the one picked.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		applist = packageManager.queryIntentActivities(mainIntent, 0);

		setListAdapter(new ArrayAdapter<ResolveInfo>(this, R.layout.appview, applist) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if(view == null){
					view = getLayoutInflater().inflate(R.layout.appview, parent, false);
				}
				ResolveInfo info = applist.get(position);
				((ImageView)view.findViewById(R.id.app_icon)).setImageDrawable(info.loadIcon(packageManager));
				((TextView)view.findViewById(R.id.app_name)).setText(info.loadLabel(packageManager));
				return view;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ResolveInfo info = applist.get(position);
		SharedPreferences.Editor editor = getSharedPreferences("BTCAR", MODE_PRIVATE).edit();
		editor.putString("start_app", info.activityInfo.packageName);
		editor.putString("start_app_name", info.loadLabel(packageManager).toString());
		editor.commit();
		finish();
	}
}
