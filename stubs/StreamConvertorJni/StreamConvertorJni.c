/*
 * Stand-in for the camera maker's native StreamConvertorJni library, which can't be had here.
 * It implements the natives of com.company.StreamConvertor.IStreamConvertor and turns DAV video
 * frames (0xFD key, 0xFC other; H.264 in Annex B form) into MPEG-TS: one PES packet a frame on one
 * video PID, its PTS from the frame's 16-bit millisecond timestamp, and a PAT and PMT ahead of each
 * key frame. Left out: audio, JPG and every other frame type, other output formats, PCR, and frames
 * cut across two calls.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CHANNELS 256
#define PMT_PID 0x1000
#define VIDEO_PID 0x100

typedef struct {
    jobject cb;
    jlong user;
    unsigned char cc[3]; /* continuity counters: PAT, PMT, video */
    unsigned last_ms;
    long long wraps;
} Channel;

static Channel *channels[CHANNELS];

static const unsigned char PAT[] = {0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | PMT_PID >> 8, PMT_PID & 0xFF};
static const unsigned char PMT[] = {0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xFF, 0xFF, 0xF0, 0,
                                    0x1B, 0xE0 | VIDEO_PID >> 8, VIDEO_PID & 0xFF, 0xF0, 0};

/* writes one TS packet carrying up to 184 bytes of d, padded by an adaptation field; returns the bytes taken */
static int packet(unsigned char *out, int pid, int start, unsigned char *cc, const unsigned char *d, int n)
{
    int take = n < 184 ? n : 184, pad = 184 - take;
    out[0] = 0x47;
    out[1] = (start ? 0x40 : 0) | pid >> 8;
    out[2] = pid & 0xFF;
    out[3] = (pad ? 0x30 : 0x10) | ((*cc)++ & 0x0F);
    if (pad) {
        out[4] = pad - 1;
        if (pad > 1) {
            out[5] = 0;
            memset(out + 6, 0xFF, pad - 2);
        }
    }
    memcpy(out + 4 + pad, d, take);
    return take;
}

static int section(unsigned char *out, int pid, unsigned char *cc, const unsigned char *s, int n)
{
    unsigned char b[32] = {0};
    unsigned crc = 0xFFFFFFFF;
    memcpy(b + 1, s, n);
    for (int i = 0; i < n; i++) {
        crc ^= (unsigned) s[i] << 24;
        for (int j = 0; j < 8; j++)
            crc = crc & 0x80000000 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
    }
    for (int i = 0; i < 4; i++)
        b[n + 1 + i] = crc >> (24 - 8 * i);
    packet(out, pid, 1, cc, b, n + 5);
    return 188;
}

/* writes the frame's payload as one PES packet in TS packets; returns the bytes written */
static int pes(unsigned char *out, Channel *c, const unsigned char *d, int n, unsigned ms)
{
    unsigned char *b = malloc(14 + n);
    long long pts;
    int off = 0, len = 0;
    if (ms < c->last_ms)
        c->wraps++;
    c->last_ms = ms;
    pts = ((c->wraps << 16) + ms) * 90;
    memcpy(b, (unsigned char[]) {0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5}, 9);
    b[9] = 0x21 | (pts >> 29 & 0x0E);
    b[10] = pts >> 22;
    b[11] = 0x01 | (pts >> 14 & 0xFE);
    b[12] = pts >> 7;
    b[13] = 0x01 | (pts << 1 & 0xFE);
    memcpy(b + 14, d, n);
    do {
        off += packet(out + len, VIDEO_PID, off == 0, &c->cc[2], b + off, 14 + n - off);
        len += 188;
    } while (off < 14 + n);
    free(b);
    return len;
}

JNIEXPORT jint JNICALL Java_com_company_StreamConvertor_IStreamConvertor_Init(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_company_StreamConvertor_IStreamConvertor_Open(JNIEnv *env, jobject self,
        jint format, jobject cb, jlong user)
{
    for (int i = 0; i < CHANNELS; i++) {
        if (!channels[i]) {
            channels[i] = calloc(1, sizeof(Channel));
            channels[i]->cb = (*env)->NewGlobalRef(env, cb);
            channels[i]->user = user;
            return i;
        }
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_company_StreamConvertor_IStreamConvertor_InputData(JNIEnv *env, jobject self,
        jint channel, jbyteArray buf, jint size)
{
    Channel *c = channel >= 0 && channel < CHANNELS ? channels[channel] : NULL;
    jbyte *in;
    unsigned char *d, *out;
    int len = 0;
    if (!c)
        return -1;
    in = (*env)->GetByteArrayElements(env, buf, NULL);
    d = (unsigned char *) in;
    /* a frame takes 32 bytes or more, and gives its bytes again plus at most four packets */
    out = malloc(size * 2 + size / 32 * 4 * 188);
    for (int i = 0; i + 24 <= size;) {
        unsigned frame, ext = d[i + 22];
        if (memcmp(d + i, "DHAV", 4) != 0) {
            i++;
            continue;
        }
        frame = d[i + 12] | d[i + 13] << 8 | d[i + 14] << 16 | (unsigned) d[i + 15] << 24;
        if (frame < 32 + ext || frame > (unsigned) (size - i))
            break;
        if (d[i + 4] == 0xFD) {
            len += section(out + len, 0, &c->cc[0], PAT, sizeof PAT);
            len += section(out + len, PMT_PID, &c->cc[1], PMT, sizeof PMT);
        }
        if (d[i + 4] == 0xFD || d[i + 4] == 0xFC)
            len += pes(out + len, c, d + i + 24 + ext, frame - 32 - ext, d[i + 20] | d[i + 21] << 8);
        i += frame;
    }
    (*env)->ReleaseByteArrayElements(env, buf, in, JNI_ABORT);
    if (len > 0) {
        jbyteArray ts = (*env)->NewByteArray(env, len);
        jmethodID invoke = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->cb), "invoke", "([BIJ)V");
        (*env)->SetByteArrayRegion(env, ts, 0, len, (jbyte *) out);
        (*env)->CallVoidMethod(env, c->cb, invoke, ts, len, c->user);
    }
    free(out);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_company_StreamConvertor_IStreamConvertor_Close(JNIEnv *env, jobject self, jint channel)
{
    if (channel < 0 || channel >= CHANNELS || !channels[channel])
        return -1;
    (*env)->DeleteGlobalRef(env, channels[channel]->cb);
    free(channels[channel]);
    channels[channel] = NULL;
    return 0;
}
