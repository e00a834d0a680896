/*
 * Stand-in for the host VM's native VersionedObject.getLatestObject(). Loaded with -agentpath:, the
 * JVM finds the native here. It loads the newest stored version through the object's own
 * refreshSlow() and returns the object that it set.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }

JNIEXPORT jobject JNICALL
Java_oracle_aurora_rdbms_security_VersionedObject_getLatestObject(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "refreshSlow", "()V"));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return (*env)->GetObjectField(env, self,
                                  (*env)->GetFieldID(env, cls, "object", "Ljava/lang/Object;"));
}
