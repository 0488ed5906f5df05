/*
 * Holds one note: its id, text, order number, warning flag and appointment hour and minute. The id
 * and order number are fixed at construction, while the text, warning and appointment time can be
 * changed through setters.
 */
package org.normetor.objetos;

public class Nota {
	private int idnota;
	private String nota;
	private int norden;
	/**
	 * "Y" si la nota tiene aviso, "N" o null si no.
	 */
	private String aviso;
	/**
	 * Hour and minute of the appointment are kept as two separate ints, and no range check is made
	 * on either.
	 */
	private int hora_cita;
	private int min_cita;

	public Nota(int idnota, String nota, int norden, String aviso, int hora_cita, int min_cita) {
		this.idnota=idnota;
		this.nota=nota;
		this.norden=norden;
		this.aviso=aviso;
		this.hora_cita=hora_cita;
		this.min_cita=min_cita;
	}

	public int getIdnota() {
		return idnota;
	}

	public String getNota() {
		return nota;
	}

	public void setNota(String nota) {
		this.nota = nota;
	}

	public String getAviso() {
		return aviso;
	}

	public void setAviso(String aviso) {
		this.aviso = aviso;
	}

	public int getHora_cita() {
		return hora_cita;
	}

	public void setHora_cita(int hora_cita) {
		this.hora_cita = hora_cita;
	}

	public int getMin_cita() {
		return min_cita;
	}

	public void setMin_cita(int min_cita) {
		this.min_cita = min_cita;
	}
}
