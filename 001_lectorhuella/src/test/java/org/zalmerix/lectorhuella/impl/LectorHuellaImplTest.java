/*
 * Exercises LectorHuellaImpl directly in the test JVM, choosing the sensor image by pointing the
 * huellero.sensor system property at a PGM written by Dedos. Capture, quality, BMP saving and the
 * on-sensor verifications act on whatever file the property names when they are called. Each test
 * sets the property before capturing, and quitarDedo clears it afterwards. Quality queries,
 * capturarHuella and guardarImagen are called after a capturarImagen on the same instance and read
 * back that capture.
 */
package org.zalmerix.lectorhuella.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zalmerix.lectorhuella.Dedos;
import org.zalmerix.lectorhuella.LectorHuella;

public class LectorHuellaImplTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * JUnit 4 builds a new test object per test method, so each test starts with a fresh lector.
     */
    private final LectorHuella lector = new LectorHuellaImpl();

    @After
    public void quitarDedo() {
        // System properties are JVM-wide; leaving one set would hand a sensor to later tests such
        // as sinLectorIniciarFalla.
        System.clearProperty("huellero.sensor");
    }

    private void ponerDedo(boolean circulos, int amplitud, int filas) throws IOException {
        // The file name never changes, so a second ponerDedo within a test overwrites the earlier
        // image in place.
        File dedo = Dedos.dedo(new File(carpeta.getRoot(), "sensor.pgm"), circulos, amplitud, filas);
        System.setProperty("huellero.sensor", dedo.getPath());
    }

    /**
     * Captures the image before the template; capturarHuella is only used here after
     * capturarImagen.
     */
    private byte[] plantilla(boolean circulos) throws IOException {
        ponerDedo(circulos, 127, Dedos.ALTO);
        assertNotNull(lector.capturarImagen());
        return lector.capturarHuella();
    }

    @Test
    public void capturaDaTamanoCalidadesImagenBmpYPlantilla() throws IOException {
        ponerDedo(false, 127, Dedos.ALTO);
        assertEquals(0, lector.iniciar());
        byte[] imagen = lector.capturarImagen();
        assertEquals(Dedos.ANCHO * Dedos.ALTO, imagen.length);
        assertEquals(Dedos.ANCHO, lector.getWidthImagenCapturada());
        assertEquals(Dedos.ALTO, lector.getHeightImagenCapturada());
        assertEquals(1, lector.obtenerCalidadImagenCapturada());
        assertEquals(2, lector.obtenerCalidadImagenDetectada());

        File bmp = new File(carpeta.getRoot(), "huella.bmp");
        assertEquals(0, lector.guardarImagen(bmp.getPath()));
        BufferedImage guardada = ImageIO.read(bmp);
        assertEquals(Dedos.ANCHO, guardada.getWidth());
        assertEquals(Dedos.ALTO, guardada.getHeight());
        // Rows 0, 2 and 95 hold 128, 255 and 38 (128 + 127·sin(7π/4)), so a BMP written upside
        // down or with shifted rows fails the check.
        for (int y : new int[] {0, 2, Dedos.ALTO - 1}) {
            assertEquals(imagen[y * Dedos.ANCHO + 5] & 0xFF, guardada.getRaster().getSample(5, y, 0));
        }
        assertNotNull(lector.capturarHuella());
        // A path inside a missing directory must give a nonzero code rather than an exception.
        assertNotEquals(0, lector.guardarImagen(new File(carpeta.getRoot(), "no/existe.bmp").getPath()));
    }

    @Test
    public void mismoDedoCoincideOtroNoYUnaTramaAjenaEsError() throws IOException {
        byte[] horizontal = plantilla(false);
        // After this call the sensor holds the circles finger, so the next capture takes that
        // finger again.
        byte[] circulos = plantilla(true);
        byte[] otraVez = lector.capturarImagenyHuella();
        assertTrue(lector.match(circulos, otraVez) >= 100);
        assertTrue(lector.verificar(circulos, otraVez) >= 100);
        assertEquals(0, lector.match(horizontal, circulos));
        // Input that is not a template gives -1, kept apart from 0 for a finger that doesn't
        // match.
        assertEquals(-1, lector.match(circulos, "no es plantilla".getBytes()));
        byte[] ajena = circulos.clone();
        // Changing only the first byte is enough for verificar to reject the copy with -1.
        ajena[0] = 'X';
        assertEquals(-1, lector.verificar(ajena, circulos));
    }

    @Test
    public void verificacionesEnElSensorCapturanYComparan() throws IOException {
        byte[] horizontal = plantilla(false);
        byte[] circulos = plantilla(true);
        // verificarPasajero captures from the sensor, which now holds the circles finger, and
        // compares it with the template given.
        assertTrue(lector.verificarPasajero(circulos) >= 100);
        assertEquals(0, lector.verificaLumiVerify(horizontal));
        assertEquals(-1, lector.verificarPasajero(new byte[10]));

        // Two templates of equal length back to back; the expected score equals verifying the
        // second half alone, while one template gives 0 and one extra byte gives -1.
        byte[] ambas = new byte[horizontal.length * 2];
        System.arraycopy(horizontal, 0, ambas, 0, horizontal.length);
        System.arraycopy(circulos, 0, ambas, horizontal.length, circulos.length);
        assertEquals(lector.verificaLumiVerify(circulos), lector.matchCE(ambas));
        assertEquals(0, lector.matchCE(horizontal));
        assertEquals(-1, lector.matchCE(new byte[horizontal.length + 1]));

        System.clearProperty("huellero.sensor");
        // With no sensor the answer is 0, not the -1 given for a bad template.
        assertEquals(0, lector.verificarPasajero(circulos));
    }

    @Test
    public void calidadesSiguenContrasteYCoberturaDelDedo() throws IOException {
        // Amplitude 12 keeps pixels between 116 and 140; captured quality moves from 1 to 5 while
        // detected quality stays 2.
        ponerDedo(false, 12, Dedos.ALTO);
        assertNotNull(lector.capturarImagen());
        assertEquals(5, lector.obtenerCalidadImagenCapturada());
        assertEquals(2, lector.obtenerCalidadImagenDetectada());

        // Ridges cover only the top 48 rows and the rest is white (255).
        ponerDedo(true, 127, Dedos.ALTO / 2);
        lector.capturarImagen();
        assertEquals(5, lector.obtenerCalidadImagenDetectada());
        // The detected quality reads 0 here without any new capture.
        lector.setDeteccionNull(0);
        assertEquals(0, lector.obtenerCalidadImagenDetectada());

        // With zero ridge rows every pixel is 255; capture still returns an image.
        ponerDedo(true, 127, 0);
        assertNotNull(lector.capturarImagen());
        assertEquals(0, lector.obtenerCalidadImagenDetectada());

        // The property stays set but names no file: captures give null, yet iniciar still returns
        // 0, unlike the cleared property in sinLectorIniciarFalla.
        new File(System.getProperty("huellero.sensor")).delete();
        assertNull(lector.capturarImagen());
        assertNull(lector.capturarHuella());
        assertEquals(0, lector.obtenerCalidadImagenDetectada());
        assertEquals(0, lector.iniciar());
    }

    @Test
    public void sinLectorIniciarFalla() {
        // Cleared here as well so the result doesn't rest on what ran earlier in this JVM.
        System.clearProperty("huellero.sensor");
        assertNotEquals(0, lector.iniciar());
    }
}
