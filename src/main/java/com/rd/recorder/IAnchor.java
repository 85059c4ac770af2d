package com.rd.recorder;

/** 主播端, 决定推流失败后是否重推 */
public interface IAnchor {
	/** 是否允许重新推流 */
	boolean canRepush();
}
