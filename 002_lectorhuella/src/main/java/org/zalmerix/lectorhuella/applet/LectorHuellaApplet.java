/*
 * Hosts the fingerprint display and bridges it to the web page. The page calls capturarHuella or
 * verificarHuella, and each one shows the applet and starts a worker thread. Workers read the
 * public threshold and path fields, set image_Width and image_Height, and push frames through
 * mostrarImagenCapturada. When done, they call back a termino method, which passes the result to a
 * page JavaScript function by opening a javascript: URL through the applet context. Quality levels
 * follow a lower-is-better scale.
 */
package org.zalmerix.lectorhuella.applet;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JPanel;

import org.zalmerix.lectorhuella.impl.LectorHuellaImpl;

public class LectorHuellaApplet extends JApplet {
    
    JPanel pnlImagen = null;
    Image image =null;
    /**
     * ARGB buffer rebuilt on each drawn frame and kept afterwards. The clearing branch of
     * mostrarImagenCapturada runs only once this buffer exists.
     */
    int[] fPixels= null;
    /**
     * These stay -1 until a worker stores the device's frame size. No frame is drawn while either
     * one is not positive.
     */
    public int image_Width = -1;
    public int image_Height = -1;
    /**
     * Capture quality levels run from 1 (best) to 5 (worst). A capture passes when its quality is
     * at or below umbralCalidadImagenCaptura.
     */
    public static final int CALIDAD_IMAGEN_MUY_BUENO = 1 ;
    public static final int CALIDAD_IMAGEN_BUENO = 2  ;
    public static final int CALIDAD_IMAGEN_REGULAR = 3 ; 
    public static final int CALIDAD_IMAGEN_MALO = 4  ;
    public static final int CALIDAD_IMAGEN_MUY_MALO = 5  ;
    /**
     * Sent to the page in place of the Base64 template when the device fails to start or yields no
     * template.
     */
    public static final String TRAMA_HUELLA_ERROR = "KO"; 
    LectorHuellaImpl lectorHuella = null;
    public int umbralCalidadImagenCaptura = CALIDAD_IMAGEN_MUY_BUENO;
    /**
     * Verification succeeds when the match score is at least this value.
     */
    public int umbralVerificacionHuella = 100;
    public String pathTramaHuella = "C:\\HUELLERO_FOTO\\Huellero_Lumi\\Huella_Trama\\TramaImagenHuella.txt";
    public String pathImagenHuella = "C:\\HUELLERO_FOTO\\Huellero_Lumi\\Huella_Imagen_BMP\\ImagenHuella.bmp";
    /**
     * Detection levels for umbralCalidadImagenDetectada. Workers accept a detected quality from 1
     * up to the threshold, so the default of 2 accepts 1 and 2.
     */
    public static final int CALIDAD_IMAGEN_DETECTADA_MUY_BUENO = 2 ;
    public static final int CALIDAD_IMAGEN_DETECTADA_BUENO = 5  ;
    public static final int CALIDAD_IMAGEN_DETECTADA_REGULAR = 8  ;
    public int umbralCalidadImagenDetectada = CALIDAD_IMAGEN_DETECTADA_MUY_BUENO;

    
    @Override
    public void init() {
        System.out.println("init");
        initComponents();
    }
    private void captura(){
        try {
            getAppletContext().showDocument(new URL("javascript:captura()"));
        } catch (MalformedURLException ex) {
            Logger.getLogger(LectorHuellaApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    private void verificacion(){
        try {
            getAppletContext().showDocument(new URL("javascript:verificacion()"));
        } catch (MalformedURLException ex) {
            Logger.getLogger(LectorHuellaApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    private void initComponents(){
        System.out.println("initComponents");
        // Paints the latest image scaled to the panel's current size. With no image, only the
        // background is drawn.
        pnlImagen = new JPanel(){
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    if(image!=null)
                    g.drawImage(image,0,0, pnlImagen.getWidth(),pnlImagen.getHeight(), null);
                }
            };
            add(pnlImagen);
            // Starts hidden; capturarHuella and verificarHuella make it visible.
            setVisible(false);
            setSize(400,400);
    }
     @Override
    public void start() {
        System.out.println("start");
    }
    
    /**
     * Each call starts a separate worker thread and returns at once. The results arrive later
     * through terminoCapturar and capturarImagenHuella.
     */
    public void capturarHuella(){
        setVisible(true);
        CapturaImagenThread capturaImagenThread = new CapturaImagenThread(this);
        capturaImagenThread.start();
    }
    
    public void verificarHuella(String tramaHuella){
        setVisible(true);
        VerificaHuellaThread verificaHuellaThread = new VerificaHuellaThread(this,tramaHuella);
        verificaHuellaThread.start();
    }

    public void terminoCapturarHuella(String tramaHuellaB64) {
        terminoCapturar(tramaHuellaB64);
    }
    
    public void terminoCapturarImagenHuella(String tramaImagenHuella){
        capturarImagenHuella(tramaImagenHuella);
    }
    
    public void terminoVerificacion(int resultado){
        String res =String.valueOf(resultado);  
        terminoVerificacion(res);
    }
    
    public void terminoVerificacion(String resultado){
        try {
            // The value is inserted as is between double quotes in the script text. A Base64
            // string, a number or KO contains no quote character.
            getAppletContext().showDocument(new URL("javascript:getResultadoComparacion(\"" + resultado + "\")"));
        } catch (MalformedURLException ex) {
            Logger.getLogger(LectorHuellaApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void terminoCapturar(String tramaHuellaB64){
         try {
             getAppletContext().showDocument(new URL("javascript:terminoCapturarHuella(\"" + tramaHuellaB64+ "\")"));
         } catch (MalformedURLException ex) {
             Logger.getLogger(LectorHuellaApplet.class.getName()).log(Level.SEVERE, null, ex);
         } 
    }
   
    public void capturarImagenHuella(String tramaImagenHuella){
        try {
            getAppletContext().showDocument(new URL("javascript:terminoCapturarImagenHuella(\"" + tramaImagenHuella+ "\")"));
        } catch (MalformedURLException ex) {
            Logger.getLogger(LectorHuellaApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public void mostrarImagenCapturada(byte[] fingerprintImage,boolean estado) {
       MemoryImageSource mis = null;
       // Builds an image only when the size is known and a frame is given. The frame must hold at
       // least width times height bytes, one grayscale byte per pixel, row by row.
       if (image_Width > 0 && image_Height > 0 && fingerprintImage!=null) {
                fPixels = new int[image_Width * image_Height];
                int alpha = 255;
                int y = 0;
                int x = 0;
                for (y = 0; y < image_Height; y++) {
                    for (x = 0; x < image_Width; x++) {
                        // Masking with 0xFF reads the signed byte as a value from 0 to 255. That
                        // value goes into red, green and blue with full alpha, so byte 0x80
                        // becomes 0xFF808080.
                        int color_pixel = fingerprintImage[y * image_Width + x] & 0xFF;
                        fPixels[y * image_Width + x] = alpha << 24 | color_pixel << 16
                                | color_pixel << 8 | color_pixel;
                    }
                }
            try {
                // Only estado true builds a MemoryImageSource from the buffer.
                if(estado){
                mis = new MemoryImageSource(image_Width, image_Height,fPixels, 0, image_Width);
                }
                image = pnlImagen.createImage(mis);
                pnlImagen.repaint();
               
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(!estado && fingerprintImage==null &&  fPixels!=null){
           mis = new MemoryImageSource(0, 0,fPixels, 0, 0);
           image = pnlImagen.createImage(mis);
           pnlImagen.repaint();
       }
    }
    
    /**
     * Removes the panel's child components and repaints; the image field is not reset.
     */
    public void mostrarImagenBlanco(){
        pnlImagen.removeAll();
        pnlImagen.repaint();
    }   

    public int getUmbralCalidadImagenCaptura() {
        return umbralCalidadImagenCaptura;
    }

    public void setUmbralCalidadImagenCaptura(int umbralCalidadImagenCaptura) {
        this.umbralCalidadImagenCaptura = umbralCalidadImagenCaptura;
    }
    
    public void esperar(long tiempo){
         try {
             // Sleeps a fixed 100 ms on the calling thread, whatever tiempo holds.
             Thread.sleep(100);
         } catch (InterruptedException ex) {
             Logger.getLogger(LectorHuellaApplet.class.getName()).log(Level.SEVERE, null, ex);
         }
     }

    public void setUmbralVerificacionHuella(int tasaUmbralAceptacion) {
        this.umbralVerificacionHuella = tasaUmbralAceptacion;
    }

    public int getUmbralVerificacionHuella() {
        return umbralVerificacionHuella;
    }
    
    public void setPathTramaHuella(String pathTramaHuella){
        // The path becomes the given prefix, then the fixed name TramaImagenHuella, then a
        // year-month-day-hour-minute-second stamp with the hour on the 12-hour clock (hh), then
        // .txt. The prefix must supply its own trailing separator.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
        String fecha = formato.format(new Date());
        this.pathTramaHuella = pathTramaHuella+"TramaImagenHuella"+fecha+".txt";
    } 
    
    public void setPathImagenHuella(String pathImagenHuella){
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
        String fecha = formato.format(new Date());
        // The image path is just the given prefix plus .bmp.
        this.pathImagenHuella = pathImagenHuella+".bmp";
    }

    public void setUmbralCalidadImagenDetectada(int umbralCalidadImagenDetectada) {
        this.umbralCalidadImagenDetectada = umbralCalidadImagenDetectada;
    }

    public int getUmbralCalidadImagenDetectada() {
        return umbralCalidadImagenDetectada;
    }
    
}
