package com.garmerex.lib.view;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * View injection by annotation, over the fields and methods declared in the target's own class.
 * A field fooBar is bound to the view R.id.foo_bar unless the annotation gives an id; a method
 * onFooBarClick, with no parameter or one View parameter, is called when R.id.foo_bar is clicked.
 */
public class Views {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface InjectView {
		/** The view id; 0 takes the id from the field name. */
		int value() default 0;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface OnClick {
	}

	/**
	 * Assigns the views under root to the target's @InjectView fields and sets a click listener
	 * for each @OnClick method. Views that are not found leave the field null and get no listener.
	 */
	public static void inject(final Object target, View root) {
		try {
			for (Field field : target.getClass().getDeclaredFields()) {
				InjectView annotation = field.getAnnotation(InjectView.class);
				if (annotation != null) {
					int id = annotation.value() != 0 ? annotation.value() : getId(root, field.getName());
					field.setAccessible(true);
					field.set(target, id == 0 ? null : root.findViewById(id));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		for (final Method method : target.getClass().getDeclaredMethods()) {
			String name = method.getName();
			if (method.getAnnotation(OnClick.class) == null || !name.startsWith("on") || !name.endsWith("Click")) continue;

			int id = getId(root, name.substring(2, name.length() - 5));
			View view = id == 0 ? null : root.findViewById(id);
			if (view == null) continue;

			method.setAccessible(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (method.getParameterTypes().length == 1) {
							method.invoke(target, v);
						} else {
							method.invoke(target);
						}
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}

	/**
	 * Sets the target's @InjectView fields back to null.
	 */
	public static void reset(Object target) {
		try {
			for (Field field : target.getClass().getDeclaredFields()) {
				if (field.getAnnotation(InjectView.class) != null) {
					field.setAccessible(true);
					field.set(target, null);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The id of the name in snake case (fooBar or FooBar -> foo_bar), or 0 when there is none.
	 */
	private static int getId(View root, String name) {
		String idName = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
		return root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
	}
}
