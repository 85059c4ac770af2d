package com.rd.recorder.api;

import android.opengl.GLSurfaceView;

/**
 * 来源自定义实现类
 */
public interface IRecorderSourceCustom {
    /**
     * 构建画布
     *
     * @param gl
     * @param outputWidth
     * @param outputHeight
     * @return <br/>
     * true: 处理成功.<br/>
     * false: 处理失败.
     */
    boolean initialize(GLSurfaceView gl, int outputWidth, int outputHeight);

    /**
     * 开始硬编码或者转推, 录制前触发, 视频编码输入处理.
     */
    boolean videoEncodeAndTransmitBegin();

    /**
     * 停止编码(结束), 视频编码输入处理.
     */
    boolean videoEncodeAndTransmitEnd();

    /**
     * 音频数据送入, 音频编码输入处理.
     *
     * @param data
     */
    boolean audioEncodeAndTransmit(byte[] data);

    /**
     * 混音音频数据送入, 音频编码输入处理.
     *
     * @param encodeIndex
     * @param data
     * @param vol
     * @param pts
     * @param duration
     */
    boolean audioMixEncodeAndTransmit(int encodeIndex, byte[] data, float vol, int pts, int duration);

    /**
     * 资源回收
     */
    void recycle();
}
