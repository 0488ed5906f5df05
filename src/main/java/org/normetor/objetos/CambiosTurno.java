/*
 * Holds one shift change as read from cambiosturno or, for the original shift, from
 * dias_turno_orig: its label, note, change timestamp, hours and the sumarAnterior flag. All fields
 * are set once in the constructor and only read through getters.
 */
package org.normetor.objetos;

public class CambiosTurno {
	/**
	 * idcambio de cambiosturno, o iddia de dias_turno_orig para el turno original.
	 */
	private int idcambio;
	private String etiq;
	private String observacion;
	private String fechahoracambio;
	private float horas;
	private int sumarAnterior;

	public CambiosTurno(int idcambio, String etiq, String observacion, String fechahoracambio, float horas, int sumarAnterior) {
		this.idcambio=idcambio;
		this.etiq=etiq;
		this.observacion=observacion;
		this.fechahoracambio=fechahoracambio;
		this.horas=horas;
		this.sumarAnterior=sumarAnterior;
	}

	public int getIdcambio() {
		return idcambio;
	}

	public String getEtiq() {
		return etiq;
	}

	public String getObservacion() {
		return observacion;
	}

	public float getHoras() {
		return horas;
	}

	public int getSumarAnterior() {
		return sumarAnterior;
	}
}
