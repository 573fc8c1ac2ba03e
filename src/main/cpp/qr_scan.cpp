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
        for (int pass = 0; pass < passes && decoded == nullptr; pass++) {
            hints.setBinarizer(pass == 1 ? ZXing::Binarizer::GlobalHistogram
                                         : ZXing::Binarizer::LocalAverage);
            if (pass == 2) {
                for (uint8_t& value : view.pixels) value = 255 - value;
            }
            ZXing::Result result = ZXing::ReadBarcode(
                    {view.pixels.data(), view.width, view.height, ZXing::ImageFormat::Lum}, hints);
            if (result.isValid()) {
                decoded = utf8String(env, result.text());
            } else if (result.format() != ZXing::BarcodeFormat::None && found[0] == 0.f) {
                locate(view, result.position(), found);
            }
        }
    }
    if (decoded == nullptr && location != nullptr && env->GetArrayLength(location) >= 5) {
        env->SetFloatArrayRegion(location, 0, 5, found);
    }
    return decoded;
}
