// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not
// served). It carries codec values (null, Boolean, Number, String, typed arrays, List, Map) and
// MethodCalls instead of encoded bytes; FlutterEngine holds the two ends, the platform's and Dart's.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sends a message to the other end's handler for channel; reply gets its answer. */
    void send(String channel, Object message, BinaryReply callback);

    /** Handles the messages the other end sends on channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
