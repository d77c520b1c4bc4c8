/*
 * Stand-in for libSessionParams, the product's native decoder of the gateway's session
 * parameters (the TLV reply of /dana/home/mobile_params.cgi). The decoder and its TLV types
 * are not in this source, so this library only lets net.jalnero.xplatform.SessionParameters
 * load: initFromTLVData leaves the parameters as they are.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_net_jalnero_xplatform_SessionParameters_initFromTLVData(JNIEnv *env, jobject self, jbyteArray data)
{
    (void) env;
    (void) self;
    (void) data;
}
