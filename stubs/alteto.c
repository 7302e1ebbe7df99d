/*
 * Stand-in for the engine library libalteto, which the game brings. It defines every callN_*
 * native of the bind_* classes and prints one line a call through Java's System.out, looked up at
 * each call: the class, the method, the callback handle and the values, strings quoted and null
 * as null, e.g.  bind_Native.callN_StringVoid cb-3 "Android 15"
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *text;
    size_t length;
    size_t capacity;
} Line;

static void append(Line *line, const char *text) {
    size_t length = strlen(text);
    if (line->length + length + 1 > line->capacity) {
        line->capacity = (line->length + length + 1) * 2;
        line->text = realloc(line->text, line->capacity);
    }
    memcpy(line->text + line->length, text, length + 1);
    line->length += length;
}

static void append_string(Line *line, JNIEnv *env, jstring value) {
    if (value == NULL) {
        append(line, " null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    append(line, " \"");
    append(line, chars);
    append(line, "\"");
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void append_int(Line *line, jint value) {
    char text[16];
    snprintf(text, sizeof text, " %d", (int) value);
    append(line, text);
}

static void append_double(Line *line, jdouble value) {
    char text[32];
    snprintf(text, sizeof text, " %g", (double) value);
    append(line, text);
}

static void begin(Line *line, JNIEnv *env, const char *name, jstring handle) {
    line->text = NULL;
    line->length = 0;
    line->capacity = 0;
    append(line, name);
    if (handle == NULL) {
        append(line, " null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, handle, NULL);
    append(line, " ");
    append(line, chars);
    (*env)->ReleaseStringUTFChars(env, handle, chars);
}

static void print(Line *line, JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_field);
    jclass print_stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, print_stream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line->text);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, print_stream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
    free(line->text);
}

#define NAME(cls, method) Java_alteto_support_bind_1##cls##_callN_1##method
#define BEGIN(cls, method) Line line; begin(&line, env, "bind_" #cls ".callN_" #method, handle)

#define VOID(cls) \
    JNIEXPORT void JNICALL NAME(cls, Void)(JNIEnv *env, jclass c, jstring handle) { \
        BEGIN(cls, Void); print(&line, env); }
#define STRING_VOID(cls, method) \
    JNIEXPORT void JNICALL NAME(cls, method)(JNIEnv *env, jclass c, jstring handle, jstring p1) { \
        BEGIN(cls, method); append_string(&line, env, p1); print(&line, env); }
#define STRING_STRING_VOID(cls) \
    JNIEXPORT void JNICALL NAME(cls, StringStringVoid)(JNIEnv *env, jclass c, jstring handle, jstring p1, jstring p2) { \
        BEGIN(cls, StringStringVoid); append_string(&line, env, p1); append_string(&line, env, p2); print(&line, env); }
#define BOOLEAN_VOID(cls) \
    JNIEXPORT void JNICALL NAME(cls, BooleanVoid)(JNIEnv *env, jclass c, jstring handle, jint p1) { \
        BEGIN(cls, BooleanVoid); append_int(&line, p1); print(&line, env); }
#define BOOLEAN_STRING_VOID(cls) \
    JNIEXPORT void JNICALL NAME(cls, BooleanStringVoid)(JNIEnv *env, jclass c, jstring handle, jint p1, jstring p2) { \
        BEGIN(cls, BooleanStringVoid); append_int(&line, p1); append_string(&line, env, p2); print(&line, env); }
#define STRING_INTEGER_VOID(cls) \
    JNIEXPORT void JNICALL NAME(cls, StringIntegerVoid)(JNIEnv *env, jclass c, jstring handle, jstring p1, jint p2) { \
        BEGIN(cls, StringIntegerVoid); append_string(&line, env, p1); append_int(&line, p2); print(&line, env); }
#define INTEGER3_VOID(cls) \
    JNIEXPORT void JNICALL NAME(cls, IntegerIntegerIntegerVoid)(JNIEnv *env, jclass c, jstring handle, jint p1, jint p2, jint p3) { \
        BEGIN(cls, IntegerIntegerIntegerVoid); append_int(&line, p1); append_int(&line, p2); append_int(&line, p3); \
        print(&line, env); }
#define PROGRESS_VOID(cls) \
    JNIEXPORT void JNICALL NAME(cls, BooleanBooleanDoubleDoubleVoid)(JNIEnv *env, jclass c, jstring handle, jint p1, jint p2, jdouble p3, jdouble p4) { \
        BEGIN(cls, BooleanBooleanDoubleDoubleVoid); append_int(&line, p1); append_int(&line, p2); \
        append_double(&line, p3); append_double(&line, p4); print(&line, env); }

/* bind_AdvertisingId */
JNIEXPORT void JNICALL NAME(AdvertisingId, StringIntegerStringVoid)(JNIEnv *env, jclass c, jstring handle, jstring p1, jint p2, jstring p3) {
    BEGIN(AdvertisingId, StringIntegerStringVoid);
    append_string(&line, env, p1);
    append_int(&line, p2);
    append_string(&line, env, p3);
    print(&line, env);
}

/* bind_Audio */
PROGRESS_VOID(Audio)
BOOLEAN_STRING_VOID(Audio)
STRING_INTEGER_VOID(Audio)
STRING_VOID(Audio, StringVoid)
JNIEXPORT void JNICALL NAME(Audio, DoubleVoid)(JNIEnv *env, jclass c, jstring handle, jdouble p1) {
    BEGIN(Audio, DoubleVoid);
    append_double(&line, p1);
    print(&line, env);
}

/* bind_Http */
STRING_VOID(Http, StringVoid)
STRING_VOID(Http, MapVoid)

/* bind_Image */
VOID(Image)
BOOLEAN_STRING_VOID(Image)
INTEGER3_VOID(Image)
STRING_INTEGER_VOID(Image)
STRING_VOID(Image, StringVoid)

/* bind_Native */
BOOLEAN_VOID(Native)
INTEGER3_VOID(Native)
STRING_STRING_VOID(Native)
STRING_VOID(Native, StringVoid)
JNIEXPORT void JNICALL NAME(Native, IntegerIntegerIntegerIntegerVoid)(JNIEnv *env, jclass c, jstring handle, jint p1, jint p2, jint p3, jint p4) {
    BEGIN(Native, IntegerIntegerIntegerIntegerVoid);
    append_int(&line, p1);
    append_int(&line, p2);
    append_int(&line, p3);
    append_int(&line, p4);
    print(&line, env);
}

/* bind_RewardedVideo */
PROGRESS_VOID(RewardedVideo)
BOOLEAN_STRING_VOID(RewardedVideo)
BOOLEAN_VOID(RewardedVideo)
STRING_INTEGER_VOID(RewardedVideo)
STRING_VOID(RewardedVideo, StringVoid)
VOID(RewardedVideo)

/* bind_UserAgent */
STRING_VOID(UserAgent, StringVoid)

/* bind_Video */
PROGRESS_VOID(Video)
INTEGER3_VOID(Video)
BOOLEAN_STRING_VOID(Video)
STRING_INTEGER_VOID(Video)
STRING_VOID(Video, StringVoid)

/* bind_Web */
BOOLEAN_STRING_VOID(Web)
BOOLEAN_VOID(Web)
INTEGER3_VOID(Web)
STRING_INTEGER_VOID(Web)
STRING_VOID(Web, StringVoid)
VOID(Web)
