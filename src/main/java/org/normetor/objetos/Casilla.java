package org.normetor.objetos;

import java.util.Date;

public class Casilla {
	/**
	 * Stays null until setFecha is called, since the constructor never sets it.
	 */
	private Date fecha;
	/**
	 * The constructor always overwrites this default, so a null argument is stored as null instead
	 * of falling back to a space.
	 */
	private String etiq = " ";
	private boolean EsFestivo = false;
	private boolean EsCambioTurno = false;
	private boolean EsDeOtroMes = false;
	private boolean ConNotas = false;
	
	public Casilla(String etiq) {
		this.etiq = etiq;
	}
	/**
	 * @return the etiq
	 */
	public String getEtiq() {
		return etiq;
	}
	/**
	 * @param etiq the etiq to set
	 */
	public void setEtiq(String etiq) {
		this.etiq = etiq;
	}
	/**
	 * @return the EsFestivo
	 */
	public boolean isEsFestivo() {
		return EsFestivo;
	}
	/**
	 * @param esFestivo the EsFestivo to set
	 */
	public void setEsFestivo(boolean esFestivo) {
		this.EsFestivo = esFestivo;
	}
	/**
	 * @return the EsCambioTurno
	 */
	public boolean isEsCambioTurno() {
		return EsCambioTurno;
	}
	/**
	 * @param esCambioTurno the EsCambioTurno to set
	 */
	public void setEsCambioTurno(boolean esCambioTurno) {
		this.EsCambioTurno = esCambioTurno;
	}
	/**
	 * @return the fecha
	 */
	public Date getFecha() {
		// Returns the stored Date object itself, so a caller changing it changes this cell.
		return fecha;
	}
	/**
	 * @param fecha the fecha to set
	 */
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	/**
	 * @return the EsDeOtroMes
	 */
	public boolean isEsDeOtroMes() {
		return EsDeOtroMes;
	}
	/**
	 * @param esDeOtroMes the EsDeOtroMes to set
	 */
	public void setEsDeOtroMes(boolean esDeOtroMes) {
		this.EsDeOtroMes = esDeOtroMes;
	}
	/**
	 * @return the ConNotas
	 */
	public boolean isConNotas() {
		return ConNotas;
	}
	/**
	 * @param conNotas the ConNotas to set
	 */
	public void setConNotas(boolean conNotas) {
		this.ConNotas = conNotas;
	}
}
