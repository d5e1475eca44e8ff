/*
 * Stand-in for the com2us-jni native library (the maker's Hercules security kit, which is not
 * served): the 17 natives that SdkCom2us declares. The device checks answer from the machine the
 * app runs on (su binaries, emulator devices, proxy settings, VPN interfaces, the app's signing
 * certificate). The Hercules preferences keep typed values, loaded from and saved to the file
 * hercules_prefs in the app's files directory.
 */
#include <dirent.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int exists_any(const char *const *paths) {
    for (; *paths; paths++) {
        if (access(*paths, F_OK) == 0) return 1;
    }
    return 0;
}

static int rooted(void) {
    static const char *const paths[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", NULL};
    return exists_any(paths);
}

static int emulator(void) {
    static const char *const paths[] = {"/dev/qemu_pipe", "/dev/goldfish_pipe", "/sys/qemu_trace", "/system/lib/libc_malloc_debug_qemu.so", NULL};
    return exists_any(paths);
}

static int proxy(void) {
    static const char *const names[] = {"http_proxy", "HTTP_PROXY", "https_proxy", "HTTPS_PROXY", NULL};
    for (const char *const *name = names; *name; name++) {
        const char *value = getenv(*name);
        if (value && *value) return 1;
    }
    return 0;
}

static int vpn(void) {
    static const char *const prefixes[] = {"tun", "tap", "ppp", "wg", "ipsec", NULL};
    DIR *dir = opendir("/sys/class/net");
    int found = 0;
    if (!dir) return 0;
    for (struct dirent *entry; !found && (entry = readdir(dir));) {
        for (const char *const *prefix = prefixes; *prefix; prefix++) {
            if (strncmp(entry->d_name, *prefix, strlen(*prefix)) == 0) found = 1;
        }
    }
    closedir(dir);
    return found;
}

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_SdkCom2us_isRootedDeviceFromJNI(JNIEnv *env, jobject thiz) { return rooted(); }

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_SdkCom2us_isEmulatorFromJNI(JNIEnv *env, jobject thiz) { return emulator(); }

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_SdkCom2us_getProxyStatusFromJNI(JNIEnv *env, jobject thiz) { return proxy(); }

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_SdkCom2us_getVPNStatusFromJNI(JNIEnv *env, jobject thiz) { return vpn(); }

/* The device checks at once, as JSON. */
JNIEXPORT jstring JNICALL Java_com_netease_ntunisdk_SdkCom2us_getFunnelsFromJNI(JNIEnv *env, jobject thiz) {
    char json[128];
    snprintf(json, sizeof json, "{\"rooted\":%d,\"emulator\":%d,\"proxy\":%d,\"vpn\":%d}", rooted(), emulator(), proxy(), vpn());
    return (*env)->NewStringUTF(env, json);
}

/* Calls an object method by name and signature; NULL (and no pending exception) when it throws. */
static jobject call(JNIEnv *env, jobject target, const char *name, const char *signature, ...) {
    va_list args;
    va_start(args, signature);
    jobject result = (*env)->CallObjectMethodV(env, target, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, signature), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return result;
}

static jobject context(JNIEnv *env, jobject thiz) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "myCtx", "Landroid/content/Context;");
    return (*env)->GetObjectField(env, thiz, field);
}

/* The app's first signing certificate (DER bytes), NULL where the app has none. */
static jbyteArray certificate(JNIEnv *env, jobject thiz) {
    jobject ctx = context(env, thiz);
    jobject manager = ctx ? call(env, ctx, "getPackageManager", "()Landroid/content/pm/PackageManager;") : NULL;
    jobject name = ctx ? call(env, ctx, "getPackageName", "()Ljava/lang/String;") : NULL;
    jobject info = manager && name ? call(env, manager, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;", name, 64) : NULL;
    if (!info) return NULL;
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;");
    jobjectArray signatures = (*env)->GetObjectField(env, info, field);
    if (!signatures || (*env)->GetArrayLength(env, signatures) == 0) return NULL;
    return call(env, (*env)->GetObjectArrayElement(env, signatures, 0), "toByteArray", "()[B");
}

/* SHA-256 of the signing certificate, in hex; "" without one. */
JNIEXPORT jstring JNICALL Java_com_netease_ntunisdk_SdkCom2us_getCertHashFromJNI(JNIEnv *env, jobject thiz) {
    jbyteArray cert = certificate(env, thiz);
    if (!cert) return (*env)->NewStringUTF(env, "");
    jclass digests = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject digest = (*env)->CallStaticObjectMethod(env, digests,
        (*env)->GetStaticMethodID(env, digests, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"), (*env)->NewStringUTF(env, "SHA-256"));
    jbyteArray hash = call(env, digest, "digest", "([B)[B", cert);
    jsize length = (*env)->GetArrayLength(env, hash);
    jbyte *bytes = (*env)->GetByteArrayElements(env, hash, NULL);
    char hex[2 * 64 + 1] = "";
    for (jsize i = 0; i < length && i < 64; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
    (*env)->ReleaseByteArrayElements(env, hash, bytes, JNI_ABORT);
    return (*env)->NewStringUTF(env, hex);
}

/* The subject of the signing certificate (X.500 name); "" without one or where it is no X.509 certificate. */
JNIEXPORT jstring JNICALL Java_com_netease_ntunisdk_SdkCom2us_getCertDescFromJNI(JNIEnv *env, jobject thiz) {
    jbyteArray cert = certificate(env, thiz);
    if (!cert) return (*env)->NewStringUTF(env, "");
    jclass streams = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
    jobject stream = (*env)->NewObject(env, streams, (*env)->GetMethodID(env, streams, "<init>", "([B)V"), cert);
    jclass factories = (*env)->FindClass(env, "java/security/cert/CertificateFactory");
    jobject factory = (*env)->CallStaticObjectMethod(env, factories,
        (*env)->GetStaticMethodID(env, factories, "getInstance", "(Ljava/lang/String;)Ljava/security/cert/CertificateFactory;"), (*env)->NewStringUTF(env, "X.509"));
    jobject x509 = call(env, factory, "generateCertificate", "(Ljava/io/InputStream;)Ljava/security/cert/Certificate;", stream);
    jobject subject = x509 ? call(env, x509, "getSubjectX500Principal", "()Ljavax/security/auth/x500/X500Principal;") : NULL;
    jobject name = subject ? call(env, subject, "getName", "()Ljava/lang/String;") : NULL;
    return name ? (jstring) name : (*env)->NewStringUTF(env, "");
}

/* The Hercules preferences: typed entries ('i' int, 'f' float, 's' string). */
typedef struct { char *key; char type; char *value; } entry;
static entry *entries;
static int count, capacity, loaded;
static char file[4096];

static char *copy(const char *text) { return strcpy(malloc(strlen(text) + 1), text); }

static entry *find(const char *key) {
    for (int i = 0; i < count; i++) {
        if (strcmp(entries[i].key, key) == 0) return &entries[i];
    }
    return NULL;
}

static void put(const char *key, char type, const char *value) {
    entry *e = find(key);
    if (!e) {
        if (count == capacity) entries = realloc(entries, (capacity = capacity ? 2 * capacity : 16) * sizeof *entries);
        e = &entries[count++];
        e->key = copy(key);
    } else {
        free(e->value);
    }
    e->type = type;
    e->value = copy(value);
}

static void remove_entry(const char *key) {
    entry *e = find(key);
    if (!e) return;
    free(e->key);
    free(e->value);
    *e = entries[--count];
}

/* Each entry is a line "type TAB key TAB value"; tabs, newlines and backslashes are escaped. */
static void write_escaped(FILE *out, const char *text) {
    for (; *text; text++) {
        if (*text == '\t') fputs("\\t", out);
        else if (*text == '\n') fputs("\\n", out);
        else if (*text == '\\') fputs("\\\\", out);
        else fputc(*text, out);
    }
}

static char *unescape(char *text) {
    char *out = text, *in = text;
    for (; *in; in++) {
        if (*in == '\\' && in[1]) {
            in++;
            *out++ = *in == 't' ? '\t' : *in == 'n' ? '\n' : *in;
        } else {
            *out++ = *in;
        }
    }
    *out = 0;
    return text;
}

/* Loads the saved preferences once, from the app's files directory. */
static void load(JNIEnv *env, jobject thiz) {
    if (loaded) return;
    loaded = 1;
    jobject ctx = context(env, thiz);
    jobject dir = ctx ? call(env, ctx, "getFilesDir", "()Ljava/io/File;") : NULL;
    jstring path = dir ? call(env, dir, "getAbsolutePath", "()Ljava/lang/String;") : NULL;
    if (!path) return;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(file, sizeof file, "%s/hercules_prefs", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    FILE *in = fopen(file, "r");
    if (!in) return;
    char line[8192];
    while (fgets(line, sizeof line, in)) {
        line[strcspn(line, "\n")] = 0;
        char *key = strchr(line, '\t'), *value = key ? strchr(key + 1, '\t') : NULL;
        if (!value) continue;
        *key++ = 0;
        *value++ = 0;
        put(unescape(key), line[0], unescape(value));
    }
    fclose(in);
}

static const char *utf(JNIEnv *env, jstring text) { return text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL; }

static void release(JNIEnv *env, jstring text, const char *chars) { if (text) (*env)->ReleaseStringUTFChars(env, text, chars); }

static void set(JNIEnv *env, jobject thiz, jstring key, char type, const char *value) {
    load(env, thiz);
    const char *k = utf(env, key);
    if (k) put(k, type, value);
    release(env, key, k);
}

/* The entry of the key when it has this type, else NULL. */
static entry *get(JNIEnv *env, jobject thiz, jstring key, char type) {
    load(env, thiz);
    const char *k = utf(env, key);
    entry *e = k ? find(k) : NULL;
    release(env, key, k);
    return e && e->type == type ? e : NULL;
}

JNIEXPORT void JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsSetIntFromJNI(JNIEnv *env, jobject thiz, jstring key, jint value) {
    char text[32];
    snprintf(text, sizeof text, "%d", value);
    set(env, thiz, key, 'i', text);
}

JNIEXPORT void JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsSetFloatFromJNI(JNIEnv *env, jobject thiz, jstring key, jfloat value) {
    char text[64];
    snprintf(text, sizeof text, "%.9g", value);
    set(env, thiz, key, 'f', text);
}

JNIEXPORT void JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsSetStringFromJNI(JNIEnv *env, jobject thiz, jstring key, jstring value) {
    const char *v = utf(env, value);
    set(env, thiz, key, 's', v ? v : "");
    release(env, value, v);
}

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsHasKeyFromJNI(JNIEnv *env, jobject thiz, jstring key) {
    load(env, thiz);
    const char *k = utf(env, key);
    int found = k && find(k);
    release(env, key, k);
    return found;
}

JNIEXPORT void JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsDeleteKeyFromJNI(JNIEnv *env, jobject thiz, jstring key) {
    load(env, thiz);
    const char *k = utf(env, key);
    if (k) remove_entry(k);
    release(env, key, k);
}

JNIEXPORT void JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsDeleteAllFromJNI(JNIEnv *env, jobject thiz) {
    load(env, thiz);
    while (count) remove_entry(entries[0].key);
}

JNIEXPORT jint JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsGetIntFromJNI(JNIEnv *env, jobject thiz, jstring key, jint defaultValue) {
    entry *e = get(env, thiz, key, 'i');
    return e ? atoi(e->value) : defaultValue;
}

JNIEXPORT jfloat JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsGetFloatFromJNI(JNIEnv *env, jobject thiz, jstring key, jfloat defaultValue) {
    entry *e = get(env, thiz, key, 'f');
    return e ? strtof(e->value, NULL) : defaultValue;
}

JNIEXPORT jstring JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesPrefsGetStringFromJNI(JNIEnv *env, jobject thiz, jstring key, jstring defaultValue) {
    entry *e = get(env, thiz, key, 's');
    return e ? (*env)->NewStringUTF(env, e->value) : defaultValue;
}

/* Writes every entry to the preferences file. */
JNIEXPORT void JNICALL Java_com_netease_ntunisdk_SdkCom2us_herculesSaveFromJNI(JNIEnv *env, jobject thiz) {
    load(env, thiz);
    FILE *out = *file ? fopen(file, "w") : NULL;
    if (!out) return;
    for (int i = 0; i < count; i++) {
        fprintf(out, "%c\t", entries[i].type);
        write_escaped(out, entries[i].key);
        fputc('\t', out);
        write_escaped(out, entries[i].value);
        fputc('\n', out);
    }
    fclose(out);
}
