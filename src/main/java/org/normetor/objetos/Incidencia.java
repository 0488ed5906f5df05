/*
 * Holds a label, description, hours value, integer sumar_anterior value and color; every field but
 * color is fixed once constructed.
 */
package org.normetor.objetos;

public class Incidencia{
	private String etiqueta;
	private String descripcion;
	private float horas;
	private int sumar_anterior;
	private String color;
	
	public Incidencia(String etiq, String descrip, float horas, int sumar_anterior, String color) {
			etiqueta=etiq;
			descripcion=descrip;
			this.horas=horas;
			this.sumar_anterior=sumar_anterior;
			this.color=color;
	}
	
	/**
	 * Leaves color null, so getColor returns null until setColor is called.
	 */
	public Incidencia(String etiq, String descrip, float horas, int sumar_anterior) {
		etiqueta=etiq;
		descripcion=descrip;
		this.horas=horas;
		this.sumar_anterior=sumar_anterior;
		}	

	public String getDescripcion() {
		return descripcion;
	}

	public String getEtiqueta() {
		return etiqueta;
	}

	public float getHoras() {
		return horas;
	}

	public int getSumar_anterior() {
		return sumar_anterior;
	}

	public String getColor() {
		return color;
	}

	/**
	 * The only setter, so color is the one field that can change after construction.
	 */
	public void setColor(String color) {
		this.color = color;
	}
}
