/*
 * Class annotation kept at runtime so that ViewInjector.findLayout can read the layout resource
 * id.
 */
package org.belveto.framework.controller.util.interf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 界面的布局：BaseActivity/BaseFragment据此设置内容视图
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ELayout {
	int Layout();
}
