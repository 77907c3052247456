/*
 * Service base that registers itself as a Facede mediator and calls registNotifications in
 * onCreate, passes each start intent to init, and in onDestroy removes the subclass commands
 * before the mediator. onBind returns null, so the service can only be started, not bound.
 */
package org.belveto.framework.view;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.viewMode.interf.IMediator;

/**
 * @description 服务基类：创建后作为mediator注册到Facede，销毁时注销
 */
public abstract class BaseService extends Service implements IMediator {

	/**
	 * 每个实例唯一
	 */
	protected String mediatorName = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));

	@Override
	public String getMediatorName() {
		return mediatorName;
	}

	/**
	 * 每次onStartCommand时调用
	 */
	public abstract int init(Intent intent);

	public abstract void setFullScreen();

	public abstract void quitFullScreen();

	public abstract void registNotifications();

	public abstract void removeNotifications();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Facede.getInstance().registMediator(this);
		registNotifications();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The int that init returns is not used. The start mode handed back to the system is the
		// superclass's result.
		init(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		removeNotifications();
		Facede.getInstance().removeMediator(mediatorName);
		super.onDestroy();
	}

	/**
	 * mediatorName goes with each command, so commands are registered and removed under this
	 * instance's name.
	 */
	public void registNotification(String name, ICommand command) {
		Facede.getInstance().registCommand(name, mediatorName, command);
	}

	public void removeNotification(String name) {
		Facede.getInstance().removeCommand(name, mediatorName);
	}

	public void sendNotification(INotification notification) {
		Facede.getInstance().sendNotification(notification);
	}

}
