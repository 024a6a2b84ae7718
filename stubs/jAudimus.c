/*
 * Stand-in for libjAudimus, the native speech recognizer behind JAudimus, which can't be had here.
 * It recognizes nothing. Its licence check stays in force: no licence can be issued here, so
 * audimus_allocate always answers -3027 (licence expired) and the engine stays deallocated.
 * It keeps what a deallocated engine keeps: the architecture file, parameters, the listener,
 * registered tasks and users. What needs an allocated engine answers AUDIMUS_INVALID_STATE.
 */
#include "stub.h"

#define AUDIMUS_NO_ERROR 1
#define AUDIMUS_CANNOT_OPEN_FILE_TO_READ (-3001)
#define AUDIMUS_INVALID_TASKDESCRIPTOR (-3009)
#define AUDIMUS_TASK_NOT_FOUND (-3010)
#define AUDIMUS_INVALID_STATE (-3015)
#define AUDIMUS_INVALID_USERDESCRIPTOR (-3018)
#define AUDIMUS_INVALID_ARGUMENT (-3025)
#define AUDIMUS_LICENSE_EXPIRED (-3027)

#define FN(name) Java_privelin_id_l2f_asr_JAudimus_audimus_1##name

typedef struct {
	char *architecture;
	params params;
	strlist tasks, users;
	jobject listener;
} recognizer;

/* rc when the name is in the list, else missing; an unknown handle gives the handle error. */
static int named(JNIEnv *env, int h, jbyteArray name, int in_tasks, int rc, int missing)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	char *n = latin1_to_utf8(env, name);
	int found = list_find(in_tasks ? &r->tasks : &r->users, n) >= 0;
	free(n);
	return done(found ? rc : missing);
}

static int state_only(int h)
{
	return get(h) ? done(AUDIMUS_INVALID_STATE) : AUDIMUS_INVALID_HANDLE;
}

JNIEXPORT jint JNICALL FN(getNewHandle)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	return done(handle_new(calloc(1, sizeof(recognizer))));
}

JNIEXPORT jint JNICALL FN(releaseHandle)(JNIEnv *env, jobject self, jint h)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	free(r->architecture);
	params_free(&r->params);
	list_free(&r->tasks);
	list_free(&r->users);
	if (r->listener)
		(*env)->DeleteGlobalRef(env, r->listener);
	free(r);
	slots[h] = NULL;
	return done(AUDIMUS_NO_ERROR);
}

JNIEXPORT jint JNICALL FN(allocate)(JNIEnv *env, jobject self, jint h)
{
	return AUDIMUS_LICENSE_EXPIRED;
}

JNIEXPORT jstring JNICALL FN(getLicenseParameter)(JNIEnv *env, jclass cls, jbyteArray descriptor, jbyteArray name)
{
	return NULL;
}

JNIEXPORT jint JNICALL FN(start)(JNIEnv *env, jobject self, jint h) { return state_only(h); }
JNIEXPORT jint JNICALL FN(pause)(JNIEnv *env, jobject self, jint h) { return state_only(h); }
JNIEXPORT jint JNICALL FN(interrupt)(JNIEnv *env, jobject self, jint h) { return state_only(h); }
JNIEXPORT jint JNICALL FN(deallocate)(JNIEnv *env, jobject self, jint h) { return state_only(h); }
JNIEXPORT jint JNICALL FN(flush)(JNIEnv *env, jobject self, jboolean wait, jint h) { return state_only(h); }
JNIEXPORT jint JNICALL FN(recognizeFile)(JNIEnv *env, jobject self, jbyteArray path, jint h) { return state_only(h); }

JNIEXPORT jint JNICALL FN(write)(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint size, jint h)
{
	return state_only(h);
}

JNIEXPORT jboolean JNICALL FN(isAllocated)(JNIEnv *env, jobject self, jint h)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(getState)(JNIEnv *env, jobject self, jint h)
{
	return get(h) ? done(0) : AUDIMUS_INVALID_HANDLE;
}

JNIEXPORT jboolean JNICALL FN(waitForState)(JNIEnv *env, jobject self, jint state, jint h)
{
	return get(h) ? done(state == 0) : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(setArchitectureFilePath)(JNIEnv *env, jobject self, jbyteArray filename, jint h)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	char *path = latin1_to_utf8(env, filename);
	if (!path_exists(path, 0) || path_exists(path, 1)) {
		free(path);
		return done(AUDIMUS_CANNOT_OPEN_FILE_TO_READ);
	}
	free(r->architecture);
	r->architecture = path;
	return done(AUDIMUS_NO_ERROR);
}

JNIEXPORT jboolean JNICALL FN(setParameter)(JNIEnv *env, jobject self, jstring name, jstring value, jint h)
{
	recognizer *r = get(h);
	return r ? done(params_set(env, &r->params, name, value)) : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(getParameter)(JNIEnv *env, jobject self, jstring name, jint h)
{
	recognizer *r = get(h);
	if (r == NULL)
		return NULL;
	jstring value = params_get(env, &r->params, name);
	done(0);
	return value;
}

JNIEXPORT jint JNICALL FN(registerRecognitionListener)(JNIEnv *env, jobject self, jobject listener, jint h)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	if (r->listener)
		(*env)->DeleteGlobalRef(env, r->listener);
	r->listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
	return done(AUDIMUS_NO_ERROR);
}

JNIEXPORT jint JNICALL FN(unRegisterRecognitionListener)(JNIEnv *env, jobject self, jobject listener, jint h)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	if (r->listener && (*env)->IsSameObject(env, r->listener, listener)) {
		(*env)->DeleteGlobalRef(env, r->listener);
		r->listener = NULL;
	}
	return done(AUDIMUS_NO_ERROR);
}

/* Calls a no-argument String getter, such as getName(), on obj and returns a malloc'd copy. */
static char *call_string_getter(JNIEnv *env, jobject obj, const char *method)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), method, "()Ljava/lang/String;");
	jstring s = (*env)->CallObjectMethod(env, obj, m);
	if (s == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

/* Keeps descriptor.getName() in the list; a null descriptor or an empty name gives invalid. */
static int register_descriptor(JNIEnv *env, jobject descriptor, int h, int in_tasks, int invalid)
{
	char *name = descriptor ? call_string_getter(env, descriptor, "getName") : NULL;
	recognizer *r = get(h);
	int rc = AUDIMUS_INVALID_HANDLE;
	if (r != NULL) {
		strlist *l = in_tasks ? &r->tasks : &r->users;
		rc = (name && *name) ? AUDIMUS_NO_ERROR : invalid;
		if (rc == AUDIMUS_NO_ERROR && list_find(l, name) < 0)
			list_add(l, name);
		done(0);
	}
	free(name);
	return rc;
}

/* Drops the name from the list; an unknown name gives missing. */
static int unregister_name(JNIEnv *env, jbyteArray name, int h, int in_tasks, int missing)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	strlist *l = in_tasks ? &r->tasks : &r->users;
	char *n = latin1_to_utf8(env, name);
	int i = list_find(l, n);
	free(n);
	if (i < 0)
		return done(missing);
	list_remove(l, i);
	return done(AUDIMUS_NO_ERROR);
}

// ---- users ----
JNIEXPORT jint JNICALL FN(registerUser)(JNIEnv *env, jobject self, jobject user, jint h)
{
	return register_descriptor(env, user, h, 0, AUDIMUS_INVALID_USERDESCRIPTOR);
}

JNIEXPORT jint JNICALL FN(unregisterUser)(JNIEnv *env, jobject self, jbyteArray userId, jint h)
{
	return unregister_name(env, userId, h, 0, AUDIMUS_INVALID_ARGUMENT);
}

JNIEXPORT jint JNICALL FN(activateUser)(JNIEnv *env, jobject self, jbyteArray userId, jint h)
{
	return named(env, h, userId, 0, AUDIMUS_INVALID_STATE, AUDIMUS_INVALID_ARGUMENT);
}

/* The registered task or user names; none for an unknown handle. */
static jobjectArray names(JNIEnv *env, int h, int in_tasks)
{
	recognizer *r = get(h);
	jobjectArray a = list_to_array(env, r ? (in_tasks ? &r->tasks : &r->users) : NULL);
	if (r)
		done(0);
	return a;
}

JNIEXPORT jobjectArray JNICALL FN(getUserModels)(JNIEnv *env, jobject self, jint h)
{
	return names(env, h, 0);
}

JNIEXPORT jobjectArray JNICALL FN(getLoadedUsers)(JNIEnv *env, jobject self, jint h)
{
	return list_to_array(env, NULL);
}

// ---- tasks ----
JNIEXPORT jint JNICALL FN(registerTask__Lprivelin_id_l2f_asr_TaskDescriptor_2I)(JNIEnv *env, jobject self, jobject task, jint h)
{
	return register_descriptor(env, task, h, 1, AUDIMUS_INVALID_TASKDESCRIPTOR);
}

JNIEXPORT jint JNICALL FN(registerTask___3B_3B_3BI)(JNIEnv *env, jobject self, jbyteArray taskName, jbyteArray srgs, jbyteArray models, jint h)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	char *n = latin1_to_utf8(env, taskName);
	if (list_find(&r->tasks, n) < 0)
		list_add(&r->tasks, n);
	free(n);
	return done(AUDIMUS_NO_ERROR);
}

JNIEXPORT jboolean JNICALL FN(isTaskRegistered)(JNIEnv *env, jobject self, jbyteArray taskName, jint h)
{
	return named(env, h, taskName, 1, JNI_TRUE, JNI_FALSE) == JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(unregisterTask)(JNIEnv *env, jobject self, jbyteArray taskName, jint h)
{
	return unregister_name(env, taskName, h, 1, AUDIMUS_TASK_NOT_FOUND);
}

JNIEXPORT jint JNICALL FN(loadTask)(JNIEnv *env, jobject self, jbyteArray taskName, jint h)
{
	return named(env, h, taskName, 1, AUDIMUS_INVALID_STATE, AUDIMUS_TASK_NOT_FOUND);
}

JNIEXPORT jint JNICALL FN(unloadTask)(JNIEnv *env, jobject self, jbyteArray taskName, jint h)
{
	return named(env, h, taskName, 1, AUDIMUS_INVALID_STATE, AUDIMUS_TASK_NOT_FOUND);
}

JNIEXPORT jint JNICALL FN(activateTask)(JNIEnv *env, jobject self, jbyteArray taskName, jint h)
{
	return named(env, h, taskName, 1, AUDIMUS_INVALID_STATE, AUDIMUS_TASK_NOT_FOUND);
}

static int activate_tasks(JNIEnv *env, jobjectArray names, int h)
{
	recognizer *r = get(h);
	if (r == NULL)
		return AUDIMUS_INVALID_HANDLE;
	int rc = AUDIMUS_INVALID_STATE;
	for (jsize i = 0; names && i < (*env)->GetArrayLength(env, names); i++) {
		jstring s = (*env)->GetObjectArrayElement(env, names, i);
		const char *n = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
		if (list_find(&r->tasks, n) < 0)
			rc = AUDIMUS_TASK_NOT_FOUND;
		if (n)
			(*env)->ReleaseStringUTFChars(env, s, n);
	}
	return done(rc);
}

JNIEXPORT jint JNICALL FN(activateTasks___3Ljava_lang_String_2I)(JNIEnv *env, jobject self, jobjectArray tasks, jint h)
{
	return activate_tasks(env, tasks, h);
}

JNIEXPORT jint JNICALL FN(activateTasks___3Ljava_lang_String_2_3FI)(JNIEnv *env, jobject self, jobjectArray tasks, jfloatArray weights, jint h)
{
	return activate_tasks(env, tasks, h);
}

JNIEXPORT jobjectArray JNICALL FN(getTasknames)(JNIEnv *env, jobject self, jint h)
{
	return names(env, h, 1);
}

JNIEXPORT jboolean JNICALL FN(isTaskLoaded)(JNIEnv *env, jobject self, jbyteArray taskName, jint h)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(isTaskActivated)(JNIEnv *env, jobject self, jbyteArray taskName, jint h)
{
	return JNI_FALSE;
}
