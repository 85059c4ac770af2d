/*
 * Bridges camera face detection to a Handler: each callback wraps the detected faces array in a
 * message with what set to 501 and sends it to that handler.
 */
package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

class FaceDetectionForwarder implements Camera.FaceDetectionListener {
	private Handler handler;

	public FaceDetectionForwarder(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		Message msg = handler.obtainMessage();
		msg.what = 501;
		msg.obj = faces;
		msg.sendToTarget();
	}
}
