/*
 * Resolves an app storage directory for model files and copies named assets into it.
 * getFingerDirectoryPath builds the directory under the home path, creates it if it is absent, and
 * returns it with a trailing separator. copyFileFromAssets and getOnnxFilePathName build file
 * paths on top of that directory. The asset names here are the files that ContextHolder.init
 * copies, and Scanner passes two of them to native code.
 */
package com.quanotra.demo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileManager {

    static final String onnxPlain = "oxi_G6000_FPD_v5.0.320.onnx";
    static final String onnxRoll = "oxi_G6000_FPD_roll_v3.0.160.onnx";
    static final String onnxRollCut = "oxi_G6000_LeftRight_v2.5.onnx";
    static final String onnxFinger = "oxi_G6000_mask_in_detect_v1.onnx";
    static final String onnxNFIQFinger = "model_binary_v3_256x256.onnx";
    static final String onnxNFIQRoll = "model_binary_v1_256x128.onnx";
    static final String onnxRollpinjieMask = "model_mask_v1_128x128.onnx";
    static final String onnxRollpinjie = "model_binary_pinjie_v1_320x320.onnx";
    public static final String  fileDirName = "Pelnofen";
    public static final String  fileDirModule = "A910";

    public static String getHomeDirectoryPath(Context context)
    {
        // On API level 30 and later the app-specific external files directory is used, and earlier
        // versions use the shared external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            return context.getExternalFilesDir("").getAbsolutePath();
        }
        else
        {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    public static String getFingerDirectoryPath(Context context)
    {
        String fingerDirectoryPath = "";

        String fileDirPath = FileManager.getHomeDirectoryPath(context);
        // For example "<home>/Pelnofen/A910". It is created with its parents when absent.
        fingerDirectoryPath = fileDirPath + File.separator + fileDirName + File.separator + fileDirModule;

        File dir = new File(fingerDirectoryPath);
        if (!dir.exists())
        {
            // The result of mkdirs is not checked, and the path is returned whether or not the
            // directory now exists.
            dir.mkdirs();
        }

        // The trailing separator lets callers append a bare file name, as copyFileFromAssets does.
        return fingerDirectoryPath + File.separator;
    }

    public static String getOnnxFilePathName(Context context)
    {
        return getFingerDirectoryPath(context) + File.separator + onnxPlain;
    }

    public static boolean checkOnnxFile(Context context)
    {
        // Only the plain model's path is checked, and existence alone counts as success.
        File onnxFile = new File(getOnnxFilePathName(context));
        if(onnxFile.exists())
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public static boolean copyFileFromAssets(Context context, String fileName)
    {
        String newPathName = getFingerDirectoryPath(context) +fileName;
        File file = new File(newPathName);
        // An existing file is kept as it is and reported as success, so a model already on disk is
        // never recopied or compared with the asset.
        if(!file.exists())
        {
            try
            {
                InputStream inputStream = context.getAssets().open(fileName);
                FileOutputStream outputStream = new FileOutputStream(newPathName);

                int length =-1;
                // Copies in chunks of 1024 bytes, where read returns -1 at the end of the asset
                // and each write covers only the number of bytes actually read.
                byte[] buffer = new byte[1024];

                while ((length=inputStream.read(buffer))!= -1)
                {
                    outputStream.write(buffer,0,length);
                }

                outputStream.flush();
                inputStream.close();
                outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Any IOException while opening or copying yields false, and a partly written
                // file is removed so that a later check does not take it for the model.
                file.delete();
                return false;
            }
        }
        return true;
    }
}
