/*
 * Stand-in for the native library JLog2Epi that DCOMLogManager and DCOMLogger load. It writes
 * one line per call to the open message log file, or to standard output when none is open.
 * The Maven build compiles it into target/libJLog2Epi.so; run with -Djava.library.path=target.
 */
#include <jni.h>
#include <stdio.h>

static int traceLevel = 0;
static jlong loggerCounter = 0;
static FILE *messageLog = NULL;

static FILE *out(void)
{
	return messageLog != NULL ? messageLog : stdout;
}

/* Writes the prefix, the Java string (or "null") and the suffix. */
static void put(JNIEnv *env, const char *prefix, jstring str, const char *suffix)
{
	const char *chars = str != NULL ? (*env)->GetStringUTFChars(env, str, NULL) : NULL;
	fprintf(out(), "%s%s%s", prefix, chars != NULL ? chars : "null", suffix);
	if (chars != NULL)
		(*env)->ReleaseStringUTFChars(env, str, chars);
}

static jlong loggerId(JNIEnv *env, jobject logger)
{
	jclass cls = (*env)->GetObjectClass(env, logger);
	return (*env)->GetLongField(env, logger, (*env)->GetFieldID(env, cls, "loggerID", "J"));
}

static void begin(JNIEnv *env, jobject logger)
{
	fprintf(out(), "logger %lld ", (long long) loggerId(env, logger));
}

static void end(void)
{
	fputc('\n', out());
	fflush(out());
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogManager_nativeSetTraceLevel(JNIEnv *env, jclass cls, jint level)
{
	traceLevel = level;
}

JNIEXPORT jobject JNICALL Java_com_drarino_epi_logger_DCOMLogManager_nativeCreateLogger(JNIEnv *env, jclass cls, jstring procedure, jstring className)
{
	jclass loggerClass = (*env)->FindClass(env, "com/drarino/epi/logger/DCOMLogger");
	jobject logger = (*env)->NewObject(env, loggerClass, (*env)->GetMethodID(env, loggerClass, "<init>", "()V"));
	if (logger == NULL)
		return NULL;
	(*env)->SetLongField(env, logger, (*env)->GetFieldID(env, loggerClass, "loggerID", "J"), ++loggerCounter);
	begin(env, logger);
	put(env, "created: class ", className, "");
	put(env, ", procedure ", procedure, "");
	end();
	return logger;
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogManager_nativeCreateMessageLog(JNIEnv *env, jclass cls, jstring file, jstring host, jstring version)
{
	const char *name = (*env)->GetStringUTFChars(env, file, NULL);
	messageLog = fopen(name, "a");
	(*env)->ReleaseStringUTFChars(env, file, name);
	put(env, "message log on host ", host, "");
	put(env, ", version ", version, "");
	end();
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogManager_nativeCloseMessageLog(JNIEnv *env, jclass cls)
{
	if (messageLog != NULL)
		fclose(messageLog);
	messageLog = NULL;
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogger_nativeEnterMethod(JNIEnv *env, jobject logger, jint level, jstring method, jstring className)
{
	begin(env, logger);
	fprintf(out(), "enter level %d ", (int) level);
	put(env, "", className, ".");
	put(env, "", method, "");
	end();
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogger_nativeLeaveMethod(JNIEnv *env, jobject logger)
{
	begin(env, logger);
	fprintf(out(), "leave");
	end();
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogger_nativeCallMethod(JNIEnv *env, jobject logger, jint level)
{
	begin(env, logger);
	fprintf(out(), "call level %d", (int) level);
	end();
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogger_nativeTrace(JNIEnv *env, jobject logger, jint level, jstring message)
{
	begin(env, logger);
	fprintf(out(), "trace level %d: ", (int) level);
	put(env, "", message, "");
	end();
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogger_nativeLogError(JNIEnv *env, jobject logger, jstring message)
{
	begin(env, logger);
	put(env, "error: ", message, "");
	end();
}

JNIEXPORT void JNICALL Java_com_drarino_epi_logger_DCOMLogger_nativeClose(JNIEnv *env, jobject logger)
{
	begin(env, logger);
	fprintf(out(), "close");
	end();
}
