/*
 * Shows shift statistics for one month or a whole year. A background task reads each day's label
 * and hours for the period from the database, applies that day's recorded shift changes, and
 * totals the hours per label. The table is then built on the UI thread. onCreate turns the month
 * and year extras into a date range and starts the task, and its onPostExecute calls
 * PresentarEstadisticas only after calculaEstadisticas has filled the shared maps and totalHoras.
 * Month index 12 stands for the whole year, which also adds rows for theoretical hours and the
 * difference.
 */
package org.normetor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EstadisticasResultNew extends AppCompatActivity {

    /**
     * Table that PresentarEstadisticas empties and refills on each call.
     */
    TableLayout tl_estadisticas;
    /**
     * One TotalHoras per day, keyed by the date string exactly as read from the database in
     * yyyy-MM-dd form; a date returned twice keeps the later row.
     */
    HashMap<String,TotalHoras> estadisticas = new HashMap();
    /**
     * Number of days per final label, kept as Float, so a count of three shows as "3.0".
     */
    HashMap<String,Float> conteosInci = new HashMap();
    /**
     * Hours per final label, filled in the same loop as conteosInci, so both maps always have the
     * same keys and horasInci.get in PresentarEstadisticas finds each one.
     */
    HashMap<String,Float> horasInci = new HashMap();

    /**
     * Indexed by mesSelec: 0 to 11 for the months and 12 for the whole year, so the resource array
     * that replaces it must hold at least 13 entries.
     */
    String[] meses = {"Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre",
            "Octubre","Noviembre","Diciembre","Todo el año"};
    /**
     * Raw extra string, which may not be a number; PresentarEstadisticas falls back to the
     * database in that case.
     */
    String horas_teor_anuales;
    /**
     * Written by the background task and read on the UI thread only after the task finishes.
     */
    float totalHoras = 0;
    /**
     * mesSelec is a zero-based month (0 for the first month) or 12 for the whole year.
     */
    int mesSelec,anyoSelec;
    Date fechaini,fechafin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.estadisticasresult);
        meses = getResources().getStringArray(R.array.estadmeses);
        Intent sender = getIntent();
        // The launching intent must carry the extras mes, anyo and horas_teor.
        mesSelec = sender.getExtras().getInt("mes");
        anyoSelec = sender.getExtras().getInt("anyo");
        horas_teor_anuales = sender.getExtras().getString("horas_teor");

        // creo la tabla
        tl_estadisticas = (TableLayout) findViewById(R.id.tl_estadisticas);
        tl_estadisticas.setStretchAllColumns(true);
        tl_estadisticas.setShrinkAllColumns(true);

        Button button = (Button) findViewById(R.id.b_calcular);


        // Example: mesSelec 1 builds a range from day 1 of month 2 to day UltimoDiaMes(2,
        // anyoSelec) of that month.
        if (mesSelec != 12) {
            // CreaFecha is called as day, month, year with a one-based month, hence mesSelec+1.
            Date fechaini= FuncGeneBD.CreaFecha(1,mesSelec+1,anyoSelec);
            Date fechafin= FuncGeneBD.CreaFecha(FuncGeneBD.UltimoDiaMes(mesSelec+1,anyoSelec),mesSelec+1,anyoSelec);
            new CalculaEstadisticasTask(this,fechaini,fechafin).execute();
        }
        else {
            // Whole year: day 1 of month 1 through day 31 of month 12.
            Date fechaini= FuncGeneBD.CreaFecha(1,1,anyoSelec);
            Date fechafin= FuncGeneBD.CreaFecha(31,12,anyoSelec);
            new CalculaEstadisticasTask(this,fechaini,fechafin).execute();
        }
    }


    /**
     * Must run on the UI thread after calculaEstadisticas. It lays out a title row, a header, one
     * row per label in HashMap order with no fixed sorting, and then the totals.
     */
    public void PresentarEstadisticas() {

        tl_estadisticas.removeAllViews();
        tl_estadisticas.addView(GetRow1column(meses[mesSelec]));
        tl_estadisticas.addView(GetRow3Header(getString(R.string.estad_incidencia),getString(R.string.estad_numero), "Horas"));

        Iterator<Map.Entry<String, Float>> it = conteosInci.entrySet().iterator();
        while (it.hasNext())  {
            Map.Entry<String, Float> e = it.next();
            // Each row shows "(label) description", the number of days and the hours for that
            // label.
            tl_estadisticas.addView(GetRow3columns("(" + e.getKey() + ") " + DatosCompartidos.getDescripIncidencia(e.getKey()),
                    e.getValue().toString(), horasInci.get(e.getKey()).toString()));
        }

        // Sum over every day of the period, whatever its label.
        tl_estadisticas.addView(GetRow3columns(getString(R.string.estad_totalhoras), "", String.valueOf(totalHoras)));
        // The theoretical-hours and difference rows are added only for the whole-year view.
        if (mesSelec==12) {
            tl_estadisticas.addView(GetRow3columns(getString(R.string.estad_horas_teoricas), "", horas_teor_anuales));
            // The difference uses the horas_teor extra shown in the row above, or the hours stored
            // for the year in horas_teor_anuales when that is not a number. For example, 1650
            // worked minus 1600 theoretical shows 50.
            float horas_teor;
            try { horas_teor=Float.parseFloat(horas_teor_anuales); } catch (NumberFormatException e) { horas_teor=Float.parseFloat(getHorasTeor(anyoSelec)); }
            float diferencia = totalHoras - horas_teor;
            tl_estadisticas.addView(GetRow3columns(getString(R.string.estad_diferencia), "", String.valueOf(FuncGeneBD.Redondeo(diferencia))));
        }
    }


    /**
     * Reads the theoretical hours for the shared shift id and the given year. With no row,
     * runSelect's null becomes "0", so the caller parses 0 and the difference equals totalHoras.
     */
    public String getHorasTeor(int anyo){
        String horas_teor= FuncGeneBD.runSelect(DatosCompartidos.db,"select horas from horas_teor_anuales "+
                "where idturno="+DatosCompartidos.idturno+" and anyo="+anyo);
        if (horas_teor==null) horas_teor="0";
        return horas_teor;
    }

    /**
     * Single centred cell with large text, used for the period title.
     */
    public TableRow GetRow1column(String strcol){

        TableRow.LayoutParams lp;

        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER_HORIZONTAL);
        // Zero width plus a weight makes the cell take its width from the weight rather than from
        // its text length.
        lp = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 0.75f);
        lp.setMargins(1, 1, 1, 1);

        TextView tv_col1 = new TextView(this);
        tv_col1.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_col1.setLayoutParams(lp);
        tv_col1.setText(strcol);
        tv_col1.setPadding(3, 3, 3, 3);
        tv_col1.setTextSize(26);
        tv_col1.setBackgroundResource(R.drawable.layer_list);
        tv_col1.setShadowLayer(2,1,1,Color.BLACK);
        tr.addView(tv_col1);

        return tr;
    }

    /**
     * Two-column header on a blue gradient; the 0.75 and 0.25 weights split the width three to
     * one.
     */
    public TableRow GetRow2Header(String col1,String col2){

        TableRow.LayoutParams lp,lp2;

        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER_HORIZONTAL);
        lp = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 0.75f);
        lp.setMargins(1, 1, 1, 1);

        TextView tv_col1 = new TextView(this);
        tv_col1.setLayoutParams(lp);
        tv_col1.setText(col1);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF449DEF,0xFF2F6699});
        gd.setGradientRadius(0.75f*360);
        tv_col1.setBackgroundDrawable(gd);
        tv_col1.setShadowLayer(2,1,1,Color.BLACK);
        tv_col1.setPadding(3, 0, 0, 0);
        tv_col1.setTextSize(24);
        tr.addView(tv_col1);


        lp2 = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
        lp2.setMargins(1, 1, 1, 1);
        TextView tv_col2 = new TextView(this);
        tv_col2.setLayoutParams(lp2);
        tv_col2.setText(col2);
        tv_col2.setTextSize(24);
        GradientDrawable gd2 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF449DEF,0xFF2F6699});
        gd2.setGradientRadius(0.75f*360);
        tv_col2.setBackgroundDrawable(gd2);
        tv_col2.setShadowLayer(2,1,1,Color.BLACK);
        tv_col2.setPadding(3, 0, 0, 0);
        tr.addView(tv_col2);

        return tr;
    }


    /**
     * Two-column data row with black text on gradient_bg and the value right-aligned.
     */
    public TableRow GetRow2columns(String col1,String col2){

        TableRow.LayoutParams lp,lp2;

        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER_HORIZONTAL);
        lp = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 0.75f);
        lp.setMargins(1, 1, 1, 1);

        TextView tv_col1 = new TextView(this);
        tv_col1.setLayoutParams(lp);
        tv_col1.setText(col1);
        tv_col1.setTextSize(20);
        GradientDrawable gd2 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFFA276EB,0xFF6A3AB2});
        gd2.setGradientRadius(0.75f*360);
        tv_col1.setBackgroundResource(R.drawable.gradient_bg);
        tv_col1.setTextColor(Color.BLACK);
        tv_col1.setPadding(3, 6, 0, 6);
        tr.addView(tv_col1);


        lp2 = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
        lp2.setMargins(1, 1, 1, 1);
        TextView tv_col2 = new TextView(this);
        tv_col2.setLayoutParams(lp2);
        tv_col2.setText(col2);
        tv_col2.setTextSize(20);
        tv_col2.setTextColor(Color.BLACK);
        tv_col2.setBackgroundResource(R.drawable.gradient_bg);
        tv_col2.setGravity(Gravity.RIGHT);
        tv_col2.setPadding(0, 6, 3, 6);
        tr.addView(tv_col2);

        return tr;
    }



    /**
     * Three-column header with the same 0.75, 0.25, 0.25 weights as GetRow3columns, so the header
     * cells line up with the data cells.
     */
    public TableRow GetRow3Header(String col1,String col2, String col3){

        TableRow.LayoutParams lp,lp2,lp3;

        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER_HORIZONTAL);
        lp = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 0.75f);
        lp.setMargins(1, 1, 1, 1);

        TextView tv_col1 = new TextView(this);
        tv_col1.setLayoutParams(lp);
        tv_col1.setText(col1);
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF449DEF,0xFF2F6699});
        gd.setGradientRadius(0.75f*360);
        tv_col1.setBackgroundDrawable(gd);
        tv_col1.setShadowLayer(2,1,1,Color.BLACK);
        tv_col1.setPadding(3, 0, 0, 0);
        tv_col1.setTextSize(20);
        tr.addView(tv_col1);


        lp2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
        lp2.setMargins(1, 1, 1, 1);
        TextView tv_col2 = new TextView(this);
        tv_col2.setLayoutParams(lp2);
        tv_col2.setText(col2);
        tv_col2.setTextSize(20);
        GradientDrawable gd2 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF449DEF,0xFF2F6699});
        gd2.setGradientRadius(0.75f*360);
        tv_col2.setBackgroundDrawable(gd2);
        tv_col2.setShadowLayer(2,1,1,Color.BLACK);
        tv_col2.setPadding(3, 0, 0, 0);
        tr.addView(tv_col2);


        lp3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
        lp3.setMargins(1, 1, 1, 1);
        TextView tv_col3 = new TextView(this);
        tv_col3.setLayoutParams(lp3);
        tv_col3.setText(col3);
        tv_col3.setTextSize(20);
        GradientDrawable gd3 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF449DEF,0xFF2F6699});
        gd3.setGradientRadius(0.75f*360);
        tv_col3.setBackgroundDrawable(gd3);
        tv_col3.setShadowLayer(2,1,1,Color.BLACK);
        tv_col3.setPadding(3, 0, 0, 0);
        tr.addView(tv_col3);

        return tr;
    }


    /**
     * Three-column data row with weights in the ratio 3:1:1; the second and third cells are
     * right-aligned for the numbers.
     */
    public TableRow GetRow3columns(String col1,String col2,String col3){

        TableRow.LayoutParams lp,lp2,lp3;

        TableRow tr = new TableRow(this);
        tr.setGravity(Gravity.CENTER_HORIZONTAL);
        lp = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 0.75f);
        lp.setMargins(1, 1, 1, 1);

        TextView tv_col1 = new TextView(this);
        tv_col1.setLayoutParams(lp);
        tv_col1.setText(col1);
        tv_col1.setTextSize(16);
        GradientDrawable gd2 = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFFA276EB,0xFF6A3AB2});
        gd2.setGradientRadius(0.75f*360);
        tv_col1.setBackgroundResource(R.drawable.gradient_bg);
        tv_col1.setTextColor(Color.BLACK);
        tv_col1.setPadding(3, 6, 0, 6);
        tr.addView(tv_col1);


        lp2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
        lp2.setMargins(1, 1, 1, 1);
        TextView tv_col2 = new TextView(this);
        tv_col2.setLayoutParams(lp2);
        tv_col2.setText(col2);
        tv_col2.setTextSize(16);
        tv_col2.setTextColor(Color.BLACK);
        tv_col2.setBackgroundResource(R.drawable.gradient_bg);
        tv_col2.setGravity(Gravity.RIGHT);
        tv_col2.setPadding(0, 6, 3, 6);
        tr.addView(tv_col2);

        lp3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
        lp3.setMargins(1, 1, 1, 1);
        TextView tv_col3 = new TextView(this);
        tv_col3.setLayoutParams(lp3);
        tv_col3.setText(col3);
        tv_col3.setTextSize(16);
        tv_col3.setTextColor(Color.BLACK);
        tv_col3.setBackgroundResource(R.drawable.gradient_bg);
        tv_col3.setGravity(Gravity.RIGHT);
        tv_col3.setPadding(0, 6, 3, 6);
        tr.addView(tv_col3);

        return tr;
    }



    /**
     * Record for one day: its label and hours, first from dias_turno_orig and then possibly
     * overwritten by that day's shift changes.
     */
    class TotalHoras {
        String Incidencia;
        float horas;
        boolean EsFestivo=false;

        public TotalHoras(String i, float h) {
            Incidencia = i;
            horas = h;
        }

        public String getIncidencia() {
            return Incidencia;
        }
        public void setIncidencia(String incidencia) {
            Incidencia = incidencia;
        }
        public float getHoras() {
            return horas;
        }
        public void setHoras(float horas) {
            this.horas = horas;
        }
        public boolean isEsFestivo() {
            return EsFestivo;
        }
        public void setEsFestivo(boolean esFestivo) {
            EsFestivo = esFestivo;
        }
    }

    /**
     * Runs the database work off the UI thread and shows a progress dialog while it runs.
     */
    public class CalculaEstadisticasTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute.
         */
        private final ProgressDialog dialog;
        Context ctx;
        private Date fechafin,fechaini;

        public CalculaEstadisticasTask(Context context,Date fini,Date ffin) {
            super();
            ctx = context;
            fechafin=ffin;
            fechaini=fini;
            dialog = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground starts.
            dialog.setMessage(getString(R.string.estad_calcuestad));
            dialog.show();
        }


        @Override
        protected Boolean doInBackground(String... args) {
            // Runs on a worker thread and only fills the outer maps and totalHoras; it touches no
            // views.
            calculaEstadisticas(fechaini,fechafin);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Runs on the UI thread after doInBackground, so the maps are complete when the table
            // is built.
            PresentarEstadisticas();
        }



        /**
         * The maps are cleared first so that running the task again does not add the new period
         * to the counts of the previous one.
         */
        public void calculaEstadisticas(Date fechaini,Date fechafin) {
            estadisticas.clear();
            conteosInci.clear();
            horasInci.clear();

            //Lee los turnos del periodo solicitado
            Cursor c = DatosCompartidos.db.rawQuery("SELECT fecha,etiqueta,horas_dia FROM dias_turno_orig where idturno="
                    + DatosCompartidos.idturno + " and fecha between '"+ FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini) + "' and '"
                    + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin) + "'" , null);

            // An empty period leaves the maps empty, so totalHoras ends at 0 and the table shows
            // only headers and totals.
            if (c.moveToFirst()) {
                do {

                    // Each row gives one day of the shift: its date, label and hours.
                    String idetiqueta=c.getString(c.getColumnIndex("etiqueta"));
                    String fecha = c.getString(c.getColumnIndex("fecha"));
                    if (FuncGeneBD.DiaSemana(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha))==Calendar.SUNDAY) {
                    }

                    float horas_dia=c.getFloat(c.getColumnIndex("horas_dia"));
                    // The date string becomes the key that the shift-change pass below looks up.
                    estadisticas.put(fecha,new TotalHoras(idetiqueta,horas_dia));

                } while (c.moveToNext());
            }
            c.close();


                //Leo los cambios de turno del periodo
                Cursor c2 = DatosCompartidos.db.rawQuery("SELECT distinct fecha FROM cambiosturno where idturno="
                        + DatosCompartidos.idturno  + " and fecha between '"
                        + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini) + "' and '"
                        + FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin) + "'", null);

                // For each distinct date with changes, all of that date's changes are replayed in
                // fechahoracambio order.
                if (c2.moveToFirst()) {
                    do {
                        String fecha = c2.getString(c2.getColumnIndex("fecha"));
                        Cursor c2subquery = DatosCompartidos.db.rawQuery("SELECT etiqueta,horas_cambio,sumar_anterior FROM cambiosturno where idturno="
                                + DatosCompartidos.idturno  + " and fecha='" + fecha + "' order by fechahoracambio", null);

                        // th is the same object held in estadisticas, so changing it in place
                        // updates the map entry.
                        TotalHoras th=estadisticas.get(fecha);
                        if (c2subquery.moveToFirst()) {
                            do {
                                // Example: a day of 8 hours gets a change with sumar_anterior 0
                                // and 4 hours, giving 4. A later change with sumar_anterior 1 and
                                // 2 hours then gives 6.
                                if (c2subquery.getInt(c2subquery.getColumnIndex("sumar_anterior"))==1) {
                                    th.horas += c2subquery.getFloat(c2subquery.getColumnIndex("horas_cambio"));
                                } else {
                                    th.horas = c2subquery.getFloat(c2subquery.getColumnIndex("horas_cambio"));
                                }
                                // la incidencia del dia es la del ultimo cambio
                                if (c2subquery.isLast()) {
                                    th.Incidencia = c2subquery.getString(c2subquery.getColumnIndex("etiqueta"));
                                }

                            } while (c2subquery.moveToNext());
                        }
                        c2subquery.close();
                    } while (c2.moveToNext());
                }
                c2.close();


                // Reset before summing so that a second run does not add to the previous total.
                totalHoras = 0;
                Iterator<Map.Entry<String, TotalHoras>> it = estadisticas.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, TotalHoras> e = it.next();
                    TotalHoras th = e.getValue();

                    // Each day counts once, under the label it ends with; three days ending with
                    // the same label give 3.0.
                    if (conteosInci.containsKey(th.Incidencia)) {
                        conteosInci.put(th.Incidencia, conteosInci.get(th.Incidencia) + 1);
                    } else
                        conteosInci.put(th.Incidencia, 1f);
                    // Sums the hours each day ends with under its final label.
                    if (horasInci.containsKey(th.Incidencia)) {
                        horasInci.put(th.Incidencia, horasInci.get(th.Incidencia) + th.horas);
                    } else
                        horasInci.put(th.Incidencia, th.horas);

                    // The total equals the sum of all values in horasInci.
                    totalHoras += th.horas;
                }
        }

    }
}
