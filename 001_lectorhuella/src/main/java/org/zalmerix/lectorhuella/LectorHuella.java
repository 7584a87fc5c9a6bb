/*
 * Declares the operations a fingerprint reader offers: start and shutdown, image capture with
 * quality and size readouts, BMP saving, template extraction and template comparison. Most methods
 * have the same name and signature as a native method in NativeFunction. The
 * verification-threshold and detected-quality-threshold accessors have no native counterpart, so
 * they exist only at this level.
 */
package org.zalmerix.lectorhuella;

public interface LectorHuella {
    
    public int iniciar();
    
    public void setUmbralCalidadImagenCaptura(int umbral);
    
    public int getUmbralCalidadImagenCaptura();
    
    public byte[] capturarImagen();
    
    public int obtenerCalidadImagenCapturada();
    
    public int getWidthImagenCapturada();
    
    public int getHeightImagenCapturada();
    
    public int guardarImagen(String pathImagen);
    
    public byte[] capturarHuella();
    
    public void setUmbralVerificacionHuella(int umbral);
    
    /**
     * Returns double although the setter takes an int. VerificaHuellaThread casts the value back
     * to int before comparing it with a match score.
     */
    public double getUmbralVerificacionHuella();
    
    public int verificar(byte[] huellaAComparar,byte[] huellaBaseDatos);
    
    public void salir();
    
    public int obtenerCalidadImagenDetectada();
    
    /**
     * Neither this pair nor the verification-threshold pair has a matching method in
     * NativeFunction.
     */
    public void setUmbralCalidadImagenDetectada(int umbral);
    
    public int getUmbralCalidadImagenDetectada();
    
    public void setDeteccionNull(int valor);
    
    public int verificarPasajero(byte[] images);
    
    public int verificaLumiVerify(byte[] huella);
    
    public byte[] capturarImagenyHuella();
    
    public int match(byte [] huellaActual,byte[] huellaAComparar);
    
    public int matchCE(byte[] plantillas);
}
