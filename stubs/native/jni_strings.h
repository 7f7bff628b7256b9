/* Shared by the native stand-ins: a Java string copied into a C buffer (empty for null). */
#include <jni.h>
#include <stdio.h>

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}
