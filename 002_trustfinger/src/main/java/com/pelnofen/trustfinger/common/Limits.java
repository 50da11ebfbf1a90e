/*
 * Groups fixed integer settings for fingerprint templates, packet framing and sizes, timeouts,
 * retries, capture counts, matching and quality thresholds, and algorithm mode flags as private
 * static fields of a final class.
 */
package com.pelnofen.trustfinger.common;

public final class Limits {

	private static int FINGER_TEMPLATE_VERSION = 149;

	private static int FINGER_TEMPLATE_SIZE = 8;

	private static int FINGER_MATCH_THRESHOLD_A = 2;

	private static int FINGER_MATCH_THRESHOLD_B = 2;

	/**
	 * At 8192, the maximum packet length equals eight blocks of BLOCK_LENGTH (8 × 1024).
	 */
	private static int MAX_PACKET_LENGTH = 8192;

	private static int PACKET_COMMAND_HEADER_LENGTH = 12;

	private static int BLOCK_LENGTH = 1024;

	private static int FIELD_LENGTH = 4;

	private static int PACKET_RESPONSE_HEADER_LENGTH = 12;

	private static int DEFAULT_TIMEOUT = 5000;

	private static int RESPONSE_LENGTH = 12;

	private static int SCAN_TIMEOUT = 30;
	
	private static int MAX_READ_WRITE_RETRY = 4;
	
	private static int MIN_CAPTURE_FINGER = 2;
	
	private static int  MAX_CAPTURE_INTERVAL = 4;

	private static int MAX_RETRY_COUNT = 20;
	
	private static int QA_THRESHOLD = 2;
	
	private static int QB_THRESHOLD = 2;
	
	private static int RETURN_FEATURE_DATA_MODE = 1;
	
	private static int USE_FLOATING_STARTING_ANGLE = 1;
	
	private static int DISABLE_FINGER_DIRECTION = 1;
	
}
