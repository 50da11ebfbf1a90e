/*
 * Defines an unchecked exception that carries a Type, which maps integer codes to named errors: 0
 * means success and negative values are errors grouped in hundreds by area. TrustFinger's
 * checkError builds it from nonzero codes.
 */
package com.pelnofen.trustfinger.sdk;

public class TrustFingerException extends RuntimeException {
	/**
	 * Every constant has a distinct code, which fromCode relies on to find at most one match.
	 */
	public static enum Type {
		
		SUCCESS(0), FAIL(-1),
		
		DEVICE_NOT_FOUND(-100),
		DEVICE_NOT_AUTHORILIZED(-101),
		DEVICE_NOT_INITIALIZED(-102),
		DEVICE_NOT_CONNECTED(-103),
		DEVICE_NOT_OPENED(-104),
		DEVICE_GET_INTERFACE_FAIL(-105),
		DEVICE_GET_ENDPOINT_FAIL(-106),
		DEVICE_GET_CONNECTION_FAIL(-107),
		DEVICE_NO_USB_HOST_FEATURE(-108),
		DEVICE_NOT_ACCESSIBLE(-109),
		DEVICE_ALREADY_OPENED(-110),
		DEVICE_ALREADY_CLOSED(-111),
		
		API_NOT_SUPPORTED(-203),
		
		FAKE_FINGER(-223),		
	    NO_FINGER(-302),
	    CAPTURE_FAIL(-303),
	    CAPTURE_ERROR(-304),
	    
	    TRANSFER_PACKET_ERROR(-604),
	    TRANSFER_READ_ERROR(-605),
	    TRANSFER_WRITE_ERROR(-606),
	    TRANSFER_CONTROL_ERROR(-607),
	    
		INVALID_PARAM_VALUE(-900),
		NOT_ENOUGH_MEMORY(-901),
		INVALID_DEVICE_INDEX(-903),
		FP_FEATURE_CONVERT_ERROR(-904),
		FP_BAD_IMAGE(-905),
		FP_INVALID_DATA(-906),
		INIT_ALGORITHM_ERROR(-907),
		SENSOR_SN_CHANGE(-908),
		
		UNKNOW_TYPE(-1000),
		
		GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER(-2004),
		
		UNKNOW_ERROR(-2000);
		

		/**
		 * Linear search over all constants; an unlisted code returns null rather than throwing, so
		 * -102 gives DEVICE_NOT_INITIALIZED but -150 gives null.
		 */
		public static Type fromCode(int code) {
			for (Type type : values()) {
				if (type.code == code)
					return type;
			}

			return null;
		}

		public final int toCode() {
			return code;
		}

		private Type(int code) {
			this.code = code;
		}

		private final int code;
	}

	/**
	 * Package-private and sets no message, so callers tell errors apart through getType.
	 */
	TrustFingerException(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	private static final long serialVersionUID = 1L;
	private final Type type;
}
