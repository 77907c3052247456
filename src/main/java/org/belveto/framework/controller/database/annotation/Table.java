/*
 * Runtime-retained class annotation that FinalDb reads through reflection to choose the table name
 * for a model class.
 */
package org.belveto.framework.controller.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 模型类对应的表名；没有此注解时用类的简单名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String name();
}
