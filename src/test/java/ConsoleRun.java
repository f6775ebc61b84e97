import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Runs SQLGrinder from its start, SGApplication.main, as a user does: in its own process, with a home folder
    under target/, typing the given console lines; returns what it printed. */
class ConsoleRun {

    /**
     * Each test starts from an empty home, so defaults and logins from an earlier run cannot leak
     * in.
     */
    static File newHome(String name) throws IOException {
        File home = new File("target/homes/" + name).getAbsoluteFile();
        if (home.exists())
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
                // Reverse order puts a/b before a, so files are deleted before the folders holding
                // them; File.delete does not remove a folder that still has entries.
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        home.mkdirs();
        return home;
    }

    /** Sets user defaults before a launch, as `defaults write` does: a string value for each key. */
    static void writeDefaults(File home, String... keysAndValues) throws IOException {
        // Arguments are key, value pairs; an odd count throws at keysAndValues[i + 1]. The file is
        // replaced, not merged, so a second call, or firstUsedDaysAgo, drops earlier keys.
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>");
        for (int i = 0; i < keysAndValues.length; i += 2)
            plist.append("<key>").append(keysAndValues[i]).append("</key><string>").append(keysAndValues[i + 1]).append("</string>");
        File preferences = new File(home, "Library/Preferences/com.ralvirio.SQLGrinder.plist");
        preferences.getParentFile().mkdirs();
        Files.write(preferences.toPath(), plist.append("</dict></plist>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the copy one that was first used that many days ago (unregistered: no serial number). */
    static void firstUsedDaysAgo(File home, int days) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            // 24L keeps the product in long. 40 days is 3,456,000,000 ms, which would overflow
            // int.
            out.writeObject(System.currentTimeMillis() - days * 24L * 3600 * 1000);
            out.writeObject("");
            out.writeObject("");
        }
        File preferences = new File(home, "Library/Preferences/com.ralvirio.SQLGrinder.plist");
        preferences.getParentFile().mkdirs();
        // This also replaces the whole preferences file, so any defaults written before it are
        // lost.
        Files.write(preferences.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>SGApp</key><data>"
            + java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</data></dict></plist>").getBytes(StandardCharsets.UTF_8));
    }

    static String run(File home, String... lines) throws Exception {
        return run(java.util.List.of("SGApplication"), home, lines);
    }

    /** Runs with these last arguments of the java command: options, then the main class. */
    static String run(java.util.List<String> mainClassAndOptions, File home, String... lines) throws Exception {
        // The child uses the same java and class path as the test, with user.home pointing at the
        // test home.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path")));
        command.addAll(mainClassAndOptions);
        // stderr is merged into the output, so stack traces are visible to checks such as
        // contains("Exception").
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Every line is sent before any output is read. "wait" lines pace the app, not this
        // writer. Closing stdin marks the end of input.
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Blocks until the child closes its output, so the 60 s limit below only starts after
        // that.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is returned even on timeout, and the exit code is never checked.
        if (!process.waitFor(60, TimeUnit.SECONDS))
            process.destroyForcibly();
        return output;
    }
}
