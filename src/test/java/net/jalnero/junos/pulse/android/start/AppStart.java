package net.jalnero.junos.pulse.android.start;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: checks that the manifest's Application and launcher are in the build,
 * then runs {@link StartChain} under Robolectric, or says where the start stops.
 * It is left out of the test run and started alone with -Dtest=AppStart.
 */
public class AppStart {

    static final String MANIFEST = "src/main/AndroidManifest.xml";

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get(MANIFEST)), "UTF-8");
        Matcher app = Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        Matcher launcher = Pattern.compile(
                "<activity[^>]*android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>(?:(?!</intent-filter>).)*"
                + "android.intent.category.LAUNCHER", Pattern.DOTALL).matcher(manifest);
        app.find();
        launcher.find();
        for (String name : new String[] {app.group(1), launcher.group(1)}) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("[start] stops before " + name + ": that class is not in the build yet.");
                return;
            }
        }
        System.setProperty("start.launcher", launcher.group(1));
        Result result = JUnitCore.runClasses(StartChain.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[start] stopped: " + failure.getTrace());
        }
    }
}
