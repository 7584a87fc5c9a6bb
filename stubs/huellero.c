/*
 * STAND-IN del lector de huellas y de su driver (libLectorHuellasItsa.so y libLectorHuellasItsaHilos.so,
 * ambas de este mismo fuente): no es el dispositivo real ni su driver, que aqui no se tienen.
 * El dedo sobre el sensor es un PGM (P5) de 8 bits nombrado por la propiedad del sistema
 * huellero.sensor; se lee de nuevo en cada captura y, si falta el archivo, no hay dedo.
 * La plantilla es el campo de orientacion de las crestas en una rejilla de CELDAS x CELDAS.
 */
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CELDAS 16
#define LARGO_PLANTILLA (4 + 2 * CELDAS * CELDAS)
#define FUNCION(tipo, nombre) JNIEXPORT tipo JNICALL Java_org_zalmerix_lectorhuella_JNI_NativeFunction_##nombre

static const char MAGIA[4] = {'L', 'H', 'S', '1'};

static unsigned char *imagen = NULL;
static int ancho = 0, alto = 0;
static int umbralCalidad = 0;
static int calidadDetectada = 0;

static char *rutaSensor(JNIEnv *env) {
    jclass sistema = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, sistema, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring valor = (jstring) (*env)->CallStaticObjectMethod(env, sistema, getProperty,
            (*env)->NewStringUTF(env, "huellero.sensor"));
    if (valor == NULL) {
        return NULL;
    }
    const char *texto = (*env)->GetStringUTFChars(env, valor, NULL);
    char *ruta = strdup(texto);
    (*env)->ReleaseStringUTFChars(env, valor, texto);
    return ruta;
}

static int leerNumero(FILE *f) {
    int c = fgetc(f), n = 0;
    while (c == '#' || isspace(c)) {
        if (c == '#') {
            while (c != '\n' && c != EOF) {
                c = fgetc(f);
            }
        }
        c = fgetc(f);
    }
    if (!isdigit(c)) {
        return -1;
    }
    while (isdigit(c)) {
        n = n * 10 + c - '0';
        c = fgetc(f);
    }
    return n;
}

/* limites de la celda (i, j) de la rejilla sobre la imagen */
static void celda(int i, int j, int *x0, int *x1, int *y0, int *y1) {
    *x0 = i * ancho / CELDAS;
    *x1 = (i + 1) * ancho / CELDAS;
    *y0 = j * alto / CELDAS;
    *y1 = (j + 1) * alto / CELDAS;
}

/* varianza de los grises en el rectangulo [x0, x1) x [y0, y1); 0 si esta vacio */
static double varianza(int x0, int x1, int y0, int y1) {
    double suma = 0, suma2 = 0, n = (double) (x1 - x0) * (y1 - y0);
    for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) {
            suma += imagen[y * ancho + x];
            suma2 += imagen[y * ancho + x] * imagen[y * ancho + x];
        }
    }
    return n > 0 ? suma2 / n - (suma / n) * (suma / n) : 0;
}

/* 0 sin dedo; 2, 5 u 8 segun cuanto de la imagen cubre el dedo (celdas con textura) */
static int deteccion(void) {
    int con_textura = 0, total = CELDAS * CELDAS;
    for (int j = 0; j < CELDAS; j++) {
        for (int i = 0; i < CELDAS; i++) {
            int x0, x1, y0, y1;
            celda(i, j, &x0, &x1, &y0, &y1);
            if (varianza(x0, x1, y0, y1) >= 16) {
                con_textura++;
            }
        }
    }
    if (con_textura == 0) return 0;
    if (con_textura * 4 >= total * 3) return 2;
    return con_textura * 5 >= total * 2 ? 5 : 8;
}

/* lee el dedo del sensor tras esperar un cuadro; 0 si no hay dedo */
static int capturar(JNIEnv *env) {
    usleep(100000);
    free(imagen);
    imagen = NULL;
    ancho = alto = calidadDetectada = 0;
    char *ruta = rutaSensor(env);
    FILE *f = ruta != NULL ? fopen(ruta, "rb") : NULL;
    free(ruta);
    if (f == NULL) {
        return 0;
    }
    int w = -1, h = -1, maximo = -1;
    if (fgetc(f) == 'P' && fgetc(f) == '5') {
        w = leerNumero(f);
        h = leerNumero(f);
        maximo = leerNumero(f);
    }
    if (w > 0 && h > 0 && maximo > 0 && maximo < 256) {
        imagen = malloc((size_t) w * h);
        if (fread(imagen, 1, (size_t) w * h, f) == (size_t) w * h) {
            ancho = w;
            alto = h;
            calidadDetectada = deteccion();
        } else {
            free(imagen);
            imagen = NULL;
        }
    }
    fclose(f);
    return imagen != NULL;
}

/* campo de orientacion de la ultima imagen: por celda (cos 2t, sin 2t) por la coherencia */
static jbyteArray plantilla(JNIEnv *env) {
    if (imagen == NULL) {
        return NULL;
    }
    jbyte datos[LARGO_PLANTILLA];
    memcpy(datos, MAGIA, 4);
    for (int j = 0; j < CELDAS; j++) {
        for (int i = 0; i < CELDAS; i++) {
            int x0, x1, y0, y1;
            double gxx = 0, gyy = 0, gxy = 0;
            celda(i, j, &x0, &x1, &y0, &y1);
            for (int y = y0 > 0 ? y0 : 1; y < y1 && y < alto - 1; y++) {
                for (int x = x0 > 0 ? x0 : 1; x < x1 && x < ancho - 1; x++) {
                    double gx = imagen[y * ancho + x + 1] - imagen[y * ancho + x - 1];
                    double gy = imagen[(y + 1) * ancho + x] - imagen[(y - 1) * ancho + x];
                    gxx += gx * gx;
                    gyy += gy * gy;
                    gxy += gx * gy;
                }
            }
            double energia = gxx + gyy;
            int k = 4 + 2 * (j * CELDAS + i);
            datos[k] = (jbyte) (energia > 0 ? lround(127 * (gxx - gyy) / energia) : 0);
            datos[k + 1] = (jbyte) (energia > 0 ? lround(127 * 2 * gxy / energia) : 0);
        }
    }
    jbyteArray resultado = (*env)->NewByteArray(env, LARGO_PLANTILLA);
    (*env)->SetByteArrayRegion(env, resultado, 0, LARGO_PLANTILLA, datos);
    return resultado;
}

/* -1 si alguna no es plantilla de este lector, 0 si no es el mismo dedo, si lo es 100 a 200 */
static int puntaje(const jbyte *a, const jbyte *b) {
    if (memcmp(a, MAGIA, 4) != 0 || memcmp(b, MAGIA, 4) != 0) {
        return -1;
    }
    double ab = 0, aa = 0, bb = 0;
    for (int k = 4; k < LARGO_PLANTILLA; k++) {
        ab += a[k] * b[k];
        aa += a[k] * a[k];
        bb += b[k] * b[k];
    }
    int valor = aa > 0 && bb > 0 ? (int) lround(200 * ab / sqrt(aa * bb)) : 0;
    return valor >= 100 ? valor : 0;
}

/* compara la plantilla a con una o (si varias) mas plantillas seguidas en b; da el mejor puntaje */
static int comparar(JNIEnv *env, jbyteArray a, jbyteArray b, int varias) {
    if (a == NULL || b == NULL) {
        return -1;
    }
    jsize largoB = (*env)->GetArrayLength(env, b);
    if ((*env)->GetArrayLength(env, a) != LARGO_PLANTILLA || largoB == 0 || largoB % LARGO_PLANTILLA != 0
            || (!varias && largoB != LARGO_PLANTILLA)) {
        return -1;
    }
    jbyte *pa = (*env)->GetByteArrayElements(env, a, NULL);
    jbyte *pb = (*env)->GetByteArrayElements(env, b, NULL);
    int mejor = 0;
    for (jsize k = 0; k < largoB && mejor >= 0; k += LARGO_PLANTILLA) {
        int valor = puntaje(pa, pb + k);
        mejor = valor < 0 || valor > mejor ? valor : mejor;
    }
    (*env)->ReleaseByteArrayElements(env, a, pa, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, b, pb, JNI_ABORT);
    return mejor;
}

/* captura el dedo del sensor y lo compara con las plantillas dadas */
static int verificarSensor(JNIEnv *env, jbyteArray plantillas, int varias) {
    capturar(env);
    jbyteArray actual = plantilla(env);
    if (actual == NULL) {
        /* sin dedo: una plantilla vacia, que no es el mismo dedo que ninguna */
        actual = (*env)->NewByteArray(env, LARGO_PLANTILLA);
        (*env)->SetByteArrayRegion(env, actual, 0, 4, (const jbyte *) MAGIA);
    }
    return comparar(env, actual, plantillas, varias);
}

static void escribir(unsigned char *p, unsigned int valor, int bytes) {
    for (int k = 0; k < bytes; k++) {
        p[k] = (unsigned char) (valor >> (8 * k));
    }
}

FUNCION(jint, iniciar)(JNIEnv *env, jobject self) {
    char *ruta = rutaSensor(env);
    int conectado = ruta != NULL;
    free(ruta);
    return conectado ? 0 : -1;
}

FUNCION(void, setUmbralCalidadImagenCaptura)(JNIEnv *env, jobject self, jint umbral) {
    umbralCalidad = umbral;
}

FUNCION(jint, getUmbralCalidadImagenCaptura)(JNIEnv *env, jobject self) {
    return umbralCalidad;
}

FUNCION(jbyteArray, capturarImagen)(JNIEnv *env, jobject self) {
    if (!capturar(env)) {
        return NULL;
    }
    jbyteArray resultado = (*env)->NewByteArray(env, ancho * alto);
    (*env)->SetByteArrayRegion(env, resultado, 0, ancho * alto, (jbyte *) imagen);
    return resultado;
}

/* 1 (muy bueno) a 5 (muy malo) segun el contraste (desviacion de los grises) */
FUNCION(jint, obtenerCalidadImagenCapturada)(JNIEnv *env, jobject self) {
    if (imagen == NULL) {
        return 5;
    }
    double desviacion = sqrt(varianza(0, ancho, 0, alto));
    return desviacion >= 60 ? 1 : desviacion >= 45 ? 2 : desviacion >= 30 ? 3 : desviacion >= 15 ? 4 : 5;
}

FUNCION(jint, getWidthImagenCapturada)(JNIEnv *env, jobject self) {
    return ancho;
}

FUNCION(jint, getHeightImagenCapturada)(JNIEnv *env, jobject self) {
    return alto;
}

/* la ultima imagen como BMP de 8 bits en grises: 0 si se escribio */
FUNCION(jint, guardarImagen)(JNIEnv *env, jobject self, jstring path) {
    if (imagen == NULL || path == NULL) {
        return -1;
    }
    const char *ruta = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(ruta, "wb");
    (*env)->ReleaseStringUTFChars(env, path, ruta);
    if (f == NULL) {
        return -1;
    }
    unsigned int fila = (ancho + 3) & ~3u, inicio = 14 + 40 + 256 * 4;
    unsigned char cabecera[54] = {'B', 'M'}, paleta[256 * 4], relleno[3] = {0};
    escribir(cabecera + 2, inicio + fila * alto, 4);
    escribir(cabecera + 10, inicio, 4);
    escribir(cabecera + 14, 40, 4);
    escribir(cabecera + 18, ancho, 4);
    escribir(cabecera + 22, alto, 4);
    escribir(cabecera + 26, 1, 2);
    escribir(cabecera + 28, 8, 2);
    escribir(cabecera + 34, fila * alto, 4);
    escribir(cabecera + 46, 256, 4);
    for (int k = 0; k < 256; k++) {
        paleta[4 * k] = paleta[4 * k + 1] = paleta[4 * k + 2] = (unsigned char) k;
        paleta[4 * k + 3] = 0;
    }
    fwrite(cabecera, 1, sizeof cabecera, f);
    fwrite(paleta, 1, sizeof paleta, f);
    for (int y = alto - 1; y >= 0; y--) {
        fwrite(imagen + (size_t) y * ancho, 1, ancho, f);
        fwrite(relleno, 1, fila - ancho, f);
    }
    int error = ferror(f);
    return fclose(f) == 0 && !error ? 0 : -1;
}

FUNCION(jbyteArray, capturarHuella)(JNIEnv *env, jobject self) {
    return plantilla(env);
}

FUNCION(jint, verificar)(JNIEnv *env, jobject self, jbyteArray a, jbyteArray b) {
    return comparar(env, a, b, 0);
}

FUNCION(void, salir)(JNIEnv *env, jobject self) {
    free(imagen);
    imagen = NULL;
    ancho = alto = calidadDetectada = 0;
}

FUNCION(jint, obtenerCalidadImagenDetectada)(JNIEnv *env, jobject self) {
    return calidadDetectada;
}

FUNCION(void, setDeteccionNull)(JNIEnv *env, jobject self, jint valor) {
    calidadDetectada = valor;
}

FUNCION(jint, verificarPasajero)(JNIEnv *env, jobject self, jbyteArray trama) {
    return verificarSensor(env, trama, 0);
}

FUNCION(jint, verificaLumiVerify)(JNIEnv *env, jobject self, jbyteArray trama) {
    return verificarSensor(env, trama, 0);
}

FUNCION(jbyteArray, capturarImagenyHuella)(JNIEnv *env, jobject self) {
    capturar(env);
    return plantilla(env);
}

FUNCION(jint, match)(JNIEnv *env, jobject self, jbyteArray a, jbyteArray b) {
    return comparar(env, a, b, 0);
}

FUNCION(jint, matchCE)(JNIEnv *env, jobject self, jbyteArray plantillas) {
    return verificarSensor(env, plantillas, 1);
}
