package com.welvodor.example;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The example host: registers the plugins as Flutter's plugin registrant does, then plays Dart from the
 * calls file named by -Dcalls: "listen <event channel> <json argument>", "call <channel> <method> <json
 * arguments>", "wait <ms>"; {filesDir} stands for the app's files dir. Every reply and every event is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host(app, activity);
        for (FlutterPlugin plugin : new FlutterPlugin[] {
                new com.welvodor.dynamic_logo.DynamicLogoPlugin(),
                new com.welvodor.mini_program.MiniProgramPlugin(),
                new com.welvodor.file_view.FileViewPlugin(),
                new com.welvodor.facent.FacentPlugin(),
                new com.belrelor.usb.mnkusb_module.MnkusbModulePlugin(),
                new com.welvodor.location.LocationPlugin(),
                new com.welvodor.upush.UpushPlugin(),
        }) {
            host.attach(plugin);
        }
        for (String read : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Dart learns the app's files dir from the platform (path_provider); the calls file writes {filesDir}.
            String line = read.replace("{filesDir}", app.getFilesDir().getPath());
            String[] parts = line.trim().split("\\s+", 4);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (parts[0]) {
                case "listen":
                    String channel = parts[1];
                    String[] listen = line.trim().split("\\s+", 3);
                    host.listen(channel, listen.length > 2 ? Json.read(listen[2]) : null,
                            event -> System.out.println("event " + channel + " " + Json.write(event)));
                    break;
                case "call":
                    Object arguments = parts.length > 3 ? Json.read(parts[3]) : null;
                    System.out.println(host.call(parts[1], parts[2], arguments));
                    break;
                case "wait":
                    long ms = Long.parseLong(parts[1]);
                    Host.runUntil(() -> false, ms);
                    break;
                default:
                    System.out.println("unknown line");
            }
        }
    }
}
