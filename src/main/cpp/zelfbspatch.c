/*
 * Native side of com.tellazo.cn.PatchManager: applies a bsdiff 4 patch ("BSDIFF40" header,
 * then bzip2-compressed control, diff and extra blocks) to the old file and writes the new file.
 * patch(oldPath, newPath, patchPath) answers 0 on success, non-zero on any failure.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* 8-byte little-endian sign-magnitude integer of the bsdiff format */
static long long offtin(const unsigned char *buf)
{
    long long y = buf[7] & 0x7F;
    int i;
    for (i = 6; i >= 0; i--) {
        y = y * 256 + buf[i];
    }
    return (buf[7] & 0x80) ? -y : y;
}

/* a bzip2 stream over the patch file, starting at the given offset */
typedef struct {
    FILE *f;
    BZFILE *bz;
    int ended;
} block_t;

static int block_open(block_t *b, const char *path, long long offset)
{
    int err;
    b->bz = NULL;
    b->ended = 0;
    b->f = fopen(path, "rb");
    if (b->f == NULL || fseeko(b->f, (off_t) offset, SEEK_SET) != 0) {
        return -1;
    }
    b->bz = BZ2_bzReadOpen(&err, b->f, 0, 0, NULL, 0);
    return err == BZ_OK ? 0 : -1;
}

static void block_close(block_t *b)
{
    int err;
    if (b->bz != NULL) {
        BZ2_bzReadClose(&err, b->bz);
    }
    if (b->f != NULL) {
        fclose(b->f);
    }
}

/* reads exactly len bytes from the block, or fails */
static int block_read(block_t *b, unsigned char *buf, long long len)
{
    int err, n;
    while (len > 0) {
        int want = len > 0x40000000 ? 0x40000000 : (int) len;
        n = BZ2_bzRead(&err, b->bz, buf, want);
        if ((err != BZ_OK && err != BZ_STREAM_END) || n <= 0) {
            return -1;
        }
        if (err == BZ_STREAM_END) {
            if (n < want) {
                return -1;
            }
            b->ended = 1;
        }
        buf += n;
        len -= n;
    }
    return 0;
}

/* reads the block to its end (bytes past the used ones are ignored), which checks its CRCs */
static int block_end(block_t *b)
{
    unsigned char rest[4096];
    int err = BZ_OK;
    while (!b->ended) {
        BZ2_bzRead(&err, b->bz, rest, sizeof(rest));
        if (err == BZ_STREAM_END) {
            b->ended = 1;
        } else if (err != BZ_OK) {
            return -1;
        }
    }
    return 0;
}

static unsigned char *read_file(const char *path, long long *size)
{
    FILE *f = fopen(path, "rb");
    unsigned char *buf;
    long long len;
    if (f == NULL) {
        return NULL;
    }
    if (fseeko(f, 0, SEEK_END) != 0 || (len = ftello(f)) < 0 || fseeko(f, 0, SEEK_SET) != 0) {
        fclose(f);
        return NULL;
    }
    buf = malloc((size_t) len + 1);
    if (buf == NULL || (len > 0 && fread(buf, 1, (size_t) len, f) != (size_t) len)) {
        free(buf);
        fclose(f);
        return NULL;
    }
    fclose(f);
    *size = len;
    return buf;
}

static int bspatch(const char *oldPath, const char *newPath, const char *patchPath)
{
    unsigned char header[32], buf[8];
    unsigned char *oldData = NULL, *newData = NULL;
    long long patchSize, oldSize = 0, newSize, ctrlLen, diffLen, ctrl[3], oldPos = 0, newPos = 0, i;
    block_t cb = {NULL, NULL, 0}, db = {NULL, NULL, 0}, eb = {NULL, NULL, 0};
    FILE *f;
    int ret = 1;

    f = fopen(patchPath, "rb");
    if (f == NULL) {
        return 1;
    }
    if (fread(header, 1, 32, f) != 32 || memcmp(header, "BSDIFF40", 8) != 0
            || fseeko(f, 0, SEEK_END) != 0 || (patchSize = ftello(f)) < 32) {
        fclose(f);
        return 2;
    }
    fclose(f);
    ctrlLen = offtin(header + 8);
    diffLen = offtin(header + 16);
    newSize = offtin(header + 24);
    if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || ctrlLen > patchSize - 32
            || diffLen > patchSize - 32 - ctrlLen) {
        return 2;
    }
    if (block_open(&cb, patchPath, 32) != 0 || block_open(&db, patchPath, 32 + ctrlLen) != 0
            || block_open(&eb, patchPath, 32 + ctrlLen + diffLen) != 0) {
        ret = 3;
        goto done;
    }
    oldData = read_file(oldPath, &oldSize);
    newData = malloc((size_t) newSize + 1);
    if (oldData == NULL || newData == NULL) {
        ret = 4;
        goto done;
    }
    while (newPos < newSize) {
        for (i = 0; i < 3; i++) {
            if (block_read(&cb, buf, 8) != 0) {
                ret = 5;
                goto done;
            }
            ctrl[i] = offtin(buf);
        }
        /* diff part: bytes added to the old ones */
        if (ctrl[0] < 0 || ctrl[1] < 0 || ctrl[0] > newSize - newPos) {
            ret = 5;
            goto done;
        }
        if (block_read(&db, newData + newPos, ctrl[0]) != 0) {
            ret = 5;
            goto done;
        }
        for (i = 0; i < ctrl[0]; i++) {
            if (oldPos + i >= 0 && oldPos + i < oldSize) {
                newData[newPos + i] += oldData[oldPos + i];
            }
        }
        newPos += ctrl[0];
        oldPos += ctrl[0];
        /* extra part: bytes copied as they are */
        if (ctrl[1] > newSize - newPos) {
            ret = 5;
            goto done;
        }
        if (block_read(&eb, newData + newPos, ctrl[1]) != 0) {
            ret = 5;
            goto done;
        }
        newPos += ctrl[1];
        oldPos += ctrl[2];
    }
    if (block_end(&cb) != 0 || block_end(&db) != 0 || block_end(&eb) != 0) {
        ret = 5;
        goto done;
    }
    f = fopen(newPath, "wb");
    if (f == NULL) {
        ret = 6;
        goto done;
    }
    if (newSize > 0 && fwrite(newData, 1, (size_t) newSize, f) != (size_t) newSize) {
        fclose(f);
        ret = 6;
        goto done;
    }
    ret = fclose(f) == 0 ? 0 : 6;
done:
    block_close(&cb);
    block_close(&db);
    block_close(&eb);
    free(oldData);
    free(newData);
    if (ret == 6) {
        remove(newPath);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_tellazo_cn_PatchManager_patch(JNIEnv *env, jclass cls,
        jstring oldPath, jstring newPath, jstring patchPath)
{
    const char *o, *n, *p;
    jint ret;
    if (oldPath == NULL || newPath == NULL || patchPath == NULL) {
        return -1;
    }
    o = (*env)->GetStringUTFChars(env, oldPath, NULL);
    n = (*env)->GetStringUTFChars(env, newPath, NULL);
    p = (*env)->GetStringUTFChars(env, patchPath, NULL);
    ret = (o != NULL && n != NULL && p != NULL) ? bspatch(o, n, p) : -1;
    if (o != NULL) (*env)->ReleaseStringUTFChars(env, oldPath, o);
    if (n != NULL) (*env)->ReleaseStringUTFChars(env, newPath, n);
    if (p != NULL) (*env)->ReleaseStringUTFChars(env, patchPath, p);
    return ret;
}
