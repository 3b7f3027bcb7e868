// Stand-in for xUtils 2's ViewUtils: sets the @ContentView layout of an activity, binds @ViewInject fields and
// wires @OnClick / @OnCompoundButtonCheckedChange methods as listeners. Views that are not found are skipped.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null) {
			activity.setContentView(contentView.value());
		}
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(final Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.") && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject viewInject = f.getAnnotation(ViewInject.class);
				View view = viewInject == null ? null : root.findViewById(viewInject.value());
				if (view != null) {
					try {
						f.setAccessible(true);
						f.set(handler, view);
					} catch (IllegalAccessException e) {
						// A field that cannot be set throws here, while xUtils logs the failure
						// and goes on injecting.
						throw new RuntimeException(e);
					}
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				OnClick onClick = m.getAnnotation(OnClick.class);
				for (int id : onClick == null ? new int[0] : onClick.value()) {
					View view = root.findViewById(id);
					if (view != null) {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								call(m, handler, v);
							}
						});
					}
				}
				OnCompoundButtonCheckedChange onChecked = m.getAnnotation(OnCompoundButtonCheckedChange.class);
				for (int id : onChecked == null ? new int[0] : onChecked.value()) {
					View view = root.findViewById(id);
					if (view instanceof CompoundButton) {
						((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								call(m, handler, buttonView, isChecked);
							}
						});
					}
				}
			}
		}
	}

	private static void call(Method m, Object handler, Object... args) {
		try {
			m.setAccessible(true);
			m.invoke(handler, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
