/*
 * Shows a swipeable month calendar in which the user marks days whose latest shift entry should be
 * deleted, and deletes those entries when the user accepts. Each ViewPager page is built by
 * creaGrid. It loads a 42-cell Casilla array for its month from the local database into
 * CasillasTodosMeses, then hands it to a CeldaGridAdapter that draws the cells. A tap toggles a
 * date in cambiosfechaetiq and previews the label that would remain after deletion. That cell is
 * then redrawn on the tapped page and on both neighbouring pages. Accept walks the marked dates
 * and deletes one row for each, while cancel and back leave the database untouched.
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
import android.util.Log;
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

public class BorraVariosAct extends AppCompatActivity {

	private boolean Finalizado=false;
	TextView tv_a_modificar;
	/**
	 * Usable calendar height in pixels, which is the screen height minus 180 dp. getView divides
	 * it by six rows to size each cell, so it must be set before the first grid is built.
	 */
	private static int height;
	/**
	 * Six weeks of seven days, enough for any month plus the leading and trailing days of its
	 * neighbours.
	 */
	public static int maxDias=42;
	/**
	 * Page count of the pager. The pager starts at the middle page, initialPage 250, which shows
	 * the current month, so about 250 months are reachable in each direction.
	 */
	static int MAXPAGES = 500;
	MyPagerAdapter adapter;
	Date fechaVisualizada;
	private ViewPager viewPager;
	TextView tv_mes,tv_anyo;
	private final long ONE_DAY = 24 * 60 * 60 * 1000;
	Date fechaActual=new Date();
	String []mesesLargos={"ENERO","FEBRERO","MARZO","ABRIL","MAYO","JUNIO","JULIO","AGOSTO","SEPTIEMBRE","OCTUBRE","NOVIEMBRE","DICIEMBRE" };
	String dias_semana[]={"L","M","X","J","V","S","D"};
	/**
	 * Only indices 0 to 2 are read, through (nmes-1)%3 in getView, so the months cycle through
	 * three colours: month 4 gives index 0 again.
	 */
	Integer []colorMeses={-9830551, -74219, -6591233, -6784511, -27243, -6974059, -6870123,
			-6870229, -13948117, -13909205, -13909055, -3947583, -3975231};
	
	Integer []colorMeses2={R.drawable.fondo_dianormal3amar,R.drawable.fondo_dianormal3azul,R.drawable.fondo_dianormal3verde};
	
	int colorEtiqCambioDeTurnoMesActual=0xFFF54236;
	int colorEtiqCambioDeTurnoOtroMes=0xFFFF8A8A;
	int colorEtiqSinCambioDeTurnoMesActual=0xFF000000;
	int colorEtiqSinCambioDeTurnoOtroMes=0xFF666666;
	int colorFondoFestivo=0xFFFFAAAA;
	int colorPuntoNotas=0xFFFFFF00;
	int colorPuntoNotasTransp=0x00000000;
	int colorEtiqParaCambiar=0xF0FFFF00;
	/**
	 * Page that shows fechaVisualizada. Every other page is offset from it by page - initialPage
	 * months.
	 */
	int initialPage = MAXPAGES/ 2;
	int pagAnterior;
	int pagActual;
	LinearLayout root;
	/**
	 * Page views keyed by pager position. Entries are added but never removed, so a page that is
	 * swiped away and back reuses its grid without querying the database again.
	 */
	private HashMap<Integer,LinearLayout> views;
	AnimationDrawable animationAtras ;
	AnimationDrawable animationAdel ;
	ImageView imageAnim ;
	boolean primeraEjecucion=false;
	int focusedPage;
	private ProgressDialog pdd;
	/**
	 * Marked dates as "yyyy-MM-dd" mapped to the label the day would show once its latest entry is
	 * deleted. Only the keys drive the deletion on accept.
	 */
	HashMap<String,String> cambiosfechaetiq=new HashMap<String,String>();
	/**
	 * Cell arrays keyed by getClaveAnyoMes, one per loaded month. Each grid adapter and click
	 * handler reads its month from here, and a reload of the same month replaces the entry.
	 */
	HashMap<String,Casilla[]> CasillasTodosMeses=new HashMap<String,Casilla[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borravarios);
		// Example: 180 dp on a 320 dpi screen is 360 px, so a 1280 px tall screen leaves 920 px
		// for six rows.
		height=getHeightScreen()-(int) convertDpToPixel(180,this);

		if (DatosCompartidos.db==null || DatosCompartidos.db.isOpen()==false) {
			// llama estatico para inicializar la app
			DatosCompartidos.InitializeApp(this);
		}

		// Replaces the built-in Spanish arrays with the localized resources before any page or
		// title uses them.
		mesesLargos=getResources().getStringArray(R.array.meses);
		dias_semana=getResources().getStringArray(R.array.diassemanaAbrev);
		
		// The pager adapter shows this dialog in startUpdate and hides it in finishUpdate, so the
		// dialog has to exist before the adapter is created.
		pdd = new ProgressDialog(this);
		pdd.setMessage(getString(R.string.main_cargando));
		pdd.setIndeterminate(false);
				
		Button baceptar=(Button) findViewById(R.id.Baceptar);
		baceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				GuardarCambiosYSalir();
			}
		});
		
		Button bcancelar=(Button) findViewById(R.id.Bcancelar);
		bcancelar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				Intent intent=new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		// Normalizes today to the first day of its month, which is the anchor for every page
		// offset.
		fechaVisualizada=calculaFechaVisualizada(fechaActual);
		
		tv_mes=(TextView) findViewById(R.id.mesActual);
		tv_anyo=(TextView) findViewById(R.id.anyoActual);
		tv_mes.setText(mesesLargos[FuncGeneBD.GetMes(fechaVisualizada) - 1]);
		tv_anyo.setText(String.valueOf(FuncGeneBD.GetYear(fechaVisualizada)));

		viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The constructor builds three grids at once and each one queries the database, so the
        // database initialization above and height must already be in place.
        adapter = new MyPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initialPage);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int page) {
	        	// Example: page 252 gives +2, so the title shows the month two months after
	        	// fechaVisualizada.
	        	int positionRelative=page-initialPage;
				 Date fechaVis=FuncGeneBD.AddMonts(fechaVisualizada, positionRelative);
				 tv_anyo.setText(String.valueOf(FuncGeneBD.GetYear(fechaVis)));
				 tv_mes.setText(mesesLargos[FuncGeneBD.GetMes(fechaVis) - 1]);
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			public void onPageScrollStateChanged(int state) {
				if (state==ViewPager.SCROLL_STATE_DRAGGING) {
					// Stores the offset, relative to the initial page, of the page that was
					// showing when the drag began.
					pagAnterior=viewPager.getCurrentItem()-initialPage;			
				}
			}
		});
	}
	
	private void GuardarCambiosYSalir() {

		// Deletes once per marked date. Marking a date twice unmarks it, so no date is deleted
		// twice here.
		for (String fecha: cambiosfechaetiq.keySet()) {
			borrarUltCambio(fecha);
		}
		
	    Intent intent = new Intent();
	    setResult(RESULT_OK, intent);
		finish();

	}
			
	@Override
	public void onBackPressed()
	{
	    Intent intent=new Intent();
	    setResult(RESULT_CANCELED, intent);
	    super.onBackPressed();
	}
	
	/**
	 * Scales by density relative to the 160 dpi baseline. Example: 10 dp at 480 dpi gives 30 px.
	 * convertPixelsToDp applies the inverse.
	 */
	public static float convertDpToPixel(float dp,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	public static float convertPixelsToDp(float px,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (DatosCompartidos.db==null || DatosCompartidos.db.isOpen()==false) {
			// llama estatico para inicializar la app
			DatosCompartidos.InitializeApp(this);
		}	
		
	}
		
	
	public int getHeightScreen() {
		      DisplayMetrics metrics = new DisplayMetrics();
		      getWindowManager().getDefaultDisplay().getMetrics(metrics);
		      int height=metrics.heightPixels;
		      return height;

	    }
	   

		/**
		 * Serves pages from the views cache or builds them on demand. All pager state lives in
		 * outer-class fields.
		 */
		private class MyPagerAdapter extends PagerAdapter {
		    private final Context context;
		    public MyPagerAdapter(Context context) {
		        this.context = context;
		        // Assigns the outer views field and pre-builds the starting page and its two
		        // neighbours, so they exist before the pager first asks for them.
		        views=new HashMap<Integer,LinearLayout>();

		        views.put(initialPage-1,creaGrid(initialPage-1,context));
		        views.put(initialPage,creaGrid(initialPage,context));
		        views.put(initialPage+1,creaGrid(initialPage+1,context));
		    }

		    public Object instantiateItem(View collection, int position) {
		    	View view;
		    	// A cached view is added back as it is. A new grid is inserted at child index 0
		    	// instead.
		    	if (views.get(position)!=null) {
		    		view=views.get(position);
					((ViewPager) collection).addView(view);		    		
		    	} else {
		    		LinearLayout ll_mes=creaGrid(position,context);
		    		views.put(position, ll_mes);
		            ((ViewPager) collection).addView(ll_mes, 0);
		    		view=ll_mes;
		    	}
		    	return view;
		    }

		    @Override
		    public void destroyItem(View arg0, int arg1, Object arg2) {
		        ((ViewPager) arg0).removeView((LinearLayout) arg2);
		    }
		    
		    @Override
		    public void finishUpdate(View arg0) {
		    	if (pdd.isShowing()) {
		    		pdd.dismiss();
		    	}
		    }

		    @Override
		    public int getCount() {
		        return MAXPAGES;
		    }

		    @Override
		    public boolean isViewFromObject(View arg0, Object arg1) {
		        return arg0 == arg1;
		    }

		    @Override
		    public Parcelable saveState() {
		        // No pager state is saved, so a recreated activity starts again at initialPage.
		        return null;
		    }
		    
		    /**
		     * Paired with finishUpdate, so the loading dialog covers each batch of page creation.
		     */
		    public void startUpdate(View container) {
		    	pdd.show();
		    }
		    
		    @Override 
			public void restoreState(Parcelable state, ClassLoader loader) { }

			
		}
		
	private void ponerTextViewOfPage(int positionPage, String fecha) {

		// Each cached page is a LinearLayout whose only child is the GridView, and the adapter
		// supplies the month and year used to find the cell array.
		GridView gv=(GridView)views.get(positionPage).getChildAt(0);
		int nmes=((CeldaGridAdapter)gv.getAdapter()).nmes;
		int nanyo=((CeldaGridAdapter)gv.getAdapter()).anyo;
		
		Casilla Casillas[]=CasillasTodosMeses.get(getClaveAnyoMes(nanyo,nmes));
		
		int position=-1;
		// Scans all 42 cells for the date. It may be absent because neighbouring pages overlap
		// only at the month edges, and then nothing is redrawn.
		for (int i=0;i<maxDias;i++) {
			String xfec=FuncGeneBD.DatetoStr("yyyy-MM-dd", Casillas[i].getFecha());
			if (xfec.equals(fecha)) {
				position=i;
			}
		}
		
		if (position!=-1) { 
			// getChildAt counts only the rows on screen, so the absolute cell index is shifted by
			// the first visible position. A scrolled-off cell returns null and is skipped, and
			// getView draws it later.
			int hijo=position - gv.getFirstVisiblePosition();
			if (gv.getChildAt(hijo)!=null) {
				LinearLayout ll_borde=(LinearLayout)gv.getChildAt(hijo).findViewById(R.id.ll_borde);

				String nuevaEtiq;
				TextView tv_para_modificar;
				// A marked date shows the preview label with the highlight border. An unmarked one
				// reverts to the stored label with a transparent border.
				if (cambiosfechaetiq.containsKey(fecha)) {
					nuevaEtiq=cambiosfechaetiq.get(fecha);
					ll_borde.setBackgroundResource(R.drawable.image_bg);
				} else {
					nuevaEtiq=Casillas[position].getEtiq();
					ll_borde.setBackgroundColor(0x00FFFFFF);
				}
				TextView tv_notas=(TextView)gv.getChildAt(hijo).findViewById(R.id.grid_item_text_notas);		 
				tv_notas.setTextColor(colorPuntoNotasTransp);
				LinearLayout ll_celda=(LinearLayout) gv.getChildAt(hijo).findViewById(R.id.ll_celda);
				// Other-month and shown festive days keep their grey or red background, as in getView.
				boolean fondoFijo=Casillas[position].isEsDeOtroMes() || (Casillas[position].isEsFestivo() && DatosCompartidos.showfestivos);
				// Background mode 1 colours cells by month, so it does not depend on the label and
				// needs no refresh here. Only modes 2 and 3 are recomputed from the new label.
				if (DatosCompartidos.background==2 && !fondoFijo) {
					ll_celda.setBackgroundResource(DatosCompartidos.getIcono(nuevaEtiq, Locale.getDefault().getLanguage()));
				}
				if (DatosCompartidos.background==3 && !fondoFijo) {
					Incidencia inci=DatosCompartidos.hm_incidencias.get(nuevaEtiq);					
					if (inci!=null) {
			    		if (!inci.getColor().isEmpty()) {
			    			ll_celda.setBackgroundColor(FuncGeneBD.convertRGBToInt(inci.getColor()));
			    		} else {
			    			ll_celda.setBackgroundColor(Color.WHITE);
			    		}
					} else {
						ll_celda.setBackgroundColor(Color.WHITE);
					}
				}
				tv_para_modificar=(TextView) gv.getChildAt(hijo).findViewById(R.id.grid_item_text_label);		 
				if (cambiosfechaetiq.containsKey(fecha)) {
					tv_para_modificar.setTextColor(colorEtiqParaCambiar);
				} else {
					// The grid's own month decides whether the date is drawn in the current-month
					// or the other-month colours.
					int mesAct=((CeldaGridAdapter)gv.getAdapter()).nmes;
					if (mesAct!=FuncGeneBD.GetMes(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha))) {
						if (Casillas[position].isEsCambioTurno()) {
							tv_para_modificar.setTextColor(colorEtiqCambioDeTurnoOtroMes);
						} else {
							tv_para_modificar.setTextColor(colorEtiqSinCambioDeTurnoOtroMes);
						}
					} else {
						if (Casillas[position].isEsCambioTurno()) {
							tv_para_modificar.setTextColor(colorEtiqCambioDeTurnoMesActual);
						} else {
							tv_para_modificar.setTextColor(colorEtiqSinCambioDeTurnoMesActual);
						}
					}
				}
				// Two-character labels are squeezed to half width so they fit the cell. Every
				// other length is drawn at normal width.
				if (nuevaEtiq.length()==2) {
					tv_para_modificar.setTextScaleX(0.5f);
				} else {
					tv_para_modificar.setTextScaleX(1);
				}
				tv_para_modificar.setText(nuevaEtiq);
				
		        
		        
			}
		}
	}

	public void vishashmap(HashMap hm) {
		String key;
		Iterator it = hm.keySet().iterator();
		while (it.hasNext()) {
			key = it.next().toString();
			hm.get(key).toString();
		}		

	}
	
	   
	    /**
	     * Creates the grid and its click handler, then loads the month's data in order before
	     * attaching the adapter, so getView always finds the array in CasillasTodosMeses.
	     */
	    public LinearLayout creaGrid(int position,Context context) {
        	int positionRelative=position-initialPage;
        	 Date fechaVis=FuncGeneBD.AddMonts(fechaVisualizada, positionRelative);
			
     		LinearLayout linearLayout=new LinearLayout(context);
     		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
     		linearLayout.setOrientation(LinearLayout.VERTICAL);

	        GridView gv=new GridView(this);
	        gv.setNumColumns(7);
	        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
	        gv.setColumnWidth(60);
	        gv.setGravity(Gravity.CENTER_HORIZONTAL);
	        gv.setBackgroundColor(Color.BLACK);
	        gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				String fechaClick="";

				tv_a_modificar=(TextView)v.findViewById(R.id.grid_item_text_label);

				// The tapped grid's adapter identifies the page and month, so the handler does not
				// depend on which page is currently selected.
				int positionPage=((CeldaGridAdapter)parent.getAdapter()).positionPage;
				int nmes=((CeldaGridAdapter)parent.getAdapter()).nmes;
				int nanyo=((CeldaGridAdapter)parent.getAdapter()).anyo;

				Casilla Casillas[]=CasillasTodosMeses.get(getClaveAnyoMes(nanyo,nmes));
				fechaClick=FuncGeneBD.DatetoStr("yyyy-MM-dd", Casillas[position].getFecha());

				LinearLayout ll_borde=(LinearLayout)v.findViewById(R.id.ll_borde);
				// A second tap on a marked date unmarks it, so each date is either marked once or
				// not at all.
				if (cambiosfechaetiq.containsKey(fechaClick)) {
					  ll_borde.setBackgroundColor(0x00FFFFFF);
					  cambiosfechaetiq.remove(fechaClick);
				  } else {
					  ll_borde.setBackgroundResource(R.drawable.image_bg);
					  // A null from the lookup is stored as an empty label so the preview code
					  // always has a string.
					  String etiq_anterior=getPenultimoCambio(fechaClick);
					  if (etiq_anterior==null) etiq_anterior="";
					  System.out.println(etiq_anterior);
					  cambiosfechaetiq.put(fechaClick, etiq_anterior);
				  }

				// A date near a month edge is also shown on the previous or next page, so all
				// three pages are refreshed to keep their cells in step.
				ponerTextViewOfPage(positionPage,fechaClick);
				ponerTextViewOfPage(positionPage-1,fechaClick);
				ponerTextViewOfPage(positionPage+1,fechaClick);
				}
			});

	    	Date fechaini=calculaFechaini(FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));
			Date fechafin=calculaFechafin(FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));
			
			// The order is required: leeTurnofromDBLocal creates and stores the array, and the
			// next three calls read it back from CasillasTodosMeses to add changes, holidays and
			// notes.
			leeTurnofromDBLocal(fechaini,fechafin,FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));
			leeCambiosTurnofromDBLocal(fechaini,fechafin,FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));
			leerFestivosfromDB(fechaini,fechafin,FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));
			leerFechasConNotasfromDB(fechaini,fechafin,FuncGeneBD.GetMes(fechaVis), FuncGeneBD.GetYear(fechaVis));
	        
	        gv.setAdapter(new CeldaGridAdapter(this,fechaVis,position));

	 	    linearLayout.addView(gv);
	 	    return linearLayout;
	}
	    
    	/**
    	 * Works out the label a date will have after its newest change is deleted. With two or
    	 * more change rows, sorted newest first, it is the second row's label. With one row it is
    	 * the original scheduled label. With none it is a single space, matching the blank left by
    	 * deleting the original day.
    	 */
    	private String getPenultimoCambio(String fecha) {
		String etiqueta = "";
		try  {
			Cursor c = DatosCompartidos.db.rawQuery("select idcambio,etiqueta from cambiosturno where idturno=" + DatosCompartidos.idturno +
					" and fecha= '" + fecha +
					"' order by fechahoracambio desc", null);
			if (c.moveToFirst()) {
				if (c.getCount()>=2) {
					// el primero es el ultimo cambio; se pasa al segundo, el penultimo
					c.moveToNext();
					etiqueta=c.getString(c.getColumnIndex("etiqueta"));
				}
				// runSelect may return null when the date has no original entry, and the click
				// handler turns that into an empty label.
				if (c.getCount()==1)
					etiqueta=FuncGeneBD.runSelect(DatosCompartidos.db, "select etiqueta from dias_turno_orig  where idturno=" + DatosCompartidos.idturno+
							" and fecha='" + fecha +"'");
			} else {
				etiqueta=" ";
			}

			c.close();
		} catch (Exception e) {
			Log.i("Error",e.getMessage());
		}
		return etiqueta;
	} 

	/**
	 * Deletes the newest change row for the date if there is one. Otherwise it deletes the
	 * original scheduled day, so each accepted mark removes exactly one layer.
	 */
	private void borrarUltCambio(String fecha) {
		
		try  {
			String iddia;
			int idcambio;
			Cursor c = DatosCompartidos.db.rawQuery("select idcambio from cambiosturno where idturno=" +
					DatosCompartidos.idturno + " and fecha= '" + fecha + "' order by fechahoracambio desc", null);
			// Rows are sorted by fechahoracambio descending, so the first row is the most recent
			// change.
			if (c.moveToFirst()) {
				idcambio= c.getInt(c.getColumnIndex("idcambio"));
				FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from cambiosturno where  idturno=" +
						DatosCompartidos.idturno + " and idcambio=" + String.valueOf(idcambio));				
			} else {
				iddia=FuncGeneBD.runSelect(DatosCompartidos.db, "select iddia from dias_turno_orig  where idturno=" + DatosCompartidos.idturno+
						" and fecha='" + fecha +"'");
				// With neither a change nor an original entry there is nothing to delete, and the
				// date is skipped.
				if (iddia !=null)
					FuncGeneBD.runUpDelIns(DatosCompartidos.db,"delete from dias_turno_orig where  idturno=" +
							DatosCompartidos.idturno + " and iddia=" + iddia);				
			}
			c.close();
		} catch (Exception e) {
			Log.i("Error",e.getMessage());
		}
		
}

	       
	   /**
	    * Draws one month as 42 cells from the cached array, overlaying any marked dates from
	    * cambiosfechaetiq. positionPage lets the click handler find the neighbouring pages.
	    */
	   public class CeldaGridAdapter extends BaseAdapter {
			public String[] array_ids=new String[maxDias];
			Context MyContext;
			int nmes,anyo;
			public int positionPage;
			Date fechaini,xfecha;
			  

			
			public CeldaGridAdapter(Context _MyContext,Date fechaVisualizada,int positionPage) {
				MyContext=_MyContext;
				nmes=FuncGeneBD.GetMes(fechaVisualizada);
				anyo=FuncGeneBD.GetYear(fechaVisualizada);
				fechaini=calculaFechaini(nmes, anyo);
				this.positionPage=positionPage;
				xfecha=fechaini;
			}
			
			@Override
			public int getCount() {
				return maxDias;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@SuppressWarnings("deprecation")
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
				View MyView = convertView;
				if(convertView == null) {

					LayoutInflater li = getLayoutInflater();
					MyView=li.inflate(R.layout.grid_item,null);
				}
				// Six rows share the usable height.
				MyView.setMinimumHeight(height/6);
				
				// The array is fetched again on every call, so a reload of the month is picked up
				// the next time the cell is drawn.
				Casilla Casillas[]=CasillasTodosMeses.get(getClaveAnyoMes(anyo,nmes));

				
				TextView tvdiames=(TextView)MyView.findViewById(R.id.grid_item_text_diames);
				tvdiames.setText(FuncGeneBD.DatetoStr("d", Casillas[position].getFecha()));
				
				TextView tv_label=(TextView)MyView.findViewById(R.id.grid_item_text_label);
				tv_label.setShadowLayer(4, 2, 2, Color.WHITE);
				String etiq;
				String fechaCasilla=FuncGeneBD.DatetoStr("yyyy-MM-dd", Casillas[position].getFecha());
				if (cambiosfechaetiq.containsKey(fechaCasilla)) {
					etiq=cambiosfechaetiq.get(fechaCasilla);
				} else {
					etiq=Casillas[position].getEtiq();
				}
				if (etiq.length()==2) {
					tv_label.setTextScaleX(0.5f);
				} else {
					tv_label.setTextScaleX(1);
				}
				tv_label.setText(etiq);
				
				TextView tvdiasemana=(TextView)MyView.findViewById(R.id.grid_item_text_diasem);
				// With a Monday start the day index is the column. Otherwise position 0 takes
				// index 6, the last entry of dias_semana, and the other columns follow on from it.
				if (DatosCompartidos.firstdayofweek==Calendar.MONDAY) {
					tvdiasemana.setText(dias_semana[position % 7]);
				} else {
					tvdiasemana.setText(dias_semana[((position+6) % 7)]);
				}
				TextView tv_notas=(TextView)MyView.findViewById(R.id.grid_item_text_notas);		 
				// The notes dot is always transparent on this screen, even for days that have
				// notes.
				tv_notas.setTextColor(colorPuntoNotasTransp);
				LinearLayout ll_celda=(LinearLayout) MyView.findViewById(R.id.ll_celda);
				LinearLayout ll_borde=(LinearLayout) MyView.findViewById(R.id.ll_borde);

				// A marked cell keeps the background it already has and only changes its label
				// colour and border. The other-month, holiday and background-mode colours below
				// apply only to unmarked cells.
				if (cambiosfechaetiq.containsKey(fechaCasilla)) {
					tv_label.setTextColor(colorEtiqParaCambiar);
					ll_borde.setBackgroundResource(R.drawable.image_bg);
				} else {
					  ll_borde.setBackgroundColor(0x00FFFFFF);
					  if (Casillas[position].isEsDeOtroMes()) {
							ll_celda.setBackgroundColor(Color.DKGRAY);
							if (Casillas[position].isEsCambioTurno()) {
								tv_label.setTextColor(colorEtiqCambioDeTurnoOtroMes);
							} else {
								tv_label.setTextColor(colorEtiqSinCambioDeTurnoOtroMes);
							}
						}
						else {
							if (Casillas[position].isEsCambioTurno()) {
								tv_label.setTextColor(colorEtiqCambioDeTurnoMesActual);
							} else {
								tv_label.setTextColor(colorEtiqSinCambioDeTurnoMesActual);
							}
							// Holiday red overrides every background mode, and it applies only
							// when holidays are set to be shown.
							if (Casillas[position].isEsFestivo() && DatosCompartidos.showfestivos) {
								ll_celda.setBackgroundColor(Color.RED);
							} else {
								if (DatosCompartidos.background == 1) {
									ll_celda.setBackgroundColor(colorMeses[(nmes-1)%3]);
								} else {
									if (DatosCompartidos.background == 2) {
										ll_celda.setBackgroundResource(DatosCompartidos.getIcono(etiq, Locale.getDefault().getLanguage()));
									}
									// Mode 3 takes the colour of the label's Incidencia. An
									// unknown label or an empty colour falls back to white.
									if (DatosCompartidos.background == 3) {
										Incidencia inci = DatosCompartidos.hm_incidencias.get(etiq);
										if (inci != null) {
											if (inci.getColor().equals("")) {
												ll_celda.setBackgroundColor(Color.WHITE);
											} else {
												ll_celda.setBackgroundColor(FuncGeneBD.convertRGBToInt(inci.getColor()));
											}
										} else {
											ll_celda.setBackgroundColor(Color.WHITE);
										}
									}
								}
							}
						}
					}

				return MyView;
			}
		}
	   
	    /**
	     * Expects the first day of a month. Adding 35 days always lands in the next month, because
	     * month lengths of 28 to 31 days can neither keep the date in the same month nor skip one.
	     */
	    public Date fechaSiguienteMes(Date fecha) {
	    	Date xfec=FuncGeneBD.DateAdd(fecha, 35);
	    	return calculaFechaVisualizada(xfec);
	    }
	    
	    /**
	     * Expects the first day of a month. Going back 15 days always lands in the previous month,
	     * but from day 16 or later it would stay in the same month.
	     */
	    public Date fechaAnteriorMes(Date fecha) {
	    	Date xfec=FuncGeneBD.DateAdd(fecha, -15);
	    	return calculaFechaVisualizada(xfec);
	    }
	    
	    /**
	     * Rebuilds the date as day 01 of the same month and year, so the time of day is dropped.
	     */
	    public Date calculaFechaVisualizada(Date fecha) {
	     	return FuncGeneBD.StrtoDate("dd-MM-yyyy", "01-" + FuncGeneBD.GetMes(fecha) + "-" + FuncGeneBD.GetYear(fecha));
	    }
	    
	    /**
	     * Takes the 15th of the given month, moves forward two months, and returns the last grid
	     * day of that later month. Example: month 1 gives the grid end for month 3.
	     */
	    public Date calculaFechaFinalInicial(int mesInic, int anyoInic) {
	    	Date ffin=FuncGeneBD.AddMonts(FuncGeneBD.StrtoDate("dd/MM/yyyy", "15/" + mesInic + "/" + anyoInic), 2);
	        Date ffinsemana=calculaFechafin(FuncGeneBD.GetMes(ffin),FuncGeneBD.GetYear(ffin)); 	
	        return ffinsemana;
	    }
	    
	    /**
	     * Moves back from the first of the month to the configured first day of the week, so the
	     * grid's first cell may belong to the previous month.
	     */
	    public Date calculaFechaini(int mes, int anyo) {
	    	Date diaprimeromes=FuncGeneBD.StrtoDate("dd/MM/yyyy", "01/" + mes + "/" + anyo);
	    	Date fechaini=FuncGeneBD.GetFirstDayOfWeek(diaprimeromes, DatosCompartidos.firstdayofweek);
			return fechaini;
	    }

	    public Date calculaFechafin(int mes, int anyo) {
	    	// Adds 41 days to the first cell, so the range covers exactly 42 days inclusive, one
	    	// per grid cell.
	    	Date fechafin=FuncGeneBD.DateAdd(calculaFechaini(mes,anyo), 41);
			return fechafin;
	    }
	    
	  /**
	   * Builds and stores a blank 42-cell array for the month: a space as the label, Sundays
	   * marked as holidays, and days outside the month flagged. It leaves the notes flag unset.
	   */
	  private void InitCasillas(Date fechaini, Date fechafin, int mes, int anyo) {
			Casilla[] Casillas=new Casilla[maxDias];
			for (int i=0;i<maxDias;i++) Casillas[i]=new Casilla(" ");
			GregorianCalendar xfechaini=new GregorianCalendar();
			xfechaini.setTime(fechaini);
			
			Date yfecha=fechaini;
			for (int i=0;i<maxDias;i++) {
				Casillas[i].setEtiq(" ");
				Casillas[i].setEsCambioTurno(false);
				Casillas[i].setFecha(yfecha);
				if (FuncGeneBD.DiaSemana(yfecha)==Calendar.SUNDAY) {
					Casillas[i].setEsFestivo(true);
				} else {
					Casillas[i].setEsFestivo(false);
				}
				if (FuncGeneBD.GetMes(yfecha)!=mes) {
					Casillas[i].setEsDeOtroMes(true);
				} else {
					Casillas[i].setEsDeOtroMes(false);
				}
				yfecha=FuncGeneBD.DateAdd(yfecha, 1);
			}
			CasillasTodosMeses.put(getClaveAnyoMes(anyo,mes), Casillas);

	  }
	    
	  /**
	   * Starts a fresh 42-cell array for the month, so a reload discards any earlier flags. It
	   * then fills in the original scheduled labels for the grid's date range.
	   */
	  public void leeTurnofromDBLocal(Date fechaini, Date fechafin, int mes, int anyo) {
		   		  
			  
			Casilla[] Casillas=new Casilla[maxDias];
			for (int i=0;i<maxDias;i++) Casillas[i]=new Casilla(" ");
			GregorianCalendar xfechaini=new GregorianCalendar();
			xfechaini.setTime(fechaini);
			
			Date yfecha=fechaini;
			for (int i=0;i<maxDias;i++) {
				Casillas[i].setEtiq(" ");
				Casillas[i].setEsCambioTurno(false);
				Casillas[i].setConNotas(false);
				Casillas[i].setFecha(yfecha);
				if (FuncGeneBD.DiaSemana(yfecha)==Calendar.SUNDAY) {
					Casillas[i].setEsFestivo(true);
				} else {
					Casillas[i].setEsFestivo(false);
				}
				if (FuncGeneBD.GetMes(yfecha)!=mes) {
					Casillas[i].setEsDeOtroMes(true);
				} else {
					Casillas[i].setEsDeOtroMes(false);
				}
				yfecha=FuncGeneBD.DateAdd(yfecha, 1);
			}
			// The array is stored before the query, so a failed query leaves the month blank.
			CasillasTodosMeses.put(getClaveAnyoMes(anyo,mes), Casillas);
			
			try {
				Cursor c = DatosCompartidos.db.rawQuery("select iddia,fecha,etiqueta,horas_dia from dias_turno_orig "
						+" where idturno=" + DatosCompartidos.idturno +
						" and fecha between " +
												"'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "'" +
												" and " +
												"'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'"
												, null);
				if (c.moveToFirst()) {
				    do {
				    	Integer iddia=c.getInt(c.getColumnIndex("iddia"));
				    	String fecha=c.getString(c.getColumnIndex("fecha"));
				    	String etiqueta=c.getString(c.getColumnIndex("etiqueta"));
				    	float hdia=c.getFloat(c.getColumnIndex("horas_dia"));
				    
				    	GregorianCalendar xfecha=new GregorianCalendar();
				    	xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
				    	// The day offset from the first grid cell is the cell index. The
				    	// between-filter on fechaini and fechafin keeps it within 0 to 41.
				    	int position=FuncGeneBD.restaFechas(xfecha, xfechaini);

				    	Casillas[position].setEtiq(etiqueta);
				    } while (c.moveToNext());
				}
			    c.close();
            } catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			
	  }
	    
	/**
	 * Pads the month to two digits: month 3 gives "03_" followed by the year.
	 */
	public String getClaveAnyoMes(int anyo, int mes) {
		return String.format("%02d",mes) + "_" + String.valueOf(anyo);
	}

	/**
	 * Overlays shift changes on the month's array, so it must run after leeTurnofromDBLocal has
	 * stored that array.
	 */
	public void leeCambiosTurnofromDBLocal(Date fechaini, Date fechafin, int mes, int anyo) {
		
		
		GregorianCalendar xfechaini=new GregorianCalendar();
		xfechaini.setTime(fechaini);
	   
		Casilla Casillas[]=CasillasTodosMeses.get(getClaveAnyoMes(anyo,mes));

		try {
			// Rows come oldest first, so when a day has several changes the newest label is
			// written last and stays.
			Cursor c = DatosCompartidos.db.rawQuery("select idcambio,fecha,etiqueta,horas_cambio," +
					"fechahoracambio,sumar_anterior,observacion from cambiosturno " +
					"where idturno=" + DatosCompartidos.idturno +
					" and fecha between  " +
					"'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "'" +
					" and " +
					"'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'" +
					" order by " +
					"fechahoracambio", null);
			if (c.moveToFirst()) {
			    do {
			    	String fecha=c.getString(c.getColumnIndex("fecha"));
			    	String etiqueta=c.getString(c.getColumnIndex("etiqueta"));
			    	String observacion=c.getString(c.getColumnIndex("observacion"));
			    	int sumar_anterior=c.getInt(c.getColumnIndex("sumar_anterior"));
			    	Integer idcambio=c.getInt(c.getColumnIndex("idcambio"));
			    	float hcambio=c.getFloat(c.getColumnIndex("horas_cambio"));
			    	String fechahoracambio=c.getString(c.getColumnIndex("fechahoracambio"));
			    
			    	GregorianCalendar xfecha=new GregorianCalendar();
			    	xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
			    	int position=FuncGeneBD.restaFechas(xfecha, xfechaini);

			    	Casillas[position].setEtiq(etiqueta);
			    	Casillas[position].setEsCambioTurno(true);		    	
			    } while (c.moveToNext());
			}
		    c.close();
        } catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
	}
	    
	/**
	 * Marks holiday dates from the festivos table on top of the Sundays already flagged. No row
	 * clears a flag, and the query is not filtered by idturno.
	 */
	public void leerFestivosfromDB(Date fechaini, Date fechafin, int mes, int anyo) {
		
		GregorianCalendar xfechaini=new GregorianCalendar();
		xfechaini.setTime(fechaini);		

		Casilla Casillas[]=CasillasTodosMeses.get(getClaveAnyoMes(anyo,mes));
		
		try {
			Cursor c = DatosCompartidos.db.rawQuery("select fecha from festivos " +
													"where " +
													 "fecha between " +
													     "'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "' " +
													     "and " +
													     "'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'"
													, null);
			if (c.moveToFirst()) {
			    do {
			    	String fecha=c.getString(c.getColumnIndex("fecha"));
			    	GregorianCalendar xfecha=new GregorianCalendar();
			    	xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
			    	int position=FuncGeneBD.restaFechas(xfecha, xfechaini);
			    	Casillas[position].setEsFestivo(true);		    	
			    } while (c.moveToNext());
			}

            c.close();
        } catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
	}

	/**
	 * Flags cells whose date has at least one note. distinct avoids repeat rows for a day with
	 * several notes.
	 */
	public void leerFechasConNotasfromDB(Date fechaini, Date fechafin, int mes, int anyo) {
		
		GregorianCalendar xfechaini=new GregorianCalendar();
		xfechaini.setTime(fechaini);		

		Casilla Casillas[]=CasillasTodosMeses.get(getClaveAnyoMes(anyo,mes));
		
		try {
			Cursor c = DatosCompartidos.db.rawQuery("select distinct fecha from notas " +
													"where " +
													 "fecha between " +
													     "'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechaini) + "' " +
													     "and " +
													     "'" + FuncGeneBD.DatetoStr("yyyy-MM-dd", fechafin) + "'" 
													, null);
			if (c.moveToFirst()) {
			    do {
			    	String fecha=c.getString(c.getColumnIndex("fecha"));
			    	GregorianCalendar xfecha=new GregorianCalendar();
			    	xfecha.setTime(FuncGeneBD.StrtoDate("yyyy-MM-dd", fecha));
			    	int position=FuncGeneBD.restaFechas(xfecha, xfechaini);
			    	Casillas[position].setConNotas(true);		    	
			    } while (c.moveToNext());
			}

            c.close();
        } catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
	}
	    

	/**
	 * Reloads the label catalogue in norden order into the shared list and the map that background
	 * mode 3 reads. Both are cleared first, so a failed query leaves them empty.
	 */
	public void leeEtiquetasfromDBLocal() {
		
		DatosCompartidos.getIncidencias().clear();
		DatosCompartidos.hm_incidencias.clear();
		
		try {
			Cursor c = DatosCompartidos.db.rawQuery("SELECT idetiqueta,descripcion,horas,sumar_anterior FROM etiquetas " +
					"order by norden", null);
			if (c.moveToFirst()) {
			    do {
			    	String idetiqueta=c.getString(c.getColumnIndex("idetiqueta"));
			    	String descripcion=c.getString(c.getColumnIndex("descripcion"));
			    	float horas=c.getFloat(c.getColumnIndex("horas"));
			    	int sumar_anterior=c.getInt(c.getColumnIndex("sumar_anterior"));
			    
			    	DatosCompartidos.getIncidencias().add(new Incidencia(idetiqueta,descripcion,horas,sumar_anterior));
			    	// The list and the map each get their own Incidencia instance for the same
			    	// row.
			    	DatosCompartidos.hm_incidencias.put(idetiqueta, new Incidencia(idetiqueta,descripcion,horas,sumar_anterior));

			    } while (c.moveToNext());
			}
		    c.close();
        } catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

	}
	    
}
