/*
 * Tests the applet end to end by running it in a separate JVM through Pagina.abrir, with the
 * finger file named by huellero.sensor, and reading each printed result back with Pagina.valor.
 * The template printed by the capture run becomes the argument of later verification runs, so it
 * crosses processes only as Base64 text.
 */
package org.zalmerix.lectorhuella.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zalmerix.lectorhuella.Dedos;
import org.zalmerix.lectorhuella.Pagina;

public class LectorHuellaAppletTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void procesoCapturaDaPlantillaEImagenQueVerificanElMismoDedoYNoOtro() throws Exception {
        File dedo = Dedos.dedo(carpeta.newFile("dedo.pgm"), true, 127, Dedos.ALTO);
        String captura = Pagina.abrir(dedo, "procesoCaptura()", "getTramaImagen()");
        String plantilla = Pagina.valor(captura, "procesoCaptura() = ");
        // Navegador prints a returned byte[] as Base64, so decoding must give exactly the raw
        // pixels at the end of the PGM.
        assertArrayEquals(Dedos.pixeles(dedo), Base64.decodeBase64(Pagina.valor(captura, "getTramaImagen() = ")));

        String llamada = "procesoVerificacion(" + plantilla + ")";
        assertTrue(Integer.parseInt(Pagina.valor(Pagina.abrir(dedo, llamada), llamada + " = ")) > 0);
        File otro = Dedos.dedo(carpeta.newFile("otro.pgm"), false, 127, Dedos.ALTO);
        // The horizontal-ridge finger stands for a different finger and must score exactly 0, not
        // just less.
        assertEquals("0", Pagina.valor(Pagina.abrir(otro, llamada), llamada + " = "));
    }

    @Test
    public void sinLectorProcesoCapturaDevuelveNull() throws Exception {
        // With no sensor property the call returns null, which Navegador's string concatenation
        // prints as "null".
        assertEquals("null", Pagina.valor(Pagina.abrir(null, "procesoCaptura()"), "procesoCaptura() = "));
    }
}
