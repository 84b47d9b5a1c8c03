/*
 * Draws a single digit as a custom Android view sized to the screen. At construction, initView
 * sizes the view from the display width and a styled attribute, then renders ten digit drawables
 * into bitmaps of the same size. Until the first setValue, onDraw shows the bitmap at index 8.
 * setValue stores the number and posts a task that clears time_edit and requests a redraw, after
 * which onDraw shows the bitmap for that number. onMeasure always reports the fixed size computed
 * in initView.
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

public class Tarifa extends View
{
    private int Display_Zise_X; /* Definen las dimenxiones Y */
    private int Display_Zise_Y; /* de la placa display pelada */
    /**
     * Static, so every Tarifa shares it and the most recently initialised instance overwrites it;
     * each instance copies its own sizes out of it straight away in initView.
     */
    protected static int Display_Size;
    private int Digitos_Zise_X;
    private int Digitos_Zise_Y;

    /**
     * Slots 0 to 9 hold the rendered digits, filled by the loadnum methods; slots 10 and 11 are
     * never filled here.
     */
    private Bitmap[] mNumsArray = new Bitmap[12];

    private final Paint mPaint = new Paint();

    /**
     * Number to show; onDraw uses it directly as an index into mNumsArray, so it must be 0 to 9.
     */
    private int valor=0;


    /**
     * digitos_pos_y is never assigned here, so the digit is drawn at the top edge (y = 0).
     */
    private int digito1_pos, digitos_pos_y;
    private int digito1;

    /**
     * Both constructors end in initView, so sizes and bitmaps are ready before the first measure
     * or draw.
     */
    public Tarifa(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    public Tarifa(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    public boolean limpia_display = false;

    /**
     * Can be called from another thread, because the redraw is posted to the view's queue rather
     * than done here.
     */
    public void setValue(int val) {
        valor = val;
        myInvalidate();
    }

    /**
     * Clearing time_edit inside the posted task keeps the flag change on the UI thread, the thread
     * onDraw reads it on, and pairs it with the redraw request.
     */
    protected void myInvalidate() {
        this.post(new Runnable() {
            @Override
            public void run() {
                time_edit = false;
                invalidate();
            }
        }); }

    private void disamble_digitos() {
        digito1 = valor;
    }

    /**
     * Starts true so the placeholder at index 8 is shown before any value arrives; only the task
     * in myInvalidate clears it.
     */
    private boolean time_edit = true;


    private int xsize=120;

    void initView(final Context context, final AttributeSet attrs) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        // Example: a screen 1080 pixels wide gives xsize 270 in portrait and 135 otherwise.
        if (MainActivity.serviceReference.isPortrait ) { xsize = x*1/4;}
        else {xsize = x*1/8;}

        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.display_fondo);
        // The attribute at index 0 of display_fondo overrides the screen-derived size; if it is
        // absent, xsize is used.
        Display_Size=a.getInt(0, xsize);
        a.recycle();
        Resources res = this.getContext().getResources();

        // calculo la disposicion de las figuras:
        Display_Zise_X= Display_Size /3;
        // With Display_Size 270 the view is 90 by 180, each digit bitmap is 85 by 180 (270/50 = 5
        // taken off the width), and the digit sits 2 pixels from the left (270/100).
        Display_Zise_Y= (Display_Size *2 /3);
        Digitos_Zise_X= Display_Zise_X - Display_Size /50;
        Digitos_Zise_Y= Display_Zise_Y;
        digito1_pos= Display_Size/100;
        // cargo los digitos y los almaceno en un array:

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
     * Each loadnum method stretches its drawable to the digit size, renders it into a new ARGB
     * bitmap and stores it in the slot for its digit; the methods differ only in that slot.
     */
    private void loadnum0(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[0] = bmp; }
    private void loadnum1(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[1] = bmp; }
    private void loadnum2(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[2] = bmp; }
    private void loadnum3(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[3] = bmp; }
    private void loadnum4(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[4] = bmp; }
    private void loadnum5(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[5] = bmp; }
    private void loadnum6(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[6] = bmp; }
    private void loadnum7(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[7] = bmp; }
    private void loadnum8(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[8] = bmp; }
    private void loadnum9(Drawable draw) {
        final Bitmap bmp = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas cps = new Canvas(bmp);
        draw.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        draw.draw(cps);
        mNumsArray[9] = bmp; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // True until the first posted task from setValue runs, so the bitmap at index 8 is shown
        // in the meantime.
        if (time_edit) {
            canvas.drawBitmap(mNumsArray[8], digito1_pos, digitos_pos_y, mPaint);}
        else
        {
            // Copies valor into digito1, which then selects the bitmap to draw.
            disamble_digitos();
            canvas.drawBitmap(mNumsArray[digito1], digito1_pos, digitos_pos_y, mPaint);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Reports exactly the size computed in initView regardless of the measure specs passed in,
        // so the parent's width and height hints do not change it.
        setMeasuredDimension(Display_Zise_X, Display_Zise_Y); }

} /* end of class Tarifa */
