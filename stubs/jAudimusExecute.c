/*
 * Stand-in for libjAudimusExecute, the native component engine behind JAudimusExecute, which
 * can't be had here. It runs a pass-through component: a worker thread pulls 10 ms frames of
 * 16-bit little-endian mono audio from the input, sends the energy and start/end-of-speech events
 * to the listener, and hands each frame on unchanged to the output. It recognizes nothing.
 */
#include <stdarg.h>
#include <stdio.h>
#include <ctype.h>
#include "stub.h"

#define NO_ERROR 1
#define ENERGY_THRESHOLD 0.01f
#define SILENT_FRAMES_FOR_EOS 30

enum { SOURCE, SINK, LISTENER };

#define FN(name) Java_privelin_id_l2f_asr_JAudimusExecute_##name

typedef struct {
	params params;
	jobject refs[3];	/* indexed by SOURCE, SINK, LISTENER */
	int paused, exiting, running, released;
	pthread_cond_t changed;
} engine;

static JavaVM *vm;

/* A local reference to e->refs[which], taken under the lock; NULL when none is set. */
static jobject take(JNIEnv *env, engine *e, int which)
{
	pthread_mutex_lock(&lock);
	jobject local = (e->exiting || e->refs[which] == NULL) ? NULL : (*env)->NewLocalRef(env, e->refs[which]);
	pthread_mutex_unlock(&lock);
	return local;
}

/* Prints and clears a pending Java exception; answers whether there was one. */
static int clear_exception(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
	return 1;
}

/* Sends the event named name, of JNI signature sig, to the listener when one is registered. */
static void event(JNIEnv *env, engine *e, const char *name, const char *sig, ...)
{
	jobject l = take(env, e, LISTENER);
	if (l == NULL)
		return;
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, l, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l), name, sig), args);
	va_end(args);
	(*env)->DeleteLocalRef(env, l);
	clear_exception(env);
}

/* The start or end of speech at the start of frame k. */
static void endpoint_event(JNIEnv *env, engine *e, const char *name, int k, int frame_size)
{
	event(env, e, name, "(IF)V", (jint) (k * frame_size / 2), (double) (k * 0.01f));
}

static void *worker(void *arg)
{
	engine *e = arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	int speech = 0, quiet = 0, last = -1, frame_size = 0;

	for (int k = 0;; k++) {
		pthread_mutex_lock(&lock);
		while (e->paused && !e->exiting)
			pthread_cond_wait(&e->changed, &lock);
		pthread_mutex_unlock(&lock);

		jobject src = take(env, e, SOURCE);
		if (src == NULL)
			break;
		jclass sc = (*env)->GetObjectClass(env, src);
		frame_size = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, sc, "getInputFrameSize", "()I"));
		jbyteArray buf = (*env)->NewByteArray(env, frame_size > 0 ? frame_size : 0);
		int n = frame_size > 0 ? (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, sc, "read", "([BII)I"), buf, 0, frame_size) : -1;
		(*env)->DeleteLocalRef(env, sc);
		(*env)->DeleteLocalRef(env, src);
		if (clear_exception(env) || n < 0) {
			if (speech)
				endpoint_event(env, e, "eventEndpointEOS", last + 1, frame_size);
			(*env)->DeleteLocalRef(env, buf);
			break;
		}

		jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
		long sum = 0;
		for (int i = 0; i + 1 < frame_size; i += 2)
			sum += labs((long) (short) ((b[i] & 0xFF) | (b[i + 1] << 8)));
		(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
		float energy = frame_size >= 2 ? sum / (float) (frame_size / 2) / 32768.0f : 0;

		event(env, e, "eventEndpointEnergy", "(F)V", (double) energy);
		if (energy > ENERGY_THRESHOLD) {
			if (!speech)
				endpoint_event(env, e, "eventEndpointSOS", k, frame_size);
			speech = 1;
			quiet = 0;
			last = k;
		} else if (speech && ++quiet >= SILENT_FRAMES_FOR_EOS) {
			speech = 0;
			endpoint_event(env, e, "eventEndpointEOS", last + 1, frame_size);
		}

		jobject sink = take(env, e, SINK);
		if (sink != NULL) {
			jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sink), "write", "([BII)I");
			(*env)->CallIntMethod(env, sink, m, buf, 0, frame_size);
			(*env)->DeleteLocalRef(env, sink);
		}
		(*env)->DeleteLocalRef(env, buf);
		clear_exception(env);
	}

	pthread_mutex_lock(&lock);
	e->running = 0;
	pthread_cond_broadcast(&e->changed);
	if (e->released)
		free(e);
	pthread_mutex_unlock(&lock);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jint JNICALL FN(loadFromXML)(JNIEnv *env, jobject self, jstring path)
{
	if (path == NULL)
		return -1;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "r");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f == NULL)
		return -1;
	int c;
	while ((c = fgetc(f)) != EOF && isspace(c))
		;
	fclose(f);
	if (c != '<')
		return -1;

	engine *e = calloc(1, sizeof(engine));
	e->paused = 1;
	pthread_cond_init(&e->changed, NULL);
	pthread_mutex_lock(&lock);
	return done(handle_new(e));
}

JNIEXPORT jint JNICALL FN(releaseHandle)(JNIEnv *env, jobject self, jint h)
{
	engine *e = get(h);
	if (e == NULL)
		return AUDIMUS_INVALID_HANDLE;
	slots[h] = NULL;
	params_free(&e->params);
	for (int i = SOURCE; i <= LISTENER; i++)
		if (e->refs[i]) {
			(*env)->DeleteGlobalRef(env, e->refs[i]);
			e->refs[i] = NULL;
		}
	e->exiting = 1;
	pthread_cond_broadcast(&e->changed);
	if (e->running)
		e->released = 1;
	else
		free(e);
	return done(NO_ERROR);
}

JNIEXPORT jboolean JNICALL FN(setParameter)(JNIEnv *env, jobject self, jstring name, jstring value, jint h)
{
	engine *e = get(h);
	return e ? done(params_set(env, &e->params, name, value)) : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(getParameter)(JNIEnv *env, jobject self, jstring name, jint h)
{
	engine *e = get(h);
	if (e == NULL)
		return NULL;
	jstring value = params_get(env, &e->params, name);
	done(0);
	return value;
}

JNIEXPORT jstring JNICALL FN(getLicenseParameter)(JNIEnv *env, jclass cls, jbyteArray path, jbyteArray parameter)
{
	return NULL;
}

JNIEXPORT jint JNICALL FN(start)(JNIEnv *env, jobject self, jint h)
{
	engine *e = get(h);
	if (e == NULL)
		return AUDIMUS_INVALID_HANDLE;
	e->paused = 0;
	pthread_cond_broadcast(&e->changed);
	if (e->refs[SOURCE] != NULL && !e->running) {
		pthread_t t;
		(*env)->GetJavaVM(env, &vm);
		e->exiting = 0;
		e->running = pthread_create(&t, NULL, worker, e) == 0;
		if (e->running)
			pthread_detach(t);
	}
	return done(NO_ERROR);
}

JNIEXPORT jint JNICALL FN(pause)(JNIEnv *env, jobject self, jint h)
{
	engine *e = get(h);
	if (e == NULL)
		return AUDIMUS_INVALID_HANDLE;
	e->paused = 1;
	return done(NO_ERROR);
}

JNIEXPORT jint JNICALL FN(requestExit)(JNIEnv *env, jobject self, jint h)
{
	engine *e = get(h);
	if (e == NULL)
		return AUDIMUS_INVALID_HANDLE;
	e->exiting = 1;
	pthread_cond_broadcast(&e->changed);
	return done(NO_ERROR);
}

JNIEXPORT jint JNICALL FN(wait)(JNIEnv *env, jobject self, jint h)
{
	engine *e = get(h);
	if (e == NULL)
		return AUDIMUS_INVALID_HANDLE;
	while (e->running)
		pthread_cond_wait(&e->changed, &lock);
	return done(NO_ERROR);
}

/* Keeps a global reference to obj in e->refs[which], or drops it when obj is NULL. */
static jint keep(JNIEnv *env, int h, int which, jobject obj)
{
	engine *e = get(h);
	if (e == NULL)
		return AUDIMUS_INVALID_HANDLE;
	if (e->refs[which])
		(*env)->DeleteGlobalRef(env, e->refs[which]);
	e->refs[which] = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
	return done(NO_ERROR);
}

JNIEXPORT jint JNICALL FN(setInput)(JNIEnv *env, jobject self, jobject source, jint h)
{
	return keep(env, h, SOURCE, source);
}

JNIEXPORT jint JNICALL FN(setOutput)(JNIEnv *env, jobject self, jobject sink, jint h)
{
	return keep(env, h, SINK, sink);
}

JNIEXPORT jint JNICALL FN(registerListener)(JNIEnv *env, jobject self, jobject listener, jint h)
{
	return keep(env, h, LISTENER, listener);
}

JNIEXPORT jint JNICALL FN(unRegisterListener)(JNIEnv *env, jobject self, jobject listener, jint h)
{
	return keep(env, h, LISTENER, NULL);
}
