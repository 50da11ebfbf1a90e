/*
 * Integer status codes for multi-finger capture: plane capture outcomes, segmentation outcomes,
 * rolling outcomes, a marking base index, negative algorithm results and roll callback events. The
 * groups reuse values, so a code has meaning only together with the group the caller expects.
 */
package com.pelnofen.trustfinger.sdk;

public class MultiFingerProcessResult {
	/**
	 * Capture codes run from 1 to 5; 6 and 7 are unused.
	 */
	public final static int ON_CAPTURE_IMAGE                         = 1;  //当前图像帧发送给上层进行处理
	public final static int LFDCHECK_FAIL_END                        = 2;  //LFD检测失败 
	public final static int UNKNOWN_FAIL                             = 3;  //未知错误 
	public final static int ON_CAPTURE_IMAGE_FAILT                   = 4;  //平面采集时传送图像给上层出现意外错误
	
	public final static int CAPTURE_CANCLE                           = 5;  //手指松开 
	/**
	 * Segmentation codes run from 8 to 14; 15 is unused before the rolling group.
	 */
	public final static int ON_SEGMENT_IMAGE                         = 8;  //slap|roll(FullRoll)图像算法处理完成
	public final static int SEGMENT_PROCESS_SUCCESS                  = 9;  //分割接口处理结果 
	public final static int SEGMENT_EXTRACT_FEATURE_FAIL             = 10; //分割成功，但提取特征出错 
	public final static int SEGMENT_TIMEOUT_OR_FORCESTOP_END         = 11; //采集超时或被外部中断 
	public final static int SEGMENT_FINGER_NUMBER_NOT_MATCH_FAIL     = 12; //采集及检测手指的数量与设置的不一致
	public final static int SEGMENT_FINGER_CONTRASTRATIO_TOO_LOW     = 13; //对比率太低 ,返回采集无法继续
	public final static int SEGMENT_FINGER_CAPTURE_FAILT             = 14; //分割采集失败		
	
	/**
	 * Rolling codes run from 16 to 26, but 22 belongs to CAPUTERE_MARK_BG and is not a rolling
	 * result.
	 */
	public final static int ON_ROLLING_IMAGE                         = 16;  //滚动图像算法处理完成 
	public final static int ROLLING_PROCESS_SUCCESS                  = 17; //滚动图像算法的处理完成
	public final static int ROLLING_IMAGE_AREA_SMALL_FAIL            = 18; //滚动提取的面积太小，无法继续 
	public final static int ROLLING_EXTRACT_FEATURE_FAIL             = 19; //滚动面积够，但提取失败 
	public final static int ROLLING_TIMEOUT_OR_FORCESTOP_FAIL        = 20; //滚动异常 超时或被外部中断
	public final static int ROLLING_FINGER_BACK_FAIL                 = 21; //滚动手指回退无法继续	
	public final static int ROLLING_CHECK_MANY_FINGER_FAIL           = 23; //滚动过程中如果检测到两根以上失败 	
	public final static int ROLLING_ALG_INIT_FAIL   		         = 24; //滚动过程中算法初始化失败 	
	public final static int ROLLING_NO_SEGMENT_FINGER_FAIL           = 25; //滚动过程中分割出现异常
	public final static int ROLLING_IMAGE_CAPTURE_TOO_LOW            = 26; //滚动过程采集的图像太差	
	
	/*    标记功能,本功能开启情况下,设置标记的图像索引 */
	public final static int CAPUTERE_MARK_BG                         = 22; //背景图像有多根手指 ,起始索引,不代表具体值	 
	/*  标记功能 end    ...  */

	public final static int SEGMENT_NO_FINGER	                     = -2; //未检到手指
	/**
	 * Negative segmentation results overlap the roll results below: -2 and -4 appear in both sets.
	 */
	public final static int SEGMENT_LEFT_RIGHT_HAND_NO_MATCH         = -4; //采集的4根手指与算法检测结果的左右手指不一致 
	public final static int SEGMENT_IMAGE_QUALITY_LOW                = -5; //图像质量太低
	public final static int SEGMENT_FINGER_NUMBER_NO_MATCH           = -8; //检测到的手指数量不一致	
    
	/**
	 * For example, -2 means SEGMENT_NO_FINGER or ROLL_CHECK_MANY_FINGER depending on which
	 * algorithm returned it.
	 */
	public final static int ROLL_CHECK_MANY_FINGER                   = -2;//滚动过程中如果检测到两根以上失败 	
	public final static int ROLL_ALG_INIT_FAIL                       = -3;//算法初始化失败
	public final static int ROLL_NO_SEGMENT_FINGER                   = -4;//滚动过程中分割出现异常
	
	/**
	 * Roll event codes 1 to 3 equal ON_CAPTURE_IMAGE, LFDCHECK_FAIL_END and UNKNOWN_FAIL, so keep
	 * them apart from the status codes.
	 */
	public final static int ROLL_END                                 = 1;//滚动图像算法结束回调  
	public final static int ROLL_CHECK_MATCH_FINGER                  = 2;//连续检到多手指回调 
	public final static int ROLL_BACK                                = 3;//滚动手指回退的回调
	
}
