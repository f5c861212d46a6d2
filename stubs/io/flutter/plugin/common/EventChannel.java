// Stand-in for Flutter's io.flutter.plugin.common.EventChannel: Dart starts and stops a stream with
// "listen" and "cancel" calls; each event goes back to Dart as a one-element envelope [event].
package io.flutter.plugin.common;

import java.util.Collections;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.send(name, Collections.singletonList(event), null));
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            } else {
                reply.reply(null);
                return;
            }
            reply.reply(Collections.singletonList(null));
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
