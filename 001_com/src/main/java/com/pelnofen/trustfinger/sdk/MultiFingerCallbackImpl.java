/*
 * Adds a raw-data hook; multiFingerCallback stays abstract for subclasses.
 */
package com.pelnofen.trustfinger.sdk;

public abstract class MultiFingerCallbackImpl implements MultiFingerCallback {
	//获取多指分指的原始图像数据
	public abstract void segmentRawData(byte[] rawdata);
}
