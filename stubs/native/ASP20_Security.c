/*
 * Stand-in for libASP20_Security.so, the native side of com.sec.pcw.server.NativeCall.
 * Real AES-128-CBC with PKCS#7 padding, handed on to Debian's libcrypto (OpenSSL), under a key of this
 * stand-in's own (derived from its own seed; the product's key is not known and none is made up for it).
 *   encryptAES / decryptAES       : ciphertext as standard Base64 (with '=' padding)
 *   encryptAESUrl / decryptAESUrl : ciphertext as URL-safe Base64 ('-', '_', no padding)
 *   deriveKey                     : the value wrapped as the cached keys are stored, i.e. encryptAESUrl(value)
 * Decrypting anything this key did not encrypt (e.g. the first commit's built-in ciphertexts) gives null.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/sha.h>

static const char SEED[] = "ASP20_Security stand-in: own key";

static void key_iv(unsigned char key[16], unsigned char iv[16]) {
    unsigned char d[SHA256_DIGEST_LENGTH];
    SHA256((const unsigned char *) SEED, sizeof(SEED) - 1, d);
    memcpy(key, d, 16);
    memcpy(iv, d + 16, 16);
}

static int aes(int enc, const unsigned char *in, int len, unsigned char *out) {
    unsigned char key[16], iv[16];
    int n = 0, f = 0, ok;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (!ctx) return -1;
    key_iv(key, iv);
    ok = EVP_CipherInit_ex(ctx, EVP_aes_128_cbc(), NULL, key, iv, enc)
         && EVP_CipherUpdate(ctx, out, &n, in, len)
         && EVP_CipherFinal_ex(ctx, out + n, &f);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n + f : -1;
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static const char B64URL[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

static char *b64_encode(const unsigned char *in, int len, int url) {
    const char *t = url ? B64URL : B64;
    char *out = malloc((size_t) (len + 2) / 3 * 4 + 1), *p = out;
    int i;
    if (!out) return NULL;
    for (i = 0; i < len; i += 3) {
        unsigned v = in[i] << 16 | (i + 1 < len ? in[i + 1] << 8 : 0) | (i + 2 < len ? in[i + 2] : 0);
        *p++ = t[v >> 18 & 63];
        *p++ = t[v >> 12 & 63];
        if (i + 1 < len) *p++ = t[v >> 6 & 63]; else if (!url) *p++ = '=';
        if (i + 2 < len) *p++ = t[v & 63]; else if (!url) *p++ = '=';
    }
    *p = 0;
    return out;
}

/* Accepts both alphabets, padding optional; returns the length or -1. */
static int b64_decode(const char *in, unsigned char *out) {
    unsigned v = 0;
    int bits = 0, n = 0;
    for (; *in && *in != '='; in++) {
        const char *c = strchr(B64, *in);
        int x;
        if (*in == '-') x = 62;
        else if (*in == '_') x = 63;
        else if (c && *in) x = (int) (c - B64);
        else return -1;
        v = v << 6 | (unsigned) x;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[n++] = (unsigned char) (v >> bits & 0xff);
        }
    }
    return n;
}

/* Modified UTF-8 that NewStringUTF accepts: no NUL bytes, well-formed 1-3 byte sequences. */
static int valid_utf(const unsigned char *s, int len) {
    int i = 0;
    while (i < len) {
        unsigned char c = s[i];
        int k = c == 0 ? -1 : c < 0x80 ? 0 : (c & 0xe0) == 0xc0 ? 1 : (c & 0xf0) == 0xe0 ? 2 : -1;
        if (k < 0 || i + k >= len) return 0;
        for (i++; k > 0; k--, i++) {
            if ((s[i] & 0xc0) != 0x80) return 0;
        }
    }
    return 1;
}

static jstring encrypt(JNIEnv *env, jstring text, int url) {
    const char *plain;
    int len, n;
    unsigned char *buf;
    char *enc;
    jstring result = NULL;
    if (!text) return NULL;
    plain = (*env)->GetStringUTFChars(env, text, NULL);
    if (!plain) return NULL;
    len = (int) strlen(plain);
    buf = malloc((size_t) len + 32);
    if (buf && (n = aes(1, (const unsigned char *) plain, len, buf)) >= 0 && (enc = b64_encode(buf, n, url))) {
        result = (*env)->NewStringUTF(env, enc);
        free(enc);
    }
    free(buf);
    (*env)->ReleaseStringUTFChars(env, text, plain);
    return result;
}

static jstring decrypt(JNIEnv *env, jstring input) {
    const char *in;
    unsigned char *raw, *plain;
    int n, m;
    jstring result = NULL;
    if (!input) return NULL;
    in = (*env)->GetStringUTFChars(env, input, NULL);
    if (!in) return NULL;
    raw = malloc(strlen(in) + 4);
    plain = malloc(strlen(in) + 36);
    if (raw && plain && (n = b64_decode(in, raw)) > 0 && n % 16 == 0
            && (m = aes(0, raw, n, plain)) >= 0 && valid_utf(plain, m)) {
        plain[m] = 0;
        result = (*env)->NewStringUTF(env, (const char *) plain);
    }
    free(raw);
    free(plain);
    (*env)->ReleaseStringUTFChars(env, input, in);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NativeCall_encryptAESUrl(JNIEnv *env, jclass c, jstring s) {
    return encrypt(env, s, 1);
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NativeCall_decryptAESUrl(JNIEnv *env, jclass c, jstring s) {
    return decrypt(env, s);
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NativeCall_encryptAES(JNIEnv *env, jclass c, jstring s) {
    return encrypt(env, s, 0);
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NativeCall_decryptAES(JNIEnv *env, jclass c, jstring s) {
    return decrypt(env, s);
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_server_NativeCall_deriveKey(JNIEnv *env, jclass c, jstring s) {
    return encrypt(env, s, 1);
}
