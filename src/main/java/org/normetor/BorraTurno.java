/*
 * Deletes all shift data between two chosen dates. Two date pickers keep the fields fechaini and
 * fechafin up to date. The delete button opens a confirmation dialog, and accepting it removes the
 * rows of dias_turno_orig, cambiosturno and notas in that range through the shared
 * DatosCompartidos.db. The borrado flag records that a deletion ran and is returned to the caller
 * when the user presses back.
 */
package org.normetor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Date;

public class BorraTurno extends AppCompatActivity {

    private ProgressDialog pdd;

    int diasTotales=0;
    int nciclos;
    ArrayList<String> turnoCompleto=new ArrayList<String>();

    ArrayAdapter<String> adapter;
    Date fechaini,fechafin;
    boolean borrado=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borraturno);

        // Both dates start as today, so confirming without touching the pickers deletes only
        // today's rows.
        fechaini=new Date();
        fechafin=fechaini;

		// Inicializo los calendarios
		DatePicker dpfechaini = (DatePicker) findViewById(R.id.fechaini);
        dpfechaini.setCalendarViewShown(false);
        dpfechaini.setSpinnersShown(true);

        // DatePicker months are zero-based, so the listener adds 1 before CreaFecha and init
        // subtracts 1 from GetMes. For example, March arrives as monthOfYear 2 and becomes 3.
        dpfechaini.init(FuncGeneBD.GetYear(fechaini),FuncGeneBD.GetMes(fechaini)-1,FuncGeneBD.GetDay(fechaini), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					fechaini=FuncGeneBD.CreaFecha(dayOfMonth,monthOfYear+1,year);
			}
		});

		DatePicker dpfechafin = (DatePicker) findViewById(R.id.fechafin);
		dpfechafin.init(FuncGeneBD.GetYear(fechafin),FuncGeneBD.GetMes(fechafin)-1,FuncGeneBD.GetDay(fechafin), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				fechafin=FuncGeneBD.CreaFecha(dayOfMonth,monthOfYear+1,year);
			}
		});

		Button bborrar = (Button) findViewById(R.id.ButtonBorrar);
		bborrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog captures the current dates as final parameters, so later picker
				// changes don't affect this deletion.
				pedirConfirmacionBorrado(fechaini,fechafin);
			}
		});
	}

	private void pedirConfirmacionBorrado(final Date fechaini,final Date fechafin){
		AlertDialog.Builder builder = new AlertDialog.Builder(BorraTurno.this);

		builder.setTitle(getString(R.string.confirmacion));
		builder.setMessage(BorraTurno.this.getString(R.string.borraturno_msg_borramos)) ;

		builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
               // Borrados desde SQL
				FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from dias_turno_orig where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'");
				FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from cambiosturno where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'");
				FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from notas where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'");

				borrado=true;
				dialog.cancel();
				FuncGeneBD.ponerMensaje(BorraTurno.this, BorraTurno.this.getString(R.string.borraturno_turnoborrado));

			}
		});

        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel(); }
		});


		AlertDialog dialog = builder.create();
		dialog.show();

	}

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("borrado",borrado);
        // The result code is always RESULT_CANCELED, so the caller must read the "borrado" extra
        // to learn whether rows were deleted.
        setResult(RESULT_CANCELED,intent);
        super.onBackPressed();
    }


}
