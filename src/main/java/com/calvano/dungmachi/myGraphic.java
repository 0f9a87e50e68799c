/*
 * Scales a fixed-size virtual screen to fit the display, then draws images, text, colour filters
 * and animated effects into it. init_graphic must run first: it stores the Context that every
 * factory method uses and sets xy_odds, which createParam multiplies into every virtual
 * coordinate. sysFrame holds mainFrame, which holds gameFrame. A screen change builds fadeFrame,
 * lays it over mainFrame's other children, and swap_frame then makes it the new gameFrame. Each
 * effect keeps its target view and follow-up mode in static fields, so only the latest effect of
 * each kind is tracked. When it ends, its listener posts cleanup and event.do_event to mainFrame's
 * queue.
 */
package com.calvano.dungmachi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class myGraphic {
	/**
	 * Direction codes for cut_in, naming the way the image travels, so ADIR_RIGHT starts off the
	 * left edge. ADIR_RANDOM is replaced by myUtility.get_random(4), and any result other than
	 * these four codes matches no case and draws nothing.
	 */
	public static final int ADIR_RIGHT  = 0;
	public static final int ADIR_LEFT   = 1;
	public static final int ADIR_DOWN  = 2;
	public static final int ADIR_UP  = 3;
	public static final int ADIR_RANDOM = 4;
	/**
	 * Modes handed to event.do_event when the screen fade, view fade and flash end. ff_ret and
	 * fl_ret may be null to skip that call, but fadebg_ret is passed on unchecked.
	 */
	static define.gmode fadebg_ret, ff_ret, fl_ret;
	/**
	 * Offset of the current shake step, kept so the next even step can mirror it.
	 */
	static int moving_x, moving_y;
	/**
	 * Top-left corners of the moving image at its start and end, in virtual units.
	 */
	static int anim_sx, anim_sy, anim_ex, anim_ey;
	/**
	 * Pixel margins that centre the scaled screen along the axis with spare room; init_graphic
	 * always sets one of them to 0.
	 */
	public static int x_grid, y_grid;
	/**
	 * Pixels per virtual unit, taken as the smaller of the two axis ratios so the whole screen
	 * fits on the display.
	 */
	public static float xy_odds;
	static Context mContext;
	public static FrameLayout gameFrame, mainFrame, sysFrame;
	public static FrameLayout fadeFrame;
	static FrameLayout ff_frame;
	static View fl_view;
	/**
	 * Width measured by the last draw_text or draw_html, in unscaled units.
	 */
	public static int g_text_width;
	static ImageView animImageView;
	static FrameLayout animFrame;
	static boolean anim_lastput,ff_fout;
	static AlphaAnimation fl_anim;
	public static void init_graphic(
			Context cont,
			WindowManager wm
			) {
	
		mContext = cont;
		sysFrame  = new_frame(Color.BLACK);
		Display disp = wm.getDefaultDisplay();
		int xm = disp.getWidth(), ym = disp.getHeight();
		if(Build.VERSION.SDK_INT <= 13) ym -= 48;
		float xf = (float) xm / define.SCREEN_SIZE_X;
		float yf = (float) ym / define.SCREEN_SIZE_Y;
		// The smaller ratio wins so nothing is cropped. For example, a 1920x1200 display with a
		// 1280x720 virtual size gives xf 1.5 and yf about 1.67, so xy_odds is 1.5, x_grid is 0 and
		// y_grid is (1200 - 1080) / 2 = 60.
		if(xf>yf){
			// fit_y
			xy_odds = yf;
			x_grid = (int)(xm - define.SCREEN_SIZE_X * xy_odds) / 2;
			y_grid = 0;
		}else{
			// fit_x
			xy_odds = xf;
			x_grid = 0;
			y_grid = (int)(ym - define.SCREEN_SIZE_Y * xy_odds) / 2;
		}
		// Both frames are transparent, so sysFrame's black fills the bars on either side of the
		// scaled screen.
		gameFrame = new_frame(Color.argb(0,0,0,0));
		mainFrame = new_frame(Color.argb(0,0,0,0));
		mainFrame.addView(gameFrame);
		// x_grid and y_grid are already pixels, so they are not scaled again.
		FrameLayout.LayoutParams pm = createParam(0, 0, define.SCREEN_SIZE_X, define.SCREEN_SIZE_Y);
		pm.setMargins(x_grid, y_grid, 0, 0);
		sysFrame.addView(mainFrame, pm);

	}
	/**
	 * Decodes the whole bitmap only to read its size; the Rect starts at 0,0 and is measured in
	 * the decoded bitmap's pixels.
	 */
	public static Rect get_image_rect(int resid) {
		Bitmap image;
		image = BitmapFactory.decodeResource(mContext.getResources(), resid);
		Rect rt = new Rect(0, 0, image.getWidth(), image.getHeight());
		return rt;
	}
	/**
	 * Returns a view that is not yet attached; callers add it with their own layout params.
	 */
	public static ImageView load_image(int resid) {
		ImageView image;
		image = new ImageView(mContext);
		image.setImageResource(resid);
		image.setBackgroundColor(Color.argb(0,0,0,0));
		return image;
	}
	/**
	 * Turns a virtual rectangle into pixel layout params by multiplying the size and top-left
	 * margins by xy_odds and truncating. For example, x 100 at xy_odds 1.5 becomes a 150-pixel
	 * margin. The margins are relative to the parent frame, and x_grid and y_grid are not added.
	 */
	public static FrameLayout.LayoutParams createParam(int x, int y, int w, int h) {
		FrameLayout.LayoutParams pm;
		pm = new FrameLayout.LayoutParams(
				(int) ((float) w * xy_odds), (int) ((float) h * xy_odds));
		pm.setMargins((int) ((float) x * xy_odds),
				(int) ((float) y * xy_odds), 0, 0);
		return pm;
	}
	/**
	 * Identity 4x5 colour matrix: each row gives R, G, B or A as a weighted sum of the input
	 * channels, and the fifth column is an offset.
	 */
	static final float[] defaultValues =
			     new float[] {
			                         1, 0, 0, 0, 0,
			                         0, 1, 0, 0, 0,
			                         0, 0, 1, 0, 0,
			                         0, 0, 0, 1, 0
			     };
	// work copy, so that the identity matrix itself is never modified
	static float[] gcolor_value=defaultValues.clone();
	/**
	 * setHue, setBrightness and setContrast change the working matrix in place, so their effects
	 * build on each other until this reset.
	 */
	public static void initColorFilter(){
		gcolor_value = defaultValues.clone();
	}
	/**
	 * Weights each channel by the cosine of the hue's distance from 0, 120 or 240 degrees, clips
	 * negatives to 0, and normalises so the weights sum to 1. For example, hue 120 gives rn 0, gn
	 * 1 and bn 0. Red output then takes green input, green takes blue, and blue takes red, so the
	 * channels rotate.
	 */
	public static void setHue(float hue){
		float rn = (float)Math.cos(hue/360*2*Math.PI);
		float gn = (float)Math.cos((hue-120)/360*2*Math.PI);
		float bn = (float)Math.cos((hue-240)/360*2*Math.PI);
		rn = Math.max(0, rn);
		gn = Math.max(0, gn);
		bn = Math.max(0, bn);
		
		// Three cosines spaced 120 degrees apart sum to 0 and are never all 0, so at least one is
		// positive and div is never 0.
		float div = rn + gn + bn;
		gcolor_value[0] =
		gcolor_value[6] =
		gcolor_value[12]=rn/div;

		gcolor_value[1] =
		gcolor_value[7] =
		gcolor_value[10]=gn/div;

		gcolor_value[2] =
		gcolor_value[5] =
		gcolor_value[11]=bn/div;
	}
	/**
	 * Sets the offset column of the three colour rows, which is added to each channel's 0–255
	 * result; 255 turns every pixel white.
	 */
	public static void setBrightness(float brightness){
        gcolor_value[4] =
        gcolor_value[9] =
        gcolor_value[14] = brightness;
	}
	/**
	 * Adds to the diagonal on top of whatever setHue or earlier calls left there. After a reset,
	 * 0.5 scales each channel by 1.5.
	 */
	public static void setContrast(float contrast){
        gcolor_value[0] += contrast;
        gcolor_value[6] += contrast;
        gcolor_value[12] += contrast;
	}
	/**
	 * Applies the working matrix as it stands at this call.
	 */
	public static void setColorFilter(ImageView view){
        view.setColorFilter(
        		new ColorMatrixColorFilter(
        				gcolor_value
                )
        );
	}
	public static void setColorFilterD(Drawable draw){
        draw.setColorFilter(
        		new ColorMatrixColorFilter(
        				gcolor_value
                )
        );
	}
	/**
	 * ColorMatrix.setSaturation replaces the whole matrix, so hue, brightness and contrast from
	 * gcolor_value do not reach this filter, and gcolor_value itself is left unchanged.
	 */
	public static void setSaturation(ImageView view, float saturation){
        ColorMatrix matrix = new ColorMatrix(gcolor_value);
        matrix.setSaturation(saturation);
        view.setColorFilter(
                new ColorMatrixColorFilter(
                matrix
                )
        );
	}
	/**
	 * Font size and shadow offsets are given in virtual units and scaled by xy_odds into pixels.
	 */
	public static TextView init_textview(int color,int font_size) {
		TextView text = new TextView(mContext);
		text.setBackgroundColor(Color.argb(0,0,0,0));
		text.setTextColor(color);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX,xy_odds
				* (float) font_size);

		text.setShadowLayer(1.5f,1.5f * xy_odds,1.5f * xy_odds,Color
				.argb(127,0,0,0));
		text.setPadding(0,0,0,0);
		return text;
	}
	/**
	 * Measures with a default Paint at font_size pixels, without xy_odds, so the width stays in
	 * virtual units to match createParam's inputs.
	 */
	public static int getTextWidth(String str,int font_size) {
		Paint mPaint = new Paint();
		
		mPaint.setTextSize(font_size);
		return (int) mPaint.measureText(str);
	}
	/**
	 * Drops the size one step at a time until str fits width, stopping at 8. For example, if 12
	 * and 11 are too wide and 10 fits, the result is 10. If the text is still too wide at 8 or
	 * below, the result is 8.
	 */
	public static int adjustTextSize(String str,int textSize,int width) {

		Paint paint = new Paint();
		paint.setTextSize(textSize);
		float textWidth = paint.measureText(str);
		while(width < textWidth) {
			if(8 >= textSize) {
				textSize = 8;
				break;
			}
			textSize--;
			paint.setTextSize(textSize);
			textWidth = paint.measureText(str);
		}
		return textSize;
	}
	/**
	 * Font top and ascent are both negative and top lies above ascent, so ascent minus top is at
	 * least 0; 2 is added to that gap. draw_text raises the view by this amount.
	 */
	public static int getTextAscent(int font_size) {
		Paint mPaint = new Paint();
		mPaint.setTextSize(font_size);
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		float ascent = fontMetrics.ascent;
		ascent -= fontMetrics.top;
		return 2 + (int) ascent;
	}
	/**
	 * x and y are virtual, and center shifts x left by half the measured width. The view is one
	 * font_size wider than the text and three font_sizes tall.
	 */
	public static TextView draw_text(FrameLayout frame,int x,int y, int font_size,String str,int color,Boolean center) {
		g_text_width = getTextWidth(str,font_size);
		TextView textData = init_textview(color,font_size);
		if(true==center) {
			x -= (g_text_width / 2);
		}
		textData.setText(str);
		frame.addView(textData,createParam(x,
				y - getTextAscent(font_size), getTextWidth(str,font_size) + font_size,font_size * 3));

		return textData;
	}
	/**
	 * Centring is measured on the plain form so markup is not counted, but the layout width is
	 * measured on the raw str, which still holds the '%' and '*' codes.
	 */
	public static TextView draw_html(FrameLayout frame,int x,int y, int font_size,String str,int color,Boolean center) {
		//================================================
		String sstr = convert_talktext(str,true);
		g_text_width = getTextWidth(sstr,font_size);
		TextView textData = init_textview(color,font_size);
		//================================================
		if(true==center) {
			x -= (g_text_width / 2);
		}
		//================================================
		sstr = convert_talktext(str,false);
		textData.setText(Html.fromHtml(sstr));
		//================================================
		frame.addView(textData,createParam(x,
				y - getTextAscent(font_size), getTextWidth(str,font_size) + font_size,font_size * 3));

		return textData;
	}
	/**
	 * A 2-unit-high grey bar whose length is in virtual units.
	 */
	public static void gray_line(FrameLayout frame,int x,int y,int length) {
		View myView = new View(mContext);
		myView.setBackgroundColor(Color.GRAY);
		myView.setPadding(0,0,0,0);
		frame.addView(myView,createParam(x,y,length,2));
	}
	/**
	 * The underline goes font_size below y, and its length is the measured text width.
	 */
	public static void gray_line_str(FrameLayout frame,int x,int y, int font_size, String str, int color) {
		gray_line(frame,x,y + font_size,getTextWidth(str,font_size));
		draw_text(frame,x,y,font_size,str,color, false);
	}
	public static void gray_line_str_center(FrameLayout frame,int x,int y, int font_size, String str, int color) {
		gray_line_str(frame,x - getTextWidth(str,font_size) / 2,y,font_size,str,color);
	}
	/**
	 * '*' is a line break. '%' plus a colour letter opens a font span. The next '%' closes it and
	 * drops the character after it. '~' is a '・', black in the HTML form. A '%' as the last
	 * character throws StringIndexOutOfBoundsException.
	 */
	public static String convert_talktext(String str,boolean plain) {
		// Example: "%Rred%x ok" becomes "<font color="Red">red</font> ok", or "red ok" in plain
		// form; plain mode drops the markup but still toggles open, so the '%' pairs are consumed
		// in the same way.
		String out = new String();

		char c;
		boolean open = false;
		int i = 0;
		while(str.length() > i) {
			c = str.charAt(i);
			switch(c) {
			case '*':
				if(!plain) out += "<br>";
				break;
			case '%':
				i++;
				c = str.charAt(i);
				if(true == open) {
					if(!plain) out += "</font>";
					open = false;
					break;
				}
				if(!plain) {
					out += "<font color=\"";
					switch(c) {
					case 'R':
						out += "Red\">";
						break;
					case 'G':
						out += "Green\">";
						break;
					case 'B':
						out += "Blue\">";
						break;
					case 'r':
						out += "Fuchsia\">";
						break;
					case 'g':
						out += "Silver\">";
						break;
					case 'b':
						out += "Aqua\">";
						break;
					case 'y':
						out += "Yellow\">";
						break;
					default:
						break;
					}
				}
				open = true;
				break;
			case '~':
				out += plain ? "・" : "<font color=\"Black\">・</font>";
				break;
			default:
				out += c;
				break;
			}
			i++;
		}
		return out;
	}
	/**
	 * The image is sized to 1280x720 virtual units inside a black frame, and the frame is returned
	 * without being attached.
	 */
	public static FrameLayout load_bg(int bg_id){
		FrameLayout f = new_frame(Color.BLACK);
		f.addView(load_image(bg_id),createParam(  0,  0,1280,720));
		return f;
	}
	public static View color_view(int color){
		View col_ht = new View(mContext);
		col_ht.setBackgroundColor(color);
		col_ht.setPadding(0,0,0,0);
		return col_ht;
	}
	/**
	 * Lays a white view over mainFrame's other children and fades it from 1 to 0 over 100 ms;
	 * myFlash removes it afterwards.
	 */
	public static void flashing(define.gmode ret){
		View col_ht = color_view(Color.WHITE);
		fl_ret = ret;
		fl_view = col_ht;
		mainFrame.addView(col_ht);

		fl_anim = new AlphaAnimation(1, 0);
        fl_anim.setAnimationListener(myFlash);
        fl_anim.setDuration(100);
        col_ht.startAnimation(fl_anim);
	}
	
	/**
	 * Cleanup is posted to mainFrame, so the view is removed on a later pass of the UI queue
	 * rather than inside the animation callback.
	 */
	static Animation.AnimationListener myFlash = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			mainFrame.post(new Runnable() {
				@Override
				public void run() {
					fl_view.setAnimation(null);
					mainFrame.removeView(fl_view);
					if(fl_ret!=null) event.do_event(fl_ret);
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	
	
	/**
	 * Steps left in the shake; 0 means it is idle.
	 */
	static int moving_count = 0;
	/**
	 * Each count is two steps. The odd step picks a new offset, 7 minus twice a random value and
	 * so always odd. The even step mirrors it, and the last one returns to 0.
	 */
	public static void moving(int count){
		moving_count = count * 2;
	}
	/**
	 * Runs one step per call, so the caller must call it repeatedly. For example, after moving(2)
	 * the count is 4: the next call leaves 3 and jumps to an offset, then 2 mirrors it, 1 jumps
	 * again, and 0 returns the frame to rest.
	 */
	public static void moving_idle(){
		if(moving_count > 0){
			moving_count--;
			if(moving_count % 2 == 1){
				moving_x = 7 - myUtility.get_random(8) * 2;
				moving_y = 7 - myUtility.get_random(8) * 2;
				mainFrame.setTranslationX(moving_x);
				mainFrame.setTranslationY(moving_y);
			}else{
				// The last step puts the frame back at rest.
				mainFrame.setTranslationX(moving_count == 0 ? 0 : -moving_x);
				mainFrame.setTranslationY(moving_count == 0 ? 0 : -moving_y);
			}
		}
	}
	/**
	 * sx,sy and ex,ey are centre points, turned into corners by subtracting half of w and h. The
	 * view is laid out at the end position and animated from the start-minus-end offset in pixels
	 * down to 0. For example, sx 0, ex 640 and w 200 give an offset of -640 * xy_odds. Without
	 * last_put, myAnim removes the image when it lands; with last_put, it stays.
	 */
	public static void anim(FrameLayout frame,int resid,int sx,int sy,int ex,int ey,int speed,boolean last_put,int w,int h){
		animFrame = frame;
		anim_lastput = last_put;
		animImageView = load_image(resid);
		anim_sx = sx - w / 2;
		anim_ex = ex - w / 2;
		anim_sy = sy - h / 2;
		anim_ey = ey - h / 2;
        frame.addView(animImageView, createParam(anim_ex, anim_ey, w, h));
        TranslateAnimation anim = new TranslateAnimation(  
                Animation.ABSOLUTE, (float)(anim_sx - anim_ex) * xy_odds,  
                Animation.RELATIVE_TO_SELF, 0.f,  
                Animation.ABSOLUTE, (float)(anim_sy - anim_ey) * xy_odds,  
                Animation.RELATIVE_TO_SELF, 0.f);  
        anim.setDuration(speed); // ミリ秒
        anim.setInterpolator( new BounceInterpolator() );  //android.view.animation BounceInterpolator
        if(!last_put) anim.setAnimationListener(myAnim);
        animImageView.startAnimation(anim);
        }
	static Animation.AnimationListener myAnim = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {

			mainFrame.post(new Runnable() {
				@Override
				public void run() {
					remove_anim();
				}
			});
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	/**
	 * Removes only the image from the latest anim call.
	 */
	public static void remove_anim(){
		animImageView.setAnimation(null);
		animFrame.removeView(animImageView);
	}
	/**
	 * Slides the image from half its size beyond a 1280x720 edge to centre x,y and leaves it
	 * there. For example, ADIR_LEFT with w 200 starts at centre 1380, so the image is entirely
	 * past the right edge.
	 */
	public static void cut_in(FrameLayout frame,int resid,int x,int y,int dir,int speed,int w,int h){
		if(dir == ADIR_RANDOM){
			dir = myUtility.get_random(4);
		}
		switch(dir){
		case ADIR_RIGHT:
			anim(frame,resid, -w/2, y, x, y, speed, true, w, h);
			break;
		case ADIR_LEFT:
			anim(frame,resid, w/2 + 1280, y, x, y, speed, true, w, h);
			break;
		case ADIR_DOWN:
			anim(frame,resid, x, -h/2, x, y, speed, true, w, h);
			break;
		case ADIR_UP:
			anim(frame,resid, x, h/2 + 720, x, y, speed, true, w, h);
			break;
		}
	}
	public static FrameLayout new_frame(int color){
		FrameLayout flst = new FrameLayout(mContext);
		flst.setBackgroundColor(color);
		return flst;
	}
	/**
	 * Builds the next screen frame without attaching it, so fade_bg or nofade_swap must follow.
	 * With anim, the image zooms to 110% and back over 15 s, endlessly; the zoom is skipped on SDK
	 * 13 or lower.
	 */
	public static ImageView set_fade_bg(int pict,boolean anim){
		fadeFrame = new_frame(Color.argb(0, 0, 0, 0));
		ImageView fi = load_image(pict);
		fadeFrame.addView(fi);
		if(Build.VERSION.SDK_INT <= 13) anim = false;
		if(anim) fi.startAnimation(scale_anim(15000,1.1f));
		return fi;
	}
	/**
	 * Needs fadeFrame from set_fade_bg, blackout or whiteout. The frame is added above mainFrame's
	 * other children and faded in, and gnow stays GM_FADE_BG until the follow-up mode runs.
	 */
	public static void fade_bg(int speed,define.gmode ret){
		fadebg_ret = ret;
		mainFrame.addView(fadeFrame);
		MainActivity.gnow = define.gmode.GM_FADE_BG;
		AlphaAnimation myAnim = new AlphaAnimation(0, 1);
        myAnim.setAnimationListener(myFade);
        myAnim.setDuration(speed);
        fadeFrame.startAnimation(myAnim);
	}
	/**
	 * The black frame becomes the new gameFrame, so later drawing goes into it.
	 */
	public static void blackout(int speed,define.gmode ret){
		fadeFrame = new_frame(Color.BLACK);
		fade_bg(speed, ret);
	}
	public static void whiteout(int speed,define.gmode ret){
		fadeFrame = new_frame(Color.WHITE);
		fade_bg(speed, ret);
	}
	/**
	 * swap_frame runs before do_event, so the next mode already sees the new gameFrame.
	 */
	static Animation.AnimationListener myFade = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			mainFrame.post(new Runnable() {
				@Override
				public void run() {
					swap_frame();
					event.do_event(fadebg_ret);
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	/**
	 * Gives the same frame swap as fade_bg, but without animation, mode change or follow-up event.
	 */
	public static void nofade_swap(){
		mainFrame.addView(fadeFrame);
		swap_frame();
	}
	/**
	 * Closes the text window and empties and detaches the old gameFrame. fadeFrame, already a
	 * child of mainFrame, then becomes gameFrame, and both fields refer to it afterwards.
	 */
	static void swap_frame(){
		textwin.close_win();
		gameFrame.removeAllViews();
		mainFrame.removeView(gameFrame);
		gameFrame = fadeFrame;
	}
	/**
	 * fout fades from 1 to 0, otherwise from 0 to 1, and GM_FADE_VIEW is set only when a follow-up
	 * mode is given. The view is removed only after a fade-out with a non-null frame. The
	 * animation does not fill after, so a faded-out view that is kept shows again at full opacity.
	 */
	public static void fade_view(View view,int speed,define.gmode ret, boolean fout, FrameLayout frame){
		ff_ret = ret;
		ff_fout = fout;
		ff_view = view;
		ff_frame = frame;
		if(ret!=null) MainActivity.gnow = define.gmode.GM_FADE_VIEW;
		AlphaAnimation myAnim;
		if(fout){
			myAnim = new AlphaAnimation(1, 0);
		}else{
			myAnim = new AlphaAnimation(0, 1);
		}
        myAnim.setAnimationListener(myFade2);
        myAnim.setDuration(speed);
        view.startAnimation(myAnim);
        
	}
	static View ff_view;
	static Animation.AnimationListener myFade2 = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			mainFrame.post(new Runnable() {
				@Override
				public void run() {
					if(ff_fout&&ff_frame!=null){
						ff_view.setAnimation(null);
						ff_frame.removeView(ff_view);
					}
					if(ff_ret!=null) event.do_event(ff_ret);
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	/**
	 * Scales about the view's centre from 1 to scale and back, repeating endlessly, each leg
	 * taking duration ms.
	 */
	public static ScaleAnimation scale_anim(int duration,float scale){
		ScaleAnimation myAnim =
		        new ScaleAnimation(1.0f, scale, 1.0f, scale,//スケール（1.0がもと）
		                        Animation.RELATIVE_TO_SELF,//拡大縮小の中心(1)
		                        0.5f,//拡大縮小の中心(2)
		                        Animation.RELATIVE_TO_SELF,//拡大縮小の中心(3)
		                        0.5f//拡大縮小の中心(4)
		        );
		myAnim.setDuration(duration);
		myAnim.setRepeatMode(Animation.REVERSE);
		myAnim.setRepeatCount(Animation.INFINITE);
		return myAnim;
	}
	/**
	 * Blinks by fading out and back in, endlessly, each leg taking duration ms.
	 */
	public static AlphaAnimation alpha_anim(int duration){
		AlphaAnimation myAnim = new AlphaAnimation(1, 0);
		myAnim.setDuration(duration);
		myAnim.setRepeatMode(Animation.REVERSE);
		myAnim.setRepeatCount(Animation.INFINITE);
        return myAnim;
	}
}
