/*
 * Draws a numeric readout on a custom View: a leading symbol bitmap, one digit, a decimal point
 * and two more digits, each drawn once into a bitmap at construction. initView sizes the widget
 * from the screen width (a quarter in portrait, an eighth in landscape, from the shared service's
 * isPortrait flag) unless a layout attribute overrides it, then computes x offsets and builds the
 * bitmaps. setValue stores the amount in hundredths and posts a redraw to the UI thread, and
 * onDraw splits that number into digits and copies the matching bitmaps. Until the first posted
 * redraw runs, onDraw shows 8.88.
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

public class Extras extends View {

    /**
     * Static, so every instance shares it and each construction overwrites it with its own size;
     * every other dimension in the class is derived from it.
     */
    protected static int Display_Size;
    /**
     * Widget size: width equals Display_Size and height is two thirds of it; onMeasure reports
     * exactly these values.
     */
    private int Display_Zise_X,Display_Zise_Y;
    /**
     * Size of each bitmap cell: a quarter of the width minus 1/80 of it, at full height. With
     * Display_Size 240 this is 57 x 160.
     */
    private int Digitos_Zise_X,Digitos_Zise_Y;
    /**
     * Top edge for every bitmap; no code in this class assigns it, so it stays 0.
     */
    private int digitos_pos_y;
    private int dolar_pos;
    private int	digito1_pos;
    private int point_pos;
    private int	digito2_pos;
    private int digito3_pos;
    private Bitmap mDolar,mPoint;
    /**
     * Slots 0 to 9 hold the digit bitmaps loaded in initView; onDraw indexes this array with
     * single digits.
     */
    private Bitmap[] mNumsArray = new Bitmap[12];
    private final Paint mPaint = new Paint();
    /**
     * Current amount in hundredths, written by setValue and read on the UI thread by onDraw.
     */
    private int valor=0;
    private int digito1,digito2,digito3;
    public boolean limpia_display=false;
    /**
     * Stays true until the first runnable posted by myInvalidate runs; while it is true, onDraw
     * ignores valor and draws 8.88.
     */
    private boolean time_edit=true;
    /**
     * Default size, used only when the layout attribute is absent; initView replaces it from the
     * screen width before reading the attribute.
     */
    private int xsize=120;

    /**
     * Both constructors run the same initialization, so sizes and bitmaps are ready before the
     * first measure or draw.
     */
    public Extras(final Context context, final AttributeSet attrs){
        super(context, attrs);
        initView(context, attrs);
    }
    public Extras(final Context context, final AttributeSet attrs, final int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }
    @SuppressWarnings("deprecation")
    void initView(final Context context, final AttributeSet attrs) {
        // the display width is a fraction of the screen width
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        int width;
        display.getSize(size);
        width = size.x;

        // Orientation comes from the shared service object, which must exist before this view is
        // inflated. Example: a 1080 px wide screen gives 270 in portrait and 135 in landscape.
        if(MainActivity.serviceReference.isPortrait){
            xsize = width * 1 / 4;
        }
        else{
            xsize = width * 1 / 8;
		}
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.display_fondo);

        // Attribute index 0 of the styleable overrides the computed size; when the layout sets no
        // value, xsize is used.
        Display_Size=a.getInt(0, xsize);
        // The TypedArray must be recycled after reading so the framework can reuse it.
        a.recycle();
        
        final Resources res = getContext().getResources();

        Display_Zise_X=Display_Size;
        Display_Zise_Y=Display_Size*2/3;
        // Four equal columns with a small gap. For example, 240/4 - 240/80 = 60 - 3 = 57.
        Digitos_Zise_X=(Display_Zise_X/4)-(Display_Size/80);
        Digitos_Zise_Y=Display_Zise_Y;

        // X offsets traced for Display_Size 240 and a digit width of 57: symbol at 2, first digit
        // at 59, point at 116, second digit at 116 + 7*2 = 130, third digit at 59 + 114 + 7 = 180.
        dolar_pos = Display_Size/100;
        digito1_pos=dolar_pos+Digitos_Zise_X;
        point_pos=digito1_pos+Digitos_Zise_X;
        digito2_pos=(digito1_pos+Digitos_Zise_X)+((Digitos_Zise_X/8)*2);
        digito3_pos=(digito1_pos+(Digitos_Zise_X*2))+(Digitos_Zise_X/8);

        // Each drawable is turned into a bitmap once, here, so onDraw only copies bitmaps. Sizes
        // must be computed before these calls because the loaders read Digitos_Zise_X and
        // Digitos_Zise_Y.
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
     * vel_in must lie in [0, 10) so each digit indexes one of the ten loaded bitmaps. It is
     * rounded to the nearest cent, so float error drops none.
     */
    public void setValue(float vel_in) {

            valor=Math.round(vel_in*100);
            // The redraw is posted rather than run directly, so setValue may be called from a
            // thread other than the UI thread; valor is stored before the post.
            myInvalidate();

    }
    
    protected void myInvalidate() {
        post(new Runnable() {

            @Override
            public void run() {
                // This is cleared inside the runnable, on the UI thread, so the placeholder stays
                // on screen until this first redraw.
                time_edit=false;
                invalidate();
            }
        });
    }

    // splits the value (in cents) into its three displayed digits
    private void disamble_digitos(){

        // Example: valor 347 gives digito1 3, digito2 (347-300)/10 = 4 and digito3 347-340 = 7.
        // valor must stay below 1000, as setValue's range requires, or digito1 exceeds 9.
        digito1=valor/100;
        digito2=(valor-(digito1*100))/10;
        digito3=valor-((digito1*100)+(digito2*10));

    }

    private void loaddolar(Drawable drawable) {
    	
        // Draws the drawable into a new ARGB bitmap the size of one digit cell and keeps that
        // bitmap, the same pattern the digit loaders use.
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mDolar=bitmap;
    }
    private void loadpoint(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The bitmap has the full cell width, but the drawable is bounded to the first eighth of
        // it and the rest stays transparent. With a 57 px cell, the point is 7 px wide.
        drawable.setBounds(0, 0, Digitos_Zise_X/8, Digitos_Zise_Y);
        drawable.draw(canvas);
        mPoint=bitmap;
    }
    private void loadnum0(Drawable drawable) {
    	
        // Each loadnumN method fills slot N of mNumsArray, so a slot's index equals the digit it
        // shows.
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[0]=bitmap;

    }
    private void loadnum1(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[1]=bitmap;
    }
    
    private void loadnum2(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[2]=bitmap;
    }
    
    private void loadnum3(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[3]=bitmap;
    }
    
    private void loadnum4(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[4]=bitmap;
    }
    
    private void loadnum5(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[5]=bitmap;
    }
    
    private void loadnum6(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[6]=bitmap;
    }
    
    private void loadnum7(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[7]=bitmap;
    }
    
    private void loadnum8(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[8]=bitmap;
    }
    
    private void loadnum9(Drawable drawable) {
    	
        final Bitmap bitmap = Bitmap.createBitmap(Digitos_Zise_X, Digitos_Zise_Y, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, Digitos_Zise_X, Digitos_Zise_Y);
        drawable.draw(canvas);
        mNumsArray[9]=bitmap;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        
        // Before the first posted redraw, every digit position shows the 8 bitmap, whatever valor
        // holds.
        if(time_edit){
        	canvas.drawBitmap(mNumsArray[8],digito3_pos,digitos_pos_y, mPaint);
        	canvas.drawBitmap(mNumsArray[8],digito2_pos,digitos_pos_y, mPaint);
        	canvas.drawBitmap(mPoint,point_pos,digitos_pos_y, mPaint);
        	canvas.drawBitmap(mNumsArray[8],digito1_pos,digitos_pos_y, mPaint);
        	canvas.drawBitmap(mDolar,dolar_pos,digitos_pos_y, mPaint);
        }
        else{
            // Digits are recomputed from valor on every draw, so they always match the latest
            // value.
            this.disamble_digitos();
            canvas.drawBitmap(mNumsArray[digito3],digito3_pos,digitos_pos_y, mPaint);
            canvas.drawBitmap(mNumsArray[digito2],digito2_pos,digitos_pos_y, mPaint);
            canvas.drawBitmap(mPoint,point_pos,digitos_pos_y, mPaint);
            canvas.drawBitmap(mNumsArray[digito1],digito1_pos,digitos_pos_y, mPaint);
            canvas.drawBitmap(mDolar,dolar_pos,digitos_pos_y, mPaint);
        }
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The measure specs are ignored; the view always requests its computed size, whatever the
        // parent's constraints.
        setMeasuredDimension(Display_Zise_X, Display_Zise_Y);
    }
    

}
