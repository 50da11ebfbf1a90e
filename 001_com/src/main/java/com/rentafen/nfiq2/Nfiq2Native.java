/*
 * Wraps a native NFIQ2 fingerprint quality library. A static block loads the library, and
 * initNfiq2 starts a background thread that checks the model file in the app's files directory
 * against a fixed MD5 digest, copies it from assets when it is missing or differs, and then calls
 * native init. nfiq2Quality returns NFIQ2_NOT_INIT until that init has returned 0. The initialized
 * flag is shared between the loader thread and callers of nfiq2Quality.
 */
package com.rentafen.nfiq2;

import android.content.Context;

import com.pelnofen.trustfinger.common.CommonUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * .nfiq2 algorithm JNI
 */
public class Nfiq2Native {

    /**
     * initialize the algorithm with the given model file
     *
     * @return 0:Successful
     */
    private native int init(String modelPath);

    /**
     * get the quality of fingerprint image
     *
     * @param image      Fingerprint image
     * @param imgWidth   Fingerprint image width
     * @param imgHeight  Fingerprint image height
     * @param resolution Fingerprint image resolution
     * @return Quality Value
     */
    private native int getQuality(byte[] image, int imgWidth, int imgHeight,
            int resolution);

    public static final int NFIQ2_OK = 0;

    public static final int NFIQ2_FAILT = -1;

    public static final int NFIQ2_NOT_INIT = -2;

    public static final int NFIQ2_GET_QUALIT_NFIQ_ERROR = 0xff;

    public static final int NFIQ2_ALG_MODE_NOT_FOND = -3;

    private String modelPath;

    private Context context;

    /**
     * Set only after native init returns 0, and read from other threads by nfiq2Quality.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * True while a loader thread runs, so repeated initNfiq2 calls during loading start no second
     * thread.
     */
    private volatile boolean initializing = false;

    private String errorMessage;

    static {
        try {
            // Load errors are swallowed; a later native call then throws, which nfiq2Quality and
            // loadModel catch.
            System.loadLibrary("nfiq2");
        } catch (Throwable tr) {

        }
    }

    /**
     * Construct a new instance.
     */
    public Nfiq2Native(Context context) {
        this.context = context;
    }

    /**
     * initialize nfiq2 algorithm
     */
    public void initNfiq2() {
        if (initializing) {
            return;
        }

        initializing = true;

        new Thread() {
            @Override
            public final void run() {
                loadModel();
                // Cleared whether or not init succeeded, so a later initNfiq2 can retry.
                initializing = false;
            }
        }.start();

    }

    /**
     * @param image
     * @param imgWidth
     * @param imgHeight
     * @param resolution
     * @return nfiq2 score
     */
    public int nfiq2Quality(byte[] image, int imgWidth, int imgHeight,
            int resolution) {
        try {
            if (!(initialized.get())) {
                return Nfiq2Native.NFIQ2_NOT_INIT;
            }
            return getQuality(image, imgWidth, imgHeight, resolution);
        } catch (Throwable tr) {
        }
        // Any Throwable from the native call, such as a missing library, is also reported as
        // NFIQ2_NOT_INIT.
        return Nfiq2Native.NFIQ2_NOT_INIT;
    }

    /**
     * load model file
     *
     */
    private void loadModel() {
        // Once initialized, the file is not checked or copied again and native init is not
        // repeated.
        if (initialized.get()) {
            return;
        }
        if (context == null) {
            return;
        }
        // algorithm model file
        String filePath = context.getFilesDir() + File.separator
                + "nist_plain_tir-ink.yaml";

        // Copying is the default; only a readable file whose digest matches skips it.
        boolean copyModelFile = true;
        try {
            // check the model file md5
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] filedata = CommonUtil.getDataFromFile(filePath);
            if (filedata != null) {
                // Spaces are removed from the hex string and the comparison ignores case.
                String fileRealMd5 = CommonUtil.bytes2HexString(digest
                        .digest(filedata)).replace(" ", "");
                if ("ccd75820b48c19f1645ef5e9c481c592"
                        .equalsIgnoreCase(fileRealMd5)) {
                    copyModelFile = false;
                }
            }
        } catch (Throwable tr) {
            // A failure while reading or hashing the file falls back to copying it.
            copyModelFile = true;
        }

        if (copyModelFile) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = context.getAssets().open("nist_plain_tir-ink.yaml");
                // The buffer is sized from available(), taken as the asset's full length.
                int size = inputStream.available();

                byte[] buffer = new byte[size];
                // a single read may return fewer bytes than available() reported
                new DataInputStream(inputStream).readFully(buffer);

                fileOutputStream = new FileOutputStream(filePath);
                fileOutputStream.write(buffer);
                fileOutputStream.flush();
            } catch (Throwable tr) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Throwable e) {
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (Throwable e) {
                }
                // If the copy fails, native init is skipped and initialized stays false.
                return;
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable e) {
            }
            try {
                fileOutputStream.close();
            } catch (Throwable e) {
            }

        }

        try {
            // Native init reads the model from the copied path in the files directory, not from
            // assets.
            int ret = init(filePath);
            if (ret == 0) {
                initialized.set(true);
            }
        } catch (Throwable e) {
        }
    }

}
