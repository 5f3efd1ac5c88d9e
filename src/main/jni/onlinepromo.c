/*
 * onlinepromo: the AIFNET promo engine behind HelperService's native methods.
 *
 * The promo file is plain text, one KEY::value entry a line (the value runs to the end of the
 * line, a CR is ignored, lines without "::" are ignored). BANNER:: lines describe the popups:
 *   BANNER::moment|store|code|text|button|image|link|version
 * The engine keeps the entries and banners of the last file it processed, answers parameters
 * and picks the banner to show for a moment.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define BANNER_FIELDS 8

typedef struct {
    char *key;
    char *value;
} Entry;

typedef struct {
    int moment;
    int store;
    char *fields[BANNER_FIELDS]; /* moment, store, code, text, button, image, link, version */
    int version;
} Banner;

enum { F_CODE = 2, F_TEXT, F_BUTTON, F_IMAGE, F_LINK };

/* the processed file: keys, values and banner fields point into its text */
static char *g_text = NULL;
static Entry *g_entries = NULL;
static int g_entryCount = 0;
static Banner *g_banners = NULL;
static int g_bannerCount = 0;

/* the banner kept by the last eng_GetBanner (-1 for none) and the delays after it */
static int g_kept = -1;
static jint g_delays[5];

static const char *find(const char *key)
{
    for (int i = 0; i < g_entryCount; i++) {
        if (strcmp(g_entries[i].key, key) == 0) {
            return g_entries[i].value;
        }
    }
    return NULL;
}

/* a base-10 int filling the whole value */
static int parse_int(const char *s, int *out)
{
    char *end;
    if (s == NULL || *s == '\0') {
        return 0;
    }
    long v = strtol(s, &end, 10);
    if (*end != '\0') {
        return 0;
    }
    *out = (int)v;
    return 1;
}

static int int_value(const char *key, int missing)
{
    int v;
    return parse_int(find(key), &v) ? v : missing;
}

/* the bytes of a Java array as a C string; a null array gives an empty string */
static char *copy_bytes(JNIEnv *env, jbyteArray bytes)
{
    jsize len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    char *s = malloc(len + 1);
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)s);
    }
    s[len] = '\0';
    return s;
}

/* a key as HelperService asks for it ("KEY::"), without its "::" */
static char *copy_key(JNIEnv *env, jbyteArray bytes)
{
    char *key = copy_bytes(env, bytes);
    size_t len = strlen(key);
    if (len >= 2 && strcmp(key + len - 2, "::") == 0) {
        key[len - 2] = '\0';
    }
    return key;
}

static jbyteArray new_bytes(JNIEnv *env, const char *s)
{
    if (s == NULL) {
        s = "";
    }
    jsize len = (jsize)strlen(s);
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)s);
    return a;
}

static void parse_banner(Banner *b, char *value)
{
    for (int f = 0; f < BANNER_FIELDS; f++) {
        b->fields[f] = value;
        char *bar = value ? strchr(value, '|') : NULL;
        if (bar != NULL) {
            *bar = '\0';
            value = bar + 1;
        } else {
            value = NULL;
        }
        if (b->fields[f] == NULL) {
            b->fields[f] = "";
        }
    }
    if (!parse_int(b->fields[0], &b->moment)) b->moment = 0;
    if (!parse_int(b->fields[1], &b->store)) b->store = 0;
    if (!parse_int(b->fields[7], &b->version)) b->version = 0;
}

JNIEXPORT jint JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1ProcessPromoFile(JNIEnv *env, jobject self, jbyteArray name)
{
    char *path = copy_bytes(env, name);
    FILE *f = fopen(path, "rb");
    free(path);
    if (f == NULL) {
        return 0;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *text = malloc(size > 0 ? size + 1 : 1);
    size_t got = size > 0 ? fread(text, 1, size, f) : 0;
    fclose(f);
    text[got] = '\0';

    int lines = 1;
    for (char *c = text; *c; c++) {
        if (*c == '\n') lines++;
    }
    Entry *entries = malloc(sizeof(Entry) * lines);
    Banner *banners = malloc(sizeof(Banner) * lines);
    int entryCount = 0, bannerCount = 0;

    for (char *line = text; line != NULL; ) {
        char *next = strchr(line, '\n');
        if (next != NULL) {
            *next++ = '\0';
        }
        size_t len = strlen(line);
        if (len > 0 && line[len - 1] == '\r') {
            line[len - 1] = '\0';
        }
        char *sep = strstr(line, "::");
        if (sep != NULL) {
            *sep = '\0';
            if (strcmp(line, "BANNER") == 0) {
                parse_banner(&banners[bannerCount++], sep + 2);
            } else {
                entries[entryCount].key = line;
                entries[entryCount++].value = sep + 2;
            }
        }
        line = next;
    }

    /* without NETHOST the file is no promo file: the engine keeps what it had */
    int hasNetHost = 0;
    for (int i = 0; i < entryCount; i++) {
        if (strcmp(entries[i].key, "NETHOST") == 0) hasNetHost = 1;
    }
    if (!hasNetHost) {
        free(entries);
        free(banners);
        free(text);
        return 0;
    }

    free(g_text);
    free(g_entries);
    free(g_banners);
    g_text = text;
    g_entries = entries;
    g_entryCount = entryCount;
    g_banners = banners;
    g_bannerCount = bannerCount;
    g_kept = -1;

    const char *kill = find("KILL");
    int k;
    if (kill != NULL && !(parse_int(kill, &k) && k == 0)) {
        return 2;
    }
    return 1;
}

JNIEXPORT jint JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetParameter(JNIEnv *env, jobject self, jbyteArray name)
{
    char *key = copy_key(env, name);
    int v = int_value(key, -1);
    free(key);
    return v;
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetStringParameter(JNIEnv *env, jobject self, jbyteArray name)
{
    char *key = copy_key(env, name);
    jbyteArray value = new_bytes(env, find(key));
    free(key);
    return value;
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetNetHost(JNIEnv *env, jobject self)
{
    return new_bytes(env, find("NETHOST"));
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetGraphicHost(JNIEnv *env, jobject self)
{
    return new_bytes(env, find("ARTHOST"));
}

JNIEXPORT jint JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetTimeBeforeRefresh(JNIEnv *env, jobject self)
{
    return int_value("REFRESH", 0);
}

JNIEXPORT jint JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetTimeBeforeRefreshGraphics(JNIEnv *env, jobject self)
{
    return int_value("REFRESHART", 0);
}

static int has_letter(const char *set, char letter)
{
    for (; *set; set++) {
        if (tolower((unsigned char)*set) == tolower((unsigned char)letter)) {
            return 1;
        }
    }
    return 0;
}

/*
 * Picks the banner for this moment and store, a pure function of its inputs: returns 1 and keeps
 * the banner for the getters, or 0. The delays after the call are kept for eng_GetBanner_Delays.
 */
JNIEXPORT jint JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner(JNIEnv *env, jobject self, jint seed, jint game,
        jint store, jint moment, jintArray delays, jbyteArray installed, jint pops, jint clicks,
        jbyteArray clicked, jint territory)
{
    memset(g_delays, 0, sizeof(g_delays));
    if (delays != NULL && (*env)->GetArrayLength(env, delays) >= 5) {
        (*env)->GetIntArrayRegion(env, delays, 0, 5, g_delays);
    }
    g_kept = -1;
    if (moment < 1 || moment > 4) {
        return 0;
    }
    if (g_delays[moment - 1] > 0) {
        g_delays[moment - 1]--;
        return 0;
    }

    char *installedApps = copy_bytes(env, installed);
    char *clickedApps = copy_bytes(env, clicked);
    int *candidates = malloc(sizeof(int) * (g_bannerCount + 1));
    int count = 0;
    for (int i = 0; i < g_bannerCount; i++) {
        Banner *b = &g_banners[i];
        char letter = b->fields[F_CODE][0];
        if ((b->moment != 0 && b->moment != moment) || (b->store != 0 && b->store != store)) {
            continue;
        }
        if (letter != '\0' && (has_letter(installedApps, letter) || has_letter(clickedApps, letter))) {
            continue;
        }
        candidates[count++] = i;
    }
    free(installedApps);
    free(clickedApps);

    int result = 0;
    int percent;
    if (count > 0 && !(parse_int(find("POPPCT"), &percent) && (int)((unsigned)seed % 100) >= percent)) {
        int pick = (int)(((unsigned)seed / 100) % (unsigned)count);
        if (count > 1 && candidates[pick] + 1 == g_delays[4]) {
            pick = (pick + 1) % count;
        }
        g_kept = candidates[pick];
        g_delays[moment - 1] = int_value("GAP", 0);
        g_delays[4] = g_kept + 1;
        result = 1;
    }
    free(candidates);
    return result;
}

static const char *kept_field(int field)
{
    return g_kept >= 0 ? g_banners[g_kept].fields[field] : "";
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Text(JNIEnv *env, jobject self)
{
    return new_bytes(env, kept_field(F_TEXT));
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Code(JNIEnv *env, jobject self)
{
    return new_bytes(env, kept_field(F_CODE));
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Button(JNIEnv *env, jobject self)
{
    return new_bytes(env, kept_field(F_BUTTON));
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Image(JNIEnv *env, jobject self)
{
    return new_bytes(env, kept_field(F_IMAGE));
}

JNIEXPORT jbyteArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Link(JNIEnv *env, jobject self)
{
    return new_bytes(env, kept_field(F_LINK));
}

JNIEXPORT jint JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Version(JNIEnv *env, jobject self)
{
    return g_kept >= 0 ? g_banners[g_kept].version : 0;
}

JNIEXPORT jintArray JNICALL
Java_uk_co_zalnovik_onlinepromo_HelperService_eng_1GetBanner_1Delays(JNIEnv *env, jobject self)
{
    jintArray a = (*env)->NewIntArray(env, 5);
    (*env)->SetIntArrayRegion(env, a, 0, 5, g_delays);
    return a;
}
