/*
 * Stand-in for the contactless reader's vendor library, libpospicc.so: PiccReader's natives for
 * a reader and one card. The card in the field is the file `card` in the folder named by
 * STUB_DEVICE_DIR: byte 0 its type, the rest its UID; no file, no card, and a card with no UID
 * can't be read. The card echoes each APDU with 90 00, and its MIFARE blocks are kept in memory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE(name) JNICALL Java_ralrorel_PiccReader__1picc_1##name

enum {
	PICC_NotOpen = -3502, PICC_ParameterErr = -3503, PICC_AuthErr = -3523,
	PICC_HaveCard = -3525, PICC_UidLenErr = -3530, PICC_NoCard = -3533
};

static int opened;
static unsigned char blocks[64][16];

/* Reads the card file into card: returns its length, or 0 when there is no card. */
static int read_card(unsigned char *card, int size)
{
	char path[4096];
	const char *dir = getenv("STUB_DEVICE_DIR");

	snprintf(path, sizeof path, "%s/card", dir ? dir : ".");
	FILE *f = fopen(path, "rb");
	if (!f)
		return 0;
	int n = fread(card, 1, size, f);
	fclose(f);
	return n;
}

/* 0 with a card in the field, else PICC_NotOpen or PICC_NoCard. */
static int card_ready(void)
{
	unsigned char card[1];

	if (!opened)
		return PICC_NotOpen;
	return read_card(card, sizeof card) ? 0 : PICC_NoCard;
}

JNIEXPORT jint NATIVE(open)(JNIEnv *env, jobject obj)
{
	opened = 1;
	return 0;
}

JNIEXPORT jint NATIVE(close)(JNIEnv *env, jobject obj)
{
	opened = 0;
	return 0;
}

JNIEXPORT jint NATIVE(start_1search)(JNIEnv *env, jobject obj, jchar type)
{
	return opened ? 0 : PICC_NotOpen;
}

JNIEXPORT jint NATIVE(stop_1search)(JNIEnv *env, jobject obj)
{
	return opened ? 0 : PICC_NotOpen;
}

JNIEXPORT jint NATIVE(detected)(JNIEnv *env, jobject obj)
{
	int ret = card_ready();

	return ret == PICC_NoCard ? 0 : ret == 0 ? 1 : ret;
}

JNIEXPORT jint NATIVE(read_1info)(JNIEnv *env, jobject obj, jbyteArray info)
{
	unsigned char card[256];
	jbyte out[2 + sizeof card];

	if (!opened)
		return PICC_NotOpen;
	int n = read_card(card, sizeof card);
	if (!n)
		return PICC_NoCard;
	if (n == 1)
		return PICC_UidLenErr;
	out[0] = card[0];
	out[1] = n - 1;
	memcpy(out + 2, card + 1, n - 1);
	jsize size = (*env)->GetArrayLength(env, info);
	(*env)->SetByteArrayRegion(env, info, 0, n + 1 < size ? n + 1 : size, out);
	return 0;
}

JNIEXPORT jint NATIVE(command)(JNIEnv *env, jobject obj, jbyteArray send, jbyteArray receive)
{
	int ret = card_ready();
	if (ret)
		return ret;
	jsize len = (*env)->GetArrayLength(env, send);
	jsize size = (*env)->GetArrayLength(env, receive);
	jbyte *reply = malloc(len + 4);
	reply[0] = len >> 8;
	reply[1] = len;
	(*env)->GetByteArrayRegion(env, send, 0, len, reply + 2);
	reply[len + 2] = (jbyte)0x90;
	reply[len + 3] = 0x00;
	(*env)->SetByteArrayRegion(env, receive, 0, len + 4 < size ? len + 4 : size, reply);
	free(reply);
	return 0;
}

JNIEXPORT jint NATIVE(remove)(JNIEnv *env, jobject obj)
{
	int ret = card_ready();

	return ret == 0 ? PICC_HaveCard : ret == PICC_NoCard ? 0 : ret;
}

JNIEXPORT jint NATIVE(halt)(JNIEnv *env, jobject obj)
{
	return card_ready();
}

JNIEXPORT jint NATIVE(reset)(JNIEnv *env, jobject obj)
{
	return card_ready();
}

JNIEXPORT jint NATIVE(m1_1authority)(JNIEnv *env, jobject obj, jchar keytype, jchar sectno,
	jbyteArray key, jbyteArray uid)
{
	unsigned char card[256];
	jbyte given[255];

	if (!opened)
		return PICC_NotOpen;
	int n = read_card(card, sizeof card);
	if (!n || (*env)->GetArrayLength(env, uid) != n - 1)
		return PICC_AuthErr;
	(*env)->GetByteArrayRegion(env, uid, 0, n - 1, given);
	return memcmp(given, card + 1, n - 1) ? PICC_AuthErr : 0;
}

JNIEXPORT jint NATIVE(m1_1read_1block)(JNIEnv *env, jobject obj, jchar blockno, jbyteArray data)
{
	if (!opened)
		return PICC_NotOpen;
	if (blockno > 63)
		return PICC_ParameterErr;
	(*env)->SetByteArrayRegion(env, data, 0, 16, (jbyte *)blocks[blockno]);
	return 0;
}

JNIEXPORT jint NATIVE(m1_1write_1block)(JNIEnv *env, jobject obj, jchar blockno, jbyteArray data)
{
	if (!opened)
		return PICC_NotOpen;
	if (blockno > 63)
		return PICC_ParameterErr;
	(*env)->GetByteArrayRegion(env, data, 0, 16, (jbyte *)blocks[blockno]);
	return 0;
}

JNIEXPORT jint NATIVE(m1_1operate)(JNIEnv *env, jobject obj, jchar type, jchar blockno,
	jbyteArray value, jchar ucpos)
{
	unsigned char v[4];

	if (!opened)
		return PICC_NotOpen;
	if (blockno > 63 || ucpos > 63)
		return PICC_ParameterErr;
	unsigned char *from = blocks[blockno], *to = blocks[ucpos];
	if (type == '>') {
		memmove(to, from, 16);
		return 0;
	}
	if (type != '+' && type != '-')
		return PICC_ParameterErr;
	(*env)->GetByteArrayRegion(env, value, 0, 4, (jbyte *)v);
	unsigned int amount = v[0] | v[1] << 8 | v[2] << 16 | (unsigned int)v[3] << 24;
	unsigned int result = from[0] | from[1] << 8 | from[2] << 16 | (unsigned int)from[3] << 24;
	result = type == '+' ? result + amount : result - amount;
	/* The value block layout of PiccReader.m1SetValue. */
	for (int i = 0; i < 4; i++) {
		to[i] = to[8 + i] = result >> (8 * i);
		to[4 + i] = ~to[i];
	}
	to[12] = to[14] = ucpos;
	to[13] = to[15] = ~ucpos;
	return 0;
}
