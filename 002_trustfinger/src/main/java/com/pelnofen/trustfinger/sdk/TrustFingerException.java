package com.pelnofen.trustfinger.sdk;

/**
 * <p>Library-specific exceptions.</p>
 */
public class TrustFingerException extends RuntimeException {

    /**
     * Version specifier for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Error type associated with the exception.
     * 
     * @see TrustFingerException#TrustFingerException(ErrorType)
     * @see TrustFingerException#getType()
     */
    private final ErrorType type;

    /**
     * <p>Constructs a new instance with a given error type.</p>
     * 
     * @param type - The error type associated with the exception.
     */
    TrustFingerException(ErrorType type) {

        // The exception is unchecked, so callers need not declare it. Its message stays null, so
        // getType carries the only detail.
        this.type = type;
    }

    /**
     * <p>Returns an error type constant describing the cause of the exception.</p>
     * 
     * @return The associated error type.
     */
    public ErrorType getType() {

        return this.type;
    }
    
    /**
     * Every code except SUCCESS is negative. fromCode needs an exact match.
     */
    public enum ErrorType {
	    
        SUCCESS(0),
        
        FAIL(-1),
        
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

        /**
         * checkError uses UNKNOW_TYPE (-1000) for codes missing from this list. It is distinct
         * from UNKNOW_ERROR (-2000).
         */
        UNKNOW_TYPE(-1000),
        
        GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER(-2004),

        UNKNOW_ERROR(-2000);

        private final int code;

        private ErrorType(int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(). The result is null for any unlisted code, and callers must
         * handle that.
         */
        protected static ErrorType fromCode(int code) {
            for (ErrorType type : ErrorType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }

        public final int getCode() {
            return code;
        }
    }
}
