/*
 * libffmpeg-jni: a stand-in for the JNI glue of the app's bundled ffmpeg library.
 * It gives com.zendaren.media.MediaEngine its natives and hands the work on to
 * libffmpeg (stubs/ffmpeg.c), which runs Debian's ffmpeg and ffprobe tools.
 * Results are MediaErrors codes; events go to MediaEngine.postEventFromNative.
 */
#include <jni.h>
#include <stdlib.h>

#include "ffmpeg.h"

/* MediaErrors, MediaEngine and MediaEngine.MetaData constants */
#define RESULT_OK		6
#define ERR_INTERRUPTED		0x1004
#define ERR_UNKNOWN		(-1)
#define MSG_INFO_CURRENT_POSITION	0x1000
#define MSG_INFO_INPUT_FILE_INFO	0x1001
#define K_DURATION		14
#define K_AUDIO_SAMPLE_RATE	23
#define K_VIDEO_FRAME_RATE	24
#define K_AUDIO_CODEC		26
#define K_VIDEO_CODEC		27
#define K_VIDEO_HEIGHT		28
#define K_VIDEO_WIDTH		29

static jclass engine_cls, map_cls, long_cls, int_cls;
static jmethodID post_id, map_new, map_put, long_of, int_of;

struct call {
	JNIEnv *env;
	jobject engine;
};

static jclass global(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name);

	return c ? (*env)->NewGlobalRef(env, c) : NULL;
}

JNIEXPORT jint JNICALL
Java_com_zendaren_media_MediaEngine_native_1int(JNIEnv *env, jclass cls)
{
	engine_cls = (*env)->NewGlobalRef(env, cls);
	map_cls = global(env, "java/util/HashMap");
	long_cls = global(env, "java/lang/Long");
	int_cls = global(env, "java/lang/Integer");
	if (!map_cls || !long_cls || !int_cls)
		return -1;
	post_id = (*env)->GetStaticMethodID(env, cls, "postEventFromNative",
	    "(Ljava/lang/Object;ILjava/lang/Object;)V");
	map_new = (*env)->GetMethodID(env, map_cls, "<init>", "()V");
	map_put = (*env)->GetMethodID(env, map_cls, "put",
	    "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	long_of = (*env)->GetStaticMethodID(env, long_cls, "valueOf", "(J)Ljava/lang/Long;");
	int_of = (*env)->GetStaticMethodID(env, int_cls, "valueOf", "(I)Ljava/lang/Integer;");
	return post_id && map_new && map_put && long_of && int_of ? 0 : -1;
}

static void put(JNIEnv *env, jobject map, int key, jobject val)
{
	jobject k = (*env)->CallStaticObjectMethod(env, int_cls, int_of, key);

	(*env)->CallObjectMethod(env, map, map_put, k, val);
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, val);
}

static void event(void *ctx, int what, long ms)
{
	struct call *c = ctx;
	JNIEnv *env = c->env;
	jobject obj, v;

	if ((*env)->ExceptionCheck(env))
		return;
	v = (*env)->CallStaticObjectMethod(env, long_cls, long_of, (jlong)ms);
	if (what == 0) {	/* the input's duration */
		obj = (*env)->NewObject(env, map_cls, map_new);
		put(env, obj, K_DURATION, v);
		(*env)->CallStaticVoidMethod(env, engine_cls, post_id, c->engine,
		    MSG_INFO_INPUT_FILE_INFO, obj);
	} else {
		obj = v;
		(*env)->CallStaticVoidMethod(env, engine_cls, post_id, c->engine,
		    MSG_INFO_CURRENT_POSITION, obj);
	}
	(*env)->DeleteLocalRef(env, obj);
}

JNIEXPORT jint JNICALL
Java_com_zendaren_media_MediaEngine_native_1ffmpeg(JNIEnv *env, jobject thiz, jobjectArray cmd)
{
	struct call c = { env, thiz };
	int i, n, rc;
	jstring *js;
	char **argv;

	if (!cmd || (n = (*env)->GetArrayLength(env, cmd)) < 1)
		return ERR_UNKNOWN;
	js = calloc(n, sizeof(jstring));
	argv = calloc(n + 1, sizeof(char *));
	for (i = 0; js && argv && i < n; i++) {
		js[i] = (*env)->GetObjectArrayElement(env, cmd, i);
		argv[i] = js[i] ? (char *)(*env)->GetStringUTFChars(env, js[i], NULL) : NULL;
		if (!argv[i])
			break;
	}
	rc = i == n ? ff_run(n, argv, event, &c) : FF_FAILED;
	for (i = 0; js && argv && i < n && js[i]; i++) {
		if (argv[i])
			(*env)->ReleaseStringUTFChars(env, js[i], argv[i]);
		(*env)->DeleteLocalRef(env, js[i]);
	}
	free(js);
	free(argv);
	return rc == FF_OK ? RESULT_OK : rc == FF_CANCELLED ? ERR_INTERRUPTED : ERR_UNKNOWN;
}

JNIEXPORT void JNICALL
Java_com_zendaren_media_MediaEngine_native_1cancel(JNIEnv *env, jclass cls)
{
	ff_cancel();
}

JNIEXPORT jobject JNICALL
Java_com_zendaren_media_MediaEngine_native_1retrive_1metadata(JNIEnv *env, jobject thiz,
    jstring path)
{
	struct ff_info in;
	const char *p;
	jobject map;
	int rc;

	if (!path || !(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return NULL;
	rc = ff_probe(p, &in);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc != 0)
		return NULL;
	map = (*env)->NewObject(env, map_cls, map_new);
	if (in.duration_ms >= 0)
		put(env, map, K_DURATION,
		    (*env)->CallStaticObjectMethod(env, long_cls, long_of, (jlong)in.duration_ms));
	if (in.vcodec[0]) {
		put(env, map, K_VIDEO_CODEC, (*env)->NewStringUTF(env, in.vcodec));
		put(env, map, K_VIDEO_WIDTH,
		    (*env)->CallStaticObjectMethod(env, int_cls, int_of, in.width));
		put(env, map, K_VIDEO_HEIGHT,
		    (*env)->CallStaticObjectMethod(env, int_cls, int_of, in.height));
		put(env, map, K_VIDEO_FRAME_RATE,
		    (*env)->CallStaticObjectMethod(env, int_cls, int_of, in.frame_rate));
	}
	if (in.acodec[0]) {
		put(env, map, K_AUDIO_CODEC, (*env)->NewStringUTF(env, in.acodec));
		put(env, map, K_AUDIO_SAMPLE_RATE,
		    (*env)->CallStaticObjectMethod(env, int_cls, int_of, in.sample_rate));
	}
	return map;
}
