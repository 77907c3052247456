/*
 * Base screen that plugs an Activity into Facede as a mediator. Its commands are registered under
 * its own mediatorName, so two open instances of one screen class keep separate entries.
 * Subclasses supply initView, registNotifications and removeNotifications, and the helper methods
 * send notifications through Facede and show toasts from any thread.
 */
package org.belveto.framework.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.net.http.client.HttpException;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.viewMode.interf.IMediator;

/**
 * @description 界面基类：@ELayout设置布局，@EWidget注入控件，作为mediator注册到Facede
 *
 * onCreate: content view from @ELayout and its @EWidget fields (without @ELayout neither, and
 * initView gets a null view), then the mediator registration (which reads
 * listNotificationInterests once), registNotifications and initView. onDestroy undoes the
 * registrations.
 */
public abstract class BaseActivity extends FragmentActivity implements IMediator {

	/**
	 * 每个实例唯一
	 */
	protected String mediatorName = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));

	@Override
	public String getMediatorName() {
		return mediatorName;
	}

	/**
	 * @param contentView 内容根视图
	 * @param savedInstanceState onCreate收到的状态
	 */
	public abstract void initView(View contentView, Bundle savedInstanceState);

	/**
	 * 注册本界面的命令（registNotification）
	 */
	public abstract void registNotifications();

	/**
	 * 注销本界面的命令（removeNotification）
	 */
	public abstract void removeNotifications();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View contentView = null;
		ELayout layout = ViewInjector.findLayout(getClass(), BaseActivity.class);
		if (layout != null) {
			setContentView(layout.Layout());
			// android.R.id.content is the frame that holds the layout just set, so injection
			// searches only within that layout.
			contentView = findViewById(android.R.id.content);
			ViewInjector.inject(this, BaseActivity.class, contentView);
		} else {
			Logs.logPint("framework  >>>", HttpException.getMsgById(HttpException.VIEW_NOT_FONT) + " " + getClass().getName());
		}
		// Ordered so that the mediator is registered before its commands are added and before
		// initView can send a notification.
		Facede.getInstance().registMediator(this);
		registNotifications();
		initView(contentView, savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate in reverse: commands first, then the mediator, both while the Activity
		// is still alive before super.onDestroy.
		removeNotifications();
		Facede.getInstance().removeMediator(mediatorName);
		super.onDestroy();
	}

	/**
	 * 为本界面注册命令
	 */
	public void registNotification(String name, ICommand command) {
		// Registers under this screen's mediatorName; removeNotification removes by the same name
		// and mediatorName pair.
		Facede.getInstance().registCommand(name, mediatorName, command);
	}

	public void removeNotification(String name) {
		Facede.getInstance().removeCommand(name, mediatorName);
	}

	public void sendNotification(INotification notification) {
		Facede.getInstance().sendNotification(notification);
	}

	public void showToast(final int resId) {
		// runOnUiThread runs at once when already on the UI thread and posts otherwise, so
		// showToast works from worker threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 打开另一个界面（本界面不关闭）
	 */
	public void changeView(Class<?> activityClass) {
		// Starts the target with a plain explicit Intent carrying no extras or flags, leaving this
		// Activity on the back stack.
		startActivity(new Intent(this, activityClass));
	}

}
