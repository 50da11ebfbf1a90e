/*
 * Runs a multi-finger fingerprint capture session on four USB product ids (4146, 4147, 4148,
 * 4162). One background task pulls raw frames from the device into a two-slot handoff. A second
 * task takes each frame and either splits it into single-finger images (segment mode) or merges
 * frames into one rolled print (rolling mode). multiFingerCapture resets the shared state, derives
 * the required finger count and buffer sizes from the input image type, then starts both tasks on
 * the thread pool executor. Frames, progress and the final result code reach the caller through
 * the callback, with finishCapture or reportResultCode building that final code. Both tasks share
 * cancelRequested, so the first one to stop ends the other's loop.
 */
package com.pelnofen.trustfinger.sdk;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MultiFingerProcess {
    private TrustFingerDevice device;
    private RawCaptureTask captureTask;
    private FingerProcessTask processTask;
    /**
     * Driver used for the debug flag, LCD and indicator commands, isOpen polling and release when
     * a session ends.
     */
    private TrustFingerDriver indicator;
    private MultiFingerCallback callback;
    /**
     * Sensor size from the device description; most buffers are allocated as width times height
     * bytes.
     */
    private int imageWidth, imageHeight;
    /**
     * inputImageType picks the mode: 1 to 20 need one finger (11 to 20 are rolled), 21 and 25 need
     * two, 22 and 23 need four. A featureFormat of 0 skips feature extraction.
     */
    private int inputImageType, featureFormat;
    /**
     * The two halves of the frame handoff; bufferIndex names the half the capture task fills next
     * and the process task reads next.
     */
    private byte[] rawImageA, rawImageB;
    private byte[] segmentImage, resultImage;
    /**
     * rollingFrame is the frame the process task has taken, rawFrame the latest capture,
     * rollingBuffer the working copy used in rolling mode.
     */
    private byte[] rollingFrame, rawFrame, rollingBuffer;
    /**
     * segmentImages is the array returned by the latest native call; segmentDescs is the array
     * kept as the session result.
     */
    private SegmentImageDesc[] segmentImages, segmentDescs;
    /**
     * One-element arrays act as out-parameters for the native segment and rolling calls.
     */
    private int[] segmentFoundCount = new int[1];
    private int[] rollingStatus = new int[1];
    private int[] segmentErrorCode = new int[1];
    private int productId = 0;
    /**
     * Static and public, so it is shared by every instance; while it is 0 the next segmented frame
     * initialises the native segmenter first.
     */
    public static int mFirstSegmentImage = 0;
    /**
     * Static guard so initRollingNative runs once per rolling session; the rolling branch resets
     * it to 0 on entry.
     */
    private static int rollingInitialized = 0;
    /**
     * Scratch array handed to RollingImgNative on every frame; releaseBuffers zeroes it instead of
     * replacing it.
     */
    private int[] workBuffer = new int[1600];
    private Lock bufferLock = new ReentrantLock();
    /**
     * Handoff flags, volatile so each task sees the other's writes: bufferReady is 1 while a frame
     * waits, bufferFree is 1 while the capture task may store one.
     */
    private volatile int bufferIndex = 0;
    private volatile int bufferReady = 0;
    private volatile int bufferFree = 1;
    private boolean checkLeftAndRight = true;
    private boolean checkFingerNumber = true;
    /**
     * Number of fingers a frame must contain; 0 for image types outside the known ranges, which
     * makes any segment count acceptable.
     */
    private int requiredCount = 0;
    /**
     * Passed to SegmentImgNative; only entries 7 and 8 are set here, per product. The array is
     * never cleared, so values from an earlier session persist.
     */
    private int[] deviceParams = new int[10];
    /**
     * Fingers in the result, or a negative status read by finishCapture: -2 failed liveness, -11
     * timeout with no usable frame, -13 low contrast, -14 capture failure.
     */
    private int segmentCount = 0;
    /**
     * Fingers in the current result whose quality reaches qualityThreshold.
     */
    private int goodCount = 0;
    /**
     * Session limit in milliseconds, measured against System.currentTimeMillis; 0 or less disables
     * the timeout.
     */
    private long duration = 0;
    /**
     * Done flags set when each task leaves its loop; cancelRequested is the shared stop signal
     * both loops poll.
     */
    private AtomicBoolean captureTaskDone = new AtomicBoolean(false);
    private AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private AtomicBoolean processTaskDone = new AtomicBoolean(false);
    private String deviceName;
    private boolean imageDistortion;
    /**
     * When set, a stopping loop sends CAPTURE_CANCLE instead of building a normal result.
     */
    private boolean forceStop;
    private static final int FINGER_SLOTS = 4;
    /**
     * Finger positions still present, filled by buildFingerPositions; only the first requiredCount
     * entries are used.
     */
    private int[] fingerPositions = new int[FINGER_SLOTS];
    /**
     * Static bitmask of absent fingers: bits 4 to 7 apply to image type 22 and bits 0 to 3 to type
     * 23. It is shared by all instances.
     */
    private static int missingFingers = 0;
    /**
     * Crop size passed to the segmenter; in segment mode an out-of-range value becomes 400.
     */
    private int cutWidth, cutHeight;
    /**
     * Dry levels the capture task applies one by one on request, with commandIndex pointing at the
     * next entry. With a single entry, only one adjustment happens per session.
     */
    private int[] deviceCommands = new int[]{0x0F};
    private int commandIndex = 0;
    private int pendingFingers;
    /**
     * Quality a finger needs to count as good; this default is replaced by the parameter on every
     * capture.
     */
    private int qualityThreshold = 40;
    // minimum quality of every finger for a frame to be kept as best candidate
    private int minQuality = 35;
    // asks the capture task to apply the next dry level
    private AtomicBoolean captureRequested = new AtomicBoolean(false);
    /**
     * For product 4148, the first frame of a segment session is skipped while this is still 0.
     */
    private int warmupFrames = 0;
    private int fingerCount;
    /**
     * Best frame seen so far, used if the session times out before enough good fingers appear.
     */
    private BestSegment bestSegment;
    private int retryCount;
    /**
     * In segment mode, set once a frame has enough fingers. In rolling mode, set once the rolling
     * engine has reported a status other than 1.
     */
    private boolean fingerDetected = false;
    // minimum live finger score, indexed by the device's LFD level
    private final float[] lfdThresholds = {
            0.0f,
            0.8f,
            0.9f,
            0.93f,
            0.99f,
            0.995f
    };

    /**
     * Writes the static mask, which affects every instance. It must be set before
     * multiFingerCapture, because the position list is built there.
     */
    public void setMissingFingers(int fingers) {
        missingFingers = fingers;
    }

    /**
     * Lists the positions whose bit is clear and returns how many. Without reverse it checks bits
     * 7 down to 4 and writes 7+i, so a mask of 0x20 gives 10, 9, 7 and returns 3. With reverse it
     * checks bits 0 to 3 and writes 2+i, so 0x01 gives 3, 4, 5.
     */
    private int buildFingerPositions(boolean reverse) {
        int cnt = 0;
        if (!reverse) {
            for (int i = 3; i >= 0; i--) {
                if (((missingFingers >> (i + 4)) & 1) != 1)
                    fingerPositions[cnt++] = 7 + i;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                if (((missingFingers >> i) & 1) != 1)
                    fingerPositions[cnt++] = 2 + i;
            }
        }
        return cnt;
    }

    /**
     * Drops references to the previous session's arrays so they can be collected before new ones
     * are allocated; System.gc only asks the runtime for a collection.
     */
    private void releaseBuffers() {
        rawImageA = rawImageB = null;
        segmentImage = null;
        Arrays.fill(workBuffer, 0);
        resultImage = null;
        rollingFrame = rawFrame = rollingBuffer = null;
        bestSegment = null;
        System.gc();
    }

    /**
     * Configures a session and starts the two tasks, holding the instance lock so two setups
     * cannot interleave. A task is only created when its field is null; a task clears its own
     * field when it stops, so a call made while a task still runs reuses that task.
     */
    public void multiFingerCapture(TrustFingerDriver driver, MultiFingerParam param,
                                   TrustFingerDevice dev, MultiFingerCallback cb) {
        synchronized (this) {
            releaseBuffers();
            device = dev;
            indicator = driver;
            callback = cb;
            productId = dev.getUsbDevice().getProductId();
            inputImageType = param.getInputImageType();
            featureFormat = param.getFeatureFormat();
            duration = param.getDuration();
            checkLeftAndRight = param.isCheckLeftAndRightHand();
            checkFingerNumber = param.isCheckFingerNumber();
            imageWidth = device.getDeviceDescription().getImageWidth();
            imageHeight = device.getDeviceDescription().getImageHeight();
            bestSegment = new BestSegment();
            // The debug flag on the driver follows the parameter's finger-detection switch.
            indicator.setDebug(param.isDetectionFinger());
            imageDistortion = param.isImageDistortion();
            // Resets the handoff so a stale frame from the previous session is not consumed as the
            // first one.
            bufferReady = 0;
            bufferFree = 1;
            mFirstSegmentImage = 0;
            cutWidth = param.getCutImageWidth();
            cutHeight = param.getCutImageHeight();
            // clear state
            captureTaskDone.set(false);
            cancelRequested.set(false);
            processTaskDone.set(false);
            captureRequested.set(false);
            segmentCount = 0;
            warmupFrames = 0;
            commandIndex = 0;
            segmentDescs = null;
            segmentImages = null;
            forceStop = false;
            qualityThreshold = param.getQualityTh();

            if (segmentDescs != null) {
                for (int i = 0; i < segmentDescs.length; i++)
                    segmentDescs[i] = null;
            }
            segmentDescs = null;
            segmentFoundCount[0] = 0;
            // Product-specific values for the segmenter's parameter slots 7 and 8.
            if (productId == 4148) {
                deviceParams[7] = 1000;
            } else if (productId == 4147 || productId == 4162) {
                deviceParams[7] = 30;
                deviceParams[8] = 16;
            }
            // Product 4146 rejects image types 21 to 23 through handleError and returns before any
            // task starts, leaving the buffers null after releaseBuffers.
            if (productId == 4146) {
                if ((inputImageType >= 21) && (inputImageType <= 23)) {
                    Log.e("TrustFinger", "inputImageType parameter wrong. A800 not support!");
                    TrustFingerDevice.handleError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
                    return;
                }
            } else if (productId == 4147 || productId == 4162) {
                // On 4147 and 4162, shows the LCD image mapped to the image type, with mode byte 2
                // for the rolled types 11 to 20 and 1 for the others.
                if (inputImageType >= 11 && inputImageType <= 20)
                    indicator.sendCommand(device, SegmentImageDesc.lcdImageShowMap[inputImageType], (byte) 0x02);
                else
                    indicator.sendCommand(device, SegmentImageDesc.lcdImageShowMap[inputImageType], (byte) 0x01);
            }

            // Sets the finger count and capture type; for example, type 5 needs 1 finger with
            // capture type 3, and type 25 needs 2 with capture type 2.
            if ((inputImageType > 0) && (inputImageType <= 20)) {
                requiredCount = 1;
                device.setCaptureType(3, 0);
            } else if ((inputImageType == 21) || (inputImageType == 25)) {
                requiredCount = 2;
                device.setCaptureType(2, 0);
            } else if ((inputImageType == 22) || (inputImageType == 23)) {
                // With absent fingers, the count drops to the number of listed positions. For
                // example, type 22 with mask 0x20 needs 3 fingers and passes 4 - 3 = 1 to
                // setCaptureType.
                requiredCount = 4;
                if (missingFingers != 0) {
                    boolean sortReverse = (inputImageType == 23);
                    int detectedSlots = buildFingerPositions(sortReverse);
                    requiredCount = detectedSlots;
                }
                if (inputImageType == 22)
                    device.setCaptureType(0, 4 - requiredCount);
                else
                    device.setCaptureType(1, 4 - requiredCount);
            } else
                requiredCount = 0;

            // Rolled types replace the capture type 3 set just above with 4. On product 4148 the
            // buffers have a fixed 600000 bytes instead of the sensor size.
            if ((inputImageType >= 11) && (inputImageType <= 20)) {
                device.setCaptureType(4, 0);
                if (productId == 4148) {
                    rawImageA = new byte[600000];
                    rawImageB = new byte[600000];
                    segmentImage = new byte[600000];
                    resultImage = new byte[600000];
                    rollingFrame = new byte[600000];
                    rawFrame = new byte[600000];
                    rollingBuffer = new byte[600000];
                } else {
                    rawImageA = new byte[imageWidth * imageHeight];
                    rawImageB = new byte[imageWidth * imageHeight];
                    segmentImage = new byte[imageWidth * imageHeight];
                    resultImage = new byte[imageWidth * imageHeight];
                    rollingFrame = new byte[imageWidth * imageHeight];
                    rawFrame = new byte[imageWidth * imageHeight];
                    rollingBuffer = new byte[imageWidth * imageHeight];
                }
                // The process task's argument "rolling" selects its rolling branch; the capture
                // task's argument only matters for the 4148 failure report.
                if (captureTask == null) {
                    captureTask = new RawCaptureTask();
                    captureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "RollingCapture");
                }
                if (processTask == null) {
                    processTask = new FingerProcessTask();
                    processTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "rolling");
                }
            } else {
                // A crop size that is zero, negative or at least half the image side falls back to
                // 400. For example, width 1600 with cutWidth 900 gives 400.
                if ((cutWidth <= 0) || (cutWidth >= (imageWidth / 2)))
                    cutWidth = 400;
                if ((cutHeight <= 0) || (cutHeight >= (imageHeight / 2)))
                    cutHeight = 400;

                rawImageA = new byte[imageWidth * imageHeight];
                rawImageB = new byte[imageWidth * imageHeight];
                segmentImage = new byte[imageWidth * imageHeight];
                resultImage = new byte[imageWidth * imageHeight];
                rollingFrame = new byte[imageWidth * imageHeight];
                rawFrame = new byte[imageWidth * imageHeight];
                rollingBuffer = new byte[imageWidth * imageHeight];
                if (captureTask == null) {
                    captureTask = new RawCaptureTask();
                    captureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "SegmentCapture");
                }
                if (processTask == null) {
                    processTask = new FingerProcessTask();
                    processTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "segment");
                }
            }
        }
    }

    /**
     * Producer loop: reads raw frames, offers each to the handoff and forwards it to the callback
     * until a stop is requested.
     */
    final class RawCaptureTask extends AsyncTask<String, Integer, Void> {
        /**
         * Count of consecutive null frames, reset whenever a frame arrives.
         */
        private int counter = 0;
        private long startTime = System.currentTimeMillis();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(final Void result) {
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onCancelled() {
        }


        @Override
        protected Void doInBackground(String... params) {
            // Starting clears cancelRequested, so a true value left by the previous session does
            // not end this loop at once.
            setCaptureTaskState(true);
            if (device == null) {
                Log.e("MultiFingerProcess", "Device Null: return fail!");
                return null;
            }
            if (params[0].equals("SegmentCapture") || params[0].equals("RollingCapture")) {
                try {
                    while ((isCancelled() == false) && (cancelRequested.get() == false) && (device != null)
                            && ((productId == 4147) || (productId == 4162) || (productId == 4146) || (productId == 4148))) {
                        // The process task sets captureRequested when contrast is low. This
                        // applies the next dry level, consumes that entry and waits 100 ms before
                        // reading again.
                        if (captureRequested.get()) {
                            device.adjustDryLevel(deviceCommands[commandIndex++]);
                            captureRequested.set(false);
                            try {
                                Thread.sleep(100);
                            } catch (Throwable throwable) {
                            }
                        }
                        rawFrame = device.captureRawData();
                        if (rawFrame != null) {
                            counter = 0;
                            // hand the frame over to the free half of the double buffer
                            bufferLock.lock();
                            // A frame is stored only while the process task has freed the slot;
                            // otherwise it is dropped from processing but still sent to the
                            // callback below.
                            if (bufferFree == 1) {
                                if (bufferIndex == 0)
                                    rawImageA = rawFrame;
                                else
                                    rawImageB = rawFrame;
                                bufferReady = 1;
                                bufferFree = 0;
                            }
                            bufferLock.unlock();
                            if (cancelRequested.get() == false)
                                callback.multiFingerCallback(MultiFingerProcessResult.ON_CAPTURE_IMAGE, rawFrame, null, 0);
                        } else {
                            // For 4148 in segment mode, every null frame from the eighth in a row
                            // onward is reported, because counter is checked before it is
                            // incremented.
                            if ((productId == 4148) && params[0].equals("SegmentCapture")
                                    && (counter > 6) && (cancelRequested.get() == false))
                                callback.multiFingerCallback(MultiFingerProcessResult.ON_CAPTURE_IMAGE_FAILT, rawFrame, null, 0);
                            counter++;
                        }
                    }
                    // Leaving the loop sets cancelRequested, which ends the process loop;
                    // cancelTasks then releases the indicator.
                    setCaptureTaskState(false);
                    cancelTasks();
                } catch (TrustFingerException e) {
                    setCaptureTaskState(false);
                    cancelTasks();
                }
            }
            setCaptureTaskState(false);
            return null;
        }
    }

    /**
     * Consumer loop: takes frames from the handoff and, depending on its argument, segments them
     * or merges them into a rolled print, ending the session with a result code.
     */
    final class FingerProcessTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Void result) {
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onCancelled() {
        }


        @Override
        protected Void doInBackground(String... params) {
            setProcessTaskState(true);
            if (device == null) {
                Log.e("MultiFingerProcess", "Device Null: return fail!");
                return null;
            }
            long startTime = System.currentTimeMillis();
            long timer;
            fingerDetected = false;
            segmentCount = 0;
            // lowest contrast seen so far, kept across frames
            int minContrast = -1;

            if (params[0].equals("show") || params[0].equals("segment")) {
                fingerDetected = false;
                try {
                    while (true) {
                        // Exit on stop. setProcessTaskState(false) has already set
                        // cancelRequested, so cancelTasks skips cancelling and only releases the
                        // indicator. finishCapture then reports from the last segmentCount unless
                        // a forced stop asked for CAPTURE_CANCLE.
                        if (isCancelled() || cancelRequested.get() || (device == null)
                                || ((productId != 4147) && (productId != 4162) && (productId != 4146) && (productId != 4148))) {
                            fingerDetected = false;
                            setProcessTaskState(false);
                            cancelTasks();
                            if (forceStop) {
                                callback.multiFingerCallback(MultiFingerProcessResult.CAPTURE_CANCLE, segmentImage, segmentImages, goodCount);
                                break;
                            }
                            finishCapture();
                            break;
                        }
                        // At timeout, the best stored frame becomes the result. Without one,
                        // segmentCount becomes -11 while the finger count is checked, which
                        // finishCapture reports as SEGMENT_TIMEOUT_OR_FORCESTOP_END.
                        if (duration > 0) {
                            timer = System.currentTimeMillis() - startTime;
                            if (timer >= duration) {
                                if ((bestSegment != null) && (bestSegment.segmentCount > 0)) {
                                    segmentCount = bestSegment.segmentCount;
                                    goodCount = bestSegment.goodCount;
                                    segmentImage = bestSegment.image;
                                    segmentDescs = bestSegment.descs;
                                } else {
                                    if (checkFingerNumber)
                                        segmentCount = -11;
                                }
                                fingerDetected = false;
                                setProcessTaskState(false);
                                cancelTasks();
                                finishCapture();
                                break;
                            }
                        }
                        // Spins without sleeping until the capture task offers a frame.
                        if (bufferReady == 0) {
                            continue;
                        } else {
                            if (bufferReady == 1) {
                                // take the filled half of the double buffer
                                bufferFree = 0;
                                bufferLock.lock();
                                if (bufferIndex == 0) {
                                    rollingFrame = rawImageA;
                                    bufferIndex = 1;
                                } else {
                                    rollingFrame = rawImageB;
                                    bufferIndex = 0;
                                }
                                bufferLock.unlock();
                                bufferReady = 0;
                                bufferFree = 1;
                            }
                        }
                        if (rollingFrame != null) {
                            if (productId == 4148) {
                                // warmupFrames goes from 0 to 1 here, so exactly one frame per
                                // 4148 session is skipped.
                                if (warmupFrames <= 0) {
                                    warmupFrames++;
                                    continue;
                                }
                            }
                            // segmentImage gets a copy because the native segmenter uses it as its
                            // output image.
                            System.arraycopy(rollingFrame, 0, segmentImage, 0, segmentImage.length);
                            if (mFirstSegmentImage == 0) {
                                TrustFingerDevice.initSegmentNative(segmentImage, imageWidth, imageHeight);
                                mFirstSegmentImage = 1;
                            }
                            segmentFoundCount[0] = 0;
                            if (callback instanceof MultiFingerCallbackImpl)
                                ((MultiFingerCallbackImpl) callback).segmentRawData(rollingFrame);
                            int liveScoreLevel = device.getLfdLevel();
                            // Without a finger count check, the segmenter may return up to 10
                            // segments.
                            int segCountParam = requiredCount;
                            if (!checkFingerNumber)
                                segCountParam = 10;
                            // Besides the descriptors, the native call fills segmentFoundCount and
                            // segmentErrorCode.
                            segmentImages = TrustFingerDevice.SegmentImgNative(
                                    rollingFrame, segmentImage, imageWidth, imageHeight, inputImageType,
                                    segCountParam, (liveScoreLevel != 0) ? 1 : 0,
                                    segmentFoundCount, cutWidth, cutHeight, deviceParams, segmentErrorCode, imageDistortion);
                            // With the left/right check on, error code -4 rejects a frame even
                            // when it has enough fingers.
                            boolean enoughFingers = (checkLeftAndRight == false)
                                    ? (segmentFoundCount[0] >= requiredCount)
                                    : ((segmentErrorCode[0] != -4) && (segmentFoundCount[0] >= requiredCount));
                            if (enoughFingers || (checkFingerNumber == false)) {
                                fingerDetected = true;
                                segmentDescs = segmentImages;
                                segmentCount = segmentFoundCount[0];
                                // At most four descriptors are used, even if more were found.
                                if (segmentCount > FINGER_SLOTS)
                                    segmentCount = FINGER_SLOTS;
                                goodCount = 0;
                                int sumQuality = 0;
                                boolean contrastLow = false;
                                int minFingerQuality = 0;
                                // For example, qualities 50, 38 and 45 with threshold 40 give
                                // goodCount 2, minimum 38 and sum 133.
                                for (int i = 0; i < segmentCount; i++) {
                                    int fingerQuality = segmentDescs[i].nQuality;
                                    if (i == 0)
                                        minFingerQuality = fingerQuality;
                                    minFingerQuality = Math.min(fingerQuality, minFingerQuality);
                                    sumQuality += fingerQuality;
                                    if (fingerQuality >= qualityThreshold)
                                        goodCount++;
                                }
                                // Contrast is checked only on 4147 and 4162 while a dry level
                                // remains. For example, contrasts 40 and 25 set minContrast to 40,
                                // then to 25, and mark the frame low.
                                if (((productId == 4147) || (productId == 4162)) &&
                                        (commandIndex < deviceCommands.length)) {
                                    for (int i = 0; i < segmentCount; i++) {
                                        int contrast = segmentDescs[i].nContrastRatio;
                                        if (minContrast == -1)
                                            minContrast = contrast;
                                        if (contrast < 30) {
                                            contrastLow = true;
                                            minContrast = Math.min(minContrast, contrast);
                                        }
                                    }
                                }
                                boolean isSpoof = false;
                                // The device's LFD level indexes the six-entry threshold table;
                                // level 0 skips the check. One finger below the threshold ends the
                                // session with -2.
                                int liveScoreLevel1 = device.getLfdLevel();
                                if (liveScoreLevel1 != 0) {
                                    for (int i = 0; i < segmentCount; i++) {
                                        SegmentImageDesc desc = segmentImages[i];
                                        if (desc.lfdLiveScore < lfdThresholds[liveScoreLevel1]) {
                                            isSpoof = true;
                                            break;
                                        }
                                    }
                                }
                                if (isSpoof) {
                                    segmentCount = -2;
                                    fingerDetected = false;
                                    setProcessTaskState(false);
                                    cancelTasks();
                                    finishCapture();
                                    break;
                                } else {
                                    // Every accepted frame is streamed as ON_SEGMENT_IMAGE before
                                    // the code decides whether it ends the session.
                                    callback.multiFingerCallback(MultiFingerProcessResult.ON_SEGMENT_IMAGE, segmentImage, segmentImages, goodCount);
                                    if ((requiredCount == 0) || (segmentFoundCount[0] >= requiredCount) || (checkFingerNumber == false)) {
                                        if (contrastLow == false) {
                                            // Enough good fingers ends the session with this frame
                                            // as the result.
                                            if (goodCount >= requiredCount) {
                                                fingerDetected = false;
                                                setProcessTaskState(false);
                                                cancelTasks();
                                                finishCapture();
                                                break;
                                            } else {
                                                // A frame is stored only if every finger reaches
                                                // minQuality and both its quality sum and its
                                                // average beat the stored ones. For example, 3
                                                // fingers summing to 130 (average 43) replace a best
                                                // of 120 (average 40). The image is cloned because
                                                // segmentImage is overwritten by the next frame;
                                                // descs keeps the array reference.
                                                if (minFingerQuality >= minQuality) {
                                                    // remember the best frame for the timeout case
                                                    if (bestSegment.score < sumQuality) {
                                                        int avgQuality = sumQuality / segmentFoundCount[0];
                                                        if (bestSegment.qualitySum < avgQuality) {
                                                            bestSegment.qualitySum = avgQuality;
                                                            bestSegment.segmentCount = segmentFoundCount[0];
                                                            bestSegment.image = segmentImage.clone();
                                                            bestSegment.goodCount = goodCount;
                                                            bestSegment.descs = segmentDescs;
                                                            bestSegment.score = sumQuality;
                                                        }
                                                    }
                                                } else {
                                                    callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_IMAGE_QUALITY_LOW, segmentImage, segmentImages, goodCount);
                                                }
                                            }
                                        } else {
                                            // Low contrast sends result code 13 when the minimum
                                            // is under 30 and asks the capture task for the next
                                            // dry level. The -13 stays in segmentCount until a
                                            // later accepted frame overwrites it.
                                            if (commandIndex < deviceCommands.length) {
                                                if (minContrast < 30) {
                                                    segmentCount = -13;
                                                    callback.multiFingerCallback(-segmentCount, segmentImage, segmentImages, goodCount);
                                                }
                                                captureRequested.set(true);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A rejected frame passes the native error code straight to the
                                // callback as its result code.
                                callback.multiFingerCallback(segmentErrorCode[0], segmentImage, segmentImages, goodCount);
                            }
                        }
                    }
                } catch (TrustFingerException e) {
                    setProcessTaskState(false);
                    cancelTasks();
                    finishCapture();
                    TrustFingerDevice.handleError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
                    e.printStackTrace();
                }
            } else if (params[0].equals("rolling")) {
                // Rolling mode: frames are merged by the native rolling engine until it reports
                // status 1 after a finger was seen.
                rollingInitialized = 0;
                // Last status returned by the rolling engine, used to choose the timeout code.
                int rollingState = 0;
                try {
                    while (true) {
                        // Stopping without a forced stop reports code 20, since reportResultCode
                        // negates non-positive parameters.
                        if (isCancelled() || cancelRequested.get() || (device == null)
                                || ((productId != 4147) && (productId != 4162) && (productId != 4148) && (productId != 4146))) {
                            fingerDetected = false;
                            setProcessTaskState(false);
                            cancelTasks();
                            if (forceStop) {
                                callback.multiFingerCallback(MultiFingerProcessResult.CAPTURE_CANCLE, segmentImage, segmentImages, goodCount);
                                break;
                            }
                            reportResultCode(-20);
                            break;
                        }
                        // Timeout applies to 4147, 4162 and 4146 only. The code follows the last
                        // status: status 1 after a finger gives 17, -2 gives 23, -4 or 2 gives 25,
                        // 3 gives 21 and anything else gives 20.
                        if ((duration > 0) && ((productId == 4147) ||
                                (productId == 4162) || (productId == 4146))) {
                            timer = System.currentTimeMillis() - startTime;
                            if (timer > duration) {
                                setProcessTaskState(false);
                                cancelTasks();
                                if ((fingerDetected == true) && (rollingState == 1))
                                    reportResultCode(-17);
                                else if (rollingState == -2) {
                                    reportResultCode(-23);
                                } else {
                                    if ((rollingState == -4) || (rollingState == 2))
                                        reportResultCode(-25);
                                    else if (rollingState == 3)
                                        reportResultCode(-21);
                                    else
                                        reportResultCode(-20);
                                }
                                break;
                            }
                        }
                        // On 4148, an empty pass while the indicator reports open ends the
                        // session, wrapping resultImage as one 800 by 750 descriptor and reporting
                        // success.
                        if (bufferReady == 0) {
                            if ((productId == 4148))
                                if (indicator.isOpen() == true) {
                                    if (segmentImages == null)
                                        segmentImages = new SegmentImageDesc[1];
                                    segmentImages[0] = new SegmentImageDesc(resultImage, 800, 750, 0, 0);
                                    setProcessTaskState(false);
                                    cancelTasks();
                                    reportResultCode(MultiFingerProcessResult.ROLLING_PROCESS_SUCCESS);
                                    break;
                                }
                        } else {
                            if (bufferReady == 1) {
                                bufferFree = 0;
                                bufferLock.lock();
                                if (bufferIndex == 0) {
                                    rollingFrame = rawImageA;
                                    bufferIndex = 1;
                                } else {
                                    rollingFrame = rawImageB;
                                    bufferIndex = 0;
                                }
                                bufferLock.unlock();
                                bufferReady = 0;
                                bufferFree = 1;
                            }
                            if (rollingFrame != null) {
                                // Runs once per rolling session with the device's image info size;
                                // 4148 skips native initialisation.
                                if (rollingInitialized == 0) {
                                    if (productId != 4148) {
                                        TrustFingerDevice.initRollingNative(device.getImageInfo().getWidth(), device.getImageInfo().getHeight());
                                    }
                                    rollingInitialized = 1;
                                }
                                System.arraycopy(rollingFrame, 0, rollingBuffer, 0, rollingBuffer.length);
                                if (productId != 4148) {
                                    // Background removal runs first, then the rolling engine
                                    // merges the frame into resultImage and sets rollingStatus.
                                    TrustFingerDevice.QuickDeleteBackground(rollingFrame, rollingBuffer, imageWidth, imageHeight);
                                    segmentImages = TrustFingerDevice.RollingImgNative(rollingBuffer, resultImage, imageWidth, imageHeight,
                                            workBuffer, rollingStatus);
                                    rollingState = rollingStatus[0];
                                    // Any status other than 1 marks a finger as present and
                                    // streams the merged image.
                                    if (rollingStatus[0] != 1) {
                                        if (fingerDetected == false)
                                            fingerDetected = true;
                                        callback.multiFingerCallback(MultiFingerProcessResult.ON_ROLLING_IMAGE, resultImage, segmentImages, 0);
                                    } else {
                                        // Status 1 after a finger was seen completes the roll.
                                        // Before that, resultImage is pointed at rollingBuffer, so
                                        // both names then refer to one array.
                                        if (fingerDetected == true) {
                                            setProcessTaskState(false);
                                            cancelTasks();
                                            reportResultCode(MultiFingerProcessResult.ROLLING_PROCESS_SUCCESS);
                                            break;
                                        } else
                                            resultImage = rollingBuffer;
                                    }
                                } else {
                                    // On 4148 the copied frame is streamed without rolling
                                    // processing.
                                    resultImage = rollingBuffer;
                                    callback.multiFingerCallback(MultiFingerProcessResult.ON_ROLLING_IMAGE, resultImage, null, 0);
                                }
                            }
                        }
                    }
                } catch (TrustFingerException e) {
                    setProcessTaskState(false);
                    cancelTasks();
                    reportResultCode(-3);
                    e.printStackTrace();
                }
            }
            setProcessTaskState(false);
            return null;
        }
    }

    /**
     * When no more segments than required were found, sets each finger position from the image
     * type. Type 21 gives left then right thumb, type 22 counts down from the left little finger,
     * type 23 counts up from the right index finger, and other types use the type number. With
     * absent fingers, types 22 and 23 take positions from fingerPositions instead.
     */
    private void assignFingerPositions() {
        if ((segmentCount <= requiredCount)) {
            for (int j = 0; j < segmentCount; j++) {
                if (inputImageType == 21) {
                    if (j == 0)
                        segmentDescs[j].nFingerPos = FingerPosition.LeftThumb.getPosition();
                    else if (j == 1)
                        segmentDescs[j].nFingerPos = FingerPosition.RightThumb.getPosition();
                } else if (inputImageType == 23) {
                    if (missingFingers != 0) {
                        segmentDescs[j].nFingerPos = fingerPositions[j];
                    } else
                        segmentDescs[j].nFingerPos = FingerPosition.RightIndexFinger.getPosition() + j;
                } else if (inputImageType == 22) {
                    if (missingFingers != 0) {
                        segmentDescs[j].nFingerPos = fingerPositions[j];
                    } else
                        segmentDescs[j].nFingerPos = FingerPosition.LeftLittleFinger.getPosition() - j;
                } else
                    segmentDescs[j].nFingerPos = inputImageType;
            }
        }
    }

    /**
     * When more segments than required were found, keeps the expected ones in a new array and sets
     * their positions.
     */
    private void trimSegmentsToCount() {
        if ((segmentCount > requiredCount)) {
            SegmentImageDesc[] filteredSegments;
            if (inputImageType == 21) {
                filteredSegments = new SegmentImageDesc[2];
                filteredSegments[0] = segmentDescs[0];
                filteredSegments[0].nFingerPos = FingerPosition.LeftThumb.getPosition();
                filteredSegments[1] = segmentDescs[1];
                filteredSegments[1].nFingerPos = FingerPosition.RightThumb.getPosition();
            } else if (inputImageType == 22) {
                filteredSegments = new SegmentImageDesc[requiredCount];
                if (missingFingers != 0) {
                    for (int e = 0; e < requiredCount; e++) {
                        int targetPosition = fingerPositions[e];
                        for (int slotIndex = 0; slotIndex < segmentCount; slotIndex++) {
                            int baseValue = FingerPosition.LeftLittleFinger.getPosition();
                            // A slot matches when its index equals the little-finger position
                            // minus the target, so the target two below the little finger takes
                            // slot 2; a target with no matching slot stays null.
                            if (baseValue - targetPosition == slotIndex) {
                                filteredSegments[e] = segmentDescs[slotIndex];
                                filteredSegments[e].nFingerPos = targetPosition;
                                break;
                            }
                        }
                    }
                } else {
                    for (int e = 0; e < requiredCount; e++) {
                        filteredSegments[e] = segmentDescs[e];
                        filteredSegments[e].nFingerPos = FingerPosition.LeftLittleFinger.getPosition() - e;
                    }
                }
            } else if (inputImageType == 23) {
                filteredSegments = new SegmentImageDesc[requiredCount];
                if (missingFingers != 0) {
                    for (int e = 0; e < requiredCount; e++) {
                        int targetPosition = fingerPositions[e];
                        for (int slotIndex = 0; slotIndex < segmentCount; slotIndex++) {
                            // Here the slot index is the target minus the right-index position, so
                            // the target one above the right index takes slot 1.
                            if ((targetPosition - FingerPosition.RightIndexFinger.getPosition()) == slotIndex) {
                                filteredSegments[e] = segmentDescs[slotIndex];
                                filteredSegments[e].nFingerPos = targetPosition;
                                break;
                            }
                        }
                    }
                } else {
                    for (int e = 0; e < requiredCount; e++) {
                        filteredSegments[e] = segmentDescs[e];
                        filteredSegments[e].nFingerPos = FingerPosition.RightIndexFinger.getPosition() + e;
                    }
                }
            } else {
                // Other types keep the first max(requiredCount, 1) descriptors, each tagged with
                // the image type as its position.
                filteredSegments = new SegmentImageDesc[Math.max(requiredCount, 1)];
                for (int e = 0; e < filteredSegments.length; e++) {
                    filteredSegments[e] = segmentDescs[e];
                    filteredSegments[e].nFingerPos = inputImageType;
                }
            }
            // The old array may also be referenced as segmentImages or bestSegment.descs, so
            // clearing it empties those too.
            Arrays.fill(segmentDescs, null);
            segmentDescs = null;
            segmentCount = requiredCount;
            segmentDescs = filteredSegments;
        }
    }

    /**
     * Turns the segment session's final state into one callback code and, on 4147, 4162 and 4148,
     * an indicator command. Code 28 or arguments (type, 1, mask) signal failure; code 27 or (type,
     * 0, 0) signal success. The dry level is reset to 0 first.
     */
    private void finishCapture() {
        if ((device == null) || (indicator == null)) {
            Log.e("MultiFingerProcess", "Device Null: return fail!");
            return;
        }
        device.adjustDryLevel(0);
        if (segmentCount > 0) {
            assignFingerPositions();
            trimSegmentsToCount();
            int featureSize = 0;
            int[] featureIndices = new int[FINGER_SLOTS];
            if (featureFormat != 0) {
                // A positive return is taken as the number of entries written to featureIndices
                // and leads to SEGMENT_EXTRACT_FEATURE_FAIL below.
                featureSize = device.extractSegmentFeature(segmentCount, segmentDescs, featureFormat, featureIndices);
            }
            // A count different from the required one is reported as
            // SEGMENT_FINGER_NUMBER_NOT_MATCH_FAIL on these products, with every finger lit
            // through the 0xFF mask.
            if (((productId == 4147) || (productId == 4162) || (productId == 4148)) &&
                    (requiredCount != 0) && (segmentCount != requiredCount)) {
                if ((inputImageType > 0) && (inputImageType <= 10))
                    indicator.sendCommand(device, (byte) 28, (byte) 1);
                else
                    indicator.sendCommandWithArgs(device, inputImageType, 1, 0xFF);
                callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_FINGER_NUMBER_NOT_MATCH_FAIL, segmentImage, segmentDescs, goodCount);
            } else {
                if (featureSize > 0) {
                    if ((productId == 4147) || (productId == 4162) || (productId == 4148)) {
                        if ((inputImageType > 0) && (inputImageType <= 10))
                            indicator.sendCommand(device, (byte) 28, (byte) 1);
                        else {
                            int fingers;
                            // For thumb types, descriptor index i sets bit 5+i, so indices 0 and 1
                            // give 0x60. For four-finger types, a position above 5 maps to bit
                            // position-6, so 7 gives bit 1, and a lower position p maps to bit
                            // p-1, so 3 gives bit 2.
                            if ((inputImageType == 25) ||
                                    (inputImageType == 21)) {
                                fingers = 0;
                                for (int i = 0; i < featureSize; i++) {
                                    fingers |= (1 << (5 + featureIndices[i]));
                                }
                            } else if ((inputImageType == 22) ||
                                    (inputImageType == 23)) {
                                fingers = 0;
                                for (int i = 0; i < featureSize; i++) {
                                    int shiftFinger;
                                    if (segmentDescs[featureIndices[i]].nFingerPos > 5)
                                        shiftFinger = (segmentDescs[featureIndices[i]].nFingerPos - 5) - 1;
                                    else
                                        shiftFinger = segmentDescs[featureIndices[i]].nFingerPos - 1;
                                    fingers |= (1 << shiftFinger);
                                }
                            } else
                                fingers = 0;
                            indicator.sendCommandWithArgs(device, inputImageType, 1, fingers);
                        }
                    }
                    callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_EXTRACT_FEATURE_FAIL, segmentImage, segmentDescs, goodCount);
                } else {
                    if ((productId == 4147) || (productId == 4162) || (productId == 4148)) {
                        if ((inputImageType > 0) && (inputImageType <= 10))
                            indicator.sendCommand(device, (byte) 27, (byte) 1);
                        else
                            indicator.sendCommandWithArgs(device, inputImageType, 0, 0);
                    } else if ((productId == 4146) && (duration > 0) && (segmentCount > 0)
                            && (requiredCount != 0) && (segmentCount != requiredCount)) {
                        callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_FINGER_NUMBER_NOT_MATCH_FAIL, segmentImage, segmentDescs, goodCount);
                        return;
                    }
                    callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_PROCESS_SUCCESS, segmentImage, segmentDescs, goodCount);
                }
            }
        } else {
            // A non-positive count is a failure: -2, -13 and -14 map to their specific codes, and
            // anything else, including -11, becomes SEGMENT_TIMEOUT_OR_FORCESTOP_END.
            if ((productId == 4147) || (productId == 4162) || (productId == 4148)) {
                if ((inputImageType > 0) && (inputImageType <= 10))
                    indicator.sendCommand(device, (byte) 28, (byte) 1);
                else
                    indicator.sendCommandWithArgs(device, inputImageType, 1, 0xFF);
            }
            if (segmentCount == -2)
                callback.multiFingerCallback(MultiFingerProcessResult.LFDCHECK_FAIL_END, segmentImage, segmentDescs, goodCount);
            else if (segmentCount == -13)
                callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_FINGER_CONTRASTRATIO_TOO_LOW, segmentImage, segmentDescs, goodCount);
            else if (segmentCount == -14)
                callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_FINGER_CAPTURE_FAILT, segmentImage, segmentDescs, goodCount);
            else
                callback.multiFingerCallback(MultiFingerProcessResult.SEGMENT_TIMEOUT_OR_FORCESTOP_END, segmentImage, segmentDescs, goodCount);
        }
    }

    /**
     * A positive parameter with a result image runs the rolled-print checks; any other parameter
     * is negated into the reported code, so -20 becomes 20. The reported finger count is reset to
     * 0.
     */
    private void reportResultCode(int param) {
        if ((device == null) || (indicator == null)) {
            Log.e("MultiFingerProcess", "Device Null: return fail!");
            return;
        }
        int opCode;
        if ((param > 0) && (resultImage != null)) {
            segmentFoundCount[0] = 0;
            if ((segmentImages != null) && (segmentImages[0].pSegmentImagePtr != null)) {
                // A print 300 pixels wide or narrower fails as too small. Otherwise its quality is
                // measured, and a value above 20 gets 10 added; for example, 32 becomes 42 and
                // passes the default threshold of 40.
                if (segmentImages[0].nFingerwidth > 300) {
                    segmentImages[0].nQuality = device.rawDataQuality(segmentImages[0].pSegmentImagePtr,
                            segmentImages[0].nFingerwidth, segmentImages[0].nFingerheight, 500);
                    if (segmentImages[0].nQuality > 20) {
                        segmentImages[0].nQuality += 10;
                    }
                    if (segmentImages[0].nQuality >= qualityThreshold) {
                        int featureSize = 0;
                        int[] featureIds = new int[FINGER_SLOTS];
                        if (featureFormat != 0)
                            featureSize = device.extractSegmentFeature(1, segmentImages, featureFormat, featureIds);
                        // Zero, including when extraction is skipped by featureFormat 0, counts as
                        // success; any other value gives ROLLING_EXTRACT_FEATURE_FAIL.
                        if (featureSize == 0) {
                            if ((productId == 4147) || (productId == 4162) || (productId == 4148))
                                indicator.sendCommand(device, (byte) 27, (byte) 1);
                            int liveScoreLevel = device.getLfdLevel();
                            if (liveScoreLevel != 0) {
                                // With liveness enabled, the AI score result is stored on the
                                // descriptor, and any result other than 1 ends the session with
                                // LFDCHECK_FAIL_END.
                                Result result = device.LiveFingerDetectAI(segmentImages[0].pSegmentImagePtr, segmentImages[0].nFingerwidth,
                                        segmentImages[0].nFingerheight, liveScoreLevel);
                                segmentImages[0].lfdLiveScore = result.arg3;
                                if (result.score != 1) {
                                    callback.multiFingerCallback(MultiFingerProcessResult.LFDCHECK_FAIL_END, resultImage, segmentImages, segmentFoundCount[0]);
                                    return;
                                }
                            }
                            callback.multiFingerCallback(MultiFingerProcessResult.ROLLING_PROCESS_SUCCESS, resultImage, segmentImages, segmentFoundCount[0]);
                            return;
                        }
                        opCode = MultiFingerProcessResult.ROLLING_EXTRACT_FEATURE_FAIL;
                    } else
                        opCode = MultiFingerProcessResult.ROLLING_IMAGE_CAPTURE_TOO_LOW;
                } else
                    opCode = MultiFingerProcessResult.ROLLING_IMAGE_AREA_SMALL_FAIL;
            } else
                opCode = MultiFingerProcessResult.ROLLING_IMAGE_AREA_SMALL_FAIL;
        } else
            opCode = -param;
        // Every failing code also sends indicator command 28 on 4147 and 4162.
        if ((productId == 4147) || (productId == 4162))
            indicator.sendCommand(device, (byte) 28, (byte) 1);
        callback.multiFingerCallback(opCode, resultImage, segmentImages, segmentFoundCount[0]);
    }

    /**
     * Stops a session from another thread. Setting the flag first makes the stopping loop report
     * CAPTURE_CANCLE.
     */
    public void forceStopThreadTask(boolean value) {
        forceStop = value;
        cancelTasks();
    }

    /**
     * Only the first caller, while cancelRequested is still false, cancels the tasks and then
     * blocks in waitForCaptureTask until both have finished. Every caller with a device and driver
     * then releases the indicator and resets the capture type to 0, 0.
     */
    private void cancelTasks() {
        if ((cancelRequested.get() == false) && (processTask != null) && (processTask.getStatus() != AsyncTask.Status.FINISHED))
            processTask.cancel(true);
        if ((cancelRequested.get() == false) && (captureTask != null) && (captureTask.getStatus() != AsyncTask.Status.FINISHED)) {
            captureTask.cancel(true);
            waitForCaptureTask();
        }
        if ((device == null) || (indicator == null))
            return;
        indicator.release();
        device.setCaptureType(0, 0);
    }

    /**
     * Polls every 50 ms until both done flags are true. Each pass re-sets cancelRequested and
     * re-cancels both tasks without interrupting them, so the loops end through their flag checks.
     */
    private void waitForCaptureTask() {
        while ((captureTaskDone.get() == false) || (processTaskDone.get() == false)) {
            cancelRequested.set(true);
            if (captureTask != null)
                captureTask.cancel(false);
            if (processTask != null)
                processTask.cancel(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Polls every 10 ms until the process task's done flag is true, re-sending the stop request on
     * each pass.
     */
    private void waitForProcessTask() {
        while ((processTaskDone.get() == false)) {
            if (processTask != null) {
                cancelRequested.set(true);
                processTask.cancel(false);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * On start, clears the done flag and the stop signal. On stop, sets both and drops the task
     * reference so the next multiFingerCapture creates a new task.
     */
    private void setCaptureTaskState(boolean state) {
        if (state) {
            captureTaskDone.set(false);
            cancelRequested.set(false);
        } else {
            captureTaskDone.set(true);
            cancelRequested.set(true);
            captureTask = null;
        }
    }

    private void setProcessTaskState(boolean state) {
        if (state) {
            processTaskDone.set(false);
            cancelRequested.set(false);
        } else {
            processTaskDone.set(true);
            cancelRequested.set(true);
            processTask = null;
        }
    }

    /**
     * Returns the shared stop signal: false while a session runs or before the first one, true
     * once a task has stopped or a stop was requested.
     */
    public boolean isMulitCapture() {
        return cancelRequested.get();
    }

    /**
     * Best frame kept for the timeout case: score holds the quality sum, and qualitySum holds the
     * average quality per found finger.
     */
    final class BestSegment {
        public int segmentCount;
        public byte[] image;
        public SegmentImageDesc[] descs;
        public int score;
        public int goodCount;
        public int qualitySum;
    }

}
