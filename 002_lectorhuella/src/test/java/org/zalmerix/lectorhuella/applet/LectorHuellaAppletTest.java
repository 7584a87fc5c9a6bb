/*
 * Tests the applet that answers through javascript: URLs. Navegador prints each URL passed to
 * showDocument, and Pagina.valor picks out the callback's quoted argument, stopping at the closing
 * quote. Reference templates are captured in this JVM with LectorHuellaImpl and handed to the
 * child process as Base64 call arguments, while the child reads the finger named by its own
 * -Dhuellero.sensor.
 */
package org.zalmerix.lectorhuella.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zalmerix.lectorhuella.Dedos;
import org.zalmerix.lectorhuella.Pagina;
import org.zalmerix.lectorhuella.impl.LectorHuellaImpl;

public class LectorHuellaAppletTest {

    private static final String CAPTURA = "javascript:terminoCapturarHuella(\"";

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private String verificarHuella(File dedo, String trama) throws Exception {
        // The score arrives as the argument of getResultadoComparacion, not as the call's return
        // value.
        return Pagina.valor(Pagina.abrir(dedo, "verificarHuella(" + trama + ")"), "javascript:getResultadoComparacion(\"");
    }

    @Test
    public void capturarHuellaContestaPlantillaEImagenYGuardaElBmp() throws Exception {
        File dedo = Dedos.dedo(carpeta.newFile("dedo.pgm"), true, 127, Dedos.ALTO);
        File imagen = new File(carpeta.getRoot(), "imagen");
        // The path has no extension; the test expects the BMP to appear at that path plus ".bmp".
        String salida = Pagina.abrir(dedo, "setPathImagenHuella(" + imagen + ")", "capturarHuella()");
        assertNotEquals(LectorHuellaApplet.TRAMA_HUELLA_ERROR, Pagina.valor(salida, CAPTURA));
        assertArrayEquals(Dedos.pixeles(dedo),
                Base64.decodeBase64(Pagina.valor(salida, "javascript:terminoCapturarImagenHuella(\"")));
        // Larger than the 12288 raw pixel bytes (128 × 96), since the BMP file holds more than the
        // pixels.
        assertTrue(new File(carpeta.getRoot(), "imagen.bmp").length() > Dedos.ANCHO * Dedos.ALTO);
    }

    @Test
    public void verificarHuellaContestaElPuntajeDeLaComparacion() throws Exception {
        File otro = Dedos.dedo(carpeta.newFile("otro.pgm"), false, 127, Dedos.ALTO);
        File dedo = Dedos.dedo(carpeta.newFile("dedo.pgm"), true, 127, Dedos.ALTO);
        LectorHuellaImpl lector = new LectorHuellaImpl();
        // The property is switched between files to capture each template here, then cleared
        // before the child processes start.
        System.setProperty("huellero.sensor", otro.getPath());
        String plantillaOtro = Base64.encodeBase64String(lector.capturarImagenyHuella());
        System.setProperty("huellero.sensor", dedo.getPath());
        String plantilla = Base64.encodeBase64String(lector.capturarImagenyHuella());
        System.clearProperty("huellero.sensor");

        // The three outcomes: same finger at least 100, other finger 0, bytes that are not a
        // template -1.
        assertTrue(Integer.parseInt(verificarHuella(dedo, plantilla)) >= 100);
        assertEquals("0", verificarHuella(dedo, plantillaOtro));
        assertEquals("-1", verificarHuella(dedo, Base64.encodeBase64String("no es plantilla".getBytes())));
    }

    @Test
    public void sinLectorCapturarHuellaContestaKO() throws Exception {
        // With no sensor the capture callback receives TRAMA_HUELLA_ERROR instead of a template.
        assertEquals(LectorHuellaApplet.TRAMA_HUELLA_ERROR, Pagina.valor(Pagina.abrir(null, "capturarHuella()"), CAPTURA));
    }
}
