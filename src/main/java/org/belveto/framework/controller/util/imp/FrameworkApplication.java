/*
 * Holds a static reference to the Application so that code without a Context can reach it. It is
 * set in the constructor and again in attachBaseContext, and is null until the Application is
 * created.
 */
package org.belveto.framework.controller.util.imp;

import android.app.Application;
import android.content.Context;

/**
 * @description 框架的Application；实例在attachBaseContext时即可取得（LogConfig的静态初始化需要它）
 */
public class FrameworkApplication extends Application {

	private static FrameworkApplication mFrameworkInstance;

	public FrameworkApplication() {
		super();
		mFrameworkInstance = this;
	}

	public static FrameworkApplication getFrameworkInstance() {
		return mFrameworkInstance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		mFrameworkInstance = this;
	}

}
