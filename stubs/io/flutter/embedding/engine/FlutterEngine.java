// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine, for hosts without the Flutter
// runtime: it attaches plugins and an activity, and joins two messenger ends, the platform's (handed
// to plugins) and Dart's (where the host plays the Dart app), checking each value as Flutter's
// standard codec would and allowing one reply per message.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FlutterEngine {
    private final End platform = new End();
    private final End dart = new End();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private Activity activity;

    public FlutterEngine(Context context) {
        platform.peer = dart;
        dart.peer = platform;
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), platform);
    }

    /** Dart's end of the same channels. */
    public BinaryMessenger getDartSide() {
        return dart;
    }

    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activity != null && plugin instanceof ActivityAware) {
            Activity a = activity;
            ((ActivityAware) plugin).onAttachedToActivity(() -> a);
        }
    }

    public void attachToActivity(Activity a) {
        activity = a;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> a);
            }
        }
    }

    /** Dart side of an EventChannel: starts listening; each event is handed to sink. */
    public void listen(String channel, EventChannel.EventSink sink) {
        dart.setMessageHandler(channel, (message, reply) -> sink.success(((List<?>) message).get(0)));
        dart.send(channel, new MethodCall("listen", null), null);
    }

    private static final class End implements BinaryMessenger {
        private End peer;
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            checkValue(message);
            AtomicBoolean done = new AtomicBoolean();
            BinaryReply reply = r -> {
                checkValue(r);
                if (done.getAndSet(true)) {
                    throw new IllegalStateException("Reply already submitted");
                }
                if (callback != null) {
                    callback.reply(r);
                }
            };
            BinaryMessageHandler handler = peer.handlers.get(channel);
            if (handler == null) {
                // No handler on the other side: the sender gets a null reply.
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    /** Throws for what Flutter's standard codec cannot encode. */
    private static void checkValue(Object v) {
        if (v == null || v instanceof Boolean || v instanceof Number || v instanceof String
                || v instanceof byte[] || v instanceof int[] || v instanceof long[] || v instanceof double[]) {
            return;
        }
        if (v instanceof MethodCall) {
            checkValue(((MethodCall) v).arguments);
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) {
                checkValue(o);
            }
        } else if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                checkValue(e.getKey());
                checkValue(e.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + v);
        }
    }
}
