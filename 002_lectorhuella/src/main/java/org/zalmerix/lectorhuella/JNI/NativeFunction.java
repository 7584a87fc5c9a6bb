/*
 * Binds Java to the native fingerprint-reader library through JNI. The static block loads the
 * library once, when the class is first initialized, and that library implements every method
 * declared here.
 */
package org.zalmerix.lectorhuella.JNI;

public class NativeFunction {
    static {
        try{
        // UnsatisfiedLinkError is an Error, not an Exception, so both are caught. If loading
        // fails, the class still loads, but later native calls throw.
        System.loadLibrary("LectorHuellasItsaHilos");
        }catch(Exception | Error e){
            e.printStackTrace();
        }
    }
    public native int iniciar();
    public native void setUmbralCalidadImagenCaptura(int umbralCalidad);
    public native int getUmbralCalidadImagenCaptura();
    public native byte[] capturarImagen();
    public native int obtenerCalidadImagenCapturada();
    public native int getWidthImagenCapturada();
    public native int getHeightImagenCapturada();
    public native int guardarImagen(String imagen);
    public native byte[] capturarHuella();
    public native int verificar(byte[] huellaNueva, byte[] huellaAnterior);
    public native void salir();
    public native int obtenerCalidadImagenDetectada();
    public native void setDeteccionNull(int config);
    public native int verificarPasajero(byte[] trama);
    public native int verificaLumiVerify(byte[] data);
    public native byte[] capturarImagenyHuella();
    public native int match(byte[] data, byte[] probe);
    public native int matchCE(byte[] probe);
}
