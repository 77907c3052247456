/*
 * Central registry and message router, reached through a lazily created shared instance. Mediators
 * register the notification names they are interested in, and one Observer per mediator and name
 * is stored. Commands register per notification name and are wrapped in SendFunction.
 * sendNotification routes a notification to the commands; sendBackNotification routes it to the
 * observers. A notification named CMD_PROJECT_PUBLIC skips both routes: it is reposted on the main
 * looper and handed on as RES_PROJECT_PUBLIC. Commands that also implement CompletListener are
 * indexed for HTTP completion callbacks by handBackNotification.
 */
package org.belveto.framework.controller.control.imp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.belveto.framework.controller.control.interf.IFunction;
import org.belveto.framework.controller.control.interf.IObserver;
import org.belveto.framework.controller.net.http.client.ExceptionRespone;
import org.belveto.framework.controller.net.http.client.SingleTask;
import org.belveto.framework.controller.net.http.complet.CompletListener;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.ICommand;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.model.httpMode.HttpRequest;
import org.belveto.framework.model.viewMode.interf.IMediator;

public class ApplicationControler {

    protected static ApplicationControler mInstance = null;

    /**
     * Mediators keyed by getMediatorName; registering another mediator under the same name
     * replaces the earlier one.
     */
    protected Map<String, IMediator> mMeditorArray = new HashMap<>();

    /**
     * Notification name mapped to mediator name mapped to observer, so each mediator holds at most
     * one observer per notification name.
     */
    protected Map<String, Map<String, IObserver>> mRecieveArray = new HashMap<>();

    /**
     * Notification name mapped to entries keyed mediatorName + "_" + name, e.g. mediator "Login"
     * with command "CMD_X" is stored under "Login_CMD_X".
     */
    protected Map<String, Map<String, IFunction>> mSendArray = new HashMap<>();

    /**
     * Command name mapped to the most recently registered command for that name that implements
     * CompletListener.
     */
    protected Map<String, CompletListener> mHttpListener = new HashMap<>();

    private ApplicationControler() {

    }

    /**
     * Runs on the main thread after sendPublicNotification posts it. It builds a
     * RES_PROJECT_PUBLIC notification carrying the original mediator name, context, type and
     * object, and delivers it to every observer registered for RES_PROJECT_PUBLIC, whatever the
     * mediator name.
     */
    private void checkPublicNotification(INotification notitification) {
        if (mRecieveArray == null) {
            return;
        }
        synchronized (mRecieveArray) {
            if (!notitification.getName().equals("CMD_PROJECT_PUBLIC")) {
                return;
            }
            if (mRecieveArray != null && mRecieveArray.size() > 0) {
                Map<String, IObserver> idArray = mRecieveArray.get("RES_PROJECT_PUBLIC");
                if (idArray == null || idArray.size() < 1) {
                    return;
                }
                for (String key : idArray.keySet()) {
                    IObserver tempBack = idArray.get(key);
                    tempBack.notifyObserver(new Notification("RES_PROJECT_PUBLIC",
                            notitification.getMediatorName(), notitification.getContext(), notitification
                            .getType(), notitification.getObj()));
                }

            }
        }
    }

    public static ApplicationControler getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationControler();
        }
        return mInstance;
    }

    /**
     * A second registration from the same mediator for the same name overwrites the first, because
     * the inner map is keyed by mediator name.
     */
    private void registRecive(String recieveName, Observer back) {
        if (mRecieveArray == null) {
            mRecieveArray = new HashMap<>();
        }
        Map<String, IObserver> backFunction = mRecieveArray.get(recieveName);
        if (backFunction == null) {
            backFunction = new HashMap<>();
            backFunction.put(back.getMeditorName(), back);
            mRecieveArray.put(recieveName, backFunction);

        } else {
            backFunction.put(back.getMeditorName(), back);
        }
    }

    /**
     * The name entry is dropped once its last observer goes, so sendBackNotification finds nothing
     * and returns early.
     */
    private void remeveRecive(String reciveName, String mediatorName) {
        if (mRecieveArray == null) {
            return;
        }
        Map<String, IObserver> backFunction = mRecieveArray.get(reciveName);
        if (backFunction == null || backFunction.size() <= 0) {
            return;
        }
        if (backFunction.get(mediatorName) != null) {
            backFunction.remove(mediatorName);
        }
        if (backFunction.size() == 0) {
            mRecieveArray.remove(reciveName);
        }
    }

    /**
     * Each SendFunction checks the notification name itself, so entries under this map fire only
     * when their bound name matches.
     */
    private void sendAll(Map<String, IFunction> commands, INotification target) {
        for (String key : commands.keySet()) {
            commands.get(key).excute(target);
        }
    }

    /**
     * Posting defers delivery to the main looper's queue, so even a call made on the main thread
     * returns before any observer runs.
     */
    private void sendPublicNotification(final INotification target) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkPublicNotification(target);
            }
        });
    }

    /**
     * Only the static reference is cleared; the next getInstance builds an instance with empty
     * maps, and nothing registered on the old one carries over.
     */
    public static void setApplicationControlerEmpty() {
        mInstance = null;
    }

    /**
     * An empty or unknown mediator name drops the exception silently; otherwise an
     * ExceptionRespone for that mediator is posted to the main thread.
     */
    public void ExcetionNotify(SoftException e, String mediatorName) {
        if (TextUtils.isEmpty(mediatorName)
                || mMeditorArray == null) {
            return;
        }
        IMediator mMediator = mMeditorArray.get(mediatorName);
        if (mMediator != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ExceptionRespone(mMediator, e));
        }
    }

    /**
     * httpName must equal the name given to registCommand. handleCompleted runs synchronously on
     * the caller's thread.
     */
    public void handBackNotification(String httpName, Object backTarget) {
        if (mHttpListener == null) {
            return;
        }
        CompletListener command = mHttpListener.get(httpName);
        if (command != null) {
            command.handleCompleted(backTarget);
        }

    }

    /**
     * For the send map the first registration per mediator and name wins and later ones are
     * ignored. For the HTTP map the last CompletListener wins. E.g. A then B both register "CMD_X"
     * as listeners: both keep SendFunctions, but only B receives handleCompleted.
     */
    public void registCommand(String name, String mediatorName, ICommand command) {
        if (mSendArray == null) {
            mSendArray = new HashMap<>();
        }
        Map<String, IFunction> commandList = mSendArray.get(name);
        if (commandList == null) {
            commandList = new HashMap<>();
            commandList.put(mediatorName + "_" + name, new SendFunction(name, command));
            Logs.logPint("framework  >>>", "regist command " + mediatorName + "_" + name);
            mSendArray.put(name, commandList);
        } else if (commandList.get(mediatorName + "_" + name) == null) {
            commandList.put(mediatorName + "_" + name, new SendFunction(name, command));
            Logs.logPint("framework  >>>", "regist command " + mediatorName + "_" + name);
        }
        if (command instanceof CompletListener) {
            if (mHttpListener == null) {
                mHttpListener = new HashMap<>();
            }
            mHttpListener.put(name, (CompletListener) command);
        }
    }

    /**
     * Each interest gets its own BackFunction and Observer, keyed by the mediator's name.
     */
    public void registMediator(IMediator target) {
        if (mMeditorArray == null) {
            mMeditorArray = new HashMap<>();
        }
        Logs.logPint("framework  >>> ", "regist mediator " + target.getMediatorName());
        mMeditorArray.put(target.getMediatorName(), target);
        String[] reciveName = target.listNotificationInterests();
        if (reciveName == null || reciveName.length <= 0) {
            return;
        }
        for (String name : reciveName) {
            BackFunction back = new BackFunction(target);
            registRecive(name, new Observer(back, target.getMediatorName()));
        }
    }

    /**
     * Clears every registry but keeps this instance in place.
     */
    public void removeAll() {
        if (mRecieveArray != null) {
            mRecieveArray.clear();
        }
        if (mSendArray != null) {
            mSendArray.clear();
        }
        if (mMeditorArray != null) {
            mMeditorArray.clear();
        }
        if (mHttpListener != null) {
            mHttpListener.clear();
        }
    }

    /**
     * The HTTP listener for the name is removed only when no command is left under it. E.g. with A
     * and B registered, removing A leaves the listener, even if it was A's.
     */
    public void removeCommand(String name, String mediatorName) {
        if (mSendArray == null || mSendArray.size() < 1) {
            return;
        }
        Map<String, IFunction> commandList = mSendArray.get(name);
        if (commandList != null) {
            commandList.remove(mediatorName + "_" + name);
            Logs.logPint("framework  >>>", "remove command " + mediatorName + "_" + name);
        }
        if (commandList != null && commandList.size() == 0) {
            mSendArray.remove(name);
            if (mHttpListener != null) {
                mHttpListener.remove(name);
            }
            Logs.logPint("framework  >>>", "remove list command " + name);
        }
    }

    /**
     * Observers are removed using the interest list the mediator reports now, not the one it
     * reported at registration.
     */
    public void removeMediator(String mediatorName) {
        if (mMeditorArray == null) {
            return;
        }
        IMediator target = mMeditorArray.get(mediatorName);
        if (target != null) {
            String[] reciveName = target.listNotificationInterests();
            if (reciveName != null && reciveName.length > 0) {
                for (String name : reciveName) {
                    remeveRecive(name, mediatorName);
                }
            }
            mMeditorArray.remove(target.getMediatorName());
            Logs.logPint("framework  >>>", "remove mediator " + target.getMediatorName());
        }
    }

    /**
     * With a mediator name set, only the observer keyed by that name is notified. E.g. "RES_A"
     * from "Home" reaches Home's observer alone. With a null mediator name, every observer for the
     * name is notified.
     */
    public void sendBackNotification(INotification target) {
        if (mRecieveArray == null) {
            return;
        }
        if (target == null) {
            return;
        }
        //遍历所有注册的监听，只要监听了当前消息，就发送
        if ("CMD_PROJECT_PUBLIC".equals(target.getName())) {
            sendPublicNotification(target);
            return;
        }
        Map<String, IObserver> idArray = mRecieveArray.get(target.getName());
        if (idArray == null || idArray.size() <= 0) {
            return;
        }
        IObserver tempBack = null;
        for (String key : idArray.keySet()) {
            tempBack = idArray.get(key);
            if (target.getMediatorName() != null) {
                if (tempBack != null && target.getMediatorName().equals(key)) {
                    tempBack.notifyObserver(target);
                }
            } else if (tempBack != null) {
                tempBack.notifyObserver(target);
            }

        }
    }

    /**
     * When a mediator name is given but it has no entry under mediatorName + "_" + name, delivery
     * falls back to all commands registered for the name.
     */
    public void sendNotification(String mediatorName, INotification target) {
        if ("CMD_PROJECT_PUBLIC".equals(target.getName())) {
            sendPublicNotification(target);
            return;
        }
        if (mSendArray == null || mSendArray.size() == 0) {
            return;
        }
        Map<String, IFunction> commands = mSendArray.get(target.getName());
        if (commands == null || commands.size() < 1) {
            return;
        }
        if (mediatorName == null) {
            sendAll(commands, target);
        } else {
            IFunction function = commands.get(mediatorName + "_" + target.getName());
            if (function != null) {
                function.excute(target);
            } else {
                sendAll(commands, target);
            }
        }

    }

    public void sendNotification(String mediatorName, INotification[] targets) {
    }

    /**
     * Uses the notification's own mediator name as the routing key.
     */
    public void sendNotification(INotification target) {
        sendNotification(target.getMediatorName(), target);
    }

    /**
     * Each request gets a new SingleTask, and no reference to it is kept here.
     */
    public void sendRequest(HttpRequest request) {
        //新建一个task处理请求
        SingleTask task = new SingleTask();
        task.sendRequest(request);
    }

}
