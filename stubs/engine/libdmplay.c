/*
 * Stand-in for the native game engine libdmplay.so that each pack carries (the real one runs the
 * game). This one renders nothing: it exports every com.nx.android.game.Native function under its
 * JNI name and keeps what the app reads back.
 *  - start keeps the pack, title and env lines (frame generation knobs) and succeeds when
 *    PACK/nx2a-data.json exists; it loads the pad layout saved in PACK/pad-layout.txt.
 *  - padLayoutSave writes the live layout to PACK/pad-layout.txt ("name x y size" lines, x and y
 *    as fractions of the width and height).
 *  - padInput, key and motion keep the last input and write it to PACK/.last-input.
 *  - perfSample counts 60 game frames a second while resumed (lifecycle 1) and not held, plus
 *    (mult - 1) generated frames per game frame while frame generation is on.
 *  - menuEditOpen opens a text request and calls the activity's onHostNotice(3); textResult keeps
 *    the answer, which the next textRequest offers as its text.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_nx_android_game_Native_##name

typedef struct {
    const char *n, *k;
    long long b;
    char anchor;            /* L: cx from the left edge, R: from the right edge, C: from the centre */
    float cx, cy, hw, hh, r; /* height units at size 1 */
} Def;

static const Def DEFS[] = {
    {"a", "button", 1, 'R', -0.12f, 0.60f, 0.055f, 0.055f, 0.055f},
    {"b", "button", 2, 'R', -0.23f, 0.71f, 0.055f, 0.055f, 0.055f},
    {"x", "button", 4, 'R', -0.23f, 0.49f, 0.055f, 0.055f, 0.055f},
    {"y", "button", 8, 'R', -0.34f, 0.60f, 0.055f, 0.055f, 0.055f},
    {"l", "button", 64, 'L', 0.30f, 0.10f, 0.09f, 0.04f, 0.03f},
    {"r", "button", 128, 'R', -0.30f, 0.10f, 0.09f, 0.04f, 0.03f},
    {"zl", "button", 256, 'L', 0.10f, 0.10f, 0.07f, 0.04f, 0.03f},
    {"zr", "button", 512, 'R', -0.10f, 0.10f, 0.07f, 0.04f, 0.03f},
    {"plus", "button", 1024, 'C', 0.12f, 0.10f, 0.035f, 0.035f, 0.035f},
    {"minus", "button", 2048, 'C', -0.12f, 0.10f, 0.035f, 0.035f, 0.035f},
    {"dpad", "dpad", 0, 'L', 0.38f, 0.78f, 0.11f, 0.11f, 0.03f},
    {"stick", "stick", 0, 'L', 0.18f, 0.55f, 0.12f, 0.12f, 0.12f},
    {"stick_r", "stick", 0, 'R', -0.40f, 0.80f, 0.10f, 0.10f, 0.10f},
    {"menu", "menu", 0, 'C', 0.0f, 0.92f, 0.04f, 0.04f, 0.04f},
};
#define NCTL ((int) (sizeof DEFS / sizeof DEFS[0]))

/* The live layout: centre as fractions of the width and height, and the size. */
static float fx[NCTL], fy[NCTL], fs[NCTL];
static int lw = 1920, lh = 1080, ver = 1, opacity = 60, shown = 1, devices, held;

static char pack[4096], title[256], answer[1024];
static jobject activity;
static int menu_open = 0, lifecycle_ev = 0, display[8];
static double menu[16] = {[2] = 1};

static int fg_on, fg_mult = 2, fg_target, fg_flow;
static long long last_ns, game_fr, gen_fr, span_ns, rest_ns;

static char in_pad[256], in_key[256], in_motion[512];

static jstring str(JNIEnv *e, const char *s) { return (*e)->NewStringUTF(e, s); }

static void cstr(JNIEnv *e, jstring s, char *out, size_t n) {
    out[0] = 0;
    if (!s) return;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    snprintf(out, n, "%s", c);
    (*e)->ReleaseStringUTFChars(e, s, c);
}

static void path(char *out, size_t n, const char *name) { snprintf(out, n, "%s/%s", pack, name); }

static void defaults(void) {
    float a = (float) lw / lh;
    for (int i = 0; i < NCTL; i++) {
        const Def *d = &DEFS[i];
        float cx = d->anchor == 'R' ? a + d->cx : d->anchor == 'C' ? a / 2 + d->cx : d->cx;
        fx[i] = cx / a; fy[i] = d->cy; fs[i] = 1;
    }
}

static void load_layout(void) {
    char p[4200], name[32];
    float x, y, s;
    path(p, sizeof p, "pad-layout.txt");
    FILE *f = fopen(p, "r");
    if (!f) return;
    while (fscanf(f, "%31s %f %f %f", name, &x, &y, &s) == 4)
        for (int i = 0; i < NCTL; i++)
            if (!strcmp(DEFS[i].n, name)) { fx[i] = x; fy[i] = y; fs[i] = s; }
    fclose(f);
}

static void write_input(void) {
    char p[4200];
    if (!pack[0]) return;
    path(p, sizeof p, ".last-input");
    FILE *f = fopen(p, "w");
    if (!f) return;
    fprintf(f, "%s\n%s\n%s\n", in_pad, in_key, in_motion);
    fclose(f);
}

static long long now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* Moves the frame counters on by the time since the last call, while the game runs. */
static void advance(void) {
    long long t = now_ns();
    if (last_ns && lifecycle_ev == 1 && !held) {
        rest_ns += t - last_ns;
        long long n = rest_ns / 16666667;
        rest_ns -= n * 16666667;
        game_fr += n; span_ns += n * 16666667;
        if (fg_on) gen_fr += n * (fg_mult - 1);
    }
    last_ns = t;
}

FN(void, hold)(JNIEnv *e, jclass c, jboolean on) { advance(); held = on; }

FN(jboolean, start)(JNIEnv *e, jclass c, jstring jpack, jstring internal, jstring jtitle, jint dpi,
                    jobjectArray env, jobject ctx) {
    char p[4200];
    cstr(e, jpack, pack, sizeof pack);
    cstr(e, jtitle, title, sizeof title);
    fg_on = 0; fg_mult = 2; fg_target = 0; fg_flow = 0; held = 0;
    for (jsize i = 0, n = env ? (*e)->GetArrayLength(e, env) : 0; i < n; i++) {
        char ln[1024];
        cstr(e, (jstring) (*e)->GetObjectArrayElement(e, env, i), ln, sizeof ln);
        sscanf(ln, "DM_LSFG=%d", &fg_on);
        sscanf(ln, "DM_LSFG_MULT=%d", &fg_mult);
        sscanf(ln, "DM_LSFG_TARGET=%d", &fg_target);
        sscanf(ln, "DM_LSFG_FLOW=%d", &fg_flow);
    }
    if (activity) (*e)->DeleteGlobalRef(e, activity);
    activity = ctx ? (*e)->NewGlobalRef(e, ctx) : NULL;
    /* The layout's size is the display's, landscape. */
    jmethodID m = ctx ? (*e)->GetMethodID(e, (*e)->GetObjectClass(e, ctx), "getResources",
                                         "()Landroid/content/res/Resources;") : NULL;
    jobject res = m ? (*e)->CallObjectMethod(e, ctx, m) : NULL;
    m = res ? (*e)->GetMethodID(e, (*e)->GetObjectClass(e, res), "getDisplayMetrics",
                                "()Landroid/util/DisplayMetrics;") : NULL;
    jobject dm = m ? (*e)->CallObjectMethod(e, res, m) : NULL;
    if (dm) {
        jclass dc = (*e)->GetObjectClass(e, dm);
        int w = (*e)->GetIntField(e, dm, (*e)->GetFieldID(e, dc, "widthPixels", "I"));
        int h = (*e)->GetIntField(e, dm, (*e)->GetFieldID(e, dc, "heightPixels", "I"));
        if (w > 0 && h > 0) { lw = w > h ? w : h; lh = w > h ? h : w; }
    }
    (*e)->ExceptionClear(e);
    defaults();
    load_layout();
    ver++;
    path(p, sizeof p, "nx2a-data.json");
    FILE *f = fopen(p, "r");
    if (!f) return JNI_FALSE;
    fclose(f);
    return JNI_TRUE;
}

FN(void, setSurface)(JNIEnv *e, jclass c, jobject surface) {}

FN(void, padInput)(JNIEnv *e, jclass c, jlong buttons, jint lx, jint ly, jint rx, jint ry,
                   jintArray ids, jfloatArray xs, jfloatArray ys) {
    snprintf(in_pad, sizeof in_pad, "pad buttons=%lld lx=%d ly=%d rx=%d ry=%d touches=%d",
             (long long) buttons, lx, ly, rx, ry, ids ? (*e)->GetArrayLength(e, ids) : 0);
    write_input();
}

FN(void, padPrefs)(JNIEnv *e, jclass c, jboolean on, jint op) { shown = on; opacity = op; }

FN(jstring, padLayout)(JNIEnv *e, jclass c) {
    static char out[8192];
    float a = (float) lw / lh;
    int n = snprintf(out, sizeof out,
                     "{\"layout\":\"tablet\",\"ver\":%d,\"w\":%d,\"h\":%d,\"scale\":1,\"opacity\":%d,"
                     "\"controls\":[", ver, lw, lh, opacity);
    for (int i = 0; i < NCTL; i++) {
        const Def *d = &DEFS[i];
        float s = fs[i], hw = d->hw * s, hh = d->hh * s, in = hw < hh ? hw : hh;
        /* reach as padResized derives it */
        float reach = d->k[0] == 'b' || d->k[0] == 'm' ? (0.25f * in > 0.045f - in ? 0.25f * in : 0.045f - in)
                                                       : 0.5f * in;
        n += snprintf(out + n, sizeof out - n,
                      "%s{\"n\":\"%s\",\"k\":\"%s\",\"b\":%lld,\"cx\":%.4f,\"cy\":%.4f,\"hw\":%.4f,"
                      "\"hh\":%.4f,\"r\":%.4f,\"reach\":%.4f,\"s\":%.3f}",
                      i ? "," : "", d->n, d->k, d->b, fx[i] * a, fy[i], hw, hh, d->r * s, reach, s);
    }
    snprintf(out + n, sizeof out - n, "]}");
    return str(e, out);
}

FN(void, padLayoutSet)(JNIEnv *e, jclass c, jint ctl, jfloat x, jfloat y, jfloat size) {
    if (ctl < 0 || ctl >= NCTL) return;
    fx[ctl] = x; fy[ctl] = y; fs[ctl] = size;
    ver++;
}

FN(void, padLayoutReset)(JNIEnv *e, jclass c) { defaults(); ver++; }

FN(void, padLayoutSave)(JNIEnv *e, jclass c) {
    char p[4200];
    if (!pack[0]) return;
    path(p, sizeof p, "pad-layout.txt");
    FILE *f = fopen(p, "w");
    if (!f) return;
    for (int i = 0; i < NCTL; i++) fprintf(f, "%s %.5f %.5f %.4f\n", DEFS[i].n, fx[i], fy[i], fs[i]);
    fclose(f);
}

FN(jstring, menuState)(JNIEnv *e, jclass c) { return str(e, "-1"); }

FN(jstring, menuSaves)(JNIEnv *e, jclass c) { return str(e, "[]"); }

FN(void, menuExport)(JNIEnv *e, jclass c) {}

FN(jstring, menuExportNote)(JNIEnv *e, jclass c) { return str(e, ""); }

FN(jboolean, menuImport)(JNIEnv *e, jclass c, jstring name) { return JNI_FALSE; }

FN(jint, menuGet)(JNIEnv *e, jclass c, jint what) { return what >= 0 && what < 16 ? (jint) menu[what] : 0; }

FN(void, menuSet)(JNIEnv *e, jclass c, jint what, jdouble v) { if (what >= 0 && what < 16) menu[what] = v; }

FN(void, frameGenSet)(JNIEnv *e, jclass c, jboolean on, jint mult, jint target, jint flow) {
    advance();
    fg_on = on; fg_mult = mult; fg_target = target; fg_flow = flow;
}

/* {"on":true,"mult":3,"target":60,"flow":50,"state":"generating"}; state is off, waiting (on but
 * the game is not running) or generating. */
FN(jstring, frameGenStatus)(JNIEnv *e, jclass c) {
    char out[256];
    snprintf(out, sizeof out, "{\"on\":%s,\"mult\":%d,\"target\":%d,\"flow\":%d,\"state\":\"%s\"}",
             fg_on ? "true" : "false", fg_mult, fg_target, fg_flow,
             !fg_on ? "off" : lifecycle_ev == 1 && !held ? "generating" : "waiting");
    return str(e, out);
}

FN(jint, frontCaps)(JNIEnv *e, jclass c) { return 1 | 2; }

/* gameFrames, genFrames, spanNs, spanCount, refreshNs (HostSample's order). */
FN(jlongArray, perfSample)(JNIEnv *e, jclass c) {
    advance();
    jlong v[5] = {game_fr, gen_fr, span_ns, game_fr, 16666667};
    jlongArray a = (*e)->NewLongArray(e, 5);
    (*e)->SetLongArrayRegion(e, a, 0, 5, v);
    return a;
}

FN(void, padDevices)(JNIEnv *e, jclass c, jint count) { devices = count; }

/* 1 resumed, 0 paused, 2 focus gained, 3 focus lost; focus leaves the run state alone. */
FN(void, lifecycle)(JNIEnv *e, jclass c, jint ev) {
    advance();
    if (ev == 0 || ev == 1) lifecycle_ev = ev;
}

FN(jboolean, motion)(JNIEnv *e, jclass c, jint source, jint device, jint action, jintArray ids,
                     jfloatArray xs, jfloatArray ys, jfloatArray axis) {
    int n = snprintf(in_motion, sizeof in_motion, "motion source=%d device=%d action=%d axes=", source,
                     device, action);
    jsize na = axis ? (*e)->GetArrayLength(e, axis) : 0;
    jfloat *v = na ? (*e)->GetFloatArrayElements(e, axis, NULL) : NULL;
    for (jsize i = 0; i < na && n < (int) sizeof in_motion - 16; i++)
        n += snprintf(in_motion + n, sizeof in_motion - n, i ? ",%g" : "%g", v[i]);
    if (v) (*e)->ReleaseFloatArrayElements(e, axis, v, JNI_ABORT);
    write_input();
    return JNI_TRUE;
}

FN(jboolean, key)(JNIEnv *e, jclass c, jint device, jint source, jint code, jint action, jint meta,
                  jint repeat) {
    snprintf(in_key, sizeof in_key, "key device=%d source=%d code=%d action=%d meta=%d repeat=%d",
             device, source, code, action, meta, repeat);
    write_input();
    return JNI_TRUE;
}

FN(void, menuEditOpen)(JNIEnv *e, jclass c) {
    menu_open = 1;
    if (!activity) return;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, activity), "onHostNotice", "(I)V");
    if (m) (*e)->CallVoidMethod(e, activity, m, 3);
    (*e)->ExceptionClear(e);
}

FN(jstring, textRequest)(JNIEnv *e, jclass c) {
    char out[2200] = "{\"title\":\"Name\",\"text\":\"";
    size_t n = strlen(out);
    for (const char *s = answer; *s && n < sizeof out - 32; s++) {
        if (*s == '"' || *s == '\\') out[n++] = '\\';
        if ((unsigned char) *s < 0x20) { n += sprintf(out + n, "\\u%04x", *s); continue; }
        out[n++] = *s;
    }
    snprintf(out + n, sizeof out - n, "\",\"max\":32}");
    return str(e, out);
}

FN(void, textResult)(JNIEnv *e, jclass c, jboolean ok, jstring text) {
    menu_open = 0;
    if (ok) cstr(e, text, answer, sizeof answer);
}

FN(void, displaySet)(JNIEnv *e, jclass c, jint what, jint value) { if (what >= 0 && what < 8) display[what] = value; }

FN(jint, displayGet)(JNIEnv *e, jclass c, jint what) { return what >= 0 && what < 8 ? display[what] : 0; }
