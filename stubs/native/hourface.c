/*
 * Stand-in for libhourface.so, the older face engine behind com.velvavan.HourFace, which cannot
 * be had here. Unzipping and base64 decoding are done for real (the zip through java.util.zip);
 * the face calls only keep what they are given and draw nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "jni_strings.h"

#define HF(name) Java_com_velvavan_HourFace_HourFace_##name
#define VIEW(name) Java_com_velvavan_HourFace_DemoGLSurfaceView_##name

static int g_winks, g_sekis, g_width, g_height, g_age, g_flip;
static char g_face[1024], g_speech[1024];

/* Extracts every entry of the zip into destDir; the password is not used. */
JNIEXPORT void JNICALL HF(nativeUnzip)(JNIEnv *env, jclass c, jstring zipfile, jstring password, jstring destDir) {
    char dir[1024];
    copy_string(env, destDir, dir, sizeof dir);
    jclass fis_class = (*env)->FindClass(env, "java/io/FileInputStream");
    jobject fis = (*env)->NewObject(env, fis_class,
            (*env)->GetMethodID(env, fis_class, "<init>", "(Ljava/lang/String;)V"), zipfile);
    if ((*env)->ExceptionCheck(env)) return;
    jclass zis_class = (*env)->FindClass(env, "java/util/zip/ZipInputStream");
    jobject zis = (*env)->NewObject(env, zis_class,
            (*env)->GetMethodID(env, zis_class, "<init>", "(Ljava/io/InputStream;)V"), fis);
    jmethodID next_entry = (*env)->GetMethodID(env, zis_class, "getNextEntry", "()Ljava/util/zip/ZipEntry;");
    jmethodID read = (*env)->GetMethodID(env, zis_class, "read", "([BII)I");
    jclass entry_class = (*env)->FindClass(env, "java/util/zip/ZipEntry");
    jmethodID get_name = (*env)->GetMethodID(env, entry_class, "getName", "()Ljava/lang/String;");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    jbyte bytes[8192];

    jobject entry;
    while ((entry = (*env)->CallObjectMethod(env, zis, next_entry)) != NULL && !(*env)->ExceptionCheck(env)) {
        char name[1024], path[2100];
        copy_string(env, (*env)->CallObjectMethod(env, entry, get_name), name, sizeof name);
        if (strstr(name, "..") != NULL) continue;
        snprintf(path, sizeof path, "%s/%s", dir, name);
        size_t len = strlen(path);
        if (len > 0 && path[len - 1] == '/') {
            mkdir(path, 0755);
            continue;
        }
        FILE *out = fopen(path, "wb");
        int n;
        while ((n = (*env)->CallIntMethod(env, zis, read, buffer, 0, 8192)) > 0) {
            (*env)->GetByteArrayRegion(env, buffer, 0, n, bytes);
            if (out) fwrite(bytes, 1, n, out);
        }
        if (out) fclose(out);
        (*env)->DeleteLocalRef(env, entry);
    }
    (*env)->CallVoidMethod(env, zis, (*env)->GetMethodID(env, zis_class, "close", "()V"));
}

static int b64_value(int ch) {
    if (ch >= 'A' && ch <= 'Z') return ch - 'A';
    if (ch >= 'a' && ch <= 'z') return ch - 'a' + 26;
    if (ch >= '0' && ch <= '9') return ch - '0' + 52;
    if (ch == '+') return 62;
    if (ch == '/') return 63;
    return -1;
}

/* Decodes base64 text, skipping line breaks and anything else outside the alphabet. */
JNIEXPORT jbyteArray JNICALL HF(nativeDecodeBase64)(JNIEnv *env, jclass c, jbyteArray src, jint size) {
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *out = malloc(size / 4 * 3 + 3);
    int count = 0, bits = 0, acc = 0;
    for (int i = 0; i < size && in[i] != '='; i++) {
        int v = b64_value((unsigned char) in[i]);
        if (v < 0) continue;
        acc = (acc << 6) | v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[count++] = (unsigned char) (acc >> bits);
            acc &= (1 << bits) - 1;
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, count);
    (*env)->SetByteArrayRegion(env, result, 0, count, (jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL HF(nativeWink)(JNIEnv *env, jclass c) { g_winks++; }
JNIEXPORT void JNICALL HF(nativeSeki)(JNIEnv *env, jclass c) { g_sekis++; }
JNIEXPORT void JNICALL HF(nativeSpeak)(JNIEnv *env, jclass c, jstring path) { copy_string(env, path, g_speech, sizeof g_speech); }

JNIEXPORT void JNICALL VIEW(nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { g_width = w; g_height = h; }
JNIEXPORT void JNICALL VIEW(nativeRender)(JNIEnv *env, jclass c, jstring face, jint age, jint flip) {
    copy_string(env, face, g_face, sizeof g_face);
    g_age = age;
    g_flip = flip;
}
JNIEXPORT void JNICALL VIEW(nativeClose)(JNIEnv *env, jclass c) { g_face[0] = 0; }
