// Stand-in for the Flutter engine's BinaryMessenger, with no codec: it keeps each channel's handler, and its
// Dart side is callFromDart (a call that Dart makes on a channel) and invokedOnDart (what native invoked on Dart).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  public final List<MethodCall> invokedOnDart = new ArrayList<>();

  public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
    // An unhandled channel throws here; Flutter instead answers Dart with a missing-plugin error.
    handlers.get(channel).onMethodCall(call, result);
  }
}
