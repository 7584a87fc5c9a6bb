/*
 * STAND-IN del navegador con su Java Plug-in y de la pagina que embebe el applet: no es un navegador.
 * Hace solo la parte del anfitrion: registra el protocolo javascript:, carga por nombre
 * org.zalmerix.lectorhuella.applet.LectorHuellaApplet (el <applet code=...> de la pagina), le da un
 * AppletStub cuyo AppletContext.showDocument imprime en una linea cada llamada javascript: que recibe,
 * lo pone en una ventana de 400x400 y llama init() y start(). Luego hace, en orden y por reflexion como
 * LiveConnect, las llamadas de la pagina dadas en la linea de comandos, p. ej.
 * 'setPathImagenHuella(/tmp/huella/imagen)' 'capturarHuella()', e imprime lo que devuelve cada una
 * (un byte[] en Base64). Termina cuando esas llamadas y los hilos que iniciaron han terminado.
 */
package navegador;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Base64;

import javax.swing.JFrame;

public class Navegador {

    public static void main(String[] llamadas) throws Exception {
        URL.setURLStreamHandlerFactory(protocolo -> "javascript".equals(protocolo) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("javascript: lo ejecuta la pagina");
            }
        } : null);
        Applet applet = (Applet) Class.forName("org.zalmerix.lectorhuella.applet.LectorHuellaApplet")
                .getDeclaredConstructor().newInstance();
        AppletContext pagina = (AppletContext) Proxy.newProxyInstance(Navegador.class.getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, metodo, argumentos) -> {
                    // Only prints the URL, one line per call; a browser would run the script.
                    if (metodo.getName().equals("showDocument")) {
                        System.out.println(argumentos[0]);
                    }
                    return null;
                });
        // Every other AppletStub method gives null, so getCodeBase and getDocumentBase give null,
        // unlike the plug-in, and isActive throws NullPointerException instead of returning true.
        applet.setStub((AppletStub) Proxy.newProxyInstance(Navegador.class.getClassLoader(),
                new Class<?>[] {AppletStub.class}, (proxy, metodo, argumentos) ->
                        metodo.getName().equals("getAppletContext") ? pagina : null));
        JFrame ventana = new JFrame("LectorHuellaApplet");
        ventana.add(applet);
        ventana.setSize(400, 400);
        ventana.setVisible(true);
        applet.init();
        applet.start();

        ThreadGroup hilosPagina = new ThreadGroup("pagina");
        new Thread(hilosPagina, () -> llamar(applet, llamadas)).start();
        Thread[] hilos = new Thread[64];
        Thread pendiente;
        do {
            pendiente = null;
            for (int k = hilosPagina.enumerate(hilos) - 1; k >= 0; k--) {
                pendiente = hilos[k].isDaemon() ? pendiente : hilos[k];
            }
            if (pendiente != null) {
                pendiente.join();
            }
        } while (pendiente != null);
        ventana.dispose();
        System.exit(0);
    }

    private static void llamar(Applet applet, String[] llamadas) {
        try {
            for (String llamada : llamadas) {
                String nombre = llamada.substring(0, llamada.indexOf('('));
                String dentro = llamada.substring(llamada.indexOf('(') + 1, llamada.lastIndexOf(')'));
                String[] textos = dentro.isEmpty() ? new String[0] : dentro.split(",", -1);
                Method metodo = null;
                for (Method candidato : applet.getClass().getMethods()) {
                    if (candidato.getName().equals(nombre) && candidato.getParameterCount() == textos.length) {
                        metodo = candidato;
                    }
                }
                if (metodo == null) {
                    throw new NoSuchMethodException(llamada);
                }
                Object[] valores = new Object[textos.length];
                for (int k = 0; k < textos.length; k++) {
                    Class<?> tipo = metodo.getParameterTypes()[k];
                    valores[k] = tipo == int.class ? Integer.valueOf(textos[k])
                            : tipo == long.class ? Long.valueOf(textos[k])
                            : tipo == byte[].class ? Base64.getDecoder().decode(textos[k]) : textos[k];
                }
                Object resultado = metodo.invoke(applet, valores);
                if (metodo.getReturnType() != void.class) {
                    System.out.println(llamada + " = " + (resultado instanceof byte[]
                            ? Base64.getEncoder().encodeToString((byte[]) resultado) : resultado));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
