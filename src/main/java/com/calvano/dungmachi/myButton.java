/*
 * Keeps up to 32 clickable widgets in static slots indexed by id, each with a click sound and an
 * in-use flag. set_button builds a styled Button and set_view_button registers any View; both set
 * the widget's id to the slot index and route clicks through one shared listener, which plays that
 * slot's sound and passes the id to event.do_click. remove_button detaches a slot only when its
 * flag is set, while init_button clears every slot without removing widgets from any layout.
 */
package com.calvano.dungmachi;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class myButton {
	//ボタン数
	public static final int BTN_MAX = 32;
	//ボタンバッファ
	public static Button[] myButton_btn = new Button[BTN_MAX];
	//set_view_buttonで登録したビュー
	public static View[] myButton_view = new View[BTN_MAX];
	/**
	 * True while a slot holds a registered widget; remove_button checks it, so removing an empty
	 * slot does nothing.
	 */
	public static boolean[] myButton_flg = new boolean[BTN_MAX];
	public static int[] myButton_snd = new int[BTN_MAX];

	static View.OnClickListener myButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
			//click音再生
            int id = v.getId();
			// The id is the slot index given by setId in set_button or set_view_button, so it
			// indexes the sound table and names the event directly.
			mySound.play_wav(myButton_snd[id]);
			
			//ボタンIDを引数としてイベント処理
			event.do_click(id);
        }
    };
    static View.OnTouchListener myViewTouch = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Passes the event to the view's own handling first, so its click listener still fires
            // even though this listener returns true and consumes the touch.
            v.onTouchEvent(event);
            // The casts below need every view given to set_view_button to be an ImageView.
            switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
            	//押下中は暗くする
            	((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
            	break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	((ImageView)v).setColorFilter(null);
            	break;
            default:
            	break;
            }
            return true;
        }
    };
	
	public static void init_button(){
		for(int a = 0; a < BTN_MAX; a++){
			// Disables a leftover button so it stops reacting, since clearing the slot does not
			// take it out of its layout.
			if(myButton_btn[a] != null) myButton_btn[a].setEnabled(false);
			myButton_flg[a] = false;
			myButton_btn[a] = null;
			myButton_view[a] = null;
			myButton_snd[a] = -1;
		}
	}
	
	public static void remove_button(FrameLayout frame,int id){
		if(myButton_flg[id]){
			frame.removeView(myButton_btn[id]);
			frame.removeView(myButton_view[id]);
			myButton_flg[id] = false;
			myButton_btn[id] = null;
			myButton_view[id] = null;
		}
	}
	public static void remove_all_button(FrameLayout frame){
		for(int a = 0 ; a < BTN_MAX; a++){
			remove_button(frame,a);
		}
	}
	
	public static void set_button(FrameLayout frame,int id,int x,int y,int x_size,int y_size,String name){
		//new buttonで新しいボタン作成 id=ボタンIDとView登録ID
		myButton_btn[id] = new Button(myGraphic.mContext);
		myButton_btn[id].setBackgroundResource(R.drawable.btn_design);
		myButton_btn[id].setTextColor(Color.WHITE);
		myButton_btn[id].setId(id);
		myButton_btn[id].setOnClickListener(myButtonClick);
		myButton_btn[id].setText(name);
		myButton_btn[id].setEnabled(true);
		//システムのクリック音は無効
		myButton_btn[id].setSoundEffectsEnabled(false);
		//文字サイズはボタンの高さの半分
		myButton_btn[id].setTextSize(TypedValue.COMPLEX_UNIT_PX, (y_size/2)*myGraphic.xy_odds);
		//パディングサイズ
		int padding = (int)(8*myGraphic.xy_odds);
		myButton_btn[id].setPadding(padding,padding/2, padding,padding/2);
		//影をつける
		myButton_btn[id].setShadowLayer(1.5f,
								1.5f*myGraphic.xy_odds,
								1.5f*myGraphic.xy_odds, 
								Color.argb(127, 0, 0, 0));
		//フレームレイアウトにボタン追加
		frame.addView(myButton_btn[id],myGraphic.createParam(x,y,x_size,y_size+2));
	
		//ボタンクリック音指定・とりあえず共通化
		myButton_snd[id] = mySound.WAV_CLICK;
		myButton_flg[id] = true;
	}
	public static void set_button_snd(int id,int n){
		myButton_snd[id] = n;
	}
	/**
	 * Only slots made by set_button hold a Button; a slot from set_view_button, or a removed one,
	 * is null here.
	 */
	public static void set_button_nclick(int id,boolean flg){
		//フラグは正否なので入れ替え
		myButton_btn[id].setEnabled(!flg);
	}
	public static void set_view_button(FrameLayout frame,int id,View mv,FrameLayout.LayoutParams param){
		//クリック音指定
		myButton_snd[id] = mySound.WAV_CLICK;
		myButton_flg[id] = true;
		myButton_view[id] = mv;
		if(frame != null) frame.addView(mv,param);
		// The id must equal the slot index so the shared click listener can look up this slot's
		// sound and event.
		mv.setId(id);
		//押下時の表示変化はViewTouchで行う
		mv.setSoundEffectsEnabled(false);
		mv.setOnTouchListener(myViewTouch);
		mv.setOnClickListener(myButtonClick);
	}

}
