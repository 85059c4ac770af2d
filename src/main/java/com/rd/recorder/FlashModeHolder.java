package com.rd.recorder;

/**
 * 切换摄像头后需要恢复的闪光模式
 */
final class FlashModeHolder {

    /**
     * This is static, so it is shared by every camera view. Null means no mode is saved.
     */
    private static String flashMode;

    static void setFlashMode(String mode) {
        flashMode = mode;
    }

    /**
     * 清除保存的闪光模式
     */
    static void clear() {
        flashMode = null;
    }
}
