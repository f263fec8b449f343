/*
 * Stand-in for the scanner module's vendor library, libbarcodereader.so: BarcodeReader's
 * natives, with the module's state in memory. What lies under the scanner is the file `barcode`
 * in the folder named by STUB_DEVICE_DIR; each setting sent is appended as a line to
 * `barcode.sent` there.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define NATIVE(name) JNICALL Java_ralrorel_BarcodeReader__1barcode_1##name

enum { TIMEOUT_ERROR = -5001, READ_FAIL = -5002, BARCODE_NEWLOAD = 1 };

static int opened;
static int type = BARCODE_NEWLOAD;

static FILE *device_file(const char *name, const char *mode)
{
	char path[4096];
	const char *dir = getenv("STUB_DEVICE_DIR");

	snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", name);
	return fopen(path, mode);
}

static void sent(const char *name, int value)
{
	FILE *f = device_file("barcode.sent", "a");

	if (f) {
		fprintf(f, "%s %d\n", name, value);
		fclose(f);
	}
}

JNIEXPORT jint NATIVE(open)(JNIEnv *env, jclass cls)
{
	opened = 1;
	return 0;
}

JNIEXPORT void NATIVE(close)(JNIEnv *env, jclass cls)
{
	opened = 0;
}

JNIEXPORT jint NATIVE(getstate)(JNIEnv *env, jclass cls)
{
	return opened;
}

JNIEXPORT jint NATIVE(set)(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	jsize size = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	FILE *f = device_file("barcode.sent", "a");

	if (f) {
		for (int i = 0; i < len && i < size; i++)
			fprintf(f, i ? " %02X" : "%02X", (unsigned char)bytes[i]);
		fputc('\n', f);
		fclose(f);
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return 0;
}

JNIEXPORT jint NATIVE(startscan)(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT void NATIVE(stopscan)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint NATIVE(getdata)(JNIEnv *env, jclass cls, jbyteArray data)
{
	if (!opened)
		return READ_FAIL;
	FILE *f = device_file("barcode", "rb");
	if (!f)
		return TIMEOUT_ERROR;
	jsize size = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int n = fread(bytes, 1, size, f);
	fclose(f);
	(*env)->ReleaseByteArrayElements(env, data, bytes, 0);
	return n;
}

JNIEXPORT jint NATIVE(gettype)(JNIEnv *env, jclass cls)
{
	return type;
}

JNIEXPORT void NATIVE(settype)(JNIEnv *env, jclass cls, jint value)
{
	type = value;
	sent("settype", value);
}

JNIEXPORT jint NATIVE(checktype)(JNIEnv *env, jclass cls)
{
	return type;
}

JNIEXPORT void NATIVE(defaulsetting)(JNIEnv *env, jclass cls)
{
	type = BARCODE_NEWLOAD;
}

JNIEXPORT void NATIVE(setdelay)(JNIEnv *env, jclass cls, jint value)
{
	sent("setdelay", value);
}

JNIEXPORT void NATIVE(setillumination)(JNIEnv *env, jclass cls, jint value)
{
	sent("setillumination", value);
}
