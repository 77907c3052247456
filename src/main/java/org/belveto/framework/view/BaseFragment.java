/*
 * Inflates the layout named by @ELayout on the subclass or its nearest ancestor below
 * BaseFragment, fills its @EWidget fields from that layout, and keeps the fragment registered with
 * the Facede singleton as a mediator while its view exists. onCreateView runs inflate, inject,
 * mediator registration, registNotifications, then initView, and onDestroyView undoes the
 * registrations in reverse order. The notification helpers pass mediatorName with each command.
 * The toast and navigation helpers do nothing while the fragment is detached.
 */
package org.belveto.framework.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.net.http.client.HttpException;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.viewMode.interf.IMediator;

/**
 * @description Fragment基类：@ELayout生成视图，@EWidget注入控件，视图存在期间作为mediator注册到Facede
 */
public abstract class BaseFragment extends Fragment implements IMediator {

	/**
	 * 每个实例唯一
	 */
	protected String mediatorName = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));

	@Override
	public String getMediatorName() {
		return mediatorName;
	}

	/**
	 * @param contentView onCreateView生成的视图
	 * @param savedInstanceState onCreateView收到的状态
	 */
	public abstract void initView(View contentView, Bundle savedInstanceState);

	public abstract void registNotifications();

	public abstract void removeNotifications();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = null;
		ELayout layout = ViewInjector.findLayout(getClass(), BaseFragment.class);
		// Without a layout, root stays null: every @EWidget field is set to null, initView
		// receives null, and no view is returned.
		if (layout != null) {
			root = inflater.inflate(layout.Layout(), container, false);
		} else {
			Logs.logPint("framework  >>>", HttpException.getMsgById(HttpException.VIEW_NOT_FONT) + " " + getClass().getName());
		}
		ViewInjector.inject(this, BaseFragment.class, root);
		Facede.getInstance().registMediator(this);
		registNotifications();
		// initView runs last, after injection and both registrations, so it can already use the
		// widget fields and the registered commands.
		initView(root, savedInstanceState);
		return root;
	}

	@Override
	public void onDestroyView() {
		// Subclass commands are removed before the mediator itself, the reverse of the order in
		// onCreateView.
		removeNotifications();
		Facede.getInstance().removeMediator(mediatorName);
		super.onDestroyView();
	}

	public void registNotification(String name, ICommand command) {
		Facede.getInstance().registCommand(name, mediatorName, command);
	}

	public void removeNotification(String name) {
		Facede.getInstance().removeCommand(name, mediatorName);
	}

	public void sendNotification(INotification notification) {
		Facede.getInstance().sendNotification(notification);
	}

	public void showToast(int resId) {
		Context context = getActivity();
		if (context != null) {
			showToast(context.getString(resId));
		}
	}

	public void showToast(final String msg) {
		final Context context = getActivity();
		if (context == null) {
			return;
		}
		// Posting to the UI thread lets callers on background threads show a toast, and the
		// Runnable uses the activity captured above.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 打开一个界面；未附着到Activity时不做任何事
	 */
	public void changeView(Class<?> activityClass) {
		Context context = getActivity();
		if (context != null) {
			startActivity(new Intent(context, activityClass));
		}
	}

}
