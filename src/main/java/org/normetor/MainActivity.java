package org.normetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.normetor.objetos.Casilla;
import org.normetor.objetos.Incidencia;

// MAIN ACTIVITY
// ****************************************************************************************
public class MainActivity extends AppCompatActivity {

    /**
     * Six weeks of seven days; every grid and Casilla array has exactly this many cells.
     */
    public static int maxDias=42;
    private static int height;

    Date fechaActual=new Date();
    /**
     * Replaced from resources in onCreate. It is indexed with GetMes()-1, so months 1..12 map to
     * 0..11.
     */
    String mesesLargos[] = {"ENERO","FEBRERO","MARZO","ABRIL","MAYO","JUNIO","JULIO","AGOSTO","SEPTIEMBRE","OCTUBRE","NOVIEMBRE","DICIEMBRE"};
    String dias_semana[]={"L","M","X","J","V","S","D"};

    // Colores fondo del los meses en formato integer
    Integer colorMeses[] = {-9830551,-74219,-6591233,-6784511,-27243,-6974059,-6870123,-6870229,-13948117,-13909205,
            -13909055,-3947583,-3975231};

    Integer colorMeses2[] = {R.drawable.fondo_dianormal3amar,R.drawable.fondo_dianormal3azul,R.drawable.fondo_dianormal3verde};

    // Colores texto de las ETIQUETAS en formato integer
    int colorEtiqCambioDeTurnoMesActual=0xFFF54236;
    int colorEtiqCambioDeTurnoOtroMes  =0xFFFF8A8A;
    int colorEtiqSinCambioDeTurnoMesActual=0xFF000000;
    int colorEtiqSinCambioDeTurnoOtroMes  =0xFF666666;

    // Color de fondo festivos
    int colorFondoFestivo=0xFFFFAAAA;
    int colorPuntoNotas=0xFFFFFF00;
    /**
     * Fully transparent, so the dot keeps its space but cannot be seen.
     */
    int colorPuntoNotasTransp=0x00000000;

    AnimationDrawable animationAtras,animationAdel;
    private boolean Finalizado=false;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds; the L makes the product a long.
     */
    private final long ONE_DAY = (1000 * 60 * 60 * 24L);

    // Variables para controlar el viewpager
    int pagActual,pagAnterior;
    int focusedPage;
    // El número inicial se puede modificar si se quiere aumentar o disminuir el número de meses anteriores y posteriores
    static int MAXPAGES = 500;
    Date fechaVisualizada;
    private ViewPager viewPager;

    TextView tv_mes,tv_anyo,tv_a_modificar;

    private ProgressDialog pdd;

    /**
     * The middle page of the pager, which shows the month of fechaVisualizada.
     */
    int initialPage=MAXPAGES/2;

    MyPagerAdapter adapter;

    // Hash map de las colecciones de celdas (del día del mes) por mes.
    HashMap<String, Casilla[]> CasillasTodosMeses=new HashMap<String, Casilla[]>();

    boolean primeraEjecucion=false;

    ImageView imageAnim;
    LinearLayout root;

   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       // Establecer el layout para la actividad
       setContentView(R.layout.main);

       final ActionBar mActionBar = getSupportActionBar();
       mActionBar.setDisplayShowHomeEnabled(false);
       mActionBar.setDisplayShowTitleEnabled(false);

       LayoutInflater mInflater = LayoutInflater.from(this);

       View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

       tv_anyo = (TextView) mCustomView.findViewById(R.id.anyoActual);
       // This is placeholder text; both views are set from fechaVisualizada further down in
       // onCreate.
       tv_anyo.setText("2017");

       tv_mes = (TextView) mCustomView.findViewById(R.id.mesActual);
       tv_mes.setText("MAYO");

       mActionBar.setCustomView(mCustomView);
       mActionBar.setDisplayShowCustomEnabled(true);

       // This is the space left for the calendar after 105dp of bars; getView splits it into six
       // rows.
       height=getHeightScreen() - (int) convertDpToPixel(105, this);

       // Este flag mantiene la pantalla encendida mientras la app está visible
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

       // The shared database can be closed by onDestroy or by an import, so it is reopened only
       // when needed; onResume repeats the same check.
       if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
           DatosCompartidos.InitializeApp(this);

       // Crear el array de los meses largos del año
       mesesLargos=getResources().getStringArray(R.array.meses);
       dias_semana=getResources().getStringArray(R.array.diassemanaAbrev);

       pdd = new ProgressDialog(this);
       pdd.setMessage(getString(R.string.main_cargando));
       pdd.setIndeterminate(false);

       // Obtener la fecha del primer mes a representar (que será la primera página del viewPager)
       fechaVisualizada=calculaFechaVisualizada(fechaActual);

       // Visualizar mes y año en la action bar
       tv_mes.setText(mesesLargos[FuncGeneBD.GetMes(fechaVisualizada)-1]);
       tv_anyo.setText(String.valueOf(FuncGeneBD.GetYear(fechaVisualizada)));

       // Declaración del viewpager
       viewPager = (ViewPager) findViewById(R.id.viewPager);

       // Según que sea la primera página o no se generará un grid u otro
       adapter = new MyPagerAdapter(this);

       viewPager.setAdapter(adapter);
       viewPager.setCurrentItem(initialPage);

       // Listener del cambio de página para visualizar en el action bar el mes y el anyo actual
       viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

           public void onPageSelected(int page) {

               // This is the month offset from the start: page 252 with initialPage 250 shows
               // fechaVisualizada plus two months.
               int positionRelative=page - initialPage;
               Date fecha=FuncGeneBD.AddMonts(fechaVisualizada, positionRelative);
               tv_anyo.setText(String.valueOf(FuncGeneBD.GetYear(fecha)));
               tv_mes.setText(mesesLargos[FuncGeneBD.GetMes(fecha) - 1]);

           }

           public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
           }

           public void onPageScrollStateChanged(int state) {

               if (state==ViewPager.SCROLL_STATE_DRAGGING)
               {
                   // This records the relative page at the moment a drag starts.
                   pagAnterior=viewPager.getCurrentItem() - initialPage;
               }

           }
       });

       // Si la db viene expirada, avisar al usuario
       if (DatosCompartidos.expirado)
            FuncGeneBD.ponerMensaje(this,getString(R.string.main_msg_download));
   }

    /**
     * Holds the grid for each page number, shared by the pager adapter and ponerTextViewOfPage;
     * each new adapter replaces it.
     */
    private HashMap<Integer, LinearLayout> views;

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE){
            int originalScreenLayout = config.screenLayout;
            // The reported size is capped at LARGE only for this call and then restored, so the
            // rest of the app still sees the real screen size.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This converts against the 160dpi baseline: 105dp at 320dpi is 210px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px A value in px (pixels) unit. Which we need to convert into db
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertDpToPixel: 210px at 320dpi is 105dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }


    /** Called when our Activity is resumed */
    @Override
    public void onResume() {
        super.onResume();

        if (DatosCompartidos.db==null || !DatosCompartidos.db.isOpen())
            DatosCompartidos.InitializeApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cerrar siempre la BD
        DatosCompartidos.usdbh.close();

        // This runs after the database is closed and only sends a broadcast.
        ActualizarWidgets();
    }

    public int getHeightScreen() {

        DisplayMetrics dMetrics = new DisplayMetrics();
        int width;
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

        // In portrait the width < height
        width = dMetrics.widthPixels;
        return dMetrics.heightPixels;
    }

    private void ActualizarWidgets() {

        // Vamos a enviar un broadcast para que el widget refresque automáticamente
        Intent intent = new Intent(this, MiWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);     //Esto tiene que ser un intent llamado así
        // Obtenemos los identificadores de los distintos widget añadidos a la pantalla principal
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), MiWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);     //este extra es de tipo "int[] "
        // The broadcast targets MiWidget explicitly, with the ids of all its placed instances; if
        // none are placed, the array is empty.
        sendBroadcast(intent);
    }

    /**
     * This rebuilds the calendar from scratch: a new adapter reads its three starting pages from
     * the database again, and the pager jumps back to initialPage, the month of fechaActual.
     */
    public void inicializar()
    {
        // Obtener la fecha del primer mes a representar (que será la primera página del viewPager)
        fechaVisualizada = calculaFechaVisualizada(fechaActual);

        // Visualizar mes y año en la action bar
        tv_mes.setText(mesesLargos[FuncGeneBD.GetMes(fechaVisualizada) - 1]);
        tv_anyo.setText(String.valueOf(FuncGeneBD.GetYear(fechaVisualizada)));

        // Según que sea la primera página o no se generará un grid u otro
        adapter = new MyPagerAdapter(this);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initialPage);

        // Actualizar los widgets con las últimas etiquetas o lo que sea
        ActualizarWidgets();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present

        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return true;

    }

    /** Handling the main menu items */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mesActu,anyoActu,nmeses,anyoini,mesini;

        boolean b=false;
        switch (item.getItemId())
        {
            case R.id.MnuHoy:
                mesActu=FuncGeneBD.GetMes(new Date());
                anyoActu=FuncGeneBD.GetYear(new Date());
                mesini=FuncGeneBD.GetMes(fechaActual);
                anyoini=FuncGeneBD.GetYear(fechaActual);
                nmeses=FuncGeneBD.NumberOfMonthsBetweenDates(anyoini,mesini,anyoActu,mesActu);

                // This uses the same page arithmetic as the go-to-date result, so both land on the
                // same page for a given month.
                viewPager.setCurrentItem(initialPage+nmeses-1);
                b=true;
                break;

            case R.id.MnuCreaPatron:
                Intent i1 = new Intent(this, CreaPatron.class);
                startActivity(i1);
                b=true;
                break;
            case R.id.MnuGeneraTurno:
                Intent i2 = new Intent(this, GeneraTurno.class);
                startActivityForResult(i2, DatosCompartidos.ACT_GENERATURNO);
                b=true;
                break;
            case R.id.MnuIrAFecha:
                Intent i4 = new Intent(this, IrAFecha.class);
                startActivityForResult(i4, DatosCompartidos.ACT_IRAFECHA);
                b=true;
                break;
            case R.id.MnuIntrFestivos:
                Intent i3 = new Intent(this, IntrFestivosAct.class);
                startActivityForResult(i3, DatosCompartidos.ACT_INTRFEST);
                b=true;
                break;
            case R.id.MnuEstadisticas:
                Intent i5 = new Intent(this, EstadisticasAct.class);
                startActivity(i5);
                b=true;
                break;
            case R.id.MnuEtiquetas:
                Intent i6= new Intent(this, MantEtiquetasAct.class);
                startActivityForResult(i6, DatosCompartidos.ACT_MANTETIQ);
                b=true;
                break;
            case R.id.MnuAnyadeVarios:
                Intent i7= new Intent(this, AnyadeVariosAct.class);
                startActivityForResult(i7, DatosCompartidos.ACT_ANYADEVARIOS);
                b=true;
                break;
            case R.id.MnuBorraVarios:
                Intent i8= new Intent(this, BorraVariosAct.class);
                startActivityForResult(i8, DatosCompartidos.ACT_BORRAVARIOS);
                b=true;
                break;
            case R.id.MnuAjustes:
                Intent i9= new Intent(this, PantallaAjustes.class);
                startActivityForResult(i9, DatosCompartidos.ACT_AJUSTES);
                b=true;
                break;
            case R.id.MnuSaveImage:
                captureScreen();
                b=true;
                break;
            case R.id.MnuBorraTurno:
                Intent i10 = new Intent(this, BorraTurno.class);
                startActivityForResult(i10, DatosCompartidos.ACT_DELETE_SHIFTWORK);
                b=true;
                break;
            case R.id.MnuExport:
                if (FuncGeneBD.exportFile()) {
                    FuncGeneBD.ponerMensaje(this,getString(R.string.main_msg_exportacioncorrecta));
                } else {
                    FuncGeneBD.ponerMensaje(this,getString(R.string.main_msg_errorexportacion));
                }
                b=true;
                break;
            case R.id.MnuImport:
                pedirConfirmacionImportacion();
                b=true;
                break;
            case R.id.MnuBackup:
                Intent i15 = new Intent(this, BackupDropboxAct.class);
                startActivity(i15);
                b=true;
                break;
            case R.id.MnuRestore:
                Intent i16 = new Intent(this, RestoreDropboxAct.class);
                startActivityForResult(i16, DatosCompartidos.ACT_RESTOREDROPBOX);
                b=true;
                break;
        }
        if (!b)
          return super.onOptionsItemSelected(item);
        else
          return b;
    }

    private void captureScreen() {
        View v = getWindow().getDecorView().getRootView();
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();

        Bitmap b = v.getDrawingCache();
        File sd = Environment.getExternalStorageDirectory();
        try {
            // If external storage is not writable, nothing is saved and no message is shown.
            if(sd.canWrite()) {
                File dir = new File(Environment.getExternalStorageDirectory() + "/dcim/" + getString(R.string.app_name));
                if (dir != null) {
                    // mkdirs returns false when the folder already exists, so only a folder that
                    // is still missing stops the capture.
                    boolean success = dir.mkdirs();
                    if (!success) {
                        if (!dir.exists())
                            return;
                    }
                }

                // Make a new file name
                File current = new File(sd, "/dcim/" + getString(R.string.app_name)+"/"+tv_anyo.getText().toString()+"-"+tv_mes.getText().toString()+".jpg");
                // Open a file that we can write to
                current.createNewFile();
                // The file is named after the year and month shown in the action bar, e.g.
                // 2017-MAYO.jpg. Saving the same month again truncates and overwrites that file.
                OutputStream os = new FileOutputStream(current);
                try {
                    // And compress the image
                    b.compress(Bitmap.CompressFormat.JPEG, 90, os);
                } finally {
                    // Close the file
                    os.close();
                }
                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                MediaScannerConnection.scanFile(this, new String[] { current.toString() }, null, null);

                FuncGeneBD.ponerMensaje(this,getString(R.string.main_imagesaved));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        v.setDrawingCacheEnabled(false);
    }

    private void pedirConfirmacionImportacion() {

        // Preguntar si se desea importar los datos
        //  1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
            builder.setTitle(getString(R.string.confirmacion));
            builder.setMessage(getString(R.string.main_msg_importar));
            builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            // The database is closed first because importFile replaces its file.
            public void onClick(DialogInterface dialog, int id) {


                // Cerrar siempre la BD
                DatosCompartidos.usdbh.close();

                // User clicked OK button
                if (!FuncGeneBD.importFile()) {
                    FuncGeneBD.ponerMensaje(MainActivity.this,getString(R.string.main_msg_errorimportacion));
                    DatosCompartidos.InitializeApp(MainActivity.this);
                } else {
                    // The connection is reopened and ActualizaBD runs before the calendar is
                    // rebuilt from the imported data.
                    DatosCompartidos.InitializeApp(MainActivity.this);

                    DatosCompartidos.ActualizaBD();

                    inicializar();

                    dialog.cancel();

                    FuncGeneBD.ponerMensaje(MainActivity.this,getString(R.string.main_msg_importacioncorrecta));
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        // 3. Get the AlertDialog from create()
        builder.create();
        builder.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // vemos de que actividad recibimos los datos que nos devuelve
        if (requestCode == DatosCompartidos.ACT_PESTANYASCAMBIOTURNO || (requestCode == DatosCompartidos.ACT_ELEGIRETIQ && resultCode==Activity.RESULT_OK)) {
            // This branch runs for the tabs screen whatever its result, and for the label picker
            // only on RESULT_OK. The flags come as "S" strings, and a missing flag counts as
            // false.
            String nuevaetiq=data.getStringExtra("nuevaetiq");

            if (nuevaetiq!=null) {

                String fecha=data.getStringExtra("fecha");
                String strhayNotas=data.getStringExtra("hayNotas");
                boolean hayNotas=false;
                if (strhayNotas!=null)
                    hayNotas=strhayNotas.equals("S");
                String StrhayCambio=data.getStringExtra("hayCambio");
                boolean hayCambio=false;
                if (StrhayCambio!=null)
                    hayCambio=StrhayCambio.equals("S");

                // This is the page that was open when the day was tapped; it defaults to 1 when
                // absent.
                int positionPage = data.getIntExtra("positionPage", 1);

                // Estas serán las posiciones x las que me tengo que mover para colorear tambien en la página

                ponerTextViewOfPage(positionPage,fecha,nuevaetiq,hayCambio,hayNotas);
                // Overflow cells of the neighbouring months can show the same date, so pages
                // positionPage-1 and positionPage+1 are patched too. A page whose 42 days do not
                // include the date is left unchanged. Each of the three pages must already be in
                // views.
                ponerTextViewOfPage(positionPage-1,fecha,nuevaetiq,hayCambio,hayNotas);
                ponerTextViewOfPage(positionPage+1,fecha,nuevaetiq,hayCambio,hayNotas);

                ActualizarWidgets();
            }
        }

        // These screens report changes in extras while finishing with RESULT_CANCELED; only a true
        // flag triggers a rebuild.
        if (requestCode == DatosCompartidos.ACT_GENERATURNO && resultCode==Activity.RESULT_CANCELED) {
            Boolean generado=data.getBooleanExtra("generado",false);
            if (generado)
                inicializar();
        }

        if (requestCode == DatosCompartidos.ACT_DELETE_SHIFTWORK && resultCode==Activity.RESULT_CANCELED) {
            Boolean borrado=data.getBooleanExtra("borrado",false);
            if (borrado)
                inicializar();
        }

        if (requestCode == DatosCompartidos.ACT_MANTETIQ && resultCode==Activity.RESULT_CANCELED) {
            Boolean modificado=data.getBooleanExtra("modificado",false);
            if (modificado)
                inicializar();
        }

        if (requestCode == DatosCompartidos.ACT_ANYADEVARIOS && resultCode==Activity.RESULT_OK) {
            inicializar();
        }

        if (requestCode == DatosCompartidos.ACT_BORRAVARIOS && resultCode==Activity.RESULT_OK) {
            inicializar();
        }

        if (requestCode == DatosCompartidos.ACT_IRAFECHA && resultCode==Activity.RESULT_OK) {
            int mes=data.getIntExtra("mes",1);
            int anyo=data.getIntExtra("anyo",1);

            int mesini=FuncGeneBD.GetMes(fechaActual);
            int anyoini=FuncGeneBD.GetYear(fechaActual);
            int nmeses=FuncGeneBD.NumberOfMonthsBetweenDates(anyoini,mesini,anyo,mes);

            // This uses the same page arithmetic as the Today menu item, so both land on the same
            // page for a given month.
            viewPager.setCurrentItem(initialPage+nmeses-1);
        }

        if (requestCode == DatosCompartidos.ACT_INTRFEST && resultCode==Activity.RESULT_CANCELED) {
            Boolean modificado=data.getBooleanExtra("modificado",false);
            if (modificado)
                inicializar();
        }

        if (requestCode == DatosCompartidos.ACT_RESTOREDROPBOX && resultCode==Activity.RESULT_CANCELED) {
            Boolean restaurado=data.getBooleanExtra("restaurado",false);
            if (restaurado)
                inicializar();
        }

        if (requestCode == DatosCompartidos.ACT_AJUSTES) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            // The date format is read on every return from settings, but a format change alone
            // does not trigger a rebuild.
            DatosCompartidos.formatDate=pref.getString("formatdate","");

            // Each changed setting is copied into DatosCompartidos and rebuilds the calendar, so
            // changing two settings at once rebuilds twice.
            if (DatosCompartidos.firstdayofweek!= Integer.parseInt(pref.getString("firstday",""))) {
                DatosCompartidos.firstdayofweek= Integer.parseInt(pref.getString("firstday",""));

                inicializar();
            }

            if (DatosCompartidos.background!=Integer.parseInt(pref.getString("background",""))) {
                DatosCompartidos.background=Integer.parseInt(pref.getString("background",""));
                inicializar();
            }

            if (DatosCompartidos.showfestivos!=pref.getBoolean("showfest",true)) {
                DatosCompartidos.showfestivos=pref.getBoolean("showfest",true);
                inicializar();
            }

        }

    }

    private void ponerTextViewOfPage(int positionPage,String fecha, String nuevaEtiq,boolean hayCambio,boolean hayNotas)
    {
        // The page layout holds the GridView as its only child, as built in creaGrid.
        GridView gv = (GridView) views.get(positionPage).getChildAt(0);


        int nmes=((CeldaGridAdapter) gv.getAdapter()).nmes;
        int nanyo=((CeldaGridAdapter) gv.getAdapter()).anyo;

        Casilla[] Casillas=CasillasTodosMeses.get(getClaveAnyoMes(nanyo,nmes));

        int position=-1;
        // All 42 cells are scanned, and dates are compared as 'yyyy-MM-dd' text, so the time of
        // day is ignored. Each date occurs once in a grid, so at most one position matches.
        for (int i=0;i<maxDias;i++)
        {
            String xfec= FuncGeneBD.DatetoStr("yyyy-MM-dd",Casillas[i].getFecha());
            if (xfec.equals(fecha))
                position=i;
        }

        if (position!=-1) {
            Casillas[position].setEtiq(nuevaEtiq);
            Casillas[position].setEsCambioTurno(hayCambio);
            Casillas[position].setConNotas(hayNotas);
            // Other-month and shown festive days keep their grey or red background, as in getView.
            boolean fondoFijo=Casillas[position].isEsDeOtroMes() || (Casillas[position].isEsFestivo() && DatosCompartidos.showfestivos);

            // getChildAt counts only the cells currently laid out, starting at the first visible
            // one. If the cell is off screen, the change to Casillas above is enough, because
            // getView reads Casillas when the cell is drawn.
            position=position-gv.getFirstVisiblePosition();

            if (gv.getChildAt(position)!=null) {
                // Ponerle al punto amarillo las notas
                TextView tv_notas = (TextView) gv.getChildAt(position).findViewById(R.id.grid_item_text_notas);

                if (hayNotas) {
                    tv_notas.setTextColor(colorPuntoNotas);
                }
                else
                {
                    tv_notas.setTextColor(colorPuntoNotasTransp);
                }

                LinearLayout ll_celda = (LinearLayout) gv.getChildAt(position).findViewById(R.id.ll_celda);

                // These are the same background rules as in getView for the current setting; with
                // background 1 the cell keeps its background.
                if (DatosCompartidos.background==2 && !fondoFijo) {
                    int idres=DatosCompartidos.getIcono(nuevaEtiq, Locale.getDefault().getLanguage());
                    ll_celda.setBackgroundResource(idres);
                }

                if (DatosCompartidos.background==3 && !fondoFijo) {
                    Incidencia inci = DatosCompartidos.hm_incidencias.get(nuevaEtiq);
                    if (inci!=null) {
                        if (!inci.getColor().isEmpty())
                            ll_celda.setBackgroundColor(FuncGeneBD.convertRGBToInt(inci.getColor()));
                        else
                            ll_celda.setBackgroundColor(Color.WHITE);
                    } else
                        ll_celda.setBackgroundColor(Color.WHITE);
                }

                // Poner la etiqueta
                TextView tv_para_modificar = (TextView) gv.getChildAt(position).findViewById(R.id.grid_item_text_label);

                int mesAct=((CeldaGridAdapter) gv.getAdapter()).nmes;
                // The date belongs to a neighbour month shown on this page, so the dimmer
                // other-month colours apply.
                if (mesAct!=FuncGeneBD.GetMes(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha))) {
                    if (hayCambio)
                        tv_para_modificar.setTextColor(colorEtiqCambioDeTurnoOtroMes);
                    else
                        tv_para_modificar.setTextColor(colorEtiqSinCambioDeTurnoOtroMes);
                }
                else
                {
                    if (hayCambio)
                        tv_para_modificar.setTextColor(colorEtiqCambioDeTurnoMesActual);
                    else
                        tv_para_modificar.setTextColor(colorEtiqSinCambioDeTurnoMesActual);
                }

                // Para ajustar las etiquetas con dos dígitos
                if (nuevaEtiq.length()==2)
                    tv_para_modificar.setTextScaleX(0.5f);
                else
                    tv_para_modificar.setTextScaleX(1.0f);

                tv_para_modificar.setText(nuevaEtiq);
            }
        }
    }

    public void vishashmap(HashMap hm)
    {
        String key;
        Iterator iterator = hm.keySet().iterator();

        while(iterator.hasNext()){

            key=iterator.next().toString();
            String value=hm.get(key).toString();

        }
    }

    // Crea el grid (con sus casillas) de la página indicada
    public LinearLayout creaGrid(int position,Context context)
    {
        // Pages are months relative to initialPage: page 251 is the month after fechaVisualizada
        // and page 249 the month before.
        int positionRelative = position - initialPage;
        Date fechaVis = FuncGeneBD.AddMonts(fechaVisualizada, positionRelative);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        GridView gv=new GridView(this);
        gv.setNumColumns(7);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setColumnWidth(60);
        gv.setGravity(Gravity.CENTER_HORIZONTAL);
        gv.setBackgroundColor(Color.BLACK);
        gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // Listener del grid que crea las actividades que se llaman al pulsar sobre una etiqueta/pestañas+lista notas o sólo lista notas
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Tenemos que saber si se pulsa sobre un label o un día del mes vacio
                tv_a_modificar = (TextView) v.findViewById(R.id.grid_item_text_label);

                // The adapter carries its page's month and position, so a click maps to the right
                // array on any page.
                int positionPage=((CeldaGridAdapter) parent.getAdapter()).positionPage;
                int nmes=((CeldaGridAdapter) parent.getAdapter()).nmes;
                int nanyo=((CeldaGridAdapter) parent.getAdapter()).anyo;

                Casilla[] Casillas=CasillasTodosMeses.get(getClaveAnyoMes(nanyo,nmes));

                String etiq = Casillas[position].getEtiq();
                String fechaClick = FuncGeneBD.DatetoStr("yyyy-MM-dd", Casillas[position].getFecha());

                // A single space is the empty-label marker that every cell starts with. Such a day
                // has no shift, so the label picker opens instead of the tabs.
                if (!etiq.equals(" "))
                {
                    Intent i = new Intent(MainActivity.this, PestanyasAct.class);
                    i.putExtra("fecha", fechaClick);
                    i.putExtra("positionPage", positionPage);
                    startActivityForResult(i, DatosCompartidos.ACT_PESTANYASCAMBIOTURNO);

                } else {
                    // Este día no tiene turno por lo que hay que asignarselo
                    Intent i = new Intent(MainActivity.this, ElegirEtiqCambio.class);
                    i.putExtra("fecha", fechaClick);
                    i.putExtra("positionPage", positionPage);
                    i.putExtra("sinturno",true);
                    startActivityForResult(i, DatosCompartidos.ACT_ELEGIRETIQ);
                }
            }
        });

        // Algoritmo para calcular las celdas (fecha) para esta página
        Date fechaini=calculaFechaini(FuncGeneBD.GetMes(fechaVis),FuncGeneBD.GetYear(fechaVis));
        Date fechafin=calculaFechafin(FuncGeneBD.GetMes(fechaVis),FuncGeneBD.GetYear(fechaVis));

        // Llamada para crear un array de Casillas para este mes en curso y salvarlo en un hash map
        leeTurnofromDBLocal(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis),FuncGeneBD.GetYear(fechaVis));

        // Cargar para el turno elegido los cambios de turno
        leeCambiosTurnofromDBLocal(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis),FuncGeneBD.GetYear(fechaVis));

        // Cargar los festivos de la DB
        leerFestivosfromDB(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis),FuncGeneBD.GetYear(fechaVis));

        // Cargar las fechas que tienen notas para colorear el punto
        leerFechasConNotasfromDB(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis),FuncGeneBD.GetYear(fechaVis));

        // The four readers above must keep their order: the first creates the month's array and
        // the others change it. The adapter then reads that same array by key.
        gv.setAdapter(new CeldaGridAdapter(this,fechaVis,position));
        linearLayout.addView(gv);
        return linearLayout;
    }

    public Date fechaSiguienteMes(Date fecha)
    {
        // From the 1st of a month, adding 35 days always lands in the next month, at most on day
        // 8. For example, 1 Feb 2017 + 35 = 8 Mar, which becomes 1 Mar. From late in a month it
        // can skip a month, so pass a first-of-month date.
        Date xfec=FuncGeneBD.DateAdd(fecha,35);

        return calculaFechaVisualizada(xfec);
    }

    public Date fechaAnteriorMes(Date fecha)
    {
        // From any day up to the 15th, going back 15 days lands in the previous month. For
        // example, 1 Mar 2017 - 15 = 14 Feb, which becomes 1 Feb.
        Date xfec=FuncGeneBD.DateAdd(fecha,-15);

        return calculaFechaVisualizada(xfec);
    }

    public Date calculaFechaVisualizada(Date fecha)
    {
        // The first of the month is built as text, e.g. "01-5-2017"; a single-digit month still
        // parses with the MM pattern.
        return FuncGeneBD.StrtoDate("dd-MM-yyyy", "01-" + FuncGeneBD.GetMes(fecha) + "-" + FuncGeneBD.GetYear(fecha));
    }

    public Date calculaFechaFinalInicial(int mesInic,int anyoInic)
    {
        // Partimos del día 15 del mes visualizado, avanzamos dos meses y calculamos la última fecha de la rejilla de ese mes
        Date ffin=FuncGeneBD.AddMonts(FuncGeneBD.StrtoDate("dd/MM/yyyy","15/"+mesInic+"/"+anyoInic),2);
        Date ffinsemana=calculaFechafin(FuncGeneBD.GetMes(ffin),FuncGeneBD.GetYear(ffin));

        return ffinsemana;
    }

    public Date calculaFechaini(int mes, int anyo)
    {
        Date diaprimeromes=FuncGeneBD.StrtoDate("dd/MM/yyyy","01/"+mes+"/"+anyo);
        // This is cell 0 of the month's grid, chosen using firstdayofweek; every other cell is a
        // day offset from it.
        Date fechaini=FuncGeneBD.GetFirstDayOfWeek(diaprimeromes,DatosCompartidos.firstdayofweek);

        return fechaini;
    }

    /**
     * The grid always spans 42 consecutive days, fechaini plus 41. For example, if cell 0 is 1
     * May, fechafin is 11 June. Every reader indexes Casillas by day offset from fechaini, so
     * offsets stay in 0..41 only while the queries use this same range.
     */
    public Date calculaFechafin(int mes, int anyo)
    {
        Date fechafin=FuncGeneBD.DateAdd(calculaFechaini(mes,anyo),41);

        return fechafin;
    }

    /**
     * This builds the blank 42-day array for a month without any database read and stores it under
     * the month key, replacing what was there.
     */
    private void InitCasillas(Date fechaini,Date fechafin,int mes,int anyo)
    {
        Casilla[] Casillas=new Casilla[maxDias];

        for (int i=0;i<maxDias;i++)
        {
            Casillas[i]=new Casilla(" ");
        }

        GregorianCalendar xfechaini=new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Date yfecha=fechaini;

        for (int i = 0; i < maxDias; i++) {

            Casillas[i].setEtiq(" ");
            Casillas[i].setEsCambioTurno(false);

            Casillas[i].setFecha(yfecha);

            // Days for which DiaSemana returns 1 start out festive; the festivos table can add
            // more later.
            if (FuncGeneBD.DiaSemana(yfecha)==Calendar.SUNDAY)
                Casillas[i].setEsFestivo(true);
            else
                Casillas[i].setEsFestivo(false);

            // Cells outside the month are flagged so getView dims them.
            if (FuncGeneBD.GetMes(yfecha)!=mes) {
                Casillas[i].setEsDeOtroMes(true);
            }
            else
                Casillas[i].setEsDeOtroMes(false);

            yfecha=FuncGeneBD.DateAdd(yfecha,1);
        }
        CasillasTodosMeses.put(getClaveAnyoMes(anyo,mes),Casillas);
    }

    // Dado una fecha inicial, fecha de finalización y el mes de esas dos fechas, se actualizarán las fechas del mes en curso con la
    // nomenclatura del turno
    public void leeTurnofromDBLocal(Date fechaini,Date fechafin,int mes,int anyo)
    {
        // This must run before the other three readers for a month: it alone creates the 42-cell
        // array and stores it in the map, and they fetch and change that array. Each call throws
        // away any earlier array for the month.
        Casilla[] Casillas=new Casilla[maxDias];

        for (int i=0;i<maxDias;i++)
        {
            Casillas[i]=new Casilla(" ");
        }

        GregorianCalendar xfechaini=new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Date yfecha=fechaini;

         for (int i = 0; i < maxDias; i++) {

            Casillas[i].setEtiq(" ");
            Casillas[i].setEsCambioTurno(false);
            Casillas[i].setConNotas(false);

            Casillas[i].setFecha(yfecha);

            // Marcamos los festivos
            if (FuncGeneBD.DiaSemana(yfecha)==Calendar.SUNDAY)
                Casillas[i].setEsFestivo(true);
            else
                Casillas[i].setEsFestivo(false);

            if (FuncGeneBD.GetMes(yfecha)!=mes) {
                Casillas[i].setEsDeOtroMes(true);
            }
            else
                Casillas[i].setEsDeOtroMes(false);

            yfecha=FuncGeneBD.DateAdd(yfecha,1);
        }

        // The array is stored before the query, so a failed query leaves the month blank.
        CasillasTodosMeses.put(getClaveAnyoMes(anyo,mes),Casillas);

        try {
            // Dates are compared as 'yyyy-MM-dd' text, and both ends are inclusive. With that
            // fixed-width format the text order is the calendar order, e.g. '2017-04-24' <
            // '2017-05-01'.
            Cursor c=DatosCompartidos.db.rawQuery("select iddia,fecha,etiqueta,horas_dia from dias_turno_orig  where idturno="+DatosCompartidos.idturno+" and fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'", null);

            if (c.moveToFirst())
            {
                while (c.isAfterLast()==false)
                {
                    Integer iddia=c.getInt(c.getColumnIndex("iddia"));
                    String fecha=c.getString(c.getColumnIndex("fecha"));
                    String etiqueta=c.getString(c.getColumnIndex("etiqueta"));
                    Float horas_dia=c.getFloat(c.getColumnIndex("horas_dia"));

                    GregorianCalendar xfecha=new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));
                    // This is the day offset from cell 0. Rows come only from fechaini..fechafin,
                    // so the offset falls in 0..41.
                    int position=FuncGeneBD.restaFechas(xfecha,xfechaini);

                    // Aquí hay que hacer un select y ver si hay cambio para marcar la etiqueta siempre en verde
                    Casillas[position].setEtiq(etiqueta);
                    c.moveToNext();
                }
            }

            c.close();

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Every map access builds its key here: the month padded to two digits, then the year. For
     * example, mes 5, anyo 2017 gives "05_2017". Writers and readers must build it the same way or
     * the lookup returns null.
     */
    public String getClaveAnyoMes(int anyo,int mes)
    {
        return String.format("%02d",mes)+"_"+anyo;
    }

    public void leeCambiosTurnofromDBLocal(Date fechaini,Date fechafin,int mes,int anyo)
    {
        GregorianCalendar xfechaini=new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Casilla[] Casillas=CasillasTodosMeses.get(getClaveAnyoMes(anyo,mes));

        try {
            // Rows are sorted by fechahoracambio, so when one date has several changes, the last
            // one written into the cell is the latest.
            Cursor c=DatosCompartidos.db.rawQuery("select idcambio,fecha,etiqueta,horas_cambio,fechahoracambio,sumar_anterior,observacion from cambiosturno where idturno="+DatosCompartidos.idturno+" and fecha between  '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"' order by fechahoracambio",null);

            if (c.moveToFirst())
            {
                while (c.isAfterLast()==false)
                {
                    String fecha=c.getString(c.getColumnIndex("fecha"));
                    String etiqueta=c.getString(c.getColumnIndex("etiqueta"));
                    String observar=c.getString(c.getColumnIndex("observacion"));
                    int sumar_anterior=c.getInt(c.getColumnIndex("sumar_anterior"));

                    Integer idcambio=c.getInt(c.getColumnIndex("idcambio"));
                    float horasCambio=c.getFloat(c.getColumnIndex("horas_cambio"));
                    String fechahoracambio=c.getString(c.getColumnIndex("fechahoracambio"));

                    GregorianCalendar xfecha=new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));
                    int position=FuncGeneBD.restaFechas(xfecha,xfechaini);

                    // A change replaces the label that leeTurnofromDBLocal put there and marks the
                    // cell so it is drawn in the change colour.
                    Casillas[position].setEtiq(etiqueta);
                    Casillas[position].setEsCambioTurno(true);

                    c.moveToNext();
                }
            }

            c.close();

        } catch (Exception ex) {
            System.out.println(ex.getMessage());

        }
    }

    public void leerFestivosfromDB(Date fechaini,Date fechafin,int mes,int anyo)
    {
        GregorianCalendar xfechaini=new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Casilla[] Casillas=CasillasTodosMeses.get(getClaveAnyoMes(anyo,mes));

        try {

            Cursor c=DatosCompartidos.db.rawQuery("select fecha from festivos where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'",null);

            if (c.moveToFirst())
            {
                while (c.isAfterLast()==false)
                {
                    String fecha=c.getString(c.getColumnIndex("fecha"));

                    GregorianCalendar xfecha=new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));
                    int position=FuncGeneBD.restaFechas(xfecha,xfechaini);

                    // This adds to the weekday-based festivo flags set when the array was built;
                    // nothing here clears a flag.
                    Casillas[position].setEsFestivo(true);

                    c.moveToNext();
                }
            }

            c.close();

        } catch (Exception ex) {
            System.out.println(ex.getMessage());

        }
    }

    public void leerFechasConNotasfromDB(Date fechaini,Date fechafin,int mes,int anyo)
    {
        GregorianCalendar xfechaini=new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Casilla[] Casillas=CasillasTodosMeses.get(getClaveAnyoMes(anyo,mes));

        try {
            // distinct is used because a date with several notes only needs the flag once.
            Cursor c=DatosCompartidos.db.rawQuery("select distinct fecha from notas where fecha between '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechaini)+"' and '"+FuncGeneBD.DatetoStr("yyyy-MM-dd",fechafin)+"'",null);

            if (c.moveToFirst())
            {
                while (c.isAfterLast()==false)
                {
                    String fecha=c.getString(c.getColumnIndex("fecha"));

                    GregorianCalendar xfecha=new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd",fecha));
                    int position=FuncGeneBD.restaFechas(xfecha,xfechaini);

                    Casillas[position].setConNotas(true);

                    c.moveToNext();
                }
            }

            c.close();

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }


    public void leeEtiquetasfromDBLocal()
    {

        // Both collections are cleared and refilled together so they hold the same labels. The
        // list keeps the norden order; the map is for lookup by idetiqueta.
        DatosCompartidos.getIncidencias().clear();
        DatosCompartidos.hm_incidencias.clear();

        try {
            Cursor c=DatosCompartidos.db.rawQuery("SELECT idetiqueta,descripcion,horas,sumar_anterior FROM etiquetas order by norden",null);

            if (c.moveToFirst())
            {
                while (c.isAfterLast()==false)
                {
                    String idetiqueta=c.getString(c.getColumnIndex("idetiqueta"));
                    String descripcion=c.getString(c.getColumnIndex("descripcion"));
                    float horas=c.getFloat(c.getColumnIndex("horas"));
                    int sumar_anterior=c.getInt(c.getColumnIndex("sumar_anterior"));

                    // Guardarlas en el ArrayList y en el HashMap;
                    DatosCompartidos.getIncidencias().add(new Incidencia(idetiqueta,descripcion,horas, sumar_anterior));
                    // The list and the map each get their own Incidencia, so changing one does not
                    // change the other.
                    DatosCompartidos.hm_incidencias.put(idetiqueta,new Incidencia(idetiqueta,descripcion,horas, sumar_anterior));

                    c.moveToNext();
                }
            }

            c.close();

        } catch (Exception ex) {
            System.out.println(ex.getMessage());

        }
    }

    public class CeldaGridAdapter extends BaseAdapter {

        Context MyContext;

        // Mes y año representados
        int nmes,anyo;
        public int positionPage;

        // Fecha del (dia,mes,año) del día que se pinta
        Date xfecha,fechaini;

        public String[] array_ids = new String[maxDias];

        // Constructor que calcula el mes, el año y la fecha inicial de la página
        public CeldaGridAdapter(Context _MyContext,Date fechaVisualizada,int positionPage) {

            MyContext = _MyContext;
            // The month, year and cell 0 date identify which Casillas array this page draws.
            nmes=FuncGeneBD.GetMes(fechaVisualizada);
            anyo=FuncGeneBD.GetYear(fechaVisualizada);

            fechaini=calculaFechaini(nmes,anyo);

            this.positionPage=positionPage;

            xfecha=fechaini;

        }

        @Override
        public int getCount() {
            // There are always 42 cells, the same count as maxDias and the six-week range of
            // calculaFechafin.
            return maxDias;
        }

        @Override
        public Object getItem(int arg0) {
            // Cells are not looked up through the adapter; the click handler indexes Casillas by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        // Genera una vista para cada elemento
        public View getView(int position, View convertView, ViewGroup parent) {

            View MyView = convertView;

            if (MyView == null) {
                LayoutInflater inflater = getLayoutInflater();
                // Le asigna un xml para cada elemento
                MyView = inflater.inflate(R.layout.grid_item, null);
            }

            // height already excludes 105dp of bars, and six rows share it. For example, a 1920px
            // screen at 480dpi loses 315px, leaving 1605px, so each row is 267px and the label
            // text about 147px (0.55 of the row).
            MyView.setMinimumHeight(height / 6);

          int alturaCelda=height / 6;

          // The array is fetched on every call, so changes made to it in ponerTextViewOfPage
          // appear on the next redraw.
          Casilla[] Casillas=CasillasTodosMeses.get(getClaveAnyoMes(anyo,nmes));

            // Asignar el número del día de ese mes
            TextView tvdiames = (TextView) MyView.findViewById(R.id.grid_item_text_diames);

            tvdiames.setText(FuncGeneBD.DatetoStr("d", Casillas[position].getFecha()));

            // Dibujar las etiquetas
            TextView tv_label = (TextView) MyView.findViewById(R.id.grid_item_text_label);

            // Asignar un tamaño al texto proporcional a la altura de la celda.
            tv_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, alturaCelda*0.55f);
            // Le pongo un halo para q lo vea en el fondo oscuro
            tv_label.setShadowLayer(4.0f,2.0f,2.0f,Color.WHITE);

            // Two-character labels are drawn at half width so they fit the cell.
            if (Casillas[position].getEtiq().length()==2)
                tv_label.setTextScaleX(0.5f);
            else
                tv_label.setTextScaleX(1.0f);

            String etiq=Casillas[position].getEtiq();

            tv_label.setText(etiq);

            TextView tvdiasemana = (TextView) MyView.findViewById(R.id.grid_item_text_diasem);

            // Dibujar la columna de los días de la semana

            if (DatosCompartidos.firstdayofweek==Calendar.MONDAY) {
                // The column is position % 7, since the grid has 7 columns. With firstdayofweek 2,
                // column 0 uses index 0 of dias_semana. With any other value it uses the last
                // entry: position 0 gives (0+6)%7 = 6 and position 1 gives 0.
                tvdiasemana.setText(dias_semana[position % 7]);
            }
            else
                tvdiasemana.setText(dias_semana[(position+6) % 7]);

            // Colorear el punto si el día tiene notas
            TextView tv_notas = (TextView) MyView.findViewById(R.id.grid_item_text_notas);

            if (Casillas[position].isConNotas()) {
                tv_notas.setTextColor(colorPuntoNotas);
            }
            else
            {
                tv_notas.setTextColor(colorPuntoNotasTransp);
            }

            // Fondo de la celda
            LinearLayout ll_celda = (LinearLayout) MyView.findViewById(R.id.ll_celda);

            // Background priority: other-month cells are always dark grey. Otherwise a festivo
            // turns red when showfestivos is on. Failing that, background 1 rotates through the
            // first three colorMeses entries, one per month (May gives (5-1)%3 = 1); 2 uses the
            // label's icon for the current language; 3 uses the label's Incidencia colour, or
            // white when there is none or it is empty.
            if (Casillas[position].isEsDeOtroMes()) {
                // Si el día a dibujar es de otro mes, entonces ponemos un color de fondo gris y el número del día de ese mes en gris.
                ll_celda.setBackgroundColor(Color.DKGRAY);

                // Dependerá de si tiene o no cambio de turno
                if (Casillas[position].isEsCambioTurno())
                    tv_label.setTextColor(colorEtiqCambioDeTurnoOtroMes);
                else
                    tv_label.setTextColor(colorEtiqSinCambioDeTurnoOtroMes);
            } else
            {
                // Si el día es festivo, el fondo tiene que ser rojo. No hay color definido para la letra.
                if (Casillas[position].isEsFestivo() && DatosCompartidos.showfestivos) {
                    ll_celda.setBackgroundColor(Color.RED);
                } else {
                    // Background alterna cada 3 meses el color
                    if (DatosCompartidos.background==1)
                        ll_celda.setBackgroundColor(colorMeses[(nmes - 1) % 3]);
                    else {
                        // Background tipo iconos
                        if (DatosCompartidos.background==2) {
                            int idres=DatosCompartidos.getIcono(etiq, Locale.getDefault().getLanguage());
                            ll_celda.setBackgroundResource(idres);
                        }
                        // Background tipo colores
                        if (DatosCompartidos.background==3) {
                            Incidencia inci=DatosCompartidos.hm_incidencias.get(etiq);
                            if (inci!=null) {
                                if (inci.getColor().equals(""))
                                    ll_celda.setBackgroundColor(Color.WHITE);
                                else
                                    ll_celda.setBackgroundColor(FuncGeneBD.convertRGBToInt(inci.getColor()));
                            }
                            else
                              ll_celda.setBackgroundColor(Color.WHITE);
                        }
                    }
                }

                // Si el dia tiene cambio de turno entonces mostramos esta marca en otro color
                if (Casillas[position].isEsCambioTurno())
                    tv_label.setTextColor(colorEtiqCambioDeTurnoMesActual);
                else
                    tv_label.setTextColor(colorEtiqSinCambioDeTurnoMesActual);
            }

            // Ponerle un realce si hoy es el día mostrado.
            LinearLayout ll_borde = (LinearLayout) MyView.findViewById(R.id.ll_borde);

            // Dates are compared as 'yyyy-MM-dd' text, so only the calendar day counts, not the
            // time.
            if (FuncGeneBD.DatetoStr("yyyy-MM-dd",Casillas[position].getFecha()).equals(FuncGeneBD.DatetoStr("yyyy-MM-dd",new Date())))
                ll_borde.setBackgroundResource(R.drawable.image_bg);
            else
                // Sin realce: borde transparente
                ll_borde.setBackgroundColor(0xFFFFFF);

            return MyView;
        }

    }

    // This AsyncTask copies the database file to external storage
    public class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
        Context ctx;
        private final ProgressDialog dialog;

        public ExportDatabaseFileTask(Context _ctx) {
            ctx=_ctx;
            dialog = new ProgressDialog(ctx);

        }

        @Override
        protected void onPreExecute() {

            dialog.setMessage("Exporting database...");
            dialog.show();

        }
        // automatically done on worker thread (separate from UI thread)
        protected Boolean doInBackground(final String... args) {
            File dbFile =
                    new File(Environment.getDataDirectory() + "/data/org.tormeto/databases/dbturnos.sqlite");

            // The copy goes to the root of external storage, under the same file name as the
            // database.
            File exportDir = new File(Environment.getExternalStorageDirectory(), "");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            File file = new File(exportDir, dbFile.getName());

            try {
                file.createNewFile();
                this.copyFile(dbFile, file);
                return true;
            } catch (IOException e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (success) {
                Toast.makeText(ctx, "Export successful!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, "Export failed", Toast.LENGTH_SHORT).show();
            }
        }

        void copyFile(File src, File dst) throws IOException {
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = null;
            try
            {
                outChannel = new FileOutputStream(dst).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            finally
            {
                // The channels are closed even when the transfer throws, so neither file stays
                // open.
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }

    }

    // This AsyncTask shows a progress dialog until setSalir(true) is called
    public class InitializeTask extends AsyncTask<String, Void, Boolean> {
        Context ctx;
        private final ProgressDialog dialog;
        private boolean salir=false;

        public InitializeTask(Context _ctx) {
            ctx=_ctx;
            dialog = new ProgressDialog(ctx);
        }

        /**
         * doInBackground keeps looping until this is called with true; only then does
         * onPostExecute dismiss the dialog.
         */
        public void setSalir(boolean sal)
        {
            salir=sal;
        }


        @Override
        protected void onPreExecute() {

            dialog.setMessage("Initializing...");
            dialog.show();

        }

        // automatically done on worker thread (separate from UI thread)
        protected Boolean doInBackground(final String... args) {

            while (!salir)
            {
              // Esperar
            }
            return true;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    } // fin del asynctask initializeTask

    //beginfold - MyPagerAdapter ********************************************************
    private class MyPagerAdapter extends PagerAdapter {
        private final Context context;

        //beginfold - MyPagerAdapter(Context cont) ******************************
        public MyPagerAdapter(Context cont) {
            this.context = cont;
            // This replaces the shared views map and builds the selected page and its two
            // neighbours at once, so ponerTextViewOfPage can find positionPage±1 right after
            // start.
            views=new HashMap<>();
            views.put(initialPage-1,creaGrid(initialPage-1,context));
            views.put(initialPage,creaGrid(initialPage,context));
            views.put(initialPage+1,creaGrid(initialPage+1,context));
        } //endfold

        //beginfold - getCount() *************************************************************
        @Override
        public int getCount() {
            // With MAXPAGES 500 and the start page at 250, the pager reaches 250 months back and
            // 249 months ahead of the starting month.
            return MAXPAGES;
        } //endfold

        //beginfold - isViewFromObject(View view, Object object) *****************************
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        } //endfold

        //beginfold - instantiateItem(View view, int position) **********************
        @Override
        public Object instantiateItem(final View view, int position) {
            View nView;

            // Si el grid de esta página ya está creado se reutiliza; si no, se crea y se guarda
            if (views.get(position) !=null) {
                nView=views.get(position);
                ((ViewPager) view).addView(nView);
            }
            else
            {
                // destroyItem only detaches the view, so the grid stays cached in views and
                // revisiting a page does not read the database again.
                LinearLayout ll_mes = creaGrid(position,context);
                views.put(position,ll_mes);
                ((ViewPager) view).addView(ll_mes,0);
                nView = ll_mes;
            }

            return nView;
        } //endfold

        //beginfold - destroyItem(View view, int arg1, Object object) **********
        @Override
        public void destroyItem(View view, int arg1, Object object) {
            ((ViewPager) view).removeView((LinearLayout) object);
        } //endfold

        //beginfold - finishUpdate(View arg0) ************************************************
        @Override
        public void finishUpdate(View arg0) {
            // This pairs with startUpdate: the loading dialog is shown only while the pager
            // updates its pages.
            if (pdd.isShowing())
            {
                pdd.dismiss();
            }
        } //endfold

        //beginfold - restoreState(Parcelable arg0, ClassLoader arg1) ****************************
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        } //endfold

        //beginfold - saveState() ****************************************************************
        @Override
        public Parcelable saveState() {

            // No pager state is saved, so after a restore the pager starts again from the adapter.
            return null;
        } //endfold

        //beginfold - startUpdate(View arg0) *****************************************************
        @Override
        public void startUpdate(View arg0) {
            // Muestra el diálogo de carga mientras se actualiza el viewpager
            pdd.show();
        } //endfold

    } //endfold
    //endfold
}
