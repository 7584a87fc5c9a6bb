/*
 * Wraps a fingerprint reader whose capture, quality, matching and shutdown calls are all forwarded
 * to one NativeFunction instance, returning native results unchanged. Only two thresholds live in
 * Java fields: the verification threshold and the detected-image quality threshold; the capture
 * quality threshold is stored and read back through the native object instead.
 */
package org.zalmerix.lectorhuella.impl;

import org.zalmerix.lectorhuella.JNI.NativeFunction;
import org.zalmerix.lectorhuella.LectorHuella;

public class LectorHuellaImpl implements LectorHuella {

	/**
	 * Created once per instance in the constructor and shared by every delegating method.
	 */
	NativeFunction huelleroNativo;
	/**
	 * Default 100.0; verificar does not pass this value to the native call.
	 */
	public double umbralVerificacionHuella = 100d;

	/**
	 * Default 2; only returned by getUmbralCalidadImagenDetectada and never sent to the native
	 * side.
	 */
	public int umbralCalidadImagenDetectada = 2;

	public LectorHuellaImpl() {
		huelleroNativo =  new NativeFunction();
	}

	@Override
	public int iniciar() {
		return huelleroNativo.iniciar();
	}

	@Override
	public byte[] capturarImagen() {
		return huelleroNativo.capturarImagen();
	}

	@Override
	public int guardarImagen(String rtaImagen) {
		return huelleroNativo.guardarImagen(rtaImagen);
	}

	@Override
	public void salir() {
		huelleroNativo.salir();
	}

	@Override
	public byte[] capturarHuella() {
		return huelleroNativo.capturarHuella();
	}

	@Override
	public void setUmbralCalidadImagenCaptura(int umbralCalidadImagenCaptura) {
		// Unlike the verification threshold, this value is held natively and read back by
		// getUmbralCalidadImagenCaptura.
		huelleroNativo.setUmbralCalidadImagenCaptura(umbralCalidadImagenCaptura);		
	}

	@Override
	public void setUmbralVerificacionHuella(int umbralVerificacionHuella) {
		// The int argument widens to double, so 80 is stored as 80.0.
		this.umbralVerificacionHuella = umbralVerificacionHuella;		
	}

	@Override
	public double getUmbralVerificacionHuella() {
		return umbralVerificacionHuella;
	}

	@Override
	public int verificar(byte[] fpt, byte[] fpt_desde_db) {
		// The native result is returned as is, without comparing it to umbralVerificacionHuella.
		return huelleroNativo.verificar(fpt, fpt_desde_db);
	}

	@Override
	public int obtenerCalidadImagenCapturada() {
		return huelleroNativo.obtenerCalidadImagenCapturada();
	}

	@Override
	public int getUmbralCalidadImagenCaptura() {
		return huelleroNativo.getUmbralCalidadImagenCaptura();
	}

	@Override
	public int getWidthImagenCapturada() {
		return huelleroNativo.getWidthImagenCapturada();
	}

	@Override
	public int getHeightImagenCapturada() {
		return huelleroNativo.getHeightImagenCapturada();
	}

	@Override
	public int obtenerCalidadImagenDetectada() {
		return huelleroNativo.obtenerCalidadImagenDetectada();
	}

	@Override
	public void setUmbralCalidadImagenDetectada(int umbralCalidadImagenDetectada) {
		// No effect: the detected-image quality threshold keeps its initial value.
		
	}

	@Override
	public int getUmbralCalidadImagenDetectada() {
		return umbralCalidadImagenDetectada;
	}

	@Override
	public void setDeteccionNull(int validar) {
		huelleroNativo.setDeteccionNull(validar);
		
	}

	@Override
	public int verificarPasajero(byte[] fpt_desde_db) {
		// Only the stored template is passed here, unlike verificar and match, which take two
		// templates.
		return huelleroNativo.verificarPasajero( fpt_desde_db);
	}

	@Override
	public int verificaLumiVerify(byte[] fpt_desde_db) {
		return huelleroNativo.verificaLumiVerify( fpt_desde_db);
	}

	@Override
	public byte[] capturarImagenyHuella() {
		return huelleroNativo.capturarImagenyHuella();
	}

	@Override
	public int match(byte[] template, byte[] templateFile) {
		return huelleroNativo.match(template, templateFile);
	}

	@Override
	public int matchCE(byte[] template) {
		return huelleroNativo.matchCE(template);
	}

}
