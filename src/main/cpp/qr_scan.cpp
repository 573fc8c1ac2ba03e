/*
 * libalrimex_app: the native QR scanner behind QrScanActivity.nativeScanFrame. It reads the crop
 * rectangle of a camera frame's luma plane (or the crop's centre magnified 1.5x), runs zxing-cpp
 * on it and returns the decoded text. When a code is found but not read, it reports where the code
 * is and how large its modules are in frame pixels, which drives the activity's auto-zoom.
 */
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <string>
#include <vector>

#include <ZXing/ReadBarcode.h>

namespace {

/** Magnification of the zoomed view. */
constexpr float ZOOMED_SCALE = 1.5f;
/** Modules of the smallest QR code, the module count assumed when the finder cannot be measured. */
constexpr float MIN_QR_MODULES = 21.f;
/** A finder pattern is 7 modules square. */
constexpr float FINDER_MODULES = 7.f;

/** A dense luma image and where it lies in the frame: frame = origin + pixel / scale. */
struct Gray {
    std::vector<uint8_t> pixels;
    int width = 0;
    int height = 0;
    float originX = 0.f;
    float originY = 0.f;
    float scale = 1.f;

    uint8_t at(float x, float y) const {
        int column = std::clamp(static_cast<int>(std::lround(x)), 0, width - 1);
        int row = std::clamp(static_cast<int>(std::lround(y)), 0, height - 1);
        return pixels[static_cast<size_t>(row) * width + column];
    }
};

/** The crop as it is, or its centre magnified by ZOOMED_SCALE with bilinear sampling. */
Gray cropView(const uint8_t* luma, int rowStride, int cropX, int cropY, int cropWidth,
        int cropHeight, bool zoomed) {
    Gray view;
    view.scale = zoomed ? ZOOMED_SCALE : 1.f;
    float regionWidth = cropWidth / view.scale;
    float regionHeight = cropHeight / view.scale;
    view.originX = cropX + (cropWidth - regionWidth) / 2.f;
    view.originY = cropY + (cropHeight - regionHeight) / 2.f;
    view.width = cropWidth;
    view.height = cropHeight;
    view.pixels.resize(static_cast<size_t>(cropWidth) * cropHeight);
    for (int y = 0; y < cropHeight; y++) {
        float sourceY = std::min(view.originY + y / view.scale, cropY + cropHeight - 1.f);
        int y0 = static_cast<int>(sourceY);
        int y1 = std::min(y0 + 1, cropY + cropHeight - 1);
        float fy = sourceY - y0;
        for (int x = 0; x < cropWidth; x++) {
            float sourceX = std::min(view.originX + x / view.scale, cropX + cropWidth - 1.f);
            int x0 = static_cast<int>(sourceX);
            int x1 = std::min(x0 + 1, cropX + cropWidth - 1);
            float fx = sourceX - x0;
            const uint8_t* top = luma + static_cast<size_t>(y0) * rowStride;
            const uint8_t* bottom = luma + static_cast<size_t>(y1) * rowStride;
            float value = (top[x0] * (1 - fx) + top[x1] * fx) * (1 - fy)
                    + (bottom[x0] * (1 - fx) + bottom[x1] * fx) * fy;
            view.pixels[static_cast<size_t>(y) * cropWidth + x] =
                    static_cast<uint8_t>(std::lround(value));
        }
    }
    return view;
}

/**
 * Module size in view pixels, read off the finder pattern at the code's top-left corner: along
 * the diagonal towards the centre it reads dark, light, dark, light, dark and ends 7 modules in.
 * Returns 0 when that pattern is not seen.
 */
float finderModuleSize(const Gray& view, ZXing::PointF corner, ZXing::PointF centre) {
    ZXing::PointF toCentre = centre - corner;
    float length = std::hypot(toCentre.x, toCentre.y);
    if (length < 2.f) return 0.f;
    ZXing::PointF step = toCentre / (length * 2.f);
    int count = static_cast<int>(length * 2.f);
    std::vector<uint8_t> samples(count);
    for (int i = 0; i < count; i++) {
        samples[i] = view.at(corner.x + step.x * i, corner.y + step.y * i);
    }
    auto [low, high] = std::minmax_element(samples.begin(), samples.end());
    int threshold = (*low + *high) / 2;
    int start = -1;
    int runs = 0;
    for (int i = 0; i < count; i++) {
        bool dark = samples[i] < threshold;
        if (start < 0) {
            if (dark) {
                start = i;
                runs = 1;
            }
        } else if (dark != (runs % 2 == 1)) {
            // The fifth run, dark, ends at the finder's far corner.
            if (runs == 5) {
                return (i - start) / 2.f / std::sqrt(2.f) / FINDER_MODULES;
            }
            runs++;
        }
    }
    return 0.f;
}

/** Fills location with {1, centre x, centre y, side, module size} in frame pixels. */
void locate(const Gray& view, const ZXing::Position& position, float* location) {
    ZXing::PointF corners[4];
    ZXing::PointF centre{0, 0};
    for (int i = 0; i < 4; i++) {
        corners[i] = ZXing::PointF(position[i]);
        centre += corners[i] / 4.0;
    }
    float side = 0.f;
    for (int i = 0; i < 4; i++) {
        ZXing::PointF edge = corners[(i + 1) % 4] - corners[i];
        side += std::hypot(edge.x, edge.y) / 4.f;
    }
    float module = finderModuleSize(view, corners[0], centre);
    if (module <= 0.f) module = side / MIN_QR_MODULES;
    location[0] = 1.f;
    location[1] = view.originX + centre.x / view.scale;
    location[2] = view.originY + centre.y / view.scale;
    location[3] = side / view.scale;
    location[4] = module / view.scale;
}

/** A finder pattern seen on the rows: its centre, its module size and how many rows saw it. */
struct Finder {
    float x;
    float y;
    float module;
    int rows;
};

/**
 * Whether five runs read 1:1:3:1:1 (dark, light, dark, light, dark), the way every line through a
 * finder pattern's centre does; gives the module size.
 */
bool finderRuns(const int runs[5], float& module) {
    int total = runs[0] + runs[1] + runs[2] + runs[3] + runs[4];
    if (total < 7) return false;
    module = total / FINDER_MODULES;
    float slack = std::max(module * 0.75f, 1.f);
    for (int i = 0; i < 5; i++) {
        float expected = i == 2 ? 3.f * module : module;
        if (std::fabs(runs[i] - expected) > (i == 2 ? 3.f : 1.f) * slack) return false;
    }
    return true;
}

/** Reads the runs through (x, y) along the column; gives the pattern's centre row and module. */
bool finderColumn(const Gray& view, int x, int y, int threshold, float& centreY, float& module) {
    auto dark = [&](int row) { return view.pixels[static_cast<size_t>(row) * view.width + x] < threshold; };
    if (!dark(y)) return false;
    int runs[5] = {0, 0, 0, 0, 0};
    int top = y;
    int bottom = y;
    while (top > 0 && dark(top - 1)) top--;
    while (bottom < view.height - 1 && dark(bottom + 1)) bottom++;
    runs[2] = bottom - top + 1;
    int edge = top;
    for (int run = 1; run >= 0; run--) {
        bool wantDark = run == 0;
        while (edge > 0 && dark(edge - 1) == wantDark) {
            edge--;
            runs[run]++;
        }
    }
    edge = bottom;
    for (int run = 3; run <= 4; run++) {
        bool wantDark = run == 4;
        while (edge < view.height - 1 && dark(edge + 1) == wantDark) {
            edge++;
            runs[run]++;
        }
    }
    centreY = (top + bottom) / 2.f;
    return finderRuns(runs, module);
}

/** Keeps a finder pattern whose row runs end before x, once its column confirms it. */
void addFinder(const Gray& view, int threshold, const int runs[5], int x, int y,
        std::vector<Finder>& finders) {
    float module = 0.f;
    float centreY = 0.f;
    float columnModule = 0.f;
    if (!finderRuns(runs, module)) return;
    int centreX = x - runs[4] - runs[3] - (runs[2] + 1) / 2;
    if (!finderColumn(view, centreX, y, threshold, centreY, columnModule)
            || std::fabs(columnModule - module) > module * 0.5f) return;
    auto same = std::find_if(finders.begin(), finders.end(), [&](const Finder& f) {
        return std::hypot(f.x - centreX, f.y - centreY) < f.module * 2.f;
    });
    if (same == finders.end()) {
        finders.push_back({static_cast<float>(centreX), centreY, (module + columnModule) / 2.f, 1});
    } else {
        same->rows++;
    }
}

/**
 * Looks for the code's three finder patterns when zxing-cpp found nothing, as with a code too
 * small or too blurred to read. Fills location as locate does.
 */
void locateFinders(const Gray& view, float* location) {
    auto [low, high] = std::minmax_element(view.pixels.begin(), view.pixels.end());
    int threshold = (*low + *high) / 2;
    if (*high - *low < 48) return;
    std::vector<Finder> finders;
    for (int y = 0; y < view.height; y++) {
        const uint8_t* row = view.pixels.data() + static_cast<size_t>(y) * view.width;
        int runs[5] = {0, 0, 0, 0, 0};
        int run = 0;
        for (int x = 0; x < view.width; x++) {
            bool dark = row[x] < threshold;
            if (dark == (run % 2 == 0)) {
                runs[run]++;
            } else if (dark) {
                runs[++run]++;
            } else if (runs[0] == 0) {
                // Light before any dark run is skipped.
            } else if (run < 4) {
                runs[++run]++;
            } else {
                // Five runs end here: check them, then keep the last three as the first three.
                addFinder(view, threshold, runs, x, y, finders);
                runs[0] = runs[2];
                runs[1] = runs[3];
                runs[2] = runs[4];
                runs[3] = 1;
                runs[4] = 0;
                run = 3;
            }
        }
    }
    std::sort(finders.begin(), finders.end(), [](const Finder& a, const Finder& b) { return a.rows > b.rows; });
    if (finders.size() < 3 || finders[2].rows < 2) return;
    // The corner finder faces the longest side, the diagonal between the other two.
    const Finder* f = finders.data();
    float sides[3];
    for (int i = 0; i < 3; i++) {
        const Finder& a = f[(i + 1) % 3];
        const Finder& b = f[(i + 2) % 3];
        sides[i] = std::hypot(a.x - b.x, a.y - b.y);
    }
    int corner = static_cast<int>(std::max_element(sides, sides + 3) - sides);
    const Finder& first = f[(corner + 1) % 3];
    const Finder& second = f[(corner + 2) % 3];
    float module = (f[0].module + f[1].module + f[2].module) / 3.f;
    float edge = (sides[(corner + 1) % 3] + sides[(corner + 2) % 3]) / 2.f;
    location[0] = 1.f;
    location[1] = view.originX + (first.x + second.x) / 2.f / view.scale;
    location[2] = view.originY + (first.y + second.y) / 2.f / view.scale;
    location[3] = (edge + FINDER_MODULES * module) / view.scale;
    location[4] = module / view.scale;
}

jstring utf8String(JNIEnv* env, const std::string& text) {
    jbyteArray bytes = env->NewByteArray(static_cast<jsize>(text.size()));
    env->SetByteArrayRegion(bytes, 0, static_cast<jsize>(text.size()),
            reinterpret_cast<const jbyte*>(text.data()));
    jclass stringClass = env->FindClass("java/lang/String");
    jmethodID create = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
    return static_cast<jstring>(env->NewObject(stringClass, create, bytes,
            env->NewStringUTF("UTF-8")));
}

}  // namespace

extern "C" JNIEXPORT jstring JNICALL
Java_com_alrimex_npgo_QrScanActivity_nativeScanFrame(JNIEnv* env, jclass,
        jobject pixels, jint width, jint height, jint rowStride,
        jint cropX, jint cropY, jint cropWidth, jint cropHeight,
        jboolean thorough, jboolean zoomedView, jboolean enhancedDetection,
        jfloatArray location) {
    float found[5] = {0.f, 0.f, 0.f, 0.f, 0.f};
    jstring decoded = nullptr;
    auto* luma = static_cast<const uint8_t*>(env->GetDirectBufferAddress(pixels));
    jlong capacity = env->GetDirectBufferCapacity(pixels);
    // The crop is kept inside the frame, and the frame inside the buffer.
    cropX = std::clamp(cropX, 0, std::max(0, width - 1));
    cropY = std::clamp(cropY, 0, std::max(0, height - 1));
    cropWidth = std::min(cropWidth, width - cropX);
    cropHeight = std::min(cropHeight, height - cropY);
    if (luma != nullptr && cropWidth > 0 && cropHeight > 0 && rowStride >= width
            && static_cast<jlong>(cropY + cropHeight - 1) * rowStride + cropX + cropWidth
                    <= capacity) {
        Gray view = cropView(luma, rowStride, cropX, cropY, cropWidth, cropHeight, zoomedView);
        ZXing::DecodeHints hints;
        hints.setFormats(ZXing::BarcodeFormat::QRCode);
        hints.setTryHarder(thorough);
        hints.setTryRotate(false);
        hints.setReturnErrors(true);
        // Classic detection is one pass; enhanced adds the other binarizer and inverted codes.
        int passes = enhancedDetection ? 3 : 1;
        auto invert = [&view] {
            for (uint8_t& value : view.pixels) value = 255 - value;
        };
        for (int pass = 0; pass < passes && decoded == nullptr; pass++) {
            hints.setBinarizer(pass == 1 ? ZXing::Binarizer::GlobalHistogram
                                         : ZXing::Binarizer::LocalAverage);
            if (pass == 2) invert();
            ZXing::Result result = ZXing::ReadBarcode(
                    {view.pixels.data(), view.width, view.height, ZXing::ImageFormat::Lum}, hints);
            if (result.isValid()) {
                decoded = utf8String(env, result.text());
            } else if (result.format() != ZXing::BarcodeFormat::None && found[0] == 0.f) {
                locate(view, result.position(), found);
            }
        }
        if (decoded == nullptr && found[0] == 0.f) {
            // The inverted pass left the view inverted; the finder search reads it upright.
            if (passes == 3) invert();
            locateFinders(view, found);
        }
    }
    if (decoded == nullptr && location != nullptr && env->GetArrayLength(location) >= 5) {
        env->SetFloatArrayRegion(location, 0, 5, found);
    }
    return decoded;
}
