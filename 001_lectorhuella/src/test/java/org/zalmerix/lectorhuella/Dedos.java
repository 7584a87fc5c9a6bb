package org.zalmerix.lectorhuella;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Escribe dedos de prueba: PGM (P5) de 8 bits con crestas cada 8 pixeles, para el sensor del stand-in. */
public class Dedos {

    public static final int ANCHO = 128;
    public static final int ALTO = 96;

    /** Crestas horizontales o en circulos, de la amplitud dada, sobre las primeras filas; el resto blanco. */
    public static File dedo(File archivo, boolean circulos, int amplitud, int filas) throws IOException {
        byte[] pixeles = new byte[ANCHO * ALTO];
        for (int y = 0; y < ALTO; y++) {
            for (int x = 0; x < ANCHO; x++) {
                // Circles centre on (64, 48); horizontal ridges use the row, so both repeat every
                // 8 pixels.
                double d = circulos ? Math.hypot(x - ANCHO / 2, y - ALTO / 2) : y;
                // Amplitude 127 spans 1 to 255, e.g. 128 at row 0 and 255 at row 2; above 127 the
                // value passes 255 and wraps.
                pixeles[y * ANCHO + x] = (byte) (y < filas ? 128 + amplitud * Math.sin(2 * Math.PI * d / 8) : 255);
            }
        }
        try (OutputStream salida = new FileOutputStream(archivo)) {
            salida.write(("P5\n# dedo de prueba\n" + ANCHO + " " + ALTO + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            salida.write(pixeles);
        }
        return archivo;
    }

    /** Los pixeles del dedo, fila por fila: el final del PGM. */
    public static byte[] pixeles(File dedo) throws IOException {
        byte[] pgm = Files.readAllBytes(dedo.toPath());
        // Skips the header by taking the last 128 × 96 bytes.
        return Arrays.copyOfRange(pgm, pgm.length - ANCHO * ALTO, pgm.length);
    }
}
