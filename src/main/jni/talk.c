/*
 * libtalk: the native half of com.brarefen.im.nativelib.TalkLib.
 *
 * Keeps the emoji sprite pages that EmojiPages.putPage hands over (ARGB ints, row after row) and
 * copies one square cell of a page into the draw buffer that SmileyDrawable paints from.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PAGES 16

typedef struct {
	jint width;
	jint height;
	jint *pixels;
} emoji_page;

static emoji_page pages[MAX_PAGES];
static pthread_mutex_t pages_lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_new(JNIEnv *env, const char *class_name, const char *message)
{
	jclass cls = (*env)->FindClass(env, class_name);
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
	}
}

/*
 * Stores a copy of width * height pixels of data as page index, replacing any page stored there
 * before.
 */
JNIEXPORT void JNICALL
Java_com_brarefen_im_nativelib_TalkLib_saveEmojiPage(JNIEnv *env, jclass cls, jint index,
		jint width, jint height, jintArray data)
{
	jint *pixels;
	jint *old_pixels;
	jsize count;

	(void) cls;

	if (index < 0 || index >= MAX_PAGES) {
		throw_new(env, "java/lang/IllegalArgumentException", "Emoji page index out of range");
		return;
	}
	if (data == NULL) {
		throw_new(env, "java/lang/NullPointerException", "Emoji page data is null");
		return;
	}
	if (width <= 0 || height <= 0
			|| (jlong) width * (jlong) height > (jlong) (*env)->GetArrayLength(env, data)) {
		throw_new(env, "java/lang/IllegalArgumentException", "Emoji page size does not match its data");
		return;
	}

	count = width * height;
	pixels = (jint *) malloc(sizeof(jint) * (size_t) count);
	if (pixels == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "No memory for emoji page");
		return;
	}
	(*env)->GetIntArrayRegion(env, data, 0, count, pixels);

	pthread_mutex_lock(&pages_lock);
	old_pixels = pages[index].pixels;
	pages[index].width = width;
	pages[index].height = height;
	pages[index].pixels = pixels;
	pthread_mutex_unlock(&pages_lock);

	free(old_pixels);
}

/*
 * Copies the size x size cell at column col, row row of page index into buffer, row after row
 * with a stride of size. Parts of the cell outside the page, or a page never stored, come out
 * transparent (0).
 */
JNIEXPORT void JNICALL
Java_com_brarefen_im_nativelib_TalkLib_fillEmojiDrawBuffer(JNIEnv *env, jclass cls, jint index,
		jint col, jint row, jint size, jintArray buffer)
{
	jint *out;
	jint y;

	(void) cls;

	if (buffer == NULL) {
		throw_new(env, "java/lang/NullPointerException", "Draw buffer is null");
		return;
	}
	if (size <= 0) {
		return;
	}
	if ((jlong) size * (jlong) size > (jlong) (*env)->GetArrayLength(env, buffer)) {
		throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "Draw buffer is smaller than size * size");
		return;
	}

	out = (jint *) (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	if (out == NULL) {
		return;
	}

	memset(out, 0, sizeof(jint) * (size_t) size * (size_t) size);

	pthread_mutex_lock(&pages_lock);
	if (index >= 0 && index < MAX_PAGES && pages[index].pixels != NULL && col >= 0 && row >= 0) {
		const emoji_page *page = &pages[index];
		jlong left = (jlong) col * size;
		jlong top = (jlong) row * size;

		if (left < page->width && top < page->height) {
			jint copy_width = (jint) ((left + size <= page->width) ? size : page->width - left);
			jint copy_height = (jint) ((top + size <= page->height) ? size : page->height - top);

			for (y = 0; y < copy_height; y++) {
				memcpy(out + (size_t) y * (size_t) size,
						page->pixels + (size_t) (top + y) * (size_t) page->width + (size_t) left,
						sizeof(jint) * (size_t) copy_width);
			}
		}
	}
	pthread_mutex_unlock(&pages_lock);

	(*env)->ReleasePrimitiveArrayCritical(env, buffer, out, 0);
}
