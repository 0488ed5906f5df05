/*
 * Shows a swipeable calendar of month grids where the user picks a label from a column of buttons
 * and taps days to mark them with it, then writes the marked days to the local database on accept.
 * Each page is built by creaGrid. It computes the 42 dates shown for that month and fills a
 * Casilla array, which is cached in CasillasTodosMeses under an "MM_yyyy" key. It first reads
 * original shift days, then shift changes, holidays and dates with notes. CeldaGridAdapter paints
 * cells from that array, overlaid by the pending edits in cambiosfechaetiq, which every page
 * shares. A tap toggles a date in cambiosfechaetiq and repaints that date on the current page and
 * on both neighbours. GuardarCambiosYSalir turns each pending date into either a new original day
 * or a new shift-change row.
 */
package org.normetor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.normetor.objetos.Casilla;
import org.normetor.objetos.Incidencia;

/**
 * Ends with RESULT_OK after the pending edits are written, or with RESULT_CANCELED from the cancel
 * button or back key, in which case nothing is written.
 */
public class AnyadeVariosAct extends AppCompatActivity {

    private ViewPager viewPager;
    /**
     * Maps a pager position to its built page layout. destroyItem never removes entries, so
     * instantiateItem reuses a page's layout when the user swipes back to it.
     */
    private HashMap<Integer, LinearLayout> views;
    MyPagerAdapter adapter;
    int pagActual;
    /**
     * Set when a drag begins, as the current page's offset from initialPage.
     */
    int pagAnterior;
    /**
     * Shown by startUpdate and dismissed by finishUpdate around each pager update.
     */
    private ProgressDialog pdd;

    /**
     * Total pager pages. With initialPage at 250, about 250 months can be reached in each
     * direction from the starting month.
     */
    static int MAXPAGES = 500;
    private boolean Finalizado = false;
    /**
     * Screen height in pixels minus 200dp. getView gives each cell a sixth of it as minimum
     * height, because a grid has six rows of seven cells.
     */
    private static int height; //calculado en onCreate

    /**
     * Six weeks of seven days. Every Casilla array, the adapter count and the position scans use
     * this size.
     */
    public static int maxDias = 42;
    private final long ONE_DAY = 24 * 60 * 60 * 1000;

    LinearLayout root;
    AnimationDrawable animationAdel;
    AnimationDrawable animationAtras;
    ImageView imageAnim;
    int focusedPage;

    Date fechaVisualizada;
    /**
     * Creation time; its month is the one shown on initialPage.
     */
    Date fechaActual = new Date();

    TextView tv_mes;
    TextView tv_anyo;
    TextView tv_a_modificar;

    /**
     * Placeholder names, replaced in onCreate by the localized resource array before any page is
     * built. The header uses them with a 1-based month minus 1.
     */
    String[] mesesLargos = {"ENERO", "FEBRERO", "MARZO", "ABRIL", "MAYO", "JUNIO", "JULIO", "AGOSTO", "SEPTIEMBRE", "OCTUBRE", "NOVIEMBRE", "DICIEMBRE"};
    /**
     * getView indexes this array as position % 7 when weeks start on Monday and as (position + 6)
     * % 7 otherwise. With a Sunday start, position 0 therefore reads index 6.
     */
    String[] dias_semana = {"L", "M", "X", "J", "V", "S", "D"};

    /**
     * ARGB background colours for the monthly mode. getView only reads index (nmes - 1) % 3, so
     * only the first three are used; March gives (3 - 1) % 3 = 2.
     */
    Integer[] colorMeses = {-9830551, -74219, -6591233, -6784511, -27243, -6974059, -6870123, -6870229,
            -13948117, -13909205, -13909055, -3947583, -3975231};
    Integer[] colorMeses2 = {R.drawable.fondo_dianormal3amar, R.drawable.fondo_dianormal3azul, R.drawable.fondo_dianormal3verde};

    int colorEtiqCambioDeTurnoMesActual = 0xfff54236;
    int colorEtiqCambioDeTurnoOtroMes = 0xffff8a8a;
    int colorEtiqSinCambioDeTurnoMesActual = 0xff000000;
    int colorEtiqSinCambioDeTurnoOtroMes = 0xff666666;
    int colorFondoFestivo = 0xffffaaaa;
    int colorPuntoNotas = 0xffffff00;
    /**
     * Fully transparent, so the notes marker text is painted invisible.
     */
    int colorPuntoNotasTransp = 0x00000000;
    /**
     * Label colour for a date with a pending, unsaved label.
     */
    int colorEtiqParaCambiar = 0xf0ffff00;

    /**
     * Middle page, 250. Page p shows fechaVisualizada moved by p - 250 months.
     */
    int initialPage = MAXPAGES / 2;
    boolean primeraEjecucion = false;

    /**
     * Adapter for one month page. It holds only the month, year and page position, and looks up
     * the Casilla array again on every getView, so repaints pick up edits made after it was
     * created.
     */
    public class CeldaGridAdapter extends BaseAdapter {

        Context MyContext;
        int nmes;
        int anyo;
        Date fechaini;
        public int positionPage;
        Date xfecha;
        public String[] array_ids = new String[maxDias];

        /**
         * The Casilla array for this month must already be cached before the grid asks for views;
         * creaGrid fills it before setting the adapter. positionPage lets the click handler find
         * the neighbouring pages.
         */
        public CeldaGridAdapter(Context _MyContext, Date fechaVisualizada, int positionPage) {
            super();
            this.MyContext = _MyContext;
            nmes = FuncGeneBD.GetMes(fechaVisualizada);
            anyo = FuncGeneBD.GetYear(fechaVisualizada);
            fechaini = calculaFechaini(nmes, anyo);
            this.positionPage = positionPage;
            xfecha = fechaini;

        }

        @Override
        public int getCount() {
            // Always 42 cells, including the leading and trailing days from adjacent months.
            return maxDias;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; the click listener reads the Casilla array by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View MyView = convertView;

            // Inflates only when there is no recycled cell. Otherwise the recycled view is reused,
            // and its text, colours and border are set again below.
            if (convertView == null) {

                LayoutInflater li = getLayoutInflater();
                MyView = li.inflate(R.layout.grid_item, null);
            }
            MyView.setMinimumHeight(height / 6);


            // Key is built from this page's month and year, e.g. month 3 gives "03_" followed by
            // the year.
            Casilla[] Casillas = CasillasTodosMeses.get(getClaveAnyoMes(anyo, nmes));

            TextView tvdiames = (TextView) MyView.findViewById(R.id.grid_item_text_diames);
            tvdiames.setText(FuncGeneBD.DatetoStr("d", Casillas[position].getFecha()));

            TextView tv_label = (TextView) MyView.findViewById(R.id.grid_item_text_label);
            tv_label.setShadowLayer(4, 2, 2, Color.WHITE);

            String fechaCasilla = FuncGeneBD.DatetoStr("yyyy-MM-dd", Casillas[position].getFecha());

            String etiq;
            // A pending edit for the date takes precedence over the stored label.
            if (cambiosfechaetiq.containsKey(fechaCasilla)) {
                etiq = cambiosfechaetiq.get(fechaCasilla);
            } else
                etiq = Casillas[position].getEtiq();

            // Two-character labels are drawn at half width so they fit the cell. A one-character
            // label keeps full width.
            if (etiq.length() == 2)
                tv_label.setTextScaleX(0.5f);
            else
                tv_label.setTextScaleX(1.0f);
            tv_label.setText(etiq);


            TextView tvdiasemana = (TextView) MyView.findViewById(R.id.grid_item_text_diasem);
            if (DatosCompartidos.firstdayofweek == Calendar.MONDAY)
                tvdiasemana.setText(dias_semana[position % 7]);
            else
                tvdiasemana.setText(dias_semana[(position + 6) % 7]);

            TextView tv_notas = (TextView) MyView.findViewById(R.id.grid_item_text_notas);

            // The notes marker is always painted transparent here, whatever the cell's notes flag.
            tv_notas.setTextColor(colorPuntoNotasTransp);

            LinearLayout ll_celda = (LinearLayout) MyView.findViewById(R.id.ll_celda);
            LinearLayout ll_borde = (LinearLayout) MyView.findViewById(R.id.ll_borde);

           // Pending dates get the highlight label colour and the image border. Their cell
           // background is left as set by the layout or a previous use.
           if (cambiosfechaetiq.containsKey(fechaCasilla)) {

                tv_label.setTextColor(colorEtiqParaCambiar);
                ll_borde.setBackgroundResource(R.drawable.image_bg);

            } else {
                // 0xFFFFFF has a zero alpha byte, so this makes the border fully transparent.
                ll_borde.setBackgroundColor(0xFFFFFF);

                // Days outside the page's month get a dark grey cell; their label colour depends
                // on whether the day has a shift change.
                if (Casillas[position].isEsDeOtroMes()) {
                    ll_celda.setBackgroundColor(Color.DKGRAY);
                    if (Casillas[position].isEsCambioTurno())
                        tv_label.setTextColor(colorEtiqCambioDeTurnoOtroMes);
                    else
                        tv_label.setTextColor(colorEtiqSinCambioDeTurnoOtroMes);
                } else {
                    if (Casillas[position].isEsCambioTurno())
                        tv_label.setTextColor(colorEtiqCambioDeTurnoMesActual);
                    else
                        tv_label.setTextColor(colorEtiqSinCambioDeTurnoMesActual);


                    // Holidays are painted red only when the showfestivos setting is on. Otherwise
                    // the background mode decides: 1 uses a month colour, 2 uses a drawable for
                    // the label and language, and 3 uses the matching incidence colour, or white
                    // when the incidence is missing or its colour is empty.
                    if (Casillas[position].isEsFestivo() && DatosCompartidos.showfestivos) {
                        ll_celda.setBackgroundColor(Color.RED);

                    } else {
                        if (DatosCompartidos.background == 1)
                            ll_celda.setBackgroundColor(colorMeses[(nmes - 1) % 3]);
                        else if (DatosCompartidos.background == 2) {
                            ll_celda.setBackgroundResource(DatosCompartidos.getIcono(etiq, Locale.getDefault().getLanguage()));
                        } else if (DatosCompartidos.background == 3) {
                            Incidencia inci = DatosCompartidos.hm_incidencias.get(etiq);
                            if (inci != null)
                                if (inci.getColor().equals("")) {
                                    ll_celda.setBackgroundColor(Color.WHITE);
                                } else ll_celda.setBackgroundColor(FuncGeneBD.convertRGBToInt(inci.getColor()));
                            else ll_celda.setBackgroundColor(Color.WHITE);
                        }
                    }

                }

            }

            return MyView;
        }


    }

    /**
     * The currently selected label button. creaScrollEtiq sets it to the first button, and its
     * text is the label stored for a tapped date.
     */
    Button boton_elegido;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anyadevarios);
        // Computed before the pager adapter exists, because getView reads it. For example, at 320
        // dpi the 200dp reserve is 400 pixels.
        height = getHeightScreen() - (int) convertDpToPixel(200, this);

        // Reopens the shared database before the adapter constructor runs its queries for the
        // first three pages.
        if (DatosCompartidos.db == null || (!DatosCompartidos.db.isOpen()))
            DatosCompartidos.InitializeApp(this);

        mesesLargos = getResources().getStringArray(R.array.meses);
        dias_semana = getResources().getStringArray(R.array.diassemanaAbrev);

        //---------------- progreso--------
        pdd = new ProgressDialog(this);
        pdd.setMessage(getString(R.string.main_cargando));
        pdd.setIndeterminate(false);

        Button baceptar = (Button) findViewById(R.id.Baceptar);
        baceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes every pending date and returns RESULT_OK.
                GuardarCambiosYSalir();         //Guardamos los cambios y salimos.

            }
        });
        Button bcancelar = (Button) findViewById(R.id.Bcancelar);
        bcancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Pending edits in cambiosfechaetiq are dropped without being written.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });


        // First day of the current month; every page computes its month as an offset from this
        // date.
        fechaVisualizada = calculaFechaVisualizada(fechaActual);

        tv_mes = (TextView) findViewById(R.id.mesActual);
        tv_anyo = (TextView) findViewById(R.id.anyoActual);
        tv_mes.setText(mesesLargos[FuncGeneBD.GetMes(fechaVisualizada) - 1]);
        tv_anyo.setText(String.valueOf(FuncGeneBD.GetYear(fechaVisualizada)));

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The adapter constructor already builds pages 249, 250 and 251, before the current item
        // is set.
        adapter = new MyPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Starts in the middle, so the user can swipe backwards as well as forwards.
        viewPager.setCurrentItem(initialPage);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int page) {

                // For example, page 252 gives +2 and shows the month two after the starting one in
                // the header.
                int positionRelative = page - initialPage;
                Date fechaVis = FuncGeneBD.AddMonts(fechaVisualizada, positionRelative);
                tv_anyo.setText(String.valueOf(FuncGeneBD.GetYear(fechaVis)));
                tv_mes.setText(mesesLargos[FuncGeneBD.GetMes(fechaVis) - 1]);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Stores the page offset from initialPage at the start of a drag.
                    pagAnterior = viewPager.getCurrentItem() - initialPage;
                }
            }
        });

        // Builds the label buttons after the pager, which also sets boton_elegido before any cell
        // can be tapped.
        creaScrollEtiq();

    }

    /**
     * For each pending date, reads the label's hours and sumar_anterior flag, then checks for an
     * existing original day on that date. With no such day it inserts a new dias_turno_orig row;
     * otherwise it adds a cambiosturno row stamped with the current time. Finishes with RESULT_OK.
     */
    private void GuardarCambiosYSalir() {

        //Guardamos los datos....
        for (String fecha : cambiosfechaetiq.keySet()) {

            System.out.println("Key: " + fecha + ", Value: " + cambiosfechaetiq.get(fecha));

            // etiqueta con las comillas escapadas para usarla dentro de la SQL
            String etiqueta = cambiosfechaetiq.get(fecha).replace("'", "''");

            // The label's hours are inserted unquoted as a number in either insert below.
            String horas = FuncGeneBD.runSelect(DatosCompartidos.db, "select horas from etiquetas where idetiqueta='" + etiqueta + "'");
            String sumar_anterior = FuncGeneBD.runSelect(DatosCompartidos.db, "select sumar_anterior from etiquetas where idetiqueta='" + etiqueta + "'");

            // Matches on the date alone, without filtering by idturno. A null result is treated as
            // no original day for that date.
            String sinTurno = FuncGeneBD.runSelect(DatosCompartidos.db, "select iddia from dias_turno_orig where fecha='" + fecha + "'");

            if (sinTurno == null) {

                System.out.println("pasa");
                // A date with no original day gets one built from the chosen label, for the
                // current idturno.
                FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into dias_turno_orig(idturno,fecha,etiqueta,horas_dia) values(" + DatosCompartidos.idturno + ",'" +
                                fecha + "','" +
                                etiqueta + "'," +
                                horas + ")"
                );

            } else {
                //Guardamos en cambios de turno

                String fechahoracambio = FuncGeneBD.DatetoStr("yyyy-MM-dd HH:mm:ss", new Date());

                System.out.println(cambiosfechaetiq.get(fecha));

                FuncGeneBD.runUpDelIns(DatosCompartidos.db, "insert into cambiosturno(idturno,fechahoracambio,fecha,etiqueta,horas_cambio,sumar_anterior) values(" +
                                DatosCompartidos.idturno + ",'" +
                                fechahoracambio + "','" +
                                fecha + "','" +
                                etiqueta + "'," +
                                horas + ",'" +
                                sumar_anterior + "')"
                );
            }
        }
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The back key cancels the same way the cancel button does.
     */
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }


    /**
     * Adds one full-width button per incidence, in list order. Each button's id is its list index,
     * which is how buttonIncidListener maps a click back to the incidence. The first button starts
     * red and selected; the others are green.
     */
    void creaScrollEtiq() {

        LinearLayout sv = (LinearLayout) findViewById(R.id.ll_Etiq);
        Button b;


        for (int i = 0; i < DatosCompartidos.getIncidencias().size(); i++) {

            String etiq = DatosCompartidos.getIncidencias().get(i).getEtiqueta();
            b = new Button(this);
            b.setText(etiq);
            b.setId(i);
            b.setOnClickListener(buttonIncidListener);
            if (i == 0) {
                b.setBackgroundResource(R.drawable.btn_red);
                boton_elegido = b;
            } else {
                b.setBackgroundResource(R.drawable.btn_green);
            }
            b.setTextColor(Color.WHITE);
            b.setTextSize(28.0f);
            b.setShadowLayer(2, 1, 1, Color.BLACK);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            params.setMargins(1, 1, 1, 1);
            b.setLayoutParams(params);
            sv.addView(b);

        }
    }

    /**
     * Moves the selection: the previous button goes back to green, the clicked one turns red, and
     * the clicked one becomes boton_elegido.
     */
    View.OnClickListener buttonIncidListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String etiq = DatosCompartidos.getIncidencias().get(v.getId()).getEtiqueta();


            boton_elegido.setBackgroundResource(R.drawable.btn_green);
            v.setBackgroundResource(R.drawable.btn_red);
            boton_elegido = (Button) v;

        }
    };


    /**
     * Scales by densityDpi over 160, the density where 1dp equals 1px; for example, 200dp at 480
     * dpi gives 600px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel; for example, 600px at 480 dpi gives 200dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the shared database if it was closed while the activity was in the background.
        if (DatosCompartidos.db == null || (!DatosCompartidos.db.isOpen())) {
            DatosCompartidos.InitializeApp(this);
        }

    }

    /**
     * Returns the display height in pixels; the width is read but not returned.
     */
    public int getHeightScreen() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        return height;
    }


    /**
     * Repaints one date's cell on the page at positionPage after a tap. A date near a month edge
     * also appears on the neighbouring month's grid, so the caller runs this for three pages. It
     * mirrors getView's painting rules using the page's own Casilla array.
     */
    private void ponerTextViewOfPage(int positionPage, String fecha) {

        GridView gv = (GridView) views.get(positionPage).getChildAt(0);

        int nmes = ((CeldaGridAdapter) gv.getAdapter()).nmes;
        int nanyo = ((CeldaGridAdapter) gv.getAdapter()).anyo;

        Casilla[] Casillas = CasillasTodosMeses.get(getClaveAnyoMes(nanyo, nmes));
        int position = -1;
        // Dates in a grid are consecutive, so at most one position matches.
        for (int i = 0; i < maxDias; i++) {
            String xfec = FuncGeneBD.DatetoStr("yyyy-MM-dd", Casillas[i].getFecha());
            if (xfec.equals(fecha)) {
                position = i;
            }
        }
        if (position != -1) {

            //gv.getChildAt trabaja con posiciones relativas a la primera visible,
            //así que hay que restarla
            int ind = gv.getFirstVisiblePosition();
            // getChildAt counts from the first visible cell; for example, position 10 with first
            // visible 7 is child 3.
            int hijo = position - ind;

            // Cells not currently laid out are skipped; getView paints them correctly when they
            // appear.
            if (gv.getChildAt(hijo) != null) {  //Si me salgo de rango

                LinearLayout ll_borde = (LinearLayout) gv.getChildAt(hijo).findViewById(R.id.ll_borde);

                String nuevaEtiq;
                if (cambiosfechaetiq.containsKey(fecha)) {
                    nuevaEtiq = cambiosfechaetiq.get(fecha);
                    ll_borde.setBackgroundResource(R.drawable.image_bg);
                } else {
                    nuevaEtiq = Casillas[position].getEtiq();
                    // Transparent border, as in getView, once the pending edit is removed.
                    ll_borde.setBackgroundColor(0xFFFFFF);
                }

                TextView tv_notas = (TextView) gv.getChildAt(hijo).findViewById(R.id.grid_item_text_notas);
                tv_notas.setTextColor(colorPuntoNotasTransp);

                LinearLayout ll_celda = (LinearLayout) gv.getChildAt(hijo).findViewById(R.id.ll_celda);
                // Other-month and shown festive days keep their grey or red background, as in getView.
                boolean fondoFijo = Casillas[position].isEsDeOtroMes() || (Casillas[position].isEsFestivo() && DatosCompartidos.showfestivos);

                // Only background modes 2 and 3 depend on the label. Mode 1 keeps its month
                // colour, so it is left untouched.
                if (DatosCompartidos.background == 2 && !fondoFijo)
                    ll_celda.setBackgroundResource(DatosCompartidos.getIcono(nuevaEtiq, Locale.getDefault().getLanguage()));

                if (DatosCompartidos.background == 3 && !fondoFijo) {
                    Incidencia inci = DatosCompartidos.hm_incidencias.get(nuevaEtiq);
                    if (inci != null) {
                        if (!inci.getColor().isEmpty())
                            ll_celda.setBackgroundColor(FuncGeneBD.convertRGBToInt(inci.getColor()));
                        else ll_celda.setBackgroundColor(Color.WHITE);
                    } else ll_celda.setBackgroundColor(Color.WHITE);

                }

                TextView tv_para_modificar = (TextView) gv.getChildAt(hijo).findViewById(R.id.grid_item_text_label);

                if (cambiosfechaetiq.containsKey(fecha)) {
                    tv_para_modificar.setTextColor(colorEtiqParaCambiar);
                } else {
                    // Treats a date as outside the page when its month differs from the page's
                    // month, rather than reading isEsDeOtroMes.
                    int mesAct = ((CeldaGridAdapter) gv.getAdapter()).nmes;

                    if (mesAct != FuncGeneBD.GetMes(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha))) {
                        if (Casillas[position].isEsCambioTurno())
                            tv_para_modificar.setTextColor(colorEtiqCambioDeTurnoOtroMes);
                        else
                            tv_para_modificar.setTextColor(colorEtiqSinCambioDeTurnoOtroMes);
                    } else {
                        if (Casillas[position].isEsCambioTurno())
                            tv_para_modificar.setTextColor(colorEtiqCambioDeTurnoMesActual);
                        else
                            tv_para_modificar.setTextColor(colorEtiqSinCambioDeTurnoMesActual);
                    }
                }

                // Same two-character half-width rule as in getView.
                if (nuevaEtiq.length() == 2)
                    tv_para_modificar.setTextScaleX(0.5f);
                else
                    tv_para_modificar.setTextScaleX(1.0f);
                tv_para_modificar.setText(nuevaEtiq);
            }

        }

    }

    public void vishashmap(HashMap hm) {
        Iterator iterator = hm.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            String value = hm.get(key).toString();


        }
    }

    /**
     * Pending edits shared by every page, as date "yyyy-MM-dd" to label. They are written to the
     * database only by GuardarCambiosYSalir.
     */
    HashMap<String, String> cambiosfechaetiq = new HashMap<String, String>();
    /**
     * Casilla arrays per displayed month, keyed "MM_yyyy". Each creaGrid call for a month replaces
     * its entry with a newly read array.
     */
    HashMap<String, Casilla[]> CasillasTodosMeses = new HashMap<String, Casilla[]>();


    /**
     * Builds one page: a vertical layout holding a seven-column grid for the month at offset
     * position - initialPage. It loads that month's data into CasillasTodosMeses before attaching
     * the adapter.
     */
    public LinearLayout creaGrid(int position, Context context) {

        int positionRelative = position - initialPage;
        Date fechaVis = FuncGeneBD.AddMonts(fechaVisualizada, positionRelative);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        GridView gv = new GridView(this);
        // Seven columns turn the 42 cells into six week rows.
        gv.setNumColumns(7); //columnas
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setColumnWidth(60);
        gv.setGravity(Gravity.CENTER_HORIZONTAL);
        gv.setBackgroundColor(Color.BLACK);
        gv.setLayoutParams(new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                tv_a_modificar = (TextView) v.findViewById(R.id.grid_item_text_label);
                int positionPage = ((CeldaGridAdapter) parent.getAdapter()).positionPage;
                int nmes = ((CeldaGridAdapter) parent.getAdapter()).nmes;
                int nanyo = ((CeldaGridAdapter) parent.getAdapter()).anyo;

                Casilla[] Casillas = CasillasTodosMeses.get(getClaveAnyoMes(nanyo, nmes));

                String etiq = Casillas[position].getEtiq();
                String fechaClick = FuncGeneBD.DatetoStr("yyyy-MM-dd", Casillas[position].getFecha());


                LinearLayout ll_borde = (LinearLayout) v.findViewById(R.id.ll_borde);

                // Toggles the date. A second tap removes the pending edit even if another label is
                // now selected, so changing a pending label takes two taps.
                if (cambiosfechaetiq.containsKey(fechaClick)) {
                    ll_borde.setBackgroundColor(0xFFFFFF);

                    cambiosfechaetiq.remove(fechaClick);

                } else {

                    ll_borde.setBackgroundResource(R.drawable.image_bg);

                    // Stores the selected button's text as the date's new label.
                    cambiosfechaetiq.put(fechaClick, boton_elegido.getText().toString());
                }


                // Repaints the date on this page and both neighbours. For example, the last days
                // of a month also show in the first row of the next month's grid.
                ponerTextViewOfPage(positionPage, fechaClick);
                ponerTextViewOfPage(positionPage - 1, fechaClick);
                ponerTextViewOfPage(positionPage + 1, fechaClick);

            }
        });

        // Grid range is 42 days: fechafin is fechaini plus 41.
        Date fechaini = calculaFechaini(FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));
        Date fechafin = calculaFechafin(FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));

        // Must run first, because it creates and stores the Casilla array that the three readers
        // after it look up and modify.
        leeTurnofromDBLocal(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));          //leemos del turno original
        leeCambiosTurnofromDBLocal(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));   // y cogemos, si los hay, los cambios
        leerFestivosfromDB(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));    // leemos de la BDLocal los festivos
        leerFechasConNotasfromDB(fechaini, fechafin, FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));//leemos de la BDLocal las fechas con notas

        // The adapter is attached only after the data is cached, so its first getView finds the
        // array.
        gv.setAdapter(new CeldaGridAdapter(this, fechaVis, position));
        linearLayout.addView(gv);

        return linearLayout;
    }


    /**
     * Pager of 500 month pages, with built layouts cached in views. Each instantiation either
     * reuses a cached layout or builds a new one with creaGrid.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private final Context context;

        public MyPagerAdapter(final Context context) {
            this.context = context;
            views = new HashMap<Integer, LinearLayout>();
            // The starting page and both neighbours are built up front, in the constructor.
            views.put(initialPage - 1, creaGrid(initialPage - 1, context));
            views.put(initialPage, creaGrid(initialPage, context));
            views.put(initialPage + 1, creaGrid(initialPage + 1, context));

        }

        /**
         * Detaches the layout from the pager only; the cached layout in views is kept for reuse.
         */
        @Override
        public void destroyItem(final View container, final int position, final Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public void finishUpdate(final View container) {

            // Hides the progress dialog that startUpdate opened.
            if (pdd.isShowing())
                pdd.dismiss();

        }

        @Override
        public int getCount() {
            return MAXPAGES;
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            final LinearLayout linearLayout;
            // A cached layout is appended as is. A new one is built, cached and inserted at index
            // 0.
            if (views.get(position) != null) {
                linearLayout = views.get(position);
                ((ViewPager) container).addView(linearLayout);
            } else {

                linearLayout = creaGrid(position, context);
                views.put(position, linearLayout);
                ((ViewPager) container).addView(linearLayout, 0);
            }

            return linearLayout;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // The instantiated object is the layout itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public void restoreState(final Parcelable savedState, final ClassLoader classLoader) {
        }

        /**
         * Nothing is saved, so restoreState has nothing to read back.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(final View container) {


                // Shows the progress dialog at the start of every pager update; finishUpdate
                // dismisses it.
                pdd.show();

        }
    }


    /**
     * Starting from the first of a month, 35 days always lands in the next month, because months
     * have 28 to 31 days. Truncating to the 1st then gives that month's first day.
     */
    public Date fechaSiguienteMes(Date fecha) {

        Date xfec = FuncGeneBD.DateAdd(fecha, 35);
        return calculaFechaVisualizada(xfec);
    }

    /**
     * Starting from the first of a month, 15 days back lands in the previous month. Truncating
     * gives its first day.
     */
    public Date fechaAnteriorMes(Date fecha) {

        Date xfec = FuncGeneBD.DateAdd(fecha, -15);
        return calculaFechaVisualizada(xfec);
    }

    // primer día del mes de la fecha dada
    public Date calculaFechaVisualizada(Date fecha) {

        // Rebuilds the date from the month and year alone; for example, month 7 gives "01-7-"
        // followed by the year.
        return FuncGeneBD.StrtoDate("dd-MM-yyyy", "01-" + FuncGeneBD.GetMes(fecha) + "-" + FuncGeneBD.GetYear(fecha));

    }

    /**
     * Moves from the 15th of the given month forward two months. It returns the last date shown in
     * that month's grid; for example, month 11 leads to the grid end for month 1 of the next year.
     */
    public Date calculaFechaFinalInicial(int mesInic, int anyoInic) {

        Date ffin = FuncGeneBD.AddMonts(FuncGeneBD.StrtoDate("dd/MM/yyyy", "15" + "/" + mesInic + "/" + anyoInic), 2);
        Date ffinsemana = calculaFechafin(FuncGeneBD.GetMes(ffin), FuncGeneBD.GetYear(ffin));

        return ffinsemana;
    }

    /**
     * Passes the 1st of the month and the configured first weekday to GetFirstDayOfWeek. The
     * result is cell 0 of the month's grid.
     */
    public Date calculaFechaini(int mes, int anyo) {
        Date diaprimeromes = FuncGeneBD.StrtoDate("dd/MM/yyyy", "01/" + mes + "/" + anyo);
        Date fechaini = FuncGeneBD.GetFirstDayOfWeek(diaprimeromes, DatosCompartidos.firstdayofweek);
        return fechaini;
    }

    public Date calculaFechafin(int mes, int anyo) {

        // Cell 41, the last of the 42 cells.
        Date fechafin = (FuncGeneBD.DateAdd(calculaFechaini(mes, anyo), 41));
        return fechafin;
    }


    /**
     * Builds and caches a blank 42-day array like the first half of leeTurnofromDBLocal, without
     * reading the database. It marks Sundays as holidays and flags days outside mes.
     */
    private void InitCasillas(Date fechaini, Date fechafin, int mes, int anyo) {

        Casilla[] Casillas = new Casilla[maxDias];
        for (int i = 0; i < maxDias; i++) Casillas[i] = new Casilla(" ");

        GregorianCalendar xfechaini = new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Date yfecha = fechaini;
        for (int i = 0; i < maxDias; i++) {

            Casillas[i].setEtiq(" ");
            Casillas[i].setEsCambioTurno(false);
            Casillas[i].setFecha(yfecha);

            if (FuncGeneBD.DiaSemana(yfecha) == Calendar.SUNDAY)
                Casillas[i].setEsFestivo(true);
            else
                Casillas[i].setEsFestivo(false);

            if (FuncGeneBD.GetMes(yfecha) != mes)
                Casillas[i].setEsDeOtroMes(true);
            else
                Casillas[i].setEsDeOtroMes(false);

            yfecha = FuncGeneBD.DateAdd(yfecha, 1);
        }

        CasillasTodosMeses.put(getClaveAnyoMes(anyo, mes), Casillas);

    }


    /**
     * Creates the month's array with Sundays as holidays and other-month flags, then fills labels
     * from original shift days in the grid range. Later readers modify this same array.
     */
    public void leeTurnofromDBLocal(Date fechaini, Date fechafin, int mes, int anyo)
    {
        Casilla[] Casillas = new Casilla[maxDias];
        for (int i = 0; i < maxDias; i++) Casillas[i] = new Casilla(" ");

        GregorianCalendar xfechaini = new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Date yfecha = fechaini;
        for (int i = 0; i < maxDias; i++) {

            Casillas[i].setEtiq(" ");
            Casillas[i].setEsCambioTurno(false);
            Casillas[i].setConNotas(false);
            Casillas[i].setFecha(yfecha);

            if (FuncGeneBD.DiaSemana(yfecha) == Calendar.SUNDAY)
                Casillas[i].setEsFestivo(true);
            else
                Casillas[i].setEsFestivo(false);

            if (FuncGeneBD.GetMes(yfecha) != mes)
                Casillas[i].setEsDeOtroMes(true);
            else
                Casillas[i].setEsDeOtroMes(false);

            yfecha = FuncGeneBD.DateAdd(yfecha, 1);
        }

        // The array is stored before the query, so a failed query leaves the month blank.
        CasillasTodosMeses.put(getClaveAnyoMes(anyo, mes), Casillas);

        try {

            // Dates are stored as yyyy-MM-dd text, so string BETWEEN compares them in date order
            // and includes both ends.
            Cursor c = DatosCompartidos.db.rawQuery("select iddia,fecha,etiqueta,horas_dia from dias_turno_orig  where idturno=" + DatosCompartidos.idturno + " and fecha between '" +
                    FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "' and '" +
                    FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'", null);

            //Nos aseguramos de que existe al menos un registro
            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    Integer iddia = c.getInt(c.getColumnIndex("iddia"));
                    String fecha = c.getString((c.getColumnIndex("fecha")));
                    String etiqueta = c.getString(c.getColumnIndex("etiqueta"));
                    float horas = c.getFloat(c.getColumnIndex("horas_dia"));


                    GregorianCalendar xfecha = new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
                    // Offset of the row's date from the grid start, used as the cell index, from 0
                    // to 41 inside the queried range.
                    int position = FuncGeneBD.restaFechas(xfecha, xfechaini);

                    Casillas[position].setEtiq(etiqueta);

                } while (c.moveToNext());
            }

            c.close();

        } catch (Exception ex) {
            //Mostramos el mensaje
            System.out.println(ex.getMessage());

        }


    }


    /**
     * Zero-pads the month so each key has a fixed shape; for example, month 3 gives "03_" followed
     * by the year.
     */
    public String getClaveAnyoMes(int anyo, int mes) {
        String clave = String.format("%02d", mes) + "_" + String.valueOf(anyo);
        return clave;
    }


    /**
     * Overlays shift changes onto the cached array and flags them as changes. Rows are read oldest
     * first, so when one date has several changes the newest label is the one kept.
     */
    public void leeCambiosTurnofromDBLocal(Date fechaini, Date fechafin, int mes, int anyo) {


        GregorianCalendar xfechaini = new GregorianCalendar();
        xfechaini.setTime(fechaini);

        // Reads the array that leeTurnofromDBLocal stored for this month.
        Casilla[] Casillas = CasillasTodosMeses.get(getClaveAnyoMes(anyo, mes));

        try {

            Cursor c = DatosCompartidos.db.rawQuery("select idcambio,fecha,etiqueta,horas_cambio,fechahoracambio,sumar_anterior,observacion from cambiosturno" +
                    " where idturno=" + DatosCompartidos.idturno + " and fecha between  '" +
                    FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "' and '" +
                    FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'" +
                    " order by fechahoracambio", null);

            //Nos aseguramos de que existe al menos un registro
            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    String fecha = c.getString((c.getColumnIndex("fecha")));
                    String etiqueta = c.getString(c.getColumnIndex("etiqueta"));

                    String observacion = c.getString(c.getColumnIndex("observacion"));
                    int sumar_anterior = c.getInt(c.getColumnIndex("sumar_anterior"));
                    Integer idcambio = c.getInt(c.getColumnIndex("idcambio"));

                    float horas_cambio = c.getFloat(c.getColumnIndex("horas_cambio"));
                    String fechahoracambio = c.getString((c.getColumnIndex("fechahoracambio")));

                    GregorianCalendar xfecha = new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
                    int position = FuncGeneBD.restaFechas(xfecha, xfechaini);

                    Casillas[position].setEtiq(etiqueta);
                    Casillas[position].setEsCambioTurno(true);

                } while (c.moveToNext());

            }
            c.close();
        } catch (Exception ex) {
            //Mostramos el mensaje
            System.out.println(ex.getMessage());
        }

    }


    /**
     * Adds holidays from the festivos table to the Sundays already flagged. The query is not
     * filtered by idturno.
     */
    public void leerFestivosfromDB(Date fechaini, Date fechafin, int mes, int anyo)

    {

        GregorianCalendar xfechaini = new GregorianCalendar();
        xfechaini.setTime(fechaini);

        Casilla[] Casillas = CasillasTodosMeses.get(getClaveAnyoMes(anyo, mes));

        try {

            Cursor c = DatosCompartidos.db.rawQuery("select fecha from festivos where fecha between '" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "' and '" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'", null);

            //Nos aseguramos de que existe al menos un registro
            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    String fecha = c.getString((c.getColumnIndex("fecha")));

                    GregorianCalendar xfecha = new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
                    int position = FuncGeneBD.restaFechas(xfecha, xfechaini);
                    Casillas[position].setEsFestivo(true);

                } while (c.moveToNext());
            }
            c.close();

        } catch (Exception ex) {
            //Mostramos el mensaje
            System.out.println(ex.getMessage());
        }


    }


    /**
     * Flags cells whose date has at least one note; distinct returns each date once even when it
     * has several notes.
     */
    public void leerFechasConNotasfromDB(Date fechaini, Date fechafin, int mes, int anyo) {

        GregorianCalendar xfechaini = new GregorianCalendar();
        xfechaini.setTime(fechaini);
        Casilla[] Casillas = CasillasTodosMeses.get(getClaveAnyoMes(anyo, mes));

        try {
            Cursor c = DatosCompartidos.db.rawQuery("select distinct fecha from notas where fecha between '" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "' and '" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'", null);

            //Nos aseguramos de que existe al menos un registro
            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    String fecha = c.getString((c.getColumnIndex("fecha")));

                    GregorianCalendar xfecha = new GregorianCalendar();
                    xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
                    int position = FuncGeneBD.restaFechas(xfecha, xfechaini);
                    Casillas[position].setConNotas(true);

                } while (c.moveToNext());
            }
            c.close();

        } catch (Exception ex) {

            System.out.println(ex.getMessage());
        }

    }


    /**
     * Reloads the shared incidence list and lookup map from the etiquetas table, ordered by
     * norden. Both are cleared first, so a failed query leaves them empty. The list and the map
     * get separate Incidencia objects with the same values.
     */
    public void leeEtiquetasfromDBLocal()

    {

        DatosCompartidos.getIncidencias().clear();
        DatosCompartidos.hm_incidencias.clear();


        try {
            Cursor c = DatosCompartidos.db.rawQuery("SELECT idetiqueta,descripcion,horas,sumar_anterior FROM etiquetas order by norden", null);

            //Nos aseguramos de que existe al menos un registro
            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {

                    String idetiqueta = c.getString((c.getColumnIndex("idetiqueta")));
                    String descripcion = c.getString(c.getColumnIndex("descripcion"));
                    float horas = c.getFloat(c.getColumnIndex("horas"));
                    int sumar_anterior = c.getInt(c.getColumnIndex("sumar_anterior"));


                    DatosCompartidos.getIncidencias().add(new Incidencia(idetiqueta, descripcion, horas, sumar_anterior));
                    DatosCompartidos.hm_incidencias.put(idetiqueta, new Incidencia(idetiqueta, descripcion, horas, sumar_anterior));

                } while (c.moveToNext());
            }
            c.close();


        } catch (Exception ex) {
            //Mostramos el mensaje
            System.out.println(ex.getMessage());

        }


    }

}
