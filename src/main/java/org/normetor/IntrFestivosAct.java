/*
 * Lets the user add and delete holiday dates in the festivos table, showing the holidays of the
 * year chosen in the date picker. leeFestivosBD refills the shared festivos list, and
 * AdaptadorListaFestivos displays that same list, so every reload or removal is followed by
 * notifyDataSetChanged. Whether anything changed goes back to the caller as the "modificado" extra
 * on back.
 */
package org.normetor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class IntrFestivosAct extends AppCompatActivity {

    AdaptadorListaFestivos adaptadorfestivos;
    /**
     * Display strings in DatosCompartidos.formatDate for one year only. The adapter is built on
     * this very list, so it must be changed in place, never replaced.
     */
    ArrayList<String> festivos=new ArrayList<>();
    boolean modificado=false;
    ArrayAdapter<String>adapter;
    Date fechaini;
    Date fechafin;

    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.intr_festivosact);

        if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
        {
            DatosCompartidos.InitializeApp(this);
        }

        fechaini=new Date();

        // Shows the current year first, matching the picker's initial date.
        leeFestivosBD(FuncGeneBD.GetYear(fechaini));

        ListView lv_festivos=(ListView)findViewById(R.id.Lv_Festivos);
        adaptadorfestivos=new AdaptadorListaFestivos(this);
        lv_festivos.setAdapter(adaptadorfestivos);

        DatePicker dpfechafestivo = (DatePicker) findViewById(R.id.fechafestivo);

        dpfechafestivo.init(
                FuncGeneBD.GetYear(fechaini),
                FuncGeneBD.GetMes(fechaini)-1,
                FuncGeneBD.GetDay(fechaini),
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view,
                                              int anyo, int mes, int dia) {
                        // Compares against the year still held in fechaini, so the list reloads
                        // only when the year changes. fechaini is updated afterwards.
                        if (anyo!=FuncGeneBD.GetYear(fechaini)) {
                            leeFestivosBD(anyo);
                            adaptadorfestivos.notifyDataSetChanged();
                        }
                        fechaini= FuncGeneBD.CreaFecha(dia,mes+1,anyo);
                    }
                });

        Button banyadefestivo=(Button)findViewById(R.id.ButtonAnyadeFestivo);
        banyadefestivo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                String fec=FuncGeneBD.runSelect(DatosCompartidos.db,"select fecha from festivos where fecha='"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini)+"'");
                // A date already stored is ignored, so each holiday appears once.
                if (fec==null) // no existia
                {
                    FuncGeneBD.runUpDelIns(DatosCompartidos.db,"insert into festivos(fecha) values ('"+FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini)+"')");
                    modificado=true;
                    // Reloading from the table keeps the list in date order instead of appending
                    // the new day at the end.
                    leeFestivosBD(FuncGeneBD.GetYear(fechaini));
                    adaptadorfestivos.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        intent.putExtra("modificado",modificado);
        setResult(RESULT_CANCELED,intent);
        super.onBackPressed();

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
     * Replaces the list contents with the holidays whose stored yyyy-MM-dd year matches, in date
     * order, converted to the display format. A year with no rows leaves the list empty.
     */
    public void leeFestivosBD(int year)
    {
        String fecha;
        festivos.clear();
        Cursor c=DatosCompartidos.db.rawQuery("SELECT fecha from festivos\t"+" where strftime('%Y',fecha) ='"+year+"' order by fecha",null);
        if (c.moveToFirst())
        {
            do
            {
                fecha=c.getString(c.getColumnIndex("fecha"));
                festivos.add(FuncGeneBD.DatetoStr(DatosCompartidos.formatDate,FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha)));
            }
            while(c.moveToNext());
        }
        c.close();
    }

    /**
     * Each row shows one date and a delete button bound to that row's position.
     */
    class AdaptadorListaFestivos extends ArrayAdapter<String> {

        Activity context;

        AdaptadorListaFestivos(Activity context) {
            super(context, R.layout.listview_festivos, festivos);

            this.context=context;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View item=convertView;

            // Recycled rows are reused, and the text and click listener are set again for the new
            // position each time.
            if (item==null)
            {
                LayoutInflater inflater=context.getLayoutInflater();
                item=inflater.inflate(R.layout.listview_festivos, null);
            }

            TextView lblFestivo=(TextView)item.findViewById(R.id.FechaFestivo);
            lblFestivo.setText(festivos.get(position));
            final int pos=position;

            ImageButton ib_borrar=(ImageButton)item.findViewById(R.id.ButtonBorrarFest);
            ib_borrar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    if (festivos.size()!=0)
                    {
                        modificado=true;
                        // Deletion turns the displayed string back into yyyy-MM-dd, so formatDate
                        // must parse what it formats. The database row is removed first, then the
                        // list entry at the same position.
                        FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from festivos where fecha='"+FuncGeneBD.DatetoStr("yyyy-MM-dd",FuncGeneBD.StrtoDate(DatosCompartidos.formatDate,festivos.get(pos)))+"'");
                        festivos.remove(pos);
                        adaptadorfestivos.notifyDataSetChanged();
                    }
                }
            });
            return(item);
        }
    }

}
