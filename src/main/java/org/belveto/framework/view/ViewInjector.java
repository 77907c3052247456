package org.belveto.framework.view;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;

/**
 * @description @ELayout与@EWidget的读取（BaseActivity、BaseFragment共用）
 */
final class ViewInjector {

	private ViewInjector() {
	}

	/**
	 * The @ELayout of the class or of its nearest superclass below base; null if none has one.
	 */
	static ELayout findLayout(Class<?> clazz, Class<?> base) {
		for (Class<?> c = clazz; c != null && c != base; c = c.getSuperclass()) {
			ELayout layout = c.getAnnotation(ELayout.class);
			if (layout != null) {
				return layout;
			}
		}
		return null;
	}

	/**
	 * Sets every @EWidget field of target's class and its superclasses below base to
	 * root.findViewById(id).
	 */
	static void inject(Object target, Class<?> base, View root) {
		for (Class<?> c = target.getClass(); c != null && c != base; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				EWidget widget = field.getAnnotation(EWidget.class);
				if (widget == null || Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				View view = root == null ? null : root.findViewById(widget.id());
				if (view != null && !field.getType().isInstance(view)) {
					throw new IllegalStateException("@EWidget " + c.getName() + "." + field.getName() + " is a "
							+ field.getType().getName() + " but the layout's view is a " + view.getClass().getName());
				}
				field.setAccessible(true);
				try {
					field.set(target, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

}
