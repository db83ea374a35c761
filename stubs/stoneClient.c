/*
 * Stand-in for the native game library stoneClient, which is not rebuilt: it holds only the
 * native methods that StoneClient's Java code declares. It keeps the application parameters
 * and prints what reaches it to the Android log (tag "stoneClient") through android.util.Log.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PARAMS 64

static char *param_keys[MAX_PARAMS];
static char *param_values[MAX_PARAMS];
static int param_count = 0;

static void print(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "stoneClient");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* A copy of the Java string's modified UTF-8, or NULL for null. */
static char *copy_string(JNIEnv *env, jstring value)
{
    if (value == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT void JNICALL
Java_com_lanrinex_stoneclient_MainActivity_applicationSetParam(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    char *k = copy_string(env, key);
    char *v = copy_string(env, value);
    int i = 0;
    while (i < param_count && strcmp(param_keys[i], k) != 0)
        ++i;
    if (i < MAX_PARAMS) {
        if (i == param_count)
            param_keys[param_count++] = strdup(k);
        else
            free(param_values[i]);
        param_values[i] = v ? strdup(v) : NULL;
    }

    size_t size = strlen(k) + (v ? strlen(v) : 4) + 32;
    char *line = malloc(size);
    snprintf(line, size, "applicationSetParam %s=%s", k, v ? v : "null");
    print(env, line);
    free(line);
    free(k);
    free(v);
}

JNIEXPORT jboolean JNICALL
Java_com_lanrinex_stoneclient_MainActivity_applicationDoCustomExit(JNIEnv *env, jclass cls, jstring retry)
{
    /* The stand-in game takes no back press itself. */
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_lanrinex_stoneclient_sp_core_ServiceProvider_sendGameMessage(JNIEnv *env, jclass cls, jobject sp, jint messageID, jstring data)
{
    char *d = copy_string(env, data);
    size_t size = (d ? strlen(d) : 4) + 48;
    char *line = malloc(size);
    snprintf(line, size, "sendGameMessage %d %s", (int) messageID, d ? d : "null");
    print(env, line);
    free(line);
    free(d);
}

JNIEXPORT void JNICALL
Java_com_lanrinex_stoneclient_sp_core_ServiceProvider_onLogoutCallBack(JNIEnv *env, jclass cls, jobject sp)
{
    print(env, "onLogoutCallBack");
}
