/*
 * Lets the user choose a year and month for statistics, and keeps one theoretical yearly hours
 * figure per turno and year in horas_teor_anuales. Changing the year in the NumberPicker reloads
 * that figure into the text field. Calcular passes the month position, the year and the field's
 * text to EstadisticasResultNew, and Guardar parses the field and stores it for the shown year. In
 * the free version the screen shows a message and ends.
 */
package org.normetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Date;

public class EstadisticasAct extends AppCompatActivity {
	Date fechafin;
	Date fechaini;
	String[] meses = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre",
			"Noviembre", "Diciembre", "Todo el a\u00f1o"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.estadisticasact);
		// The built-in month names are replaced by the string resource array, which is what the
		// spinner shows.
		meses = getResources().getStringArray(R.array.estadmeses);
		final EditText et_teor_anuales = (EditText) findViewById(R.id.et_teor_anuales);
		final NumberPicker np = (NumberPicker) findViewById(R.id.np_anyoSelec);
		int anyoActual = FuncGeneBD.GetYear(new Date());
		// Years from a century before to a century after the current one, with the current year
		// selected.
		np.setRange(anyoActual - 100, anyoActual + 100);
		np.setCurrent(anyoActual);
		np.setOnChangeListener(new NumberPicker.OnChangedListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				et_teor_anuales.setText(getHorasTeor(newVal));
			}
		});
		et_teor_anuales.setText(getHorasTeor(np.mCurrent));

		final Spinner sp_mes = (Spinner) findViewById(R.id.sp_mes);
		ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, meses);
		adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_mes.setAdapter(adaptador);

		Button bcalcularest = (Button) findViewById(R.id.b_calcular);
		bcalcularest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(EstadisticasAct.this, EstadisticasResultNew.class);
				i.putExtra("mes", sp_mes.getSelectedItemPosition());
				i.putExtra("anyo", np.mCurrent);
				String horas_teor = et_teor_anuales.getText().toString().trim();
				// An empty field is sent as "0"; any other text is passed on unparsed.
				if (horas_teor.equals("")) horas_teor = "0";
				i.putExtra("horas_teor", horas_teor);
				startActivityForResult(i, DatosCompartidos.ACT_ESTAD_RESULTADOS);
			}
		});

		Button bguardarHoras = (Button) findViewById(R.id.b_guardarhoras);
		bguardarHoras.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Text that does not parse as a float shows a format error and stores nothing.
					float horas_t = Float.parseFloat(et_teor_anuales.getText().toString());
					guardarHorasTeor(np.mCurrent, horas_t);
					FuncGeneBD.ponerMensaje(EstadisticasAct.this, getString(R.string.estad_msg_horas_guardadas));
				} catch (NumberFormatException e) {
					FuncGeneBD.ponerMensaje(EstadisticasAct.this, getString(R.string.estad_errorformato));
				}
			}
		});

		if (DatosCompartidos.free) FuncGeneBD.ponerMensajeYTerminar(this, getString(R.string.main_msg_onlypro));
	}

	/**
	 * Returns the stored hours for the year as text, or "0" when runSelect finds no row.
	 */
	public String getHorasTeor(int anyo) {
		String horas_teor = FuncGeneBD.runSelect(DatosCompartidos.db, "select horas from horas_teor_anuales where idturno=" + DatosCompartidos.idturno + " and anyo=" + anyo);
		if (horas_teor == null) horas_teor = "0";
		return horas_teor;
	}

	/**
	 * Updates the year's row when one exists and inserts it otherwise, so repeated saves for a
	 * year do not add rows.
	 */
	public void guardarHorasTeor(int anyo, float horas) {
		String esta = FuncGeneBD.runSelect(DatosCompartidos.db, "select horas from horas_teor_anuales where idturno=" + DatosCompartidos.idturno + " and anyo=" + anyo);
		if (esta == null) {
			FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into horas_teor_anuales(idturno,anyo,horas) values (" + DatosCompartidos.idturno + "," + anyo + "," + horas + ")");
		} else {
			FuncGeneBD.runUpDelIns(DatosCompartidos.db, "update horas_teor_anuales set horas=" + horas + " where idturno=" + DatosCompartidos.idturno + " and anyo=" + anyo);
		}
	}
}
