/*
 * Splash screen that, when it is the root of its task, starts the notification listener service,
 * asks the framework to check the database and to check for an app update, and posts a delayed
 * move to the next screen. The update answer comes back through handNotification; if the check
 * succeeded and reports a new version, a confirm dialog is shown. While that dialog is showing,
 * any pending delayed navigation returns without acting, and dismissing the dialog posts
 * navigation again. The next screen is chosen from stored guide, agreement and guide-setting
 * flags. A static helper adds a launcher shortcut once.
 */
package com.normevia.heart.activity.common;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.normevia.heart.R;
import com.normevia.heart.command.CheckUpdateCmd;
import com.normevia.heart.command.DatabaseCheckCmd;
import com.normevia.heart.activity.setting.GuideSexSettingAct;
import com.normevia.heart.service.DownService;
import com.normevia.heart.service.MyNotificationListenerService;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ConfirmDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.belveto.framework.controller.util.imp.log.LogConfig;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_splash)
public class SplshAct extends PELMENEXBaseAct {

    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    public static int updateInterval = 6 * 60 * 60 * 1000;
    /**
     * Created on the first update offer and reused after that; the delayed navigation runs check
     * whether it is showing.
     */
    private ConfirmDialog updateDialog;

    @Override
    public void handNotification(INotification notic) {
        // Only the update response is acted on; "RES_CHECK_DATABASE" is listed as an interest but
        // falls through here.
        if ("RES_CHECK_UPDATE".equals(notic.getName())) {
            handleUpdateResponse(notic);
        }
    }

    private void handleUpdateResponse(INotification notic) {
        // SUCCESS and STATUS must both be present as Booleans, because unboxing a missing key
        // throws.
        final HashMap<String, Object> result = (HashMap<String, Object>) notic.getObj();
        // If the check succeeded with no new version, nothing is posted here and the navigation
        // already posted from onCreate moves on; if it failed, one more delayed navigation is
        // posted.
        if ((boolean) result.get("SUCCESS")) {
            if ((boolean) result.get("STATUS")) {
                showUpdateDialog();
            }
        } else {
            navigateNext();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "RES_CHECK_UPDATE",
                "RES_CHECK_DATABASE"
        };
    }

    @Override
    public void registNotifications() {
        // Binds the command names to command objects so that sendNotification with these names
        // runs them; removeNotifications unbinds the same two names.
        registNotification("CMD_CHECK_UPDATE", new CheckUpdateCmd());
        registNotification("CMD_CHECK_DATABASE", new DatabaseCheckCmd());
    }

    @Override
    public void removeNotifications() {
        removeNotification("CMD_CHECK_UPDATE");
        removeNotification("CMD_CHECK_DATABASE");
    }

    @Override
    public void handleException(SoftException se) {
        // A soft exception from either command still lets the splash move on after the usual
        // delay.
        navigateNext();
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {

    }

    /**
     * Broadcasts the launcher install-shortcut intent for a shortcut named after the app that
     * opens this activity. It returns early when the launcher's favorites already hold that title,
     * and the "duplicate" extra set to false asks the launcher not to add a second copy.
     */
    public static void addShortcut(Context context) {
        String shortcutName = context.getString(R.string.app_name);
        if (hasShortcut(context, shortcutName)) {
            return;
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
        shortcut.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent(context, SplshAct.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        context.sendBroadcast(shortcut);
    }

    private static boolean hasShortcut(Context context, String title) {
        final ContentResolver cr = context.getContentResolver();
        final String AUTHORITY = findProviderAuthority(context, "com.android.launcher.permission.READ_SETTINGS");
        final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        boolean result = false;
        Cursor c = null;
        try {
            c = cr.query(CONTENT_URI, new String[] {
                    "title", "iconResource"
            }, "title=?", new String[] {
                    title.trim()
            }, null);
            if (c != null && c.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Walks every installed package's content providers and returns the authority of the first one
     * whose read or write permission equals the given string, checking read before write. A null
     * permission or no match returns null.
     */
    private static String findProviderAuthority(Context context, String permition) {
        if (null == permition) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        final List<PackageInfo> packInfos = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (null != packInfos) {
            ProviderInfo[] providers = null;
            for (PackageInfo pack : packInfos) {
                providers = pack.providers;
                if (null != providers) {
                    for (ProviderInfo provider : providers) {
                        if (permition.equals(provider.readPermission)) {
                            return provider.authority;
                        }
                        if (permition.equals(provider.writePermission)) {
                            return provider.authority;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen = true;
        super.onCreate(savedInstanceState);
        // When the activity is started into a task that already has other activities, it closes at
        // once so the splash flow does not run again on top of them.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        LogConfig.Debug = false;
        LogConfig.recodeAble = false;
        com.external.sdk.SdkInitializer.init(this);
        File anrFile = new File("/data/anr/traces.txt");
        System.out.print("hinteenonCreate: " + anrFile.exists() + " " + anrFile.length() + "\n");
        // Order of start-up: listener service, database check, update request, then one
        // unconditional delayed navigation. Because of that navigation the app moves on after 2
        // seconds even if no update answer arrives; only a showing update dialog holds it back.
        startNotificationListener();
        checkDatabase();
        // The request is built from the installed app version returned by DevicesUtils.getVersion.
        sendNotification(new Notification("CMD_CHECK_UPDATE", mediatorName, com.normevia.heart.util.RequestJsonFactory.buildCheckUpdateRequest(org.belveto.framework.controller.util.imp.DevicesUtils.getVersion(this))));
        navigateNext();
        toggleNotificationService();
    }

    private void checkDatabase() {
        INotification checkDatabase = new Notification("CMD_CHECK_DATABASE", mediatorName, this, "");
        sendNotification(checkDatabase);
    }

    /**
     * Each call posts its own delayed run on this thread's looper. Only a run that finds the
     * splash not yet finished and no update offer showing moves on; every branch finishes the
     * splash after starting the next screen.
     */
    private void navigateNext() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || (updateDialog != null && updateDialog.isShowing())) {
                    return;
                }
                // Example: is_guide true, isAgreeItem true and PARAM_GUIDE_SETTING_DONE false
                // leads to GuideSexSettingAct; with all three true it leads to NewFrameAct.
                boolean isGuide = PrefUtil.getBoolean(SplshAct.this, "is_guide", false);
                boolean isAgreeItem = PrefUtil.getBoolean(ZeronerMyApplication.getInstance(),
                        "isAgreeItem", false);
                // Both flags are needed to skip the guide. With is_guide true but isAgreeItem
                // false, the shortcut check and the guide screen run again on every launch.
                if (isGuide && isAgreeItem) {
                    boolean isSetingName = PrefUtil.getBoolean(SplshAct.this, "PARAM_GUIDE_SETTING_DONE", false);
                    if (isSetingName) {
                        changeView(NewFrameAct.class);
                    } else {
                        changeView(GuideSexSettingAct.class);
                    }
                } else {
                    addShortcut(SplshAct.this);
                    changeView(GuideAct.class);
                    PrefUtil.putBoolean(SplshAct.this, "is_guide", true);
                }
                SplshAct.this.finish();
            }
        }, 2000);
    }

    /**
     * Disables and then re-enables the listener service component without killing the process,
     * which is a common way to make the system bind the notification listener again.
     */
    private void toggleNotificationService() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(ZeronerMyApplication.getInstance().getApplicationContext(), MyNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(ZeronerMyApplication.getInstance().getApplicationContext(), MyNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * On Android 8.0 (API 26) and later, background start limits call for startForegroundService,
     * which obliges the service to call startForeground shortly after it starts.
     */
    public void startNotificationListener() {
        System.out.println("hinteen MyNotificationListenerService is running: false\n");
        Intent mIntent = new Intent(this, MyNotificationListenerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mIntent);
        } else {
            startService(mIntent);
        }

    }

    /**
     * Listeners are set again on each call and replace the earlier ones. show is skipped while the
     * activity is finishing, since showing a dialog on a finishing window can fail.
     */
    private void showUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new ConfirmDialog(this);
        }
        updateDialog.setTitleTail(getResources().getString(R.string.update_new_version_desc));
        updateDialog.setSureClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                updateDialog.dismiss();
                updateDialog.dismiss();
                // Dismissing the dialog also fires the dismiss listener, so navigation is posted
                // alongside the download start.
                startDownloadService();
            }

        });
        // Runs posted while the dialog was showing returned early, so any dismissal has to post a
        // fresh delayed navigation or the splash would stay on screen.
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                navigateNext();
            }
        });
        if (!isFinishing()) {
            updateDialog.show();
        }
    }

    @Deprecated
    private void startDownloadService() {
        // Uses the same API-level split as startNotificationListener.
        Intent service = new Intent(this, DownService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }
}
