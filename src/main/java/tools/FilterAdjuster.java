/*
 * Turns a progress value into a setting for whichever of four GPUImage filters it wraps, chosen by
 * the filter's type; any other filter is left unchanged.
 */
package tools;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

/** Maps a seek bar's 0..100 onto the range of one of the editor's filters. */
public class FilterAdjuster {

    private final GPUImageFilter filter;

    public FilterAdjuster(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void adjust(int progress) {
        // Target ranges are brightness -1..1, contrast 0..4, saturation 0..2 and hue 0..360.
        if (filter instanceof GPUImageBrightnessFilter) {
            ((GPUImageBrightnessFilter) filter).setBrightness(range(progress, -1f, 1f));
        } else if (filter instanceof GPUImageContrastFilter) {
            ((GPUImageContrastFilter) filter).setContrast(range(progress, 0f, 4f));
        } else if (filter instanceof GPUImageSaturationFilter) {
            ((GPUImageSaturationFilter) filter).setSaturation(range(progress, 0f, 2f));
        } else if (filter instanceof GPUImageHueFilter) {
            ((GPUImageHueFilter) filter).setHue(range(progress, 0f, 360f));
        }
    }

    private static float range(int progress, float start, float end) {
        // Maps linearly, e.g. contrast at progress 50 gives 4 * 50 / 100 + 0 = 2, and brightness
        // at 0 gives -1; values outside 0..100 are not clamped.
        return (end - start) * progress / 100f + start;
    }
}
