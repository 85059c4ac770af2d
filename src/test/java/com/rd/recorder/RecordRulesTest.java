/*
 * Tests two rules without preparing a camera. The first is how negative native error codes map to
 * the result code and message an app sees. The second is how RecordBroadcast routes incoming
 * intents to its callbacks, checked by feeding one intent of each kind to a receiver that logs its
 * calls and comparing the exact order and arguments.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordRulesTest extends PhoneTestBase {

    private static String mapped(int code) {
        // Joins the entry's app result and message with a space. A code with no entry would give a
        // null info here, so only mapped codes are passed.
        ErrorInfo info = Recorder.findErrorInfo(code);
        return info.appResult + " " + info.message;
    }

    @Test
    public void nativeCodesMapToAppResults() {
        // The code is built as a high part shifted left 16 bits, or-ed with a low part, then
        // negated: -((3 << 16) | 2) = -(196608 + 2) = -196610, which maps to app result -8.
        assertEquals("-8 \u6253\u5f00\u6587\u4ef6\u6216\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01", mapped(-((3 << 16) | 2)));
        // -((7 << 16) | 10056) = -(458752 + 10056) = -468808, which maps to app result -201.
        assertEquals("-201 ImageReader\u989c\u8272\u683c\u5f0f\u4e0d\u5339\u914d!", mapped(-((7 << 16) | 10056)));
        // codes in no table entry leave the caller's own fallback (-1 for a stop) in force
        assertNull(Recorder.findErrorInfo(-((5 << 16) | 99)));
        assertNull(Recorder.findErrorInfo(-2));
    }

    @Test
    public void broadcastsReachTheirCallbacks() {
        List<String> got = new ArrayList<>();
        RecordBroadcast receiver = new RecordBroadcast() {
            public void onScreenShot(Context c, int code, String path) { got.add("shot " + code + " " + path); }
            public void onRecordPrepared(Context c) { got.add("prepared"); }
            public void onRecordProgress(Context c, int progress, String msg) { got.add("progress"); }
            public void onLocalRecordFailed(Context c, int result, String info) { got.add("localFailed " + result + " " + info); }
            public void onLocalRecordEnd(Context c, int code, String info) { got.add("localEnd " + code + " " + info); }
            public void onLocalRecordBegin(Context c, int code, String info) { got.add("localBegin"); }
            public void onLiveRecordFailed(Context c, int result, String info) { got.add("liveFailed " + result + " " + info); }
            public void onLiveRecordEnd(Context c, int code, String info) { got.add("liveEnd " + code + " " + info); }
            public void onLiveRecordBegin(Context c, int code, String info) { got.add("liveBegin"); }
            public void onRecordStatus(Context c, int time, int value) { got.add("status"); }
            public void onCamera(int code, String msg) { got.add("camera " + code + " " + msg); }
            public void onError(int code, String msg) { got.add("error"); }
            public void onFinish() { got.add("finish"); }
            public void onReconnection(int code, String msg) { got.add("reconnection " + code + " " + msg); }
        };
        // This local-result intent carries result and result_info extras but no type. It is
        // dispatched as a local failure, giving "localFailed -3 mic".
        Intent localResult = RecordBroadcast.createLocalResultIntent();
        localResult.putExtra("result", -3);
        localResult.putExtra("result_info", "mic");
        // The second argument of createStopIntent and the type given to createResultIntent select
        // local (2) or live (1), as the expected list shows. A reconnect intent and a message
        // intent both reach onReconnection, with 1 and 2 as codes. The intent with an unknown
        // action produces no call, so ten intents yield nine entries.
        List<Intent> intents = Arrays.asList(
                RecordBroadcast.createStopIntent(0, 2, 1, "/a.mp4"),
                RecordBroadcast.createStopIntent(0, 1, 4, "rtmp"),
                result(2, -15, "video"),
                result(1, -10, "push"),
                localResult,
                RecordBroadcast.createErrorIntent("cam"),
                RecordBroadcast.createReconnectIntent("again"),
                RecordBroadcast.createMessageIntent("note"),
                RecordBroadcast.createCaptureIntent(1, "/s.jpg"),
                new Intent("other.action").putExtra(RecordBroadcast.EXTRA_KIND, 1));
        for (Intent intent : intents) {
            receiver.onReceive(app, intent);
        }
        assertEquals(Arrays.asList("localEnd 1 /a.mp4", "liveEnd 4 rtmp", "localFailed -15 video",
                "liveFailed -10 push", "localFailed -3 mic", "camera -2 cam", "reconnection 1 again",
                "reconnection 2 note", "shot 1 /s.jpg"), got);
    }

    private static Intent result(int type, int code, String info) {
        // Builds a result intent of the given type and adds the code and text under the "result"
        // and "result_info" keys.
        Intent intent = RecordBroadcast.createResultIntent(0, type);
        intent.putExtra("result", code);
        intent.putExtra("result_info", info);
        return intent;
    }
}
