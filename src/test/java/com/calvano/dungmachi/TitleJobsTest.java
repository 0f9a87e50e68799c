/*
 * Drives the title-screen features end to end through GameHost, which runs MainActivity under
 * Robolectric and steps the game until a given mode or label appears. Each test begins with
 * GameHost.town(seed, job) or a fresh start, moves on with choose, click, press, tap and menu, and
 * reads the results from the static game.g, MainActivity.pref and mySound. Saving is checked
 * through the rotating DUNGMACHI_PREF files, which are named by save_num % 3, and through restarts
 * that must bring the same state back.
 */
package com.calvano.dungmachi;

import static com.calvano.dungmachi.GameHost.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/** Jobs 2, 3, 15, 16 and 17 of PROJECT.md: saving, the options menu, the gallery, the ranking, sound. */
@RunWith(RobolectricTestRunner.class)
public class TitleJobsTest {
    /**
     * The town menu mode that many steps wait for before the next choice.
     */
    static final define.gmode TOWN = define.gmode.GM_TOWN_MENU;

    /** Job 2: saved on pause and on 終了; a reopened game resumes in town, and in the maze where it was. */
    @Test
    public void saveAndResume() {
        GameHost h = GameHost.town(2, "戦士");
        game.g.gold = 1234;
        // Stopping the activity saves; the file lands in slot save_num % 3.
        h.stop();
        assertTrue(new File(MainActivity.myPath, "DUNGMACHI_PREF" + MainActivity.pref.save_num % 3).exists());
        h.start();
        assertEquals(1234, game.g.gold);
        // Resuming from the title returns to town with the level-1 character.
        assertTrue(h.toTitle() && h.choose("ゲームスタート") && h.advanceToInput(TOWN, 30000));
        assertEquals(1, game.g.level);

        int saves = MainActivity.pref.save_num;
        // 終了 saves once more and goes back to the title, raising save_num by one.
        assertTrue(h.choose("終了") && h.runUntil(define.gmode.GM_TITLE_WAIT, 30000));
        assertEquals(saves + 1, MainActivity.pref.save_num);

        // quest(0) and press(0) take the first quest into the maze, where the party faces
        // direction 3.
        assertTrue(h.choose("ゲームスタート") && h.advanceToInput(TOWN, 30000) && h.quest(0));
        h.press(0);
        assertTrue(h.advanceToInput(define.gmode.GM_DUNG_MENU, 10000));
        assertEquals(3, game.g.now_dir);
        // A restart while the party is in the maze must bring back the maze menu and the same
        // direction.
        h.restart();
        assertTrue(h.toTitle() && h.choose("ゲームスタート") && h.advanceToInput(define.gmode.GM_DUNG_MENU, 30000));
        assertEquals(3, game.g.now_dir);
        assertEquals(1, game.g.ret);
    }

    /** Job 3: reset only on the title and only when confirmed; save and exit; toggles, speed, volume, help. */
    @Test
    public void optionsMenu() {
        GameHost h = GameHost.town(3, "戦士");
        // Reset is refused outside the title, while exit works in town and finishes the activity.
        assertFalse(h.menu(MainActivity.MENU_FILE_CLEAR));
        assertTrue(h.menu(MainActivity.MENU_FILE_EXIT));
        assertTrue(h.activity.isFinishing());
        h.restart();
        assertEquals(1, game.g.level);
        assertTrue(h.toTitle());
        assertTrue(h.menu(MainActivity.MENU_FILE_CLEAR));
        assertTrue(h.dialogText().startsWith("データのリセット"));
        // The second button declines and level stays 1; the first button, next, confirms and wipes
        // the character to level 0.
        h.dialog(1);
        assertEquals(1, game.g.level);
        assertTrue(h.menu(MainActivity.MENU_FILE_CLEAR));
        h.dialog(0);
        assertEquals(0, game.g.level);
        assertTrue(h.dialogText().contains("ゲームデータを初期化しました。"));
        h.dialog(0);
        // The wiped data is saved at once, with a checksum that matches it.
        assertEquals(game.makesum(MainActivity.pref), myUtility.load_data(MainActivity.pref.save_num).sum);

        // Each toggle flips from its setting at this point, and the chosen volume item becomes the
        // checked one in menu_volume.
        assertTrue(h.menu(MainActivity.MENU_OPTION_MP3));
        assertFalse(MainActivity.pref.mp3);
        assertTrue(h.menu(MainActivity.MENU_OPTION_WAV));
        assertFalse(MainActivity.pref.wave);
        assertTrue(h.menu(MainActivity.MENU_OPTION_AUTO));
        assertTrue(MainActivity.pref.click_wait);
        assertTrue(h.menu(MainActivity.MENU_MESSPEED_0));
        assertEquals(0, MainActivity.pref.mes_speed);
        assertTrue(h.menu(MainActivity.MENU_VOLUME_0 + 3));
        assertEquals(3, MainActivity.pref.volume);
        assertTrue(MainActivity.menu_volume.findItem(MainActivity.MENU_VOLUME_0 + 3).isChecked());
        h.restart(); // the settings were saved
        assertTrue(!MainActivity.pref.mp3 && !MainActivity.pref.wave && MainActivity.pref.click_wait);
        assertEquals(0, MainActivity.pref.mes_speed);
        assertEquals(3, MainActivity.pref.volume);
        assertTrue(h.toTitle() && h.click("ゲームスタート"));
        // Polls in 50 ms steps for up to 10 s until a message appears, so the check sees the first
        // text shown.
        for (int t = 0; t < 10000 && h.message().isEmpty(); t += 50) h.run(50);
        assertTrue(h.message(), h.message().startsWith("ゲームを始める前に")); // no earlier scene's text first

        // Each help entry opens its page by URL; the version item shows a dialog instead.
        h.menu(MainActivity.MENU_HELP_HTML);
        assertTrue(h.openedUrl().endsWith("/dungmachi/help/"));
        h.menu(MainActivity.MENU_HELP_RANK);
        assertTrue(h.openedUrl().endsWith("/dungmachi/view.cgi"));
        h.menu(MainActivity.MENU_HELP_HP);
        assertTrue(h.openedUrl().startsWith("http://"));
        h.menu(MainActivity.MENU_HELP_VERSION);
        assertTrue(h.dialogText().startsWith("バージョン情報"));
    }

    /** Job 15: an unlocked CG opens full screen and a touch returns; a locked one does nothing; もどる. */
    @Test
    public void gallery() {
        GameHost h = new GameHost().start();
        // Two unlocked entries give a rate of 10％.
        MainActivity.pref.cg[0] = MainActivity.pref.cg[15] = true;
        assertTrue(h.toTitle() && h.click("ＣＧ達成率") && h.runUntil(define.gmode.GM_GALLERY, 10000));
        assertTrue(h.screenText().contains("達成率 10％"));
        h.tap(136, 288); // CG 0
        assertTrue(h.runUntil(define.gmode.GM_CG_WAIT, 10000));
        h.touch();
        assertTrue(h.runUntil(define.gmode.GM_GALLERY, 10000));
        // A locked thumbnail leaves the mode at GM_GALLERY even after 2 s.
        h.tap(388, 288); // CG 1, locked
        h.run(2000);
        assertEquals(define.gmode.GM_GALLERY, MainActivity.gnow);
        h.tap(136, 618); // CG 15
        assertTrue(h.runUntil(define.gmode.GM_CG_WAIT, 10000));
        h.touch();
        assertTrue(h.runUntil(define.gmode.GM_GALLERY, 10000));
        // remove_button must detach the view with id 15 from gameFrame.
        View picture = myGraphic.gameFrame.findViewById(15);
        myButton.remove_button(myGraphic.gameFrame, 15);
        assertNull(picture.getParent());
        assertTrue(h.click("もどる"));
        assertTrue(h.runUntil(define.gmode.GM_TITLE_WAIT, 30000));
    }

    /** Job 16: name rules (NG word, 15 characters), avatar and face, view, refused and accepted sends, もどる. */
    @Test
    public void ranking() {
        GameHost h = new GameHost().start();
        assertTrue(h.toTitle() && h.click("ランキング") && h.runUntil(define.gmode.GM_RANKING, 10000));
        // A name containing an NG word is rejected, and pref.name stays empty.
        h.type("エッチな勇者");
        assertEquals("", MainActivity.pref.name);
        assertTrue(h.dialogText().contains("不適切な名称です"));
        h.dialog(0);
        // 19 characters are cut to the first 15.
        h.type("ABCDEFGHIJKLMNOPQRS");
        assertEquals("ABCDEFGHIJKLMNO", MainActivity.pref.name);
        h.pick(3);
        assertEquals(3, MainActivity.pref.avatar);
        assertEquals(R.drawable.face3, shadowOf(ranking.myFace.getBackground()).getCreatedFromResId());

        assertTrue(h.click("ランキング閲覧"));
        assertTrue(h.openedUrl().endsWith("/scores/view.cgi"));
        // A send with no play record is refused and opens no URL.
        assertTrue(h.click("送信"));
        assertTrue(h.dialogText().contains("プレイ記録がありません。"));
        assertNull(h.openedUrl());
        h.dialog(0);
        // Setting exp, level and job gets the next send past the play-record check, so the empty
        // name is what gets refused.
        game.g.exp = 100;
        game.g.level = 4;
        game.g.job = 2;
        h.type("");
        assertTrue(h.click("送信"));
        assertTrue(h.dialogText().contains("名前を入力して下さい。"));
        h.dialog(0);
        h.type("Bell");
        assertTrue(h.click("送信"));
        String url = h.openedUrl();
        // The name is sent one byte at a time in hex, 'B' as %42 and so on; %% is String.format's
        // escape for a literal %.
        String expected = String.format("hiscore.cgi?name=%%42%%65%%6c%%6c&id1=%d&id2=%d&exp=100&level=4&avatar=3&clear=3&job=2&code=",
            MainActivity.pref.id1, MainActivity.pref.id2);
        assertTrue(url, url.contains(expected));
        // A send leaves id2 above 0.
        assertTrue(MainActivity.pref.id2 > 0);
        assertTrue(h.click("もどる") && h.runUntil(define.gmode.GM_TITLE_WAIT, 30000));
    }

    /** Job 17: BGM per scene, paused and resumed with the activity, at the set volume; effects obey their toggle. */
    @Test
    public void sound() {
        GameHost h = new GameHost().start();
        assertTrue(h.toTitle());
        // The title plays its own BGM; creating a character then plays the gstart effect and
        // switches to the town BGM at full volume.
        assertEquals(mySound.BGM_TITLE, mySound.bgm_id);
        assertTrue(mySound.mp.isPlaying());
        ShadowSoundPool pool = shadowOf(mySound.mSoundPool);
        pool.clearPlayed();
        assertTrue(h.newCharacter("戦士"));
        assertTrue(pool.wasResourcePlayed(R.raw.gstart));
        assertEquals(mySound.BGM_TOWN, mySound.bgm_id);
        assertEquals(1.0f, shadowOf(mySound.mp).getLeftVolume(), 0.001f);

        // Pausing releases the player, so mp is null; resume starts the town BGM again.
        h.controller.pause();
        assertNull(mySound.mp);
        h.resume();
        assertEquals(mySound.BGM_TOWN, mySound.bgm_id);
        assertTrue(mySound.mp.isPlaying());

        h.menu(MainActivity.MENU_VOLUME_0 + 2);
        // Volume setting 2 plays at 0.4.
        assertEquals(0.4f, shadowOf(mySound.mp).getLeftVolume(), 0.001f);
        // Turning MP3 off releases the player; with WAV also off, entering the maze plays neither
        // BGM nor the warp effect.
        h.menu(MainActivity.MENU_OPTION_MP3);
        assertNull(mySound.mp);
        h.menu(MainActivity.MENU_OPTION_WAV);
        pool.clearPlayed();
        assertTrue(h.quest(0));
        assertNull(mySound.mp);
        assertFalse(pool.wasResourcePlayed(R.raw.warp));
        // Turning MP3 back on starts the current scene's BGM, here the maze's.
        h.menu(MainActivity.MENU_OPTION_MP3);
        assertEquals(mySound.BGM_DUNG, mySound.bgm_id);
        assertTrue(mySound.mp != null && mySound.mp.isPlaying());
        // Playing another track leaves the game in GM_DUNG_MENU.
        mySound.play_bgm(mySound.BGM_ENDING, false);
        assertTrue(mySound.mp.isPlaying());
        assertTrue(waiting(define.gmode.GM_DUNG_MENU));
    }
}
