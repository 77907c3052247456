/*
 * Gives callers one shared entry point and forwards each call unchanged to the
 * ApplicationControler singleton. This covers registering and removing mediators and commands,
 * sending notifications and sending HTTP requests.
 */
package org.belveto.framework.controller.control.imp;

import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.viewMode.interf.IMediator;

/**
 * @description 框架入口：界面、服务与命令都经它访问ApplicationControler
 */
public class Facede {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final Facede INSTANCE = new Facede();

	private Facede() {
	}

	public static Facede getInstance() {
		return INSTANCE;
	}

	/**
	 * Looks the controller up on every call instead of caching it, so each method uses whatever
	 * ApplicationControler.getInstance returns at that moment.
	 */
	private ApplicationControler controler() {
		return ApplicationControler.getInstance();
	}

	public void registMediator(IMediator mediator) {
		controler().registMediator(mediator);
	}

	public void removeMediator(String mediatorName) {
		controler().removeMediator(mediatorName);
	}

	public void registCommand(String name, String mediatorName, ICommand command) {
		controler().registCommand(name, mediatorName, command);
	}

	public void removeCommand(String name, String mediatorName) {
		controler().removeCommand(name, mediatorName);
	}

	/**
	 * CMD_*：交给发送者注册的命令；CMD_PROJECT_PUBLIC：在主线程作为RES_PROJECT_PUBLIC发给所有关心的界面
	 */
	public void sendNotification(INotification notification) {
		controler().sendNotification(notification);
	}

	/**
	 * Passes the mediator name through along with the notification, unlike the one-argument form.
	 */
	public void sendNotification(String mediatorName, INotification notification) {
		controler().sendNotification(mediatorName, notification);
	}

	public void sendBackNotification(INotification notification) {
		controler().sendBackNotification(notification);
	}

	public void sendRequest(HttpRequest request) {
		controler().sendRequest(request);
	}

}
