/*
 * Loads a native library once, when the class is first initialised, and declares the reader
 * operations that library provides. These cover device start and shutdown, image capture with
 * quality and size readouts, saving a BMP, extracting a template and several comparison calls.
 * Each method is a direct native entry point with no Java body.
 */
package org.zalmerix.lectorhuella.JNI;

public class NativeFunction {
    
    static {
        
        // A failed load is only printed, so the class still initialises. Any native method called
        // afterwards then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("LectorHuellasItsa");
        } catch(Exception | Error ex) {
            ex.printStackTrace();
        }
    }
   
    public native int iniciar();
    public native void setUmbralCalidadImagenCaptura(int calidadImagen);
    public native int getUmbralCalidadImagenCaptura();
    public native byte[] capturarImagen();
    public native int obtenerCalidadImagenCapturada();
    public native int getWidthImagenCapturada();
    public native int getHeightImagenCapturada();
    public native int guardarImagen(String path);
    public native byte[] capturarHuella();
    public native int verificar(byte[] trama, byte[] huellaByte);
    public native void salir();
    public native int obtenerCalidadImagenDetectada();
    public native void setDeteccionNull(int valor);
    public native int verificarPasajero(byte[] trama);
    public native int verificaLumiVerify(byte[] trama);
    public native byte[] capturarImagenyHuella();
    public native int match(byte[] huellaActual,byte[] huellaComparar);
    public native int matchCE(byte[] huellaActual);
    
}
