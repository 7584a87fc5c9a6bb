package org.zalmerix.lectorhuella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** La pagina de prueba: abre el applet de esta parte en el navegador stand-in y hace sus llamadas. */
public class Pagina {

    /** Lo que imprime el navegador; el dedo es null cuando no hay lector. Espera un minuto a lo mas. */
    public static String abrir(File dedo, String... llamadas) throws Exception {
        // A fresh JVM per page, with this classpath and native path: Navegador ends with
        // System.exit and sets the URL handler factory, which a JVM accepts only once.
        List<String> comando = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path")));
        if (dedo != null) {
            comando.add("-Dhuellero.sensor=" + dedo.getPath());
        }
        comando.add("navegador.Navegador");
        comando.addAll(Arrays.asList(llamadas));
        File salida = File.createTempFile("pagina", ".txt");
        // Output goes to a file with stderr, so failures show stack traces.
        Process navegador = new ProcessBuilder(comando).redirectErrorStream(true).redirectOutput(salida).start();
        boolean termino = navegador.waitFor(60, TimeUnit.SECONDS);
        navegador.destroyForcibly();
        String texto = new String(Files.readAllBytes(salida.toPath()), StandardCharsets.UTF_8);
        salida.delete();
        // Checked before exitValue, which throws while the process is still alive.
        assertTrue("el applet no termino:\n" + texto, termino);
        assertEquals(texto, 0, navegador.exitValue());
        return texto;
    }

    /** Lo que sigue al prefijo en su linea, hasta una comilla o el fin de la linea. */
    public static String valor(String salida, String prefijo) {
        // Multiline ^ anchors at a line start; the quote stop turns javascript:f("v") into v.
        Matcher linea = Pattern.compile("(?m)^" + Pattern.quote(prefijo) + "([^\"\\n]*)").matcher(salida);
        assertTrue("falta " + prefijo + " en:\n" + salida, linea.find());
        return linea.group(1);
    }
}
