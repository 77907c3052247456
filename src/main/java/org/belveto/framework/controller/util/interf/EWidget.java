/*
 * Field annotation kept at runtime so that ViewInjector can read which view id to look up and
 * assign to the field.
 */
package org.belveto.framework.controller.util.interf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 控件注入：BaseActivity/BaseFragment把该id的View赋给字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EWidget {
	int id();
}
