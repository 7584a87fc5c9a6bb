/*
 * A Swing applet that draws captured fingerprint images in a panel and drives one shared reader,
 * lector, which init creates. procesoCaptura and procesoVerificacion each start the device, then
 * loop over captures until an image passes the captured-quality and detected-quality thresholds.
 * They then either return a Base64 template or match the capture against a supplied Base64
 * template. The capture and verification threads use the applet as shared state: they write
 * image_Width and image_Height, read the public thresholds and paths, and call
 * mostrarImagenCapturada. init must run before any method that uses lector.
 */
package org.zalmerix.lectorhuella.applet;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JApplet;
import javax.swing.JPanel;

import org.apache.commons.codec.binary.Base64;
import org.zalmerix.lectorhuella.impl.LectorHuellaImpl;

public class LectorHuellaApplet  extends JApplet{
    
    //ELEMENTOS_GRAFICOS--------------
    JPanel pnlImagen = null;
    /**
     * Last rendered fingerprint; the panel's paint stretches it to fill the panel.
     */
    Image image = null;
    /**
     * ARGB pixel buffer from the most recent conversion, kept so a later empty display can be
     * built from it.
     */
    int fPixels[]= null;
    /**
     * Stays -1 until a capture reports a size; mostrarImagenCapturada draws nothing while either
     * value is 0 or less.
     */
    public int image_Width = -1;
    public int image_Height = -1;
    //------------------------------
        
    //CALIIDAD DE IMAGEN
    public static final int CALIDAD_IMAGEN_MUY_BUENO = 1;
    /**
     * Captured-quality scale where lower is better. The accept tests pass at or below the
     * threshold, so the default threshold 1 admits only quality 1 or lower.
     */
    public static final int CALIDAD_IMAGEN_BUENO = 2;
    public static final int CALIDAD_IMAGEN_REGULAR = 3;
    public static final int CALIDAD_IMAGEN_MALO = 4;
    public static final int CALIDAD_IMAGEN_MUY_MALO = 5;
    
    /**
     * Returned by CapturaImagenThread in place of a template when the device fails to start or
     * extraction yields null.
     */
    public static final String TRAMA_HUELLA_ERROR ="KO";
    //------------------------------
    
    //lector de huella
    LectorHuellaImpl lectorHuella = null;
         
    //parametros de configuracion por default.    
    public int umbralCalidadImagenCaptura = CALIDAD_IMAGEN_MUY_BUENO;       
    /**
     * Minimum match score that VerificaHuellaThread treats as a successful verification;
     * procesoVerificacion does not read it.
     */
    public int umbralVerificacionHuella = 100;
    public String pathTramaHuella = "C:\\HUELLERO_FOTO\\Huellero_Lumi\\Huella_Trama\\TramaImagenHuella.txt";
    /**
     * CapturaImagenThread passes this path to guardarImagen when an image is accepted.
     */
    public String pathImagenHuella = "C:\\HUELLERO_FOTO\\Huellero_Lumi\\Huella_Imagen_BMP\\ImagenHuella.bmp";
    
    /**
     * Detected-quality scale, also lower-is-better, compared with the same at-or-below test.
     */
    public static final int CALIDAD_IMAGEN_DETECTADA_MUY_BUENO =2;
    public static final int CALIDAD_IMAGEN_DETECTADA_BUENO =5;
    public static final int CALIDAD_IMAGEN_DETECTADA_REGULAR =8;
    public int umbralCalidadImagenDetectada = CALIDAD_IMAGEN_DETECTADA_MUY_BUENO;
        
    /**
     * The reader shared by this applet's own capture and verification methods; the threads each
     * create their own instance instead.
     */
    LectorHuellaImpl lector = null;
    
    /**
     * Base64 of the raw image from the last successful procesoCaptura.
     */
    private String tramaImagen;
    
    public LectorHuellaApplet(){

    }
    
    @Override
    public void init() {
        System.out.println("init");
        initComponents();
        lector =new LectorHuellaImpl();
        System.out.println(" se inicializa lector");
    }

    /**
     * Builds the image panel and keeps the applet hidden at 400x400 until a capture or
     * verification makes it visible.
     */
    private void initComponents() {
        System.out.println("initComponents");
        pnlImagen = new JPanel() {
            
            @Override            
            public void paint(Graphics g) {
                super.paint(g);               
                if (image != null) {
                    g.drawImage(image, 0, 0, pnlImagen.getWidth(), pnlImagen.getHeight(), null);
                }
            }
        };
        add(pnlImagen);
        setVisible(false);
        setSize(400, 400);
        
    }
    
    @Override
    public void start() {
        System.out.println("start");
    }
    
    public int iniciar(){
        // All callers treat 0 as a successful start.
        return lector.iniciar();
    }
    
    /**
     * Extracts a template without starting the device or capturing a new image first.
     */
    public byte[]captura(){
        return lector.capturarHuella();
    }
    
    /**
     * Returns the Base64 template, or null if the device fails to start. It also stores the Base64
     * image in tramaImagen. Null images, rejected images and null templates all loop back to
     * another capture.
     */
    public String procesoCaptura(){
        System.out.println("ingresa a proceso Captura");
        setVisible(true);
        byte[] imgAux =null;
        String tramaV = null;
        int res = iniciar();
        System.out.println(" resultado fuera del proceso "+res);
        if(res == 0){
            System.out.println(" resultado de iniciar "+ res);
            boolean estadoCaptura = true;
            while(estadoCaptura){
                System.out.println(" bucle ");
                imgAux = lector.capturarImagen();
                image_Height = lector.getHeightImagenCapturada();
                image_Width =lector.getWidthImagenCapturada();
                System.out.println(" Imagen Capturada de "+image_Height+" x"+image_Width);
                // The image is drawn before the null check because mostrarImagenCapturada ignores
                // a null array when estado is true.
                mostrarImagenCapturada(imgAux,true);
                if(imgAux !=null){
                    System.out.println("imagen no nula");
                    
                    // Unlike the threads, there is no positive check on detected quality here, so
                    // a detected value of 0 passes. With defaults 1 and 2, captured 1 with
                    // detected 2 is accepted, while detected 3 is rejected.
                    if(lector.obtenerCalidadImagenCapturada() <= umbralCalidadImagenCaptura && lector.obtenerCalidadImagenDetectada() <= umbralCalidadImagenDetectada){
                        //capturaHuella
                        byte[] tramaAux = lector.capturarHuella();
                        
                        if(tramaAux !=null){
                            System.out.println("CAPTURA CORRECTA");
                            tramaV =Base64.encodeBase64String(tramaAux);
                            tramaImagen = Base64.encodeBase64String(imgAux);
                            estadoCaptura =false;
                        }
                    }
                }
            }
                   
           
        }      
        return tramaV;
    }
    
    /**
     * Compares two templates directly, without any capture.
     */
    public int verificacion( byte[] huella1, byte[] huella2){
        return lector.match(huella1, huella2);
    }
    
    /**
     * Decodes the reference template once, then loops until one captured image passes both filters
     * and yields a template. The match runs once: both branches stop the loop, so the first score
     * is returned whatever it is. Returns 0 if the device fails to start.
     */
    public int procesoVerificacion(String huella){
        setVisible(true);
        int resultVerificacion = 0;
        int init =iniciar();
        System.out.println("resultado de iniciar "+init);
        boolean estadoVerificacion =true;
        if(init ==0){
            byte[] huellaByte = Base64.decodeBase64(huella);
            System.out.println("huella a comparar "+huella);
            while(estadoVerificacion){
                System.out.println(" ingresa bucle");
                byte[] imagen = lector.capturarImagen();
                image_Height = lector.getHeightImagenCapturada();
                image_Width =lector.getWidthImagenCapturada();
                mostrarImagenCapturada(imagen,true);
                if(imagen !=null){
                    System.out.println("Imagen capturada no es nula");
                    //calidad de imagen(ajustar umbral)
                    System.out.println(" Imagen Capturada de "+image_Height+" x"+image_Width);
                    if(lector.obtenerCalidadImagenCapturada() <= umbralCalidadImagenCaptura && lector.obtenerCalidadImagenDetectada() <= umbralCalidadImagenDetectada){
                        //captura de la huella actual
                        System.out.println("Paso filtro de calidad");
                        byte[] huellaActual = lector.capturarHuella();
                        // A null template leaves the flag true, so another image is captured.
                        if(huellaActual !=null){
                            System.out.println("La huella capturada no es nula");
                            //comparando
                            resultVerificacion = lector.match(huellaActual, huellaByte);
                            if(resultVerificacion >0 ){
                                System.out.println("Resultado de comparacion es "+resultVerificacion);
                                estadoVerificacion = false;
                                
                            }else{
                                System.out.println(" FALLA COMPARACION");
                                estadoVerificacion = false;
                            }                                               
                        }else{
                            System.out.println(" HUELLA NULA");
                            huellaActual  = null;
                            
                        }
                    }else{
                        System.out.println(" NO PASO FILTRO");
                        imagen = null;
                    }
                   }else{
                    System.out.println(" IMAGEN NULA");
                }
                    
            }          
        }
         
        return resultVerificacion;
    }
    
    /**
     * Converts an 8-bit grayscale image of image_Width by image_Height bytes into opaque ARGB
     * pixels and repaints the panel. Each byte is copied into red, green and blue with alpha 255,
     * so byte 0x80 becomes 0xFF808080.
     */
    public void mostrarImagenCapturada(byte[] fingerprintImage,boolean estado) {
        System.out.println(" ingresa mostrar imagen");
        MemoryImageSource mis = null;
        if (image_Width > 0 && image_Height > 0 && fingerprintImage != null) {
            System.out.println(" ingresa al filtro");
            fPixels = new int[image_Width * image_Height];
            int alpha = 255, y = 0, x = 0;
            for (y = 0; y < image_Height; y++) {
                for (x = 0; x < image_Width; x++) {
                    // Row-major indexing. Masking with 0xFF keeps the byte unsigned, so byte -128
                    // yields 128 instead of sign-extending into the other channels.
                    int color_pixel = (fingerprintImage[(y * image_Width) + x] & 0x000000FF);
                    fPixels[(y * image_Width) + x] = (alpha << 24
                            | color_pixel << 16 | color_pixel << 8 | color_pixel);
                }
            }

            try {
                // A new image source is built from fPixels only when estado is true.
                if(estado==true){
                    mis = new MemoryImageSource(image_Width, image_Height, fPixels,0, image_Width);
                }
                image = pnlImagen.createImage(mis);
                pnlImagen.repaint();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // When there is no image but a previous buffer exists, a zero-size image replaces the
            // picture, so the panel shows no fingerprint.
            if(!estado && fingerprintImage ==null && fPixels !=null){
               mis = new MemoryImageSource(0, 0, fPixels,0, 0);
               image = pnlImagen.createImage(mis);
               pnlImagen.repaint();
            }
            
        }
        
        
    }
    
    /**
     * Only child components are removed; the image field is left as it is, and paint draws it
     * whenever it is non-null.
     */
    public void mostrarImagenBlanco() {
        pnlImagen.removeAll();        
        pnlImagen.repaint();
    }

    public int getUmbralCalidadImagenCaptura() {
        return umbralCalidadImagenCaptura;
    }

    public void setUmbralCalidadImagenCaptura(int umbralCalidadImagenCaptura) {
        this.umbralCalidadImagenCaptura = umbralCalidadImagenCaptura;
    }

    public void setUmbralVerificacionHuella(int tasaUmbralAceptacion) {
        this.umbralVerificacionHuella = tasaUmbralAceptacion;
    }

    public int getUmbralVerificacionHuella() {
        return umbralVerificacionHuella;
    }

    public void setPathTramaHuella(String pathTramaHuella) {
        // The hh field is the 12-hour clock.
        SimpleDateFormat formato =new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
        String fecha = formato.format(new Date());
        // The argument is used as a prefix, so it must end with a path separator to name a file
        // inside that directory.
        this.pathTramaHuella = pathTramaHuella+"TramaImagenHuella"+fecha+".txt";
    }

    public void setPathImagenHuella(String pathImagenHuella) {
        SimpleDateFormat formato =new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
        String fecha = formato.format(new Date());
        // The resulting name is always the argument followed by ImagenHuella.bmp.
        this.pathImagenHuella = pathImagenHuella+"ImagenHuella"+".bmp";
    }
    
    public void setUmbralCalidadImagenDetectada(int umbralCalidadImagenDetectada) {
        this.umbralCalidadImagenDetectada = umbralCalidadImagenDetectada;
    }

    public int getUmbralCalidadImagenDetectada() {
        return umbralCalidadImagenDetectada;
    }

    public String getTramaImagen() {
        return tramaImagen;
    }

    public void setTramaImagen(String tramaImagen) {
        this.tramaImagen = tramaImagen;
    }
}
