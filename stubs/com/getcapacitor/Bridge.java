// Stand-in for the Capacitor bridge (com.getcapacitor), which is not buildable here: only the
// members this project calls, plus the host's part. See README.md.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The host's side of the web layer: owns the WebView, creates and loads the registered plugins,
 * dispatches the web layer's calls to their {@link PluginMethod}s and hands events to the web
 * layer's listeners.
 */
public class Bridge {

    /** A web layer listener of one plugin event. */
    public interface EventListener {
        void onEvent(JSObject data);
    }

    private static final String SERVER_URL = "https://localhost";

    private final ComponentActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    /** Retained events sent while the web layer had no listener for them, kept for its first listener. */
    private final Map<String, List<JSObject>> unheardEvents = new HashMap<>();

    Bridge(ComponentActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            String name = annotation != null && !annotation.name().isEmpty()
                ? annotation.name() : pluginClass.getSimpleName();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.attach(this);
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create plugin " + name, e);
            }
        }
    }

    /** Loads every plugin, then the app's page. */
    void load() {
        for (Plugin plugin : plugins.values()) {
            plugin.load();
        }
        webView.loadUrl(SERVER_URL);
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public String getServerUrl() {
        return SERVER_URL;
    }

    public Context getContext() {
        return activity;
    }

    public ComponentActivity getActivity() {
        return activity;
    }

    /** The loaded plugin registered under this name, or null. */
    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /**
     * Runs a web layer call: finds the plugin and its {@link PluginMethod}, parses the JSON
     * options and invokes the method on this thread. The listener gets the resolve or reject.
     */
    public void callPluginMethod(String pluginName, String methodName, String optionsJson, PluginCall.Listener listener) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            listener.onReject("\"" + pluginName + "\" plugin is not implemented on android", null);
            return;
        }
        Method method = findPluginMethod(plugin.getClass(), methodName);
        if (method == null) {
            listener.onReject("\"" + pluginName + "." + methodName + "()\" is not implemented on android", null);
            return;
        }
        JSObject options;
        try {
            options = new JSObject(optionsJson == null || optionsJson.isEmpty() ? "{}" : optionsJson);
        } catch (JSONException e) {
            listener.onReject("Invalid call options: " + e.getMessage(), e);
            return;
        }
        PluginCall call = new PluginCall(options, listener);
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            listener.onReject(String.valueOf(cause.getMessage()), cause instanceof Exception ? (Exception) cause : null);
        } catch (IllegalAccessException e) {
            listener.onReject(e.getMessage(), e);
        }
    }

    /** Adds a web layer listener; retained events that no listener heard yet are handed to it at once. */
    public void addListener(String pluginName, String eventName, EventListener listener) {
        String key = pluginName + "." + eventName;
        List<JSObject> pending;
        synchronized (listeners) {
            listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
            pending = unheardEvents.remove(key);
        }
        if (pending != null) {
            for (JSObject data : pending) listener.onEvent(data);
        }
    }

    void triggerListeners(Plugin plugin, String eventName, JSObject data, boolean retainUntilConsumed) {
        String key = null;
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            if (entry.getValue() == plugin) key = entry.getKey() + "." + eventName;
        }
        if (key == null) return;
        List<EventListener> targets;
        synchronized (listeners) {
            List<EventListener> registered = listeners.get(key);
            if (registered == null) {
                if (retainUntilConsumed) unheardEvents.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
                return;
            }
            targets = new ArrayList<>(registered);
        }
        for (EventListener listener : targets) listener.onEvent(data);
    }

    private static Method findPluginMethod(Class<?> pluginClass, String methodName) {
        for (Method method : pluginClass.getMethods()) {
            if (method.getName().equals(methodName)
                && method.isAnnotationPresent(PluginMethod.class)
                && method.getParameterCount() == 1
                && method.getParameterTypes()[0] == PluginCall.class) {
                return method;
            }
        }
        return null;
    }
}
