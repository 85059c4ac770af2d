package com.rd.recorder.api;

/** 音频滤镜 */
public enum AudioFilter {
	/** 原声(无变声) */
	AUDIO_FILTER_NORMAL,
	/** 男声 */
	AUDIO_FILTER_BOY,
	/** 女声 */
	AUDIO_FILTER_GIRL,
	/** 怪兽 */
	AUDIO_FILTER_MONSTER,
	/** 卡通人物 */
	AUDIO_FILTER_CARTOON,
	/** 卡通人物(快速模式) */
	AUDIO_FILTER_CARTOON_QUICK,
	/** 纯混响 */
	AUDIO_FILTER_REVERB,
	/** 回音 */
	AUDIO_FILTER_ECHO,
	/** 回音2 */
	AUDIO_FILTER_ECHO2,
	/** 回音3 */
	AUDIO_FILTER_ECHO3,
	/** 回音4 */
	AUDIO_FILTER_ECHO4,
	/** 室内 */
	AUDIO_FILTER_ROOM,
	/** 舞台 */
	AUDIO_FILTER_DANCE,
	/** KTV */
	AUDIO_FILTER_KTV,
	/** 工厂 */
	AUDIO_FILTER_FACTORY,
	/** 竞技场 */
	AUDIO_FILTER_ARENA,
	/** 电音 */
	AUDIO_FILTER_ELECTRI,
}
