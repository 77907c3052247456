/*
 * Builds a GPUImage filter for each FilterType and maps a 0..100 value onto the single parameter
 * each filter exposes. createFilter chooses the filter. FilterIntensityController wraps it and, in
 * setIntensity, identifies the filter's class with instanceof and scales the percent linearly into
 * that filter's own range. Sketch and invert match no branch, so their look never changes.
 */
package com.normevia.heart.util.camera;

import android.content.Context;
import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * 相机滤镜：按类型建GPUImage滤镜，并把0..100的强度换算到各滤镜自己的参数范围
 */
public class GPUImageFilterTools {

    public enum FilterType {
        CONTRAST, PIXELATION, SEPIA, EMBOSS, POSTERIZE, VIGNETTE, GAUSSIAN_BLUR, SKETCH, INVERT
    }

    public static GPUImageFilter createFilter(Context context, FilterType type) {
        switch (type) {
            case CONTRAST:
                // The contrast starts at 2.0, the top of the range that setIntensity maps to, so
                // it matches percent 100.
                return new GPUImageContrastFilter(2.0f);
            case PIXELATION:
                return new GPUImagePixelationFilter();
            case SEPIA:
                return new GPUImageSepiaFilter();
            case EMBOSS:
                return new GPUImageEmbossFilter();
            case POSTERIZE:
                return new GPUImagePosterizeFilter();
            case VIGNETTE:
                // Centred in the frame, with a black vignette colour, fading from 0.3 to 0.75.
                return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case GAUSSIAN_BLUR:
                return new GPUImageGaussianBlurFilter();
            case SKETCH:
                return new GPUImageSketchFilter();
            case INVERT:
                return new GPUImageColorInvertFilter();
            default:
                // A null type throws before the switch runs. Because every current constant has a
                // case, this branch is reached only by a constant added later without its own
                // case.
                return null;
        }
    }

    /**
     * 调节一个滤镜的强度；没有强度可调的滤镜（素描、反色）不变
     */
    public static class FilterIntensityController {

        private final GPUImageFilter filter;

        /**
         * The filter may be null when createFilter fell to its default branch; then no instanceof
         * test matches and setIntensity does nothing.
         */
        public FilterIntensityController(GPUImageFilter filter) {
            this.filter = filter;
        }

        private static float range(int percent, float start, float end) {
            // Linear map: percent 0 gives start and 100 gives end. For example, 50 over 1..100
            // gives 99*50/100+1 = 50.5. Values outside 0..100 are not clamped, so they extrapolate
            // past the ends.
            return (end - start) * percent / 100.0f + start;
        }

        /**
         * @param percent 0..100
         */
        public void setIntensity(int percent) {
            // Posterize casts to int and truncates: percent 50 gives (int) 25.5 = 25 colour
            // levels, and percent 0 gives 1.
            if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percent, 0.0f, 2.0f));
            } else if (filter instanceof GPUImagePixelationFilter) {
                ((GPUImagePixelationFilter) filter).setPixel(range(percent, 1.0f, 100.0f));
            } else if (filter instanceof GPUImageSepiaFilter) {
                ((GPUImageSepiaFilter) filter).setIntensity(range(percent, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageEmbossFilter) {
                ((GPUImageEmbossFilter) filter).setIntensity(range(percent, 0.0f, 4.0f));
            } else if (filter instanceof GPUImagePosterizeFilter) {
                ((GPUImagePosterizeFilter) filter).setColorLevels((int) range(percent, 1, 50));
            } else if (filter instanceof GPUImageVignetteFilter) {
                ((GPUImageVignetteFilter) filter).setVignetteStart(range(percent, 0.0f, 1.0f));
            } else if (filter instanceof GPUImageGaussianBlurFilter) {
                ((GPUImageGaussianBlurFilter) filter).setBlurSize(range(percent, 0.0f, 1.0f));
            }
        }
    }
}
