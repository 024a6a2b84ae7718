/*
 * Stand-in for libjAudimusTools, the native tools behind JAudimusTools and ResultExtractor,
 * which can't be had here. mergeFeatures only checks its arguments; a result extractor takes
 * each non-blank line of the engine's output as one result.
 */
#include "stub.h"

#define FN(name) Java_privelin_id_l2f_asr_JAudimusTools_##name

static char live;

JNIEXPORT jboolean JNICALL FN(mergeFeatures)(JNIEnv *env, jobject self, jobjectArray args, jint size, jstring xml)
{
	return args != NULL && size > 0 && size == (*env)->GetArrayLength(env, args)
		&& xml != NULL && (*env)->GetStringLength(env, xml) > 0;
}

JNIEXPORT jint JNICALL FN(getResultsExtractorHandle)(JNIEnv *env, jclass cls, jbyteArray configPath, jbyteArray modelsPath)
{
	char *config = latin1_to_utf8(env, configPath), *models = latin1_to_utf8(env, modelsPath);
	int h = -1;
	if (path_exists(config, 0) && path_exists(models, 0)) {
		pthread_mutex_lock(&lock);
		h = done(handle_new(&live));
	}
	free(config);
	free(models);
	return h;
}

JNIEXPORT void JNICALL FN(releaseResultsExtractorHandle)(JNIEnv *env, jclass cls, jint h)
{
	if (get(h)) {
		slots[h] = NULL;
		done(0);
	}
}

/* The trimmed non-blank lines of the input; none for an unknown handle. */
static strlist result_lines(JNIEnv *env, jint h, jbyteArray input)
{
	strlist lines = { NULL, 0 };
	int known = get(h) ? done(1) : 0;
	char *text = known ? latin1_to_utf8(env, input) : NULL, *rest = text;
	for (char *line; text && (line = strtok_r(rest, "\n", &rest)) != NULL;) {
		while (*line && (unsigned char) *line <= ' ')
			line++;
		char *end = line + strlen(line);
		while (end > line && (unsigned char) end[-1] <= ' ')
			*--end = 0;
		if (*line)
			list_add(&lines, line);
	}
	free(text);
	return lines;
}

JNIEXPORT jobjectArray JNICALL FN(extractTextResults)(JNIEnv *env, jclass cls, jint h, jbyteArray asr_result)
{
	strlist lines = result_lines(env, h, asr_result);
	jobjectArray a = list_to_array(env, &lines);
	list_free(&lines);
	return a;
}

JNIEXPORT jobjectArray JNICALL FN(extractNLSMLResults)(JNIEnv *env, jclass cls, jint h, jbyteArray asr_result)
{
	strlist lines = result_lines(env, h, asr_result);
	jclass result = (*env)->FindClass(env, "privelin/id/l2f/asr/ASRResult");
	jmethodID init = (*env)->GetMethodID(env, result, "<init>", "(Ljava/lang/String;)V");
	jmethodID nlsml = (*env)->GetMethodID(env, result, "toNLSML", "()Ljava/lang/String;");
	jobjectArray a = (*env)->NewObjectArray(env, lines.n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < lines.n; i++) {
		jobject r = (*env)->NewObject(env, result, init, (*env)->NewStringUTF(env, lines.v[i]));
		(*env)->SetObjectArrayElement(env, a, i, (*env)->CallObjectMethod(env, r, nlsml));
	}
	list_free(&lines);
	return a;
}
