package com.rd.recorder.api;

/** 视频特效回调, 设置后预览不再叠加美颜滤镜 */
public interface IRecorderTextureCallBack {
}
