/*
 * Stand-in helpers shared by the native stand-ins in this folder (jAudimus.c, jAudimusExecute.c,
 * jAudimusTools.c), which replace the speech engine's libraries that can't be had here:
 * a handle table, string lists and the string conversions that the JNI calls need.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define AUDIMUS_INVALID_HANDLE (-3014)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Handles are indexes into this table; a released slot is NULL and never handed out again. */
static void **slots;
static int nslots;

static int handle_new(void *p)
{
	slots = realloc(slots, (nslots + 1) * sizeof(void *));
	slots[nslots] = p;
	return nslots++;
}

static void *handle_get(int h)
{
	return (h >= 0 && h < nslots) ? slots[h] : NULL;
}

/* The slot of handle h with the lock held, or NULL (and the lock released) for an unknown handle. */
static void *get(int h)
{
	pthread_mutex_lock(&lock);
	void *p = handle_get(h);
	if (p == NULL)
		pthread_mutex_unlock(&lock);
	return p;
}

/* Releases the lock that get took and answers rc. */
static int done(int rc)
{
	pthread_mutex_unlock(&lock);
	return rc;
}

/* Strings in the order they were added. */
typedef struct { char **v; int n; } strlist;

static int list_find(strlist *l, const char *s)
{
	for (int i = 0; s && i < l->n; i++)
		if (strcmp(l->v[i], s) == 0)
			return i;
	return -1;
}

static void list_add(strlist *l, const char *s)
{
	l->v = realloc(l->v, (l->n + 1) * sizeof(char *));
	l->v[l->n++] = strdup(s);
}

static void list_remove(strlist *l, int i)
{
	free(l->v[i]);
	memmove(l->v + i, l->v + i + 1, (l->n - i - 1) * sizeof(char *));
	l->n--;
}

static void list_free(strlist *l)
{
	while (l->n > 0)
		list_remove(l, l->n - 1);
	free(l->v);
	l->v = NULL;
}

static jobjectArray list_to_array(JNIEnv *env, strlist *l)
{
	int n = l ? l->n : 0;
	jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, l->v[i]));
	return a;
}

/* The NUL-terminated ISO-8859-1 bytes that the Java side sends, as a malloc'd UTF-8 string. */
static char *latin1_to_utf8(JNIEnv *env, jbyteArray a)
{
	if (a == NULL)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, a);
	jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
	char *s = malloc(2 * n + 1), *p = s;
	for (jsize i = 0; i < n && b[i]; i++) {
		unsigned char c = (unsigned char) b[i];
		if (c < 0x80)
			*p++ = c;
		else {
			*p++ = 0xC0 | (c >> 6);
			*p++ = 0x80 | (c & 0x3F);
		}
	}
	*p = 0;
	(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
	return s;
}

static int path_exists(const char *path, int want_dir)
{
	struct stat st;
	return path && stat(path, &st) == 0 && (want_dir ? S_ISDIR(st.st_mode) : access(path, R_OK) == 0);
}

/* Parameters: names[i] is set to values[i]. */
typedef struct { strlist names, values; } params;

static jboolean params_set(JNIEnv *env, params *p, jstring name, jstring value)
{
	if (name == NULL || value == NULL)
		return JNI_FALSE;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	int i = list_find(&p->names, n);
	if (i >= 0) {
		list_remove(&p->names, i);
		list_remove(&p->values, i);
	}
	list_add(&p->names, n);
	list_add(&p->values, v);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, value, v);
	return JNI_TRUE;
}

static jstring params_get(JNIEnv *env, params *p, jstring name)
{
	if (name == NULL)
		return NULL;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	int i = list_find(&p->names, n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return i >= 0 ? (*env)->NewStringUTF(env, p->values.v[i]) : NULL;
}

static void params_free(params *p)
{
	list_free(&p->names);
	list_free(&p->values);
}
