/*
 * Verifies a live finger against a Base64 template supplied by the page; run calls verificarHuella
 * and hands its integer result to the applet's terminoVerificacion. verificarHuella copies the
 * applet's three thresholds into a new LectorHuellaImpl, starts the device and decodes the
 * template once. It then captures frames, storing each frame's size on the applet before drawing
 * it, until one passes both quality checks and yields a template to match. verificarHuellaOriginal
 * runs the same loop but keeps retrying after a low score and returns nothing; run does not call
 * it.
 */
package org.zalmerix.lectorhuella.applet;

import org.apache.commons.codec.binary.Base64;
import org.zalmerix.lectorhuella.impl.LectorHuellaImpl;

public class VerificaHuellaThread extends Thread{
 LectorHuellaImpl lectorHuella = null;
 LectorHuellaApplet appVerificacion = null;
 /**
  * Base64 template to compare against, fixed at construction.
  */
 public String tramaHuella;
 public VerificaHuellaThread(LectorHuellaApplet frm, String trama) {
        appVerificacion = frm;
        tramaHuella = trama;
    }

    @Override
    public void run() {
        System.out.println("\n\t INICIA PROCESO DE VERIFICACION");
        // resultado is the score from the only match attempt, or 0 when the device fails to start.
        // A value of -1 is treated as a bad stored template.
        int resultado =  verificarHuella(tramaHuella);
        appVerificacion.terminoVerificacion(resultado);
    }
    
    /**
     * Loops until match returns -1 or a score at or above the verification threshold. A lower
     * score calls setDeteccionNull(0), and the loop takes another frame.
     */
    private void verificarHuellaOriginal(String huella){
        lectorHuella = new LectorHuellaImpl();
        int resultVerificacion = 0;
        boolean estadoVerificacion = true;
        // Thresholds are copied once, so changes on the applet during a run have no effect on it.
        lectorHuella.setUmbralCalidadImagenCaptura(appVerificacion.umbralCalidadImagenCaptura);
        lectorHuella.setUmbralVerificacionHuella(appVerificacion.umbralVerificacionHuella);
        lectorHuella.setUmbralCalidadImagenDetectada(appVerificacion.getUmbralCalidadImagenDetectada());       
        System.out.println("\n UMBRAL DE COMPARACION--->"+appVerificacion.umbralVerificacionHuella);
        int iniciado = lectorHuella.iniciar();  
        if(iniciado == 0){
        System.out.println("iniciando...");
        System.out.println("Huella a Comparar-->"  + huella );
        // Decoded once before the loop, since every attempt compares against the same bytes.
        byte[] huellaByte = Base64.decodeBase64(huella);
        while (estadoVerificacion) {
            byte[] imagen = lectorHuella.capturarImagen();

            if (imagen != null) {
                System.out.println("Imagen de " + imagen.length);
                appVerificacion.image_Width = lectorHuella.getWidthImagenCapturada();
                appVerificacion.image_Height = lectorHuella.getHeightImagenCapturada();
                
                // Accepts a frame when detection quality lies between 1 and the detection
                // threshold and captured quality is at or below the capture threshold. With the
                // defaults 2 and 1, detected 2 with captured 1 passes, while detected 0 means no
                // finger and fails.
                if ((lectorHuella.obtenerCalidadImagenDetectada() > 0 && lectorHuella.obtenerCalidadImagenDetectada() <= appVerificacion.umbralCalidadImagenDetectada)
                        && (lectorHuella.getUmbralCalidadImagenCaptura() >= lectorHuella.obtenerCalidadImagenCapturada())) {
                    
                    System.out.println("\n\t...IMAGEN DE BUENA CALIDAD");
                    System.out.println("...calidad de imagen " + lectorHuella.obtenerCalidadImagenCapturada());
                    System.out.println("...calidad deteccion" + lectorHuella.obtenerCalidadImagenDetectada());
                    byte[] huellaActual = lectorHuella.capturarHuella();         
                    if (huellaActual != null) {
                        System.out.println("Tamaño de la imagen: " + appVerificacion.image_Width + "x" + appVerificacion.image_Height);
                        System.out.println("...deteccion..." + lectorHuella.obtenerCalidadImagenDetectada());         
                        appVerificacion.mostrarImagenCapturada(imagen, true);
                        resultVerificacion = lectorHuella.match(huellaActual, huellaByte);
                         System.out.println("...comparando...");
                         System.out.println("la comparacion de " + resultVerificacion);
                        // A score of -1 also reaches the threshold test below. With a non-negative
                        // threshold it falls to the else branch, and the loop still ends.
                        if (resultVerificacion  == -1) {
                            System.out.println("\n...TRAMA DE HUELLA PARA COMPARACION INCORRECTA");
                            estadoVerificacion = false;
                        }
                         // With the default threshold of 100, a score of 120 ends the loop and a
                         // score of 80 starts another capture.
                         if (resultVerificacion >= (int) lectorHuella.getUmbralVerificacionHuella()) {
                             System.out.println("\nVERIFICACION CORRECTA");
                             estadoVerificacion = false;
                         }else{
                             lectorHuella.setDeteccionNull(0);
                         }
                        
                    } else {
                        System.out.println("...captura huella nula...");
                    }

                } else {
                    System.out.println("\n\t...IMAGEN DE MALA CALIDAD");
                    System.out.println("...calidad de imagen " + lectorHuella.obtenerCalidadImagenCapturada());
                    System.out.println("...calidad deteccion" + lectorHuella.obtenerCalidadImagenDetectada());
                    // Rejected frames are still drawn, so the user sees what the reader captured.
                    appVerificacion.mostrarImagenCapturada(imagen, true);
                }

            } else {
                System.out.println("\n\n\t\t...IMAGEN NULA");
                // A null frame with estado false blanks the panel once a pixel buffer exists.
                appVerificacion.mostrarImagenCapturada(null, false);
            }
        }
        }else{
            System.out.println("\n ERROR DE INICIAR DISPOSITIVO");
            System.out.println("\n Resultado de Iniciar --->" + iniciado);
        }
    }
      
    /**
     * Runs the same loop as verificarHuellaOriginal, except that the first frame reaching match
     * ends it, whatever the score. A null template from capturarHuella keeps it looping.
     */
    private int verificarHuella(String huella){
        lectorHuella = new LectorHuellaImpl();
        int resultVerificacion = 0;
        boolean estadoVerificacion = true;
        lectorHuella.setUmbralCalidadImagenCaptura(appVerificacion.umbralCalidadImagenCaptura);
        lectorHuella.setUmbralVerificacionHuella(appVerificacion.umbralVerificacionHuella);
        lectorHuella.setUmbralCalidadImagenDetectada(appVerificacion.getUmbralCalidadImagenDetectada());       
        System.out.println("\n UMBRAL DE COMPARACION--->"+appVerificacion.umbralVerificacionHuella);
        int iniciado = lectorHuella.iniciar();  
        // On a failed start the loop is skipped and the initial 0 is returned, which the page
        // receives the same as a score of 0.
        if(iniciado == 0){
        System.out.println("iniciando...");
        System.out.println("Huella a Comparar-->"  + huella );
        byte[] huellaByte = Base64.decodeBase64(huella);
        while (estadoVerificacion) {
            byte[] imagen = lectorHuella.capturarImagen();

            if (imagen != null) {
                System.out.println("Imagen de " + imagen.length);
                appVerificacion.image_Width = lectorHuella.getWidthImagenCapturada();
                appVerificacion.image_Height = lectorHuella.getHeightImagenCapturada();
                
                // Same acceptance rule as in verificarHuellaOriginal: lower quality numbers are
                // better.
                if ((lectorHuella.obtenerCalidadImagenDetectada() > 0 && lectorHuella.obtenerCalidadImagenDetectada() <= appVerificacion.umbralCalidadImagenDetectada)
                        && (lectorHuella.getUmbralCalidadImagenCaptura() >= lectorHuella.obtenerCalidadImagenCapturada())) {
                    
                    System.out.println("\n\t...IMAGEN DE BUENA CALIDAD");
                    System.out.println("...calidad de imagen " + lectorHuella.obtenerCalidadImagenCapturada());
                    System.out.println("...calidad deteccion" + lectorHuella.obtenerCalidadImagenDetectada());
                    byte[] huellaActual = lectorHuella.capturarHuella();         
                    if (huellaActual != null) {
                        System.out.println("Tamaño de la imagen: " + appVerificacion.image_Width + "x" + appVerificacion.image_Height);
                        System.out.println("...deteccion..." + lectorHuella.obtenerCalidadImagenDetectada());         
                        appVerificacion.mostrarImagenCapturada(imagen, true);
                        // The live template is passed first, then the stored one.
                        resultVerificacion = lectorHuella.match(huellaActual, huellaByte);
                         System.out.println("...comparando...");
                         System.out.println("la comparacion de " + resultVerificacion);
                        if (resultVerificacion  == -1) {
                            System.out.println("\n...TRAMA DE HUELLA PARA COMPARACION INCORRECTA");
                            estadoVerificacion = false;
                        }
                         // Both outcomes end the loop. The threshold decides only the log line and
                         // the setDeteccionNull call, and the raw score is returned either way.
                         if (resultVerificacion >= (int) lectorHuella.getUmbralVerificacionHuella()) {
                             System.out.println("\nVERIFICACION CORRECTA");
                             estadoVerificacion = false;
                         }else{
                             estadoVerificacion = false;
                             lectorHuella.setDeteccionNull(0);
                         }
                        
                    } else {
                        // With no template, the loop captures again without a match attempt.
                        System.out.println("...captura huella nula...");
                    }

                } else {
                    System.out.println("\n\t...IMAGEN DE MALA CALIDAD");
                    System.out.println("...calidad de imagen " + lectorHuella.obtenerCalidadImagenCapturada());
                    System.out.println("...calidad deteccion" + lectorHuella.obtenerCalidadImagenDetectada());
                    appVerificacion.mostrarImagenCapturada(imagen, true);
                }

            } else {
                System.out.println("\n\n\t\t...IMAGEN NULA");
                appVerificacion.mostrarImagenCapturada(null, false);
            }
        }
        }else{
            System.out.println("\n ERROR DE INICIAR DISPOSITIVO");
            System.out.println("\n Resultado de Iniciar --->" + iniciado);
        }
        System.out.println("********** saliendo de verificacion");
        return resultVerificacion;
    }
}
