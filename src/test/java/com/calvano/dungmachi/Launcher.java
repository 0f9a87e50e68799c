/*
 * Runs the game from a text script. main drives Session through JUnitCore, and the process exits
 * with status 0 only when that run passed. Session's play starts a GameHost, lets one tick draw,
 * and prints the screen. It then reads standard input line by line, hands each command to the
 * matching GameHost method, and prints the screen again after each one. A RuntimeException from a
 * command is printed and the session goes on; end of input or "quit" stops the activity.
 */
package com.calvano.dungmachi;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game in Robolectric, Android's host here, and plays it from standard input, one
 * command a line (see README). Not a test: main hands the session to JUnit only so that
 * Robolectric builds its Android sandbox.
 */
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        // Traces go to standard error, so standard output holds only the command transcript.
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics let shot's draw render real pixels into the bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        GameHost host = new GameHost();

        @Test
        public void play() throws Exception {
            host.start();
            host.run(50);
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                // The limit of 2 keeps the rest of the line whole, so "type My Name" gives the
                // argument "My Name", and a bare "touch" gives "".
                String[] w = line.split("\\s+", 2);
                String arg = w.length > 1 ? w[1] : "";
                // Bad numbers, a "tap 5" with no y, or "dialog 0" with no dialog open all end up
                // here, so one bad line never ends the session.
                try {
                    switch (w[0]) {
                    case "wait": host.run(Long.parseLong(arg)); break;
                    case "touch": host.touch(); break;
                    case "click": if (!host.click(arg)) System.out.println("no enabled button: " + arg); break;
                    case "tap": String[] xy = arg.split("\\s+"); host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); break;
                    case "menu": if (!host.menu(Integer.parseInt(arg))) System.out.println("no enabled menu item: " + arg); break;
                    case "dialog": host.dialog(Integer.parseInt(arg)); break;
                    case "type": host.type(arg); break;
                    case "pick": host.pick(Integer.parseInt(arg)); break;
                    case "shot": shot(arg); break;
                    // The extra tick lets the reopened game draw before show reads its screen.
                    case "restart": host.restart(); host.run(50); break;
                    // Returns at once because the activity is already stopped, which skips the
                    // stop after the loop.
                    case "quit": host.stop(); return;
                    default: System.out.println("unknown command: " + w[0]);
                    }
                } catch (RuntimeException e) {
                    System.out.println("failed: " + e);
                }
                // Runs after every line, even a failed or unknown one, so each command's output
                // ends with the screen it left.
                show();
            }
            host.stop();
        }

        void show() {
            StringBuilder sb = new StringBuilder("mode: " + MainActivity.gnow + "\n");
            String msg = host.message();
            if (!msg.isEmpty()) sb.append("message: ").append(msg.replace("\n", " / ")).append('\n');
            for (Button b : host.buttons()) {
                sb.append(String.format("button %d: %s%s%n", b.getId(), b.getText(), b.isEnabled() ? "" : " (disabled)"));
            }
            AlertDialog d = host.dialog();
            if (d != null) {
                sb.append("dialog: ").append(host.dialogText().replace("\n", " / ")).append('\n');
                // The three slots match DIALOG_BUTTONS. Only visible buttons are listed, so a
                // dialog's unused buttons print nothing.
                for (int i = 0; i < 3; i++) {
                    Button b = d.getButton(GameHost.DIALOG_BUTTONS[i]);
                    if (b != null && b.getVisibility() == View.VISIBLE) sb.append("dialog button ").append(i).append(": ").append(b.getText()).append('\n');
                }
            }
            // Each call to openedUrl takes the next started activity, so the loop prints every
            // pending URL once.
            for (String url; (url = host.openedUrl()) != null; ) sb.append("opened: ").append(url).append('\n');
            System.out.print(sb);
            System.out.flush();
        }

        void shot(String file) throws Exception {
            View root = host.activity.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (OutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + file);
        }
    }
}
