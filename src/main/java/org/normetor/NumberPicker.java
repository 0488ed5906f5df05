package org.normetor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Selector numerico sencillo: boton "-", valor y boton "+". Los botones cambian el valor de uno en
 * uno dentro del rango, pasando del maximo al minimo y al reves, y avisan al listener.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public int mCurrent;
	private int mStart;
	private int mEnd;
	private OnChangedListener mListener;
	private final TextView mText;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);

		Button bmenos = new Button(context);
		bmenos.setText("-");
		bmenos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cambiar(mCurrent - 1);
			}
		});

		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		mText.setMinEms(3);

		Button bmas = new Button(context);
		bmas.setText("+");
		bmas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cambiar(mCurrent + 1);
			}
		});

		addView(bmenos);
		addView(mText);
		addView(bmas);
		actualizarTexto();
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		mCurrent = start;
		actualizarTexto();
	}

	public void setCurrent(int current) {
		mCurrent = current;
		actualizarTexto();
	}

	public int getCurrent() {
		return mCurrent;
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	private void cambiar(int nuevo) {
		// Al salirse del rango se da la vuelta: despues del maximo va el minimo.
		if (nuevo > mEnd) nuevo = mStart;
		else if (nuevo < mStart) nuevo = mEnd;
		int anterior = mCurrent;
		mCurrent = nuevo;
		actualizarTexto();
		if (mListener != null) mListener.onChanged(this, anterior, mCurrent);
	}

	private void actualizarTexto() {
		mText.setText(String.valueOf(mCurrent));
	}
}
