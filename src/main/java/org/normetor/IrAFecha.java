/*
 * Lets the user pick a month and year and returns them to the caller. The result is RESULT_OK with
 * the extras "anyo" and "mes", and the activity then finishes.
 */
package org.normetor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Date;

public class IrAFecha extends AppCompatActivity {

    int nanyo;
    int nmes;
    Date fechaini;
    Date fechafin;
    int diasTotales=0;
    ArrayAdapter<String>adapter;
    ArrayList<String>turnoCompleto=new ArrayList<String>();
    private ProgressDialog pdd;
    boolean borrado=false;

    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.irafecha);

        fechaini=new Date();
        fechafin=fechaini;

        NumberPicker np_mes=(NumberPicker)findViewById(R.id.irmes);
        // Months are 1-based here, 1 to 12, so the returned "mes" does not need the DatePicker
        // shift.
        np_mes.setRange(1, 12);
        np_mes.setFocusableInTouchMode(true);
        np_mes.setCurrent(FuncGeneBD.GetMes(new Date()));
        // Taken from the picker so that pressing the button without touching it returns the
        // current month. The year below works the same way.
        nmes=np_mes.mCurrent;

        np_mes.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker nump, int oldvalue, int newvalue) {
                nmes=newvalue;
            }
        });

        NumberPicker np_anyo=(NumberPicker)findViewById(R.id.iranyo);
        int anyo_act=FuncGeneBD.GetYear(new Date());
        // Offers twenty years on either side of the current year, for example 2000 to 2040 when
        // the current year is 2020.
        np_anyo.setRange(anyo_act-20, anyo_act+20);
        np_anyo.setCurrent(anyo_act);
        nanyo=np_anyo.mCurrent;

        np_anyo.setOnChangeListener(new NumberPicker.OnChangedListener() {
            @Override
            public void onChanged(NumberPicker nump, int oldvalue, int newvalue) {
                nanyo = newvalue;
            }
        });

        Button birafecha=(Button)findViewById(R.id.ButtonIrAFecha);
        birafecha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent intent=new Intent();
                intent.putExtra("anyo", nanyo);
                intent.putExtra("mes", nmes);
                setResult(RESULT_OK,intent);
                finish();

            }
        });
    }

}
