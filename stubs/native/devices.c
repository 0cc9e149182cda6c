/*
 * Stand-in for the native device drivers (libSuperpoweredExample's USB audio behind USBDevice2,
 * and the "usb" library behind bt/Libusb): answers as a machine with no such device attached.
 */

#include <jni.h>
#include <time.h>

/* com.jalsatec.refactor.device.devices.USBDevice2 */

/* 0: the device cannot be connected. */
JNIEXPORT jint JNICALL
Java_com_jalsatec_refactor_device_devices_USBDevice2_onConnect(JNIEnv *env, jobject self,
                                                               jint deviceID, jint fd,
                                                               jbyteArray rawDescs)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_jalsatec_refactor_device_devices_USBDevice2_onDisconnect(JNIEnv *env, jobject self,
                                                                  jint deviceID)
{
}

/* No inputs: an empty String[]. */
JNIEXPORT jobjectArray JNICALL
Java_com_jalsatec_refactor_device_devices_USBDevice2_getInputs(JNIEnv *env, jobject self,
                                                               jint deviceID)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return NULL;
    }
    return (*env)->NewObjectArray(env, 0, stringClass, NULL);
}

JNIEXPORT void JNICALL
Java_com_jalsatec_refactor_device_devices_USBDevice2_startIO(JNIEnv *env, jobject self,
                                                             jint deviceID, jint inDevNo,
                                                             jint outDevNo, jint mode,
                                                             jboolean isAlsaIO)
{
}

JNIEXPORT void JNICALL
Java_com_jalsatec_refactor_device_devices_USBDevice2_stopIO(JNIEnv *env, jobject self)
{
}

/* No audio ever arrives: waits 10 ms, as for a buffer, then returns null, so that the caller's
 * polling loop does not spin the CPU. */
JNIEXPORT jshortArray JNICALL
Java_com_jalsatec_refactor_device_devices_USBDevice2_getLatestAudio(JNIEnv *env, jobject self)
{
    struct timespec wait = { 0, 10 * 1000 * 1000 };
    nanosleep(&wait, NULL);
    return NULL;
}

/* com.jalsatec.bt.Libusb */

/* The library itself starts: 0. */
JNIEXPORT jint JNICALL
Java_com_jalsatec_bt_Libusb_init(JNIEnv *env, jobject self, jstring path)
{
    return 0;
}

/* No device to open: -1 (callers take a negative handle as failure). */
JNIEXPORT jlong JNICALL
Java_com_jalsatec_bt_Libusb_open(JNIEnv *env, jobject self, jint vendorId, jint productId,
                                 jint interfaceNum, jint endpoint, jint interfaceEndpointNum)
{
    return -1;
}

JNIEXPORT void JNICALL
Java_com_jalsatec_bt_Libusb_close(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_jalsatec_bt_Libusb_exit(JNIEnv *env, jobject self)
{
}

/* No open device to stream from: -1. */
JNIEXPORT jlong JNICALL
Java_com_jalsatec_bt_Libusb_handleEvents(JNIEnv *env, jobject self, jobject condition,
                                         jobject timeout, jobject numEvents, jlong eventList)
{
    return -1;
}
