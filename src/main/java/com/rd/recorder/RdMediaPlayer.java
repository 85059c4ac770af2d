package com.rd.recorder;

/**
 * 播放器类型：原生录制层可以把它的声音混入录制的音频。
 * 这里只作为类型使用，没有成员。
 */
class RdMediaPlayer {
}
