/*
 * Stand-in for the vendor's native encoder, muxer and streamer libraries (libRdBase, libRdVECore,
 * libLiveRecorder), which are not available: a Robolectric shadow that takes over every native
 * method of Recorder. It encodes nothing; it keeps the audio PCM and counts the video frames it is
 * given, writes the raw PCM to the output path on stop, and remembers the arguments of the last
 * calls so tests can check them.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@DoNotInstrument
@Implements(className = "com.rd.recorder.Recorder", isInAndroidSdk = false)
public class ShadowRecorder {
	/** 原生层"打开文件或连接服务器失败"，Recorder.findErrorInfo 映射为 -8 */
	public static final int ERROR_OPEN = -((1 << 16) | 2);
	/** apiRDVideoEncypt 写在文件头的标记 */
	private static final byte[] ENCRYPT_MARK = "RDVE-ENCRYPTED\0\0".getBytes(StandardCharsets.US_ASCII);

	private static final int APPLY_AUDIO_PARAM = 2;
	private static final int APPLY_PRIVATE_GET_LIVE_UPLOADED_TIME = 9;
	private static final int APPLY_PRIVATE_GET_RECORDERING_STATUS = 12;

	private final Map<Integer, int[]> features = new HashMap<>();
	private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
	private String outputPath;
	private String startParam;
	private boolean started;
	private boolean paused;
	private int videoFrames;
	private int previewFrames;
	private byte[] lastPreviewData;

	private boolean lastFront;
	private int[] lastTextureIds;
	private float[] lastRects;
	private boolean lastMixEncode;
	private GL2Renderer lastRenderer;

	private boolean mixEnabled;
	private double mixFactor;
	private int audioFilter = -1;
	private int nsLevel;
	private boolean muted;
	private Bitmap osdBitmap;

	private boolean transmitInitialized;

	@Implementation
	protected synchronized int initializeTransmit(long contextHandle) {
		transmitInitialized = true;
		return 0;
	}

	@Implementation
	protected synchronized int uninitializeTransmit() {
		transmitInitialized = false;
		return 0;
	}

	@Implementation
	protected synchronized int applyFeature(int feature, int[] params) {
		features.put(feature, params);
		if (feature == APPLY_PRIVATE_GET_RECORDERING_STATUS) {
			return started ? 0 : -1;
		}
		if (feature == APPLY_PRIVATE_GET_LIVE_UPLOADED_TIME) {
			return recordedMs();
		}
		return 0;
	}

	@Implementation
	protected synchronized void enableMixAudio(boolean enable) {
		mixEnabled = enable;
	}

	@Implementation
	protected synchronized void setMixAudioFactor(double factor) {
		mixFactor = factor;
	}

	@Implementation
	protected synchronized void onBind(RdMediaPlayer[] players) {
	}

	/** param: 本地 id|sourceUrl|outputPath|0|extra|scale，直播 id|url|outputPath|bufferTime */
	@Implementation
	protected synchronized int startStreamTransmission(String param, int colorSpace, long ctx, RdMediaPlayer[] players, int imageFormat) {
		startParam = param;
		String[] fields = param.split("\\|", -1);
		outputPath = fields.length > 2 ? fields[2] : null;
		File parent = null == outputPath ? null : new File(outputPath).getAbsoluteFile().getParentFile();
		if (null == parent || !parent.isDirectory() || !parent.canWrite()) {
			return ERROR_OPEN;
		}
		audio.reset();
		videoFrames = 0;
		previewFrames = 0;
		paused = false;
		started = true;
		return 0;
	}

	@Implementation
	protected synchronized int pauseStreamTransmission(RdMediaPlayer[] players) {
		paused = true;
		return 0;
	}

	@Implementation
	protected synchronized int continueStreamTransmission(RdMediaPlayer[] players) {
		paused = false;
		return 0;
	}

	/** 把收集的 PCM 原样写到输出文件 */
	@Implementation
	protected synchronized int stopStreamTransmission(RdMediaPlayer[] players) {
		started = false;
		paused = false;
		if (null != outputPath) {
			try (FileOutputStream out = new FileOutputStream(outputPath)) {
				audio.writeTo(out);
			} catch (IOException e) {
				return ERROR_OPEN;
			}
		}
		return 0;
	}

	@Implementation
	protected synchronized void setCameraPreviewData(byte[] data) {
		lastPreviewData = null == data ? null : data.clone();
		previewFrames++;
	}

	@Implementation
	protected synchronized void setCustomData(Bitmap bitmap, byte[] outData) {
	}

	@Implementation
	protected synchronized int videoEncodeAndTransmit() {
		if (started && !paused) {
			videoFrames++;
		}
		return Math.max(1, videoFrames);
	}

	@Implementation
	protected synchronized int videoTextureEncodeAndTransmit(long timestamp, boolean front, int[] textureIds, int[] extra, double mix, float[] rects, int beautifyLevel, int width, int height,
			GL2Renderer renderer, boolean mixEncode) {
		lastFront = front;
		lastTextureIds = textureIds;
		lastRects = rects;
		lastMixEncode = mixEncode;
		lastRenderer = renderer;
		if (started && !paused) {
			videoFrames++;
		}
		return Math.max(1, videoFrames);
	}

	/** 追加前 count 个采样，16位小端 PCM；静音时追加同样长度的0 */
	@Implementation
	protected synchronized int audioEncodeAndTransmit(short[] samples, int count) {
		if (started && !paused) {
			for (int i = 0; i < count; i++) {
				short s = muted ? 0 : samples[i];
				audio.write(s & 0xff);
				audio.write((s >> 8) & 0xff);
			}
		}
		return Math.max(1, count);
	}

	@Implementation
	protected synchronized int nativeAudioBytesEncodeAndTransmit(int channels, byte[] data, float volume, int pts, int duration) {
		if (started && !paused) {
			audio.write(muted ? new byte[data.length] : data, 0, data.length);
		}
		return Math.max(1, data.length);
	}

	@Implementation
	protected synchronized int setAudioDiscardTime(int time) {
		return 0;
	}

	@Implementation
	protected synchronized int setAudioFilter(int filterType) {
		audioFilter = filterType;
		return 0;
	}

	@Implementation
	protected synchronized int setAudioNsLevel(int level) {
		nsLevel = level;
		return 0;
	}

	@Implementation
	protected synchronized int updateOSD(Bitmap bitmap, int x, int y) {
		osdBitmap = bitmap;
		return 0;
	}

	@Implementation
	protected synchronized int setCountdownTime(long startTimeMillisecond) {
		return 0;
	}

	@Implementation
	protected synchronized int setAudioMute(boolean mute) {
		muted = mute;
		return 0;
	}

	/** 1 已加密，0 未加密，-1 文件不存在 */
	@Implementation
	protected static synchronized int apiIsRDEncyptVideo(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return -1;
		}
		try {
			return isMarked(file) ? 1 : 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** 文件不存在返回 -1；否则在文件头加标记(已有标记则不变)，返回 0 */
	@Implementation
	protected static synchronized int apiRDVideoEncypt(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return -1;
		}
		try {
			if (!isMarked(file)) {
				byte[] content = Files.readAllBytes(file.toPath());
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(ENCRYPT_MARK);
					out.write(content);
				}
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	private static boolean isMarked(File file) throws IOException {
		byte[] head = new byte[ENCRYPT_MARK.length];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			if (in.length() < head.length) {
				return false;
			}
			in.readFully(head);
		}
		return Arrays.equals(head, ENCRYPT_MARK);
	}

	@Implementation
	protected synchronized int getRecordUploadedTime() {
		return recordedMs();
	}

	@Implementation
	protected synchronized int getRecordFps() {
		return (int) (videoFrames * 1000L / Math.max(1, recordedMs()));
	}

	/** 按音频参数由 PCM 字节数算出的已录制毫秒数；未配置(或为0)时按 44100Hz 单声道16位 */
	private int recordedMs() {
		int channels = 1;
		int sampleRate = 44100;
		int bits = 16;
		int[] config = features.get(APPLY_AUDIO_PARAM);
		if (null != config && config.length >= 3 && config[0] > 0 && config[1] > 0 && config[2] >= 8) {
			channels = config[0];
			sampleRate = config[1];
			bits = config[2];
		}
		long frames = audio.size() / ((bits / 8) * channels);
		return (int) (frames * 1000L / sampleRate);
	}

	// ---- 供测试读取的状态 ----

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized String getStartParam() {
		return startParam;
	}

	public synchronized int getAudioBytes() {
		return audio.size();
	}

	public synchronized byte[] getAudioData() {
		return audio.toByteArray();
	}

	public synchronized int getVideoFrames() {
		return videoFrames;
	}

	public synchronized int getPreviewFrames() {
		return previewFrames;
	}

	public synchronized byte[] getLastPreviewData() {
		return lastPreviewData;
	}

	public synchronized int[] getFeature(int feature) {
		return features.get(feature);
	}

	public synchronized int getAudioFilter() {
		return audioFilter;
	}

	public synchronized int getNsLevel() {
		return nsLevel;
	}

	public synchronized boolean isMixEnabled() {
		return mixEnabled;
	}

	public synchronized double getMixFactor() {
		return mixFactor;
	}

	public synchronized Bitmap getOsdBitmap() {
		return osdBitmap;
	}

	public synchronized boolean getLastFront() {
		return lastFront;
	}

	public synchronized int[] getLastTextureIds() {
		return lastTextureIds;
	}

	public synchronized float[] getLastRects() {
		return lastRects;
	}

	public synchronized boolean isLastMixEncode() {
		return lastMixEncode;
	}

	public synchronized GL2Renderer getLastRenderer() {
		return lastRenderer;
	}

	public synchronized boolean isTransmitInitialized() {
		return transmitInitialized;
	}
}
