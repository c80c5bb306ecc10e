/*
 * Stand-in for dicta_lib, the app's native core (not in this repository). It holds only the
 * natives that the Kotlin code declares and does their work in the plainest way:
 *  - hand-offs (Recibido.entregar, Rust.ipc, the first-activity hooks, alternarPausa) are
 *    recorded one line each in the file named by $DICTA_REGISTRO (standard error without it);
 *  - Rust.handleRequest serves the files of the folder $DICTA_WEB, honouring one byte range;
 *  - CocheNativo reads a notes folder `datos`: `llave` (the key that opens it), `notas.json`
 *    (the list), and `<id>.txt` / `<id>.wav` for each note. A wrong key or a lock gives null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void registrar(JNIEnv *env, const char *nombre, jint n, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    const char *ruta = getenv("DICTA_REGISTRO");
    FILE *f = ruta ? fopen(ruta, "a") : stderr;
    if (f) {
        fputs(nombre, f);
        if (n >= 0) fprintf(f, " %d", (int) n);
        if (a) fprintf(f, " %s", sa);
        if (b) fprintf(f, " %s", sb);
        fputc('\n', f);
        if (f != stderr) fclose(f);
    }
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

JNIEXPORT void JNICALL Java_es_peltetia_dicta_Recibido_entregar(JNIEnv *env, jclass c, jstring uri) {
    registrar(env, "entregar", -1, uri, NULL);
}

JNIEXPORT void JNICALL Java_es_peltetia_dicta_GrabacionServicio_alternarPausa(JNIEnv *env, jclass c) {
    registrar(env, "alternarPausa", -1, NULL, NULL);
}

JNIEXPORT void JNICALL Java_es_peltetia_dicta_Rust_onFirstActivityCreate(JNIEnv *env, jclass c) {
    registrar(env, "onFirstActivityCreate", -1, NULL, NULL);
}

JNIEXPORT void JNICALL Java_es_peltetia_dicta_Rust_onFirstActivityCreateWry(JNIEnv *env, jclass c) {
    registrar(env, "onFirstActivityCreateWry", -1, NULL, NULL);
}

JNIEXPORT void JNICALL Java_es_peltetia_dicta_Rust_ipc(JNIEnv *env, jclass c, jint id, jstring url, jstring mensaje) {
    registrar(env, "ipc", id, url ? url : (*env)->NewStringUTF(env, "null"), mensaje);
}

/* The whole file at `ruta`, or NULL; its length in *n. */
static char *leerFichero(const char *ruta, long *n) {
    FILE *f = fopen(ruta, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *datos = malloc(*n + 1);
    if (*n < 0 || !datos || fread(datos, 1, *n, f) != (size_t) *n) { free(datos); datos = NULL; }
    else datos[*n] = 0;
    fclose(f);
    return datos;
}

static jbyteArray aBytes(JNIEnv *env, const char *datos, long n) {
    jbyteArray b = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, b, 0, (jsize) n, (const jbyte *) datos);
    return b;
}

static const char *tipo(const char *ruta) {
    static const char *tipos[][2] = {
        {".html", "text/html"}, {".js", "text/javascript"}, {".css", "text/css"},
        {".json", "application/json"}, {".txt", "text/plain"}, {".svg", "image/svg+xml"},
        {".png", "image/png"}, {".jpg", "image/jpeg"}, {".wav", "audio/wav"}, {".mp3", "audio/mpeg"},
    };
    const char *punto = strrchr(ruta, '.');
    for (size_t i = 0; punto && i < sizeof tipos / sizeof tipos[0]; i++)
        if (strcmp(punto, tipos[i][0]) == 0) return tipos[i][1];
    return "application/octet-stream";
}

/* WebResourceResponse(mime, "UTF-8", estado, razón, cabeceras, ByteArrayInputStream(cuerpo)). */
static jobject respuesta(JNIEnv *env, const char *mime, int estado, const char *razon,
                         const char *rango, const char *cuerpo, long n) {
    jclass mapa = (*env)->FindClass(env, "java/util/HashMap");
    jobject cabeceras = (*env)->NewObject(env, mapa, (*env)->GetMethodID(env, mapa, "<init>", "()V"));
    jmethodID poner = (*env)->GetMethodID(env, mapa, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    char largo[32];
    snprintf(largo, sizeof largo, "%ld", n);
    (*env)->CallObjectMethod(env, cabeceras, poner, (*env)->NewStringUTF(env, "Accept-Ranges"), (*env)->NewStringUTF(env, "bytes"));
    (*env)->CallObjectMethod(env, cabeceras, poner, (*env)->NewStringUTF(env, "Content-Length"), (*env)->NewStringUTF(env, largo));
    if (rango)
        (*env)->CallObjectMethod(env, cabeceras, poner, (*env)->NewStringUTF(env, "Content-Range"), (*env)->NewStringUTF(env, rango));
    jclass flujo = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
    jobject datos = (*env)->NewObject(env, flujo, (*env)->GetMethodID(env, flujo, "<init>", "([B)V"), aBytes(env, cuerpo, n));
    jclass clase = (*env)->FindClass(env, "android/webkit/WebResourceResponse");
    jmethodID crear = (*env)->GetMethodID(env, clase, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/util/Map;Ljava/io/InputStream;)V");
    return (*env)->NewObject(env, clase, crear, (*env)->NewStringUTF(env, mime), (*env)->NewStringUTF(env, "UTF-8"),
                             estado, (*env)->NewStringUTF(env, razon), cabeceras, datos);
}

JNIEXPORT jobject JNICALL Java_es_peltetia_dicta_Rust_handleRequest(JNIEnv *env, jclass c, jint id, jstring jurl, jstring jrango) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *carpeta = getenv("DICTA_WEB");
    const char *resto = strstr(url, "://");
    const char *ruta = resto ? strchr(resto + 3, '/') : NULL;
    char fichero[4096] = "";
    if (ruta) {
        size_t largo = strcspn(ruta, "?#");
        snprintf(fichero, sizeof fichero, "%s%.*s%s", carpeta ? carpeta : ".", (int) largo, ruta,
                 largo == 1 ? "index.html" : "");
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    long n = 0;
    char *cuerpo = fichero[0] && !strstr(fichero, "..") ? leerFichero(fichero, &n) : NULL;
    if (!cuerpo) return respuesta(env, "text/plain", 404, "Not Found", NULL, "", 0);

    jobject r;
    long desde = -1, hasta = -1;
    const char *rango = jrango ? (*env)->GetStringUTFChars(env, jrango, NULL) : NULL;
    int campos = rango ? sscanf(rango, "bytes=%ld-%ld", &desde, &hasta) : 0;
    if (campos >= 1 && !strchr(rango, ',') && desde >= 0 && desde < n) {
        if (campos < 2 || hasta >= n) hasta = n - 1;
        char cabecera[96];
        snprintf(cabecera, sizeof cabecera, "bytes %ld-%ld/%ld", desde, hasta, n);
        r = respuesta(env, tipo(fichero), 206, "Partial Content", cabecera, cuerpo + desde, hasta - desde + 1);
    } else {
        r = respuesta(env, tipo(fichero), 200, "OK", NULL, cuerpo, n);
    }
    if (rango) (*env)->ReleaseStringUTFChars(env, jrango, rango);
    free(cuerpo);
    return r;
}

JNIEXPORT jstring JNICALL Java_es_peltetia_dicta_CocheNativo_nombres(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "coche.llave\ncoche.bloqueo");
}

/* The folder's file `nombre`, only when the key opens the folder and there is no lock. */
static char *abrir(JNIEnv *env, jstring jdatos, jbyteArray llave, jbyteArray bloqueo, const char *nombre, long *n) {
    if (bloqueo || strchr(nombre, '/')) return NULL;
    const char *datos = (*env)->GetStringUTFChars(env, jdatos, NULL);
    char ruta[4096];
    snprintf(ruta, sizeof ruta, "%s/llave", datos);
    long largo = 0;
    char *buena = leerFichero(ruta, &largo);
    jsize dada = (*env)->GetArrayLength(env, llave);
    jbyte *bytes = (*env)->GetByteArrayElements(env, llave, NULL);
    int abre = buena && largo == dada && memcmp(buena, bytes, largo) == 0;
    (*env)->ReleaseByteArrayElements(env, llave, bytes, JNI_ABORT);
    free(buena);
    snprintf(ruta, sizeof ruta, "%s/%s", datos, nombre);
    (*env)->ReleaseStringUTFChars(env, jdatos, datos);
    return abre ? leerFichero(ruta, n) : NULL;
}

static char *deNota(JNIEnv *env, jstring jdatos, jbyteArray llave, jbyteArray bloqueo, jstring jid, const char *ext, long *n) {
    const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
    char nombre[1024];
    snprintf(nombre, sizeof nombre, "%s%s", id, ext);
    (*env)->ReleaseStringUTFChars(env, jid, id);
    return abrir(env, jdatos, llave, bloqueo, nombre, n);
}

/* The text read, as a Java string (null without it); frees it. */
static jstring aCadena(JNIEnv *env, char *texto) {
    jstring r = texto ? (*env)->NewStringUTF(env, texto) : NULL;
    free(texto);
    return r;
}

JNIEXPORT jstring JNICALL Java_es_peltetia_dicta_CocheNativo_notas(JNIEnv *env, jclass c, jstring datos, jbyteArray llave, jbyteArray bloqueo) {
    long n = 0;
    return aCadena(env, abrir(env, datos, llave, bloqueo, "notas.json", &n));
}

JNIEXPORT jstring JNICALL Java_es_peltetia_dicta_CocheNativo_texto(JNIEnv *env, jclass c, jstring datos, jbyteArray llave, jbyteArray bloqueo, jstring id) {
    long n = 0;
    return aCadena(env, deNota(env, datos, llave, bloqueo, id, ".txt", &n));
}

JNIEXPORT jbyteArray JNICALL Java_es_peltetia_dicta_CocheNativo_audio(JNIEnv *env, jclass c, jstring datos, jbyteArray llave, jbyteArray bloqueo, jstring id) {
    long n = 0;
    char *wav = deNota(env, datos, llave, bloqueo, id, ".wav", &n);
    jbyteArray r = wav ? aBytes(env, wav, n) : NULL;
    free(wav);
    return r;
}
