/*
 * STAND-IN (tests and examples only) for libnfiq2. init reads the plain model file that part 1
 * ships in its assets (nist_plain_tir-ink.yaml: a name, a scale and an offset); getQuality maps the
 * stand-in's pixel quality measure through it to a 0-100 score.
 */
package stubs.natives;

import com.rentafen.nfiq2.Nfiq2Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.algo.ImageOps;

@Implements(Nfiq2Native.class)
public class ShadowNfiq2Native {
    private double scale = Double.NaN;
    private double offset;

    @Implementation
    protected int init(String modelPath) {
        try {
            boolean named = false;
            for (String line : Files.readAllLines(Paths.get(modelPath))) {
                String[] pair = line.split(":", 2);
                if (pair.length < 2) {
                    continue;
                }
                String key = pair[0].trim();
                String value = pair[1].trim();
                if (key.equals("name")) {
                    named = value.equals("nist_plain_tir-ink");
                } else if (key.equals("scale")) {
                    scale = Double.parseDouble(value);
                } else if (key.equals("offset")) {
                    offset = Double.parseDouble(value);
                }
            }
            return named && !Double.isNaN(scale) ? Nfiq2Native.NFIQ2_OK : Nfiq2Native.NFIQ2_ALG_MODE_NOT_FOND;
        } catch (IOException | NumberFormatException e) {
            return Nfiq2Native.NFIQ2_ALG_MODE_NOT_FOND;
        }
    }

    @Implementation
    protected int getQuality(byte[] image, int width, int height, int resolution) {
        if (image == null || image.length != width * height) {
            return Nfiq2Native.NFIQ2_GET_QUALIT_NFIQ_ERROR;
        }
        long score = Math.round(offset + scale * ImageOps.quality(image, width, height));
        return (int) Math.max(0, Math.min(100, score));
    }
}
