/* Stand-in for the app's native library "cvtz-lib", whose source is not part of this project.
 * It holds exactly the native methods the Java code declares, returns plain values and calls
 * nothing back (Cvtz50JavaApi is never invoked from here). */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_zaltavan_zaltavan_MainActivity_JniApiAct(JNIEnv *env, jobject self, jint status) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_zaltavan_zaltavan_Cvtz50BluetoothService_JniApiEx(JNIEnv *env, jobject self, jstring str) {
}

JNIEXPORT jstring JNICALL Java_com_zaltavan_zaltavan_Cvtz50Fragment_JniApi(JNIEnv *env, jobject self, jint command, jint value, jstring text) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_zaltavan_zaltavan_Cvtz50Fragment_JniApiEx(JNIEnv *env, jobject self, jstring text) {
}

JNIEXPORT jstring JNICALL Java_com_zaltavan_zaltavan_Cvtz50Fragment_JniApiJason(JNIEnv *env, jobject self, jstring text) {
    return (*env)->NewStringUTF(env, "");
}
