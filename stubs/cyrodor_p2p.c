/*
 * Stand-in for the native P2P engine libcyrodor_p2p, which can't be had here. It implements the
 * natives that the Java code calls: it keeps the temp dir and the tun fd that it is handed and
 * logs each call through android.util.Log under the tag "cyrodor_p2p", as the engine's logcat
 * lines go. It connects to no peer and reads no packet.
 */
#include <jni.h>
#include <stdio.h>

static char temp_dir[4096];
static int tun_fd = -1;

static void log_line(JNIEnv *env, jint level, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID println = (*env)->GetStaticMethodID(env, log, "println",
            "(ILjava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, println, level,
            (*env)->NewStringUTF(env, "cyrodor_p2p"), (*env)->NewStringUTF(env, message));
}

static void keep_temp_dir(JNIEnv *env, jstring dir, const char *what)
{
    char line[4200];
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(temp_dir, sizeof temp_dir, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    snprintf(line, sizeof line, "%s, temp dir: %s", what, temp_dir);
    log_line(env, 3, line);
}

JNIEXPORT void JNICALL Java_com_cyrodor_weintekp2p_VpnServiceController_nativeLogMessage(
        JNIEnv *env, jclass cls, jint level, jstring message)
{
    const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
    log_line(env, level, chars);
    (*env)->ReleaseStringUTFChars(env, message, chars);
}

JNIEXPORT void JNICALL Java_com_cyrodor_weintekp2p_VpnServiceController_nativeInitP2P(
        JNIEnv *env, jobject controller, jstring dir)
{
    keep_temp_dir(env, dir, "engine initialised");
}

JNIEXPORT void JNICALL Java_com_cyrodor_weintekp2p_VpnServiceController_nativeSetTempDir(
        JNIEnv *env, jobject controller, jstring dir)
{
    keep_temp_dir(env, dir, "engine");
}

JNIEXPORT void JNICALL Java_com_cyrodor_weintekp2p_VpnServiceController_nativeQuitApp(
        JNIEnv *env, jobject controller)
{
    tun_fd = -1;
    log_line(env, 3, "engine quit");
}

JNIEXPORT void JNICALL Java_com_cyrodor_weintekp2p_CyrodorVpnService_nativeSetTunFd(
        JNIEnv *env, jobject service, jint fd)
{
    char line[64];
    tun_fd = fd;
    snprintf(line, sizeof line, "engine tun fd: %d", tun_fd);
    log_line(env, 3, line);
}
