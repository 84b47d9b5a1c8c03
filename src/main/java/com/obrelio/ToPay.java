/*
 * Draws a price as a dollar sign, three integer digits, a point and two decimals, using drawable
 * glyphs that are rendered once into bitmaps of one cell size. initView sets the size from the
 * screen width or a layout attribute, fixes an x position for every glyph and renders all glyphs.
 * setValue stores the amount in hundredths and posts a redraw. Until that posted redraw runs,
 * onDraw shows a placeholder of all eights. After that, onDraw splits the amount into five digits
 * and draws only as many integer digits as the amount needs.
 */
package com.obrelio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class ToPay extends View
{
    /**
     * Base width in pixels that every size below is derived from. It is static, so all instances
     * share it and each initView call rewrites it.
     */
    protected static int Display_Size;
    /**
     * Size of the whole view, then of one glyph cell; every glyph bitmap is created at the cell
     * size.
     */
    private int Display_Zise_X, Display_Zise_Y, Digitos_Zise_X, Digitos_Zise_Y;
    /**
     * Decimal digits of valor, from hundreds of dollars (digito1) down to cents (digito5).
     * disamble_digitos fills them before each value draw.
     */
    private int digito1, digito2, digito3, digito4, digito5;
    /**
     * Left x of each glyph. All glyphs share a top y of zero, because a cell is as tall as the
     * view.
     */
    private int digito1_pos, digito2_pos, digito3_pos, digito4_pos, digito5_pos, digitos_pos_y, point_pos, dolar_pos;

    /**
     * Glyph bitmaps indexed by the digit they show; the loaders fill slots 0 to 9.
     */
    private Bitmap mNumsArray[] = new Bitmap[12];
    private Bitmap mPoint, mDolar;
    private final Paint mPaint = new Paint();

    /**
     * Amount in hundredths of a dollar, so 1234 is shown as 12.34.
     */
    private int valor = 0;
    /**
     * Stays true until the first redraw posted by myInvalidate runs; meanwhile onDraw shows the
     * all-eights placeholder.
     */
    private boolean time_edit = true;
    private int xsize=360;

    public ToPay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ToPay(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initView(context, attrs);
    }

    /**
     * Fixes the view size and the glyph layout, then renders every glyph. The loaders run last
     * because they need the cell size computed here.
     */
    void initView(Context context, AttributeSet attrs) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaysize = new Point();
        display.getSize(displaysize);
        xsize = displaysize.x;
        // Portrait takes six sevenths of the screen width, so 1080 px gives 925. Landscape takes
        // width/2.5.
        if(MainActivity.serviceReference.isPortrait) xsize = xsize*6/7;
        else xsize = (int)(xsize/2.5);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.display_fondo);
        // The screen-based width is only the default; attribute index 0 of display_fondo replaces
        // it when it is set.
        Display_Size = arr.getInt(0, xsize);
        arr.recycle();
        // Load all resource
        Resources res = getContext().getResources();

        Display_Zise_X = Display_Size;
        Display_Zise_Y = Display_Size*2/7;
        // The cell leaves room for six cells minus a small margin. With Display_Size 600 it is
        // 600/6 - 600/50 = 88 wide and 600*2/7 = 171 tall.
        Digitos_Zise_X = Display_Zise_X/6 - Display_Size/50;
        Digitos_Zise_Y = Display_Zise_Y;
        // Glyphs run left to right: dollar, three integer digits, point, two decimals. With
        // Display_Size 600 they sit at 30, then 118, 206 and 294, then the point at 382, then 404
        // and 492 after a quarter-cell gap of 22. The last cell ends at 580, inside the 600 width.
        dolar_pos = Display_Size/20;
        digito1_pos = Display_Size/20 + Digitos_Zise_X;
        digito2_pos = digito1_pos + Digitos_Zise_X;
        digito3_pos = digito1_pos + Digitos_Zise_X*2;
        point_pos = digito1_pos + Digitos_Zise_X*3;
        digito4_pos = digito1_pos + Digitos_Zise_X*3 + Digitos_Zise_X/4;
        digito5_pos = digito1_pos + Digitos_Zise_X*4 + Digitos_Zise_X/4;
        digitos_pos_y = 0;
        // Each loader rasterises one drawable into its own cell-sized bitmap, so onDraw only
        // copies bitmaps.
        loaddolar(res.getDrawable(R.drawable.dolar));
        loadpoint(res.getDrawable(R.drawable.point));
        loadnum0(res.getDrawable(R.drawable.cero));
        loadnum1(res.getDrawable(R.drawable.uno));
        loadnum2(res.getDrawable(R.drawable.dos));
        loadnum3(res.getDrawable(R.drawable.tres));
        loadnum4(res.getDrawable(R.drawable.cuatro));
        loadnum5(res.getDrawable(R.drawable.cinco));
        loadnum6(res.getDrawable(R.drawable.seis));
        loadnum7(res.getDrawable(R.drawable.siete));
        loadnum8(res.getDrawable(R.drawable.ocho));
        loadnum9(res.getDrawable(R.drawable.nueve));
    }


    /**
     * Stores hundredths rounded to the nearest cent, so 0.29 (28.999998 hundredths as a float)
     * becomes 29. The value must not be negative, because negative digits cannot index
     * mNumsArray.
     */
    public void setValue(float valor) {
        this.valor = Math.round(valor*100);
        myInvalidate();
    }

    /**
     * Posting to the view's queue lets callers on other threads use this. time_edit is cleared in
     * the posted task, so the flag changes on the UI thread together with the redraw.
     */
    protected void myInvalidate() {
        this.post(new Runnable() {
            public void run() {
                time_edit = false;
                invalidate();
            }
        });
    }

    /**
     * Peels off the place values of valor by subtraction. For example, 1234 gives 0, 1, 2, 3 and
     * 4, shown as 12.34. digito1 takes all that is left above 9999, so it is not capped at 9.
     */
    private void disamble_digitos() {
        int valtmp = valor;
        digito1 = valtmp/10000;
        valtmp = valor-(digito1*10000);
        digito2 = valtmp/1000;
        valtmp = valor-(digito1*10000)-(digito2*1000);
        digito3 = valtmp/100;
        valtmp = valor-(digito1*10000)-(digito2*1000)-(digito3*100);
        digito4 = valtmp/10;
        valtmp = valor-(digito1*10000)-(digito2*1000)-(digito3*100)-(digito4*10);
        digito5 = valtmp;
    }

    /**
     * Renders the dollar glyph stretched over one whole cell.
     */
    private void loaddolar(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mDolar = b;
    }

    /**
     * The bitmap is a full cell, but the point is drawn only into its left eighth (11 px of an 88
     * px cell). The rest stays transparent, so it can overlap the next digit cell.
     */
    private void loadpoint(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X/8, Digitos_Zise_Y); d.draw(canvas); mPoint = b;
    }

    /**
     * Renders the same way as loaddolar and stores the result under index 0. loadnum1 to loadnum9
     * differ only in the slot they fill.
     */
    private void loadnum0(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[0] = b;
    }

    private void loadnum1(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[1] = b;
    }

    private void loadnum2(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[2] = b;
    }

    private void loadnum3(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[3] = b;
    }

    private void loadnum4(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[4] = b;
    }

    private void loadnum5(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[5] = b;
    }

    private void loadnum6(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[6] = b;
    }

    private void loadnum7(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[7] = b;
    }

    private void loadnum8(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[8] = b;
    }

    private void loadnum9(Drawable d) {
        Bitmap b = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y); d.draw(canvas); mNumsArray[9] = b;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Placeholder shown before any value has been posted, with every digit drawn as 8.
        if(time_edit) {
            canvas.drawBitmap(mNumsArray[8], digito5_pos, digitos_pos_y, mPaint);
            canvas.drawBitmap(mNumsArray[8], digito4_pos, digitos_pos_y, mPaint);
            canvas.drawBitmap(mPoint, point_pos, digitos_pos_y, mPaint);
            canvas.drawBitmap(mNumsArray[8], digito3_pos, digitos_pos_y, mPaint);
            canvas.drawBitmap(mNumsArray[8], digito2_pos, digitos_pos_y, mPaint);
            canvas.drawBitmap(mNumsArray[8], digito1_pos, digitos_pos_y, mPaint);
            canvas.drawBitmap(mDolar, dolar_pos, digitos_pos_y, mPaint);
        }
        else {
            // Digits are recomputed from valor on every draw, so only valor has to change between
            // frames.
            disamble_digitos();
            // Below 1000 hundredths (under 10 dollars) the two leading integer digits are not
            // drawn. digito3 always is, so a valor of 5 shows as 0.05.
            if(valor < 1000) {
                canvas.drawBitmap(mNumsArray[digito5], digito5_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mNumsArray[digito4], digito4_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mPoint, point_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mNumsArray[digito3], digito3_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mDolar, dolar_pos, digitos_pos_y, mPaint);
            }
            else if(valor < 10000) {
                canvas.drawBitmap(mNumsArray[digito5], digito5_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mNumsArray[digito4], digito4_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mPoint, point_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mNumsArray[digito3], digito3_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mNumsArray[digito2], digito2_pos, digitos_pos_y, mPaint);
                canvas.drawBitmap(mDolar, dolar_pos, digitos_pos_y, mPaint);
            }
            else {
                // From 100.00 up all five digits are drawn. An exception from any draw is
                // swallowed, so the glyphs after the failing call are skipped for that frame.
                try {
                    canvas.drawBitmap(mNumsArray[digito5], digito5_pos, digitos_pos_y, mPaint);
                    canvas.drawBitmap(mNumsArray[digito4], digito4_pos, digitos_pos_y, mPaint);
                    canvas.drawBitmap(mPoint, point_pos, digitos_pos_y, mPaint);
                    canvas.drawBitmap(mNumsArray[digito3], digito3_pos, digitos_pos_y, mPaint);
                    canvas.drawBitmap(mNumsArray[digito2], digito2_pos, digitos_pos_y, mPaint);
                    canvas.drawBitmap(mNumsArray[digito1], digito1_pos, digitos_pos_y, mPaint);
                    canvas.drawBitmap(mDolar, dolar_pos, digitos_pos_y, mPaint);
                }
                catch (Exception e) { }
            }
        }
    }

    /**
     * Ignores the parent's measure specs and always reports the fixed size computed in initView.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Display_Zise_X, Display_Zise_Y);
    }


}
