package com.pelnofen.trustfinger.sdk;

/**
 * image param data structure
 * 
 */
public final class SegmentImageDesc {
	
	/*
	 * the contrastratio min value
	 * use for low-quality image check
	 * val > MIN_CONTRASTRATIO indicate qualified 
	 */
	public static final int  MIN_CONTRASTRATIO									= 16 ;
	
	/*
	 * the contrastratio max value
	 * use for low-quality image check
	 * val < MAX_CONTRASTRATIO indicate qualified 
	 */
	public static final int  MAX_CONTRASTRATIO									= 30 ;
	
	/**
	 * All fields are public and mutable. Each constructor fills a different subset, and any field
	 * it skips keeps the Java default of 0 or null. Arrays are stored by reference, never copied,
	 * so later edits to the caller's array show up here.
	 */
	public byte[]  pSegmentImagePtr;  /*  segment finger object Image               */
	public int     nFingerwidth;      /*  the segment finger image width           */
	public int     nFingerheight;     /*  the segment finger image height          */
	public int     nFingerCenterX;    /*  the center finger X axis                 */
	public int    nFingerCenterY;    /*  the center finger Y axis                 */
	public int    nFingerDirect;     /*  finger direction                         */
	public int     nFingerTopLeftX;   /*  the top left finger X axis               */
	public int     nFingerTopLeftY;   /*  the top left finger Y axis               */
	public int     nFingerTopRightX;   /*  the TopRight finger X axis               */
	public int     nFingerTopRightY;   /*  the TopRight finger Y axis               */
	public int     nFingerBottomLeftX;   /*  the BottomLeft finger X axis               */
	public int     nFingerBottomLeftY;   /*  the BottomLeft finger Y axis               */
	public int     nFingerBottomRightX;   /*  the BottomRight finger X axis               */
	public int     nFingerBottomRightY;   /*  the BottomRight finger Y axis               */
	public int     nQuality;          /*  the segment finger quality               */
	public int     nFingerPos;        /*  the segment finger position              */
	public float   lfdLiveScore;      /*  live detect finger score                 */
	public byte[]  pFeatureData;      /*  segment finger image feature             */
	/**
	 * Only setFeatureData keeps this in step with pFeatureData; the third constructor takes both
	 * separately, so they can disagree.
	 */
	public int     nFeatureLength;    /*  segment finger image feature length      */
	public int     nContrastRatio;   /*  segment finger image contrastratio      */
	
	/**
	 * rollcenterX is an int and grayValue an int[] despite sharing one declaration; only the last
	 * constructor sets them, others leave 0 and null.
	 */
	public int     rollcenterX, grayValue[] ; /*  the roll window center x  百分比值0-100    , 灰度级数无效 */

	/**
	 * Slap codes run 1 to 10, right hand then left, thumb to little. A roll code is the matching
	 * slap code plus 10, e.g. right index slap 2 becomes roll 12.
	 */
	public final static int ARAFPSCAN_SLAP_RIGHT_THUMB_FINGER   = 1;  /* Indicate using four finger scan for right thumb finger  */
	public final static int ARAFPSCAN_SLAP_RIGHT_INDEX_FINGER   = 2;  /* Indicate using four finger scan for right index finger   */
	public final static int ARAFPSCAN_SLAP_RIGHT_MIDDLE_FINGER  = 3;  /* Indicate using four finger scan for right middle finger  */
	public final static int ARAFPSCAN_SLAP_RIGHT_RING_FINGER    = 4;  /* Indicate using four finger scan for right ring finger   */
	public final static int ARAFPSCAN_SLAP_RIGHT_LITTLE_FINGER  = 5;  /* Indicate using four finger scan for right little finger */
	public final static int ARAFPSCAN_SLAP_LEFT_THUMB_FINGER    = 6;  /* Indicate using four finger scan for left thumb finger   */
	public final static int ARAFPSCAN_SLAP_LEFT_INDEX_FINGER    = 7;  /* Indicate using four finger scan for left index finger    */
	public final static int ARAFPSCAN_SLAP_LEFT_MIDDLE_FINGER   = 8;  /* Indicate using four finger scan for left middle finger  */
	public final static int ARAFPSCAN_SLAP_LEFT_RING_FINGER     = 9;  /* Indicate using four finger scan for left ring finger    */
	public final static int ARAFPSCAN_SLAP_LEFT_LITTLE_FINGER   = 10; /* Indicate using four finger scan for left little finger  */
	public final static int ARAFPSCAN_ROLL_RIGHT_THUMB_FINGER   = 11; /* Indicate using roll scan for right thumb finger  */
	public final static int ARAFPSCAN_ROLL_RIGHT_INDEX_FINGER   = 12; /* Indicate using roll scan for right index finger   */
	public final static int ARAFPSCAN_ROLL_RIGHT_MIDDLE_FINGER  = 13; /* Indicate using roll scan for right middle finger  */
	public final static int ARAFPSCAN_ROLL_RIGHT_RING_FINGER    = 14; /* Indicate using roll scan for right ring finger   */
	public final static int ARAFPSCAN_ROLL_RIGHT_LITTLE_FINGER  = 15; /* Indicate using roll scan for right little finger */
	public final static int ARAFPSCAN_ROLL_LEFT_THUMB_FINGER    = 16; /* Indicate using roll scan for left thumb finger   */
	public final static int ARAFPSCAN_ROLL_LEFT_INDEX_FINGER    = 17; /* Indicate using roll scan for left index finger    */
	public final static int ARAFPSCAN_ROLL_LEFT_MIDDLE_FINGER   = 18; /* Indicate using roll scan for left middle finger  */
	public final static int ARAFPSCAN_ROLL_LEFT_RING_FINGER     = 19; /* Indicate using roll scan for left ring finger    */
	public final static int ARAFPSCAN_ROLL_LEFT_LITTLE_FINGER   = 20; /* Indicate using roll scan for left little finger  */
	/**
	 * 21 to 25 are group captures, not single fingers, so they have no roll counterpart.
	 */
	public final static int ARAFPSCAN_SLAP_2_THUMBS_FINGERS     = 21;
	public final static int ARAFPSCAN_SLAP_4_LEFT_FINGERS       = 22; /* Indicate using four finger scan for left four finger    */
	public final static int ARAFPSCAN_SLAP_4_RIGHT_FINGERS      = 23; /* Indicate using four finger scan for right four finger   */
	public final static int ARAFPSCAN_TYPE_ANY_NUM_FINGER       = 24; /* Identify using four finger scan for any number finger   */
	/**
	 * lcdImageShowMap below has exactly 26 entries, one for each code 0 to 25 here: 1 to 10 map to
	 * single-finger images, 11 to 20 all to ROLL_FINGER, 21 to 23 to the two-thumb, left-four and
	 * right-four images, and 0, 24 and 25 to the logo. A code above 25 indexes past its end, and
	 * the map is public and non-final, so it can be replaced or edited.
	 */
	public final static int ARAFPSCAN_ANY_TWO_FINGERS           = 25;

	public final static int  ALG_ROLLING_ONGOING                = 0;  /* indicate the algo is tracking a finger */
	public final static int  ALG_ROLLING_FINGER_UP              = 1;  /* the finger situation is raising up */
	public final static int  ALG_ROLLING_FINGER_DOWN            = 2;  /* the finger situation is going down */ 
	public final static int  ALG_ROLLING_FINGER_BACK            = 3;  /* the finger situation is backing */
	
	/* 四指采集中4种状态上报，背景和相应显示实体如下*/ 
	public final static byte LCDBMP_TPYE_RIGHT_4                = 0; 
	/**
	 * Single-finger image ids are the slap code plus 2, e.g. right thumb 1 gives 3 and left little
	 * 10 gives 12.
	 */
	public final static byte LCDBMP_TPYE_LEFT_4                 = 1; 
	public final static byte LCDBMP_TPYE_TWO_THUMBS             = 2; 
	public final static byte LCDBMP_TPYE_RIGHT_THUMB            = 3; 
	public final static byte LCDBMP_TPYE_RIGHT_INDEX            = 4; 
	public final static byte LCDBMP_TPYE_RIGHT_MIDDLE           = 5; 
	public final static byte LCDBMP_TPYE_RIGHT_RING             = 6; 
	public final static byte LCDBMP_TPYE_RIGHT_LITTLE           = 7; 	
	public final static byte LCDBMP_TPYE_LEFT_THUMB             = 8; 
	public final static byte LCDBMP_TPYE_LEFT_INDEX             = 9; 
	public final static byte LCDBMP_TPYE_LEFT_MIDDLE            = 10; 
	public final static byte LCDBMP_TPYE_LEFT_RING              = 11; 
	public final static byte LCDBMP_TPYE_LEFT_LITTLE            = 12;  
	public final static byte LCDBMP_TPYE_NO_FOCUS_FINGER        = 13;  /* 灰色的手指图像，表示无指定手指   */
	public final static byte LCDBMP_TPYE_ROLL_FINGER            = 14;  

	public final static byte LCDBMP_TPYE_FINGER_UP              = 15;  
	public final static byte LCDBMP_TPYE_FINGER_PUTS_UP         = 16;  /*  红色的手指图像，表示指定手指   */
	public final static byte LCDBMP_TPYE_FINGER_DOWN            = 17;  
	public final static byte LCDBMP_TPYE_FINGER_PUTS_DOWN       = 18;  /*  红色的手指图像，表示指定手指   */
	
	public final static byte LCDBMP_TPYE_PELNOFEN_LOGO_CHAR       = 19;  
	public final static byte LCDBMP_TPYE_PELNOFEN_LOGO            = 20;  

	/**
	 * Result images come in success/fail pairs per group: right four, left four, two thumbs, then
	 * a generic pair.
	 */
	public final static byte LCDBMP_TPYE_RIGHT_4_SUCCESS        = 21;
	public final static byte LCDBMP_TPYE_RIGHT_4_FAIL           = 22;
	public final static byte LCDBMP_TPYE_LEFT_4_SUCCESS         = 23;
	public final static byte LCDBMP_TPYE_LEFT_4_FAIL            = 24;
	public final static byte LCDBMP_TPYE_TWO_THUMBS_SUCCESS     = 25;
	public final static byte LCDBMP_TPYE_TWO_THUMBS_FAIL        = 26;
	public final static byte LCDBMP_TPYE_SUCCESS                = 27;
	public final static byte LCDBMP_TPYE_FAIL                   = 28;		

	/* evt 索引上报的默认映射表   */
	public static byte[] lcdImageShowMap                        = {
		LCDBMP_TPYE_PELNOFEN_LOGO,
		LCDBMP_TPYE_RIGHT_THUMB,               
		LCDBMP_TPYE_RIGHT_INDEX,
		LCDBMP_TPYE_RIGHT_MIDDLE,
		LCDBMP_TPYE_RIGHT_RING,
		LCDBMP_TPYE_RIGHT_LITTLE,
		LCDBMP_TPYE_LEFT_THUMB,               
		LCDBMP_TPYE_LEFT_INDEX,
		LCDBMP_TPYE_LEFT_MIDDLE,
		LCDBMP_TPYE_LEFT_RING,
		LCDBMP_TPYE_LEFT_LITTLE,
		LCDBMP_TPYE_ROLL_FINGER,               
		LCDBMP_TPYE_ROLL_FINGER,
		LCDBMP_TPYE_ROLL_FINGER,	/*   13*/
		LCDBMP_TPYE_ROLL_FINGER,
		LCDBMP_TPYE_ROLL_FINGER,
		LCDBMP_TPYE_ROLL_FINGER,
		LCDBMP_TPYE_ROLL_FINGER,
		LCDBMP_TPYE_ROLL_FINGER,
		LCDBMP_TPYE_ROLL_FINGER,
		LCDBMP_TPYE_ROLL_FINGER,					
		LCDBMP_TPYE_TWO_THUMBS,               
		LCDBMP_TPYE_LEFT_4,
		LCDBMP_TPYE_RIGHT_4,				 
		LCDBMP_TPYE_PELNOFEN_LOGO,
		LCDBMP_TPYE_PELNOFEN_LOGO
	};


	/**
	 * Plain selectors, not bit flags, and not contiguous: 5, 6, 8, 10 and 11 are unused. Unlike
	 * the ARAFP_TYPE_* masks below, they cannot be combined.
	 */
	public final static int  FEATURE_FORTMAT_NONE               = 0; /*  none  feature format                               */
	public final static int  FEATURE_FORTMAT_BIONE              = 1; /*  AraFingerV8 feature format                         */
	public final static int  FEATURE_FORTMAT_ISO                = 2; /*  ISO19794-2 --- 2005 feature format                 */
	public final static int  FEATURE_FORMAT_IDCARD              = 3; /*  Id Card  Finger feature                            */
	public final static int  FEATURE_FORTMAT_ANSI               = 4; /* ANSI INCITS-378-2004   model   feature format       */
	public final static int  FEATURE_FORTMAT_FMC                = 7; /* FMC feature format   */
	public final static int  FEATURE_FORTMAT_FMCCS              = 9; /* FMCCS feature format   */
	public final static int  FEATURE_FORTMAT_ISO_2011           = 12; /*  ISO19794-2 --- 2011 feature format*/
	

	/*
	 * define finger image output format for CBEFF, ISO19794IMG record header
	 */
	public final static int FIR_FORMAT_ISO           	        = 1;
	public final static int FIR_FORMAT_ANSI   	                = 2;

	/**
	 * Single-bit masks that can be ORed: FMR formats use bits 0 to 5, FIR images bits 16 to 29.
	 * For example ISO 2005 FMR with 2011 WSQ 15:1 is 4 | 0x08000000 = 0x08000004. FMR_NONE is bit
	 * 0, value 1, not zero. These fields are not final, so they are not compile-time constants and
	 * cannot be switch case labels.
	 */
	public static int ARAFP_TYPE_FMR_NONE                       = bmBIT(0); /*         none   FMR format                           */
	public static int ARAFP_TYPE_FMR_BIONE                      = bmBIT(1); /*         AraFingerV8   feature format                */
	public static int ARAFP_TYPE_FMR_ISO_2005                   = bmBIT(2); /*         FMR feature format                           */
	public static int ARAFP_TYPE_FMR_IDCARD                     = bmBIT(3); /*         Id Card                                      */
	public static int ARAFP_TYPE_FMR_ANSI                       = bmBIT(4); /*         INCITS-378-2004   model               */	
	public static int ARAFP_TYPE_FMR_ISO_2011                   = bmBIT(5); /*         FMR feature format                           */
	
	public static int ARAFP_TYPE_FIR_2005_RAW                   = bmBIT(16); /*         FIR 2005 raw image                    */
	public static int ARAFP_TYPE_FIR_2005_PNG                   = bmBIT(17); /*         FIR 2005 png image                    */
	public static int ARAFP_TYPE_FIR_2005_JPEG                  = bmBIT(18); /*         FIR 2005 JPEG                    */
	public static int ARAFP_TYPE_FIR_2005_WSQ_10_1              = bmBIT(19); /*         FIR 2005 WSQ 10:1                    */
	public static int ARAFP_TYPE_FIR_2005_WSQ_15_1              = bmBIT(20); /*         FIR 2005 WSQ 15:1                    */
	public static int ARAFP_TYPE_FIR_2005_JPEG2000_COMPRESS_LV1 = bmBIT(21); /*         FIR 2005 JP2 20:1                  */
	public static int ARAFP_TYPE_FIR_2005_JPEG2000_COMPRESS_LV2 = bmBIT(22); /*         FIR 2005 JP2 40:1                  */
	public static int ARAFP_TYPE_FIR_2011_RAW                   = bmBIT(23); /*         FIR 2011 raw image                    */
	public static int ARAFP_TYPE_FIR_2011_PNG                   = bmBIT(24); /*         FIR 2011 png image                    */
	public static int ARAFP_TYPE_FIR_2011_JPEG                  = bmBIT(25); /*         FIR 2011 JPEG                    */
	public static int ARAFP_TYPE_FIR_2011_WSQ_10_1              = bmBIT(26); /*         FIR 2011 WSQ 10:1                    */
	public static int ARAFP_TYPE_FIR_2011_WSQ_15_1              = bmBIT(27); /*         FIR 2011 WSQ 15:1                    */
	public static int ARAFP_TYPE_FIR_2011_JPEG2000_COMPRESS_LV1 = bmBIT(28); /*         FIR 2011 JP2 20:1                  */
	public static int ARAFP_TYPE_FIR_2011_JPEG2000_COMPRESS_LV2 = bmBIT(29); /*         FIR 2011 JP2 40:1                  */

	/**
	 * bmBIT(16) is 65536. Bits 0 to 30 give positive values, 31 gives Integer.MIN_VALUE, and Java
	 * masks the shift to five bits, so bmBIT(32) returns 1.
	 */
	public static int bmBIT(int bit) {
		return 1 << bit;
	}
	/**
	 * The position, quality, feature and corner fields are zeroed explicitly; nContrastRatio,
	 * rollcenterX and grayValue still keep their defaults of 0 and null.
	 */
	public SegmentImageDesc(  byte[] segmentImagePtr,   int   fingerwidth,    int   fingerheight,      int  fingerTopLeftX, int   fingerTopLeftY ){
		this.pSegmentImagePtr  = segmentImagePtr;
		this.nFingerwidth      = fingerwidth;
		this.nFingerheight     = fingerheight;
		this.nFingerTopLeftX   = fingerTopLeftX;
		this.nFingerTopLeftY   = fingerTopLeftY;
		
		this.nQuality          = 0;
		this.nFingerPos        = 0;
		this.lfdLiveScore      = 0.0F;

		this.pFeatureData      = null;
		this.nFeatureLength    = 0;

		this.nFingerCenterX    = 0;
		this.nFingerCenterY    = 0;
		this.nFingerDirect     = 0;
		this.nFingerTopRightX    = 0;
		this.nFingerTopRightY    = 0;
		this.nFingerBottomLeftX  = 0;
		this.nFingerBottomLeftY  = 0;
		this.nFingerBottomRightX = 0;
		this.nFingerBottomRightY = 0;
	}

	/**
	 * lfdScore is an int here and is widened to float. Center, direction, the three non-top-left
	 * corners and contrast ratio are left at 0.
	 */
	public SegmentImageDesc(  byte[] segmentImagePtr,   int   fingerwidth,    int   fingerheight,      int  fingerTopLeftX, int   fingerTopLeftY, int   quality, int   fingerpos, int  lfdScore ){
		this.pSegmentImagePtr  = segmentImagePtr;
		this.nFingerwidth      = fingerwidth;
		this.nFingerheight     = fingerheight;
		this.nFingerTopLeftX   = fingerTopLeftX;
		this.nFingerTopLeftY   = fingerTopLeftY;
		
		this.nQuality          = quality;
		this.nFingerPos        = fingerpos;
		this.lfdLiveScore      = lfdScore;

		this.pFeatureData      = null;
		this.nFeatureLength    = 0;
	}
	
	/**
	 * nFeatureLength is taken as given and never checked against pFeatureData.length.
	 */
	public SegmentImageDesc(  byte[] segmentImagePtr,   int   fingerwidth,    int   fingerheight,      
			int  fingerTopLeftX, int   fingerTopLeftY, int   quality, int   fingerpos, float  lfdScore, byte[] pFeatureData, int  nFeatureLength )
	{
		this.pSegmentImagePtr  = segmentImagePtr;
		this.nFingerwidth      = fingerwidth;
		this.nFingerheight     = fingerheight;
		this.nFingerTopLeftX   = fingerTopLeftX;
		this.nFingerTopLeftY   = fingerTopLeftY;
		this.nQuality          = quality;
		this.nFingerPos        = fingerpos;
		this.lfdLiveScore      = lfdScore;
		this.pFeatureData      = pFeatureData;
		this.nFeatureLength    = nFeatureLength;		
	}
	
	/**
	 * pFeatureData stays null and nFeatureLength 0; attach features later with setFeatureData.
	 */
	public SegmentImageDesc(byte[] segmentImagePtr,   int   fingerwidth,    int   fingerheight,      
			int  fingerCenterX, int  fingerCenterY, int fingerDirect, int  fingerTopLeftX, int   fingerTopLeftY, 
			int  fingerTopRightX, int   fingerTopRightY, int  fingerBottomLeftX,  int   fingerBottomLeftY,
			int  fingerBottomRightX,  int   fingerBottomRightY,int quality, int fingerpos, float  lfdScore, int contrastratio, int rollcenterX, int[] grayValue)
	{
		this.pSegmentImagePtr  = segmentImagePtr;
		this.nFingerwidth      = fingerwidth;
		this.nFingerheight       = fingerheight;
		
		this.nFingerCenterX   = fingerCenterX;
		this.nFingerCenterY    = fingerCenterY;	
		this.nFingerDirect     = fingerDirect;
		
		this.nFingerTopLeftX   = fingerTopLeftX;
		this.nFingerTopLeftY   = fingerTopLeftY;
		this.nFingerTopRightX   = fingerTopRightX;
		this.nFingerTopRightY   = fingerTopRightY;
		this.nFingerBottomLeftX   = fingerBottomLeftX;
		this.nFingerBottomLeftY   = fingerBottomLeftY;
		this.nFingerBottomRightX   = fingerBottomRightX;
		this.nFingerBottomRightY    = fingerBottomRightY;
		
		this.nQuality          = quality;
		this.nFingerPos        = fingerpos;
		
		this.lfdLiveScore      = lfdScore;
		this.nContrastRatio    = contrastratio;
		
		this.rollcenterX = rollcenterX;
		this.grayValue = grayValue;

	}	
	
	/**
	 * data must be non-null: a null assigns pFeatureData first and only then throws
	 * NullPointerException at data.length, leaving nFeatureLength unchanged.
	 */
	public final void setFeatureData(byte[] data)
	{
		this.pFeatureData = data;
		this.nFeatureLength = data.length;
	}

	/**
	 * Returns the stored array itself, so changes to it reach this object.
	 */
	public final byte[] getFeatureData()
	{
		return pFeatureData;
	}	

	/**
	 * pos is not checked; any int is stored, including values outside 1 to 25.
	 */
	public final void setFingerPos(int pos){
		this.nFingerPos = pos;
	}
}
