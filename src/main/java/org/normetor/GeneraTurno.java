/*
 * Generates the stored day-by-day calendar for the current shift (DatosCompartidos.idturno) by
 * repeating its pattern a chosen number of cycles. onCreate loads the pattern through
 * getNumeroDiasPatron into turnoCompleto and diasTotales. It proposes a start date and keeps an
 * end-date label equal to the start plus diasTotales times nciclos. The generate button caps the
 * run and asks before deleting rows already in the range. GeneraTurnoTask then inserts one
 * dias_turno_orig row per day while driving the pdd progress dialog, and the generado flag is
 * returned to the caller when the user leaves with back.
 */
package org.normetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class GeneraTurno extends AppCompatActivity {

    /**
     * Number of times the whole pattern is repeated, kept in step with the NumberPicker, which
     * starts at 1 and allows 1 to 200.
     */
    int nciclos;
    Date fechaini;
    Date fechafin;
    /**
     * Days in one cycle of the pattern. It always equals turnoCompleto.size(), because
     * getNumeroDiasPatron adds each label to the list and the same count to this total.
     */
    int diasTotales=0;
    ArrayAdapter<String>adapter;
    /**
     * The pattern as a flat list of day labels in nsemana order. It can be longer than a single
     * week.
     */
    ArrayList<String>turnoCompleto=new ArrayList<String>();
    /**
     * Set once the task attempts its first insert, and sent back as the "generado" extra in
     * onBackPressed.
     */
    boolean generado=false;

    private ProgressDialog pdd;
    GeneraTurnoTask mtask=null;

    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.generaturnoact);


        if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
        {
            DatosCompartidos.InitializeApp(this);
        }

        // Horizontal dialog on a 0 to 100 scale, fed by onProgressUpdate. Cancelling it cancels a
        // running task, which then rolls back its transaction.
        pdd=new ProgressDialog(this);
        pdd.setMessage(getString(R.string.generaturno_generando));
        pdd.setMax(100);
        pdd.setIndeterminate(false);
        pdd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdd.setCancelable(true);
        pdd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mtask!=null && mtask.getStatus()!=AsyncTask.Status.FINISHED)
                    mtask.cancel(true);

            }});
        // The proposed start is the day after the latest day already stored for this shift, or
        // today when none is stored (max returns null). For example, if the last stored day is a
        // Monday, the picker opens on the Tuesday.
        String fini=FuncGeneBD.runSelect(DatosCompartidos.db,"select max(fecha) from dias_turno_orig where idturno="+DatosCompartidos.idturno);
        if (fini==null)
            fechaini=new Date();
        else
            fechaini= FuncGeneBD.DateAdd(FuncGeneBD.StrtoDate("yyyy-MM-dd",fini),1);
        // Must run before any end date is computed, because it fills diasTotales. While
        // diasTotales is 0, the label just shows the start date.
        String etiq_erronea=getNumeroDiasPatron();
        final TextView tvfechafin=(TextView)findViewById(R.id.fechafin);

        final NumberPicker np=(NumberPicker)findViewById(R.id.nciclos);
        np.setRange(1, 200);
        np.setCurrent(1);
        nciclos=1;
        np.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker nump, int oldvalue, int newvalue) {
                nciclos=newvalue;
                tvfechafin.setText(FuncGeneBD.DatetoStr(DatosCompartidos.formatDate,FuncGeneBD.DateAdd(fechaini,diasTotales*nciclos)));
            }
        });

        DatePicker dpfechaini = (DatePicker) this.findViewById(R.id.fechaini);
        // DatePicker months are 0-based, so the month is shifted by one on the way in and again in
        // the listener. Each change recomputes the end label with the current nciclos.
        dpfechaini.init(
                FuncGeneBD.GetYear(fechaini),
                FuncGeneBD.GetMes(fechaini)-1,
                FuncGeneBD.GetDay(fechaini),
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view,
                                              int anyo, int mes, int dia) {
                        fechaini= FuncGeneBD.CreaFecha(dia,mes+1,anyo);
                        tvfechafin.setText(FuncGeneBD.DatetoStr(DatosCompartidos.formatDate, FuncGeneBD.DateAdd(fechaini,diasTotales*nciclos)));
                    }
                });

        tvfechafin.setText(FuncGeneBD.DatetoStr(DatosCompartidos.formatDate, FuncGeneBD.DateAdd(fechaini,diasTotales*np.getCurrent())));

        Button bgenerar=(Button)findViewById(R.id.ButtonGenerar);
        bgenerar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The limit is counted in days: a 14-day pattern allows up to 52 cycles (728
                // days), while 53 cycles (742 days) is refused.
                if (nciclos*turnoCompleto.size()>730) // no mas de dos anyos de una vez
                {
                    FuncGeneBD.ponerMensaje(GeneraTurno.this, getString(R.string.generaturno_msg_nomas2anyos));

                }
                else
                {
                    // The end date is read back from the label, so DatosCompartidos.formatDate
                    // must parse what it formats; the check and the deletion end on the day before
                    // it, the last generated day.
                    Date fechafin=FuncGeneBD.DateAdd(FuncGeneBD.StrtoDate(DatosCompartidos.formatDate,tvfechafin.getText().toString()),-1);
                    // Both counts cover the whole range from the start to the last generated day.
                    // A non-zero count in either table routes through the delete confirmation
                    // instead of generating straight away.
                    String dias_turno_orig=FuncGeneBD.runSelect(DatosCompartidos.db,"select count(*) from dias_turno_orig where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin)+"'");
                    String cambios_turno=FuncGeneBD.runSelect(DatosCompartidos.db,"select count(*) from cambiosturno where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin)+"'");
                    if (!dias_turno_orig.equals("0") || !cambios_turno.equals("0"))
                    {
                        pedirConfirmacionBorrado(fechaini,fechafin);
                    }
                    else
                    {
                        mtask=new GeneraTurnoTask(GeneraTurno.this,fechaini,fechafin);
                        mtask.execute();
                    }
                }
            }
        });

        // These three checks come after all listeners are wired. Each one hands a message to
        // ponerMensajeYTerminar: expired state, a pattern with no days, or a label not found in
        // hm_incidencias.
        if (DatosCompartidos.expirado)
        {
            FuncGeneBD.ponerMensajeYTerminar(GeneraTurno.this,getString(R.string.main_msg_download));
        }

        if (diasTotales==0)
        {
            FuncGeneBD.ponerMensajeYTerminar(GeneraTurno.this,getString(R.string.generaturno_nopatron));
        }

        if (!etiq_erronea.equals(""))
        {
            FuncGeneBD.ponerMensajeYTerminar(GeneraTurno.this, getString(R.string.generaturno_msg_etiqnodefinida, etiq_erronea));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
        {
            DatosCompartidos.InitializeApp(this);
        }
    }

    /**
     * On accept, deletes shift days, shift changes and notes over the range and then starts
     * generation. On refusal, nothing is deleted and the not-generated message is shown.
     */
    private void pedirConfirmacionBorrado(final Date fini,final Date ffin)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirmacion));
        builder.setMessage(getString(R.string.generaturno_msg_borramos));

        builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from dias_turno_orig where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", ffin)+"'");
                FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from cambiosturno where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", ffin)+"'");
                FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from notas where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd", ffin)+"'");
                dialog.cancel();
                // Runs only after the three deletes have been issued, so the inserts do not meet
                // rows left in the range.
                mtask=new GeneraTurnoTask(GeneraTurno.this,fini,ffin);
                mtask.execute();
            }
        });
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                FuncGeneBD.ponerMensaje(GeneraTurno.this, getString(R.string.generaturno_turnonogenerado));
            }
        });
        builder.create();

        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Stops a running generation before leaving. Its cancelled transaction keeps none of its
        // rows.
        if (mtask!=null && mtask.getStatus()!=AsyncTask.Status.FINISHED)
            mtask.cancel(true);

        Intent intent=new Intent();
        intent.putExtra("generado",generado);
        setResult(RESULT_CANCELED,intent);
        super.onBackPressed();
    }

    /**
     * Reads the ciclos rows of the current shift ordered by nsemana and splits each turnos_semana
     * on single spaces. Each label is appended to turnoCompleto and counted in diasTotales.
     * Returns the last label that has no entry in hm_incidencias, or "" when all are known.
     */
    public String getNumeroDiasPatron()
    {
        int i;
        String salida="";
        Cursor c;
        String[] etiquetas;
        c=DatosCompartidos.db.rawQuery("select nsemana,turnos_semana from ciclos where idturno="+DatosCompartidos.idturno+" order by nsemana",null);
        if (c.moveToFirst())
        {
            do
            {
                etiquetas=c.getString(c.getColumnIndex("turnos_semana")).split(" ");
                if (etiquetas.length!=0)
                {
                    diasTotales+=etiquetas.length;
                    for (i=0;i<etiquetas.length;i++)
                    {
                        // An unknown label would also make the insert's getHoras() call throw,
                        // which rolls the whole run back. onCreate therefore refuses to continue
                        // when this returns a label.
                        if (DatosCompartidos.hm_incidencias.get(etiquetas[i])==null)
                            salida=etiquetas[i];
                        turnoCompleto.add(etiquetas[i]);
                    }
                }
            }
            while(c.moveToNext());
        }
        c.close();
        return salida;
    }

    /**
     * Runs generaTurno off the UI thread. pdd is shown before the run, updated with each published
     * percentage, and dismissed in onPostExecute.
     */
    private class GeneraTurnoTask extends AsyncTask<String,Integer,Object>
    {

        private Context context;
        Date fechafin;
        Date fechaini;

        public GeneraTurnoTask(Context context,Date fechaini,Date fechafin)
        {
            super();
            this.context=context;
            this.fechafin=fechafin;
            this.fechaini=fechaini;
        }



        /**
         * All inserts share one transaction. Cancelling returns before setTransactionSuccessful,
         * and any exception skips it too, so endTransaction in finally rolls back every row of the
         * run. It returns true only when the rows are kept.
         */
        public boolean generaTurno(Date fini,Date ffin)
        {
            int i,j,contador=0,total;
            Date fec=fini;

            // The total count of days to insert, used only to scale progress. For example, 14
            // labels times 3 cycles gives 42.
            total= nciclos*turnoCompleto.size();
            try
            {
                DatosCompartidos.db.beginTransaction();
                // The outer loop repeats the full pattern. Because fec advances one day per label,
                // cycle two begins the day after cycle one ends.
                for (j=0;(j<nciclos);)
                {
                    for (i=0;i<turnoCompleto.size();i++) //usamos turnocompleto que puede contener mas dias que los 7 de una semana
                    {
                        // al cancelar se termina la transaccion sin confirmarla
                        if (isCancelled())
                            return false;
                        generado=true;
                        FuncGeneBD.runUpDelInsSinCommit(DatosCompartidos.db,"insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia)  values("+DatosCompartidos.idturno+",'"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fec)+"','"+turnoCompleto.get(i)+"',"+String.valueOf(DatosCompartidos.hm_incidencias.get(turnoCompleto.get(i)).getHoras())+")");

                        fec=FuncGeneBD.DateAdd(fec,1);
                        // Progress is published before contador grows, so the first value is 0 and
                        // the last is below 100. For 42 days the last is (int)(41/42*100) = 97.
                        publishProgress( (int) ((contador / (float) total) * 100));
                        contador++;
                    }
                    j++;
                }
                DatosCompartidos.db.setTransactionSuccessful();
                return true;
            }
            catch(Exception e)
            {
                System.out.println(e.getMessage());
            }
            finally
            {
                DatosCompartidos.db.endTransaction();
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The declared result type is Object, so the Boolean returned here is cast back in
            // onPostExecute.
            return generaTurno(fechaini,fechafin);
        }

        @SuppressWarnings("deprecation")
        protected void onPreExecute(){
            pdd.show();
        }

        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            pdd.setProgress(values[0]);
        }

        /**
         * A cancelled task gets onCancelled instead, so this message follows only runs that were
         * not cancelled. A run whose transaction was rolled back says that no shift was generated.
         */
        protected void onPostExecute(Object result) {
            if (pdd.isShowing())
                pdd.dismiss();
            // Skips the message when the activity is already finishing, for example after
            // ponerMensajeYTerminar or back.
            if (!((Activity)context).isFinishing())
                FuncGeneBD.ponerMensaje(GeneraTurno.this, context.getString((Boolean) result ? R.string.generaturno_turno_generado : R.string.generaturno_turnonogenerado));
        }

    }

}
