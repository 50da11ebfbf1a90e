/*
 * Keeps one application Context in a static field and, in init, copies the eight ONNX model assets
 * into the directory given by FileManager.getFingerDirectoryPath. The copies run in a fixed order
 * and stop at the first one that returns false, which is logged and makes init return false.
 * Scanner reads the stored Context when it opens a device, so init must run before that.
 */
package com.quanotra.demo;

import android.content.Context;
import android.util.Log;

public class ContextHolder
{
    public static final String TAG = "OXiFAP";

    private static Context app;


    public static Context getContext()
    {
        return app;
    }
    public static boolean init(Context app)
    {
        // The field is set before any copy, so getContext returns this context even when a copy
        // later fails.
        ContextHolder.app = app;

        if (false == FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxPlain)) {
            Log.e("OXiFAP", "copy ONNX file fail");
            return false;
        }

        if (false == FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxRollCut)) {
            Log.e("OXiFAP", "copy ONNX file fail");
            return false;
        }

        if (false == FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxFinger)) {
            Log.e("OXiFAP", "copy finger ONNX file fail");
            return false;
        }

        if (false == FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxNFIQFinger)) {
            Log.e("OXiFAP", "copy finger onnxNFIQFinger file fail");
            return false;
        }

        if (false == FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxNFIQRoll)) {
            Log.e("OXiFAP", "copy finger onnxNFIQRoll file fail");
            return false;
        }

        if (false == FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxRollpinjieMask)) {
            Log.e("OXiFAP", "copy finger onnxNFIQRoll file fail");
            return false;
        }

        if (false == FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxRollpinjie)) {
            Log.e("OXiFAP", "copy finger onnxNFIQRoll file fail");
            return false;
        }

        // The last copy's result is returned directly, so true means every model file was already
        // on disk or was copied.
        return FileManager.copyFileFromAssets(ContextHolder.app, FileManager.onnxRoll);
    }
}
