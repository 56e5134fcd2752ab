/*
 * Stand-in for the game's native engine (libmain). The build compiles it for the host JVM. It
 * answers Overlay.nativeCall by echoing its arguments as JSON text:
 * {"call":"<name>","w":<w>,"h":<h>,"args":<json>}.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL
Java_norvolor_nativo_Overlay_nativeCall(JNIEnv *env, jclass cls, jstring name, jint w, jint h, jstring json) {
   const char *n = (*env)->GetStringUTFChars(env, name, NULL);
   const char *j = json ? (*env)->GetStringUTFChars(env, json, NULL) : "null";
   size_t cap = strlen(n) + strlen(j) + 64;
   char *out = malloc(cap);
   int len = snprintf(out, cap, "{\"call\":\"%s\",\"w\":%d,\"h\":%d,\"args\":%s}", n, (int) w, (int) h, j);
   jbyteArray r = (*env)->NewByteArray(env, len);
   (*env)->SetByteArrayRegion(env, r, 0, len, (const jbyte *) out);
   free(out);
   (*env)->ReleaseStringUTFChars(env, name, n);
   if (json) (*env)->ReleaseStringUTFChars(env, json, j);
   return r;
}
