/*
 * Stand-in for the native voice engine: libyysimClient (IM proxy client, JniManager) and
 * libyycommonlib / libaudiosdk / libnewaudio (media engine: YYMediaJniProxy, AudioRecordThread,
 * AudioPlayThread, AudioParams). The real engine talks to a device and a media server that can't
 * be had here. This one file is built into all four libraries; it makes no sound. Every native
 * method does nothing and returns 0 / false / null, except these, which report through the Java
 * callbacks: network setup connects to the IM proxy, the stand-in on this machine (the STUB_IP
 * setting, default 127.0.0.1, at the port the app gives; never the fixed address the app gives),
 * and reports it connected; register logs the user in there; the proxy's answers (login, and the
 * call a teacher's engine starts) come back on a reader thread as onUserLoginRes / onStartIMCall;
 * join reports the channel joined (one server on 127.0.0.1); connect reports the media server
 * connected. Recorded audio is taken whole; played audio is silence.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JM(n) Java_com_velnovo_mediaservice_JniManager_##n
#define YM(n) Java_com_lorlator_mobile_mediasdk_YYMediaJniProxy_##n
#define RT(n) Java_com_lorlator_mobile_audio_cap_AudioRecordThread_##n
#define PT(n) Java_com_lorlator_mobile_audio_render_AudioPlayThread_##n
#define AP(n) Java_com_lorlator_mobile_audio_cap_AudioParams_##n
#define V(f, ...) JNIEXPORT void JNICALL f(JNIEnv *env, jobject obj, ##__VA_ARGS__) {}
#define I(f, ...) JNIEXPORT jint JNICALL f(JNIEnv *env, jobject obj, ##__VA_ARGS__) { return 0; }
#define Z(f, ...) JNIEXPORT jboolean JNICALL f(JNIEnv *env, jobject obj, ##__VA_ARGS__) { return JNI_FALSE; }
#define A(f, ...) JNIEXPORT jbyteArray JNICALL f(JNIEnv *env, jobject obj, ##__VA_ARGS__) { return NULL; }

/* calls the void Java method name(sig) of obj */
static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig), args);
    va_end(args);
}

static JavaVM *vm;
static int proxy_port = 110, proxy_fd = -1;
struct link { int fd; jobject obj; };

JNIEXPORT void JNICALL JM(nativeSetIMProxyAddr)(JNIEnv *env, jobject obj, jint addr, jshort port) {
    proxy_port = (unsigned short) port;    /* the address is the fixed one of mediaservice.Config: STUB_IP instead */
}

/* the proxy's lines, reported to the Java side: "login <uid> <status>", "call <type> <from> <to> <sid>" */
static void *reader(void *arg) {
    struct link *l = arg;
    JNIEnv *env;
    char line[256];
    int a, b, c, d;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);   /* no wait for it at exit */
    FILE *in = fdopen(l->fd, "r");
    while (fgets(line, sizeof line, in)) {
        if (sscanf(line, "login %d %d", &a, &b) == 2) call(env, l->obj, "onUserLoginRes", "(II)V", a, b);
        else if (sscanf(line, "call %d %d %d %d", &a, &b, &c, &d) == 4) call(env, l->obj, "onStartIMCall", "(IIII)V", a, b, c, d);
    }
    fclose(in);
    (*env)->DeleteGlobalRef(env, l->obj);
    free(l);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL JM(nativeStartSetupNetworkEnv)(JNIEnv *env, jobject obj) {
    const char *ip = getenv("STUB_IP");
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(proxy_port) };
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    pthread_t t;
    inet_pton(AF_INET, ip && *ip ? ip : "127.0.0.1", &sa.sin_addr);
    if (connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) {
        close(fd);
        return;                             /* no proxy: not connected */
    }
    if (proxy_fd >= 0) shutdown(proxy_fd, SHUT_RDWR);   /* a new setup replaces the old link */
    proxy_fd = fd;
    (*env)->GetJavaVM(env, &vm);
    struct link *l = malloc(sizeof *l);
    l->fd = fd;
    l->obj = (*env)->NewGlobalRef(env, obj);
    pthread_create(&t, NULL, reader, l);
    pthread_detach(t);
    call(env, obj, "onIMProxyConnected", "()V");
}

JNIEXPORT void JNICALL JM(nativeRegisterIM)(JNIEnv *env, jobject obj, jint uid) {
    dprintf(proxy_fd, "register %d\n", uid);
}

JNIEXPORT void JNICALL JM(nativeJoinCall)(JNIEnv *env, jobject obj, jint type, jint mid, jint uid, jint sid) {
    call(env, obj, "clearMSInfo", "(I)V", type);
    call(env, obj, "addMSInfo", "(II[I[I)V", type, 0x0100007f, NULL, NULL); /* 127.0.0.1, first byte lowest */
    jmethodID joined = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "onJoinChannal", "(IIII[BI)Z");
    (*env)->CallBooleanMethod(env, obj, joined, type, mid, uid, sid, NULL, 0);
}

JNIEXPORT void JNICALL YM(yymedia_1connect)(JNIEnv *env, jobject obj) {
    call(env, obj, "onMsgCallBack", "(I)V", 0); /* kMediaServerConnected */
}

JNIEXPORT jint JNICALL RT(writeNativeData)(JNIEnv *env, jobject obj, jbyteArray data, jint len) { return len; }
JNIEXPORT jint JNICALL RT(write8Kto16KNativeData)(JNIEnv *env, jobject obj, jbyteArray data, jint len) { return len; }

JNIEXPORT jint JNICALL PT(readNativeDataWithInfo)(JNIEnv *env, jobject obj, jintArray info, jbyteArray buf, jint size) {
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    if (size > (*env)->GetArrayLength(env, buf)) size = (*env)->GetArrayLength(env, buf);
    memset(b, 0, size);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return size;
}

/* the rest do nothing */
/* JniManager */
V(JM(nativeConstructor))
V(JM(nativeFinalize))
V(JM(nativeStartCall), jint a, jint b)
V(JM(nativeStartIMCall), jint a, jint b, jint c, jint d)
V(JM(nativeDropCall), jint a, jint b, jint c, jint d)
V(JM(nativeResetNetworkEnv))
V(JM(nativeLeaveCall), jint a, jint b, jint c, jint d)
V(JM(nativeRegetChannel), jint a, jint b, jint c, jint d)
V(JM(nativeUnRegisterIM), jint a)
V(JM(nativeQueryIMStat), jint a)
/* YYMediaJniProxy */
V(YM(yymedia_1createSdkIns))
V(YM(yymedia_1releaseSdkIns))
V(YM(yymedia_1set_1build_1info), jint a, jstring b, jstring c, jboolean d, jstring e)
V(YM(yymedia_1log_1write), jstring a)
V(YM(yymedia_1set_1proxy_1info), jboolean a, jint b, jshort c)
V(YM(yymedia_1set_1proxy_1auth_1name), jboolean a, jstring b, jstring c)
V(YM(yymedia_1set_1jitter_1mode), jint a)
V(YM(yymedia_1get_1fast_1stat), jintArray a)
I(YM(yymedia_1set_1karaoke_1current_1play_1position), jint a)
I(YM(yymedia_1get_1karaoke_1current_1play_1position))
I(YM(yymedia_1get_1mic_1volume))
V(YM(yymedia_1set_1mic_1volume), jint a)
I(YM(yymedia_1get_1karaoke_1volume))
V(YM(yymedia_1set_1karaoke_1volume), jint a)
I(YM(yymedia_1get_1mic_1max_1volume))
I(YM(yymedia_1get_1mic_1min_1volume))
I(YM(yymedia_1get_1karaoke_1max_1volume))
I(YM(yymedia_1get_1karaoke_1min_1volume))
V(YM(yymedia_1prepare), jint a, jint b, jint c, jbyteArray d, jint e, jint f, jbyte g, jintArray h, jobjectArray i, jobjectArray j)
V(YM(yymedia_1update_1ms), jintArray a, jobjectArray b, jobjectArray c)
V(YM(yymedia_1join_1channel), jint a, jint b, jint c, jintArray d, jobjectArray e, jobjectArray f)
V(YM(yymedia_1leave_1channel))
V(YM(yymedia_1update_1localIp), jint a)
V(YM(flushPlayJitterBuffers))
V(YM(yymedia_1disconnect))
V(YM(yymedia_1enable_1multiframe_1switch), jboolean a)
V(YM(yymedia_1start_1capture))
V(YM(yymedia_1stop_1capture))
V(YM(yymedia_1start))
V(YM(yymedia_1stop))
V(YM(yymedia_1set_1use_1stereo_1player), jboolean a)
V(YM(yymedia_1switch_1to_1speaker), jboolean a)
V(YM(yymedia_1send_1callee_1answered))
V(YM(yymedia_1mute_1me), jboolean a)
V(YM(yymedia_1mute_1player), jboolean a)
V(YM(yymedia_1pause_1media))
V(YM(yymedia_1resume_1media))
V(YM(yymedia_1setFixCompactHeader), jboolean a)
V(YM(yymedia_1set_1volume_1level), jint a)
V(YM(yymedia_1enable_1voip_1call), jboolean a)
V(YM(yymedia_1enable_1support_1fast_1mode), jboolean a)
Z(YM(yymedia_1is_1fast_1mode_1enable))
I(YM(yymedia_1get_1karaoke_1file_1duration))
V(YM(yymedia_1add_1karaoke_1sound_1effect), jstring a)
I(YM(yymedia_1get_1statistics_1data_1by_1type), jint a)
A(YM(yymedia_1get_1version))
I(YM(yymedia_1get_1version_1code))
A(YM(yymedia_1get_1version_1tag))
V(YM(yymedia_1set_1vad_1config), jint a, jint b)
V(YM(yymedia_1play_1ringtone), jbyteArray a, jboolean b)
V(YM(yymedia_1stop_1play_1ringtone))
I(YM(yymedia_1get_1voice_1broken_1count))
I(YM(yymedia_1get_1voice_1broken_1time))
V(YM(yymedia_1start_1karaoke), jstring a)
V(YM(yymedia_1stop_1karaoke))
V(YM(yymedia_1pause_1karaoke))
V(YM(yymedia_1resume_1karaoke))
V(YM(yymedia_1set_1max_1player_1count), jint a)
V(YM(yymedia_1pause_1media_1from_1server), jint a, jint b, jintArray c, jintArray d)
V(YM(yymedia_1resume_1media_1from_1server), jint a, jint b, jintArray c, jintArray d)
I(YM(yymedia_1enable_1audio_1loop), jboolean a)
V(YM(yymedia_1enable_1app_1cong_1avoid), jboolean a)
V(YM(yymedia_1set_1debug_1mode), jboolean a)
V(YM(yymedia_1set_1conn_1number), jint a)
V(YM(yymedia_1stop_1statistics))
V(YM(yymedia_1enable_1agc), jboolean a)
V(YM(yymedia_1enable_1new_1rs), jboolean a)
V(YM(yymedia_1set_1is_1group_1call), jboolean a)
V(YM(yymedia_1set_1is_1caller), jboolean a)
V(YM(yymedia_1set_1call_1accepted), jboolean a)
V(YM(yymedia_1set_1model_1info), jbyteArray a)
V(YM(yymedia_1set_1jitter_1debug_1mode), jboolean a)
V(YM(yymedia_1set_1new_1encoder_1type), jint a)
V(YM(yymedia_1set_1local_1vad_1config), jint a, jint b)
V(YM(yymedia_1get_1audio_1play_1stat), jintArray a)
V(YM(yymedia_1get_1audio_1send_1stat), jintArray a)
Z(YM(yymedia_1is_1in_1p2p_1mode))
I(YM(yymedia_1get_1rtt))
I(YM(yymedia_1get_1play_1loss_1rate))
V(YM(yymedia_1add_1dtmf_1event), jbyte a)
Z(YM(yymedia_1is_1rs_1enable))
I(YM(yymedia_1get_1rttMs))
I(YM(yymedia_1get_1rttRs))
V(YM(yymedia_1update_1peers_1network_1type), jint a, jint b)
V(YM(yymedia_1play_1sound_1effect_1file), jstring a)
V(YM(yymedia_1enable_1p2p), jboolean a, jboolean b)
V(YM(yymedia_1enable_1app_1rs), jboolean a)
I(YM(yymedia_1get_1bytes_1read))
I(YM(yymedia_1get_1bytes_1write))
I(YM(yymedia_1get_1total_1bytes_1read))
I(YM(yymedia_1get_1total_1bytes_1write))
I(YM(yymedia_1get_1bytes_1read_1per_1second))
I(YM(yymedia_1get_1bytes_1write_1per_1second))
V(YM(yymedia_1enable_1compact_1voice_1header), jboolean a)
V(YM(yymedia_1enable_1reverb), jboolean a)
V(YM(yymedia_1enable_1mic_1test), jboolean a)
V(YM(yymedia_1enable_1send_1double_1voice), jboolean a)
V(YM(yymedia_1enable_1peer_1alive_1check), jboolean a, jint b)
/* AudioRecordThread */
V(RT(updateAudioRecordAllZeroState), jint a)
V(RT(clearFarQueue))
Z(RT(newOpenslRecord), jintArray a)
Z(RT(destroyOpenslRecord))
Z(RT(startOpenslRecording))
Z(RT(restartOpenslRecording))
Z(RT(stopOpenslRecording))
Z(RT(setPropertySampleRateAndBufferSize), jint a, jint b)
Z(RT(loadRecordSourceFile), jstring a)
/* AudioPlayThread */
V(PT(clearNativeData))
V(PT(savePlayMinBufferSize), jint a)
V(PT(releaseNativeMixAecm))
V(PT(createNativeMixAecm))
/* AudioParams */
V(AP(getAudioParams))
V(AP(setAudioParams))
I(AP(fetchAecInitDelay))
V(AP(disableLowVoiceSuppression))
V(AP(enableLowVoiceSuppression))
