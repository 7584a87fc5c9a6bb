/*
 * Runs one fingerprint capture off the applet's thread. It configures a new LectorHuellaImpl with
 * the applet's two quality thresholds, starts the device, and loops grabbing images until one
 * passes both quality checks, then extracts the template. Each frame's size is written into the
 * applet's image_Width and image_Height before the frame is drawn, because the applet sizes its
 * pixel buffer from them. The template and the image are Base64-encoded and reported back to the
 * applet by two callbacks, template first.
 */
package org.zalmerix.lectorhuella.applet;

import org.apache.commons.codec.binary.Base64;
import org.zalmerix.lectorhuella.impl.LectorHuellaImpl;

public class CapturaImagenThread extends Thread{
    LectorHuellaImpl lectorHuella = null;
    LectorHuellaApplet frm = null;
    /**
     * Base64 text of the image that passed the checks. It is set only after a template is
     * obtained, so it stays null when capture fails.
     */
    public String imagenHuellaTrama = null;
    
    public CapturaImagenThread(LectorHuellaApplet frm) {
        this.frm = frm; 
    }
    
    
    @Override
    public void run() {
       String tramaHuellaB64 = capturarHuella();
       frm.terminoCapturarHuella(tramaHuellaB64);
       // This is read only after capturarHuella has returned, so the image callback always follows
       // the template callback.
       String tramaImagenHuella = getImagenHuellaTrama();
       frm.terminoCapturarImagenHuella(tramaImagenHuella);
    }
    
    private String capturarHuella(){
        lectorHuella = new LectorHuellaImpl();
        System.out.println("Capturando huella...");
        String tramaHuellaB64 = "";
        String imagenHuellaB64 = "";
        byte[] tramaHuellaByte = null;
        byte[] imagenByte = null;
        boolean estadoObtenerImagen = true;
        lectorHuella.setUmbralCalidadImagenCaptura(frm.getUmbralCalidadImagenCaptura());
        lectorHuella.setUmbralCalidadImagenDetectada(frm.getUmbralCalidadImagenDetectada());
        int iniciado =lectorHuella.iniciar();
        // Any iniciar result other than 0 skips the loop and returns KO.
        if(iniciado == 0 ){
        // The loop ends only when an image passes both quality checks. Frames that fail are drawn
        // and another capture is taken.
        while (estadoObtenerImagen) {                        
            imagenByte = lectorHuella.capturarImagen();
            frm.image_Width = lectorHuella.getWidthImagenCapturada();
            frm.image_Height  = lectorHuella.getHeightImagenCapturada();
             System.out.println("*********calidad de deteccion "+lectorHuella.obtenerCalidadImagenDetectada());
            // A detected quality of 0 or below is treated as no finger, and the frame is passed to
            // the applet with estado false.
            if (lectorHuella.obtenerCalidadImagenDetectada()>0) {
                System.out.println("\n Tamaño de la imagen: "+frm.image_Width+"x"+frm.image_Height);
                System.out.println("\n...calidad de deteccion..." + lectorHuella.obtenerCalidadImagenDetectada());
                System.out.println("\n..calidad de imagen..."+lectorHuella.obtenerCalidadImagenCapturada());
                frm.mostrarImagenCapturada(imagenByte, true);
                // Lower numbers mean better quality. The capture passes when its quality is at or
                // below the capture threshold and detection is at or below the detection
                // threshold. With the default thresholds 1 and 2, captured 1 with detected 2
                // passes, but captured 2 fails.
                if(lectorHuella.getUmbralCalidadImagenCaptura() >= lectorHuella.obtenerCalidadImagenCapturada()
                    && lectorHuella.obtenerCalidadImagenDetectada() <= frm.umbralCalidadImagenDetectada){
                    //guarda huella
                    lectorHuella.guardarImagen(frm.pathImagenHuella);
                    System.out.println("\n CALIDAD IMAGEN CAPTURADA CORRECTA-->" + lectorHuella.obtenerCalidadImagenCapturada());
                    System.out.println("\n CALIDAD DETECTADA CORRECTA --->" + lectorHuella.obtenerCalidadImagenDetectada());
                    //obtiene trama de huella
                    estadoObtenerImagen = false;
                    lectorHuella.setDeteccionNull(0);
                    tramaHuellaByte =lectorHuella.capturarHuella();
                    // A null template yields KO and leaves imagenHuellaTrama null, so the second
                    // callback receives null.
                    if(tramaHuellaByte == null ){
                        tramaHuellaB64 = frm.TRAMA_HUELLA_ERROR;
                    }else{
                        tramaHuellaB64 =Base64.encodeBase64String(tramaHuellaByte);
                        imagenHuellaB64 = Base64.encodeBase64String(imagenByte);
                        this.setImagenHuellaTrama(imagenHuellaB64);
                    }
                  
                }else{
                    lectorHuella.setDeteccionNull(0);
                    System.out.println("...NO PASO FILTRO DE CALIDAD");
                }
                
            }else{
                 frm.mostrarImagenCapturada(imagenByte, false);
                 System.out.println("...NO DETECTA ");
            }    
        }
        }else{
            System.out.println("\n ERROR DE INICIAR DISPOSITIVO");
            System.out.println("\n Resultado de Iniciar --->" + iniciado);
            tramaHuellaB64 = frm.TRAMA_HUELLA_ERROR;
        }
        System.out.println("\n trama huella --->"+ tramaHuellaB64);
        // The reader instance is dropped, so each capture builds and starts a fresh one.
        imagenByte = null;
        tramaHuellaByte = null;
        imagenHuellaB64 = ""; 
        lectorHuella = null;
        return tramaHuellaB64;
    }

    public String getImagenHuellaTrama() {
        return imagenHuellaTrama;
    }

    public void setImagenHuellaTrama(String imagenHuellaTrama) {
        this.imagenHuellaTrama = imagenHuellaTrama;
    }
}
