/*
 * Shows a list of the device's installed apps, with a back button that closes the screen. The list
 * is built on a worker thread and handed back to the UI thread, and a progress bar stays visible
 * until the adapter is attached. Each time the screen is created, it also disables and then
 * re-enables the notification listener service component.
 */
package com.normevia.heart.activity.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.normevia.heart.R;
import com.normevia.heart.adapter.AppListAdapter;
import com.normevia.heart.service.MyNotificationListenerService;
import com.normevia.heart.util.InstalledAppsUtil;
import com.normevia.heart.util.ZeronerMyApplication;

public class APPListActivity extends Activity {
	// UI refs
	private ListView appListView;
	private ProgressBar progressBar;

	// Disable, then re-enable the notification listener component
	private void resetNotificationListener() {
		PackageManager pm = getPackageManager();

		pm.setComponentEnabledSetting(new ComponentName(ZeronerMyApplication
				.getInstance().getApplicationContext(),
				MyNotificationListenerService.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(new ComponentName(ZeronerMyApplication
				.getInstance().getApplicationContext(),
				MyNotificationListenerService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applist);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// The progress bar is shown before the load starts and hidden only after the adapter has
		// been set.
		progressBar.setVisibility(View.VISIBLE);

		ImageView backIV = (ImageView) findViewById(R.id.app_back);
		backIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		appListView = (ListView) findViewById(R.id.app_list);

		// Reading the installed apps and building the adapter happen off the main thread. Only the
		// view updates are posted back through runOnUiThread, because views may be changed only
		// from the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final AppListAdapter adapter = new AppListAdapter(
						InstalledAppsUtil.listInstalledApps(getPackageManager()),
						APPListActivity.this);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						appListView.setAdapter(adapter);
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		}).start();

		// This runs straight away on the UI thread and does not wait for the list load to finish.
		resetNotificationListener();
	}
}
