/*
 * Stand-in for the fingerprint module's vendor library, libtcsy_fingerprint.so: tcsy_fingerprint's
 * natives. The finger on the sensor is the file `finger.pbm` (binary PBM, P4, width a multiple of
 * 8) in the folder named by STUB_DEVICE_DIR; no file, no finger. The module's flash (256 records
 * of 256 bytes) and its 16-bit settings are kept in memory. A template is a 32-byte digest of the
 * captured image, so the same image matches its own record.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name) JNICALL Java_ralrorel_tcsy_1fingerprint__1##name
#define TEMPLATE_SIZE 32

static int opened;
static unsigned char flash[256 * 256];
static unsigned char settings[256][2];
static unsigned char *image;
static int image_size;

static void set_data(JNIEnv *env, jobject obj, const char *field, const void *bytes, int size)
{
	jbyteArray array = (*env)->NewByteArray(env, size);

	(*env)->SetByteArrayRegion(env, array, 0, size, bytes);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "[B"), array);
}

static void set_int(JNIEnv *env, jobject obj, const char *field, int value)
{
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"), value);
}

/* Reads finger.pbm into image and hands it to obj; 0 when there is no finger. */
static int capture(JNIEnv *env, jobject obj)
{
	char path[4096];
	const char *dir = getenv("STUB_DEVICE_DIR");
	int width, height;

	snprintf(path, sizeof path, "%s/finger.pbm", dir ? dir : ".");
	FILE *f = fopen(path, "rb");
	if (!f)
		return 0;
	if (fscanf(f, "P4 %d %d", &width, &height) != 2 || width <= 0 || height <= 0 || width % 8) {
		fclose(f);
		return 0;
	}
	fgetc(f);
	free(image);
	image_size = width / 8 * height;
	image = calloc(image_size, 1);
	fread(image, 1, image_size, f);
	fclose(f);
	set_int(env, obj, "wWide", width);
	set_int(env, obj, "wHigh", height);
	set_int(env, obj, "wBits", 1);
	set_data(env, obj, "image_data", image, image_size);
	return 1;
}

/* FNV-1a over the kept image, spread over the template's bytes. */
static void make_template(unsigned char *template)
{
	unsigned int hash = 2166136261u;

	for (int i = 0; i < image_size; i++)
		hash = (hash ^ image[i]) * 16777619u;
	for (int i = 0; i < TEMPLATE_SIZE; i++) {
		hash = (hash ^ i) * 16777619u;
		template[i] = hash >> 24;
	}
}

/* Looks for the kept image's record; answers its number, then its description. */
static int search(JNIEnv *env, jobject obj)
{
	unsigned char template[TEMPLATE_SIZE], answer[2 + 54];

	make_template(template);
	for (int r = 0; r < 256; r++) {
		unsigned char *record = flash + r * 256;
		if (memcmp(record, template, TEMPLATE_SIZE))
			continue;
		int len = record[201] < 54 ? record[201] : 54;
		answer[0] = r >> 8;
		answer[1] = r;
		memcpy(answer + 2, record + 202, len);
		set_data(env, obj, "data", answer, 2 + len);
		return 1;
	}
	return 0;
}

JNIEXPORT jboolean NATIVE(init)(JNIEnv *env, jobject this)
{
	opened = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean NATIVE(exit)(JNIEnv *env, jobject this)
{
	opened = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean NATIVE(do_1command)(JNIEnv *env, jobject this, jobject obj, jbyte cmd,
	jbyteArray cmd_data, jint data_len)
{
	unsigned char in[264] = {0}, template[TEMPLATE_SIZE];

	if (!opened)
		return JNI_FALSE;
	jsize len = (*env)->GetArrayLength(env, cmd_data);
	(*env)->GetByteArrayRegion(env, cmd_data, 0, len < 264 ? len : 264, (jbyte *)in);
	switch ((unsigned char)cmd) {
	case 0x80:
	case 0x81:
		return capture(env, obj);
	case 0x63:
		if (!image)
			return JNI_FALSE;
		make_template(template);
		set_data(env, obj, "data", template, TEMPLATE_SIZE);
		return JNI_TRUE;
	case 0x64:
		return image && search(env, obj);
	case 0x66: {
		int address = in[2] << 8 | in[3];
		if (in[1] != 4 || len < 264 || address > (int)sizeof flash - 256)
			return JNI_FALSE;
		memcpy(flash + address, in + 8, 256);
		return JNI_TRUE;
	}
	case 0x67:
		if (in[0] == 0)
			set_data(env, obj, "data", settings[in[1]], 2);
		else if (in[0] == 1)
			memcpy(settings[in[1]], in + 4, 2);
		else
			return JNI_FALSE;
		return JNI_TRUE;
	case 0x72:
		return JNI_TRUE;
	}
	return JNI_FALSE;
}
