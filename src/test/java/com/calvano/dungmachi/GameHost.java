package com.calvano.dungmachi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the phone's part for the game under Robolectric: starts MainActivity, runs its ticks on the
 * looper's clock, and hands it touches, clicks, menu choices, dialog presses and typed text.
 * Used by the launcher and by the tests.
 */
public class GameHost {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** Creates, starts and resumes MainActivity, as Android does when the app is opened. */
    public GameHost start() {
        // One frame a 50 ms tick, on the looper's clock, so that animations take their real time
        // (left alone, Robolectric's frames push the clock on by themselves).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        // The phone's media player takes any of the game's sounds, as an hour-long track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        controller.start().postCreate(null);
        resume();
        controller.visible().topActivityResumed(true);
        return this;
    }

    /** A Timer that never runs: while it stands in mTimer, the activity's startTimer makes none of its own. */
    private static final Timer HELD = new Timer(true);
    static {
        HELD.cancel();
    }

    /**
     * Resumes the activity with its own Timer held off, so that no tick from another thread reaches
     * the game: only run's ticks do, on the looper's clock, and seeded games play the same anywhere.
     */
    public void resume() {
        activity.mTimer = HELD;
        activity.timerTask = activity.new MyTimerTask();
        controller.resume();
    }

    /** Lets the game run ms milliseconds: its own Timer's ticks, each run on the main looper. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            activity.timerTask.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until the mode is reached; false if it is not within ms. */
    public boolean runUntil(define.gmode mode, long ms) {
        for (long t = 0; t < ms; t += 50) {
            if (MainActivity.gnow == mode) return true;
            run(50);
        }
        return MainActivity.gnow == mode;
    }

    /** A touch where no control is: MainActivity.onTouchEvent. */
    public void touch() {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        activity.onTouchEvent(e);
        e.recycle();
        run(50);
    }

    /** A real touch, down and up, at x,y of the 1280x720 design space. */
    public void tap(int x, int y) {
        run(50); // the screen as last drawn
        int[] at = new int[2];
        myGraphic.mainFrame.getLocationInWindow(at);
        float px = at[0] + x * myGraphic.xy_odds, py = at[1] + y * myGraphic.xy_odds;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, px, py, 0);
            activity.dispatchTouchEvent(e);
            e.recycle();
        }
        run(50);
    }

    /** The buttons on screen, in the game's slot order. */
    public List<Button> buttons() {
        List<Button> list = new ArrayList<>();
        for (Button b : myButton.myButton_btn) if (b != null && b.isShown()) list.add(b);
        return list;
    }

    /** The enabled button on screen whose label contains label, or null. */
    private Button labelled(String label) {
        for (Button b : buttons()) if (b.isEnabled() && b.getText().toString().contains(label)) return b;
        return null;
    }

    /** Clicks the enabled button whose label contains label; false if there is none. */
    public boolean click(String label) {
        Button b = labelled(label);
        if (b == null) return false;
        b.performClick();
        leave(b);
        return true;
    }

    /** Clicks the button in slot id (item lists, whose buttons carry no label). */
    public void press(int id) {
        Button b = myButton.myButton_btn[id];
        b.performClick();
        leave(b);
    }

    /** Runs until the clicked button has left the screen (or 3 s), so that the next look finds the next screen's. */
    private void leave(Button b) {
        for (int t = 0; t < 3000 && b.isShown() && b == myButton.myButton_btn[b.getId()]; t += 50) run(50);
    }

    /** Pages text until an enabled button whose label contains label shows; false if none within ms. */
    public boolean advanceTo(String label, long ms) {
        for (long t = 0; t < ms; t += 100) {
            if (labelled(label) != null) return true;
            page();
            run(100);
        }
        return false;
    }

    /** Touches while the message window types or waits, as a player paging text does. */
    private void page() {
        define.gmode m = MainActivity.gnow;
        if (m == define.gmode.GM_TEXTWIN || m == define.gmode.GM_CURSOR_WAIT || m == define.gmode.GM_CURSOR_WAIT2) touch();
    }

    /** Pages text up to the button and clicks it; false if it never shows. */
    public boolean choose(String label) {
        return advanceTo(label, 60000) && click(label);
    }

    /** Pages text until the game waits for input in mode (an input window's input_ret, or gnow). */
    public boolean advanceToInput(define.gmode mode, long ms) {
        for (long t = 0; t < ms; t += 100) {
            define.gmode m = MainActivity.gnow;
            if (m == mode || waiting(mode)) return true;
            page();
            run(100);
        }
        return false;
    }

    /** Skips the opening with touches until the title waits. */
    public boolean toTitle() {
        for (int i = 0; i < 60 && MainActivity.gnow != define.gmode.GM_TITLE_WAIT; i++) {
            touch();
            run(500);
        }
        return MainActivity.gnow == define.gmode.GM_TITLE_WAIT;
    }

    /** From the title: a new character (first roll kept, the job given), through the tour to the town menu. */
    public boolean newCharacter(String job) {
        return choose("ゲームスタート") && choose("□決定") && choose(job) && choose("■決定") && choose("はい")
            && advanceToInput(define.gmode.GM_TOWN_MENU, 120000);
    }

    /** Seeds the game's randomness (myUtility.rnd, after the activity has made it) and restarts the tick count. */
    public GameHost seed(long seed) {
        myUtility.rnd = new java.util.Random(seed);
        MainActivity.flash_count = 0;
        return this;
    }

    /** A fresh game seeded with seed, a new character of that job, in the town menu. */
    public static GameHost town(long seed, String job) {
        GameHost host = new GameHost().start().seed(seed);
        if (!host.toTitle() || !host.newCharacter(job)) throw new AssertionError("no town: " + MainActivity.gnow);
        return host;
    }

    /** The game waits for a choice in the input window opened for mode. */
    public static boolean waiting(define.gmode mode) {
        return MainActivity.gnow == define.gmode.GM_INPUT_WAIT && textwin.input_ret == mode;
    }

    /** From the town menu: a night at the inn, back in the town menu on a new day. */
    public boolean newDay() {
        return choose("宿屋") && advanceToInput(define.gmode.GM_TOWN_MENU, 60000);
    }

    /** The last bag slot holding an item of that type that is not worn (equip is indexed by type), or -1. */
    public static int slotOf(int type) {
        int slot = -1;
        for (int i = 0; i < 20; i++) {
            if (game.g.item[i].lv > 0 && game.g.item[i].type == type && (type >= game.g.equip.length || game.g.equip[type] != i)) slot = i;
        }
        return slot;
    }

    /** From the town menu: takes quest n (0 boss, 1 all monsters, 2 chest, 3 rescue) and enters its maze. */
    public boolean quest(int n) {
        if (!choose("ギルド") || !choose("クエスト") || !advanceToInput(define.gmode.GM_QUEST_MENU, 10000)) return false;
        run(100);
        press(n);
        seen.clear();
        return choose("引き受ける") && advanceToInput(define.gmode.GM_DUNG_MENU, 60000);
    }

    private final java.util.Set<Integer> seen = new java.util.HashSet<>();

    /** One step from the dungeon's menu toward the nearest cell not yet stood on (a breadth-first search). */
    public void walk() {
        int n = define.DUNGGEON_SIZE, d = game.g.now_dir, here = game.g.now_pt.y * n + game.g.now_pt.x;
        seen.add(here);
        int[] first = new int[n * n];
        java.util.Arrays.fill(first, -1);
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        queue.add(here);
        first[here] = d;
        int goal = -1;
        while (!queue.isEmpty() && goal < 0) {
            int c = queue.poll();
            if (!seen.contains(c)) goal = c;
            for (int dir = 0; dir < 4; dir++) {
                int next = c + dungeon.dir_y[dir] * n + dungeon.dir_x[dir];
                if (dungeon.dir_block(c % n, c / n, dir) && first[next] < 0) {
                    first[next] = c == here ? dir : first[c];
                    queue.add(next);
                }
            }
        }
        if (goal < 0) seen.clear(); // all walked: start over
        int want = goal < 0 ? d : first[goal];
        if (want == d && dungeon.dir_block(game.g.now_pt.x, game.g.now_pt.y, d)) press(2);
        else if (want == dungeon.right_dir(d)) press(4);
        else if (want == dungeon.left_dir(d) || want == d) press(0);
        else press(3);
    }

    /** Plays on until stop holds: walks the maze, attacks in battles, pages text; false if not within ms. */
    public boolean play(java.util.function.BooleanSupplier stop, long ms) {
        for (long t = 0; t < ms; t += 100) {
            if (stop.getAsBoolean()) return true;
            if (waiting(define.gmode.GM_DUNG_MENU)) walk();
            else if (waiting(define.gmode.GM_BATTLE_MENU)) press(0);
            else page();
            run(100);
        }
        return stop.getAsBoolean();
    }

    /**
     * Chooses the options-menu item with that MainActivity.MENU_* id, as the action bar's overflow
     * does: the menu is prepared, then an enabled item is selected. False if it is not enabled.
     */
    public boolean menu(int id) {
        activity.onPrepareOptionsMenu(null);
        for (SubMenu sub : new SubMenu[] {MainActivity.menu_file, MainActivity.menu_option, MainActivity.menu_messpeed, MainActivity.menu_volume, MainActivity.menu_help}) {
            MenuItem item = sub.findItem(id);
            if (item != null && item.isEnabled()) {
                activity.onOptionsItemSelected(item);
                run(50);
                return true;
            }
        }
        return false;
    }

    public AlertDialog dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** A dialog's buttons by the number the launcher and tests give them. */
    public static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

    /** Presses button n (0 positive, 1 negative, 2 neutral) of the open dialog. */
    public void dialog(int n) {
        dialog().getButton(DIALOG_BUTTONS[n]).performClick();
        run(50);
    }

    public String dialogText() {
        AlertDialog d = dialog();
        return d == null ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** Puts text into the text field on screen and sends the keyboard's done action. */
    public void type(String text) {
        EditText edit = find(EditText.class);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(50);
    }

    /** Selects entry n of the spinner on screen. */
    public void pick(int n) {
        find(Spinner.class).setSelection(n);
        run(50);
    }

    /** The URL of the next ACTION_VIEW intent the game started and nobody has read yet, or null. */
    public String openedUrl() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i.getDataString() : null;
    }

    /** What the game is at: mode, input window, message and buttons. */
    public String state() {
        return MainActivity.gnow + " / " + textwin.input_ret + " / " + message() + " / " + buttons().size() + " buttons";
    }

    /** The message window's text, or "" when it is closed. */
    public String message() {
        TextView t = textwin.textWindow;
        return t != null && t.getParent() != null ? t.getText().toString() : "";
    }

    /** Every text shown on screen, buttons included. */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        for (View v : views()) if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    /** The first view of that type on screen, or null. */
    <T extends View> T find(Class<T> type) {
        for (View v : views()) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /** The game's views, each frame before its children. */
    private static List<View> views() {
        List<View> all = new ArrayList<>();
        all.add(myGraphic.sysFrame);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) all.get(i);
                for (int c = 0; c < g.getChildCount(); c++) all.add(g.getChildAt(c));
            }
        }
        return all;
    }

    /** Pauses, stops and destroys the activity, as leaving the app does (the game saves). */
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Stops and opens the game again, its files kept. */
    public void restart() {
        stop();
        start();
    }
}
