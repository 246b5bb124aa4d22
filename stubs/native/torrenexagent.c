/*
 * Stand-in for the agent's native library (the JVMTI part of the agent, which is not available).
 * It implements the `native` methods of the agent's Java side so that the Java side runs through
 * it instead of failing: it keeps what the Java side sets and hands it back, and hands out ids,
 * tickets and call contexts. It does no profiling of its own.
 *
 * The function names come from `javac -h` (target/native-headers); built by stubs/native/build.sh.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

/* The headers from javac -h check the signatures when they are there (a full compile makes them). */
#if __has_include("com_torrenex_agent_base_AgentBridge.h")
#include "com_torrenex_agent_base_AgentBridge.h"
#include "com_torrenex_agent_base_CallContext.h"
#include "com_torrenex_agent_base_ClassInterceptor.h"
#include "com_torrenex_agent_base_ErrorReporter.h"
#include "com_torrenex_agent_base_InterceptorRegistry.h"
#include "com_torrenex_agent_base_ProbeRegistry.h"
#include "com_torrenex_agent_base_ProfilerAgent.h"
#include "com_torrenex_agent_base_ProfilerController.h"
#include "com_torrenex_agent_base_ThreadOwnerTracker.h"
#include "com_torrenex_agent_base_control_ProbeControl.h"
#include "com_torrenex_agent_callee_JvmtiCallee.h"
#endif

#define MAX_CONTEXTS 4096
#define TEXT_SIZE 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* what the Java side set */
static volatile jboolean recording;          /* ProfilerController.f */
static volatile jboolean allocationRecording; /* ProfilerController.g */
static volatile jboolean attachEnabled;       /* ProfilerAgent.a(boolean) */
static volatile jboolean flag;                /* ProfilerAgent.b(boolean) */
static volatile jboolean callFlag;            /* AgentBridge.a(boolean, long) */
static volatile jboolean errorFlagA, errorFlagB; /* ErrorReporter */
static volatile jint agentFlags;              /* ProfilerAgent.e(int) */
static volatile jint threadState;             /* ProfilerAgent.a(int) */
static volatile jint samplingInterval, threadInterval; /* ProfilerController.b(int, int) */
static volatile jint probeConfigId;           /* ProfilerController.b(int, boolean, boolean) */
static jboolean offlineOptions[8];            /* ProfilerController.a(8 x boolean) */
static char lastMarker[TEXT_SIZE];            /* ProfilerAgent.a(String) */
static char lastSnapshotCommand[TEXT_SIZE];   /* ProfilerController.a(byte[], Object) */

/* counters handed out */
static volatile int64_t nextId = 0;
static volatile int32_t nextTicket = 0;
static volatile int64_t events = 0;
static volatile int64_t controllerCalls = 0;
static volatile int64_t registrations = 0;

static jobject contexts[MAX_CONTEXTS];
static int contextCount = 0;

static int64_t nowMillis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int64_t nowNanos(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000 + ts.tv_nsec;
}

static void copyString(JNIEnv *env, jstring s, char *target) {
    target[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        if (chars != NULL) {
            strncpy(target, chars, TEXT_SIZE - 1);
            target[TEXT_SIZE - 1] = 0;
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
    }
}

static void countEvent(void) {
    __atomic_add_fetch(&events, 1, __ATOMIC_RELAXED);
}

static void countCall(void) {
    __atomic_add_fetch(&controllerCalls, 1, __ATOMIC_RELAXED);
}

/* Fills an info array: context id, depth, the id and index of the innermost frame, time. */
static void fillInfo(JNIEnv *env, jlongArray info, jlong id, jlong index, jlong context, jint depth, jlongArray stack) {
    if (info == NULL) {
        return;
    }
    jlong values[7];
    memset(values, 0, sizeof(values));
    values[0] = context;
    values[1] = depth;
    values[2] = id;
    values[3] = index;
    if (stack != NULL && depth >= 2) {
        jsize length = (*env)->GetArrayLength(env, stack);
        if (depth <= length) {
            jlong frame[2];
            (*env)->GetLongArrayRegion(env, stack, depth - 2, 2, frame);
            if (id == 0) {
                values[2] = frame[0];
                values[3] = frame[1];
            }
        }
    }
    values[4] = nowNanos();
    jsize size = (*env)->GetArrayLength(env, info);
    (*env)->SetLongArrayRegion(env, info, 0, size < 7 ? size : 7, values);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_8;
}

/* ---- AgentBridge: events from instrumented code are counted ---- */

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge_a__ISZJZS(JNIEnv *env, jclass c, jint key, jshort info, jboolean begin, jlong ctx, jboolean flagged, jshort extra) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge_a__ISZJZ(JNIEnv *env, jclass c, jint key, jshort info, jboolean begin, jlong ctx, jboolean flagged) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge_a__IJ(JNIEnv *env, jclass c, jint key, jlong ctx) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge_b(JNIEnv *env, jclass c, jint key, jlong ctx) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge_c(JNIEnv *env, jclass c, jint key, jlong ctx) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge_d(JNIEnv *env, jclass c, jint key, jlong ctx) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_AgentBridge_a__ISJ(JNIEnv *env, jclass c, jint key, jshort info, jlong ctx) { countEvent(); }

JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_AgentBridge_a__ZJ(JNIEnv *env, jclass c, jboolean value, jlong ctx) {
    jboolean old = callFlag;
    callFlag = value;
    return old;
}

/* ---- CallContext: one context per thread, its id is the thread id ---- */

JNIEXPORT jobject JNICALL Java_com_torrenex_agent_base_CallContext_a(JNIEnv *env, jclass c, jobject thread) {
    jclass threadClass = (*env)->GetObjectClass(env, thread);
    jmethodID getId = (*env)->GetMethodID(env, threadClass, "getId", "()J");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(J)V");
    if (getId == NULL || init == NULL) {
        return NULL;
    }
    jlong id = (*env)->CallLongMethod(env, thread, getId);
    jobject context = (*env)->NewObject(env, c, init, id);
    if (context != NULL) {
        pthread_mutex_lock(&lock);
        if (contextCount < MAX_CONTEXTS) {
            contexts[contextCount++] = (*env)->NewGlobalRef(env, context);
        }
        pthread_mutex_unlock(&lock);
    }
    return context;
}

/* ---- registries handed to native code: only counted ---- */

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ClassInterceptor_a___3Lcom_torrenex_agent_base_ClassInterceptor_00024InterceptorEntry_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_Class_2Ljava_lang_reflect_Method_2(
        JNIEnv *env, jclass c, jobjectArray entries, jobject f1, jobject f2, jobject f3, jobject f4, jobject f5, jclass container, jobject check) {
    __atomic_add_fetch(&registrations, entries == NULL ? 0 : (*env)->GetArrayLength(env, entries), __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ClassInterceptor_a__Ljava_lang_reflect_Method_2Lcom_torrenex_agent_base_util_TargetMap_2Lcom_torrenex_agent_base_util_TargetMap_2Lcom_torrenex_agent_base_util_TargetMap_2Ljava_nio_ByteBuffer_2ILjava_lang_reflect_Method_2(
        JNIEnv *env, jclass c, jobject method, jobject forCall, jobject forReturn, jobject forThrow, jobject buffer, jint max, jobject check) {
    __atomic_add_fetch(&registrations, 1, __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_InterceptorRegistry_a__Z_3Lcom_torrenex_agent_base_instrument_InterceptedClass_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_reflect_Field_2Ljava_lang_Class_2Ljava_lang_reflect_Method_2Ljava_lang_reflect_Method_2(
        JNIEnv *env, jclass c, jboolean redefine, jobjectArray regs, jobject f1, jobject f2, jobject f3, jobject f4, jobject f5, jobject f6, jobject f7,
        jobject f8, jobject f9, jobject f10, jclass registry, jobject m1, jobject m2) {
    __atomic_add_fetch(&registrations, regs == NULL ? 0 : (*env)->GetArrayLength(env, regs), __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_InterceptorRegistry_a__Ljava_lang_reflect_Method_2Lcom_torrenex_agent_base_util_SetMapEncoder_2Ljava_nio_ByteBuffer_2ILjava_lang_reflect_Method_2(
        JNIEnv *env, jclass c, jobject add, jobject encoder, jobject buffer, jint capacity, jobject callback) {
    __atomic_add_fetch(&registrations, 1, __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_InterceptorRegistry_a__Ljava_lang_ClassLoader_2(JNIEnv *env, jclass c, jobject loader) { }

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ErrorReporter_a(JNIEnv *env, jclass c, jboolean value) { errorFlagA = value; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ErrorReporter_b(JNIEnv *env, jclass c, jboolean value) { errorFlagB = value; }

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProbeRegistry_e(JNIEnv *env, jclass c, jclass in, jstring id) { __atomic_add_fetch(&registrations, 1, __ATOMIC_RELAXED); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProbeRegistry_f(JNIEnv *env, jclass c, jclass in, jstring id) { __atomic_add_fetch(&registrations, 1, __ATOMIC_RELAXED); }

/* ---- ProfilerAgent ---- */

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_b__Ljava_lang_Object_2I(JNIEnv *env, jclass c, jobject state, jint withHandles) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__Ljava_lang_Class_2Ljava_lang_String_2I(JNIEnv *env, jclass c, jclass cls, jstring name, jint index) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__Ljava_lang_Class_2Ljava_lang_String_2Ljava_lang_String_2I(JNIEnv *env, jclass c, jclass cls, jstring name, jstring sig, jint index) { countEvent(); }

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring marker) {
    pthread_mutex_lock(&lock);
    copyString(env, marker, lastMarker);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__Ljava_lang_Thread_2Ljava_lang_String_2(JNIEnv *env, jclass c, jobject thread, jstring name) { countEvent(); }

/* recording as ProfilerController switched it */
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__(JNIEnv *env, jclass c) { return recording; }

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a___3Ljava_lang_String_2(JNIEnv *env, jclass c, jobjectArray values) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__I(JNIEnv *env, jclass c, jint state) { threadState = state; }

/* resets the counters and returns when that happened */
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_ProfilerAgent_b__(JNIEnv *env, jclass c) {
    __atomic_store_n(&events, 0, __ATOMIC_RELAXED);
    return nowMillis();
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_e__I(JNIEnv *env, jclass c, jint flags) { agentFlags = flags; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_v(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_ProfilerAgent_w(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_ProfilerAgent_x(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_ProfilerAgent_c(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__Ljava_lang_Object_2Ljava_lang_String_2(JNIEnv *env, jclass c, jobject host, jstring tag) { countEvent(); }

JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__Ljava_lang_Object_2(JNIEnv *env, jclass c, jobject obj) {
    return __atomic_add_fetch(&nextId, 1, __ATOMIC_RELAXED);
}

/* attach as ProfilerAgent.a(boolean) set it */
JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_ProfilerAgent_d(JNIEnv *env, jclass c) { return attachEnabled; }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerAgent_a__Z(JNIEnv *env, jclass c, jboolean value) { attachEnabled = value; }

/* all call contexts handed out */
JNIEXPORT jobjectArray JNICALL Java_com_torrenex_agent_base_ProfilerAgent_e__(JNIEnv *env, jclass c) {
    jclass contextClass = (*env)->FindClass(env, "com/torrenex/agent/base/CallContext");
    if (contextClass == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, contextCount, contextClass, NULL);
    for (int i = 0; result != NULL && i < contextCount; i++) {
        (*env)->SetObjectArrayElement(env, result, i, contexts[i]);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_torrenex_agent_base_ProfilerAgent_y(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jboolean JNICALL Java_com_torrenex_agent_base_ProfilerAgent_b__Z(JNIEnv *env, jclass c, jboolean value) {
    jboolean old = flag;
    flag = value;
    return old;
}

/* ---- ProfilerController: switches are kept ---- */

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_f(JNIEnv *env, jclass c, jboolean value) { recording = value; countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_q(JNIEnv *env, jclass c) { recording = JNI_FALSE; countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_g(JNIEnv *env, jclass c, jboolean value) { allocationRecording = value; countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_r(JNIEnv *env, jclass c) { countCall(); }

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_a__ZZZZZZZZ(JNIEnv *env, jclass c, jboolean o1, jboolean o2, jboolean o3, jboolean o4,
        jboolean o5, jboolean o6, jboolean o7, jboolean o8) {
    pthread_mutex_lock(&lock);
    offlineOptions[0] = o1; offlineOptions[1] = o2; offlineOptions[2] = o3; offlineOptions[3] = o4;
    offlineOptions[4] = o5; offlineOptions[5] = o6; offlineOptions[6] = o7; offlineOptions[7] = o8;
    pthread_mutex_unlock(&lock);
    countCall();
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_s(JNIEnv *env, jclass c) { countCall(); }

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_a___3BLjava_lang_Object_2(JNIEnv *env, jclass c, jbyteArray command, jobject state) {
    pthread_mutex_lock(&lock);
    lastSnapshotCommand[0] = 0;
    if (command != NULL) {
        jsize length = (*env)->GetArrayLength(env, command);
        if (length > TEXT_SIZE - 1) {
            length = TEXT_SIZE - 1;
        }
        (*env)->GetByteArrayRegion(env, command, 0, length, (jbyte *) lastSnapshotCommand);
        lastSnapshotCommand[length] = 0;
    }
    jsize pathLength = (jsize) strlen(lastSnapshotCommand);
    jbyteArray path = (*env)->NewByteArray(env, pathLength);
    if (path != NULL) {
        (*env)->SetByteArrayRegion(env, path, 0, pathLength, (const jbyte *) lastSnapshotCommand);
    }
    pthread_mutex_unlock(&lock);
    countCall();
    /* the snapshot command goes back to the Java side, which writes the probe data to the file */
    jclass control = (*env)->FindClass(env, "com/torrenex/agent/base/control/ProbeControl");
    if (control != NULL && path != NULL && state != NULL) {
        jmethodID write = (*env)->GetStaticMethodID(env, control, "writeSnapshotFile",
                "(Lcom/torrenex/agent/base/control/ProbeState;[B)Z");
        if (write != NULL) {
            (*env)->CallStaticBooleanMethod(env, control, write, state, path);
        }
    }
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_t(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_u(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_v(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_w(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_b__IZZ(JNIEnv *env, jclass c, jint id, jboolean statistics, jboolean callerSensitive) { probeConfigId = id; countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_x(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_y(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_z(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_b__II(JNIEnv *env, jclass c, jint interval, jint thread) { samplingInterval = interval; threadInterval = thread; countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_A(JNIEnv *env, jclass c) { countCall(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ProfilerController_B(JNIEnv *env, jclass c) { countCall(); }

/* ---- ThreadOwnerTracker: blocked threads are counted ---- */

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ThreadOwnerTracker_a__Ljava_lang_Thread_2Ljava_lang_Thread_2Ljava_lang_Object_2(JNIEnv *env, jclass c, jobject self, jobject owner, jobject obj) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ThreadOwnerTracker_a__Ljava_lang_Thread_2Ljava_lang_Object_2(JNIEnv *env, jclass c, jobject self, jobject obj) { countEvent(); }
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ThreadOwnerTracker_a__Ljava_lang_Thread_2(JNIEnv *env, jclass c, jobject self) { countEvent(); }
/* a thread's blocked flag (a native wait, ThreadWaitInterceptor): the stand-in says it on standard error */
JNIEXPORT void JNICALL Java_com_torrenex_agent_base_ThreadOwnerTracker_a__Ljava_lang_Thread_2Z(JNIEnv *env, jclass c, jobject thread, jboolean value) {
    countEvent();
    char name[TEXT_SIZE];
    name[0] = 0;
    if (thread != NULL) {
        jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thread), "getName", "()Ljava/lang/String;");
        if (getName != NULL) {
            copyString(env, (jstring) (*env)->CallObjectMethod(env, thread, getName), name);
        }
    }
    fprintf(stderr, "Torrenex> Native stand-in: thread \"%s\" %s\n", name, value ? "blocked" : "no longer blocked");
}

/* ---- ProbeControl: ids, tickets and stack info ---- */

/* a new ticket: the next call id and the current time */
JNIEXPORT jobject JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a__JZ(JNIEnv *env, jclass c, jlong context, jboolean method) {
    jclass ticketClass = (*env)->FindClass(env, "com/torrenex/agent/base/control/ProbeControl$Ticket");
    if (ticketClass == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, ticketClass, "<init>", "(IJ)V");
    if (init == NULL) {
        return NULL;
    }
    jint id = __atomic_add_fetch(&nextTicket, 1, __ATOMIC_RELAXED);
    return (*env)->NewObject(env, ticketClass, init, id, (jlong) nowMillis());
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a__JJ(JNIEnv *env, jclass c, jlong id, jlong context) { countEvent(); }

JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_control_ProbeControl_b(JNIEnv *env, jclass c, jbyteArray name, jlong context) {
    return (jint) __atomic_add_fetch(&nextId, 1, __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a__JIJ(JNIEnv *env, jclass c, jlong id, jint type, jlong context) { countEvent(); }

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a___3JIZJI_3JZZ(JNIEnv *env, jclass c, jlongArray info, jint index, jboolean tagged,
        jlong context, jint depth, jlongArray stack, jboolean correction, jboolean stop) {
    fillInfo(env, info, 0, index, context, depth, stack);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a__JIJ_3JI_3J(JNIEnv *env, jclass c, jlong id, jint type, jlong context, jlongArray info,
        jint depth, jlongArray stack) {
    fillInfo(env, info, id, type, context, depth, stack);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a__JJ_3JI_3J(JNIEnv *env, jclass c, jlong id, jlong context, jlongArray info, jint depth,
        jlongArray stack) {
    fillInfo(env, info, id, 0, context, depth, stack);
}

/* ids for names are never 0 */
JNIEXPORT jlong JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a__Ljava_lang_String_2II(JNIEnv *env, jclass c, jstring name, jint type, jint cost) {
    return __atomic_add_fetch(&nextId, 1, __ATOMIC_RELAXED);
}

JNIEXPORT jint JNICALL Java_com_torrenex_agent_base_control_ProbeControl_a__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jclass c,
        jstring group, jstring left, jstring right) {
    return (jint) __atomic_add_fetch(&nextId, 1, __ATOMIC_RELAXED);
}

/* ---- Loading as a JVMTI agent (NativeAgentLoader: jvmtiAgentLoad) and the sampler entry points
 * of JvmtiCallee. The stand-in attaches without JVMTI: it keeps the options, counts filters and
 * netio classes, hands out interception method ids, and a recording waits for its duration and
 * leaves the file empty. ---- */

static char agentOptions[TEXT_SIZE];
static volatile int32_t attachCount = 0;
static volatile int32_t filterCount = 0;
static volatile int32_t netioClassCount = 0;

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    agentOptions[0] = 0;
    if (options != NULL) {
        strncpy(agentOptions, options, TEXT_SIZE - 1);
        agentOptions[TEXT_SIZE - 1] = 0;
    }
    __atomic_add_fetch(&attachCount, 1, __ATOMIC_RELAXED);
    fprintf(stderr, "Torrenex> Native stand-in loaded as agent (options \"%s\"); it does no JVMTI profiling.\n", agentOptions);
    return 0;
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_record(JNIEnv *env, jclass c, jint durationMillis, jint options, jint flags, jobject sink) {
    fprintf(stderr, "Torrenex> Native stand-in: no JVMTI sampling, waiting %d ms; the recording stays empty.\n", (int) durationMillis);
    if (durationMillis > 0) {
        struct timespec ts;
        ts.tv_sec = durationMillis / 1000;
        ts.tv_nsec = (long) (durationMillis % 1000) * 1000000L;
        while (nanosleep(&ts, &ts) != 0) {
        }
    }
    if (sink != NULL) {
        jclass sinkClass = (*env)->GetObjectClass(env, sink);
        jmethodID close = (*env)->GetMethodID(env, sinkClass, "close", "()V");
        if (close != NULL) {
            (*env)->CallVoidMethod(env, sink, close);
        }
    }
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_setFilters(JNIEnv *env, jclass c, jobjectArray includes, jboolean includePackages, jobjectArray excludes, jboolean excludePackages) {
    __atomic_add_fetch(&filterCount, 1, __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_addNetioClass(JNIEnv *env, jclass c, jstring className, jobjectArray methodNames, jobjectArray descriptors) {
    __atomic_add_fetch(&netioClassCount, 1, __ATOMIC_RELAXED);
}

JNIEXPORT jlong JNICALL Java_com_torrenex_agent_callee_JvmtiCallee_createInterceptionMethodId(JNIEnv *env, jclass c, jstring name) {
    return __atomic_add_fetch(&nextId, 1, __ATOMIC_RELAXED);
}
