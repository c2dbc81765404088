package com.dralatec.traceback;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.tracking.ActivityProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Helpers the integrations share: reflection, JSON, views and error reports. */
public final class IntegrationUtils {
    /** Activity and view listener setups the integrations asked for, kept as given. */
    static final List<JSONObject> listenerSetups = Collections.synchronizedList(new ArrayList<JSONObject>());

    private IntegrationUtils() {
    }

    /** A field found on an object, with the value it held. */
    public static final class ObjectField {
        private final Field field;
        private final Object value;

        ObjectField(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        public Field getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }
    }

    public interface ObjectFieldChecker {
        boolean check(ObjectField field);
    }

    public interface FieldGetter {
        Field[] get(Object o);
    }

    public static void setupActivityListener(JSONObject info) {
        listenerSetups.add(info);
    }

    public static void setupViewListeners(JSONObject info) {
        listenerSetups.add(info);
    }

    public static void setupFrameListener(FrameListener listener) {
        ActivityProvider.getInstance().addFrameListener(listener);
    }

    public static void removeFrameListener(FrameListener listener) {
        ActivityProvider.getInstance().removeFrameListener(listener);
    }

    /** Copies every entry of source into target; a null source copies nothing. */
    public static void copyJSONEntries(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
            }
        }
    }

    /** A copy of the object, or an empty object for null. */
    public static JSONObject copyJSONObject(JSONObject source) {
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, source);
        return copy;
    }

    public static JsContext createJsContext(String js) {
        return new JsContext(js);
    }

    /** The cached script for the name and version; a missing one is asked from the tracking server. */
    public static String getUtilsJs(String name, String version, JsCallback callback) {
        return ActivityProvider.getInstance().getScript(name, version, callback);
    }

    /** The package named by an "id=" parameter of a store link, or null. */
    public static String extractPackageNameFromString(String url) {
        Matcher m = Pattern.compile("[?&]id=([A-Za-z0-9_.]+)").matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : null;
    }

    public static String getQueryParameter(String url, String name) {
        return Uri.parse(url).getQueryParameter(name);
    }

    public static Activity getCurrentActivity() {
        return ActivityProvider.getInstance().lifecycle.getCurrentActivity();
    }

    /** The first web view in the activity's views, down to depth levels (negative: any depth), of the type if given. */
    public static WebView getAdWebViewFromActivity(Activity activity, int depth, Class type) {
        if (activity == null) {
            return null;
        }
        return findWebView(activity.getWindow().getDecorView(), depth, type);
    }

    private static WebView findWebView(View view, int depth, Class type) {
        if (view instanceof WebView && (type == null || type.isInstance(view))) {
            return (WebView) view;
        }
        if (depth == 0 || !(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = findWebView(group.getChildAt(i), depth - 1, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static boolean isViewVisible(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The fields of the object's class (or of the class given), with those of its superclasses if asked. */
    public static Field[] getFields(Object o, boolean withSuperclasses) {
        List<Field> fields = new ArrayList<>();
        for (Class c = (o instanceof Class) ? (Class) o : o.getClass(); c != null && c != Object.class;
                c = withSuperclasses ? c.getSuperclass() : null) {
            Collections.addAll(fields, c.getDeclaredFields());
        }
        return fields.toArray(new Field[0]);
    }

    public static Field getFirstFieldOfType(Object o, Class type) {
        return getFirstFieldOfType((o instanceof Class) ? (Class) o : o.getClass(), type, false);
    }

    /** The first field declared with exactly the type, made accessible, or null. */
    public static Field getFirstFieldOfType(Class owner, Class type, boolean withSuperclasses) {
        for (Field field : getFields(owner, withSuperclasses)) {
            if (field.getType().equals(type)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    public static Field getFirstFieldWithPrefix(Class owner, String prefix) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().startsWith(prefix)) {
                return field;
            }
        }
        return null;
    }

    /** The value of the first String field whose name starts with the prefix (static fields for a class). */
    public static String getFirstString(Object o, String prefix) {
        for (Field field : getFields(o, true)) {
            if (field.getType().equals(String.class) && field.getName().startsWith(prefix)
                    && (!(o instanceof Class) || Modifier.isStatic(field.getModifiers()))) {
                try {
                    field.setAccessible(true);
                    return (String) field.get(o instanceof Class ? null : o);
                } catch (IllegalAccessException e) {
                }
            }
        }
        return null;
    }

    /**
     * Searches the object's fields, and the fields of values whose class name starts with one of the
     * names, down to depth levels, for the first field the checker accepts.
     */
    public static ObjectField getObjectField(Object root, ObjectFieldChecker checker, FieldGetter getter,
            List<String> classNames, int depth) {
        return findObjectField(root, checker, getter, classNames, depth, new HashSet<Object>());
    }

    private static ObjectField findObjectField(Object o, ObjectFieldChecker checker, FieldGetter getter,
            List<String> classNames, int depth, Set<Object> visited) {
        if (o == null || depth < 0 || !visited.add(o)) {
            return null;
        }
        List<Object> inner = new ArrayList<>();
        for (Field field : getter.get(o)) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                ObjectField candidate = new ObjectField(field, field.get(o));
                if (checker.check(candidate)) {
                    return candidate;
                }
                Object value = candidate.getValue();
                for (String name : classNames) {
                    if (value != null && value.getClass().getName().startsWith(name)) {
                        inner.add(value);
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        for (Object value : inner) {
            ObjectField found = findObjectField(value, checker, getter, classNames, depth - 1, visited);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void sendErrorForIntegration(String tag, String message, String integration, Throwable t) {
        sendErrorForIntegration(tag, message, integration, t, null);
    }

    /** Logs the error and reports it to the tracking server. */
    public static void sendErrorForIntegration(String tag, String message, String integration, Throwable t,
            JSONObject extra) {
        LogUtils.LogError(tag, message, t);
        JSONObject data = copyJSONObject(extra);
        try {
            data.put("message", message);
            data.put(LocalEventConsts.EVENT_KEY_INTEGRATION, integration);
            data.put("exception", String.valueOf(t));
        } catch (JSONException e) {
        }
        if (ActivityProvider.getInstance() != null) {
            ActivityProvider.getInstance().addReport(LocalEventConsts.EVENT_ERROR, data);
        }
    }
}
