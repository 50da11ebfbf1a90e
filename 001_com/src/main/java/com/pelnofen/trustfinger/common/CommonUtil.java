/*
 * Static helpers for byte-level protocol work, file reads and writes, and bitmap handling:
 * little-endian packing and unpacking, XOR and additive checksums, hex dumps, array concatenation,
 * and conversion of raw 8-bit gray or 24-bit pixel buffers into ARGB_8888 bitmaps, plus scaling,
 * rotation and alpha edits. The methods keep no state of their own; the only shared dependency is
 * the application context from ContextHolder, used for the external test directory. The stream
 * overloads of convert8bit and convert24bit first drain the stream through readByteArrayFromStream
 * and then pass the bytes to the array overloads. zoomImg and alphaImg recycle the bitmap passed
 * in, so callers must switch to the returned one.
 */
package com.pelnofen.trustfinger.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.quanotra.demo.ContextHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CommonUtil {

    /**
     * 将小字节序的字节数组转换成int类型
     *
     * @param arr 长度为2的字节数组，低位在前
     * @return 转换后的值，参数无效时返回0
     */
    public static int calcLittleEndian(byte[] arr) {
        int temp = 0;
        if (arr != null && arr.length == 2) {
            int sum = 0;
            // The low byte is masked to 0..255 but the high byte keeps its sign, so the result is
            // a signed 16-bit value from -32768 to 32767; {0x34, 0x12} gives 0x34 + 0x1200 = 4660.
            sum = ((arr[0] & 0xff) + (arr[1] << 8));
            temp = sum;
        }
        return temp;
    }

    /**
     * @param bytes  数据
     * @param offset 数组开始偏移
     * @param count  数组中所要做LRC校验的数据个数
     * @return 返回byte类型的校验值
     */
    public static byte calculateLRC(byte[] bytes, int offset, int count) {
        // XOR of count bytes starting at offset: count 0 returns 0, and {0x01, 0x02, 0x04} gives
        // 0x07. The caller must keep offset + count within the array.
        byte lrc = 0;
        for (int i = 0; i < count; i++) {
            lrc ^= bytes[offset + i];
        }
        return lrc;
    }

    /**
     * byte Array to Hex String
     */
    public static String bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            // Every byte, the last included, is followed by a space, so {0x0A, 0xFF} becomes "0A
            // FF " and an empty array gives an empty string.
            ret += hex.toUpperCase() + " ";
        }
        return ret;
    }

    /**
     * Concatenates the arrays in argument order into one new array; a null element throws
     * NullPointerException while the lengths are summed, and empty ones add nothing.
     */
    public static byte[] mergeArray(byte[]... array) {
        int totalSize = 0;
        for (int i = 0; i < array.length; i++) {
            totalSize += array[i].length;
        }

        byte[] total = new byte[totalSize];
        int offSet = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i].length == 0)
                continue;
            System.arraycopy(array[i], 0, total, offSet, array[i].length);
            offSet += array[i].length;
        }
        return total;
    }

    /**
     * Same result as mergeArray with exactly two arrays: data0's bytes followed by data1's.
     */
    public static byte[] getMergeBytes(byte[] data0, byte[] data1) {
        int len1 = data0.length;
        int len2 = data1.length;
        byte[] merge = new byte[len1 + len2];
        for (int i = 0; i < len1; i++) {
            merge[i] = data0[i];
        }
        for (int i = 0; i < len2; i++) {
            merge[len1 + i] = data1[i];
        }
        return merge;
    }

    /**
     * Adds the bytes as unsigned values into an int without truncation, so {0xFF, 0x01} gives 256;
     * callers that need a one-byte checksum must mask the result.
     */
    public static int checkSum(byte bytes[], int offset, int len) {
        int sum = 0;
        for (int i = offset; i < offset + len; i++) {
            sum += (0xff & bytes[i]);
        }
        return sum;
    }

    /**
     * Writes value in little-endian order, least significant byte first: 0x12345678 becomes {0x78,
     * 0x56, 0x34, 0x12}. The byte cast keeps only the low eight bits, so >> and >>> give the same
     * bytes here.
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[3] = (byte) ((value >>> 24));
        src[2] = (byte) ((value >> 16));
        src[1] = (byte) ((value >> 8));
        src[0] = (byte) (value);
        return src;
    }

    /**
     * Inverse of intToBytes: reads four little-endian bytes at offset, masking each shifted byte
     * so sign extension cannot spill into higher bits; offset + 3 must lie inside the buffer.
     */
    public static int bytesToInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] << 8) & 0xFF00)
                | ((buffer[offset + 2] << 16) & 0xFF0000) | ((buffer[offset + 3] << 24) & 0xFF000000);
    }

    /**
     * FileOutputStream truncates an existing file, so the data replaces its content; a missing
     * parent directory makes createNewFile throw, and that IOException reaches the caller.
     */
    public static void saveData(String filePath, byte[] data) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Writes into a test subdirectory of the app's external files directory, creating it if
     * needed; every failure, including a null result from getExternalFilesDir, is printed and
     * swallowed.
     */
    private static void saveToExternalTestFile(String fileName, byte[] data) {
        try {
            File dir = new File(ContextHolder.getContext().getExternalFilesDir("").getAbsolutePath() + "/test");
            if (!dir.exists())
                dir.mkdirs();
            File file = new File(dir, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the file with the string through FileWriter, which encodes with the platform
     * default charset; errors are printed rather than thrown.
     */
    public static void saveStringData(String filePath, String data) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file);
            try {
                fw.write(data);
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void saveData(File file, byte[] data) throws IOException {
        // A null file or null data is ignored silently, whereas the String overload would fail on
        // them.
        if (file == null || data == null) {
            return;
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
    }

    public static void saveBmp(String filePath, Bitmap bitmap) {
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A failure to create the file above is only printed; opening the stream then fails and is
        // caught here, so this method never throws.
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param img       图片
     * @param newWidth  压缩后的宽度
     * @param newHeight 压缩后的高度
     * @return 返回压缩后的bitmap
     */
    public static Bitmap zoomImg(Bitmap img, int newWidth, int newHeight) {
        // Callers must drop their reference to img, because it is recycled before the scaled copy
        // is returned.
        if (img == null || img.isRecycled()) {
            return null;
        }
        // 获得图片的宽高
        int width = img.getWidth();
        int height = img.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight, 0, 0);
        //新对象，创建缩放后的bitmap
        Bitmap newImg = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImg);
        canvas.drawBitmap(img, matrix, null);
        // 释放原来的bitmap对象
        img.recycle();
        return newImg;
    }

    /**
     * 逐个像素改变bitmap的透明度
     *
     * @param bmp   原图片
     * @param alpha 透明度百分比
     * @return 返回设置透明度后的bitmap
     */
    public static Bitmap alphaImg(Bitmap bmp, int alpha) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }
        // 生成新的bitmap
        Bitmap alphaBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        // The source is recycled right after the copy, so the caller must use only the returned
        // bitmap.
        bmp.recycle();
        // 获得新bitmap的宽高
        int bmpWidth = alphaBitmap.getWidth();
        int bmpHeight = alphaBitmap.getHeight();
        // 读取像素
        int[] arrayColor = new int[bmpWidth * bmpHeight];
        alphaBitmap.getPixels(arrayColor, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        // 处理透明度，白色像素变为全透明
        int alphaTmp = alpha * 255 / 100;
        for (int i = 0; i < arrayColor.length; i++) {
            // Only fully opaque pure white (0xFFFFFFFF) matches and becomes fully transparent;
            // every other pixel keeps its RGB and gets the new alpha.
            if (arrayColor[i] == Color.WHITE) {
                arrayColor[i] = 0;
            } else {
                arrayColor[i] = (alphaTmp << 24) | (arrayColor[i] & 0xFFFFFF);
            }
        }
        //新的bitmap生成
        alphaBitmap = Bitmap.createBitmap(arrayColor, bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        return alphaBitmap;
    }

    public static byte[] getDataFromFile(String filename) {
        byte[] data = null;
        try {
            File file = new File(filename);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    // The array size comes from available() and a single read() fills it; a
                    // missing file or any exception yields null.
                    data = new byte[fis.available()];
                    fis.read(data);
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads to end of stream in 1 KB chunks and does not close the stream; on IOException the
     * bytes read so far are dropped and an empty array, never null, is returned.
     */
    public static byte[] readByteArrayFromStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                // 将bytes存放到bos数组中
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[]{};
    }

    public static Bitmap convert8bit(byte[] data, int width, int height) {
        // Each gray byte becomes four bytes with the first three equal to the gray value and the
        // fourth 0xFF, e.g. 0x80 becomes 80 80 80 FF, so every pixel is opaque; data.length should
        // equal width * height for the pixels to line up.
        byte[] temp = new byte[data.length << 2];
        for (int i = 0; i < data.length; i++) {
            temp[(i << 2) + 2] = temp[(i << 2) + 1] = temp[i << 2] = data[i];
            temp[(i << 2) + 3] = (byte) 0xFF;
        }

        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.copyPixelsFromBuffer(ByteBuffer.wrap(temp));
        return bm;
    }

    public static Bitmap convert24bit(byte[] data, int width, int height) {
        byte[] temp = new byte[data.length << 2];
        // Copies each pixel's three input bytes in their stored order into the first three bytes
        // of a four-byte pixel and sets the fourth to 0xFF; temp is four times data.length, so
        // only its first data.length / 3 pixels are filled and the rest stay zero.
        for (int i = 0; i < data.length / 3; i++) {
            temp[i << 2] = data[i * 3];
            temp[(i << 2) + 1] = data[i * 3 + 1];
            temp[(i << 2) + 2] = data[i * 3 + 2];
            temp[(i << 2) + 3] = (byte) 0xFF;
        }

        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bm.copyPixelsFromBuffer(ByteBuffer.wrap(temp));
        return bm;
    }

    public static Bitmap convert8bit(InputStream inputStream, int width, int height) {
        // The stream is drained fully before conversion, and a read error hands an empty array to
        // the array overload.
        byte[] data = readByteArrayFromStream(inputStream);
        return convert8bit(data, width, height);
    }

    public static Bitmap convert24bit(InputStream inputStream, int width, int height) {
        byte[] data = readByteArrayFromStream(inputStream);
        return convert24bit(data, width, height);
    }

    /**
     * 旋转bitmap
     */
    public static Bitmap rotationBitmap(Bitmap bitmap) {
        Matrix m = new Matrix();
        // A negative angle turns the image counterclockwise on screen, so width and height swap;
        // the input bitmap is not recycled.
        m.setRotate(-90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return bitmap;
    }

    public final static int strParseToInt(String str) {
        int result = 0;
        if (str != null && str.length() > 0) {
            char[] tmp = str.toCharArray();
            final StringBuilder sb = new StringBuilder();
            // Keeps every digit anywhere in the string, drops all other characters including a
            // minus sign, and skips zeros until the first non-zero digit: "a0b12c3" yields "123"
            // and so 123.
            for (int i = 0; i < tmp.length; i++) {
                char ch = tmp[i];
                if (ch >= '0' && ch <= '9') {
                    //跳过数字开头的0
                    if (sb.length() > 0) {
                        sb.append(ch);
                    } else {
                        if (tmp[i] == '0') continue;
                        sb.append(ch);
                    }
                }
            }
            try {
                String num = sb.toString();
                // A string of only zeros, or with no digits, leaves sb empty and gives 0.
                if (num.length() <= 0) {
                    return 0;
                }
                result = Integer.parseInt(sb.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
