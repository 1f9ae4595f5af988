/*
 * Stand-in for the guard's Windows x64 native library, which is not here. It is built for the
 * machine the build runs on (Linux, JNI) under the dll's name, and has the three natives that
 * NativeHost declares, each doing the real work:
 *  - probeJarSha256: the SHA-256 of the guard's jar, read and hashed here (OpenSSL's libcrypto);
 *  - probeDebuggerFlags: 0x1 a tracer attached to the process (TracerPid in /proc/self/status),
 *    0x2 a JDWP agent loaded into it (libjdwp in /proc/self/maps);
 *  - probeGuardCode: 1 once the guard's jar no longer hashes as it did at the first call.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

/* The guard's jar as it hashed at the first probeGuardCode call; 0 - not looked at yet,
 * 1 - hashed, -1 - unreadable then, so there is nothing to compare with. */
static unsigned char firstHash[32];
static int firstLook;

/* Calls a method without arguments that returns an object; NULL on any failure. */
static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    if (obj == NULL) return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    jobject r = m == NULL ? NULL : (*env)->CallObjectMethod(env, obj, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return r;
}

/* Hashes the jar that NativeHost came from: the jar the process runs as its -javaagent:.
 * 0 on success. */
static int hashGuardJar(JNIEnv *env, jclass host, unsigned char out[32]) {
    jobject source = call(env, call(env, host, "getProtectionDomain",
        "()Ljava/security/ProtectionDomain;"), "getCodeSource", "()Ljava/security/CodeSource;");
    jstring path = call(env, call(env, call(env, source, "getLocation", "()Ljava/net/URL;"),
        "toURI", "()Ljava/net/URI;"), "getPath", "()Ljava/lang/String;");
    if (path == NULL) return -1;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = file == NULL ? NULL : fopen(file, "rb");
    if (file != NULL) (*env)->ReleaseStringUTFChars(env, path, file);
    if (f == NULL) return -1;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char buf[8192];
    size_t n;
    int ok = ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    while (ok && (n = fread(buf, 1, sizeof buf, f)) > 0) ok = EVP_DigestUpdate(ctx, buf, n);
    ok = ok && !ferror(f) && EVP_DigestFinal_ex(ctx, out, NULL);
    EVP_MD_CTX_free(ctx);
    fclose(f);
    return ok ? 0 : -1;
}

/* Copies the first line of a /proc file of this process that holds the text; 0 if none does. */
static int procLine(const char *proc, const char *text, char *line, int size) {
    FILE *f = fopen(proc, "r");
    int found = 0;
    if (f == NULL) return 0;
    while (!found && fgets(line, size, f) != NULL) found = strstr(line, text) != NULL;
    fclose(f);
    return found;
}

JNIEXPORT jbyteArray JNICALL Java_net_wellefen_guard_NativeHost_probeJarSha256(JNIEnv *env,
        jclass host) {
    unsigned char hash[32];
    if (hashGuardJar(env, host, hash) != 0) return NULL;
    jbyteArray r = (*env)->NewByteArray(env, 32);
    if (r != NULL) (*env)->SetByteArrayRegion(env, r, 0, 32, (const jbyte *) hash);
    return r;
}

JNIEXPORT jint JNICALL Java_net_wellefen_guard_NativeHost_probeDebuggerFlags(JNIEnv *env,
        jclass host) {
    char line[4096];
    int traced = procLine("/proc/self/status", "TracerPid:", line, sizeof line)
        && atoi(strchr(line, ':') + 1) != 0;
    return (traced ? 0x1 : 0) | (procLine("/proc/self/maps", "libjdwp", line, sizeof line) ? 0x2 : 0);
}

JNIEXPORT jint JNICALL Java_net_wellefen_guard_NativeHost_probeGuardCode(JNIEnv *env,
        jclass host) {
    unsigned char now[32];
    int read = hashGuardJar(env, host, now) == 0;
    if (firstLook == 0) {
        firstLook = read ? 1 : -1;
        memcpy(firstHash, now, sizeof now);
        return 0;
    }
    return firstLook == 1 && (!read || memcmp(firstHash, now, sizeof now) != 0);
}
