/*
 * Builds the ranking screen and submits scores to it. do_ranking lays out a translucent panel on a
 * fading city background with a 15-character name field, an avatar spinner with a face preview, a
 * notice and three buttons. It also attaches listeners that write the chosen avatar and an
 * accepted name into MainActivity.pref and raise MainActivity.save_flg. do_ranking_btn handles
 * those buttons by id: id 0 opens the viewing page, id 1 builds a score URL with a checksum code,
 * and id 2 returns to the title. The static views and bup_name are shared between the screen setup
 * and its listeners.
 */
package com.calvano.dungmachi;

import android.graphics.Color;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class ranking
{
	/**
	 * The last name that passed the word filter, restored into the field when a new entry is
	 * rejected.
	 */
	static String	bup_name;

	static EditText	myEdit;
	static Spinner	mySpin;
	static FrameLayout	myFace;

	/**
	 * Must equal the length of abter_name and abter_pict; both hold eight entries, and the spinner
	 * fills only this many.
	 */
	public static final int		ABTER_MAX = 8;
	/**
	 * Spinner labels, parallel to abter_pict; pref.avatar indexes both arrays.
	 */
	public static final String[]		abter_name = {
		"ベル・クラウド",
		"ヘスティア",
		"エイナ・チュール",
		"アイズ・ヴァレンシュタイン",
		"シル・フローヴァ",
		"リュー・リオン",
		"リリルカ・アーデ",
		"ヴェルフ・クロッゾ"
	};
	public static final int[]	abter_pict = {
		R.drawable.face0,
		R.drawable.face1,
		R.drawable.face2,
		R.drawable.face3,
		R.drawable.face4,
		R.drawable.face5,
		R.drawable.face6,
		R.drawable.face7
	};

	// ニックネームNGワード（null で終端）
	public static final String[] ng_word = {
		"ヤリマン",
		"援交",
		"飢えた女性",
		"ヤリ放題",
		"人気ＡＶ",
		"エッチ",
		"えっち",
		"セックス",
		"せっくす",
		"くぱぁ",
		"童貞",
		"無修正",
		"妊娠",
		"素人女性",
		"調教",
		"処刑",
		"厨",
		"音痴",
		"酷",
		"醜",
		"淫",
		"便器",
		"きめぇ",
		"おっぱい",
		"パンツ",
		"非人",
		"毛唐",
		"バカチョン",
		"めくら",
		"かたわ",
		"つんぼ",
		"植物人間",
		"ちんば",
		"いざり",
		"せむし",
		"盲",
		"つんぼ",
		"気違い",
		"きちがい",
		"基地外",
		"低能",
		"痴",
		"オナニ",
		"エロボイス",
		"挿入",
		"ファック",
		"手コキ",
		"精液",
		"ちんちん",
		"チンチン",
		"おしっこ",
		"オシッコ",
		"ヌケる",
		"アクメ",
		"姦",
		"フェラ",
		"包茎",
		"変態",
		"エロトーク",
		"射精",
		"糞",
		"うんこ",
		"ウンコ",
		"アナル",
		"金玉",
		"乱交",
		"幼女",
		"クンニ",
		"まんこ",
		"マンコ",
		"ちんぽ",
		"チンポ",
		"おめこ",
		"キンタマ",
		"せんずり",
		"まんずり",
		"淫乱",
		"ＳＥＸ",
		"淫乱",
		"ザーメン",
		"チンカス",
		"SEX",
		"パイパン",
		"スケベ",
		"イって",
		"中出し",
		"自慰",
		"膣",
		"潮吹",
		"パンティ",
		"イラマチオ",
		"きんたま",
		"ファック",
		"性交",
		"クリトリス",
		"小便",
		"大便",
		"顔射",
		"オッパイ",
		"FUCK",
		"ＦＵＣＫ",
		"羞恥",
		"気ちがい",
		"エロエロ",
		"エロス",
		"オナホ",
		"尿",
		"おまめ",
		"ヴァギナ",
		null
	};
	/**
	 * Does a plain substring search for each listed word in turn and stops at the null terminator.
	 * So "xx糞xx" matches, and a repeated entry only costs an extra search. A null str would throw.
	 */
	public static boolean	check_ngword(String str)
	{
		for(int loop = 0; ng_word[loop] != null; loop++){
			if(str.indexOf(ng_word[loop]) >= 0){
				return true;
			}
		}
		return false;
	}

	public static void do_ranking()
	{
		// Keeps a separate copy of the stored name so a rejected edit can be rolled back.
		bup_name = new String(MainActivity.pref.name);

		myGraphic.set_fade_bg(R.drawable.city, true);

		FrameLayout frame = myGraphic.new_frame(Color.argb(191, 0, 0, 0));
		myGraphic.fadeFrame.addView(frame, myGraphic.createParam(256, 168, 768, 384));
		myGraphic.draw_text(frame,     8,  4, 24, "■ランキング", Color.YELLOW, false);
		// The class and level line appears only once a level has been reached, so level 0 shows no
		// job line.
		if(game.g.level > 0){
			myGraphic.draw_text(frame,     8, 44, 24, new String(String.format("%s レベル %d", data.job_name[game.g.job], game.g.level)), Color.WHITE, false);
		}
		myGraphic.draw_text(frame,     8, 100, 24, "名前（最大１５文字）", Color.WHITE, false);

		myEdit = new EditText(myGraphic.mContext);
		myEdit.setSingleLine(true);
		// The length filter stops input at 15 characters, matching the label's stated maximum.
		InputFilter[] inputFilter = new InputFilter[1];
		inputFilter[0] = new InputFilter.LengthFilter(15);
		myEdit.setFilters(inputFilter);
		myEdit.setText(MainActivity.pref.name);
		frame.addView(myEdit, myGraphic.createParam(320, 84, 288, 64));

		myGraphic.draw_text(frame,     8, 164, 24, "アバターアイコン", Color.WHITE, false);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(myGraphic.mContext, android.R.layout.simple_spinner_item);
		for(int loop = 0; loop < ABTER_MAX; loop++){
			adapter.add(abter_name[loop]);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpin = new Spinner(myGraphic.mContext);

		mySpin.setAdapter(adapter);
		// The stored avatar must be within 0 to 7, since it also indexes abter_pict two lines
		// below.
		mySpin.setSelection(MainActivity.pref.avatar);
		frame.addView(mySpin, myGraphic.createParam(320, 148, 288, 72));

		myFace = new FrameLayout(myGraphic.mContext);
		myFace.setBackgroundResource(abter_pict[MainActivity.pref.avatar]);
		frame.addView(myFace, myGraphic.createParam(624, 72, 80, 80));

		TextView text = new TextView(myGraphic.mContext);
		text.setTextColor(Color.YELLOW);
		text.setText("お使いのブラウザや環境によってはサーバーエラーや名前が文字化けすることがございます。その場合は名前を半角英数字にして下さい。");
		frame.addView(text, myGraphic.createParam(8, 220, 704, 96));
		myButton.init_button();
		game.set_btn(frame, 0,   8, 320, 40, "ランキング閲覧");
		game.set_btn(frame, 1, 256, 320, 40, "送信");
		game.set_btn(frame, 2, 512, 320, 40, "もどる");

		// アバターアイコン選択
		mySpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Saves the chosen index and refreshes the preview, so the face always follows the
				// spinner.
				MainActivity.pref.avatar = parent.getSelectedItemPosition();
				myFace.setBackgroundResource(abter_pict[MainActivity.pref.avatar]);
				MainActivity.save_flg = true;
			}
		});

		// 名前変更
		myEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
				// Takes the edited text only when the editor action fires, not on each keystroke.
				MainActivity.pref.name = new String(myEdit.getText().toString());
				if(check_ngword(MainActivity.pref.name) == true){
					// A name containing a listed word is reverted both in pref and in the field
					// before the message is shown.
					MainActivity.pref.name = new String(bup_name);
					myEdit.setText(MainActivity.pref.name);
					myUtility.messageBox("入力エラー", "不適切な名称です");
				}else if(bup_name.equals(MainActivity.pref.name) == false){
					bup_name = new String(MainActivity.pref.name);
					MainActivity.save_flg = true;
				}
				// Returning false leaves the event unconsumed, so the editor's default action
				// still runs.
				return false;
			}
		});

		// Fades the prepared panel in and switches the game mode to the ranking screen.
		myGraphic.fade_bg(define.FADE_FAST, define.gmode.GM_RANKING);
	}

	// URLエンコード
	public static String utf8(String str)
	{
		// Percent-escapes every UTF-8 byte, ASCII included, so "A" (byte 0x41) becomes "%41". The
		// bytes are read as unsigned with & 0xff so multibyte characters do not give negative
		// values.
		byte[] buf = new byte[64];

		try{
			buf = str.getBytes("UTF8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		String ret = new String();
		for (int loop = 0; loop < buf.length; loop++) {
			int value = (buf[loop] & 0xff);
			ret = String.format("%s%%%s", ret, Integer.toHexString(value));
		}
		return ret;
	}

	// ボタン処理
	public static void do_ranking_btn(int id)
	{
		String url;
		switch(id){
		case 0:
			mySound.play_wav(mySound.WAV_PONG);
			url = new String("http://www.ranking.example/scores/view.cgi");
			myUtility.open_url(url);
			break;

		case 1:
			// 送信
			if(game.g.exp <= 0){
				mySound.play_wav(mySound.WAV_PYA);
				myUtility.messageBox("送信エラー", "プレイ記録がありません。");
			}else if(MainActivity.pref.name.length() == 0){
				mySound.play_wav(mySound.WAV_PYA);
				myUtility.messageBox("入力エラー", "名前を入力して下さい。");
			}else{
				String str;
				int tmp, crc, ret, clear;

				// id2 is made once and persisted. The low 16 bits of the tick count are times 4096
				// plus a random offset, for example ticks&0xffff = 2 gives 8192 + get_random(4095)
				// + 1. The largest value, 65535 * 4096 + 4096, still fits in an int.
				if(MainActivity.pref.id2 == 0){
					MainActivity.pref.id2 = (int)(myUtility.GetTickCount() & 0xffffL) * 4096 + myUtility.get_random(4095) + 1;
					MainActivity.save_flg = true;
				}
				if(game.g.last == true){
					clear = 3;
				}else{
					clear = 3;
				}
				// The code mixes the score fields. For exp 1000, id1 5, level 10, clear 3, avatar
				// 1 and job 2: ret = 1005 - 10 - 6 = 989, and 989 % 256 = 221 picks crctab[221].
				ret = game.g.exp + MainActivity.pref.id1;
				tmp = clear + MainActivity.pref.avatar;
				tmp += game.g.job;
				ret -= game.g.level;
				ret -= tmp;
				tmp = ret % 256;
				crc = crctab[tmp];
				crc += MainActivity.pref.id2;
				// The random term from 1 to 5000 is added only when kill * 1000 does not exceed
				// exp; otherwise nothing is added.
				if(game.g.kill * 1000 > game.g.exp){
					tmp = 0;
				}else{
					tmp = myUtility.get_random(5000) + 1;
				}
				crc += tmp;
				// The modulo keeps the sent code below 100000.
				crc %= 100000;
				str = utf8(MainActivity.pref.name);
				// All fields travel as query parameters, with only the name percent-encoded; the
				// same clear value goes both into the checksum and into the URL.
				url = new String(String.format("http://www.ranking.example/scores/hiscore.cgi?name=%s&id1=%d&id2=%d&exp=%d&level=%d&avatar=%d&clear=%d&job=%d&code=%d",
					str, MainActivity.pref.id1, MainActivity.pref.id2, game.g.exp, game.g.level, MainActivity.pref.avatar, clear, game.g.job, crc));
				myUtility.open_url(url);
			}
			break;

		case 2:	// もどる
			mySound.play_wav(mySound.WAV_DROP);
			// Plays the drop sound and leaves the ranking screen for the title.
			game.title();
			break;
		}
	}

	// プレイデータＣＲＣテーブル
	final static int[] crctab = {
		0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50A5, 0x60C6, 0x70E7,
		0x8108, 0x9129, 0xA14A, 0xB16B, 0xC18C, 0xD1AD, 0xE1CE, 0xF1EF,
		0x1231, 0x0210, 0x3273, 0x2252, 0x52B5, 0x4294, 0x72F7, 0x62D6,
		0x9339, 0x8318, 0xB37B, 0xA35A, 0xD3BD, 0xC39C, 0xF3FF, 0xE3DE,
		0x2462, 0x3443, 0x0420, 0x1401, 0x64E6, 0x74C7, 0x44A4, 0x5485,
		0xA56A, 0xB54B, 0x8528, 0x9509, 0xE5EE, 0xF5CF, 0xC5AC, 0xD58D,
		0x3653, 0x2672, 0x1611, 0x0630, 0x76D7, 0x66F6, 0x5695, 0x46B4,
		0xB75B, 0xA77A, 0x9719, 0x8738, 0xF7DF, 0xE7FE, 0xD79D, 0xC7BC,
		0x48C4, 0x58E5, 0x6886, 0x78A7, 0x0840, 0x1861, 0x2802, 0x3823,
		0xC9CC, 0xD9ED, 0xE98E, 0xF9AF, 0x8948, 0x9969, 0xA90A, 0xB92B,
		0x5AF5, 0x4AD4, 0x7AB7, 0x6A96, 0x1A71, 0x0A50, 0x3A33, 0x2A12,
		0xDBFD, 0xCBDC, 0xFBBF, 0xEB9E, 0x9B79, 0x8B58, 0xBB3B, 0xAB1A,
		0x6CA6, 0x7C87, 0x4CE4, 0x5CC5, 0x2C22, 0x3C03, 0x0C60, 0x1C41,
		0xEDAE, 0xFD8F, 0xCDEC, 0xDDCD, 0xAD2A, 0xBD0B, 0x8D68, 0x9D49,
		0x7E97, 0x6EB6, 0x5ED5, 0x4EF4, 0x3E13, 0x2E32, 0x1E51, 0x0E70,
		0xFF9F, 0xEFBE, 0xDFDD, 0xCFFC, 0xBF1B, 0xAF3A, 0x9F59, 0x8F78,
		0x9188, 0x81A9, 0xB1CA, 0xA1EB, 0xD10C, 0xC12D, 0xF14E, 0xE16F,
		0x1080, 0x00A1, 0x30C2, 0x20E3, 0x5004, 0x4025, 0x7046, 0x6067,
		0x83B9, 0x9398, 0xA3FB, 0xB3DA, 0xC33D, 0xD31C, 0xE37F, 0xF35E,
		0x02B1, 0x1290, 0x22F3, 0x32D2, 0x4235, 0x5214, 0x6277, 0x7256,
		0xB5EA, 0xA5CB, 0x95A8, 0x8589, 0xF56E, 0xE54F, 0xD52C, 0xC50D,
		0x34E2, 0x24C3, 0x14A0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
		0xA7DB, 0xB7FA, 0x8799, 0x97B8, 0xE75F, 0xF77E, 0xC71D, 0xD73C,
		0x26D3, 0x36F2, 0x0691, 0x16B0, 0x6657, 0x7676, 0x4615, 0x5634,
		0xD94C, 0xC96D, 0xF90E, 0xE92F, 0x99C8, 0x89E9, 0xB98A, 0xA9AB,
		0x5844, 0x4865, 0x7806, 0x6827, 0x18C0, 0x08E1, 0x3882, 0x28A3,
		0xCB7D, 0xDB5C, 0xEB3F, 0xFB1E, 0x8BF9, 0x9BD8, 0xABBB, 0xBB9A,
		0x4A75, 0x5A54, 0x6A37, 0x7A16, 0x0AF1, 0x1AD0, 0x2AB3, 0x3A92,
		0xFD2E, 0xED0F, 0xDD6C, 0xCD4D, 0xBDAA, 0xAD8B, 0x9DE8, 0x8DC9,
		0x7C26, 0x6C07, 0x5C64, 0x4C45, 0x3CA2, 0x2C83, 0x1CE0, 0x0CC1,
		0xEF1F, 0xFF3E, 0xCF5D, 0xDF7C, 0xAF9B, 0xBFBA, 0x8FD9, 0x9FF8,
		0x6E17, 0x7E36, 0x4E55, 0x5E74, 0x2E93, 0x3EB2, 0x0ED1, 0x1EF0
	};
}
