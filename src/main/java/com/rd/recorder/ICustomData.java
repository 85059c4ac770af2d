package com.rd.recorder;

/** 自定义采集层数据, 只传递给渲染器 */
public interface ICustomData {
}
