/*
 * Stand-in for libmpLib.so, the face engine (renderer and face fitter) behind
 * com.velvavan.mpLib.MpFaceJNI, which cannot be had here. It keeps the little state the app's
 * code reads back and draws nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "jni_strings.h"

#define FN(name) Java_com_velvavan_mpLib_MpFaceJNI_##name
#define MAX_FACES 8
#define MASK_FILE "aging_mask.bin"

static char g_dir[1024];
static jobject g_faces[MAX_FACES];
static int g_cur_face;
static int g_face_ready;
static int g_edit_w, g_edit_h, g_eye_selected, g_eye_flag;
static char g_hair[1024], g_glasses[1024], g_beard[1024], g_expr[1024], g_speech[1024];
static float g_aging, g_bg[4], g_pinch, g_rotate, g_scroll[2], g_look[3], g_touch[2];
static int g_view_w, g_view_h, g_draw_bg, g_clear_alpha, g_fill_margin, g_speaking;
static int g_sample_rate, g_channels, g_byte_width;

static int exists(const char *path, int want_dir) {
    struct stat st;
    if (stat(path, &st) != 0) return 0;
    return want_dir ? S_ISDIR(st.st_mode) : 1;
}

/* An item is worn when its folder stands under the init directory. */
static jboolean put_item(JNIEnv *env, jstring name, char *slot) {
    char rel[1024], path[2100];
    copy_string(env, name, rel, sizeof rel);
    snprintf(path, sizeof path, "%s/%s", g_dir, rel);
    if (!exists(path, 1)) return JNI_FALSE;
    snprintf(slot, 1024, "%s", rel);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass c, jstring dir) {
    copy_string(env, dir, g_dir, sizeof g_dir);
    return 0;
}

JNIEXPORT void JNICALL FN(updateViewport)(JNIEnv *env, jclass c, jint w, jint h) { g_view_w = w; g_view_h = h; }
JNIEXPORT void JNICALL FN(render)(JNIEnv *env, jclass c) {}

JNIEXPORT void JNICALL FN(touchBegin)(JNIEnv *env, jclass c, jfloat x, jfloat y) { g_touch[0] = x; g_touch[1] = y; }
JNIEXPORT void JNICALL FN(touchMove)(JNIEnv *env, jclass c, jfloat x, jfloat y) { g_touch[0] = x; g_touch[1] = y; }
JNIEXPORT void JNICALL FN(touchEnd)(JNIEnv *env, jclass c, jfloat x, jfloat y) { g_touch[0] = x; g_touch[1] = y; }

/* A touch begun in the upper half of the editor area selects the eyes; one elsewhere clears it. */
JNIEXPORT void JNICALL FN(touchBeginEditFp)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    g_touch[0] = x; g_touch[1] = y;
    g_eye_selected = y < g_edit_h / 2.0f;
}
JNIEXPORT void JNICALL FN(touchMoveEditFp)(JNIEnv *env, jclass c, jfloat x, jfloat y) { g_touch[0] = x; g_touch[1] = y; }
JNIEXPORT void JNICALL FN(touchEndEditFp)(JNIEnv *env, jclass c, jfloat x, jfloat y) { g_touch[0] = x; g_touch[1] = y; }

JNIEXPORT void JNICALL FN(unload)(JNIEnv *env, jclass c) { g_face_ready = 0; }
JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jclass c) { g_face_ready = 0; }

JNIEXPORT void JNICALL FN(eyeEdit)(JNIEnv *env, jclass c, jint flag) { g_eye_flag = flag; }
JNIEXPORT jboolean JNICALL FN(isSelectedEyeEdit)(JNIEnv *env, jclass c) { return g_eye_selected ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT void JNICALL FN(setBackgroundColor)(JNIEnv *env, jclass c, jfloatArray bg) {
    (*env)->GetFloatArrayRegion(env, bg, 0, 4, g_bg);
}
JNIEXPORT void JNICALL FN(setEnabledDrawBackground)(JNIEnv *env, jclass c, jboolean e) { g_draw_bg = e; }
JNIEXPORT void JNICALL FN(setEnabledClearAlpha)(JNIEnv *env, jclass c, jboolean e) { g_clear_alpha = e; }
JNIEXPORT void JNICALL FN(setSynthParamFillMargin)(JNIEnv *env, jclass c, jint size) { g_fill_margin = size; }
JNIEXPORT jint JNICALL FN(setBackgroundImage)(JNIEnv *env, jclass c, jobject bitmap) { return 0; }

JNIEXPORT void JNICALL FN(initEditFP)(JNIEnv *env, jclass c, jint w, jint h) {
    g_edit_w = w; g_edit_h = h; g_eye_selected = 0;
}
JNIEXPORT void JNICALL FN(renderEditFP)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(finishEditFP)(JNIEnv *env, jclass c) { g_eye_selected = 0; }
JNIEXPORT void JNICALL FN(releaseEditFP)(JNIEnv *env, jclass c) { g_eye_selected = 0; }
JNIEXPORT jboolean JNICALL FN(detectCurFP)(JNIEnv *env, jclass c) {
    return g_faces[g_cur_face] != NULL ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL FN(setCurFaceRect)(JNIEnv *env, jclass c, jint x, jint y, jint x2, jint y2) {}
JNIEXPORT void JNICALL FN(setCurFace)(JNIEnv *env, jclass c, jint index) {
    if (index >= 0 && index < MAX_FACES) g_cur_face = index;
}

JNIEXPORT jboolean JNICALL FN(putGlasses)(JNIEnv *env, jclass c, jstring n) { return put_item(env, n, g_glasses); }
JNIEXPORT void JNICALL FN(putOffGlasses)(JNIEnv *env, jclass c) { g_glasses[0] = 0; }
JNIEXPORT jboolean JNICALL FN(putBeard)(JNIEnv *env, jclass c, jstring n) { return put_item(env, n, g_beard); }
JNIEXPORT void JNICALL FN(putOffBeard)(JNIEnv *env, jclass c) { g_beard[0] = 0; }
JNIEXPORT jboolean JNICALL FN(putHair)(JNIEnv *env, jclass c, jstring n) { return put_item(env, n, g_hair); }
JNIEXPORT void JNICALL FN(putOffHair)(JNIEnv *env, jclass c) { g_hair[0] = 0; }

JNIEXPORT jint JNICALL FN(addFaceImage)(JNIEnv *env, jclass c, jobject bitmap, jint flag, jint type) {
    if (g_faces[g_cur_face] != NULL) (*env)->DeleteGlobalRef(env, g_faces[g_cur_face]);
    g_faces[g_cur_face] = (*env)->NewGlobalRef(env, bitmap);
    return g_cur_face;
}
JNIEXPORT void JNICALL FN(removeFaceImage)(JNIEnv *env, jclass c, jint index) {
    if (index < 0 || index >= MAX_FACES || g_faces[index] == NULL) return;
    (*env)->DeleteGlobalRef(env, g_faces[index]);
    g_faces[index] = NULL;
}

/* Resamples 16-bit samples by the pitch factor: 2.0 keeps every other sample. */
JNIEXPORT jbyteArray JNICALL FN(changePitch)(JNIEnv *env, jclass c, jbyteArray data, jint size, jfloat pitch) {
    int in_samples = size / 2;
    int out_samples = (int) (in_samples / pitch);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = malloc(out_samples * 2 + 1);
    for (int i = 0; i < out_samples; i++) {
        int j = (int) (i * pitch);
        if (j >= in_samples) j = in_samples - 1;
        out[2 * i] = in[2 * j];
        out[2 * i + 1] = in[2 * j + 1];
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, out_samples * 2);
    (*env)->SetByteArrayRegion(env, result, 0, out_samples * 2, out);
    free(out);
    return result;
}
JNIEXPORT void JNICALL FN(stopSpeech)(JNIEnv *env, jclass c) { g_speaking = 0; }
JNIEXPORT void JNICALL FN(startSpeech)(JNIEnv *env, jclass c) { g_speaking = 1; }
JNIEXPORT jboolean JNICALL FN(prepareSpeech)(JNIEnv *env, jclass c, jstring f) {
    copy_string(env, f, g_speech, sizeof g_speech);
    return exists(g_speech, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(updateAging)(JNIEnv *env, jclass c, jfloat age) { g_aging = age; }

static void mask_path(JNIEnv *env, jstring folder, char *path, size_t size) {
    char dir[1024];
    copy_string(env, folder, dir, sizeof dir);
    snprintf(path, size, "%s/%s", dir, MASK_FILE);
}
JNIEXPORT jboolean JNICALL FN(loadAgingMask)(JNIEnv *env, jclass c, jstring folder) {
    char path[1100];
    mask_path(env, folder, path, sizeof path);
    return exists(path, 0) ? JNI_TRUE : JNI_FALSE;
}
JNIEXPORT void JNICALL FN(genAgingMask)(JNIEnv *env, jclass c, jstring folder) {
    char path[1100];
    mask_path(env, folder, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f) { fprintf(f, "aging mask\n"); fclose(f); }
}

JNIEXPORT jboolean JNICALL FN(isFaceReady)(JNIEnv *env, jclass c) { return g_face_ready ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jint JNICALL FN(getNumFaces)(JNIEnv *env, jclass c) {
    int n = 0;
    for (int i = 0; i < MAX_FACES; i++) if (g_faces[i] != NULL) n++;
    return n;
}
JNIEXPORT void JNICALL FN(setExpression)(JNIEnv *env, jclass c, jfloatArray data, jint size) {}
JNIEXPORT void JNICALL FN(setExprData)(JNIEnv *env, jclass c, jstring name) { copy_string(env, name, g_expr, sizeof g_expr); }
JNIEXPORT void JNICALL FN(setAudioInformation)(JNIEnv *env, jclass c, jint rate, jint channels, jint width) {
    g_sample_rate = rate; g_channels = channels; g_byte_width = width;
}

/* Writes the current face image as a JPEG through Bitmap.compress. */
JNIEXPORT void JNICALL FN(storeFaceThumb)(JNIEnv *env, jclass c, jstring filename) {
    jobject bitmap = g_faces[g_cur_face];
    if (bitmap == NULL) return;
    jclass fmt_class = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jfieldID jpeg_field = (*env)->GetStaticFieldID(env, fmt_class, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;");
    jobject jpeg = (*env)->GetStaticObjectField(env, fmt_class, jpeg_field);
    jclass fos_class = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject fos = (*env)->NewObject(env, fos_class,
            (*env)->GetMethodID(env, fos_class, "<init>", "(Ljava/lang/String;)V"), filename);
    if ((*env)->ExceptionCheck(env)) return;
    jmethodID compress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
    (*env)->CallBooleanMethod(env, bitmap, compress, jpeg, 90, fos);
    (*env)->CallVoidMethod(env, fos, (*env)->GetMethodID(env, fos_class, "close", "()V"));
}

/* Writes the face state: the items worn and the aging. */
JNIEXPORT void JNICALL FN(storeFaceBin)(JNIEnv *env, jclass c, jstring filename) {
    char path[1024];
    copy_string(env, filename, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return;
    fprintf(f, "hair=%s\nglasses=%s\nbeard=%s\naging=%f\n", g_hair, g_glasses, g_beard, g_aging);
    fclose(f);
}

JNIEXPORT void JNICALL FN(lookAt)(JNIEnv *env, jclass c, jfloat yaw, jfloat roll, jfloat x) {
    g_look[0] = yaw; g_look[1] = roll; g_look[2] = x;
}
JNIEXPORT void JNICALL FN(handlePinch)(JNIEnv *env, jclass c, jfloat d) { g_pinch = d; }
JNIEXPORT void JNICALL FN(handleScroll)(JNIEnv *env, jclass c, jfloat x, jfloat y) { g_scroll[0] = x; g_scroll[1] = y; }
JNIEXPORT void JNICALL FN(handleRotate)(JNIEnv *env, jclass c, jfloat d) { g_rotate = d; }

JNIEXPORT jint JNICALL FN(createAvatar)(JNIEnv *env, jclass c) {
    g_face_ready = 1;
    return 0;
}
JNIEXPORT jint JNICALL FN(createAvatarModel)(JNIEnv *env, jclass c, jstring filename) {
    char path[1024];
    copy_string(env, filename, path, sizeof path);
    g_face_ready = exists(path, 0);
    return g_face_ready ? 0 : -1;
}
